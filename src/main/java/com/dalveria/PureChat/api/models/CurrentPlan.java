package com.dalveria.PureChat.api.models;

/**
 * CurrentPlan is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class CurrentPlan {
    /**
     * Holds AccountPlanStatus as the integer received.
     */
    public int AccountPlanStatus;
}
