// Stand-in for the old ASP.NET SignalR Java client, which no registry serves.
package microsoft.aspnet.signalr.client.http.android;

public class AndroidPlatformComponent {
}
