// Part of the stand-in for the app's backend (which can't be had here): the state it holds, seeded from stubs/backend/seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class State {
    public Account account;
    public Plan plan;
    public List<Operator> operators = new ArrayList<>();
    public List<Widget> widgets = new ArrayList<>();
    public List<Tab> tabs = new ArrayList<>();
    public List<Visitor> visitors = new ArrayList<>();
    public List<Session> sessions = new ArrayList<>();
    public List<Transcript> transcripts = new ArrayList<>();
    public List<Tag> tags = new ArrayList<>();
    public List<AppliedTag> appliedTags = new ArrayList<>();
    public List<CannedResponse> cannedResponses = new ArrayList<>();
    public List<IpAddress> ipAddresses = new ArrayList<>();
    public List<Ban> bans = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();

    public List<Room> rooms = new ArrayList<>();
    public Map<String, Integer> apiTokens = new LinkedHashMap<>();
    public Map<String, Integer> cookies = new LinkedHashMap<>();
    public Map<String, Integer> chatTokens = new LinkedHashMap<>();
    public Map<String, JsonObject> pushChannels = new LinkedHashMap<>();
    public Map<String, StoredFile> files = new LinkedHashMap<>();
    public List<Map<String, String>> logs = new ArrayList<>();
    public List<Map<String, String>> emails = new ArrayList<>();
    public List<JsonObject> invites = new ArrayList<>();
    public List<Map<String, String>> emailSignups = new ArrayList<>();
    public List<Map<String, String>> createdAccounts = new ArrayList<>();
    public int nextId = 5000;

    public static class Account {
        public int Id;
        public String Company;
        public boolean CanOperatorsJoinAndMonitorChats;
        public int MinimumAppVersion;
        public JsonObject Affiliate;
    }

    public static class Plan {
        public String PlanName;
        public int ChatsQuota;
        public int TranscriptHistoryDays;
        public boolean VisitorTrackingEnabled;
        public int AccountPlanStatus;
    }

    public static class Operator {
        public int Id;
        public String Login;
        public String Password;
        public String FirstName;
        public String LastName;
        public String Email;
        public List<String> Roles = new ArrayList<>();
        public boolean Available;
        public String AvatarUrl;
        public List<Schedule> Schedules = new ArrayList<>();

        public String name() {
            return FirstName + " " + LastName;
        }

        public boolean isAdmin() {
            return Roles.contains("Administrator");
        }
    }

    public static class Schedule {
        public int Id;
        public boolean Enabled;
        public int WidgetType;
        public String AvailableTimeZone;
        public int AvailableDays;
        public int AvailableStartMinutes;
        public int AvailableStopMinutes;
    }

    public static class Widget {
        public String Id;
        public String Name;
        public boolean FileTransferEnabled;
        public boolean LinkSummariesEnabled;
        public Map<String, String> Resources = new LinkedHashMap<>();
    }

    public static class Tab {
        public int Id;
        public String Name;
        public String Description;
        public int Status;
        public int AssignmentType;
        public List<String> WidgetAssignments = new ArrayList<>();
        public String Url;
    }

    public static class Visitor {
        public String Uid;
        public int Number;
        public int VisitCount;
        public String FirstName;
        public String LastName;
        public String Company;
        public String Email;
        public String Phone;
        public String IpAddress;
        public String City;
        public String Region;
        public String Country;
        public String CountryAbbreviation;
        public String Latitude;
        public String Longitude;
        public boolean Mobile;
        public boolean Contact;
        public String WidgetId;
        public long Created;
        public long LastSeen;

        public String name() {
            String name = ((FirstName == null ? "" : FirstName) + " " + (LastName == null ? "" : LastName)).trim();
            return name.isEmpty() ? "Visitor " + Number : name;
        }
    }

    public static class Session {
        public String Id;
        public String VisitorUid;
        public String WidgetId;
        public String Referer;
        public long Start;
        public long LastCheckin;
        public boolean Active;
        public List<Page> Pages = new ArrayList<>();
    }

    public static class Page {
        public String Url;
        public long Time;
    }

    public static class Transcript {
        public int Id;
        public int ChatType;
        public int Status;
        public String WidgetId;
        public String CustomerId;
        public String VisitorName;
        public String VisitorFirstName;
        public String VisitorLastName;
        public String VisitorEmail;
        public String VisitorPhoneNumber;
        public String VisitorCompany;
        public String VisitorIPAddress;
        public long DateCreatedTicks;
        public Integer Rating = -1;
        public String Feedback;
        public String InitialVisitorReferer;
        public String AcquisitionSource;
        public int OperatorId;
        public int ClosedReason;
        public String ClosedReasonString;
        public boolean Proactive;
        public List<Record> Records = new ArrayList<>();
    }

    public static class Record {
        public long DateCreatedJsTicks;
        public int Type;
        public String Message;
        public String Name;
        public String UserId;
        public String AvatarUrl;
        public String MessageId;
        public int Status;
        public boolean FromVisitor;
    }

    public static class Tag {
        public int TagId;
        public String Name;
    }

    public static class AppliedTag {
        public String Id;
        public int TagId;
        public int TagType;
        public String ContactUid;
        public int TranscriptId;
    }

    public static class CannedResponse {
        public int Id;
        public String Name;
        public String Content;
        public String Shortcut;
        public String WidgetId;
        public boolean Public;
        public int OwnerId;
    }

    public static class IpAddress {
        public int Id;
        public String Address;
        public boolean Banned;
    }

    public static class Ban {
        public int Id;
        public int ChatId;
        public int BannedIpId;
        public long DurationSeconds;
        public long ExpiresAt;
        public long CreateDate;
        public String Address;
        public String Notes;
        public String WidgetId;
        public boolean Banned;

        public boolean inForce(long now) {
            return Banned && (DurationSeconds == 0 || now < ExpiresAt);
        }
    }

    public static class Notification {
        public int Id;
        public String Title;
        public String Message;
        public List<Integer> DismissedBy = new ArrayList<>();
    }

    public static class Room {
        public String name;
        public String roomType;
        public long createDate;
        public Map<String, String> attributes = new LinkedHashMap<>();
        public List<Participant> participants = new ArrayList<>();
        public transient String id;
        public transient Transcript chat;
        public transient List<Record> records = new ArrayList<>();
        public transient Set<String> typing = new LinkedHashSet<>();

        public boolean isChat() {
            return chat != null;
        }

        public List<Record> records() {
            return chat != null ? chat.Records : records;
        }

        public String key() {
            return "room:purechat:" + (isChat() ? "chatid:" : "operatorids:") + id;
        }

        public Participant participant(String id) {
            return find(participants, participant -> id.equals(participant.id()));
        }
    }

    public static class Participant {
        public String name;
        public String participantType;
        public boolean visibleInRoom;
        public Map<String, String> attributes = new LinkedHashMap<>();

        public boolean isVisitor() {
            return "purechat:visitor".equals(participantType);
        }

        public String id() {
            return attributes.get(isVisitor() ? "contactId" : "userId");
        }
    }

    public static class StoredFile {
        public String Id;
        public String Name;
        public String ContentType;
        public long ByteCount;
        public String ChatId;
        public boolean Finalized;
        public transient byte[] Bytes;
    }

    public static State load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        State state = new Gson().fromJson(text, State.class);
        long now = System.currentTimeMillis();
        for (Visitor visitor : state.visitors) {
            visitor.Created = ago(now, visitor.Created);
            visitor.LastSeen = ago(now, visitor.LastSeen);
        }
        for (Session session : state.sessions) {
            session.Start = ago(now, session.Start);
            session.LastCheckin = ago(now, session.LastCheckin);
            for (Page page : session.Pages) {
                page.Time = ago(now, page.Time);
            }
        }
        for (Transcript transcript : state.transcripts) {
            transcript.DateCreatedTicks = ago(now, transcript.DateCreatedTicks);
            for (Record record : transcript.Records) {
                record.DateCreatedJsTicks = ago(now, record.DateCreatedJsTicks);
                if (record.MessageId == null) {
                    record.MessageId = Integer.toString(state.nextId++);
                }
            }
        }
        for (Ban ban : state.bans) {
            ban.CreateDate = ago(now, ban.CreateDate);
            ban.ExpiresAt = ban.CreateDate + ban.DurationSeconds * 1000;
        }
        for (Transcript transcript : state.transcripts) {
            if (transcript.ChatType == 0 && (transcript.Status == 0 || transcript.Status == 1)) {
                Room room = state.chatRoom(transcript);
                if (transcript.Status == 1) {
                    room.participants.add(state.participant(state.operator(transcript.OperatorId), true));
                }
                state.rooms.add(room);
            }
        }
        return state;
    }

    private static long ago(long now, long minutes) {
        return now - minutes * 60000L;
    }

    public int nextId() {
        return nextId++;
    }

    public static <T> T find(List<T> items, Predicate<T> test) {
        for (T item : items) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    public Operator operator(int id) {
        return find(operators, operator -> operator.Id == id);
    }

    public Operator operator(String id) {
        try {
            return operator(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public Widget widget(String id) {
        return find(widgets, widget -> widget.Id.equalsIgnoreCase(String.valueOf(id)));
    }

    public Visitor visitor(String uid) {
        return find(visitors, visitor -> visitor.Uid.equals(uid));
    }

    public Session activeSession(String visitorUid) {
        return find(sessions, session -> session.Active && session.VisitorUid.equals(visitorUid));
    }

    public Transcript transcript(String id) {
        return find(transcripts, transcript -> Integer.toString(transcript.Id).equals(id));
    }

    public Room room(String id) {
        return find(rooms, room -> room.id.equals(id));
    }

    public Tag tag(int tagId) {
        return find(tags, tag -> tag.TagId == tagId);
    }

    public IpAddress ipAddress(String address) {
        IpAddress ipAddress = find(ipAddresses, known -> known.Address.equals(address));
        if (ipAddress != null) {
            return ipAddress;
        }
        ipAddress = new IpAddress();
        ipAddress.Id = nextId();
        ipAddress.Address = address;
        ipAddresses.add(ipAddress);
        return ipAddress;
    }

    public boolean isBanned(String address, String widgetId) {
        IpAddress ipAddress = ipAddress(address);
        boolean entries = false;
        long now = System.currentTimeMillis();
        for (Ban ban : bans) {
            if (ban.Address.equals(address)) {
                entries = true;
                if (ban.inForce(now) && (widgetId == null || ban.WidgetId == null || ban.WidgetId.equalsIgnoreCase(widgetId))) {
                    return true;
                }
            }
        }
        return ipAddress.Banned && !entries;
    }

    public boolean isOnline(Operator operator, List<Integer> connectedIds) {
        if (connectedIds.contains(operator.Id)) {
            return true;
        }
        for (String key : pushChannels.keySet()) {
            if (key.endsWith("_" + operator.Id)) {
                return true;
            }
        }
        return false;
    }

    public int chatsThisPeriod() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        int count = 0;
        for (Transcript transcript : transcripts) {
            count += transcript.ChatType == 0 && transcript.DateCreatedTicks >= start.getTimeInMillis() ? 1 : 0;
        }
        return count;
    }

    public Room chatRoom(Transcript transcript) {
        Visitor visitor = visitor(transcript.CustomerId);
        Widget widget = widget(transcript.WidgetId);
        Room room = new Room();
        room.id = Integer.toString(transcript.Id);
        room.chat = transcript;
        room.roomType = "purechat:chat";
        room.createDate = transcript.DateCreatedTicks / 1000;
        room.attributes.put("chatId", room.id);
        room.attributes.put("visitorCustomerId", transcript.CustomerId);
        room.attributes.put("widgetId", transcript.WidgetId);
        room.attributes.put("widgetName", widget == null ? null : widget.Name);
        room.attributes.put("visitorReferer", transcript.InitialVisitorReferer);
        room.attributes.put("acquisitionSource", transcript.AcquisitionSource);
        room.attributes.put("visitorIPAddress", transcript.VisitorIPAddress);
        room.attributes.put("city", visitor.City);
        room.attributes.put("state", visitor.Region);
        room.attributes.put("country", visitor.Country);
        room.attributes.put("countryAbbreviation", visitor.CountryAbbreviation);
        room.attributes.put("latitude", visitor.Latitude);
        room.attributes.put("longitude", visitor.Longitude);
        nameRoom(room);
        Participant participant = new Participant();
        participant.name = transcript.VisitorName;
        participant.participantType = "purechat:visitor";
        participant.visibleInRoom = true;
        participant.attributes.put("contactId", transcript.CustomerId);
        room.participants.add(participant);
        return room;
    }

    public void nameRoom(Room room) {
        Transcript transcript = room.chat;
        room.name = transcript.VisitorName;
        room.attributes.put("visitorName", transcript.VisitorName);
        room.attributes.put("visitorFirstName", transcript.VisitorFirstName);
        room.attributes.put("visitorLastName", transcript.VisitorLastName);
        room.attributes.put("visitorEmail", transcript.VisitorEmail);
        room.attributes.put("visitorPhoneNumber", transcript.VisitorPhoneNumber);
        room.attributes.put("visitorCompany", transcript.VisitorCompany);
        Participant visitor = room.participant(transcript.CustomerId);
        if (visitor != null) {
            visitor.name = transcript.VisitorName;
        }
    }

    public Participant participant(Operator operator, boolean visible) {
        Participant participant = new Participant();
        participant.name = operator.name();
        participant.participantType = "purechat:operator";
        participant.visibleInRoom = visible;
        participant.attributes.put("userId", Integer.toString(operator.Id));
        participant.attributes.put("avatarUrl", operator.AvatarUrl);
        return participant;
    }
}
