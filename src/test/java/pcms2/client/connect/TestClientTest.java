/*
 * Drives the diagnostic Test tab after a GUI login and watches the per-method counts of the
 * statistics service to confirm that each button reaches the server.
 */
package pcms2.client.connect;

import static org.junit.Assert.assertEquals;
import static pcms2.client.ClientDriver.*;

import java.awt.Component;

import org.junit.Test;

import pcms2.client.ClientTestBase;
import pcms2.services.client.ClientStatisticsService;

/**
 * The diagnostic TestClient tab sends its requests as 01/12345 to the real server.
 */
public class TestClientTest extends ClientTestBase {

    @Test
    public void buttonsAndContinuousBoxesSendRequests() throws Exception {
        start(server.url, true);
        login("01", "12345");
        Component panel = tab("Test");
        ClientStatisticsService stats = (ClientStatisticsService)waitFor(() -> shell, 10000)
            .lookupService(null, ClientStatisticsService.class);
        // Baseline taken after login, so the wait below checks for a rise rather than an absolute
        // count.
        int retrieved = stats.getCallCount("contest.retrieve");

        click((java.awt.Container)panel, "Login data");
        waitFor(() -> stats.getCallCount("contest.retrieve") > retrieved ? "" : null, 5000);
        click((java.awt.Container)panel, "Messages");
        waitFor(() -> stats.getCallCount("contest.messages") == 1 ? "" : null, 5000);
        // The first click starts repeated standings requests; waiting for more than five new calls
        // proves that they repeat, and the second click turns them off again.
        click((java.awt.Container)panel, "Continious Standings");
        int standings = stats.getCallCount("contest.standings");
        waitFor(() -> stats.getCallCount("contest.standings") > standings + 5 ? "" : null, 10000);
        click((java.awt.Container)panel, "Continious Standings");
        // Messages stayed at one call, so the continuous standings box sent no messages requests.
        assertEquals(1, stats.getCallCount("contest.messages"));
    }
}
