/*
 * Holds app-wide constants: a table of time zone choices and a device type number. Each timezones
 * row is a pair. The first entry is a display label that starts with its UTC offset. The second is
 * a zone identifier string. Rows run from the most negative offset, UTC-12:00, to the most
 * positive, UTC+13:00.
 */
package com.dalveria.PureChat;

public class PcConsts {

    /**
     * Index 0 of a row is meant for display and index 1 is the identifier that goes with it.
     * Several rows share an offset, such as the three at UTC+08:00, so the offset alone does not
     * identify a row. Code that reads this table must use the row or its identifier, not the
     * offset text.
     */
    public static final String[][] timezones = {
            {"(UTC-12:00) International Date Line West", "Dateline Standard Time"},
            {"(UTC-11:00) Coordinated Universal Time-11", "UTC-11"},
            {"(UTC-10:00) Hawaii", "Hawaiian Standard Time"},
            {"(UTC-09:00) Alaska", "Alaskan Standard Time"},
            {"(UTC-08:00) Pacific Time (US & Canada)", "Pacific Standard Time"},
            {"(UTC-07:00) Arizona", "US Mountain Standard Time"},
            {"(UTC-07:00) Mountain Time (US & Canada)", "Mountain Standard Time"},
            {"(UTC-06:00) Central Time (US & Canada)", "Central Standard Time"},
            {"(UTC-06:00) Guadalajara, Mexico City, Monterrey", "Central Standard Time (Mexico)"},
            {"(UTC-05:00) Bogota, Lima, Quito", "SA Pacific Standard Time"},
            {"(UTC-05:00) Eastern Time (US & Canada)", "Eastern Standard Time"},
            {"(UTC-04:00) Atlantic Time (Canada)", "Atlantic Standard Time"},
            {"(UTC-03:30) Newfoundland", "Newfoundland Standard Time"},
            {"(UTC-03:00) Brasilia", "E. South America Standard Time"},
            {"(UTC-03:00) City of Buenos Aires", "Argentina Standard Time"},
            {"(UTC-02:00) Coordinated Universal Time-02", "UTC-02"},
            {"(UTC-01:00) Azores", "Azores Standard Time"},
            {"(UTC) Coordinated Universal Time", "UTC"},
            {"(UTC+00:00) Dublin, Edinburgh, Lisbon, London", "GMT Standard Time"},
            {"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "W. Europe Standard Time"},
            {"(UTC+01:00) Brussels, Copenhagen, Madrid, Paris", "Romance Standard Time"},
            {"(UTC+02:00) Athens, Bucharest", "GTB Standard Time"},
            {"(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "FLE Standard Time"},
            {"(UTC+02:00) Jerusalem", "Israel Standard Time"},
            {"(UTC+03:00) Moscow, St. Petersburg", "Russian Standard Time"},
            {"(UTC+03:30) Tehran", "Iran Standard Time"},
            {"(UTC+04:00) Abu Dhabi, Muscat", "Arabian Standard Time"},
            {"(UTC+05:00) Islamabad, Karachi", "Pakistan Standard Time"},
            {"(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi", "India Standard Time"},
            {"(UTC+06:00) Dhaka", "Bangladesh Standard Time"},
            {"(UTC+07:00) Bangkok, Hanoi, Jakarta", "SE Asia Standard Time"},
            {"(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "China Standard Time"},
            {"(UTC+08:00) Kuala Lumpur, Singapore", "Singapore Standard Time"},
            {"(UTC+08:00) Perth", "W. Australia Standard Time"},
            {"(UTC+09:00) Osaka, Sapporo, Tokyo", "Tokyo Standard Time"},
            {"(UTC+09:30) Adelaide", "Cen. Australia Standard Time"},
            {"(UTC+10:00) Brisbane", "E. Australia Standard Time"},
            {"(UTC+10:00) Canberra, Melbourne, Sydney", "AUS Eastern Standard Time"},
            {"(UTC+11:00) Solomon Is., New Caledonia", "Central Pacific Standard Time"},
            {"(UTC+12:00) Auckland, Wellington", "New Zealand Standard Time"},
            {"(UTC+13:00) Nuku'alofa", "Tonga Standard Time"}
    };

    /**
     * HistoryTranscriptFragment compares DEVICE_TYPE with 3 and hides its map only on a match.
     * With the value 2 set here, the map stays visible. Changing this number changes that
     * behaviour on every details page.
     */
    public static class DeviceType {
        public static final int DEVICE_TYPE = 2;
    }
}
