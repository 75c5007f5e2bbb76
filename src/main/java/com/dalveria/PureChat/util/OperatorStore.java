/*
 * Caches Operator objects in one static map keyed by operator id string and keeps them current
 * from server data, either a JSONArray (refreshOperators) or Gson-parsed maps (updateOperators,
 * updateOperator, updateMe, updateOperatorRoomCount). Each update method goes through getOrCreate,
 * so repeated updates for one id change the same cached instance instead of replacing it. When a
 * received list is meant to be complete, keepOnly drops every id it did not name. Readers sort the
 * cached operators into online, busy and offline lists or pick those not in a given room, holding
 * the map's lock while they iterate.
 */
package com.dalveria.PureChat.util;

import android.text.TextUtils;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.RoomUser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorStore {
    private static final String TAG = "OperatorStore";
    public static final String ID = "id";
    /**
     * Shared across threads; lookups, getOrCreate and the iterating methods lock on this map
     * itself, since a HashMap has no thread safety of its own.
     */
    private static final HashMap<String, Operator> sOperatorCache = new HashMap<>();

    /**
     * Treats the array as the complete operator list: each element is merged into its cached
     * Operator under that Operator's own lock, then ids not present are removed. A JSONException
     * from an element without an id stops the loop before pruning, leaving earlier elements
     * already merged.
     */
    public static void refreshOperators(JSONArray operators) throws JSONException {
        Operator op;
        HashSet<String> used = new HashSet<>();

        for (int i = 0; i < operators.length(); i++) {
            JSONObject operatorObj = operators.getJSONObject(i);
            String userId = operatorObj.getString(ID);
            op = getOrCreate(userId);
            synchronized (op) {
                op.updateFromJson(operatorObj);
            }
            used.add(userId);
            // The signed-in user's operator is also published as PcClient's mUserInfo, and it is
            // the same cached object, so later merges show through it.
            if (isUserMe(userId)) {
                PcClient.getInstance().mUserInfo = op;
            }
        }

        // An empty array removes every cached operator.
        keepOnly(used);
    }

    /**
     * Merges the "operators" list of a Gson-parsed message; when prune is false, operators absent
     * from the list stay cached with their old state. A null messageData or a message without that
     * key changes nothing.
     */
    public static void updateOperators(LinkedTreeMap<String, Object> messageData, Boolean prune) {
        if (messageData == null) {
            return;
        }
        String userId;
        ArrayList<LinkedTreeMap<String, Object>> operators =
                (ArrayList<LinkedTreeMap<String, Object>>) messageData.get("operators");
        if (operators != null) {
            HashSet<String> used = new HashSet<>();

            for (LinkedTreeMap<String, Object> userData : operators) {
                // Gson delivers JSON numbers as Double, so the id is formatted without decimals to
                // match the string keys: 42.0 becomes "42".
                userId = String.format("%.0f", (Double) userData.get(ID));
                updateOperator(userData, userId);
                used.add(userId);
            }

            if (prune) {
                // Remove any operators that were not in the received list
                keepOnly(used);
            }
        }
    }

    /**
     * Credits a room-count update to the operator named in the first remote participant's key; a
     * key without "purechat" touches no operator.
     */
    public static void updateOperatorRoomCount(LinkedTreeMap<String, Object> messageData) {
        ArrayList<LinkedTreeMap<String, Object>> roomUserList =
                (ArrayList<LinkedTreeMap<String, Object>>) messageData.get("remoteParticipants");
        LinkedTreeMap<String, Object> roomUserInfo = roomUserList.get(0);
        String remoteKey = (String) roomUserInfo.get("remoteKey");
        // The operator id is the last ':'-separated part of a purechat remote key
        String operatorId = null;
        if (remoteKey.contains("purechat")) {
            String[] payload = remoteKey.split(":");
            // For a key "user:purechat:17" the split gives three parts and the operator id is
            // "17".
            operatorId = payload[payload.length - 1];
        }

        if (operatorId != null) {
            getOrCreate(operatorId).updateRoomCount(messageData);
        }
    }

    public static void updateOperator(LinkedTreeMap<String, Object> messageData, String operatorId) {
        getOrCreate(operatorId).updateFromMap(messageData);
    }

    public static void updateMe(LinkedTreeMap<String, Object> res) {
        // This response uses "Id" with a capital I, unlike the "id" of the operator lists; the
        // Double is formatted the same way, 42.0 to "42".
        String operatorId = String.format("%.0f", (Double) res.get("Id"));
        Operator op = getOrCreate(operatorId);
        op.updateMe(res, operatorId);
    }

    /**
     * False for a null or empty id; otherwise compares with the user id in PcClient's chat server
     * credentials.
     */
    public static boolean isUserMe(String userId) {
        return (!TextUtils.isEmpty(userId) && userId.equals(PcClient.getInstance().mChatServerCredentials.mUserId));
    }

    public static boolean isOperatorOnline(String userId) {
        // Goes through getOrCreate, so asking about an unknown id adds a new Operator to the cache
        // and reports that new object's canReceiveNotifications.
        Operator op = getOrCreate(userId);
        return op.canReceiveNotifications;
    }

    /**
     * Replaces any cached Operator with the same id; objects already handed out for that id are no
     * longer the cached one and miss later merges.
     */
    public static void put(Operator operator) {
        sOperatorCache.put(operator.id, operator);
    }

    /**
     * Returns the map's live values view rather than a copy, so later cache changes show through
     * it.
     */
    public static Collection<Operator> getAll() {
        synchronized (sOperatorCache) {
            return sOperatorCache.values();
        }
    }

    public static void getOperators(List<Operator> online, List<Operator> busy, List<Operator> offline, boolean includeMe) {
        getOperators(online, busy, offline, includeMe, null);
    }

    /**
     * Gets a list of operators separated into online/busy/offline lists
     */
    public static void getOperators(List<Operator> online, List<Operator> busy, List<Operator> offline, boolean includeMe, String nameFilter) {
        // The three lists are cleared first, so they hold only this call's result.
        online.clear();
        busy.clear();
        offline.clear();
        synchronized (sOperatorCache) {
            for (Operator operator : sOperatorCache.values()) {
                // && binds tighter than ||, so an operator is skipped when a non-empty filter is
                // not a case-insensitive substring of its name, or when includeMe is false and it
                // is the user's own operator; filter "ANN" keeps "Joanna".
                if (nameFilter != null && !nameFilter.isEmpty() && !operator.name.toLowerCase().contains(nameFilter.toLowerCase()) || !includeMe && operator.isMe()) {
                    continue;
                }

                // Reachability comes first: an operator that cannot receive notifications goes to
                // offline even if available is true, and only reachable operators are split by
                // available into online or busy.
                if (!operator.canReceiveNotifications) {
                    offline.add(operator);
                } else if (operator.available) {
                    online.add(operator);
                } else {
                    busy.add(operator);
                }
            }
        }
    }


    /**
     * Unlike getOperators, the output lists are not cleared and the split uses only available, so
     * an unavailable operator goes to offline whether or not it can receive notifications. Room
     * users are scanned once per cached operator to test membership by id.
     */
    public static void getOperatorsOutsideRoom(List<Operator> available, List<Operator> offline, String roomId) {
        Room room = RoomStore.get(roomId);
        Collection<RoomUser> roomUsers = room.getRoomUsers();

        synchronized (sOperatorCache) {
            for (Operator op : sOperatorCache.values()) {
                boolean contains = false;
                for (RoomUser roomUser : roomUsers) {
                    if (roomUser.user.id.equals(op.id)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    if (op.available) {
                        available.add(op);
                    } else {
                        offline.add(op);
                    }
                }
            }
        }
    }

    public static Collection<Operator> getOperatorsOutsideRoom(String roomId) {
        Room room = RoomStore.get(roomId);
        Collection<Operator> operators = new ArrayList<>();
        Collection<RoomUser> roomUsers = room.getRoomUsers();

        synchronized (sOperatorCache) {
            for (Operator op : sOperatorCache.values()) {
                boolean contains = false;
                for (RoomUser roomUser : roomUsers) {
                    if (roomUser.user.id.equals(op.id)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    operators.add(op);
                }
            }
        }

        return operators;
    }


    /**
     * Returns null for an id that is not cached, whereas getOrCreate never returns null.
     */
    public static Operator get(String operatorId) {
        synchronized (sOperatorCache) {
            return sOperatorCache.get(operatorId);
        }
    }

    public static Operator getOrCreate(String operatorId) {
        if (!TextUtils.isEmpty(operatorId)) {
        }

        // Lookup and insert run under one lock, so two threads asking for the same new id share a
        // single Operator.
        synchronized (sOperatorCache) {
            Operator operator = sOperatorCache.get(operatorId);

            if (operator == null) {
                operator = new Operator(operatorId);
                sOperatorCache.put(operatorId, operator);
            }

            return operator;
        }
    }

    private static void keepOnly(Set<String> ids) {
        synchronized (sOperatorCache) {
            log("keepOnly " + ids.toString());

            Iterator<Operator> iterator = sOperatorCache.values().iterator();
            while (iterator.hasNext()) {
                Operator operator = iterator.next();
                if (!ids.contains(operator.id)) {
                    // Removing through the values iterator deletes the map entry without the
                    // ConcurrentModificationException that calling sOperatorCache.remove inside
                    // this loop would cause.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * True only if an entry for that id existed and was removed.
     */
    private static boolean deleteOperator(String operatorUserId) {
        synchronized (sOperatorCache) {
            return sOperatorCache.remove(operatorUserId) != null;
        }
    }

    public static void deleteAll() {
        sOperatorCache.clear();
    }

    private static void log(String text) {
        PureChat.log(TAG, text);
    }
}
