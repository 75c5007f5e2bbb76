/*
 * Serializable location for a chat or visitor, with coordinates, city, state, country and country
 * code kept as strings. The two constructors read the same fields from a Gson map under different
 * key sets. getFormattedString builds a comma-separated place label, getFlagName builds a
 * resource-style flag name from the country, and setupMap puts a fixed marker at the coordinates
 * on a GoogleMap.
 */
package com.dalveria.PureChat.api.models;

import android.text.TextUtils;

import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.view.Utilities;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * GeolocationData is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class GeolocationData implements Serializable {
    public String Id;
    public String Latitude;
    public String Longitude;
    public String City;
    public String State;
    public String Country;
    public String ChatId;
    public String CountryAbbreviation;

    private static final long serialVersionUID = 651846512L;

    /**
     * Overload resolution picks this constructor only when the argument's static type is
     * LinkedTreeMap; it reads the long keys such as "latitude". A null map leaves all fields null.
     */
    public GeolocationData(LinkedTreeMap<String, Object> visitor) {

        if (null == visitor)
            return;

        this.Latitude = (String)visitor.get("latitude");
        this.Longitude = (String)visitor.get("longitude");
        this.City = (String)visitor.get("city");
        this.State = (String)visitor.get("state");
        this.Country = (String)visitor.get("country");
        this.CountryAbbreviation = (String)visitor.get("countryAbbreviation");
    }

    /**
     * Chosen when the argument's static type is Object; it casts and reads the short keys "la",
     * "lo", "y", "s", "c" and "a". For example, a value taken straight from another Gson map lands
     * here, not in the long-key constructor.
     */
    public GeolocationData(Object map) {

        LinkedTreeMap<String, Object> visitor = (LinkedTreeMap<String, Object>)map;
        if (null == visitor)
            return;

        this.Latitude = (String)visitor.get("la");
        this.Longitude = (String)visitor.get("lo");
        this.City = (String)visitor.get("y");
        this.State = (String)visitor.get("s");
        this.Country = (String)visitor.get("c");
        this.CountryAbbreviation = (String)visitor.get("a");
    }

    public void setId(String id) {
        Id = id;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setState(String state) {
        State = state;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public void setCountryAbbreviation(String countryAbbreviation) {
        CountryAbbreviation = countryAbbreviation;
    }

    public void setChatId(String chatId) {
        ChatId = chatId;
    }

    /**
     * City and State pass through Utilities.capitalizeString. The country abbreviation is used in
     * place of the country name whenever it is present, and empty fields are skipped. For example,
     * with only City and Country set, the result is those two joined by ", ". With nothing set,
     * the result is "".
     */
    public String getFormattedString() {
        String formattedString = "";
        ArrayList<String> fields = new ArrayList<String>();
        if (!TextUtils.isEmpty(City))
            fields.add(Utilities.capitalizeString(City));

        if (!TextUtils.isEmpty(State))
            fields.add(Utilities.capitalizeString(State));

        if (!TextUtils.isEmpty(CountryAbbreviation))
            fields.add(CountryAbbreviation);
        else if (!TextUtils.isEmpty(Country))
            fields.add(Utilities.capitalizeString(Country));

        if (fields.size() == 0)
            return formattedString;

        return Utilities.joinWithSeparator(", ", fields.toArray(new String[fields.size()]));
    }

    /**
     * Returns false without touching the map when PcConsts.DeviceType.DEVICE_TYPE is 3, when
     * location or either coordinate is missing, or when a coordinate fails to parse as a double.
     * Otherwise it turns off scroll and rotate gestures, adds one non-draggable marker, and
     * centers the camera on the point without changing the zoom, then returns true.
     */
    public static boolean setupMap(GoogleMap map, GeolocationData location) {

        if (PcConsts.DeviceType.DEVICE_TYPE == 3) return false;

        if (location != null && !TextUtils.isEmpty(location.Latitude) && !TextUtils.isEmpty(location.Longitude)) {
            LatLng pos;
            try {
                pos = new LatLng(Double.parseDouble(location.Latitude), Double.parseDouble(location.Longitude));
            } catch (NumberFormatException e) {
                return false;
            }

            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);

            MarkerOptions marker = new MarkerOptions()
                    .position(pos)
                    .draggable(false);
            map.addMarker(marker);

            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLng(pos);
            map.moveCamera(cameraUpdate);
            return true;
        }
        return false;
    }

    /**
     * The country is lower-cased, spaces become "_", and "(", ")" and "'" are removed. For
     * example, "Korea (South)" gives "flag_korea_south" and "Cote d'Ivoire" gives
     * "flag_cote_divoire". A null Country gives just "flag_".
     */
    public String getFlagName() {

        String flagName = "flag_";
        try {
            if (Country != null) {
                flagName += Country.toLowerCase();
                flagName = flagName.replace(" ", "_");
                flagName = flagName.replace("(", "");
                flagName = flagName.replace(")", "");
                flagName = flagName.replace("'", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flagName;
    }
}
