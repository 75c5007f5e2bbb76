/*
 * Message model that adds a name, a url and a list of message strings to the ids and timestamp
 * from PCMessageGeneric, with no logic of its own.
 */
package com.dalveria.PureChat.api.models;

import java.util.ArrayList;

public class PCMessageFull extends PCMessageGeneric {
    public String name = "";
    public String url = "";
    public ArrayList<String> messages = new ArrayList<>();
    public PCMessageFull() {

    }

}
