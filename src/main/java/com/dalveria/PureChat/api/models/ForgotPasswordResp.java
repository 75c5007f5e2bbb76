/*
 * Result of a forgot-password request, starting as empty strings with Success false.
 */
package com.dalveria.PureChat.api.models;

public class ForgotPasswordResp {

    public ForgotPasswordResp() {
        email = "";
        Reason = "";
        Success = false;
    }

    public String email;
    public String Reason;
    public boolean Success;
}
