/*
 * Serializable holder for account session data: email, company, plan details, the monitoring
 * permission and role names.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;
import java.util.Collection;

public class Session implements Serializable  {
	public String UserEmail;
    public String Company;
    public GetPlanDto PlanInfo;
    public CurrentPlan CurrentAccountPlan;
    public Boolean CanOperatorsJoinAndMonitorChats;
    public Collection<String> Roles;
        
    public Session() { }
}
