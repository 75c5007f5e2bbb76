/*
 * Models a chat visitor, built from one of five sources: a Gson map with single-letter keys, a
 * number and visit count, those plus names, a ChatDetails, or a Room. getVisitCountText and
 * getFullName turn the stored fields into display text. getInActiveChat asks the PcClient
 * singleton instead of reading the InActiveChat field. getWidgetId and getFlagName read through to
 * the attached Widget and GeolocationData.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.api.PcClient;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Visitor implements Serializable {

    public int VisitorNumber;
    public String VisitorUID;
    public String IPAddress;
    public int VisitCount;
    public String FirstName;
    public String LastName;
    public String Company;
    public String Email;
    public String Phone;
    public Boolean InActiveChat;

    /**
     * The initializer runs in every constructor, including the ones reached through this(...), so
     * Tags is never null on a new Visitor.
     */
    public Collection<PCTag> Tags = new ArrayList<>();

    public Widget PCWidget;
    public GeolocationData GeolocationData;
    public Browser Browser;

    public Visitor () {

    }

    public Visitor (Object object) {
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) object;
        if(map == null) {
            return;
        }
        // Gson parses untyped JSON numbers as Double, so the value is unboxed to double and then
        // narrowed to int. The "n" and "v" keys must be present, because a null cannot be unboxed.
        this.VisitorNumber = (int) ((double) map.get("n"));
        this.VisitorUID = (String) map.get("i");
        this.IPAddress  = (String) map.get("a");
        this.VisitCount = (int) ((double) map.get("v"));
        this.FirstName  = (String) map.get("f");
        this.LastName   = (String) map.get("l");
        this.Company    = (String) map.get("c");
        this.Email      = (String) map.get("e");
        this.Phone      = (String) map.get("p");
        // getInActiveChat does not read this field; it asks PcClient directly.
        this.InActiveChat = false;

        this.GeolocationData = new GeolocationData(map.get("m"));
        this.Browser = new Browser(map.get("b"));
    }

    public Visitor(int number, int visitCount) {
        // Passing null names makes getFullName fall back to "Visitor <number>".
        this(number, visitCount, null, null);
    }

    public Visitor(int number, int visitCount, String firstName, String lastName) {
        this.VisitorNumber = number;
        this.VisitCount = visitCount;
        this.FirstName = firstName;
        this.LastName = lastName;
    }

    /**
     * VisitorNumber and VisitCount stay 0 here. chatDetails.IPAddress must be non-null, since its
     * Address is read. The Widget is new and carries only a name and a widgetId.
     */
    public Visitor(ChatDetails chatDetails) {
        this.VisitorUID = chatDetails.CustomerId;
        this.IPAddress = chatDetails.IPAddress.Address;
        this.FirstName = chatDetails.VisitorFirstName;
        this.LastName = chatDetails.VisitorLastName;
        this.Company = chatDetails.VisitorCompany;
        this.Email = chatDetails.VisitorEmail;
        this.Phone = chatDetails.VisitorPhoneNumber;

        this.GeolocationData = chatDetails.GeolocationData;

        this.PCWidget = new Widget();
        this.PCWidget.name = chatDetails.WidgetName;
        this.PCWidget.widgetId = chatDetails.WidgetId;
    }

    /**
     * Mirrors the ChatDetails constructor, but the room holds the IP address as a plain string.
     */
    public Visitor(Room currentRoom) {
        this.VisitorUID = currentRoom.visitorCustomerId;
        this.IPAddress = currentRoom.visitorIPAddress;
        this.FirstName = currentRoom.visitorFirstName;
        this.LastName = currentRoom.visitorLastName;
        this.Company = currentRoom.visitorCompany;
        this.Email = currentRoom.visitorEmail;
        this.Phone = currentRoom.visitorPhone;

        this.GeolocationData = currentRoom.GeolocationData;

        this.PCWidget = new Widget();
        this.PCWidget.name = currentRoom.widgetName;
        this.PCWidget.widgetId = currentRoom.widgetId;
    }

    // Setters
    public void setVisitorNumber (int number) {
        this.VisitorNumber = number;
    }
    public void setVisitorUID (String uid) { this.VisitorUID = uid; }
    public void setIPAddress (String ipAddress) {
        this.IPAddress = ipAddress;
    }
    public void setVisitCount (int visitCount) {
        this.VisitCount = visitCount;
    }
    public void setFirstName (String firstName) {
        this.FirstName = firstName;
    }
    public void setLastName (String lastName) {
        this.LastName = lastName;
    }
    public void setCompany (String company) {
        this.Company = company;
    }
    public void setEmail (String email) {
        this.Email = email;
    }
    public void setPhone (String phone) {
        this.Phone = phone;
    }
    public void setInActiveChat (Boolean inActiveChat) {
        this.InActiveChat = inActiveChat;
    }

    // Getters
    public String getVisitCountText() {
        String outputString = "";
        // The suffix comes from the last digit, with 11 to 13 excepted through the last two
        // digits. For example, 21 gives "21st Visit", 112 has last digit 2 but last two digits 12
        // and so gives "112th Visit", and 0 gives "0th Visit".
        int lastDigit = this.VisitCount % 10;
        int lastTwoDigits = this.VisitCount % 100;
        if (lastDigit == 1 && lastTwoDigits != 11) {
            outputString = this.VisitCount+"st Visit";
        }else if (lastDigit == 2 && lastTwoDigits != 12) {
            outputString = this.VisitCount+"nd Visit";
        }else if (lastDigit == 3 && lastTwoDigits != 13) {
            outputString = this.VisitCount+"rd Visit";
        }else {
            outputString = this.VisitCount+"th Visit";
        }
        return outputString;
    }
    public String getFullName() {

        String fullName;

        // Null and empty names count the same. When both are blank, number 7 gives "Visitor 7". A
        // lone last name is returned as is; otherwise the first name is used, followed by a space
        // and the last name when one is present.
        if((this.FirstName == null || this.FirstName.isEmpty()) &&
                (this.LastName == null || this.LastName.isEmpty())) {
            fullName = "Visitor " + this.VisitorNumber;
        }else if(this.FirstName == null || this.FirstName.isEmpty()){
            fullName = this.LastName;
        } else {
            fullName = this.FirstName;
            if(this.LastName != null && !this.LastName.isEmpty()) fullName += " " + this.LastName;
        }
        
        return fullName;
    }

    public Boolean getInActiveChat() {
        // The answer comes from checking VisitorUID against the current user's rooms, so values
        // passed to setInActiveChat have no effect here.
        return (PcClient.getInstance().isUserInRooms(this.VisitorUID));
    }

    public String getFlagName () {
        // GeolocationData must be non-null; the number-and-visit-count constructors leave it
        // unset.
        return this.GeolocationData.getFlagName();
    }

    public String getWidgetId() {
        // Returns an empty string rather than null when there is no widget or it has no id.
        if(PCWidget != null && PCWidget.widgetId != null) {
            return PCWidget.widgetId;
        }
        return "";
    }
}
