/*
 * Holds a process-wide cache of canned responses in a public and a private list, plus the combined
 * list sCannedResponses that rebuildAll refills after every change. Gson fills the public fields
 * from server JSON. The transient local id and privacy flag are set by add or parse from one
 * shared counter. refreshCannedResponses swaps in freshly parsed lists and stamps the fetch time,
 * which shouldFetch checks against a 15-minute interval. reset empties everything so the next
 * shouldFetch answers true.
 */
package com.dalveria.PureChat.util;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CannedResponse {
    /**
     * 15 * 60 * 1000 = 900,000 ms, or 15 minutes.
     */
    private static final long FETCH_INTERVAL_MS = 15 * 60 * 1000;

    public int Id;
    public String Name;
    public String Content;
    public String Shortcut;
    public String WidgetId;
    /**
     * Transient, so Gson neither reads nor writes these two fields. They are assigned only by add,
     * switchPrivacy or parse.
     */
    private transient int mLocalId;
    private transient boolean mPublic;

    private static ArrayList<CannedResponse> sPublic = new ArrayList<CannedResponse>();
    private static ArrayList<CannedResponse> sPrivate = new ArrayList<CannedResponse>();
    /**
     * Final and refilled in place, so anyone holding this reference sees each rebuild. sPublic and
     * sPrivate, by contrast, may be replaced by new lists.
     */
    public static final ArrayList<CannedResponse> sCannedResponses = new ArrayList<CannedResponse>();
    public static boolean sIsAdmin;
    private static int sNextLocalId = 1;
    private static long sFetchTime;

    public int getLocalId() {
        return mLocalId;
    }

    public boolean isPublic() {
        return mPublic;
    }

    @Override
    public String toString() {
        return Content;
    }

    /**
     * Linear scan over the combined list. An unknown local id gives a new empty response (Id 0,
     * null strings), never null.
     */
    public static CannedResponse get(int localId) {
        for (CannedResponse response : sCannedResponses) {
            if (response.mLocalId == localId) {
                return response;
            }
        }
        return new CannedResponse();
    }

    public static ArrayList<CannedResponse> getPublic() {
        return sPublic;
    }

    public static ArrayList<CannedResponse> getPrivate() {
        return sPrivate;
    }

    public static ArrayList<CannedResponse> getAll() {
        return sCannedResponses;
    }

    /**
     * The position indexes the combined list, where public entries come first. With 3 public and 2
     * private responses, positions 0 to 2 are public and 3 to 4 are private.
     */
    public static boolean isPublic(int position) {
        return sCannedResponses.get(position).isPublic();
    }

    /**
     * Takes the next local id: if the counter is 5, the response gets 5 and the counter moves to
     * 6.
     */
    public static void add(CannedResponse response, boolean makePublic) {
        response.mLocalId = sNextLocalId++;
        response.mPublic = makePublic;
        (makePublic ? sPublic : sPrivate).add(response);
        rebuildAll();
    }

    public static void switchPrivacy(CannedResponse response, boolean makePublic) {
        (response.mPublic ? sPublic : sPrivate).remove(response);
        response.mPublic = makePublic;
        (makePublic ? sPublic : sPrivate).add(response);
        rebuildAll();
    }

    public static void deleteByServerId(int id) {
        // Iterates over a copy of the combined list and removes every entry carrying this server
        // Id, duplicates included. The combined list is then rebuilt.
        for (CannedResponse response : new ArrayList<CannedResponse>(sCannedResponses)) {
            if (response.Id == id) {
                (response.mPublic ? sPublic : sPrivate).remove(response);
            }
        }
        rebuildAll();
    }

    public static void refreshCannedResponses(JSONObject json) throws JSONException {
        // Both arrays and IsAdmin are read before any static field changes, so a missing key
        // throws JSONException and leaves the previous cache in place.
        ArrayList<CannedResponse> publicResponses = parse(json.getJSONArray("Public"), true);
        ArrayList<CannedResponse> privateResponses = parse(json.getJSONArray("Private"), false);
        sIsAdmin = json.getBoolean("IsAdmin");
        sPublic = publicResponses;
        sPrivate = privateResponses;
        rebuildAll();
        sFetchTime = System.currentTimeMillis();
    }

    public static boolean shouldFetch() {
        // Zero means never fetched or just reset. Otherwise, fetched at time t, this answers true
        // from t + 900,001 ms on.
        return sFetchTime == 0 || System.currentTimeMillis() - sFetchTime > FETCH_INTERVAL_MS;
    }

    public static void reset() {
        sPublic = new ArrayList<CannedResponse>();
        sPrivate = new ArrayList<CannedResponse>();
        sIsAdmin = false;
        sFetchTime = 0;
        rebuildAll();
    }

    /**
     * Each parsed element gets a fresh local id and the given privacy. An empty array yields an
     * empty list.
     */
    private static ArrayList<CannedResponse> parse(JSONArray array, boolean isPublic) throws JSONException {
        Gson gson = new Gson();
        ArrayList<CannedResponse> result = new ArrayList<CannedResponse>();
        for (int i = 0; i < array.length(); i++) {
            CannedResponse response = gson.fromJson(array.getJSONObject(i).toString(), CannedResponse.class);
            response.mLocalId = sNextLocalId++;
            response.mPublic = isPublic;
            result.add(response);
        }
        return result;
    }

    private static void rebuildAll() {
        // Public entries are added before private ones, which isPublic(int) relies on.
        sCannedResponses.clear();
        sCannedResponses.addAll(sPublic);
        sCannedResponses.addAll(sPrivate);
    }
}
