/*
 * Handles a SignalR hub subscription callback by logging two info lines under the Hub tag and
 * ignoring the result.
 */
package com.dalveria.PureChat.ui;

import android.util.Log;

import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

public class AccountRoomJoinedHandler implements SubscriptionHandler1<Object> {
    @Override
    public void run(Object result) {
        Log.i("Hub", "Call all data");
        Log.i("Hub", "Gimme that");
    }
}
