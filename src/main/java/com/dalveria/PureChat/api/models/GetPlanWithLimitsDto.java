package com.dalveria.PureChat.api.models;

/**
 * GetPlanWithLimitsDto is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class GetPlanWithLimitsDto extends GetPlanDto {
    /**
     * Adds ChatsThisPeriod to the plan fields of GetPlanDto.
     */
    public int ChatsThisPeriod;
}
