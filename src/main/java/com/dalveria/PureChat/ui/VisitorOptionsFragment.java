/*
 * Lists the signed-in user's basic-type widgets in name order and lets the user switch each one
 * between shown and hidden for visitor tracking. Each switch is written in two places: a
 * per-widget enabled flag in PrefsHelper, and the hiddenTrackingWidgets list on PcClient's user
 * info. The code keeps these as opposite views, so enabled in prefs means absent from the list.
 * The options menu adds select-all and unselect-all actions that make the same two writes for
 * every accessible widget and then refresh the adapter built in onCreateView.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VisitorOptionsFragment extends LoadingListFragment {

    private static ListView mListView;
    private static VisitorOptionsAdapter mAdapter;
    /**
     * Static, so every instance shares it; onCreateView clears and refills it each time the view
     * is built.
     */
    public static ArrayList<Widget> widgets = new ArrayList<Widget>();

    public static VisitorOptionsFragment newInstance() {
        return new VisitorOptionsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the fragment's onCreateOptionsMenu is not called and the select and
        // unselect items never appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtn = inflater.inflate(R.layout.visitor_options, container, false);
        mListView = rtn.findViewById(android.R.id.list);
        mAdapter = new VisitorOptionsAdapter(getActivity());

        // Clearing first stops a rebuilt view from adding a second copy of every widget to the
        // adapter.
        widgets.clear();

        // With no user info the list stays empty rather than failing on the call below.
        if (PcClient.getInstance().mUserInfo != null)
        {
            for(Widget val : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
                // Only basic widgets are offered here; other types are left out of the list.
                if (val.type == Widget.WIDGET_TYPE_BASIC){
                    widgets.add(val);
                }
            }
        }

        // Case-insensitive, so "alpha" sorts before "Beta", whereas a plain compareTo would put
        // every uppercase initial first.
        Collections.sort(widgets, new Comparator<Widget>(){
            public int compare(Widget arg0, Widget arg1) {
                return arg0.name.compareToIgnoreCase(arg1.name);
            }});

        mAdapter.addAll(widgets);
        setListAdapter(mAdapter);
        return rtn;
    }

    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Widget w = (Widget) l.getItemAtPosition(position);
        // The new state is the inverse of the stored flag, so a stored true becomes false and the
        // widget gets hidden.
        boolean enabled = !PrefsHelper.sPrefsHelper.getVisitorWidgetEnabled(w.widgetId);

        // toggle hidden/unhidden in prefs
        PrefsHelper.sPrefsHelper.setVisitorWidgetEnabled(w.widgetId, enabled);

        // toggle hidden/unhidden in PcClient
        ArrayList<String> hiddenWidgets = (ArrayList<String>) PcClient.getInstance().mUserInfo.hiddenTrackingWidgets;
        // An index of -1 means the ID is not hidden, so it is added; otherwise its first
        // occurrence is removed, which mirrors the flipped pref.
        if(hiddenWidgets.indexOf(w.widgetId) != -1){
            hiddenWidgets.remove(hiddenWidgets.indexOf(w.widgetId));
        } else {
            hiddenWidgets.add(w.widgetId);
        }
        // Writes the list back onto the user info.
        PcClient.getInstance().mUserInfo.hiddenTrackingWidgets = hiddenWidgets;

        // Prefs and the hidden list are already updated at this point; only the row refresh is
        // skipped when the fragment is detached.
        if (getActivity() == null) return;

        // The refresh is posted through the activity's UI thread so the adapter redraws the rows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((VisitorOptionsAdapter)l.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInf) {
        // Hides items that other parts of the screen have already put in the menu, so only this
        // fragment's items stay visible.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        menuInf.inflate(R.menu.visitors_options, menu);
        super.onCreateOptionsMenu(menu, menuInf);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With no user info the list is empty, so there is nothing to select or unselect.
        if (PcClient.getInstance().mUserInfo == null) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> hiddenWidgets = (ArrayList<String>) PcClient.getInstance().mUserInfo.hiddenTrackingWidgets;
        // Iterates every accessible widget, not just the basic ones in the list, so non-basic
        // widgets are also enabled and removed from the hidden list.
        if(id == R.id.visitorsSelectAllButton){
            for(Widget w : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
                PrefsHelper.sPrefsHelper.setVisitorWidgetEnabled(w.widgetId, true);
                if(hiddenWidgets.indexOf(w.widgetId) != -1){
                    hiddenWidgets.remove(hiddenWidgets.indexOf(w.widgetId));
                }
            }
        } else if(id == R.id.visitorsUnselectAllButton) {
            for(Widget w : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
                PrefsHelper.sPrefsHelper.setVisitorWidgetEnabled(w.widgetId, false);
                // The -1 check keeps an already hidden ID from being added a second time.
                if(hiddenWidgets.indexOf(w.widgetId) == -1){
                    hiddenWidgets.add(w.widgetId);
                }
            }
        }else {
            return super.onOptionsItemSelected(item);
        }
        PcClient.getInstance().mUserInfo.hiddenTrackingWidgets = hiddenWidgets;
        // Same row refresh as a single toggle, but run directly.
        mAdapter.notifyDataSetChanged();
        return true;
    }
}
