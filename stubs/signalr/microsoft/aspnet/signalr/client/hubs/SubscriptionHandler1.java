// Stand-in for the old ASP.NET SignalR Java client, which no registry serves.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E1> {
    void run(E1 p1);
}
