/*
 * Shows one room's live chat and acts on it through PcClient. The room id and eavesdrop flag come
 * from the arguments. The Room taken from RoomStore supplies the message manager behind the list,
 * and the room is joined once the host activity is created. While resumed, a local broadcast
 * receiver refreshes the list, the typing status and the closed state, and NotifHelper is told
 * which room is on screen. Typing produces typing notices, sent messages and uploaded files, and
 * menu choices go to the host as callbacks. The draft is kept on the Room between visits.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.NotConnectedException;
import com.dalveria.PureChat.api.PCMessageManagerAdapter;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.PCMessageFull;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.util.LocalNotifHelper;
import com.dalveria.PureChat.util.NotifHelper;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.AutoCompleteCannedResponseView;
import com.dalveria.PureChat.view.TypingStatusView;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The live chat of one room: its messages with history, the compose box with canned responses,
 * typing status and file upload.
 * <p/>
 * Activities containing this fragment MUST implement {@link OnChatFragmentListener},
 * {@link OnDetailsSelectedListener} and {@link TranscriptFragmentListener}.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ChatFragment";
    /**
     * Argument keys that onCreate reads back. newInstance is what stores them.
     */
    public static final String ARG_ROOM_ID = "roomId";
    public static final String ARG_EAVESDROP = "eavesdrop";
    /**
     * Request codes told apart in onActivityResult: 1 comes back from the join dialog, 2 from the
     * file picker.
     */
    private static final int REQUEST_JOIN_CHAT = 1;
    private static final int REQUEST_PICK_FILE = 2;

    /**
     * All three listeners refer to the host activity. They are set in onAttach and cleared in
     * onDetach.
     */
    private OnChatFragmentListener mListener;
    private OnDetailsSelectedListener mDetailsListener;
    private TranscriptFragmentListener mTranscriptListener;

    private String mRoomId;
    private boolean mEavesdrop;
    /**
     * Never null after onCreate, since a missing room is replaced by a new Room with the same id.
     */
    private Room mRoom;
    /**
     * The last typing state sent to the server, so only changes are sent.
     */
    private boolean mIsTyping;
    /**
     * Raised on resume and on each new message for this room. Lowered by checkPendingNotification
     * once the room has been marked seen.
     */
    private boolean mPossiblePendingNotification;

    private ListView mListView;
    /**
     * Built in onCreateView. The receiver and closeChat use it, so both need the view to exist.
     */
    private PCMessageManagerAdapter mAdapter;
    private TypingStatusView mTypingStatusView;
    private AutoCompleteCannedResponseView mCompose;
    private View mSendButton;
    private View mAttachButton;

    /**
     * The id and flag travel in the arguments so they survive the fragment being recreated.
     */
    public static ChatFragment newInstance(String roomId, boolean eavesdrop) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        args.putBoolean(ARG_EAVESDROP, eavesdrop);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty public constructor.
     */
    public ChatFragment() {
    }

    /**
     * Acts only between onResume and onPause, where it is registered and unregistered.
     * ROOMS_CHANGED carries no room id and is handled for any room. The other two actions must
     * name this room in EXTRA_ROOM_ID.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocalNotifHelper.ROOMS_CHANGED.equals(action)) {
                // If the room is no longer stored, the result is null and the chat stays open.
                Room room = RoomStore.get(mRoomId);
                if (room != null && room.isClosed()) {
                    closeChat();
                }
            } else if (mRoomId.equals(intent.getStringExtra(LocalNotifHelper.EXTRA_ROOM_ID))) {
                if (LocalNotifHelper.NEW_MESSAGE.equals(action)) {
                    // Lets the next checkPendingNotification mark the new message seen.
                    mPossiblePendingNotification = true;
                    mAdapter.notifyDataSetChanged();
                } else if (LocalNotifHelper.TYPING_STATUS_CHANGED.equals(action)) {
                    // A missing typing flag counts as not typing.
                    mTypingStatusView.update(intent.getStringExtra(LocalNotifHelper.EXTRA_USER_NAME),
                            intent.getBooleanExtra(LocalNotifHelper.EXTRA_IS_TYPING, false));
                }
            }
        }
    };

    private final TextWatcher mTypingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only changes are sent, and never while eavesdropping, which must stay unseen.
            boolean typing = s.length() > 0;
            // Example: typing "h" into an empty box flips false to true and sends once. Further
            // letters send nothing until the box is emptied, which sends false.
            if (typing != mIsTyping && !mEavesdrop) {
                // Stored before the call, so after a NotConnectedException the change is still
                // recorded and is not sent again.
                mIsTyping = typing;
                try {
                    PcClient.getInstance().sendIsTyping(typing, mRoomId);
                } catch (NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If any of the three casts fails, the rethrown exception names the activity.
        try {
            mListener = (OnChatFragmentListener) activity;
            mDetailsListener = (OnDetailsSelectedListener) activity;
            mTranscriptListener = (TranscriptFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChatFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mDetailsListener = null;
        mTranscriptListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only filled when the fragment was built by newInstance.
        mRoomId = getArguments().getString(ARG_ROOM_ID);
        mEavesdrop = getArguments().getBoolean(ARG_EAVESDROP);
        // A room gone from RoomStore (e.g. after a restart) gets an empty stand-in, and the join in
        // onActivityCreated then reports the failure.
        mRoom = RoomStore.get(mRoomId);
        if (mRoom == null) {
            mRoom = new Room(mRoomId);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // The layout must contain a ListView with android.R.id.list.
        mListView = view.findViewById(android.R.id.list);
        mTypingStatusView = view.findViewById(R.id.typing_status);
        mCompose = view.findViewById(R.id.compose);
        mSendButton = view.findViewById(R.id.btn_send);
        mAttachButton = view.findViewById(R.id.btn_attach);

        // The room's own manager holds its history and live messages. The room id lets the
        // adapter offer deleting one's own files.
        mAdapter = new PCMessageManagerAdapter(getActivity(), inflater, mRoom.getManager());
        mAdapter.mRoomId = mRoomId;
        mListView.setAdapter(mAdapter);
        // A long press on a row then calls onCreateContextMenu.
        registerForContextMenu(mListView);

        // Restores the draft that onPause stored on the room.
        mCompose.setText(mRoom.getDraft(), false);
        // Added after the draft is restored, so filling the box does not send a typing notice.
        mCompose.addTextChangedListener(mTypingWatcher);
        mCompose.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter comes as key down and key up; only the down sends.
                if (PrefsHelper.getInstance().getEnterSend()) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendMessage();
                    }
                    // The action is consumed on both key down and key up, so only sendMessage
                    // reacts to Enter.
                    return true;
                }
                // With enter-send off, the editor handles the action itself, for example a newline
                // in the multi-line box.
                return false;
            }
        });
        // Both buttons go to onClick, which tells them apart by view id.
        mSendButton.setOnClickListener(this);
        mAttachButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Joining here, after the host's onCreate, lets a failure safely replace this fragment.
        try {
            // The callback reports only failures to the host, which decides what replaces this
            // screen.
            PcClient.getInstance().joinRoom(mRoomId, mEavesdrop, new IChatServerResult<Room>() {
                @Override
                public void success(Room room) {
                    // Success only logs; the list updates through NEW_MESSAGE broadcasts.
                    PureChat.log(TAG, "joined room " + room.id);
                }

                @Override
                public void error(int error) {
                    // Server error codes and thrown exceptions both count as a failed join.
                    mListener.onJoinFailure(mRoomId);
                }

                @Override
                public void exception(Throwable t) {
                    mListener.onJoinFailure(mRoomId);
                }
            });
        } catch (JSONException e) {
            // A join request that cannot be built as JSON also counts as a failed join.
            mListener.onJoinFailure(mRoomId);
        } catch (NotConnectedException e) {
            // History for the displayed room is loaded again on connect (PcClient.onConnect).
            PureChat.log(TAG, "join room while disconnected", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets NotifHelper know this room is on screen. onPause sets it back to ROOM_NONE.
        NotifHelper.setCurrentlyDisplayedThreadId(mRoomId);
        // Raised on every resume, so messages that arrived while away are marked seen by the next
        // checkPendingNotification.
        mPossiblePendingNotification = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocalNotifHelper.ROOMS_CHANGED);
        filter.addAction(LocalNotifHelper.NEW_MESSAGE);
        filter.addAction(LocalNotifHelper.TYPING_STATUS_CHANGED);
        // Registered with the application context's LocalBroadcastManager, the same one onPause
        // unregisters from.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver, filter);

        // Responses may have been fetched or edited since the last visit.
        mCompose.setAdapter(new CannedAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, true, CannedResponse.getAll()));
        // Read again on every resume, so a changed setting applies on return.
        boolean enterSend = PrefsHelper.getInstance().getEnterSend();
        // With enter-send on, the box is single-line and Enter triggers the editor action. With it
        // off, the multi-line flag lets Enter insert a newline.
        mCompose.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (enterSend ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        // IME_ACTION_SEND gives the keyboard a send key. IME_ACTION_NONE gives it none.
        mCompose.setImeOptions(enterSend ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_NONE);

        // Picks up rows added while the receiver was unregistered.
        mAdapter.notifyDataSetChanged();
        // A close that happened while away was missed as a broadcast, so it is checked here.
        if (mRoom.isClosed()) {
            closeChat();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NotifHelper.setCurrentlyDisplayedThreadId(NotifHelper.ROOM_NONE);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
        // The text is stored on the Room, which outlives this fragment, and is restored in the
        // next onCreateView.
        mRoom.setDraft(mCompose.getText().toString());
    }

    public String getRoomId() {
        return mRoomId;
    }

    public boolean getEavesdrop() {
        return mEavesdrop;
    }

    /**
     * Marks the room seen once per raised flag. Resume or a new message raises it again.
     */
    public void checkPendingNotification() {
        if (mPossiblePendingNotification) {
            mRoom.setSeen(true);
            mRoom.setNewMessages(false);
            // Refreshes this room's message notification now that the room is marked seen.
            NotifHelper.updateMessageNotification(getActivity(), false, mRoomId);
            // Lowered last, so repeated calls do nothing until resume or a new message raises the
            // flag again.
            mPossiblePendingNotification = false;
        }
    }

    /**
     * Unlike sendMessage, this passes NotConnectedException to the caller. The result arrives
     * through the callback.
     */
    public void leaveRoom(IChatServerResult<String> callback) throws NotConnectedException {
        PcClient.getInstance().leaveRoom(mRoomId, callback);
    }

    /**
     * Same contract as leaveRoom. The chat UI is disabled later by the ROOMS_CHANGED broadcast or
     * on resume.
     */
    public void closeRoom(IChatServerResult<String> callback) throws NotConnectedException {
        PcClient.getInstance().closeRoom(mRoomId, callback);
    }

    /**
     * Disables compose, send and attach and lets the adapter show the closed state. Nothing in
     * this fragment re-enables them.
     */
    private void closeChat() {
        mAdapter.closeChat();
        mCompose.setEnabled(false);
        mSendButton.setEnabled(false);
        mAttachButton.setEnabled(false);
    }

    /**
     * An empty message is not sent. While eavesdropping, the operator is first asked to join.
     */
    private void sendMessage() {
        // Trimmed, so "  hi " is sent as "hi" and text of only spaces counts as empty.
        String message = mCompose.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        // The text stays in the box while the join dialog is shown.
        if (mEavesdrop) {
            JoinChatChoiceDialogFragment dialog = JoinChatChoiceDialogFragment.newInstance(mRoomId, true);
            // The dialog's result comes back to onActivityResult as REQUEST_JOIN_CHAT.
            dialog.setTargetFragment(this, REQUEST_JOIN_CHAT);
            dialog.show(getFragmentManager(), "JoinChatChoiceDialogFragment");
            return;
        }
        try {
            PcClient.getInstance().sendRoomMessage(mRoomId, message);
            // Cleared only after the send call returns, so the text is kept when not connected.
            // Clearing fires the typing watcher, which sends typing false.
            mCompose.setText("");
        } catch (NotConnectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                sendMessage();
                break;
            case R.id.btn_attach:
                // The host must be a ChatActivity. The picker opens only when
                // checkAndRequestPermissions returns true.
                if (((ChatActivity) getActivity()).checkAndRequestPermissions()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQUEST_PICK_FILE);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_JOIN_CHAT:
                // Opening the room again without eavesdropping joins it visibly.
                ((ChatActivity) getActivity()).autoJoinRoom(mRoomId, false);
                break;
            case REQUEST_PICK_FILE:
                // The picker's result holds the chosen content URI.
                uploadFile(data.getData());
                break;
        }
    }

    /**
     * Copies the picked content to the cache directory, since PcClient.uploadFile takes a File.
     */
    private void uploadFile(Uri uri) {
        ContentResolver resolver = getActivity().getContentResolver();
        // Used as the name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        // Asks only for DISPLAY_NAME. A null cursor or an empty result keeps the fallback name.
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            // Closed as soon as the name has been read.
            cursor.close();
        }
        String mimeType = resolver.getType(uri);
        // A provider that reports no type gets the generic binary type.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // Keep only the last path segment so the name cannot leave the cache directory
        File file = new File(getActivity().getCacheDir(), new File(name).getName());
        try {
            InputStream in = resolver.openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            // Copied in 8192-byte chunks. Example: a 20000-byte file is read as 8192, 8192 and
            // 3616 bytes, then read returns -1 and the loop stops.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Both streams are closed before the upload, so the cache file is complete when it is
            // handed over.
            in.close();
            out.close();
            // The cache file's name becomes the upload's name.
            PcClient.getInstance().uploadFile(mRoomId, file.getName(), mimeType, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the ListView was registered for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Only text messages get the menu of copy and new canned response.
        if (mAdapter.getItem(info.position) instanceof PCMessageFull) {
            getActivity().getMenuInflater().inflate(R.menu.context_menu_message, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // With no menu info, or a row that is not text, the item goes to super.
        if (info == null || !(mAdapter.getItem(info.position) instanceof PCMessageFull)) {
            return super.onContextItemSelected(item);
        }
        // A row can hold several lines. They are joined with newlines, so ["Hi", "Thanks"] becomes
        // "Hi\nThanks".
        String message = TextUtils.join("\n", ((PCMessageFull) mAdapter.getItem(info.position)).messages);

        switch (item.getItemId()) {
            case R.id.menu_new_response:
                // The host activity receives the text to turn into a canned response.
                mTranscriptListener.onCreateCannedResponse(message);
                return true;
            case R.id.menu_copy_text:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // "Message" is only the clip's label; the clipboard content is the joined text.
                clipboard.setPrimaryClip(ClipData.newPlainText("Message", message));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this fragment's items to the host's menu.
        inflater.inflate(R.menu.chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Details, ban and transcript belong to visitor chats only.
        menu.setGroupVisible(R.id.group_visitor, mRoom.roomType == Room.ROOM_TYPE_VISITOR);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_chatinfo:
                // The details screen gets a Visitor built from the current Room.
                mDetailsListener.onDetailsSelected(new Visitor(mRoom), mRoomId);
                return true;
            case R.id.menu_edit_visitor:
                // Visitor data is edited in ChatInfoActivity, which is given the room id.
                startActivity(new Intent(getActivity(), ChatInfoActivity.class)
                        .putExtra(ChatInfoActivity.EXTRA_ROOMID, mRoomId));
                return true;
            case R.id.menu_invite:
                // Inviting another operator opens OpInviteActivity for this room.
                startActivity(new Intent(getActivity(), OpInviteActivity.class)
                        .putExtra(OpInviteActivity.EXTRA_ROOMID, mRoomId));
                return true;
            case R.id.menu_leave:
                mListener.onLeaveRoom(mRoomId);
                return true;
            case R.id.menu_end_chat:
                mListener.onCloseRoom(mRoomId);
                return true;
            case R.id.menu_ban_ip:
                // The host receives only the visitor's IP, not the room id.
                mListener.onBanIP(mRoom.visitorIPAddress);
                return true;
            case R.id.menu_send_email:
                mListener.onSendEmail(mRoomId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A callback interface that all activities containing this fragment must implement.
     */
    public interface OnChatFragmentListener {
        void onLeaveRoom(String roomId);

        void onCloseRoom(String roomId);

        /**
         * Called from both join callbacks and from the JSONException path in onActivityCreated.
         */
        void onJoinFailure(String roomId);

        void onBanIP(String ip);

        void onSendEmail(String roomId);
    }

    /**
     * The same callback as the transcript screen's, so one host implementation serves both.
     */
    public interface OnDetailsSelectedListener extends TranscriptChatFragment.OnDetailsSelectedListener {
    }
}
