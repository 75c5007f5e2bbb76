/*
 * Holds a list of PCTag items and inflates each row from the layout resource given to the
 * constructor, showing the tag name and a close button. The close button opens a confirmation
 * dialog. On OK it calls RestClient.deleteTag, and only when that succeeds does the adapter remove
 * the tag from its list, record it in mLastRemovedTag and refresh. The mHasChanged flag links that
 * refresh to the OnDataSetChangedListener, so ordinary refreshes do not report a change.
 */
package com.dalveria.PureChat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.PCTag;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;

/**
 * An adapter that lists tags, each with a button that deletes the tag on the server
 */
public class AutocompleteTagAdapter extends ArrayAdapterCompat<PCTag> {
    private LayoutInflater mInflater;
    private int mResource;
    private OnDataSetChangedListener mOnDataSetChangedListener;

    private boolean mHasChanged;
    /**
     * Tag most recently deleted on the server, so the listener can read which tag went away when
     * it is notified.
     */
    public PCTag mLastRemovedTag;

    public AutocompleteTagAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<PCTag>());
    }

    public AutocompleteTagAdapter(Context context, int resource, ArrayList<PCTag> objects) {
        // Passes 0 as the resource because getView inflates mResource itself.
        super(context, 0, objects);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHasChanged = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PCTag tag = getItem(position);

        // Recycled rows are rebound below: the name and click listener are replaced for the tag at
        // this position.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }

        RelativeLayout root = (RelativeLayout) convertView;
        TextView tagName = root.findViewById(R.id.tag_name);
        ImageButton removeBtn = root.findViewById(R.id.tag_close);

        tagName.setText(tag.TagName);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog text is built from the tag: a TagCount of 3 and a TagName of vip give
                // the title "Delete 3 vip times".
                new AlertDialog.Builder(getContext())
                        .setTitle("Delete " + tag.TagCount + " " + tag.TagName + " times")
                        .setMessage("This will remove all tags called " + tag.TagName + " and delete the tag from Pure Chat")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RestClient.deleteTag(tag.TagId, new ApiResult<Object>() {
                                    @Override
                                    public void success(Object result) {
                                        // mHasChanged must be set before notifyDataSetChanged
                                        // runs, or the listener would not be told about this
                                        // deletion. A failed delete leaves the list and the flag
                                        // unchanged.
                                        remove(tag);
                                        mLastRemovedTag = tag;
                                        mHasChanged = true;
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void error(Throwable error) {
                                        error.printStackTrace();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Do nothing
                            }
                        })
                        .create().show();
            }
        });

        return convertView;
    }

    //the listener is only notified when a tag has been removed
    public void setOnDataSetChangedListener(OnDataSetChangedListener listener) {
        mOnDataSetChangedListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The flag is cleared only after the listener has run. With no listener registered it
        // stays set, and the next refresh after a listener is registered reports the change.
        if (mOnDataSetChangedListener != null && mHasChanged) {
            mOnDataSetChangedListener.onDataSetChanged(this);
            mHasChanged = false;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public interface OnDataSetChangedListener {
        void onDataSetChanged(AutocompleteTagAdapter adapter);
    }
}
