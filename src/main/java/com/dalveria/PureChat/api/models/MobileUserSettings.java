/*
 * Groups a user's mobile settings into an SMS notification block and an array of availability
 * settings, as plain public fields with no logic.
 */
package com.dalveria.PureChat.api.models;

public class MobileUserSettings {

    /**
     * Being static, the nested SmsNotification can be created and filled without an enclosing
     * MobileUserSettings.
     */
    public static class SmsNotification {
        public boolean PhoneNumberVerified;
        public boolean NotifyForBasic;
        public boolean NotifyForPersonal;
        public boolean NotifyIfUnavailable;
        public boolean NotifyMissedChats;
        public boolean NotifyMissedChatsPersonal;

        public String PhoneNumber;
        public String PhoneNumberVerificationKey;
        public int WaitTimeBasicSeconds;
        public int WaitTimePersonalSeconds;
        public int Id;
    }

    public SmsNotification SmsNotification;
    public AvailabilitySettings[] AvailabilitySettings;
}
