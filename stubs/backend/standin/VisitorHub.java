// Part of the stand-in for the app's backend (which can't be had here): the visitor hub that feeds the live visitor list.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;

public class VisitorHub {
    final State state;
    final List<VisitorConnection> connections = new CopyOnWriteArrayList<>();

    VisitorHub(State state) {
        this.state = state;
    }

    class VisitorConnection extends ChatHub.Connection {
        boolean joined;

        VisitorConnection() {
            super(state);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            connections.add(this);
        }

        @Override
        void invoked(String target, JsonArray arguments) {
            if ("joinRooms".equalsIgnoreCase(target)) {
                joined = true;
                send("accountRoomJoined", ChatHub.object("accountKey", Integer.toString(state.account.Id)));
            } else if ("AllData".equalsIgnoreCase(target)) {
                JsonArray sessions = new JsonArray();
                for (State.Session session : state.sessions) {
                    if (session.Active) {
                        sessions.add(sessionJson(session));
                    }
                }
                send("allData", sessions);
            }
        }

        @Override
        void closed() {
            connections.remove(this);
        }
    }

    void changed(State.Session session) {
        JsonArray batch = new JsonArray();
        batch.add(sessionJson(session));
        for (VisitorConnection connection : connections) {
            if (connection.joined) {
                connection.send("batchEvents", batch);
            }
        }
    }

    JsonObject sessionJson(State.Session session) {
        State.Visitor visitor = state.visitor(session.VisitorUid);
        State.Widget widget = state.widget(session.WidgetId);
        JsonObject location = ChatHub.object("la", visitor.Latitude, "lo", visitor.Longitude, "y", visitor.City,
                "s", visitor.Region, "c", visitor.Country, "a", visitor.CountryAbbreviation);
        JsonObject person = ChatHub.object("n", visitor.Number, "i", visitor.Uid, "a", visitor.IpAddress, "v", visitor.VisitCount,
                "f", visitor.FirstName, "l", visitor.LastName, "c", visitor.Company, "e", visitor.Email, "p", visitor.Phone,
                "m", location, "b", ChatHub.object("m", visitor.Mobile));
        String page = session.Pages.isEmpty() ? null : session.Pages.get(session.Pages.size() - 1).Url;
        return ChatHub.object("i", Integer.toString(state.nextId()), "a", Integer.toString(state.account.Id), "s", session.Id,
                "p", page, "r", session.Referer, "e", session.Active,
                "at", ChatHub.object("widgetId", session.WidgetId, "widgetName", widget == null ? null : widget.Name), "b", person);
    }
}
