// Stand-in for the old ASP.NET SignalR Java client, which no registry serves.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    public static void loadPlatformComponent(AndroidPlatformComponent component) {
    }
}
