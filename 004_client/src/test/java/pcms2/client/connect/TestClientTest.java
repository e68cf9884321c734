package pcms2.client.connect;

import static org.junit.Assert.assertEquals;
import static pcms2.client.ClientDriver.*;

import java.awt.Component;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pcms2.client.ClientServer;
import pcms2.services.client.ClientStatisticsService;

/**
 * The diagnostic TestClient tab sends its requests as 01/12345 to the real server.
 */
public class TestClientTest {
    private static ClientServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (!java.awt.GraphicsEnvironment.isHeadless())
            server = ClientServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.sh.stop();
    }

    @Before
    public void display() {
        assumeDisplay();
    }

    @After
    public void close() throws Exception {
        finish();
    }

    @Test
    public void buttonsAndContinuousBoxesSendRequests() throws Exception {
        start(server.url, true);
        login("01", "12345");
        Component panel = tab("Test");
        ClientStatisticsService stats = (ClientStatisticsService)waitFor(() -> shell, 10000)
            .lookupService(null, ClientStatisticsService.class);
        int retrieved = stats.getCallCount("contest.retrieve");

        click((java.awt.Container)panel, "Login data");
        waitFor(() -> stats.getCallCount("contest.retrieve") > retrieved ? "" : null, 5000);
        click((java.awt.Container)panel, "Messages");
        waitFor(() -> stats.getCallCount("contest.messages") == 1 ? "" : null, 5000);
        click((java.awt.Container)panel, "Continious Standings");
        int standings = stats.getCallCount("contest.standings");
        waitFor(() -> stats.getCallCount("contest.standings") > standings + 5 ? "" : null, 10000);
        click((java.awt.Container)panel, "Continious Standings");
        assertEquals(1, stats.getCallCount("contest.messages"));
    }
}
