/*
 * Keeps a process-wide cache of chat rooms keyed by id and brings it in line with server data.
 * Room snapshots arrive either as org.json arrays or as Gson LinkedTreeMaps from SignalR events.
 * Both paths go through getOrCreate, so each id maps to one shared Room object that is updated in
 * place. The refresh methods build a set of ids to keep and hand it to keepOnly, which prunes the
 * rest. The query methods filter the cache by room type and status, locking on the map itself
 * while they iterate.
 */
package com.dalveria.PureChat.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.RoomUser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomStore {

    private static final String TAG = "Room";
    /**
     * Maps a room id to its Room. It is also the monitor the methods below lock, so compound steps
     * such as lookup-then-insert happen atomically.
     */
    private static final HashMap<String, Room> sRoomCache = new HashMap<>();
    /**
     * JSON key that holds the room id in org.json payloads.
     */
    private static final String ID = "id";

    /**
     * Marks a cached room closed only when the server status is exactly "closed". An id that is
     * not in the cache is ignored.
     */
    public static void setClosed(PcClient.closedRoom info) {
        if (!"closed".equals(info.status)) {
            return;
        }
        synchronized (sRoomCache) {
            Room room = get(info.roomId);
            if (room != null) {
                // elapsedRealtime counts from boot and is not affected by wall-clock changes, so
                // the stored close time can only be compared with other elapsedRealtime readings.
                room.mClosedTime = SystemClock.elapsedRealtime();
                room.mClosed = true;
            }
        }
    }

    /**
     * Replaces the set of active rooms with the server list and leaves rooms of other statuses
     * alone. Example: the cache holds A (active) and B (queued), and jRooms holds C. The keep set
     * starts as {A, B}, drops A to give {B}, then gains C to give {B, C}. keepOnly then removes A
     * unless it is closed or has status ROOM_STATUS_ACTIVE_OTHER.
     */
    public static void refreshActiveRooms(JSONArray jRooms) throws JSONException {
        // Taken before fromJson runs below, so it reflects the statuses as they were before this
        // refresh.
        ArrayList<Room> activeRooms = getActiveRooms();
        HashSet<String> set = new HashSet<>(sRoomCache.keySet());
        for (Room activeRoom : activeRooms) {
            set.remove(activeRoom.id);
        }
        for (int i = 0; i < jRooms.length(); ++i) {
            // fromJson creates or updates the room in the cache as a side effect, so new rooms are
            // already present before pruning.
            set.add(fromJson(jRooms.getJSONObject(i)).id);
        }
        keepOnly(set);
    }

    /**
     * Full refresh: afterwards only the rooms in jRooms remain, plus any that keepOnly spares
     * because they are closed or have status ROOM_STATUS_ACTIVE_OTHER. An empty array therefore
     * drops every other room.
     */
    public static void refreshRooms(JSONArray jRooms) throws JSONException {
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < jRooms.length(); ++i) {
            set.add(fromJson(jRooms.getJSONObject(i)).id);
        }
        keepOnly(set);
    }

    /**
     * Elements must be Gson LinkedTreeMaps; the cast is unchecked. Rooms of other types are
     * skipped, as fromJson ignores them.
     */
    public static void refreshRooms(ArrayList<?> rooms) {
        HashSet<String> set = new HashSet<>();
        // A null result from fromJson means the room type is not recognized. Such rooms are
        // neither created nor kept.
        for (LinkedTreeMap<String, Object> room : (ArrayList<LinkedTreeMap<String, Object>>) rooms) {
            Room known = fromJson(room);
            if (known != null) {
                set.add(known.id);
            }
        }
        keepOnly(set);
    }

    /**
     * Looks up or creates the room by the payload's "id" and updates it in place. A missing id
     * throws JSONException before anything is cached.
     */
    private static Room fromJson(JSONObject jRoom) throws JSONException {
        Room room = getOrCreate(jRoom.getString(ID));
        room.updateFromJson(jRoom);
        return room;
    }

    /**
     * The cache key depends on roomType, matched case-insensitively: account rooms use
     * attributes.accountId, chat rooms use chatId, and operator rooms use operatorRoomId. Any
     * other type returns null without touching the cache.
     */
    private static Room fromJson(LinkedTreeMap<String, Object> jRoom) {
            String topic;
            Room room;
            String roomType = (String) jRoom.get("roomType");
            LinkedTreeMap<String, Object> attributes = (LinkedTreeMap<String, Object>) jRoom.get("attributes");
            if (roomType.equalsIgnoreCase("purechat:account")) {
                topic = (String) attributes.get("accountId");
            }
            else if (roomType.equalsIgnoreCase("purechat:chat")) {
                topic = (String) attributes.get("chatId");

            }
            else if (roomType.equalsIgnoreCase("purechat:operator")) {
                topic = (String) attributes.get("operatorRoomId");
            }
            else {
                return null;
            }
            room = getOrCreate(topic);
            room.updateFromSignalR(jRoom);
            return room;
        }




    /**
     * Adds a room announced by the server. The roomType check returns early for unrecognized
     * types, so fromJson is never given one it would reject.
     */
    public static void onRoomCreated(LinkedTreeMap<String, Object> jRoom) {
        synchronized (sRoomCache) {
            String topic;
            LinkedTreeMap<String, Object> attributes = (LinkedTreeMap<String, Object>) jRoom.get("attributes");
            String roomType = (String) jRoom.get("roomType");
            if (roomType.equalsIgnoreCase("purechat:account")) {
                topic = (String) attributes.get("accountId");
            }
            else if (roomType.equalsIgnoreCase("purechat:chat")) {
                topic = (String) attributes.get("chatId");
            }
            else if (roomType.equalsIgnoreCase("purechat:operator")) {
                topic = (String) attributes.get("operatorRoomId");
            }
            else {
                return;
            }
            // fromJson has already inserted the room through getOrCreate. put then stores it under
            // its id as it stands after the update.
            Room room = fromJson(jRoom);
            put(room);
        }
    }




    /**
     * Applies a room event. "closedroom" never creates a room: an active cached room is marked
     * closed, any other cached room is dropped, and an unknown id is ignored. Every other message,
     * including ones not listed here, updates or creates the room from the payload, and
     * "requeueroom" also sets inQueue.
     */
    public static void onRoomChanged(String message, LinkedTreeMap<String, Object> args) {
        synchronized (sRoomCache) {
            String topic;
            Room room;
            LinkedTreeMap<String, Object> jRoom = (LinkedTreeMap<String, Object>) args.get("room");
            LinkedTreeMap<String, Object> attributes = (LinkedTreeMap<String, Object>) jRoom.get("attributes");
            String roomType = (String) jRoom.get("roomType");
            if (roomType.equalsIgnoreCase("purechat:account")) {
                topic = (String) attributes.get("accountId");
            }
            else if (roomType.equalsIgnoreCase("purechat:chat")) {
                topic = (String) attributes.get("chatId");
            }
            else if (roomType.equalsIgnoreCase("purechat:operator")) {
                topic = (String) attributes.get("operatorRoomId");
            }
            else {
                return;
            }

            // Handled before fromJson so that a close event for an unknown room does not create a
            // fresh entry.
            if ("closedroom".equals(message)) {
                room = RoomStore.get(topic);
                if(!(room==null) && room.getRoomStatus() == Room.ROOM_STATUS_ACTIVE) {
                    room.setClosed();
                }else if(room!=null){
                    delete(room.id);
                }
                return;
            }

            room = fromJson(jRoom);
            if ("createdroom".equals(message)) {
            }
            else if ("requeueroom".equals(message)) {
                // Set after fromJson, so this value stays in place even if the payload update
                // wrote inQueue.
                room.inQueue = true;
            }
            else if ("joinedroom".equals(message)) {
            }
            else if ("leftroom".equals(message)) {
            }
            else if ("rosterupdate".equals(message)) {
            }

            put(room);
        }
    }

    public static void onRoomDestroyed(String id) {
        synchronized (sRoomCache) {
            delete(id);
        }
    }

    /**
     * Only rooms in queue status are marked seen. Rooms of any other status keep their current
     * seen state.
     */
    public static void setAllSeen() {
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.getRoomStatus() == Room.ROOM_STATUS_QUEUE) {
                    room.setSeen(true);
                }
            }
        }
    }

    /**
     * Collects up to max non-account rooms that have new messages and stops scanning once max is
     * reached. HashMap iteration order decides which rooms are returned when more than max
     * qualify. A negative max makes the ArrayList constructor throw IllegalArgumentException.
     */
    public static ArrayList<Room> getRoomsWithNewMessages(int max) {
        ArrayList<Room> lastRooms = new ArrayList<>(max);
        synchronized (sRoomCache) {
            for (Iterator<Room> it = sRoomCache.values().iterator(); it.hasNext() && lastRooms.size() < max; ) {
                Room room = it.next();
                if (room != null && room.newMessages() && !(room.roomType==Room.ROOM_TYPE_ACCOUNT)) {
                    lastRooms.add(room);
                }
            }
        }
        return lastRooms;
    }

    /**
     * Counts rooms that need attention, capped at max: non-account rooms with new messages plus
     * any room in queue status. Example: two chats with new messages and three queued rooms with
     * max 4 gives 4, because the loop stops as soon as the list holds four.
     */
    public static int getNewMessagesRoomCount(int max) {
        ArrayList<Room> lastRooms = new ArrayList<>(max);
        synchronized (sRoomCache) {
            for (Iterator<Room> it = sRoomCache.values().iterator(); it.hasNext() && lastRooms.size() < max; ) {
                Room room = it.next();

                if (room != null && room.newMessages() && !(room.roomType==Room.ROOM_TYPE_ACCOUNT)) {
                    lastRooms.add(room);
                }else if(room.getRoomStatus() == Room.ROOM_STATUS_QUEUE){
                    lastRooms.add(room);
                }
            }
        }
        return lastRooms.size();
    }

    public static void put(Room room) {
        sRoomCache.put(room.id, room);
    }

    /**
     * Creation happens under the lock, so concurrent callers with the same id share one Room
     * instance.
     */
    public static Room getOrCreate(String id) {
        if (TextUtils.isEmpty(id)) {
        }
        synchronized (sRoomCache) {
            Room room = sRoomCache.get(id);
            if (room == null) {
                room = new Room(id);
                sRoomCache.put(id, room);
            }
            return room;
        }
    }

    public static Room get(String id) {
        synchronized (sRoomCache) {
            return sRoomCache.get(id);
        }
    }

    /**
     * Clears the four caller-owned lists and refills them in one pass. Operator rooms always go to
     * privateRooms whatever their status. Other rooms are sorted by status, and a status outside
     * the three cases leaves the room in no list.
     */
    public static void getRooms(
            List<Room> activeRooms,
            List<Room> bookmarkedRooms,
            List<Room> queueRooms,
            List<Room> privateRooms)
    {
        activeRooms.clear();
        bookmarkedRooms.clear();
        queueRooms.clear();
        privateRooms.clear();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.roomType == Room.ROOM_TYPE_OPERATOR) {
                    privateRooms.add(room);
                }
                else {
                    switch (room.getRoomStatus()) {
                        case Room.ROOM_STATUS_ACTIVE:
                            activeRooms.add(room);
                            break;
                        case Room.ROOM_STATUS_QUEUE:
                            queueRooms.add(room);
                            break;
                        case Room.ROOM_STATUS_ACTIVE_OTHER:
                            bookmarkedRooms.add(room);
                            break;
                    }
                }
            }
        }
    }

    public static void dump() {
    }

    /**
     * Uses the same rule as getRooms' active and private lists combined: active status, or
     * operator type with any status.
     */
    public static ArrayList<Room> getActiveRooms() {
        ArrayList<Room> rooms = new ArrayList<>();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.getRoomStatus() == Room.ROOM_STATUS_ACTIVE || room.roomType==Room.ROOM_TYPE_OPERATOR) {
                    rooms.add(room);
                }
            }
        }
        return rooms;
    }

    public static ArrayList<Room> getOtherActiveRooms() {
        ArrayList<Room> rooms = new ArrayList<>();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.getRoomStatus() == Room.ROOM_STATUS_ACTIVE_OTHER) {
                    rooms.add(room);
                }
            }
        }
        return rooms;
    }

    public static ArrayList<Room> getQueueRooms() {
        ArrayList<Room> rooms = new ArrayList<>();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.getRoomStatus() == Room.ROOM_STATUS_QUEUE) {
                    rooms.add(room);
                }
            }
        }
        return rooms;
    }

    public static ArrayList<Room> getUnseenQueueRooms() {
        ArrayList<Room> rooms = new ArrayList<>();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.getRoomStatus() == Room.ROOM_STATUS_QUEUE && !room.seen()) {
                    rooms.add(room);
                }
            }
        }
        return rooms;
    }

    /**
     * Skips account rooms and compares each RoomUser by user id. A room is added once per matching
     * RoomUser, so a user listed twice in one room yields that room twice.
     */
    public static Collection<Room> getRoomsForUser(String userId) {
        LinkedList<Room> rooms = new LinkedList<>();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (!(room.roomType == Room.ROOM_TYPE_ACCOUNT)) {
                    for (RoomUser roomUser : room.getRoomUsers()) {
                        if (roomUser.user.id.equals(userId)) {
                            rooms.add(room);
                        }
                    }
                }
            }
        }
        return rooms;
    }

    /**
     * Only visitor rooms are compared. equals is called on the room's visitorCustomerId, with
     * customerId as the argument.
     */
    public static Collection<Room> getRoomsForVisitor(String customerId) {
        LinkedList<Room> rooms = new LinkedList<>();
        synchronized (sRoomCache) {
            for (Room room : sRoomCache.values()) {
                if (room.roomType==Room.ROOM_TYPE_VISITOR && room.visitorCustomerId.equals(customerId)) {
                    rooms.add(room);
                }
            }
        }
        return rooms;
    }

    public static void delete(String delThis) {
        synchronized (sRoomCache) {
            sRoomCache.remove(delThis);
        }
    }

    public static void deleteAll() {
        synchronized (sRoomCache) {
            sRoomCache.clear();
        }
    }

    private static void log(String message) {
        PureChat.log(TAG, message);
    }

    /**
     * Removes every cached room whose id is not in keepThese. Closed rooms and rooms with status
     * ROOM_STATUS_ACTIVE_OTHER stay even when absent from the set.
     */
    private static void keepOnly(Set<String> keepThese) {
        synchronized (sRoomCache) {
            log("keepOnly "+keepThese.toString());
            for (Iterator<Room> it = sRoomCache.values().iterator(); it.hasNext(); ) {
                Room room = it.next();
                if (room == null) {
                    continue;
                }
                String id = room.id;
                if (!keepThese.contains(id)) {
                    if(!room.isClosed() && !(room.getRoomStatus() == Room.ROOM_STATUS_ACTIVE_OTHER))  {
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that calling sRoomCache.remove mid-loop would cause.
                        it.remove();
                    }
                }
            }
        }
    }
}
