/*
 * Package-private base for the message models. It holds the message ids, which default to "0", and
 * an epoch-millisecond timestamp. It formats that timestamp as a short date or time in the
 * device's default zone.
 */
package com.dalveria.PureChat.api.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;

abstract class PCMessageGeneric {

    public String messageId = "0";
    public String id = "0";
    public long timestamp = 0;

    public PCMessageGeneric() {

    }

    public String echoShortDate() {
        // M/dd/yyyy leaves the month unpadded but pads the day to two digits. A timestamp of 0
        // formats as the epoch in the local zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/dd/yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.timestamp);
        return simpleDateFormat.format(cal.getTime());
    }

    public String echoShortTime() {
        // h:mm a gives a 12-hour time with an unpadded hour and an AM/PM marker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.timestamp);
        return simpleDateFormat.format(cal.getTime());
    }


}
