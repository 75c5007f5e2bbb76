/*
 * Holds a link preview entry's url, its Unfurl data and a loaded flag.
 */
package com.dalveria.PureChat.api.models;

public class PCMessageUnfurl extends PCMessageGeneric {
    public String url = "";
    public Unfurl unfurl = new Unfurl();
    public boolean isLoaded = false;
}
