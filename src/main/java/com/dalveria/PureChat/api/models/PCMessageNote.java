/*
 * Holds a timeline note's person name, action code and optional text lines.
 */
package com.dalveria.PureChat.api.models;

import java.util.ArrayList;

public class PCMessageNote extends PCMessageGeneric {
    public String name = "";
    public int action = 0;
    public ArrayList<String> messages = new ArrayList<String>();
}
