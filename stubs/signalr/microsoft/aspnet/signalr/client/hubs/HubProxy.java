// Stand-in for the old ASP.NET SignalR Java client, which no registry serves.
package microsoft.aspnet.signalr.client.hubs;

public interface HubProxy {
    void invoke(String method, Object... args);
}
