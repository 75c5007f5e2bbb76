/*
 * Shows the account's chat transcripts in a list that loads 25 at a time as the user nears the
 * end, with status and type spinners in the options menu. All loading goes through updateList,
 * which picks one of three paths: a first unfiltered fetch, a fresh fetch from page 1 after a
 * spinner change (flagged by mStatusChanged), or appending the next page. Replies land in the
 * shared mChats collection. They reach the adapter either through refreshList or through
 * updateListByStatus, which also drops chats older than the plan's history window and can show a
 * one-time upgrade dialog. mIsLoading, mCurrentPage and mCurrentTotal tie onScroll to these
 * callbacks so a scroll does not start a page request while one is pending. Tapping a row hands
 * its id to the host activity, and long-pressing offers deletion.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.ChatList;
import com.dalveria.PureChat.api.models.GetPlanWithLimitsDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A list fragment showing chat transcripts, filterable by status and type,
 * loaded page by page while scrolling.
 */
public class TranscriptListFragment extends LoadingListFragment implements AbsListView.OnScrollListener {

    private static final String STATE_SELECTED_TRANSCRIPT = "selected_transcript";

    private static final String TAG = "TranscriptListFragment";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private OnTranscriptSelectedListener mListener;
    /**
     * Every transcript loaded so far, across pages, with email chats re-marked as STATUS_EMAIL. It
     * stays null until the first page arrives, and updateList uses that null to tell a first load
     * from a later one.
     */
    private Collection<ChatDetails> mChats;
    private Context mContext;
    /**
     * Selected positions in sSortStatus and sSortType. Position 0 is "All" in both, and updateList
     * treats 0 and 0 together as no server-side filter.
     */
    private int mShowStatusPos = 0;
    private int mShowTypePos = 0;
    private View mParentView;
    private View mLimitView;
    private ListView mListView;
    private TranscriptsListAdapter mAdapter;
    private static final String[] sSortStatus = {
            "All", "Closed", "Missed", "In Progress"
    };
    private static final String[] sSortType = {
            "All", "Chat", "Proactive", "E-Mail"
    };
    /**
     * True while a request is pending or the adapter is being rebuilt; onScroll starts no new page
     * while it is set.
     */
    private boolean mIsLoading = false;
    /**
     * Cleared by onListItemClick so the next onCreateOptionsMenu hides the status filter, which
     * then sets it back to true.
     */
    private boolean mShowStatus = true;
    /**
     * Keeps the upgrade dialog to one showing per fragment instance.
     */
    private boolean mLimitShown = false;
    /**
     * History window from the plan: mTranscriptDays as received (0 means unlimited) and
     * mTranscriptTicks as milliseconds subtracted from the current time when filtering. Both stay
     * 0 until the plan request answers.
     */
    private int mTranscriptDays;
    private long mTranscriptTicks;
    /**
     * Set by a spinner change so the next updateList drops what is loaded and requests page 1 with
     * the new filters.
     */
    private boolean mStatusChanged = false;



    /**
     * 1-based page that the next request asks for. onScroll advances it before calling updateList,
     * and a failed page request steps it back.
     */
    private int mCurrentPage = 1;
    /**
     * The totalItemCount that last triggered a page load; a new load needs the list to have grown
     * past it.
     */
    private int mCurrentTotal = 0;
    private final int mPageSize = 25;
    /**
     * A new page is requested once the last visible row is within 7 rows of the end of the list.
     */
    private final int mCellBuffer = 7;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms per day. It is computed in int and fits, then is widened
     * to long.
     */
    private long daysToMilli = 1000 * 60 * 60 * 24;

    public static TranscriptListFragment newInstance() {
        TranscriptListFragment fragment = new TranscriptListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TranscriptListFragment() {
        // We get our plan limit on creation.  We then will use it to check our
        //  filtering later down the line.  A history limit of 0 days means
        //  the history goes back forever.
        RestClient.getCurrentPlan(new ApiResult<GetPlanWithLimitsDto>() {
            @Override
            public void success(GetPlanWithLimitsDto result) {
                mTranscriptDays = result.TranscriptHistoryDays;
                // Example: a 30-day plan gives 30 * 86,400,000 = 2,592,000,000 ms, which is past
                // int range, but the product is long because daysToMilli is long. With 0 days the
                // window is set to the current time, so the cutoff of now minus mTranscriptTicks
                // starts near 0 and keeps almost every chat.
                if(mTranscriptDays == 0){
                    mTranscriptTicks = System.currentTimeMillis();
                } else {
                    mTranscriptTicks = mTranscriptDays * daysToMilli;
                }
                // A first page that answered before the plan was filtered with no history window.
                if (mChats != null) {
                    updateListByStatus();
                }
            }
            @Override
            public void error(Throwable throwable) {
                Log.e("Error", "Error getting current plan info", throwable);
            }
        });
    }

    /**
     * Chooses the request from the current state. With mChats null it fetches page mCurrentPage
     * unfiltered and filters on the device. After a spinner change it restarts at page 1, using
     * server-side status and type filters unless both are "All". Otherwise it fetches the next
     * page, stopping when the last page came back short. Each success callback feeds refreshList
     * or updateListByStatus, and both of those clear mIsLoading.
     */
    private void updateList() {

        mIsLoading = true;

        if (mChats != null) {

            if (mStatusChanged) {
                // Clearing the collection and the counters makes the reply replace the list, and
                // mCurrentTotal 0 lets the next scroll trigger a load again.
                mChats.clear();
                mCurrentPage = 1;
                mCurrentTotal = 0;

                if (mShowStatusPos == 0 && mShowTypePos == 0) {
                    // Both filters on "All": the plain first page goes through refreshList, so it
                    // is shown without the plan's date cutoff or the upgrade dialog.
                    RestClient.getTranscripts(mCurrentPage, mPageSize, new ApiResult<ChatList>() {
                        @Override
                        public void success(ChatList result) {
                            mChats = result.Chats;
                            refreshList(true);
                        }

                        @Override
                        public void error(Throwable throwable) {
                            // The next load starts the list again from page 1.
                            mStatusChanged = true;
                            mIsLoading = false;
                            throwable.printStackTrace();
                        }
                    });
                } else {
                    // Maps spinner position to server status: 0 (All) gives 0, which asks for every
                    // status, 2 (Missed) gives 3, 3 (In Progress) gives 1, and 1 (Closed) gives 2.
                    final int status;
                    switch (mShowStatusPos) {
                        case 0:
                            status = 0;
                            break;
                        case 2:
                            status = ChatDetails.STATUS_MISSED;
                            break;
                        case 3:
                            status = ChatDetails.STATUS_ACTIVE;
                            break;
                        default:
                            status = ChatDetails.STATUS_CLOSED;
                    }
                    RestClient.getTranscripts(mCurrentPage, mPageSize, status, typeForPosition(), new ApiResult<ChatList>() {
                        @Override
                        public void success(ChatList result) {
                            mChats = result.Chats;
                            refreshList(true);
                        }

                        @Override
                        public void error(Throwable throwable) {
                            // The next load starts the filtered list again from page 1.
                            mStatusChanged = true;
                            mIsLoading = false;
                            throwable.printStackTrace();
                        }
                    });
                }
                // Cleared synchronously once the request is issued; the callbacks run later and
                // set it back to true only on failure.
                mStatusChanged = false;
            } else {

                // A page shorter than mPageSize means there is no more. For example, 40 loaded
                // gives 40 % 25 = 15 and stops, while 50 gives 0 and asks for page 3. An empty
                // collection also gives 0, so it still asks.
                if ((mChats.size() % mPageSize) != 0) {
                    return;
                }

                int status;

                // Paging asks with the same status and type as the first page.
                switch (mShowStatusPos) {
                    case 2:
                        status = ChatDetails.STATUS_MISSED;
                        break;
                    case 3:
                        status = ChatDetails.STATUS_ACTIVE;
                        break;
                    case 0:
                    case 4:
                        status = 0;
                        break;
                    default:
                        status = ChatDetails.STATUS_CLOSED;
                }

                // With both spinners on "All", page through the unfiltered list.
                if (mShowStatusPos != 0 || mShowTypePos != 0) {
                    RestClient.getTranscripts(mCurrentPage, mPageSize, status, typeForPosition(), new ApiResult<ChatList>() {
                        @Override
                        public void success(ChatList result) {
                            // Later pages are appended to what was already loaded, and the list
                            // is rebuilt from it.
                            mChats.addAll(result.Chats);
                            // refreshList(true) clears the adapter and adds all of mChats, so the
                            // rebuilt list holds earlier and new pages without repeated rows.
                            refreshList(true);
                        }

                        @Override
                        public void error(Throwable throwable) {
                            // The next scroll asks for the same page again.
                            mCurrentPage--;
                            // Resetting mCurrentTotal to 0 lets the next onScroll pass its growth
                            // check even though the list size has not changed.
                            mCurrentTotal = 0;
                            mIsLoading = false;
                            throwable.printStackTrace();
                        }
                    });
                } else {
                    RestClient.getTranscripts(mCurrentPage, mPageSize, new ApiResult<ChatList>() {
                        @Override
                        public void success(ChatList result) {
                            mChats.addAll(result.Chats);
                            // Unfiltered pages go through updateListByStatus, which rebuilds the
                            // adapter from all of mChats and applies the plan's date cutoff.
                            updateListByStatus();
                        }

                        @Override
                        public void error(Throwable throwable) {
                            mCurrentPage--;
                            mCurrentTotal = 0;
                            mIsLoading = false;
                            throwable.printStackTrace();
                        }
                    });
                }
            }
        } else {
            // First load: whatever the spinners show, the page is fetched unfiltered, and
            // updateListByStatus applies the status filter on the device.
            RestClient.getTranscripts(mCurrentPage, mPageSize, new ApiResult<ChatList>() {
                @Override
                public void success(ChatList result) {
                    mChats = result.Chats;
                    updateListByStatus();
                }

                @Override
                public void error(Throwable throwable) {
                    // mChats stays null, so the next updateList tries the first load again.
                    mIsLoading = false;
                    throwable.printStackTrace();
                }
            });
        }
    }

    /**
     * Shows every chat in mChats as it is, without the date cutoff or the limit dialog. Callers
     * pass true, because mChats holds all pages loaded so far and adding it to an uncleared
     * adapter would repeat rows.
     */
    private void refreshList(Boolean isResetList) {
        if (isResetList) {
            mAdapter.clear();
        }

        // Email-type chats get STATUS_EMAIL, so TranscriptsListAdapter shows the sStatusMap label
        // for that status instead of their server status.
        for (ChatDetails details : mChats) {
            if (details.ChatType == ChatDetails.CHATTYPE_EMAIL) {
                details.Status = ChatDetails.STATUS_EMAIL;
            }
        }

        mAdapter.addAll(mChats);
        mAdapter.notifyDataSetChanged();
        mIsLoading = false;
    }

    /**
     * Rebuilds the adapter from all of mChats. It keeps chats created after now minus
     * mTranscriptTicks and, unless the status spinner is on "All", only those with the matching
     * Status. A chat of the chosen status cut off by date triggers the upgrade dialog. Example: on
     * a 30-day plan with "Missed" selected, a missed chat from 10 days ago is shown, one from 40
     * days ago is dropped and sets limitHit, and a closed chat is skipped without touching
     * limitHit.
     */
    private void updateListByStatus() {
        if (mIsLoading == false) {
            mIsLoading = true;
        }

        if (mChats == null) {
            mIsLoading = false;
            return;
        }

        // Done before filtering so that email chats are compared by STATUS_EMAIL rather than by
        // their server status.
        for (ChatDetails details : mChats) {
            if (details.ChatType == ChatDetails.CHATTYPE_EMAIL) {
                details.Status = ChatDetails.STATUS_EMAIL;
            }
        }

        Collection<ChatDetails> chatsToAdd = new ArrayList<ChatDetails>();
        boolean limitHit = false;
        // Cutoff in milliseconds since the epoch, the same unit the adapter formats
        // DateCreatedTicks in; chats must be created strictly after it.
        long timeLimit = System.currentTimeMillis() - mTranscriptTicks;

        if (mShowStatusPos == 0) {
            for (ChatDetails details : mChats) {
                if(details.DateCreatedTicks > timeLimit){
                    chatsToAdd.add(details);
                } else {
                    limitHit = true;
                }
            }
        } else {
            int statusToShow;
            switch (mShowStatusPos) {
                case 2:
                    statusToShow = ChatDetails.STATUS_MISSED;
                    break;
                case 3:
                    statusToShow = ChatDetails.STATUS_ACTIVE;
                    break;
                case 4:
                    statusToShow = ChatDetails.STATUS_EMAIL;
                    break;
                default:
                    statusToShow = ChatDetails.STATUS_CLOSED;
            }

            for (ChatDetails details : mChats) {
                if (details.Status == statusToShow) {
                    if(details.DateCreatedTicks > timeLimit) {
                        chatsToAdd.add(details);
                    } else {
                        limitHit = true;
                    }
                }
            }
        }

        mAdapter.clear();
        mAdapter.addAll(chatsToAdd);
        mAdapter.notifyDataSetChanged();
        mIsLoading = false;
        showLimitBar(limitHit);
    }

    /**
     * Same filtering as the no-argument version but over the given chats. It appends to the
     * adapter without clearing it, so it only suits a batch not yet shown.
     */
    private void updateListByStatus(Collection<ChatDetails> chats) {
        if (mIsLoading == false) {
            mIsLoading = true;
        }

        if (chats == null) {
            mIsLoading = false;
            return;
        }

        long timeLimit = System.currentTimeMillis() - mTranscriptTicks;
        for (ChatDetails details : mChats) {
            if (details.ChatType == ChatDetails.CHATTYPE_EMAIL) {
                details.Status = ChatDetails.STATUS_EMAIL;
            }
        }

        Collection<ChatDetails> chatsToAdd = new ArrayList<ChatDetails>();
        boolean limitHit = false;

        if (mShowStatusPos == 0) {
            for (ChatDetails details : chats) {
                if(details.DateCreatedTicks > timeLimit){
                    chatsToAdd.add(details);
                } else {
                    limitHit = true;
                }
            }
        } else {
            int statusToShow;
            switch (mShowStatusPos) {
                case 2:
                    statusToShow = ChatDetails.STATUS_MISSED;
                    break;
                case 3:
                    statusToShow = ChatDetails.STATUS_ACTIVE;
                    break;
                case 4:
                    statusToShow = ChatDetails.STATUS_EMAIL;
                    break;
                default:
                    statusToShow = ChatDetails.STATUS_CLOSED;
            }

            for (ChatDetails details : chats) {
                if (details.Status == statusToShow) {
                    if(details.DateCreatedTicks > timeLimit) {
                        chatsToAdd.add(details);
                    } else {
                        limitHit = true;
                    }
                }
            }
        }

        mAdapter.addAll(chatsToAdd);
        mAdapter.notifyDataSetChanged();
        mIsLoading = false;
        showLimitBar(limitHit);
    }

    /**
     * The first time a filter pass drops a chat by date, shows mLimitView in a dialog that names
     * mTranscriptDays. Later calls do nothing, because mLimitShown is never set back to false.
     */
    private void showLimitBar(boolean limitHit) {
        if (limitHit && !mLimitShown) {
            mLimitShown = true;
            AlertDialog.Builder limitAlert = new AlertDialog.Builder(getActivity());

            TextView limitMessageView = mLimitView.findViewById(R.id.limit_text_view);
            limitMessageView.setText("Access your chat history beyond " + mTranscriptDays + " days.  Upgrade today to get more of your data.  Log in to to "
                    + "PureChat.com to upgrade.");

            limitAlert.setView(mLimitView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = limitAlert.create();
            alert.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here, before onViewStateRestored starts the first load, because
        // every load callback writes to it.
        mAdapter = new TranscriptsListAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParentView = inflater.inflate(R.layout.fragment_transcriptslist, container, false);

        mListView = mParentView.findViewById(android.R.id.list);
        // Inflated without a parent so showLimitBar can give it to the dialog as its content.
        mLimitView = inflater.inflate(R.layout.limit_bar, null);

        mListView.setOnScrollListener(this);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, final long id) {

                // The chat of the pressed row, taken when the menu opens.
                final ChatDetails selectedChat = (ChatDetails) parent.getItemAtPosition(pos);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage("Delete Transcript?");
                builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Deletes by the chat's int Id sent as a string. On success the chat is
                        // removed from mChats and the list is rebuilt through updateListByStatus,
                        // so the date cutoff and the status filter are applied again.
                        RestClient.deleteTranscript(Integer.toString(selectedChat.Id), new ApiResult<Object>() {
                            @Override
                            public void success(Object result) {

                                AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity());
                                successAlert.setMessage("Transcript Successfully Deleted").setTitle("Success");
                                successAlert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog sucessDialog = successAlert.create();
                                sucessDialog.show();

                                mChats.remove(selectedChat);
                                updateListByStatus();
                            }

                            @Override
                            public void error(Throwable throwable) {
                                Log.e("Error", "Error getting current plan info", throwable);

                                AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
                                errorAlert.setMessage("Unable to Delete Transcript").setTitle("Error");
                                errorAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog errorDialog = errorAlert.create();
                                errorDialog.show();
                            }
                        });

                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                // Returning true consumes the long press, so the row does not also register a
                // click that would open the transcript.
                return true;
            }
        });
        return mParentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, the options menu holding the filter spinners would not be built for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Loading starts here, after onCreateView, because updateListByStatus may call
        // showLimitBar, which needs mLimitView.
        updateList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both checks throw ClassCastException, so a host that is not an AppCompatActivity
        // implementing OnTranscriptSelectedListener fails at attach time rather than on the first
        // click.
        if(!(activity instanceof AppCompatActivity)) {
            throw new ClassCastException(activity.toString() +
                    " must be a subclass of android.support.v7.app.AppCompatActivity");
        }
        try {
            mListener = (OnTranscriptSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTranscriptSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, onListItemClick ignores clicks until the fragment is attached
        // again.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        if (null != mListener) {
            // Makes the next options menu hide the status filter. onCreateOptionsMenu then resets
            // the flag, so only that one menu build is affected.
            mShowStatus = false;
            mListener.onTranscriptSelected(String.valueOf(((ChatDetails) listView.getItemAtPosition(position)).Id));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_trancript_list, menu);
        final MenuItem statusItem = menu.findItem(R.id.action_filter_status);
        final MenuItem typeItem = menu.findItem(R.id.action_filter_type);

        // Spinners get adapters and listeners only in this branch. In the other branch only the
        // status item is hidden, and the type item's spinner is left without an adapter or
        // listener.
        if (mShowStatus) {
            Spinner spinnerStatus = (Spinner) MenuItemCompat.getActionView(statusItem);
            Spinner spinnerType = (Spinner) MenuItemCompat.getActionView(typeItem);

            TitledSpinnerAdapter statusAdapter = new TitledSpinnerAdapter(getActivity(), R.string.status, android.R.layout.simple_spinner_dropdown_item, sSortStatus);
            spinnerStatus.setAdapter(statusAdapter);

            TitledSpinnerAdapter typeAdapter = new TitledSpinnerAdapter(getActivity(), R.string.type, android.R.layout.simple_spinner_dropdown_item, sSortType);
            spinnerType.setAdapter(typeAdapter);

            // Spinner reports its initial selection through this listener too. A report of the
            // position already in use changes no filter, so it neither sets mStatusChanged nor
            // reloads.
            spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                    if (position == mShowStatusPos) {
                        return;
                    }
                    mShowStatusPos = position;
                    mStatusChanged = true;
                    updateList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                    if (position == mShowTypePos) {
                        return;
                    }
                    mShowTypePos = position;
                    mStatusChanged = true;
                    updateList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // setPopupBackgroundResource exists only from API 16, so older devices keep the
            // default popup background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                spinnerStatus.setPopupBackgroundResource(android.R.color.darker_gray);
                spinnerType.setPopupBackgroundResource(android.R.color.darker_gray);
            }

        } else {
            statusItem.setVisible(false);
            mShowStatus = true;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 25 rows and 10 visible, reaching first row 8 gives 8 + 10 = 18 >= 25 - 7 =
        // 18, so a load starts. On the first layout all counts are 0, so loadMore is true, but
        // hasChanged (0 > 0) is false and nothing is requested.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - mCellBuffer;
        if(loadMore) {
            boolean hasChanged = totalItemCount > mCurrentTotal;
            // Setting mCurrentTotal before the request means further scroll events at the same
            // size do nothing. Only a larger list, or a reset to 0 after an error or a filter
            // change, allows the next page.
            if (!mIsLoading & hasChanged) {
                mCurrentTotal = totalItemCount;
                mCurrentPage++;
                updateList();
            }
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnTranscriptSelectedListener {

        public void onTranscriptSelected(String chatId);
    }

    /**
     * Type positions 2 and 3 map to "proactive-chat" and "email", while 0 ("All") and 1 ("Chat")
     * both map to "chat". A filtered request with type "All" therefore still sends "chat".
     */
    private String typeForPosition() {
        switch (mShowTypePos) {
            case 2:
                return "proactive-chat";
            case 3:
                return "email";
            default:
                return "chat";
        }
    }
}
