// Part of the stand-in for the app's backend (which can't be had here): the SignalR JSON hub protocol and the chat hub.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class ChatHub {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String SEPARATOR = "\u001e";
    static final String[] VISITOR_FIELDS = {"visitorName", "visitorFirstName", "visitorLastName", "visitorEmail",
            "visitorPhoneNumber", "visitorCompany"};

    public abstract static class Connection extends WebSocketListener {
        final Object lock;
        WebSocket socket;
        boolean handshaken;
        final StringBuilder buffer = new StringBuilder();

        Connection(Object lock) {
            this.lock = lock;
        }

        abstract void invoked(String target, JsonArray arguments);

        abstract void closed();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (lock) {
                buffer.append(text);
                int end;
                while ((end = buffer.indexOf(SEPARATOR)) >= 0) {
                    String record = buffer.substring(0, end);
                    buffer.delete(0, end + 1);
                    // The first record is taken as the handshake and answered with an empty
                    // object, whatever protocol or version it names. An ASP.NET Core SignalR
                    // server checks both and answers an unsupported protocol with an error in the
                    // handshake response.
                    if (!handshaken) {
                        handshaken = true;
                        webSocket.send("{}" + SEPARATOR);
                        continue;
                    }
                    JsonObject message = JsonParser.parseString(record).getAsJsonObject();
                    int type = message.get("type").getAsInt();
                    // Only invocations, pings and close messages get a response here. Stream
                    // items, stream invocations and cancel messages (types 2, 4 and 5) are dropped
                    // without any reply, whereas a SignalR server runs or cancels the stream, or
                    // answers with an error.
                    if (type == 1) {
                        try {
                            invoked(message.get("target").getAsString(), message.getAsJsonArray("arguments"));
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        // Any invocation with an invocationId gets a completion here with no
                        // result and no error. This holds even when invoked threw or ignored a
                        // target other than "action". A SignalR server reports a hub method's
                        // failure, such as an unknown method name, in the completion's error
                        // field.
                        if (message.has("invocationId")) {
                            webSocket.send("{\"type\":3,\"invocationId\":" + message.get("invocationId") + "}" + SEPARATOR);
                        }
                    } else if (type == 6) {
                        webSocket.send("{\"type\":6}" + SEPARATOR);
                    } else if (type == 7) {
                        webSocket.close(1000, null);
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            onMessage(webSocket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (lock) {
                closed();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (lock) {
                closed();
            }
        }

        void send(String target, JsonElement argument) {
            JsonObject message = new JsonObject();
            message.addProperty("type", 1);
            message.addProperty("target", target);
            JsonArray arguments = new JsonArray();
            arguments.add(argument);
            message.add("arguments", arguments);
            socket.send(GSON.toJson(message) + SEPARATOR);
        }
    }

    final State state;
    final List<OperatorConnection> connections = new CopyOnWriteArrayList<>();

    ChatHub(State state) {
        this.state = state;
    }

    class OperatorConnection extends Connection {
        State.Operator operator;

        OperatorConnection() {
            super(state);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            connections.add(this);
        }

        @Override
        void invoked(String target, JsonArray arguments) {
            if (!"action".equals(target)) {
                return;
            }
            JsonObject argument = arguments.get(0).getAsJsonObject();
            String action = argument.get("actionName").getAsString();
            JsonObject message = argument.getAsJsonObject("actionMessage");
            if ("identify".equals(action)) {
                identify(this, message);
            } else if (operator != null) {
                act(this, action, message);
            }
        }

        @Override
        void closed() {
            if (connections.remove(this) && operator != null) {
                availabilityChanged(operator);
            }
        }
    }

    void identify(OperatorConnection connection, JsonObject message) {
        Integer id = state.chatTokens.get(string(message, "authCredentials"));
        if (id == null || !("participant:purechat:userid:" + id).equals(string(message, "remoteKey"))) {
            connection.socket.send("{\"type\":7,\"error\":\"Unauthorized\"}" + SEPARATOR);
            connection.socket.close(1000, null);
            return;
        }
        connection.operator = state.operator(id);
        connection.send("message", event("identify:success", false, now()));
        availabilityChanged(connection.operator);
    }

    void act(OperatorConnection connection, String action, JsonObject message) {
        State.Operator me = connection.operator;
        if ("channel:create".equals(action)) {
            JsonObject details = message.getAsJsonObject("channelDetails");
            state.pushChannels.put(string(details, "deviceId") + "_" + string(details, "userId"), message);
            availabilityChanged(me);
        } else if ("channel:delete".equals(action)) {
            state.pushChannels.remove(string(message, "channelKey"));
        } else if ("sendRooms".equals(action)) {
            connection.send("message", event("operator:status", false, now(), "messageData", operatorStatus(state.operators)));
            List<String> types = new ArrayList<>();
            for (JsonElement type : message.getAsJsonArray("roomTypes")) {
                types.add(type.getAsString());
            }
            JsonArray rooms = new JsonArray();
            for (State.Room room : state.rooms) {
                if (types.contains(room.roomType) && (room.isChat() || room.participant(Integer.toString(me.Id)) != null)) {
                    rooms.add(GSON.toJsonTree(room));
                }
            }
            connection.send("message", event("rooms:list", false, now(), "messageData", rooms));
        } else if ("room:create".equals(action)) {
            createOperatorRoom(message);
        } else if ("message:room".equals(action)) {
            roomMessage(me, message);
        } else {
            State.Room room = roomFor(string(message, "remoteRoomKey"));
            if (room == null) {
                return;
            }
            if ("room:history".equals(action)) {
                for (State.Record record : room.records()) {
                    JsonObject event = recordEvent(room, record, true);
                    if (event != null) {
                        connection.send("message", event);
                    }
                }
            } else if ("room:join".equals(action)) {
                JsonObject options = message.getAsJsonObject("options");
                boolean visible = message.has("visible") ? message.get("visible").getAsBoolean() : options.get("visible").getAsBoolean();
                boolean exclusive = options != null && options.has("exclusive") && options.get("exclusive").getAsBoolean();
                join(room, state.operator(lastSegment(string(message, "remoteParticitpantKey"))), visible, exclusive);
            } else if ("room:leave".equals(action)) {
                leave(room, lastSegment(string(message, "remoteParticitpantKey")));
            } else if ("room:close".equals(action)) {
                close(room, me.name(), Integer.toString(me.Id), false);
            } else if ("message:delete".equals(action)) {
                String messageId = string(message, "messageId");
                for (Iterator<State.Record> it = room.records().iterator(); it.hasNext(); ) {
                    if (messageId.equals(it.next().MessageId)) {
                        it.remove();
                    }
                }
                JsonObject key = new JsonObject();
                key.addProperty("value", room.id);
                toParticipants(room, event("message:deleted", false, now(), "messageData", object("remoteRoomKey", key, "messageId", messageId)), null);
            } else if ("room:attributes".equals(action) && room.isChat()) {
                changeAttributes(room, unwrap(message.get("attributes")));
            }
        }
    }

    void createOperatorRoom(JsonObject message) {
        String id = string(unwrap(message.get("attributes")), "operatorRoomId");
        State.Room room = state.room(id);
        if (room == null) {
            room = new State.Room();
            room.id = id;
            room.roomType = "purechat:operator";
            room.name = string(message, "name");
            room.createDate = now();
            room.attributes.put("operatorRoomId", id);
            room.attributes.put("chatId", id);
            for (JsonElement key : message.getAsJsonArray("participantRemoteKeys")) {
                State.Operator operator = state.operator(lastSegment(key.getAsString()));
                if (operator != null) {
                    room.participants.add(state.participant(operator, true));
                }
            }
            state.rooms.add(room);
        }
        toParticipants(room, event("room:created", false, now(), "messageData", GSON.toJsonTree(room)), null);
    }

    void roomMessage(State.Operator me, JsonObject message) {
        String type = string(message, "messageType");
        JsonObject data = message.getAsJsonObject("messageData");
        String key = string(message, "remoteRoomKey");
        if ("invite".equals(type)) {
            invite(lastSegment(key), data);
            return;
        }
        State.Room room = roomFor(key);
        if (room == null) {
            return;
        }
        if ("typing".equals(type)) {
            typing(room, state.participant(me, true), Integer.toString(me.Id), data.get("isTyping").getAsBoolean());
            return;
        }
        State.Record record = null;
        String messageId = string(data, "messageId");
        if ("file".equals(type)) {
            for (State.Record existing : room.records()) {
                if (existing.MessageId != null && existing.MessageId.equals(messageId)) {
                    record = existing;
                }
            }
        }
        if (record == null) {
            record = new State.Record();
            record.DateCreatedJsTicks = System.currentTimeMillis();
            record.Name = me.name();
            record.UserId = Integer.toString(me.Id);
            record.AvatarUrl = me.AvatarUrl;
            record.MessageId = messageId != null ? messageId : Integer.toString(state.nextId());
            room.records().add(record);
        }
        record.Type = "file".equals(type) ? 4 : 0;
        record.Message = string(data, "message");
        record.Status = data.has("status") ? data.get("status").getAsInt() : 0;
        toParticipants(room, recordEvent(room, record, false), null);
    }

    public void invite(String toUserId, JsonObject data) {
        JsonObject invite = object("roomId", plain(data.get("roomId")), "roomDisplayName", string(data, "roomDisplayName"),
                "fromName", string(data, "fromName"), "roomType", string(data, "roomType"), "userId", plain(data.get("userId")));
        state.invites.add(invite);
        toOperator(toUserId, event("invite", false, now(), "messageData", invite));
    }

    void join(State.Room room, State.Operator operator, boolean visible, boolean exclusive) {
        if (operator == null) {
            return;
        }
        State.Participant existing = room.participant(Integer.toString(operator.Id));
        for (State.Participant participant : room.participants) {
            if (exclusive && participant != existing && !participant.isVisitor()) {
                return;
            }
        }
        if (existing != null) {
            room.participants.remove(existing);
        }
        room.participants.add(state.participant(operator, visible));
        if (room.isChat() && room.chat.Status == 0) {
            room.chat.Status = 1;
        }
        if (room.isChat() && room.chat.OperatorId == 0 && visible) {
            room.chat.OperatorId = operator.Id;
        }
        State.Record record = record(operator.name(), Integer.toString(operator.Id), 1, false);
        if (visible) {
            room.records().add(record);
        }
        roomChanged(room, recordEvent(room, record, false), null);
        roomCountsChanged(operator);
    }

    public void leave(State.Room room, String participantId) {
        State.Participant participant = room.participant(participantId);
        if (participant == null) {
            return;
        }
        Set<Integer> leaver = new LinkedHashSet<>();
        if (!participant.isVisitor()) {
            leaver.add(Integer.valueOf(participantId));
        }
        room.participants.remove(participant);
        State.Record record = record(participant.name, participantId, 2, participant.isVisitor());
        if (participant.visibleInRoom) {
            room.records().add(record);
        }
        roomChanged(room, recordEvent(room, record, false), leaver);
        if (!participant.isVisitor()) {
            roomCountsChanged(state.operator(participantId));
        }
    }

    public void close(State.Room room, String name, String userId, boolean byVisitor) {
        Set<Integer> operators = new LinkedHashSet<>();
        for (State.Participant participant : room.participants) {
            if (!participant.isVisitor()) {
                operators.add(Integer.valueOf(participant.id()));
            }
        }
        room.records().add(record(name, userId, 3, byVisitor));
        if (room.isChat()) {
            room.chat.Status = room.chat.OperatorId != 0 ? 2 : 3;
            room.chat.ClosedReasonString = byVisitor ? "Visitor closed the chat" : "Operator closed the chat";
            room.chat.ClosedReason = byVisitor ? 1 : 2;
        }
        state.rooms.remove(room);
        roomChanged(room, event("room:closed", false, now(), "messageData", object("room", GSON.toJsonTree(room))), operators);
        for (Integer id : operators) {
            roomCountsChanged(state.operator(id));
        }
    }

    public void typing(State.Room room, State.Participant participant, String userId, boolean isTyping) {
        if (isTyping) room.typing.add(userId); else room.typing.remove(userId);
        JsonObject data = object("userId", userId, "isTyping", isTyping);
        toParticipants(room, event("typing", false, now(), "messageData", data, "participant", GSON.toJsonTree(participant),
                "room", GSON.toJsonTree(room)), userId);
    }

    void changeAttributes(State.Room room, JsonObject attributes) {
        JsonObject details = attributes.has("details") ? unwrap(attributes.get("details")) : new JsonObject();
        State.Transcript chat = room.chat;
        for (String field : VISITOR_FIELDS) {
            String value = details.has(field) ? string(details, field) : attributes.has(field) ? string(attributes, field) : null;
            if (value == null) {
                continue;
            }
            if ("visitorName".equals(field)) chat.VisitorName = value;
            if ("visitorFirstName".equals(field)) chat.VisitorFirstName = value;
            if ("visitorLastName".equals(field)) chat.VisitorLastName = value;
            if ("visitorEmail".equals(field)) chat.VisitorEmail = value;
            if ("visitorPhoneNumber".equals(field)) chat.VisitorPhoneNumber = value;
            if ("visitorCompany".equals(field)) chat.VisitorCompany = value;
        }
        State.Visitor visitor = state.visitor(chat.CustomerId);
        visitor.FirstName = chat.VisitorFirstName;
        visitor.LastName = chat.VisitorLastName;
        visitor.Email = chat.VisitorEmail;
        visitor.Phone = chat.VisitorPhoneNumber;
        visitor.Company = chat.VisitorCompany;
        state.nameRoom(room);
        roomChanged(room, event("room.attributes:changed", false, now(), "messageData", object("room", GSON.toJsonTree(room))), null);
    }

    public void roomCreated(State.Room room) {
        roomChanged(room, event("room:created", false, now(), "messageData", GSON.toJsonTree(room)), null);
    }

    public void availabilityChanged(State.Operator operator) {
        List<State.Operator> changed = new ArrayList<>();
        changed.add(operator);
        toAll(event("availability:status", false, now(), "messageData", operatorStatus(changed)));
    }

    void roomCountsChanged(State.Operator operator) {
        JsonArray participants = new JsonArray();
        participants.add(object("remoteKey", "participant:purechat:userid:" + operator.Id));
        toAll(event("participant:roomcounts", false, now(), "messageData",
                object("remoteParticipants", participants, "roomCounts", roomCounts(operator))));
    }

    JsonObject operatorStatus(List<State.Operator> operators) {
        List<Integer> connected = new ArrayList<>();
        for (OperatorConnection connection : connections) {
            if (connection.operator != null) {
                connected.add(connection.operator.Id);
            }
        }
        JsonArray list = new JsonArray();
        for (State.Operator operator : operators) {
            JsonArray widgets = new JsonArray();
            for (State.Widget widget : state.widgets) {
                widgets.add(object("id", operator.Id + "_" + widget.Id, "widgetId", widget.Id, "widgetAvailable", operator.Available,
                        "name", widget.Name, "type", 1, "HasAccess", true,
                        "fileTransferEnabled", widget.FileTransferEnabled, "linkSummariesEnabled", widget.LinkSummariesEnabled));
            }
            list.add(object("id", operator.Id, "name", operator.name(), "available", operator.Available,
                    "canReceiveNotifications", state.isOnline(operator, connected), "roomCounts", roomCounts(operator),
                    "widgets", widgets));
        }
        return object("operators", list);
    }

    JsonObject roomCounts(State.Operator operator) {
        int count = 0;
        for (State.Room room : state.rooms) {
            if (room.isChat() && room.participant(Integer.toString(operator.Id)) != null) {
                count++;
            }
        }
        return object("purechat:chat", count);
    }

    public JsonObject recordEvent(State.Room room, State.Record record, boolean history) {
        JsonObject participant = participantJson(room, record);
        JsonObject roomJson = GSON.toJsonTree(room).getAsJsonObject();
        long time = record.DateCreatedJsTicks / 1000;
        if (record.Type == 0 || record.Type == 4) {
            JsonObject data = object("message", record.Message, "id", record.MessageId, "messageId", record.MessageId);
            if (record.Type == 0) {
                data.addProperty("messageType", "0");
            } else {
                data.addProperty("messageType", 4);
                data.addProperty("status", record.Status);
            }
            return event(record.Type == 0 ? "message:send" : "file", history, time, "messageData", data,
                    "participant", participant, "room", roomJson);
        }
        if (record.Type == 1 || record.Type == 2) {
            return event(record.Type == 1 ? "room:joined" : "room:left", history, time, "messageData",
                    object("room", roomJson, "participant", participant, "userId", record.UserId));
        }
        return null;
    }

    JsonObject participantJson(State.Room room, State.Record record) {
        State.Participant participant = room.participant(record.UserId);
        if (participant == null) {
            participant = new State.Participant();
            participant.name = record.Name;
            participant.participantType = record.FromVisitor ? "purechat:visitor" : "purechat:operator";
            participant.attributes.put(record.FromVisitor ? "contactId" : "userId", record.UserId);
            participant.attributes.put("avatarUrl", record.AvatarUrl);
        }
        return GSON.toJsonTree(participant).getAsJsonObject();
    }

    State.Record record(String name, String userId, int type, boolean fromVisitor) {
        State.Record record = new State.Record();
        record.DateCreatedJsTicks = System.currentTimeMillis();
        record.Type = type;
        record.Name = name;
        record.UserId = userId;
        record.FromVisitor = fromVisitor;
        record.MessageId = Integer.toString(state.nextId());
        return record;
    }

    void roomChanged(State.Room room, JsonObject event, Set<Integer> extra) {
        for (OperatorConnection connection : connections) {
            State.Operator operator = connection.operator;
            if (operator != null && (room.isChat() || room.participant(Integer.toString(operator.Id)) != null
                    || extra != null && extra.contains(operator.Id))) {
                connection.send("message", event);
            }
        }
    }

    void toParticipants(State.Room room, JsonObject event, String exceptUserId) {
        for (OperatorConnection connection : connections) {
            State.Operator operator = connection.operator;
            if (operator != null && room.participant(Integer.toString(operator.Id)) != null
                    && !Integer.toString(operator.Id).equals(exceptUserId)) {
                connection.send("message", event);
            }
        }
    }

    void toOperator(String id, JsonObject event) {
        for (OperatorConnection connection : connections) {
            if (connection.operator != null && Integer.toString(connection.operator.Id).equals(id)) {
                connection.send("message", event);
            }
        }
    }

    void toAll(JsonObject event) {
        for (OperatorConnection connection : connections) {
            if (connection.operator != null) {
                connection.send("message", event);
            }
        }
    }

    public void dropAll() {
        for (OperatorConnection connection : connections) {
            connection.socket.close(1001, "dropped");
        }
    }

    State.Room roomFor(String remoteRoomKey) {
        return remoteRoomKey == null ? null : state.room(lastSegment(remoteRoomKey));
    }

    static JsonObject event(String type, boolean history, long timeUnix, Object... pairs) {
        JsonObject event = object(pairs);
        event.addProperty("messageType", type);
        event.addProperty("isHistory", history);
        event.addProperty("timeUnix", timeUnix);
        return event;
    }

    static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    static JsonObject unwrap(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        return object.has("nameValuePairs") ? object.getAsJsonObject("nameValuePairs") : object;
    }

    static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static String plain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsJsonPrimitive().isNumber() ? Long.toString(element.getAsLong()) : element.getAsString();
    }

    static String lastSegment(String key) {
        return key == null ? null : key.substring(key.lastIndexOf(':') + 1);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
