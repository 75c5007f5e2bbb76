package com.dalveria.PureChat.api.models;

/**
 * GetPlanDto is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class GetPlanDto {
    /**
     * VisitorTrackingEnabled is boxed, so it can stay null.
     */
    public Boolean VisitorTrackingEnabled;
    public String PlanName;
    public int ChatsQuota;
    public int TranscriptHistoryDays;
}
