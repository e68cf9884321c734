package pcms2.services.client;

import pcms2.framework.Service;

/**
 * Traffic of the client: calls, bytes sent and received per method, the server and whether it is
 * connected.
 */
public interface ClientStatisticsService extends Service {
    void reportSent(String method, long bytes);
    void reportReceived(String method, long bytes);
    void reportCall(String method);
    void reportServer(String server);
    void reportConnected(boolean connected);

    long getSent(String method);
    long getReceived(String method);
    int getCallCount(String method);
    String[] getMethods();
    long getSent();
    long getReceived();
    String getServer();
    boolean isConnected();

    void addListener(StatisticsListener listener);

    public static interface StatisticsListener {
        /**
         * Runs on the reporting thread.
         */
        void statisticsChanged();
    }
}
