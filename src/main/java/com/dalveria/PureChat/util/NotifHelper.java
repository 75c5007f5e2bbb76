/*
 * Builds and posts the app's status-bar notifications: agent availability, chat invites, visitor
 * notices, generic alerts, and grouped summaries of new messages and new chats. Messages and new
 * chats are held in two static lists, each guarded by its own monitor. These lists are either
 * rebuilt from RoomStore or appended to, then drawn into one notification per category under a
 * fixed ID, so each repost replaces the last. A new message for the thread marked as on screen
 * gets a short quiet sound instead of a notification. init must run before either summary is
 * built, since it creates the delete intents those summaries attach and the receiver that empties
 * a list when its notification is swiped away.
 */
package com.dalveria.PureChat.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.MessageDisplayItem;
import com.dalveria.PureChat.ui.VisitorsActivity;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * All state is static, so every caller in the process shares the two lists, the single-room flag
 * and the displayed-thread ID.
 */
public class NotifHelper {

    private static final String TAG = "NotifHelper";
    /**
     * Fixed notification IDs, one per category; posting again with the same ID replaces that
     * category's earlier notification, so at most one of each is shown.
     */
    private static final int NOTIF_MESSAGE = 1;
    private static final int NOTIF_NEW_CHAT = 2;
    private static final int NOTIF_INVITE = 3;
    private static final int NOTIF_AVAILABLE = 4;
    private static final int NOTIF_VISITOR = 5;
    public static final String ACTION_JOIN_CHAT = "com.dalveria.PureChat.intent.action.joinchat";
    public static final String ACTION_SHOW_VISITOR = "com.dalveria.PureChat.intent.action.showvisitor";
    public static final String EXTRA_ROOMID = "extra_roomid";
    public static final String EXTRA_VISITORID = "extra_visitorid";
    /**
     * ROOM_NONE is the default for sCurrentlyDisplayedThreadId and means no chat is on screen, so
     * incoming messages get a full notification.
     */
    public static final String ROOM_NONE = "-2";
    public static final String ROOM_ALL = "-1";
    public static final int NOTIF_MAX_ROOMS = 3; // max rooms to show
    /**
     * Written under sCurrentlyDisplayedThreadLock and compared under it in the two public update
     * methods, so the check and the choice between quiet sound and full notification see one
     * value.
     */
    private static String sCurrentlyDisplayedThreadId = ROOM_NONE;
    private static final Object sCurrentlyDisplayedThreadLock = new Object();
    /**
     * Used to stop the in-chat sound player after a delay.
     */
    private static Handler sHandler = new Handler();

    /* volume ranges from 0.0 to 1.0 */
    private static final float IN_CONVERSATION_NOTIFICATION_VOLUME = .25f;
    /**
     * True while the message list holds messages from at most one room; it decides how the
     * multi-line summary titles itself. It is reset with the list in clear, recomputed in
     * blockingUpdateMessageNotification and narrowed in notifyNewMessage.
     */
    private static boolean sOneRoom = true;
    /**
     * Pending message lines; code that changes the list locks on the list itself.
     */
    private static final LinkedList<NotifMessage> sNotifList = new LinkedList<NotifMessage>();
    /**
     * Pending new-chat lines; locked on itself in clear and blockingUpdateNewChatNotification.
     */
    private static final LinkedList<NotifNewChat> sNewChatList = new LinkedList<NotifNewChat>();
    /**
     * Broadcast intents created in init and attached as delete intents, so swiping a summary away
     * tells OnDeletedReceiver which list to empty.
     */
    private static Intent sMsgNotifOnDeleteIntent;
    private static Intent sChatNotifOnDeleteIntent;
    private static OnDeletedReceiver sNotificationDeletedReceiver;

    /**
     * Base channel ID; the message and chat summaries append a suffix taken from the chosen
     * ringtone, while the other notifications use it unchanged.
     */
    private static final String CHANNEL_ID = "pc_notify_channel";
    private static final String CHANNEL_NAME = "Pure Chat Channel";
    private static final String CHAT_NOTIFICATION_DELETED_ACTION =
            "com.dalveria.PureChat.CHAT_NOTIF_DELETED_ACTION";
    private static final String MSG_NOTIFICATION_DELETED_ACTION =
            "com.dalveria.PureChat.MSG_NOTIF_DELETED_ACTION";

    public static void clear() {
        clear(true, true);
    }

    public static void clear(final boolean msg, final boolean chats) {
        // Clearing runs on a new thread, so this returns at once and the lists are emptied later;
        // callers cannot count on them being empty when it returns.
        new Thread() {
            public void run() {
                if (msg) {
                    synchronized (sNotifList) {
                        sNotifList.clear();
                        // An empty message list holds no rooms, so the single-room state starts
                        // over as true.
                        sOneRoom = true;
                    }
                }
                if (chats) {
                    synchronized (sNewChatList) {
                        sNewChatList.clear();
                    }
                }
            }
        }.start();
    }

    /**
     * Receives the delete broadcasts registered in init: the message action clears only the
     * message list, and any other action, here the chat one, clears only the new-chat list.
     */
    public static class OnDeletedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean isMsg = MSG_NOTIFICATION_DELETED_ACTION.equals(intent.getAction());
            NotifHelper.clear(isMsg, !isMsg);
        }

    }

    /**
     * Initializes the notification helper by adding a receiver for when a
     * user swipes to clear a notification.
     */
    public static void init(Context context) {
        // Both actions go to one receiver, which tells them apart by action.
        IntentFilter f = new IntentFilter();
        f.addAction(MSG_NOTIFICATION_DELETED_ACTION);
        f.addAction(CHAT_NOTIFICATION_DELETED_ACTION);
        sNotificationDeletedReceiver = new OnDeletedReceiver();
        context.registerReceiver(sNotificationDeletedReceiver, f);
        // These two intents are reused for every summary's delete PendingIntent, so init must run
        // before either summary is built.
        sMsgNotifOnDeleteIntent = new Intent(MSG_NOTIFICATION_DELETED_ACTION);
        sChatNotifOnDeleteIntent = new Intent(CHAT_NOTIFICATION_DELETED_ACTION);
    }


    /**
     * available picks the "available" strings when true and the "unavailable" strings when false;
     * agentName fills the body string.
     */
    public static void showAvailableNotif(Context context, boolean available, String agentName) {

        // do we want this kind of notification?
        if (PrefsHelper.getPreferences()
                .getBoolean("notifications_available", true) == false) {
            // Only an explicit false for notifications_available skips posting; a missing
            // preference counts as enabled.
            return;
        }

        // prepare strings for building the notification
        int titleid;
        int bodyid;
        if (available) {
            titleid = R.string.notif_avail_title;
            bodyid = R.string.notif_avail;
        } else {
            titleid = R.string.notif_unavail_title;
            bodyid = R.string.notif_unavail;
        }
        String msg = context.getString(titleid);
        String body = context.getString(bodyid, agentName);

        // get an instance of the NotificationManager service
        NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0, and creating one whose ID already exists is
        // allowed, so this runs on every post; older versions ignore the channel and use the
        // builder's priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            nManager.createNotificationChannel(mChannel);
        }

        // Instantiate the Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(msg)
                .setContentText(body)
                .setTicker(msg)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Treated as foreground with the chat ringtone: vibration follows the vibrate preference
        // and the sound comes from notifications_new_chat_ringtone.
        setVibrateRingtone(context, builder, true, false);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, ChatActivity.class);

        // Opens ChatActivity with no action or room, so the activity shows its default screen.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        getPendingIntentFlag()
                );
        builder.setContentIntent(resultPendingIntent);
        // Cancelling first makes the system post this as a new notification rather than an update
        // of the one already shown.
        nManager.cancel(NOTIF_AVAILABLE);
        nManager.notify(NOTIF_AVAILABLE, builder.build());

    }

    /**
     * Invitation notice whose title and text are built in place from agentName and roomName rather
     * than from string resources; tapping it reopens ChatActivity to join the room.
     */
    public static void showInviteNotif(
            Context context, String roomId, String roomName, String agentName) {


        // get an instance of the NotificationManager service
        NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            nManager.createNotificationChannel(mChannel);
        }

        // Instantiate the Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Invitation from " + agentName)
                .setContentText(agentName + " invited you to join the chat " + roomName)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        setVibrateRingtone(context, builder, true, false);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, ChatActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The action and EXTRA_ROOMID are what ChatActivity receives on tap, letting it tell a
        // join request from a plain launch.
        resultIntent.setAction(ACTION_JOIN_CHAT);
        resultIntent.putExtra(EXTRA_ROOMID, roomId);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        getPendingIntentFlag()
                );

        builder.setContentIntent(resultPendingIntent);
        // Reuses NOTIF_INVITE, so a new invite replaces any invite still showing; wakeScreen then
        // lights a dark screen.
        nManager.notify(NOTIF_INVITE, builder.build());
        wakeScreen(context);
    }

    // visitor message sent to agent during post chat
    public static void showVisitorNotif(Context context, String title, String body, String visitorId) {
        // When only one string is given it becomes the body under a fixed title; e.g. ("Visitor
        // left", null) shows title "Visitor Notification" and body "Visitor left".
        if (body == null) {
            body = title;
            title = "Visitor Notification";
        }
        // get an instance of the NotificationManager service
        NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            nManager.createNotificationChannel(mChannel);
        }

        // Instantiate the Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        setVibrateRingtone(context, builder, true, false);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, VisitorsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ACTION_SHOW_VISITOR plus the visitor ID lets VisitorsActivity open that visitor when the
        // notice is tapped.
        resultIntent.setAction(ACTION_SHOW_VISITOR);
        resultIntent.putExtra(EXTRA_VISITORID, visitorId);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        getPendingIntentFlag()
                );

        builder.setContentIntent(resultPendingIntent);
        // Same ID as showNotif, so a visitor notice and a generic notice replace each other.
        nManager.notify(NOTIF_VISITOR, builder.build());
        wakeScreen(context);
    }

    /**
     * Generic alert that opens ChatActivity. A null body moves the title into the body, and a
     * missing title becomes a fixed label; e.g. (null, "Saved") gives title "Notification" and
     * body "Saved".
     */
    public static void showNotif(Context context, String title, String body) {
        if (body == null) {
            body = title;
            title = "Notification";
        } else if (title == null) {
            title = "Notification";
        }
        NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            nManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        setVibrateRingtone(context, builder, true, false);

        // open activity if user clicks on notification
        PendingIntent intent = PendingIntent.getActivity(context,
                0, new Intent(context, ChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                getPendingIntentFlag());
        builder.setContentIntent(intent);

        nManager.notify(NOTIF_VISITOR, builder.build());
        wakeScreen(context);
    }

    /**
     * Both branches are immutable, and an existing matching intent gets its extras updated, so a
     * tap opens the latest room; from KitKat on the intent can also be sent only once.
     */
    private static int getPendingIntentFlag() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
    /**
     * Clients should use this method to set which thread ID is currently
     * displayed to the user, so that notifications aren't displayed for
     * these messages. By default this should be ROOM_NONE.
     */
    public static void setCurrentlyDisplayedThreadId(String threadId) {
        synchronized (sCurrentlyDisplayedThreadLock) {
            sCurrentlyDisplayedThreadId = threadId;
            PureChat.log(TAG, "setCurrentlyDisplayedThreadId: " + sCurrentlyDisplayedThreadId);
        }
    }

    /**
     * Returns the value last set, or ROOM_NONE before any call.
     */
    public static String getCurrentlyDisplayedThreadId() {
        return sCurrentlyDisplayedThreadId;
    }

    /**
     * Plays a quiet ringtone to denote a new message has been received for
     * a thread that the user is currently in.
     */
    private static void playInChatNotificationSound(Context context) {
        // Without a message ringtone preference nothing plays, so the in-chat cue is silent.
        String strUri = PrefsHelper.getPreferences()
                .getString("notifications_new_message_ringtone", null);
        if (TextUtils.isEmpty(strUri)) {
            return;
        }
        Uri ringtoneUri = Uri.parse(strUri);
        // A new player is made on each call, at a quarter of full volume on the notification
        // stream; sHandler stops it after 5 seconds, which cuts off longer sounds.
        final NotificationPlayer player = new NotificationPlayer(null);
        player.setUsesWakeLock(context);
        player.play(context, ringtoneUri, false,
                AudioManager.STREAM_NOTIFICATION, IN_CONVERSATION_NOTIFICATION_VOLUME);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                player.stop();
            }
        }, 5000);
    }

    public static void updateMessageNotification(
            final Context context, final boolean isNew, final String threadId) {
        // The check and the quiet sound happen under the lock, so the displayed thread cannot
        // change between them; a message for another thread, or a call that is not new, falls
        // through to a full rebuild of the summary.
        synchronized (sCurrentlyDisplayedThreadLock) {
            // If the thread is currently being displayed in a visible activity
            // then play a soft notification sound so the user knows there's a
            // new message and then return
            if (isNew && sCurrentlyDisplayedThreadId.equals(threadId)) {
                playInChatNotificationSound(context);
                return;
            }
        }
        // isNew is passed as the foreground flag, so only new messages sound, vibrate and wake the
        // screen; other calls only redraw or remove the summary.
        blockingUpdateMessageNotification(context, isNew);
    }

    public static void updateNewChatNotification(
            final Context context, final boolean isNew, final String threadId) {
        synchronized (sCurrentlyDisplayedThreadLock) {
            // If the thread is currently being displayed in a visible activity
            // then play a soft notification sound so the user knows there's a
            // new chat and then return
            if (isNew && sCurrentlyDisplayedThreadId.equals(threadId)) {
                playInChatNotificationSound(context);
                return;
            }
        }
        // As with messages, isNew decides whether the rebuilt chat summary alerts.
        blockingUpdateNewChatNotification(context, isNew);
    }

    /**
     * Rebuilds the message list from RoomStore instead of appending, so each room gives one line
     * with its last message, and posts the summary while still holding the list lock.
     */
    private static void blockingUpdateMessageNotification(Context context, boolean isNew) {

        synchronized (sNotifList) {
            sNotifList.clear();

            // Asks for rooms with new messages, passing NOTIF_MAX_ROOMS as the limit.
            ArrayList<Room> rooms = RoomStore.getRoomsWithNewMessages(NOTIF_MAX_ROOMS);
            // Fewer than two returned rooms means the multi-line summary is titled by room name.
            sOneRoom = rooms.size() < 2;
            for (Room room : rooms) {
                MessageDisplayItem lastMsg = room.getLastMessage();
                // Rooms with no getMeInRoom value are left out of the notification.
                if (room.getMeInRoom() != null) {
                    sNotifList.add(new NotifMessage(
                            lastMsg.getRoomId(),
                            room.name,
                            lastMsg.getFormattedMessage(),
                            lastMsg.getTime()
                    ));
                }
            }

            // Posting inside the synchronized block keeps other locking code from changing the
            // list while the notification is drawn from it.
            updateMessageNotification(context, isNew);
        }
    }

    /**
     * Draws sNotifList into the one NOTIF_MESSAGE notification. A single entry gets a big-text
     * layout that taps through to its room, and several entries get an inbox layout with one line
     * each; fromForeground decides sound, vibration and screen wake.
     */
    private static void updateMessageNotification(Context context, boolean fromForeground) {
        final NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means an empty list or a disabled preference leaves no message
        // notification behind.
        nManager.cancel(NOTIF_MESSAGE);
        int size = sNotifList.size();
        boolean showNotification = PrefsHelper.getPreferences()
                .getBoolean("notifications_new_message", true);
        if (size == 0 || !showNotification) {
            return;
        }

        String ringtone = PrefsHelper.getPreferences()
                .getString("notifications_new_message_ringtone", null);
        String postfix = "";
        // The ringtone's last path segment, slash included, is appended to the channel ID and
        // name; e.g. a ringtone ending in "/12" uses channel "pc_notify_channel/12". An app cannot
        // change a channel's sound once it is created, so each ringtone choice gets its own
        // channel; with no slash the base channel is used.
        if (ringtone != null && ringtone.lastIndexOf("/") != -1) {
            postfix = ringtone.substring(ringtone.lastIndexOf("/"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID + postfix, CHANNEL_NAME + postfix, importance);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();

            // An empty ringtone leaves the new channel with the system's default notification
            // sound.
            if (!TextUtils.isEmpty(ringtone)) {
                mChannel.setSound(Uri.parse(ringtone), att);
            }
            nManager.createNotificationChannel(mChannel);
        }
        // Instantiate the Builder

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + postfix)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setDeleteIntent(PendingIntent.getBroadcast(context,
                        0, sMsgNotifOnDeleteIntent, PendingIntent.FLAG_IMMUTABLE))
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // Uses the message ringtone; when fromForeground is false no sound or vibration is set on
        // the builder, only lights.
        setVibrateRingtone(context, builder, fromForeground, true);


        Notification notif;
        // open activity if user clicks on notification
        Intent i = new Intent(context, ChatActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A single entry taps through with ACTION_VIEW and its room ID, so ChatActivity opens that
        // room.
        if (size == 1) {
            NotifMessage first = sNotifList.get(0);
            i.setAction(Intent.ACTION_VIEW)
                    .putExtra(EXTRA_ROOMID, first.roomId);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    0, i, getPendingIntentFlag());

            final String title = context.getString(R.string.new_message);
            CharSequence body = first.message;
            builder.setTicker(formatBigMessage(body.toString()));
            builder.setContentText(body);
            builder.setContentTitle(title);
            builder.setContentIntent(resultPendingIntent);
            notif = new NotificationCompat.BigTextStyle(builder)
                    .bigText(body)
                    .build();

        } else {
            // Title and text swap on sOneRoom. Two messages from room "Sales" give title "Sales"
            // and text "2 new messages"; messages from "Sales" and "Support" give title "2 new
            // messages" and text "Sales", the separator, then "Support".
            final String separator = context.getString(R.string.enumeration_comma);
            StringBuilder room_names = new StringBuilder();
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
            for (NotifMessage msg : sNotifList) {
                // When all messages share one room only the first name is kept; otherwise each
                // message adds its room name, so a room with two entries is named twice.
                if (!sOneRoom && room_names.length() > 0) {
                    room_names.append(separator);
                    room_names.append(msg.roomName);
                } else if (room_names.length() == 0) {
                    room_names.append(msg.roomName);
                }

                CharSequence notification = formatInboxMessage(context,
                        msg.message.toString(), msg.time);
                inboxStyle.addLine(notification);
            }
            // The multi-entry tap target carries no room, so ChatActivity opens without one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    0, i, getPendingIntentFlag());

            CharSequence chatsLabel = sOneRoom ? room_names :
                    (size + " new messages");
            CharSequence ticker = sOneRoom ? (size + " new messages") : room_names;
            builder.setContentTitle(chatsLabel)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(ticker)
                    .setTicker(context.getString(R.string.new_message));
            notif = inboxStyle.build();
        }
        nManager.notify(NOTIF_MESSAGE, notif);
        // Only new events wake the screen.
        if (fromForeground) {
            wakeScreen(context);
        }
    }


    /**
     * Each call appends one entry, even if the room ID is already listed; only clear or
     * blockingUpdateNewChatNotification resets the list.
     */
    public static void addOrUpdateNewChat(String roomName, String roomId, long time, boolean missed) {
        sNewChatList.add(new NotifNewChat(roomName, roomId, time, missed));
    }

    /**
     * Replaces the chat list with RoomStore's unseen queue rooms, each marked not missed, then
     * posts the summary after the lock is released.
     */
    public static void blockingUpdateNewChatNotification(Context context, boolean fromForeground) {
        synchronized (sNewChatList) {
            sNewChatList.clear();
            for (Room r : RoomStore.getUnseenQueueRooms()) {
                sNewChatList.add(new NotifNewChat(r.name, r.id, r.time));
            }
        }
        updateNewChatNotification(context, fromForeground);
    }

    private static void updateNewChatNotification(Context context, boolean fromForeground) {
        NotificationManager nManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means an empty list or a disabled preference leaves no chat
        // notification; chats are gated by the same notifications_new_message preference as
        // messages.
        nManager.cancel(NOTIF_NEW_CHAT);
        int size = sNewChatList.size();
        boolean showNotif = PrefsHelper.getPreferences()
                .getBoolean("notifications_new_message", true);
        if (size == 0 || !showNotif) {
            return;
        }

        // open activity to main screen if user clicks on notification
        PendingIntent intent = PendingIntent.getActivity(context,
                NOTIF_NEW_CHAT, new Intent(context, ChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                getPendingIntentFlag());

        // Same per-ringtone channel suffix as the message summary but from the chat ringtone, so
        // both summaries share a channel when both preferences hold the same ringtone.
        String ringtone = PrefsHelper.getPreferences()
                .getString("notifications_new_chat_ringtone", null);
        String postfix = "";
        if (ringtone != null && ringtone.lastIndexOf("/") != -1) {
            postfix = ringtone.substring(ringtone.lastIndexOf("/"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID + postfix, CHANNEL_NAME + postfix, importance);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();

            if (!TextUtils.isEmpty(ringtone)) {
                mChannel.setSound(Uri.parse(ringtone), att);
            }
            nManager.createNotificationChannel(mChannel);
        }


        // The tap intent uses request code NOTIF_NEW_CHAT, which keeps it apart from the code-0
        // ChatActivity intents elsewhere; the delete intent reports the chat action, so only the
        // chat list is cleared.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + postfix)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(intent)
                .setDeleteIntent(PendingIntent.getBroadcast(context,
                        0, sChatNotifOnDeleteIntent, PendingIntent.FLAG_IMMUTABLE))
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // Sound, if any, comes from the chat ringtone, not the message ringtone.
        setVibrateRingtone(context, builder, fromForeground, false);


        Notification notif;
        // One entry uses missed or waiting wording with the room name, run through
        // formatInboxMessage, so the body ends with the separator.
        if (size == 1) {
            if (sNewChatList.size() <= 0) return;
            NotifNewChat chat = sNewChatList.get(0);
            String name = chat.roomName;

            String title;
            String text;
            if (chat.missed) {
                title = context.getString(R.string.missed_chat);
                text = context.getString(R.string.missed_chat_from, name);
            } else {
                title = context.getString(R.string.new_chat);
                text = context.getString(R.string.waiting_to_chat, name);
            }

            CharSequence body = formatInboxMessage(context, text, chat.time);
            builder.setContentTitle(title)
                    .setContentText(body)
                    .setTicker(title);

            notif = new NotificationCompat.BigTextStyle(builder)
                    .bigText(body)
                    .build();

        } else {
            // Counts missed entries to choose the title: 3 entries with 1 missed give "2 New, 1
            // Missed", 2 entries both missed give "2 missed chats", and 3 with none missed give "3
            // new chats".
            int missedSum = 0;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
            final String separator = context.getString(R.string.enumeration_comma);
            StringBuilder room_names = new StringBuilder();
            for (NotifNewChat chat : sNewChatList) {
                CharSequence notification;
                int msgId;
                if (chat.missed) {
                    missedSum += 1;
                    msgId = R.string.missed_chat_from;
                } else {
                    msgId = R.string.waiting_to_chat;
                }

                // The separator goes before every name except the first.
                if (room_names.length() > 0)
                    room_names.append(separator);
                room_names.append(chat.roomName);
                notification = context.getString(msgId, chat.roomName);
                notification = formatInboxMessage(context, notification.toString(), chat.time);
                inboxStyle.addLine(notification);
            }
            String ticker;
            String title;
            if (missedSum == 0) {
                ticker = size + " new chats";
                title = ticker;
            } else {
                int newChatSum = size - missedSum;
                if (newChatSum == 0) {
                    ticker = size + " missed chats";
                    title = ticker;
                } else {
                    ticker = newChatSum + " New, " + missedSum + " Missed";
                    title = ticker;
                }
            }
            builder.setContentText(room_names)
                    .setContentTitle(title)
                    .setTicker(ticker);
            notif = inboxStyle.build();
        }


        nManager.notify(NOTIF_NEW_CHAT, notif);
        if (fromForeground) {
            wakeScreen(context);
        }
    }

    /**
     * Lights are always in the defaults; vibration and sound are set only when fromForeground.
     * Vibration follows shouldVibrate, and the sound comes from the message or chat ringtone
     * preference, with none set when it is empty or missing. From Android 8.0 the channel's own
     * settings govern sound instead.
     */
    private static void setVibrateRingtone(Context context, NotificationCompat.Builder builder,
                                           boolean fromForeground, boolean messageRingtone) {
        int defaults = Notification.DEFAULT_LIGHTS;
        if (fromForeground) {
            SharedPreferences prefs = PrefsHelper.getPreferences();
            // The default "2" means vibrate only when the ringer is on vibrate.
            String vibrateWhen = prefs.getString("notifications_new_message_vibrate", "2");
            if (shouldVibrate(context, vibrateWhen)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            String ringtone = prefs.getString(messageRingtone
                    ? "notifications_new_message_ringtone"
                    : "notifications_new_chat_ringtone", null);
            builder.setSound(TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone));
        }
        builder.setDefaults(defaults);
    }

    /**
     * Collapses each newline followed by whitespace into one newline, which also drops blank
     * lines; e.g. "hi\n   there" becomes "hi\nthere". A null or empty message gives an empty
     * string.
     */
    public static CharSequence formatBigMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            message = message.replaceAll("\\n\\s+", "\n");
        } else {
            message = "";
        }
        return message;
    }

    /**
     * Same collapsing as formatBigMessage, then the notification_separator string is appended to
     * any non-empty result; an empty message stays empty, with no separator.
     */
    public static CharSequence formatInboxMessage(Context context,
                                                  String message, long time) {

        if (!TextUtils.isEmpty(message)) {
            message = message.replaceAll("\\n\\s+", "\n");
        } else {
            message = "";
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(message)) {
            spannableStringBuilder.append(message);
        }

        final String delimiter = context.getString(R.string.notification_separator);
        if (spannableStringBuilder.length() > 0) {
            spannableStringBuilder.append(delimiter);
        }

        return spannableStringBuilder;
    }

    /**
     * Joins address and body on one line, turning line breaks into spaces, and bolds everything up
     * to and including ": "; e.g. address "Lobby" and body "hi" give "Lobby: hi" with its first 7
     * characters bold. A null address leaves only ": " bold.
     */
    private static CharSequence buildTickerMessage(String address, String body) {
        String displayAddress = address == null ? "" : address.replace('\n', ' ').replace('\r', ' ');
        StringBuilder buf = new StringBuilder(displayAddress).append(':').append(' ');

        int offset = buf.length();
        if (!TextUtils.isEmpty(body)) {
            body = body.replace('\n', ' ').replace('\r', ' ');
            buf.append(body);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, offset,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Appends without rebuilding from RoomStore. sOneRoom can only go from true to false here: it
     * stays true while each new roomId equals the first entry's, and a null roomId ends it once
     * the list is non-empty. The summary is then posted as a new event, with alerts.
     */
    public static void notifyNewMessage(Context context, String message, String roomName, String roomId) {
        NotifMessage msg = new NotifMessage(roomId, roomName, message, System.currentTimeMillis());
        if (sOneRoom && sNotifList.size() > 0) {
            sOneRoom = (roomId != null) && roomId.equals(sNotifList.get(0).roomId);
        }
        sNotifList.add(msg);
        updateMessageNotification(context, true);
    }

    /**
     * Appends one chat entry stamped with the current time and reposts the summary with alerts.
     */
    public static void notifyNewChat(Context context, String name, String roomId, boolean missed) {
        addOrUpdateNewChat(name, roomId, System.currentTimeMillis(), missed);
        updateNewChatNotification(context, true);
    }

    /**
     * One line of the message summary; roomId is used only when it is the sole entry, to target
     * the tap.
     */
    private static class NotifMessage {
        String roomId;
        String roomName;
        CharSequence message;
        long time;

        public NotifMessage(String id, String name, CharSequence m, long t) {
            roomId = id;
            roomName = name;
            message = m;
            time = t;
        }
    }

    /**
     * One line of the new-chat summary; missed switches its wording between missed and waiting and
     * counts toward the title.
     */
    private static class NotifNewChat {
        String roomName;
        String roomId;
        long time;
        boolean missed;

        public NotifNewChat(String roomName, String roomId, long time, boolean missed) {
            this.roomName = roomName;
            this.roomId = roomId;
            this.time = time;
            this.missed = missed;
        }

        public NotifNewChat(String roomName, String roomId, long time) {
            this(roomName, roomId, time, false);
        }
    }

    /**
     * "1" vibrates always, "2" only when the ringer is in vibrate mode, and any other value never;
     * e.g. "2" with the ringer on normal gives false.
     */
    private static boolean shouldVibrate(Context context, String vibrateWhen) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean userWantsAlways = vibrateWhen.equals("1");
        boolean userWantsVibrate = vibrateWhen.equals("2");
        boolean ringerIsVibrate = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        return userWantsAlways || (userWantsVibrate && ringerIsVibrate);
    }

    // turn on the screen for a short period of time
    private static void wakeScreen(Context context) {
        // Acts only when the screen is off: a full wake lock turns the screen on and is held 500
        // ms by the timed acquire, so it releases itself, and ON_AFTER_RELEASE keeps the screen
        // lit briefly after that.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "purechat:Pure Chat Notification").acquire(500);
        }
    }
}
