/*
 * Holds an IP address record with an id and a banned flag, defaulting to an empty address, 0 and
 * false, and can be serialized.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;

public class IpAddress implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 762342345L;

    public String Address = "";
    public int Id = 0;
    public boolean Banned = false;

    public IpAddress() {

    }

    public void setAddress(String address) {
        this.Address = address;
    }
    public void setId(int id) {
        this.Id = id;
    }
    public void setBanned(boolean banned) {
        this.Banned = banned;
    }
}
