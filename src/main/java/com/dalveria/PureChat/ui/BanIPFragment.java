/*
 * Shows ban information for one IP address in two tabs. Tab 0 shows a single placeholder row
 * through a BanIPAdapter that carries the IP address, the chat id and the user's basic widgets.
 * Any other tab shows the ban history, which RestClient loads in the background, sorted newest
 * first, into the banHistories field. The tab listener and the long-press handler both read that
 * field. A long press on the first row of an active ban offers to unban. A row click passes the
 * row's ChatId to the host activity, which onAttach requires to implement
 * OnTranscriptSelectedListener.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.BanHistory;
import com.dalveria.PureChat.api.models.Widget;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BanIPFragment extends LoadingListFragment
{
    private static final String TAG = "BanIPFragment";
    public static final String ARG_IPADDRESS = "IPAddress";
    public static final String ARG_CHATID = "ChatId";
    private ArrayList<Widget> widgets = new ArrayList<>();
    private ArrayList<String> widgetNames = new ArrayList<>();
    /**
     * Set from the host activity in onAttach and cleared in onDetach, so row clicks are forwarded
     * only while attached.
     */
    private OnTranscriptSelectedListener mListener;

    private BanIPAdapter mAdapter;
    private ListView mListView;
    private String ipAddress;
    private int chatId;
    /**
     * Null until the history request succeeds, and also null if it succeeds with no array; once
     * set, it is sorted newest first.
     */
    private BanHistory[] banHistories;
    private TabLayout mTabLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment BanIPFragment.
     */
    public static BanIPFragment newInstance(String ipAddress, int chatId)
    {
        BanIPFragment fragment = new BanIPFragment();
        Bundle args = new Bundle();
        // The int chatId is autoboxed to Integer here, which is the type onCreate casts it back
        // to.
        args.putSerializable(ARG_IPADDRESS, ipAddress);
        args.putSerializable(ARG_CHATID, chatId);
        fragment.setArguments(args);
        return fragment;
    }

    public BanIPFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment is built through newInstance; without them the
        // reads below throw.
        final Bundle args = getArguments();
        ipAddress = (String) args.getSerializable(ARG_IPADDRESS);
        chatId = (Integer) args.getSerializable(ARG_CHATID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_banip, container, false);

        mListView = rootView.findViewById(android.R.id.list);
        mTabLayout = rootView.findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);

        final PcClient pc = PcClient.getInstance();
        // With no user info the widget lists stay empty, and the adapter still gets them.
        if (pc.mUserInfo != null)
        {

            for (Widget widget: pc.mUserInfo.getAccessibleWidgets())
            {
                // Only widgets of the basic type are offered; other widget types are skipped.
                if (widget.type == Widget.WIDGET_TYPE_BASIC)
                {
                    widgets.add(widget);
                    widgetNames.add(widget.name);
                }
            }
        }
        mAdapter = new BanIPAdapter(getActivity());
        mAdapter.ipAddress = ipAddress;
        mAdapter.chatId = chatId;

        // These are static fields set through the class, so every BanIPAdapter instance shares the
        // lists from the latest view creation.
        BanIPAdapter.widgets = widgets;
        BanIPAdapter.widgetNames = widgetNames;
        // Tab 0 starts out with one blank BanHistory, which gives the adapter a single row to
        // draw.
        mAdapter.addAll(new BanHistory[]{new BanHistory()});
        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);

        RestClient.getBanHistory(ipAddress, new ApiResult<BanHistory[]>()
        {
            @Override
            public void success(final BanHistory[] banHistories)
            {
                // The result is only stored and sorted here; the list shows it the next time a tab
                // other than 0 is selected.
                BanIPFragment.this.banHistories = banHistories;
                if (banHistories != null)
                {
                    // Sorts in place by CreateDate in descending order: dates 100, 300 and 200 end
                    // up as 300, 200, 100. Arrays.sort on objects is stable, so entries with equal
                    // dates keep the server's order.
                    Arrays.sort(banHistories, new Comparator<BanHistory>()
                    {
                        @Override
                        public int compare(BanHistory o1, BanHistory o2)
                        {
                            if (o1.CreateDate > o2.CreateDate)
                            {
                                return -1;
                            }

                            if (o1.CreateDate < o2.CreateDate)
                            {
                                return 1;
                            }

                            return 0;
                        }
                    });
                }
            }

            @Override
            public void error(Throwable throwable)
            {
                Log.e("Error", "Error getting Ban History info", throwable);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ban history may not be loaded yet
                if (BanIPFragment.this.banHistories == null || position >= BanIPFragment.this.banHistories.length) {
                    return true;
                }
                // Position indexes the sorted history array, so position 0 is the newest entry.
                final BanHistory banHistory = BanIPFragment.this.banHistories[position];
                long now = System.currentTimeMillis()/1000;
                // An unban is offered only for the newest entry while it is still banned; for
                // example, a long press on row 2, or on row 0 with Banned false, does nothing.
                if (position == 0 && banHistory.Banned) {
                    AlertDialog.Builder closeDialog = new AlertDialog.Builder(getActivity());
                    closeDialog.setMessage("Unban?");
                    closeDialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The ban's BannedIpId and Id are sent as decimal strings; the local
                            // history is not updated after success.
                            RestClient.deleteBan(Integer.toString(banHistory.BannedIpId), Integer.toString(banHistory.Id), new ApiResult<Object>() {
                                @Override
                                public void success(Object o) {
                                    AlertDialog.Builder closeDialog = new AlertDialog.Builder(getActivity());
                                    closeDialog.setMessage("Unban Successful").setTitle("Success");
                                    closeDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    });
                                    closeDialog.create().show();
                                }

                                @Override
                                public void error(Throwable throwable) {
                                    Log.e("Error", "Error unbanning", throwable);
                                }
                            });
                            // The confirmation closes at once; the success dialog appears only
                            // when the delete callback succeeds, and a failure is only logged.
                            dialog.dismiss();
                        }
                    });
                    // Cancel sits in the positive slot and delete in the negative slot; cancel
                    // only closes the dialog.
                    closeDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    closeDialog.create().show();
                }
                // True is returned in every case, including the early exit, so a long press is
                // always consumed.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof AppCompatActivity))
        {
            throw new ClassCastException(activity.toString()
                    + " must be a subclass of android.support.v7.app.AppCompatActivity");
        }
        try
        {
            mListener = (BanIPFragment.OnTranscriptSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTranscriptSelectedListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnTranscriptSelectedListener
    {
        void onTranscriptSelected(final String id);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(final ListView l, final View v,
                                final int position, final long id)
    {
        if (null != mListener)
        {
            // The row's item is cast to BanHistory and its ChatId is sent as a decimal string.
            int historyId = ((BanHistory) l.getItemAtPosition(position)).ChatId;
            mListener.onTranscriptSelected(Integer.toString(historyId));
        }
    }

    protected final TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            // Every tab other than the first is treated as the history tab.
            if (tab.getPosition() != 0)
            {
                mAdapter.isBanHistory = true;
                mAdapter.clear();
                // Before the history loads, or if it fails, the history tab shows the same single
                // blank row as tab 0.
                if (banHistories == null)
                {
                    mAdapter.addAll(new BanHistory[]{new BanHistory()});
                }
                else
                {
                    mAdapter.addAll(banHistories);
                }
                setListAdapter(mAdapter);
            }
            else
            {
                mAdapter.isBanHistory = false;
                mAdapter.clear();
                mAdapter.addAll(new BanHistory[]{new BanHistory()});
                mAdapter.notifyDataSetChanged();
                setListAdapter(mAdapter);
            }

            // The views are invalidated so that rows already on screen are rebuilt after the mode
            // flag and the contents change.
            mListView.invalidateViews();
            mListView.refreshDrawableState();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
        }
    };
}
