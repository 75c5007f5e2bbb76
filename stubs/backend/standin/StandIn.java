// Part of the stand-in for the app's backend (which can't be had here): the server, its REST API and the visitor's side.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static standin.ChatHub.GSON;
import static standin.ChatHub.object;

public class StandIn {
    public final State state;
    final ChatHub chatHub;
    final VisitorHub visitorHub;
    static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    final MockWebServer server = new MockWebServer();
    String base;

    StandIn(State state) {
        this.state = state;
        chatHub = new ChatHub(state);
        visitorHub = new VisitorHub(state);
    }

    public static StandIn start(int port) throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        final StandIn standIn = new StandIn(State.load("stubs/backend/seed.json"));
        standIn.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return standIn.handle(request);
            }
        });
        standIn.server.start(InetAddress.getByName("127.0.0.1"), port);
        standIn.base = "http://127.0.0.1:" + standIn.server.getPort() + "/";
        return standIn;
    }

    public String apiUrl() {
        return base;
    }

    public String trackingUrl() {
        return base + "tracking/";
    }

    public String fileUrl() {
        return base + "files/";
    }

    public String chatServerUrl() {
        return base.substring(0, base.length() - 1);
    }

    public void shutdown() throws IOException {
        synchronized (state) {
            chatHub.dropAll();
            for (VisitorHub.VisitorConnection connection : visitorHub.connections) {
                connection.socket.close(1001, "shutdown");
            }
        }
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend on " + standIn.apiUrl() + " (seeded). Give the app these debug settings:");
        System.out.println("  debug = true");
        System.out.println("  debugUrl = " + standIn.apiUrl());
        System.out.println("  debugTrackingUrl = " + standIn.trackingUrl());
        System.out.println("  debugFileUrl = " + standIn.fileUrl());
        for (State.Operator operator : standIn.state.operators) {
            System.out.println("  operator " + operator.Login + " / " + operator.Password + " " + operator.Roles);
        }
        Thread.currentThread().join();
    }

    public String visitorArrives(String widgetId, String visitorUid, String pageUrl) {
        synchronized (state) {
            if (state.widget(widgetId) == null) {
                throw new IllegalArgumentException("no widget " + widgetId);
            }
            long now = System.currentTimeMillis();
            State.Visitor visitor = visitorUid == null ? null : state.visitor(visitorUid);
            if (visitor == null) {
                visitor = new State.Visitor();
                visitor.Uid = visitorUid != null ? visitorUid : "v-" + state.nextId();
                for (State.Visitor other : state.visitors) {
                    visitor.Number = Math.max(visitor.Number, other.Number);
                }
                visitor.Number++;
                visitor.IpAddress = "192.0.2." + (visitor.Number % 250 + 1);
                visitor.Created = now;
                visitor.WidgetId = widgetId;
                state.visitors.add(visitor);
            }
            State.Session session = state.activeSession(visitor.Uid);
            if (session == null) {
                session = new State.Session();
                session.Id = "s-" + state.nextId();
                session.VisitorUid = visitor.Uid;
                session.WidgetId = widgetId;
                session.Referer = "Direct";
                session.Start = now;
                session.Active = true;
                state.sessions.add(session);
                visitor.VisitCount++;
            }
            State.Page page = new State.Page();
            page.Url = pageUrl;
            page.Time = now;
            session.Pages.add(page);
            session.LastCheckin = now;
            visitor.LastSeen = now;
            visitorHub.changed(session);
            return visitor.Uid;
        }
    }

    public String visitorStartsChat(String visitorUid, String name) {
        synchronized (state) {
            return startChat(visitorUid, name, new ArrayList<State.Operator>());
        }
    }

    public void visitorWrites(String roomId, String text) {
        synchronized (state) {
            State.Room room = openChat(roomId);
            State.Record record = chatHub.record(room.chat.VisitorName, room.chat.CustomerId, 0, true);
            record.Message = text;
            room.records().add(record);
            chatHub.toParticipants(room, chatHub.recordEvent(room, record, false), null);
        }
    }

    public void visitorTypes(String roomId, boolean typing) {
        synchronized (state) {
            State.Room room = openChat(roomId);
            chatHub.typing(room, room.participant(room.chat.CustomerId), room.chat.CustomerId, typing);
        }
    }

    public void visitorLeavesChat(String roomId) {
        synchronized (state) {
            State.Room room = openChat(roomId);
            chatHub.leave(room, room.chat.CustomerId);
        }
    }

    public void visitorClosesChat(String roomId) {
        synchronized (state) {
            State.Room room = openChat(roomId);
            chatHub.close(room, room.chat.VisitorName, room.chat.CustomerId, true);
        }
    }

    public void visitorLeavesSite(String visitorUid) {
        synchronized (state) {
            State.Session session = state.activeSession(visitorUid);
            if (session != null) {
                session.Active = false;
                session.LastCheckin = System.currentTimeMillis();
                visitorHub.changed(session);
            }
        }
    }

    public void visitorAlerts(String visitorUid, String text) {
        synchronized (state) {
            chatHub.toAll(ChatHub.event("visitor:alert", false, ChatHub.now(), "messageData",
                    object("title", state.visitor(visitorUid).name(), "body", text)));
        }
    }

    public List<String> visitorReceived(String roomId) {
        synchronized (state) {
            List<String> messages = new ArrayList<>();
            for (State.Record record : state.transcript(roomId).Records) {
                if (!record.FromVisitor && (record.Type == 0 || record.Type == 4 && record.Status == 4)) {
                    messages.add(record.Message);
                }
            }
            return messages;
        }
    }

    public boolean visitorSeesTyping(String roomId) {
        synchronized (state) {
            State.Room room = openChat(roomId);
            Set<String> typing = new LinkedHashSet<>(room.typing);
            typing.remove(room.chat.CustomerId);
            return !typing.isEmpty();
        }
    }

    public void operatorInvites(int fromId, int toId, String roomId) {
        synchronized (state) {
            State.Room room = state.room(roomId);
            chatHub.invite(Integer.toString(toId), object("userId", toId, "roomId", roomId, "roomType", room.isChat() ? "chatid" : "operatorids",
                    "roomDisplayName", room.name, "fromName", state.operator(fromId).name()));
        }
    }

    public Map<String, JsonObject> pushChannels() {
        synchronized (state) {
            return new LinkedHashMap<>(state.pushChannels);
        }
    }

    public void dropHubConnections() {
        synchronized (state) {
            chatHub.dropAll();
        }
    }

    public int hubConnections() {
        synchronized (state) {
            return chatHub.connections.size();
        }
    }

    State.Room openChat(String roomId) {
        State.Room room = state.room(roomId);
        if (room == null || !room.isChat()) {
            throw new IllegalArgumentException("no open chat " + roomId);
        }
        return room;
    }

    String startChat(String visitorUid, String name, List<State.Operator> operators) {
        State.Visitor visitor = state.visitor(visitorUid);
        State.Session session = state.activeSession(visitorUid);
        if (visitor == null || session == null || operators.isEmpty()
                && (state.isBanned(visitor.IpAddress, session.WidgetId) || state.chatsThisPeriod() >= state.plan.ChatsQuota)) {
            return null;
        }
        if (name != null) {
            int space = name.indexOf(' ');
            visitor.FirstName = space < 0 ? name : name.substring(0, space);
            visitor.LastName = space < 0 ? null : name.substring(space + 1);
        }
        State.Transcript chat = new State.Transcript();
        chat.Id = state.nextId();
        chat.WidgetId = session.WidgetId;
        chat.CustomerId = visitor.Uid;
        chat.VisitorName = visitor.name();
        chat.VisitorFirstName = visitor.FirstName;
        chat.VisitorLastName = visitor.LastName;
        chat.VisitorEmail = visitor.Email;
        chat.VisitorPhoneNumber = visitor.Phone;
        chat.VisitorCompany = visitor.Company;
        chat.VisitorIPAddress = visitor.IpAddress;
        chat.DateCreatedTicks = System.currentTimeMillis();
        chat.InitialVisitorReferer = session.Referer;
        chat.AcquisitionSource = session.Referer;
        chat.Proactive = !operators.isEmpty();
        state.transcripts.add(chat);
        State.Room room = state.chatRoom(chat);
        for (State.Operator operator : operators) {
            room.participants.add(state.participant(operator, true));
            chat.Records.add(chatHub.record(operator.name(), Integer.toString(operator.Id), 1, false));
            chat.OperatorId = chat.OperatorId == 0 ? operator.Id : chat.OperatorId;
            chat.Status = 1;
        }
        state.rooms.add(room);
        chatHub.roomCreated(room);
        for (State.Operator operator : operators) {
            chatHub.roomCountsChanged(operator);
        }
        return room.id;
    }

    class Call {
        final String method;
        final List<String> path = new ArrayList<>();
        final String query;
        final Map<String, String> params = new LinkedHashMap<>();
        final RecordedRequest request;
        final byte[] body;
        JsonObject json;
        final List<String> args = new ArrayList<>();

        Call(RecordedRequest request) {
            this.request = request;
            method = request.getMethod();
            String target = request.getPath();
            int mark = target.indexOf('?');
            query = mark < 0 ? "" : target.substring(mark + 1);
            for (String part : (mark < 0 ? target : target.substring(0, mark)).split("/")) {
                if (!part.isEmpty()) {
                    // Segments are decoded with form rules, so a '+' in a path segment becomes a
                    // space. Standard URL path decoding keeps '+' in a path as it is.
                    path.add(decode(part));
                }
            }
            if (!path.isEmpty() && (path.get(0).equals("tracking") || path.get(0).equals("files"))) {
                path.remove(0);
            }
            parse(query);
            body = request.getBody().readByteArray();
            String type = String.valueOf(request.getHeader("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, java.nio.charset.StandardCharsets.UTF_8));
            } else if (type.contains("json") && body.length > 0) {
                JsonElement element = JsonParser.parseString(new String(body, java.nio.charset.StandardCharsets.UTF_8));
                json = element.isJsonObject() ? element.getAsJsonObject() : null;
            }
        }

        void parse(String text) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }

        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != path.size()) {
                return false;
            }
            args.clear();
            for (int i = 0; i < parts.length; i++) {
                if ("*".equals(parts[i])) {
                    args.add(path.get(i));
                } else if (!parts[i].equalsIgnoreCase(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String param(String name) {
            return params.get(name);
        }

        int number(String name, int otherwise) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return otherwise;
            }
        }
    }

    MockResponse handle(RecordedRequest request) {
        Call call = new Call(request);
        synchronized (state) {
            try {
                // Only the WebSocket upgrade is served for the hub. A SignalR negotiate request (a
                // POST to chatHub/negotiate) falls through to route and gets 401 or 404. An
                // ASP.NET Core SignalR server answers it with a connection id and its transports,
                // so a client must skip negotiation to connect here.
                if (call.is("GET", "chatHub")) {
                    return new MockResponse().withWebSocketUpgrade(chatHub.new OperatorConnection());
                }
                if (call.is("GET", "signalr")) {
                    return operatorFor(null, cookie(request.getHeader("Cookie"))) == null ? status(401)
                            : new MockResponse().withWebSocketUpgrade(visitorHub.new VisitorConnection());
                }
                return route(call);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return status(400);
            }
        }
    }

    State.Operator authenticate(RecordedRequest request) {
        State.Operator operator = operatorFor(null, cut(request.getHeader("purechatauth")));
        operator = operator != null ? operator : operatorFor(null, cookie(request.getHeader("Cookie")));
        operator = operator != null ? operator : operatorFor(request.getHeader("X-API-Token"), null);
        return operator != null ? operator : operatorFor(request.getHeader("token"), null);
    }

    State.Operator operatorFor(String apiToken, String cookie) {
        Integer id = apiToken != null ? state.apiTokens.get(apiToken) : cookie != null ? state.cookies.get(cookie) : null;
        return id == null ? null : state.operator(id);
    }

    static String cut(String value) {
        return value == null ? null : value.split(";")[0].trim();
    }

    static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("purechatauth=")) {
                    return part.trim().substring("purechatauth=".length());
                }
            }
        }
        return null;
    }

    MockResponse route(Call call) {
        if (call.is("POST", "Api/2_0/User/ObtainToken")) {
            for (State.Operator operator : state.operators) {
                if (operator.Login.equalsIgnoreCase(String.valueOf(call.param("login"))) && operator.Password.equals(call.param("password"))) {
                    String token = UUID.randomUUID().toString();
                    String cookie = UUID.randomUUID().toString().replace("-", "");
                    state.apiTokens.put(token, operator.Id);
                    state.cookies.put(cookie, operator.Id);
                    return json(object("token", token)).addHeader("Set-Cookie", "purechatauth=" + cookie);
                }
            }
            return status(403);
        }
        if (call.is("POST", "api/4.0/User/MobileVersionCheck")) {
            return json(object("current", call.number("version", 0) >= state.account.MinimumAppVersion));
        }
        if (call.is("PUT", "Home/MobileForgotPassword")) {
            String email = String.valueOf(call.param("email"));
            for (State.Operator operator : state.operators) {
                if (email.equalsIgnoreCase(operator.Email) || email.equalsIgnoreCase(operator.Login)) {
                    return json(object("email", email, "Reason", "", "Success", true));
                }
            }
            return json(object("email", email, "Reason", "No user has that e-mail address.", "Success", false));
        }
        if (call.is("POST", "Api/2_0/Account/Create")) {
            for (String field : new String[]{"Name", "Email", "Company", "Password"}) {
                if (call.param(field) == null || call.param(field).isEmpty()) {
                    return status(400);
                }
            }
            if (emailTaken(call.param("Email"), state.createdAccounts)) {
                return status(409);
            }
            state.createdAccounts.add(call.params);
            State.Operator operator = new State.Operator();
            operator.Id = state.nextId();
            operator.Login = operator.Email = call.param("Email");
            operator.Password = call.param("Password");
            operator.FirstName = call.param("Name");
            operator.LastName = "";
            operator.Roles.add("Administrator");
            operator.Roles.add("Operator");
            state.operators.add(operator);
            return ok();
        }
        if (call.is("POST", "email/signup")) {
            String email = String.valueOf(call.param("email"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return json(object("success", false, "error", "Enter a valid e-mail address."));
            }
            if (emailTaken(email, state.emailSignups)) {
                return json(object("success", false, "error", "That e-mail address is already signed up."));
            }
            state.emailSignups.add(call.params);
            return json(object("success", true));
        }
        if (call.is("POST", "ajaxlogger/log")) {
            state.logs.add(call.params);
            return ok();
        }
        if (call.is("PUT", "upload/*")) {
            State.StoredFile file = state.files.get(call.args.get(0));
            if (file == null) {
                return status(404);
            }
            file.Bytes = call.body;
            return ok();
        }
        if (call.is("GET", "download/*/*")) {
            State.StoredFile file = state.files.get(call.args.get(0));
            if (file == null || !file.Finalized) {
                return status(404);
            }
            return new MockResponse().setHeader("Content-Type", file.ContentType)
                    .setHeader("Content-Disposition", "attachment; filename=\"" + file.Name + "\"").setBody(new Buffer().write(file.Bytes));
        }
        State.Operator me = authenticate(call.request);
        if (me == null) {
            return status(401);
        }
        State.Account account = state.account;
        if (call.is("POST", "api/2_0/User/JoinAccountRoom")) {
            String token = UUID.randomUUID().toString();
            state.chatTokens.put(token, me.Id);
            return json(object("userId", Integer.toString(me.Id), "authToken", token, "accountId", Integer.toString(account.Id),
                    "chatServerUrl", chatServerUrl(), "roomId", Integer.toString(account.Id), "chatServerVersion", "2.0", "betaEnabled", false));
        }
        if (call.is("GET", "api/Authorization/RefreshToken")) {
            String cookie = UUID.randomUUID().toString().replace("-", "");
            state.cookies.put(cookie, me.Id);
            return ok().addHeader("Set-Cookie", "purechatauth=" + cookie);
        }
        if (call.is("GET", "api/session/me")) {
            return json(object("UserEmail", me.Email, "Company", account.Company, "PlanInfo", planInfo(),
                    "CurrentAccountPlan", object("AccountPlanStatus", state.plan.AccountPlanStatus),
                    "CanOperatorsJoinAndMonitorChats", account.CanOperatorsJoinAndMonitorChats, "Roles", me.Roles));
        }
        if (call.is("GET", "api/accounting/plans/currentwithlimits")) {
            JsonObject plan = planInfo();
            plan.addProperty("ChatsThisPeriod", state.chatsThisPeriod());
            return json(plan);
        }
        if (call.is("GET", "api/user/*") || call.is("GET", "api/4.0/User/Info/*")) {
            State.Operator operator = state.operator(call.args.get(0));
            if (operator == null) {
                return status(404);
            }
            if (call.path.size() == 5) {
                return json(object("Email", operator.Email, "Name", operator.name(), "Roles", operator.Roles));
            }
            JsonArray widgets = new JsonArray();
            for (State.Widget widget : state.widgets) {
                widgets.add(object("Id", widget.Id, "Name", widget.Name, "Available", operator.Available, "HasAccess", true,
                        "fileTransferEnabled", widget.FileTransferEnabled, "linkSummariesEnabled", widget.LinkSummariesEnabled));
            }
            return json(object("Id", operator.Id, "UseGravatar", false, "CustomAvatarUrl", operator.AvatarUrl,
                    "FirstName", operator.FirstName, "AvailableWidgets", widgets));
        }
        if (call.is("GET", "api/4.0/User/OperatorStats")) {
            State.Operator operator = call.param("id") != null ? state.operator(call.param("id")) : me;
            if (operator == null) {
                return status(404);
            }
            JsonObject stats = object("Id", operator.Id, "Name", operator.name());
            String[] periods = {"Today", "Yesterday", "PastWeek", "AllTime"};
            int[] ranges = {0, 1, 2, 5};
            for (int i = 0; i < periods.length; i++) {
                int chats = 0, up = 0, down = 0;
                for (State.Transcript chat : state.transcripts) {
                    if (chat.OperatorId == operator.Id && inRange(chat.DateCreatedTicks, ranges[i])) {
                        chats++;
                        up += chat.Rating == 1 ? 1 : 0;
                        down += chat.Rating == 0 ? 1 : 0;
                    }
                }
                stats.addProperty("Chats" + periods[i], chats);
                stats.addProperty("Up" + periods[i], up);
                stats.addProperty("Down" + periods[i], down);
            }
            return json(stats);
        }
        if (call.is("POST", "api/users/*/available")) {
            State.Operator operator = state.operator(call.args.get(0));
            if (operator == null || call.json == null || !call.json.has("available")) {
                return status(operator == null ? 404 : 400);
            }
            if (operator != me && !me.isAdmin()) {
                return status(403);
            }
            operator.Available = call.json.get("available").getAsBoolean();
            chatHub.availabilityChanged(operator);
            return ok();
        }
        if (call.is("GET", "api/AdminNotifications/GetAdminNotification")) {
            int userId = call.number("userId", me.Id);
            JsonArray list = new JsonArray();
            for (State.Notification notification : state.notifications) {
                if (!notification.DismissedBy.contains(userId)) {
                    list.add(object("Id", notification.Id, "Title", notification.Title, "Message", notification.Message));
                }
            }
            return json(list);
        }
        if (call.is("DELETE", "api/AdminNotifications/Notification/*")) {
            State.Notification notification = State.find(state.notifications, known -> Integer.toString(known.Id).equals(call.args.get(0)));
            if (notification == null) {
                return status(404);
            }
            notification.DismissedBy.add(call.number("userId", me.Id));
            return ok();
        }
        if (call.is("GET", "api/affiliates")) {
            return json(account.Affiliate);
        }
        if (call.is("GET", "api/transcripts")) {
            String status = call.param("chatStatus");
            String type = String.valueOf(call.param("filterType"));
            List<State.Transcript> chats = new ArrayList<>();
            for (State.Transcript chat : state.transcripts) {
                boolean typeMatches = type.equals("chat") ? chat.ChatType == 0 && !chat.Proactive
                        : type.equals("proactive-chat") ? chat.Proactive : !type.equals("email") || chat.ChatType == 1;
                if (typeMatches && inRange(chat.DateCreatedTicks, call.number("Range", 5))
                        && (status == null || status.isEmpty() || status.equals(Integer.toString(chat.Status)))) {
                    chats.add(chat);
                }
            }
            Collections.sort(chats, (first, second) -> Long.compare(second.DateCreatedTicks, first.DateCreatedTicks));
            JsonArray page = new JsonArray();
            for (State.Transcript chat : page(chats, call.number("page", 1), call.number("pageSize", 25))) {
                page.add(details(chat));
            }
            return json(object("Chats", page));
        }
        if (call.is("GET", "api/transcripts/Details/*") || call.is("PUT", "api/transcripts/details/*")) {
            State.Transcript chat = state.transcript(call.args.get(0));
            if (chat == null) {
                return status(404);
            }
            if (call.method.equals("GET")) {
                return json(details(chat));
            }
            String name = call.param("visitorName");
            chat.VisitorName = name;
            chat.VisitorFirstName = name == null || name.indexOf(' ') < 0 ? name : name.substring(0, name.indexOf(' '));
            chat.VisitorLastName = name == null || name.indexOf(' ') < 0 ? null : name.substring(name.indexOf(' ') + 1);
            chat.VisitorEmail = call.param("visitorEmail");
            chat.VisitorPhoneNumber = call.param("visitorPhoneNumber");
            chat.VisitorCompany = call.param("visitorCompany");
            return ok();
        }
        if (call.is("POST", "api/transcripts/deleteselected")) {
            Set<String> ids = new HashSet<>();
            for (String id : String.valueOf(call.param("ids")).split(",")) {
                ids.add(id.trim());
            }
            for (Iterator<State.Transcript> it = state.transcripts.iterator(); it.hasNext(); ) {
                State.Transcript chat = it.next();
                if (ids.contains(Integer.toString(chat.Id)) && state.room(Integer.toString(chat.Id)) == null) {
                    it.remove();
                    for (Iterator<State.AppliedTag> tags = state.appliedTags.iterator(); tags.hasNext(); ) {
                        State.AppliedTag tag = tags.next();
                        if (tag.TagType == 1 && tag.TranscriptId == chat.Id) {
                            tags.remove();
                        }
                    }
                }
            }
            return ok();
        }
        if (call.is("POST", "api/Email")) {
            if (state.transcript(call.param("transcriptId")) == null || call.param("emails") == null) {
                return status(call.param("emails") == null ? 400 : 404);
            }
            state.emails.add(call.params);
            return json(GSON.toJsonTree(true));
        }
        if (call.is("GET", "api/widgets/resources/*")) {
            State.Widget widget = state.widget(call.args.get(0));
            return widget == null ? status(404) : json(GSON.toJsonTree(widget.Resources));
        }
        if (call.is("PUT", "Api/IPAddresses/*")) {
            State.IpAddress ipAddress = State.find(state.ipAddresses, known -> Integer.toString(known.Id).equals(call.args.get(0)));
            if (ipAddress == null) {
                return status(404);
            }
            ipAddress.Banned = Boolean.parseBoolean(call.param("Banned"));
            return json(object("success", true, "errors", new JsonArray(), "result", ipAddress));
        }
        if (call.is("POST", "api/reports/chats/*")) {
            return json(report());
        }
        if (call.is("GET", "api/account/bannedips")) {
            List<State.Ban> bans = new ArrayList<>();
            for (State.Ban ban : state.bans) {
                if (ban.Address.equals(call.param("ipAddress"))) {
                    bans.add(ban);
                }
            }
            Collections.sort(bans, (first, second) -> Long.compare(second.CreateDate, first.CreateDate));
            JsonArray list = new JsonArray();
            for (State.Ban ban : bans) {
                JsonObject item = GSON.toJsonTree(ban).getAsJsonObject();
                item.addProperty("Banned", ban.inForce(System.currentTimeMillis()));
                list.add(item);
            }
            return json(list);
        }
        if (call.is("POST", "api/account/banipaddressfromclosedchat")) {
            if (call.param("visitorIPAddress") == null) {
                return status(400);
            }
            State.IpAddress ipAddress = state.ipAddress(call.param("visitorIPAddress"));
            State.Ban ban = new State.Ban();
            ban.Id = state.nextId();
            ban.ChatId = call.number("chatId", 0);
            ban.BannedIpId = ipAddress.Id;
            ban.DurationSeconds = Long.parseLong(call.params.containsKey("durationSeconds") ? call.param("durationSeconds") : "0");
            ban.CreateDate = System.currentTimeMillis();
            ban.ExpiresAt = ban.CreateDate + ban.DurationSeconds * 1000;
            ban.Address = ipAddress.Address;
            ban.Notes = call.param("notes");
            ban.WidgetId = call.param("widgetId");
            ban.Banned = true;
            state.bans.add(ban);
            ipAddress.Banned = true;
            return json(GSON.toJsonTree(ban));
        }
        if (call.is("DELETE", "api/account/bannedips/*")) {
            State.Ban ban = State.find(state.bans, known -> Integer.toString(known.Id).equals(call.args.get(0)));
            if (ban == null) {
                return status(404);
            }
            ban.Banned = false;
            State.IpAddress ipAddress = state.ipAddress(ban.Address);
            ipAddress.Banned = State.find(state.bans, other -> other.Address.equals(ban.Address) && other.inForce(System.currentTimeMillis())) != null;
            return ok();
        }
        if (call.is("GET", "api/contacts")) {
            return json(contacts(call));
        }
        if (call.is("DELETE", "api/contacts")) {
            State.Visitor visitor = state.visitor(call.param("contactIds"));
            if (visitor == null || !visitor.Contact) {
                return status(404);
            }
            visitor.Contact = false;
            return ok();
        }
        if (call.is("PUT", "api/contact/*/*")) {
            State.Visitor visitor = state.visitor(call.args.get(1));
            if (visitor == null) {
                visitor = new State.Visitor();
                visitor.Uid = call.args.get(1);
                visitor.LastSeen = System.currentTimeMillis();
                state.visitors.add(visitor);
            }
            if (!visitor.Contact) {
                visitor.Contact = true;
                visitor.Created = System.currentTimeMillis();
            }
            visitor.FirstName = call.param("firstName");
            visitor.LastName = call.param("lastName");
            visitor.Email = call.param("email");
            visitor.Phone = call.param("phone");
            visitor.Company = call.param("company");
            visitor.WidgetId = call.param("originalWidgetId") != null ? call.param("originalWidgetId") : visitor.WidgetId;
            return ok();
        }
        if (call.is("GET", "api/tags")) {
            JsonArray list = new JsonArray();
            for (State.Tag tag : state.tags) {
                list.add(object("Id", Integer.toString(tag.TagId), "Name", tag.Name, "TagId", tag.TagId, "AppliedCount", appliedCount(tag.TagId)));
            }
            return json(list);
        }
        if (call.is("GET", "api/contacts/tags")) {
            String contact = String.valueOf(call.param("ContactId"));
            JsonArray list = new JsonArray();
            for (State.AppliedTag tag : state.appliedTags) {
                State.Transcript chat = tag.TagType == 1 ? state.transcript(Integer.toString(tag.TranscriptId)) : null;
                if (contact.equals(tag.ContactUid) || chat != null && contact.equals(chat.CustomerId)) {
                    list.add(tagJson(tag));
                }
            }
            return json(object("Tags", list));
        }
        if (call.is("POST", "api/contacts/tags") || call.is("POST", "api/transcripts/tags")) {
            boolean onChat = call.path.get(1).equalsIgnoreCase("transcripts");
            String name = call.param("Name");
            if (name == null || name.trim().isEmpty() || (onChat ? state.transcript(call.param("TranscriptId")) == null : call.param("ContactUid") == null)) {
                return status(400);
            }
            return json(tagJson(applyTag(name.trim(), onChat ? null : call.param("ContactUid"), onChat ? call.number("TranscriptId", 0) : 0)));
        }
        if (call.is("DELETE", "api/tags/*") || call.is("DELETE", "api/contacts/tags/*") || call.is("DELETE", "api/transcripts/tags/*")) {
            boolean found = false;
            for (Iterator<State.Tag> it = state.tags.iterator(); call.path.size() == 3 && it.hasNext(); ) {
                if (Integer.toString(it.next().TagId).equals(call.args.get(0))) {
                    it.remove();
                    found = true;
                }
            }
            for (Iterator<State.AppliedTag> it = state.appliedTags.iterator(); it.hasNext(); ) {
                State.AppliedTag tag = it.next();
                if (call.path.size() == 3 ? Integer.toString(tag.TagId).equals(call.args.get(0))
                        : tag.Id.equals(call.args.get(0)) && tag.TagType == (call.path.get(1).equalsIgnoreCase("contacts") ? 0 : 1)) {
                    it.remove();
                    found = true;
                }
            }
            return found ? ok() : status(404);
        }
        if (call.is("GET", "api/widgets/*/customcontacttabs")) {
            JsonArray list = new JsonArray();
            for (State.Tab tab : state.tabs) {
                if (tab.AssignmentType == 0 || tab.WidgetAssignments.contains(call.args.get(0))) {
                    list.add(GSON.toJsonTree(tab));
                }
            }
            return json(list);
        }
        if (call.is("GET", "api/visitorhistory/gethistory/*/*")) {
            return json(history(call.args.get(0)));
        }
        if (call.is("POST", "api/sessionevents/broadcasttovisitor")) {
            List<State.Operator> operators = new ArrayList<>();
            State.Operator joining = state.operator(call.param("operatorJoinIds[]"));
            operators.add(joining != null ? joining : me);
            if (!"purechat:startChat".equals(call.param("eventName"))) {
                return status(400);
            }
            return startChat(call.param("visitorId"), null, operators) == null ? status(404) : ok();
        }
        if (call.is("GET", "api/4.0/CannedResponse")) {
            JsonArray shared = new JsonArray();
            JsonArray mine = new JsonArray();
            for (State.CannedResponse response : state.cannedResponses) {
                if (response.Public || response.OwnerId == me.Id) {
                    (response.Public ? shared : mine).add(canned(response));
                }
            }
            return json(object("IsAdmin", me.isAdmin(), "Public", shared, "Private", mine));
        }
        if (call.is("POST", "api/4.0/CannedResponse") || call.is("POST", "api/4.0/CannedResponse/Delete/*")) {
            boolean delete = call.path.size() == 5;
            int id = delete ? Integer.parseInt(call.args.get(0)) : call.number("Id", 0);
            boolean makePublic = Boolean.parseBoolean(call.param("makePublic"));
            State.CannedResponse response = State.find(state.cannedResponses, known -> known.Id == id && (known.Public || known.OwnerId == me.Id));
            if (id != 0 && response == null) {
                return status(404);
            }
            if ((response != null && response.Public || !delete && makePublic) && !me.isAdmin()) {
                return status(403);
            }
            if (delete) {
                state.cannedResponses.remove(response);
                return json(canned(response));
            }
            if (response == null) {
                response = new State.CannedResponse();
                response.Id = state.nextId();
                response.OwnerId = me.Id;
                state.cannedResponses.add(response);
            }
            response.Public = makePublic;
            response.Name = call.param("Name");
            response.Content = call.param("Content");
            response.Shortcut = call.param("Shortcut");
            response.WidgetId = call.param("WidgetId");
            return json(canned(response));
        }
        if (call.is("GET", "api/4.0/User/DeviceAvailabilitySettings") || call.is("GET", "api/4.0/User/settings/mobile")) {
            List<State.Schedule> schedules = new ArrayList<>(me.Schedules);
            Collections.sort(schedules, (first, second) -> first.WidgetType - second.WidgetType);
            return json(call.path.size() == 5 ? object("AvailabilitySettings", schedules) : GSON.toJsonTree(schedules));
        }
        if (call.is("POST", "api/4.0/User/DeviceAvailabilitySettings")) {
            return json(saveSchedule(me, call));
        }
        if (call.is("GET", "api/unfurl")) {
            String url = call.query.startsWith("url=") ? call.query.substring(4) : "";
            url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            url = url.contains("%") ? decode(url) : url;
            String host = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
            host = host.split("[/?#]")[0];
            return json(object("title", host, "description", url, "image", null, "media", null, "icon", null));
        }
        if (call.is("POST", "api/files")) {
            if (call.json == null || !call.json.has("fileName")) {
                return status(400);
            }
            State.StoredFile file = new State.StoredFile();
            file.Id = "f" + state.nextId();
            file.Name = call.json.get("fileName").getAsString();
            file.ContentType = ChatHub.string(call.json, "contentType");
            file.ByteCount = call.json.has("byteCount") ? call.json.get("byteCount").getAsLong() : 0;
            file.ChatId = ChatHub.string(call.json.getAsJsonObject("context"), "chatId");
            state.files.put(file.Id, file);
            return json(object("fileUsageId", file.Id, "uploadUrl", fileUrl() + "upload/" + file.Id,
                    "downloadUrl", fileUrl() + "download/" + file.Id + "/" + encode(file.Name)));
        }
        if (call.is("POST", "api/files/finalize/*")) {
            State.StoredFile file = state.files.get(call.args.get(0));
            if (file == null || file.Bytes == null) {
                return status(file == null ? 404 : 409);
            }
            file.Finalized = true;
            return ok();
        }
        return status(404);
    }

    boolean emailTaken(String email, List<Map<String, String>> entries) {
        for (State.Operator operator : state.operators) {
            if (email.equalsIgnoreCase(operator.Login) || email.equalsIgnoreCase(operator.Email)) {
                return true;
            }
        }
        for (Map<String, String> entry : entries) {
            if (email.equalsIgnoreCase(entry.get("Email")) || email.equalsIgnoreCase(entry.get("email"))) {
                return true;
            }
        }
        return false;
    }

    JsonObject planInfo() {
        State.Plan plan = state.plan;
        return object("VisitorTrackingEnabled", plan.VisitorTrackingEnabled, "PlanName", plan.PlanName,
                "ChatsQuota", plan.ChatsQuota, "TranscriptHistoryDays", plan.TranscriptHistoryDays);
    }

    JsonObject details(State.Transcript chat) {
        JsonObject details = GSON.toJsonTree(chat).getAsJsonObject();
        State.Widget widget = state.widget(chat.WidgetId);
        State.Operator operator = state.operator(chat.OperatorId);
        State.Visitor visitor = state.visitor(chat.CustomerId);
        details.addProperty("WidgetName", widget == null ? null : widget.Name);
        details.addProperty("FirstOperator", operator == null ? null : operator.name());
        JsonArray chatTags = new JsonArray();
        JsonArray tags = new JsonArray();
        for (State.AppliedTag tag : state.appliedTags) {
            if (tag.TagType == 1 && tag.TranscriptId == chat.Id) {
                tags.add(tagJson(tag));
                chatTags.add(object("Uid", tag.Id, "TagName", state.tag(tag.TagId).Name, "TagId", tag.TagId, "TagType", 1, "TranscriptId", chat.Id));
            }
        }
        details.add("Tags", chatTags);
        details.add("TagTranscripts", tags);
        String id = Integer.toString(chat.Id);
        details.add("GeolocationData", object("Id", id, "ChatId", id, "Latitude", visitor.Latitude, "Longitude", visitor.Longitude,
                "City", visitor.City, "State", visitor.Region, "Country", visitor.Country, "CountryAbbreviation", visitor.CountryAbbreviation));
        State.IpAddress ipAddress = state.ipAddress(chat.VisitorIPAddress);
        details.add("IPAddress", object("Address", ipAddress.Address, "Id", ipAddress.Id, "Banned", state.isBanned(ipAddress.Address, null)));
        details.addProperty("roomClosed", state.room(id) == null);
        return details;
    }

    JsonObject contacts(Call call) {
        final String sort = String.valueOf(call.param("Sort"));
        String term = call.param("SearchTerm") == null ? "" : call.param("SearchTerm").toLowerCase(Locale.ROOT);
        List<State.Visitor> contacts = new ArrayList<>();
        for (State.Visitor visitor : state.visitors) {
            String text = (visitor.FirstName + " " + visitor.LastName + " " + visitor.Email + " " + visitor.Company + " " + visitor.Phone).toLowerCase(Locale.ROOT);
            if (visitor.Contact && text.contains(term) && inRange(visitor.LastSeen, call.number("Range", 5))) {
                contacts.add(visitor);
            }
        }
        Comparator<State.Visitor> order = sort.equals("firstName") ? (first, second) -> String.valueOf(first.FirstName).compareToIgnoreCase(String.valueOf(second.FirstName))
                : sort.equals("company") ? (first, second) -> String.valueOf(first.Company).compareToIgnoreCase(String.valueOf(second.Company))
                : sort.equals("lastSeenUtc") ? (first, second) -> Long.compare(first.LastSeen, second.LastSeen) : (first, second) -> Long.compare(first.Created, second.Created);
        Collections.sort(contacts, "desc".equals(call.param("Dir")) ? Collections.reverseOrder(order) : order);
        int pageSize = Math.max(1, call.number("PageSize", 15));
        JsonArray results = new JsonArray();
        for (State.Visitor visitor : page(contacts, call.number("Page", 1), pageSize)) {
            JsonArray tags = new JsonArray();
            for (State.AppliedTag tag : state.appliedTags) {
                if (tag.TagType == 0 && visitor.Uid.equals(tag.ContactUid)) {
                    tags.add(tagJson(tag));
                }
            }
            State.Widget widget = state.widget(visitor.WidgetId);
            results.add(object("contactUid", visitor.Uid, "firstName", visitor.FirstName, "lastName", visitor.LastName,
                    "company", visitor.Company, "email", visitor.Email, "phone", visitor.Phone,
                    "dateCreatedShortDate", format("M/d/yyyy", visitor.Created), "dateCreatedShortTime", format("h:mm a", visitor.Created),
                    "lastSeenShortDate", format("M/d/yyyy", visitor.LastSeen), "lastSeenShortTime", format("h:mm a", visitor.LastSeen),
                    "originalWidgetName", widget == null ? null : widget.Name, "originalWidgetId", visitor.WidgetId, "Tags", tags));
        }
        return object("NumberOfPages", (contacts.size() + pageSize - 1) / pageSize, "Results", results);
    }

    JsonArray history(String visitorUid) {
        List<State.Session> visits = new ArrayList<>();
        for (State.Session session : state.sessions) {
            if (session.VisitorUid.equals(visitorUid)) {
                visits.add(0, session);
            }
        }
        JsonArray history = new JsonArray();
        for (State.Session session : visits) {
            long end = session.Active ? System.currentTimeMillis() : session.LastCheckin;
            JsonArray activity = new JsonArray();
            for (int i = 0; i < session.Pages.size(); i++) {
                State.Page page = session.Pages.get(i);
                long left = i + 1 < session.Pages.size() ? session.Pages.get(i + 1).Time : session.LastCheckin;
                activity.add(object("id", session.Id + "-" + i, "url", page.Url, "timeStamp", iso(page.Time), "lastCheckinTime", iso(left), "type", 0));
            }
            for (State.Transcript chat : state.transcripts) {
                if (visitorUid.equals(chat.CustomerId) && chat.DateCreatedTicks >= session.Start && chat.DateCreatedTicks <= end) {
                    long last = chat.Records.isEmpty() ? chat.DateCreatedTicks : chat.Records.get(chat.Records.size() - 1).DateCreatedJsTicks;
                    activity.add(object("id", Integer.toString(chat.Id), "url", apiUrl() + "transcripts/view/" + chat.Id,
                            "timeStamp", iso(chat.DateCreatedTicks), "lastCheckinTime", iso(last), "type", chat.ChatType == 1 ? 3 : 2));
                }
            }
            history.add(object("sessionId", session.Id, "startTimeTicks", session.Start, "lastCheckinTimeTicks", session.LastCheckin,
                    "referer", session.Referer == null || session.Referer.isEmpty() ? "Direct" : session.Referer, "activity", activity));
        }
        return history;
    }

    JsonObject report() {
        int total = 0, live = 0, missed = 0, emails = 0, positive = 0, negative = 0, durations = 0, responses = 0;
        long duration = 0, response = 0;
        Set<String> visitors = new HashSet<>();
        for (State.Transcript chat : state.transcripts) {
            if (chat.ChatType == 1) {
                emails++;
                continue;
            }
            total++;
            live += chat.OperatorId != 0 ? 1 : 0;
            missed += chat.Status == 3 ? 1 : 0;
            positive += chat.Rating == 1 ? 1 : 0;
            negative += chat.Rating == 0 ? 1 : 0;
            visitors.add(chat.CustomerId);
            if (chat.Status == 2 && !chat.Records.isEmpty()) {
                duration += chat.Records.get(chat.Records.size() - 1).DateCreatedJsTicks - chat.DateCreatedTicks;
                durations++;
            }
            for (State.Record record : chat.Records) {
                if (record.Type == 0 && !record.FromVisitor) {
                    response += record.DateCreatedJsTicks - chat.DateCreatedTicks;
                    responses++;
                    break;
                }
            }
        }
        JsonArray operators = new JsonArray();
        for (State.Operator operator : state.operators) {
            int chats = 0, up = 0, down = 0;
            for (State.Transcript chat : state.transcripts) {
                if (chat.OperatorId == operator.Id) {
                    chats++;
                    up += chat.Rating == 1 ? 1 : 0;
                    down += chat.Rating == 0 ? 1 : 0;
                }
            }
            operators.add(object("UserId", operator.Id, "Name", operator.name(), "TotalChats", chats, "PositiveRatings", up, "NegativeRatings", down));
        }
        return object("AverageDuration", minutes(durations == 0 ? 0 : duration / durations),
                "AverageResponseTime", minutes(responses == 0 ? 0 : response / responses), "Emails", emails, "LiveChats", live,
                "MissedChats", missed, "NegativeRatings", negative, "PositiveRatings", positive, "TotalChats", total,
                "UniqueVisitorsWithChats", visitors.size(), "OperatorStats", operators);
    }

    JsonObject saveSchedule(State.Operator me, Call call) {
        State.Schedule schedule = State.find(me.Schedules, known -> known.WidgetType == call.number("WidgetType", 1));
        if (schedule == null) {
            schedule = new State.Schedule();
            schedule.Id = state.nextId();
            schedule.WidgetType = call.number("WidgetType", 1);
            me.Schedules.add(schedule);
        }
        boolean enabled = Boolean.parseBoolean(call.param("Enabled"));
        int days = call.number("AvailableDays", 0);
        int start = call.number("AvailableStartMinutes", 0);
        int stop = call.number("AvailableStopMinutes", 0);
        JsonArray errors = new JsonArray();
        if (enabled && days == 0) {
            errors.add(object("Key", "AvailableDays", "Value", new String[]{"Choose at least one day."}));
        }
        if (start < 0 || stop > 1440 || start >= stop) {
            errors.add(object("Key", "AvailableStopMinutes", "Value", new String[]{"The end time must come after the start time."}));
        }
        if (errors.size() == 0) {
            schedule.Enabled = enabled;
            schedule.AvailableDays = days;
            schedule.AvailableStartMinutes = start;
            schedule.AvailableStopMinutes = stop;
            schedule.AvailableTimeZone = call.param("AvailableTimeZone") != null ? call.param("AvailableTimeZone") : schedule.AvailableTimeZone;
        }
        JsonObject result = GSON.toJsonTree(schedule).getAsJsonObject();
        result.add("errors", errors);
        return result;
    }

    State.AppliedTag applyTag(String name, String contactUid, int transcriptId) {
        State.Tag tag = State.find(state.tags, known -> known.Name.equalsIgnoreCase(name));
        if (tag == null) {
            tag = new State.Tag();
            tag.TagId = state.nextId();
            tag.Name = name;
            state.tags.add(tag);
        }
        int tagId = tag.TagId;
        State.AppliedTag applied = State.find(state.appliedTags, known -> known.TagId == tagId
                && (contactUid != null ? contactUid.equals(known.ContactUid) : known.TranscriptId == transcriptId));
        if (applied != null) {
            return applied;
        }
        applied = new State.AppliedTag();
        applied.Id = UUID.randomUUID().toString();
        applied.TagId = tag.TagId;
        applied.TagType = contactUid != null ? 0 : 1;
        applied.ContactUid = contactUid;
        applied.TranscriptId = transcriptId;
        state.appliedTags.add(applied);
        return applied;
    }

    JsonObject tagJson(State.AppliedTag tag) {
        JsonObject json = object("Id", tag.Id, "Name", state.tag(tag.TagId).Name, "TagId", tag.TagId, "TagType", tag.TagType,
                "AppliedCount", appliedCount(tag.TagId));
        if (tag.TagType == 0) {
            json.addProperty("ContactUid", tag.ContactUid);
        } else {
            json.addProperty("TranscriptId", tag.TranscriptId);
        }
        return json;
    }

    int appliedCount(int tagId) {
        int count = 0;
        for (State.AppliedTag tag : state.appliedTags) {
            count += tag.TagId == tagId ? 1 : 0;
        }
        return count;
    }

    static JsonObject canned(State.CannedResponse response) {
        return object("Id", response.Id, "Name", response.Name, "Content", response.Content, "Shortcut", response.Shortcut,
                "WidgetId", response.WidgetId);
    }

    static <T> List<T> page(List<T> items, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= items.size() ? new ArrayList<T>() : items.subList(from, Math.min(items.size(), from + size));
    }

    static boolean inRange(long time, int range) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        long day = 86400000L;
        long now = System.currentTimeMillis();
        switch (range) {
            case 0: return time >= today;
            case 1: return time >= today - day && time < today;
            case 2: return time >= now - 7 * day;
            case 3: return time >= now - 30 * day;
            case 4: return time >= now - 365 * day;
            default: return true;
        }
    }

    static String minutes(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    static MockResponse ok() {
        return json(new JsonObject());
    }

    static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
