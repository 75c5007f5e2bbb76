/*
 * Lets the user pick an online operator who is not in a given room, then either builds a new
 * operator room or sends an invite. onCreate closes the activity at once when the room id extra is
 * empty or the room store has no matching room. Otherwise it sets up the list and its click
 * handler. Each onResume refills the adapter from the operator store. A click takes one of two
 * paths depending on the room id, and each path ends by closing the activity.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.BaseChatServerResult;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.NotConnectedException;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.RoomUser;
import com.dalveria.PureChat.api.models.StartOperatorChat;
import com.dalveria.PureChat.util.OperatorStore;
import com.dalveria.PureChat.util.RoomStore;

import java.util.ArrayList;
import java.util.List;

public class OpInviteActivity extends ConnectionBindingActivity {

    private ListView mListView;
    private OpInviteAdapter mAdapter;
    private String mRoomId;
    private String mRoomName;
    /**
     * Intent extra key for the room id. If the extra is missing or names a room the room store
     * lacks, the activity finishes before any view is set up.
     */
    public static final String EXTRA_ROOMID = "roomId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinvite);

        mRoomId = getIntent().getStringExtra(EXTRA_ROOMID);
        if (TextUtils.isEmpty(mRoomId)) {
            finish();
            return;
        }

        // Declared final so the click handler can read the room's members when an item is tapped.
        final Room room = RoomStore.get(mRoomId);
        if (room == null) {
            finish();
            return;
        }

        // Kept so the click handler can use it for both the invite and the new room's name.
        mRoomName = room.name;

        mAdapter = new OpInviteAdapter(this);
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter adapter = (ListAdapter) parent.getAdapter();
                final Operator op = (Operator) adapter.getItem(position);
                // An underscore in the id chooses the new-room path. For example, an id of "a_b"
                // builds a room, while an id with no underscore sends an invite.
                if(mRoomId.contains("_")) {
                    // Operator rooms get a new room with the invited operator and the other current members
                    List<String> userIds = new ArrayList<String>();
                    // The chosen operator goes first, followed by each member who is not the
                    // current user.
                    userIds.add(op.id);
                    for(RoomUser user : room.getRoomUsers()) {
                        if(!user.user.isMe()) {
                            userIds.add(user.user.id);
                        }
                    }
                    // The operator's name comes before the room name, so operator "Ann" and room
                    // "Sales" give "Ann, Sales".
                    StartOperatorChat data = new StartOperatorChat(op.name + ", " + mRoomName, userIds.toArray(new String[0]));
                    try {
                        createOperatorRoom(data);
                    } catch(Exception e) {
                        // Not connected: no room was made, so the user is told and the list stays.
                        Toast.makeText(OpInviteActivity.this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(OpInviteActivity.this, "Room Created!", Toast.LENGTH_SHORT).show();
                } else {
                    if (op != null) {
                        // The callback ignores the server's answer, so the toast below shows
                        // without waiting for it.
                        PcClient.getInstance().sendOpInvite(op.id, mRoomId, mRoomName, new BaseChatServerResult<Boolean>() {
                            @Override
                            public void success(Boolean sent) {
                            }
                        });
                    }
                    Toast.makeText(OpInviteActivity.this, "Invite sent!", Toast.LENGTH_SHORT).show();
                }
                // One selection closes the picker, except when room creation threw and the handler
                // returned early.
                finish();
            }
        });

        TextView emptyView = findViewById(R.id.emptyView);
        emptyView.setText(getString(R.string.no_online_ops));
        // The empty view shows the no-online-operators text whenever the adapter holds no items.
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling on every resume picks up operators who came online or joined the room while
        // the activity was hidden.
        refreshOperators();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshOperators() {
        // Clearing first stops repeated refreshes from piling up duplicate operators.
        mAdapter.clear();
        mAdapter.addAll(OperatorStore.getOperatorsOutsideRoom(mRoomId));
    }

    /**
     * Adds no behavior to the widget operator adapter it extends.
     */
    static class OpInviteAdapter extends WidgetOpAdapter {

        public OpInviteAdapter(Context context) {
            super(context);
        }
    }

    /**
     * The callback ignores the created room. NotConnectedException passes up to the click handler,
     * which shows the connect-failure toast.
     */
    private void createOperatorRoom(StartOperatorChat data) throws NotConnectedException {
        IChatServerResult<Room> result = new BaseChatServerResult<Room>() {
            @Override
            public void success(Room room) {
                //Do Nothing.
            }
        };
        PcClient.getInstance().createOperatorRoom(data, result);
    }

}
