/*
 * Serializable tab description. Its numeric fields are Doubles, and widget assignments are kept as
 * strings.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;
import java.util.ArrayList;

public class TabDetails implements Serializable {
    public Double Id;
    public String Name;
    public String Description;
    public Double Status;
    public Double AssignmentType;
    public ArrayList<String> WidgetAssignments;
    public String Url;
}
