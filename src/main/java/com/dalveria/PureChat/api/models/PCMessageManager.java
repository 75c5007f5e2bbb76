/*
 * Keeps one chat's timeline as an ordered list of entries: grouped text, files, upload status,
 * join, leave and close notes, and link previews. A view reads the list by index through count and
 * get. Text goes through the private addMessage, which fills {token} placeholders from
 * messageVariable and folds consecutive lines from one sender into a single entry. Most other
 * kinds go through addToList, which places each entry by timestamp. File and status entries built
 * from upload events are posted to the main thread, where they can replace an earlier status entry
 * that has the same messageId.
 */
package com.dalveria.PureChat.api.models;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class PCMessageManager {
    /**
     * Every entry is cast to PCMessageGeneric by addToList and findIndexByTimestamp, so only such
     * objects may be stored here.
     */
    private ArrayList<Object> list = null;
    /**
     * Maps regex keys that match literal tokens such as {visitorName} to their values. Stays null
     * after the no-argument constructor, or when the session or user info was missing, and then
     * text is stored unchanged.
     */
    private Map<String, String> messageVariable;

    /**
     * Action codes stored in PCMessageNote.action; description prints "Joined" for the first and
     * "Left" for any other code.
     */
    public final int kMessageChatJoined = -1;
    public final int kMessageChatLeave = -2;
    public final int kMessageChatClose = -3;

    public PCMessageManager() {
        list = new ArrayList<>();
    }

    /**
     * Reads PcClient's mUserInfo and mSession with no null check, so both must be set before this
     * constructor runs.
     */
    public PCMessageManager(ChatDetails chatDetails) {
        messageVariable = new TreeMap<String, String>() {{
            put("[{]visitorName[}]", chatDetails.VisitorName);
            put("[{]visitorFirstName[}]", chatDetails.VisitorFirstName);
            put("[{]visitorLastName[}]", chatDetails.VisitorLastName);
            put("[{]visitorEmail[}]", chatDetails.VisitorEmail);
            put("[{]pageName[}]", chatDetails.InitialVisitorReferer);
            put("[{]websiteName[}]", chatDetails.WidgetName);
            put("[{]operatorName[}]", PcClient.getInstance().mUserInfo.name);
            put("[{]operatorEmail[}]", PcClient.getInstance().mSession.UserEmail);
            put("[{]companyName[}]", PcClient.getInstance().mSession.Company);
        }};
        if (list == null) {
            list = new ArrayList<>();
        }
    }

    /**
     * The variable map is built only when both session and user info exist; otherwise placeholders
     * are left in the text as written.
     */
    public PCMessageManager(Room room) {
        if (PcClient.getInstance().mSession != null && PcClient.getInstance().mUserInfo != null) {
            messageVariable = new TreeMap<String, String>() {{
                put("[{]visitorName[}]", room.visitorName);
                put("[{]visitorFirstName[}]", room.visitorFirstName);
                put("[{]visitorLastName[}]", room.visitorLastName);
                put("[{]visitorEmail[}]", room.visitorEmail);
                put("[{]pageName[}]", room.visitorReferer);
                put("[{]websiteName[}]", room.widgetName);
                put("[{]operatorName[}]", PcClient.getInstance().mUserInfo.name);
                put("[{]operatorEmail[}]", PcClient.getInstance().mSession.UserEmail);
                put("[{]companyName[}]", PcClient.getInstance().mSession.Company);
            }};
        }
        if (list == null) {
            list = new ArrayList<>();
        }
    }

    /**
     * Replaces the whole map, which affects only messages added later, since stored text was
     * substituted on arrival. If session or user info is null, the previous map is kept.
     */
    public void updateManager(ChatDetails chatDetails) {
        if (PcClient.getInstance().mSession != null && PcClient.getInstance().mUserInfo != null) {
            messageVariable = new TreeMap<String, String>() {{
                put("[{]visitorName[}]", chatDetails.VisitorName);
                put("[{]visitorFirstName[}]", chatDetails.VisitorFirstName);
                put("[{]visitorLastName[}]", chatDetails.VisitorLastName);
                put("[{]visitorEmail[}]", chatDetails.VisitorEmail);
                put("[{]pageName[}]", chatDetails.InitialVisitorReferer);
                put("[{]websiteName[}]", chatDetails.WidgetName);
                put("[{]operatorName[}]", PcClient.getInstance().mUserInfo.name);
                put("[{]operatorEmail[}]", PcClient.getInstance().mSession.UserEmail);
                put("[{]companyName[}]", PcClient.getInstance().mSession.Company);
            }};
        }
    }

    public void updateManager(Room room) {
        if (PcClient.getInstance().mSession != null && PcClient.getInstance().mUserInfo != null) {
            messageVariable = new TreeMap<String, String>() {{
                put("[{]visitorName[}]", room.visitorName);
                put("[{]visitorFirstName[}]", room.visitorFirstName);
                put("[{]visitorLastName[}]", room.visitorLastName);
                put("[{]visitorEmail[}]", room.visitorEmail);
                put("[{]pageName[}]", room.visitorReferer);
                put("[{]websiteName[}]", room.widgetName);
                put("[{]operatorName[}]", PcClient.getInstance().mUserInfo.name);
                put("[{]operatorEmail[}]", PcClient.getInstance().mSession.UserEmail);
                put("[{]companyName[}]", PcClient.getInstance().mSession.Company);
            }};
        }
    }

    /**
     * Substitutes variables in each line. If the last entry is a text entry from the same sender
     * id whose timestamp is not later, it appends the first line to that entry instead of adding a
     * new one. Example: last entry id "u1", ts 1000, ["hi"]; new entry "u1", ts 1005, ["there"]
     * becomes ["hi","there"] at ts 1000.
     */
    private void addMessage(PCMessageFull newMessage) {
        synchronized (this) {
            ArrayList<String> tempMessages = new ArrayList<>();
            for (String m : newMessage.messages) {
                String tempMessage = replaceMessageVariables(m);
                tempMessages.add(tempMessage);
            }
            newMessage.messages = tempMessages;

            if (list.isEmpty()) {
                addToList(newMessage);
                return;
            }

            if (list.get(list.size() - 1) instanceof PCMessageFull) {
                PCMessageFull lastMessage = (PCMessageFull) list.get(list.size() - 1);
                Log.d("Message Manager Test:", "New ID: " + newMessage.id + "  Test ID: " + lastMessage.id);
                // The grouped entry keeps its own timestamp and messageId, and the newer ones are
                // dropped. Removing and re-adding puts the same object back at the end.
                if (lastMessage.id.equals(newMessage.id) && lastMessage.timestamp <= newMessage.timestamp) {
                    list.remove(list.size() - 1);
                    lastMessage.messages.add(newMessage.messages.get(0));
                    list.add(lastMessage);
                } else {
                    addToList(newMessage);
                }
            } else {
                addToList(newMessage);
            }
        }
    }

    /**
     * Text containing RestClient.Urls.PURE_FILE_URL becomes a file entry; name and avatar are not
     * used on that path, and the entry appears only after the main thread runs the post.
     */
    public void addMessage(String message, String id, String messageId, String name, String avatarUrl, long timestamp) {
        synchronized (this) {
            if (message.contains(RestClient.Urls.PURE_FILE_URL)) {
                addFileMessage(message, id, messageId, timestamp);
                return;
            }

            PCMessageFull pcMessageFull = new PCMessageFull();
            pcMessageFull.name = name;
            pcMessageFull.id = id;
            pcMessageFull.messageId = messageId;
            pcMessageFull.url = avatarUrl;
            pcMessageFull.timestamp = timestamp;
            pcMessageFull.messages.add(message);

            addMessage(pcMessageFull);
        }
    }

    /**
     * Replays a transcript's records in order; texts get an empty messageId, and record types not
     * listed are ignored.
     */
    public void addMessage(ChatDetails chatDetails) {
        synchronized (this) {
            for (ChatRecord record : chatDetails.Records) {
                switch (record.Type) {
                    case ChatRecord.TYPE_MESSAGE:
                        addMessage(record.Message, record.UserId, "", record.Name, record.AvatarUrl, record.DateCreatedJsTicks);
                        break;
                    case ChatRecord.TYPE_JOIN:
                        addJoinedMessage(record.Name, record.DateCreatedJsTicks);
                        break;
                    case ChatRecord.TYPE_LEAVE:
                        addLeftMessage(record.Name, record.DateCreatedJsTicks);
                        break;
                    case ChatRecord.TYPE_CLOSE:
                        addCloseMessage(record.Message);
                        break;
                    case ChatRecord.TYPE_FILE:
                        record.parseFileMessage();
                        addFileMessage(record.Title, record.Details, record.MimeType, record.Url, record.UserId, record.DateCreatedJsTicks);
                        break;
                }
            }
        }
    }

    /**
     * Adds every chat's records into this one manager, so entries from several chats are mixed by
     * timestamp.
     */
    public void addMessages(ChatList chatList) {
        for (ChatDetails chatDetails : chatList.Chats) {
            addMessage(chatDetails);
        }
    }

    /**
     * Runs later on the main thread, so the entry is not in the list when this call returns. A
     * status entry with the same messageId is replaced in place, at its position; otherwise the
     * file is appended at the end without timestamp ordering.
     */
    public void addFileMessage(final String message, final String id, final String messageId, final long timestamp) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PCMessageManager.this) {
                    PCMessageFile pcMessageFile = new PCMessageFile(message, id, timestamp);
                    pcMessageFile.messageId = messageId;

                    int indexOfPrompt = -1;
                    // A null or empty messageId skips the search, so the file is always appended.
                    if (messageId != null && !messageId.equalsIgnoreCase("")) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) instanceof PCMessageStatus && ((PCMessageStatus) list.get(i)).messageId.equalsIgnoreCase(messageId)) {
                                indexOfPrompt = i;
                                break;
                            }
                        }
                    }

                    if (indexOfPrompt > -1 && indexOfPrompt < list.size()) {
                        list.set(indexOfPrompt, pcMessageFile);
                    } else {
                        list.add(pcMessageFile);
                    }
                }
            }
        });
    }

    /**
     * Runs at once and places the entry by timestamp through addToList; messageId is left unset.
     */
    public void addFileMessage(String title, String details, String mimeType, String url, String id, long timestamp) {
        synchronized (this) {
            PCMessageFile pcMessageFile = new PCMessageFile();
            pcMessageFile.title = title;
            pcMessageFile.details = details;
            pcMessageFile.id = id;
            pcMessageFile.url = url;
            pcMessageFile.timestamp = timestamp;
            pcMessageFile.mimeType = mimeType;
            addToList(pcMessageFile);
        }
    }

    /**
     * Posted to the main thread like the file variant, so a later status for the same messageId
     * replaces the earlier one in place. messageId must be non-null, since equalsIgnoreCase is
     * called on it.
     */
    public void addStatusMessage(final int status, final String userId, final String messageId, final long timestamp) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PCMessageManager.this) {
                    PCMessageStatus pcMessageStatus = new PCMessageStatus(status);
                    pcMessageStatus.id = userId;
                    pcMessageStatus.messageId = messageId;
                    pcMessageStatus.timestamp = timestamp;

                    int indexOfPrompt = -1;
                    if (!messageId.equalsIgnoreCase("")) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) instanceof PCMessageStatus && ((PCMessageStatus) list.get(i)).messageId.equalsIgnoreCase(messageId)) {
                                indexOfPrompt = i;
                                break;
                            }
                        }
                    }

                    if (indexOfPrompt > -1 && indexOfPrompt < list.size()) {
                        list.set(indexOfPrompt, pcMessageStatus);
                    } else {
                        list.add(pcMessageStatus);
                    }
                }
            }
        });
    }

    public void addJoinedMessage(String name, long timestamp) {
        synchronized (this) {
            PCMessageNote pcMessageNote = new PCMessageNote();
            // Negative id derived from the current size: with 3 entries it is "-13".
            pcMessageNote.id = String.valueOf((count() * -1) - 10);
            pcMessageNote.action = kMessageChatJoined;
            pcMessageNote.name = name;
            pcMessageNote.timestamp = timestamp;

            // Compares names by reference; addToList repeats the duplicate check using equals.
            if (!list.isEmpty() && list.get(list.size() - 1) instanceof PCMessageNote) {
                PCMessageNote lastMessage = (PCMessageNote) list.get(list.size() - 1);
                if (lastMessage.action == pcMessageNote.action && lastMessage.name == pcMessageNote.name) {
                    return;
                }
            }

            addToList(pcMessageNote);
        }
    }

    /**
     * Same steps as addJoinedMessage, with the leave action.
     */
    public void addLeftMessage(String name, long timestamp) {
        synchronized (this) {
            PCMessageNote pcMessageNote = new PCMessageNote();
            pcMessageNote.id = String.valueOf((count() * -1) - 10);
            pcMessageNote.action = kMessageChatLeave;
            pcMessageNote.name = name;
            pcMessageNote.timestamp = timestamp;

            if (!list.isEmpty() && list.get(list.size() - 1) instanceof PCMessageNote) {
                PCMessageNote lastMessage = (PCMessageNote) list.get(list.size() - 1);
                if (lastMessage.action == pcMessageNote.action && lastMessage.name == pcMessageNote.name) {
                    return;
                }
            }

            addToList(pcMessageNote);
        }
    }

    public void addCloseMessage() {
        addCloseMessage(null);
    }

    public void addCloseMessage(String message) {
        synchronized (this) {
            PCMessageNote pcMessageNote = new PCMessageNote();
            pcMessageNote.id = String.valueOf((count() * -1) - 10);
            pcMessageNote.action = kMessageChatClose;
            // Long.MAX_VALUE makes addToList place the close note after every entry with a real
            // timestamp.
            pcMessageNote.timestamp = Long.MAX_VALUE;
            if (message != null) {
                pcMessageNote.messages.add(message);
            }

            // Both names are the default empty literal, so a close note that directly follows
            // another close note is dropped here.
            if (!list.isEmpty() && list.get(list.size() - 1) instanceof PCMessageNote) {
                PCMessageNote lastMessage = (PCMessageNote) list.get(list.size() - 1);
                if (lastMessage.action == pcMessageNote.action && lastMessage.name == pcMessageNote.name) {
                    return;
                }
            }

            addToList(pcMessageNote);
        }
    }

    public void addUnfurlMessage(String link, long timestamp) {
        synchronized (this) {
            PCMessageUnfurl pcMessageUnfurl = new PCMessageUnfurl();
            pcMessageUnfurl.id = String.valueOf((count() * -1) - 10);
            pcMessageUnfurl.url = link;
            // One more than the message's timestamp, so the preview sorts directly after that
            // message.
            pcMessageUnfurl.timestamp = timestamp + 1; //Always after message.

            if (!list.isEmpty() && list.get(list.size() - 1) instanceof PCMessageUnfurl) {
                PCMessageUnfurl lastMessage = (PCMessageUnfurl) list.get(list.size() - 1);
                if (lastMessage.url == pcMessageUnfurl.url) {
                    return;
                }
            }

            addToList(pcMessageUnfurl);
        }
    }

    /**
     * Removes only the first file entry whose messageId matches, ignoring case; text and status
     * entries are untouched. An empty id does nothing, and a null id throws.
     */
    public void deleteMessage(String messageId) {
        synchronized (this) {
            if (!messageId.equalsIgnoreCase("")) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof PCMessageFile) {
                        PCMessageFile message = (PCMessageFile) list.get(i);
                        if (message.messageId != null && message.messageId.equalsIgnoreCase(messageId)) {
                            list.remove(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts in timestamp order. It drops a note that repeats the last note's name and action,
     * appends an entry later than the last, and prepends one earlier than the first. Otherwise it
     * scans adjacent pairs. Example: [10,20,30] with 25: at i=2, 20<25<30, so it is inserted
     * there, giving [10,20,25,30].
     */
    private void addToList(PCMessageGeneric message) {
        synchronized (this) {
            if (list.isEmpty()) {
                list.add(message);
                return;
            }

            PCMessageGeneric lastMessage = (PCMessageGeneric) list.get(list.size() - 1);
            PCMessageGeneric firstMessage = (PCMessageGeneric) list.get(0);

            if (message instanceof PCMessageNote && lastMessage instanceof PCMessageNote &&
                    ((PCMessageNote) message).name.equals(((PCMessageNote) lastMessage).name) &&
                    ((PCMessageNote) message).action == ((PCMessageNote) lastMessage).action) {
                return;
            }

            if (lastMessage != null && lastMessage.timestamp < message.timestamp) {
                list.add(message);
                return;
            }

            if (firstMessage != null && firstMessage.timestamp > message.timestamp) {
                list.add(0, message);
                return;
            }

            for (int i = 1; i < list.size(); i++) {
                PCMessageGeneric prevMessage = (PCMessageGeneric) list.get(i - 1);
                PCMessageGeneric currentMessage = (PCMessageGeneric) list.get(i);

                // On a tie the entry goes next to the equal one unless their messageIds match, in
                // which case it is dropped. Both messageIds must be non-null for this comparison.
                if (prevMessage.timestamp == message.timestamp) {
                    if (!prevMessage.messageId.equalsIgnoreCase(message.messageId)) {
                        list.add(i, message);
                    }
                    return;
                }

                if (currentMessage.timestamp == message.timestamp) {
                    if (!currentMessage.messageId.equalsIgnoreCase(message.messageId)) {
                        if (i + 1 >= list.size()) {
                            list.add(message);
                        } else {
                            list.add(i + 1, message);
                        }
                    }
                    return;
                }

                if (prevMessage.timestamp < message.timestamp && message.timestamp < currentMessage.timestamp) {
                    list.add(i, message);
                    return;
                }
            }
            // Reached, for example, when the list holds a single entry with an equal timestamp,
            // because the loop needs at least two entries.
            list.add(message);
        }
    }

    /**
     * Each key is a regex, so every occurrence of the token is replaced; null values are skipped
     * and their tokens stay. Example: "Hi {visitorFirstName}" with "Ann" gives "Hi Ann".
     */
    private String replaceMessageVariables(String message) {
        if (messageVariable != null) {
            Set<String> keys = messageVariable.keySet();
            for (String key : keys) {
                if (messageVariable.get(key) != null) {
                    // values are user text, so "$" and "\" must not be read as group references
                    message = message.replaceAll(key, Matcher.quoteReplacement(messageVariable.get(key)));
                }
            }
        }

        return message;
    }

    /**
     * Takes no lock; the add methods call it while already holding the manager's lock.
     */
    public int count() {
        return list.size();
    }

    /**
     * An index outside 0..count()-1 throws IndexOutOfBoundsException.
     */
    public Object get(int index) {
        synchronized (this) {
            return list.get(index);
        }
    }

    /**
     * Swaps in a new list rather than clearing, so a list shared with another manager through
     * prependManager keeps its entries.
     */
    public void emptyManager() {
        this.list = new ArrayList<>();
    }

    /**
     * Copies the other manager's entries after these ones, with no ordering or duplicate check;
     * both managers then refer to the same entry objects.
     */
    public void appendManager(PCMessageManager manager) {
        for (int i = 0; i < manager.count(); i++) {
            this.list.add(manager.get(i));
        }
    }

    /**
     * Appends this manager's entries onto the other manager's list and then adopts that list, so
     * both managers share one list. Example: other [A,B], this [C]; both now see [A,B,C].
     */
    public void prependManager(PCMessageManager manager) {
        synchronized (this) {
            for (int i = 0; i < this.count(); i++) {
                manager.list.add(this.get(i));
            }
            this.list = manager.list;
        }
    }

    /**
     * Linear scan for the first exact timestamp match; returns -1 if there is none.
     */
    public int findIndexByTimestamp(long timestamp) {
        for (int i = 0; i < this.count(); i++) {
            if (((PCMessageGeneric) this.get(i)).timestamp == timestamp) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds debug text with one line per entry; any entry that is not text, file, preview or
     * status is read as a note.
     */
    public String description() {
        String desc = "";
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof PCMessageFull) {
                    PCMessageFull m = (PCMessageFull) list.get(i);
                    desc += "Item " + i + "> Name: " + m.name + "  ID: " + m.id + "  Messages: " + m.messages.size() + "\n";
                } else if (list.get(i) instanceof PCMessageFile) {
                    PCMessageFile m = (PCMessageFile) list.get(i);
                    desc += "Item " + i + "> Name: " + m.title + "  Description: " + m.details + "  Url: " + m.url + "\n";
                } else if (list.get(i) instanceof PCMessageUnfurl) {
                    PCMessageUnfurl m = (PCMessageUnfurl) list.get(i);
                    desc += "Item " + i + "> Url: " + m.url + "\n";
                } else if (list.get(i) instanceof PCMessageStatus) {
                    PCMessageStatus m = (PCMessageStatus) list.get(i);
                    desc += "Item " + i + "> Status: " + m.getMessage() + "\n";
                } else {
                    PCMessageNote m = (PCMessageNote) list.get(i);
                    desc += "Item " + i + "> Name: " + m.name + "  Action: " + (m.action == kMessageChatJoined ? "Joined" : "Left") + "\n";
                }
            }
        }

        return desc;
    }
}
