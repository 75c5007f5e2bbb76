/*
 * Serializable record of one operator's chat total and positive and negative rating counts, filled
 * through setters.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, the runtime derives one from the class structure, so changing
 * the fields changes the stream identity.
 */
public class OperatorChatStats implements Serializable {

    public int UserId;
    public int NegativeRatings;
    public int PositiveRatings;
    public int TotalChats;
    public String Name;

    public OperatorChatStats() {

    }

    public void setUserId(int UserId) {
        this.UserId = UserId;
    }
    public void setNegativeRatings(int NegativeRatings) {
        this.NegativeRatings = NegativeRatings;
    }
    public void setPositiveRatings(int PositiveRatings) {
        this.PositiveRatings = PositiveRatings;
    }
    public void setTotalChats(int TotalChats) {
        this.TotalChats = TotalChats;
    }
    public void setName(String Name) {
        this.Name = Name;
    }
}
