/*
 * Builds a headless client shell from a generated XML configuration holding a statistics component
 * and a connection component. It calls the login and messages services through that shell against
 * one loopback server shared by the class. Each test looks the services up by interface, calls
 * them, and then reads the statistics service to check per-method call counts, byte counts and the
 * connected flag. The second test points the connection at a port that nothing listens on.
 */
package pcms2.client.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcms2.client.ClientServer;
import pcms2.client.shell.ClientShell;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.MessengerService;

/**
 * ClientStatistics and ConnectionClient in the real ClientShell (no GUI) against the real
 * ClientConnectionServer on loopback.
 */
public class ConnectionClientTest {
    /**
     * Shared by both tests; started once before all of them and stopped once after.
     */
    private static ClientServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ClientServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.sh.stop();
    }

    /**
     * Writes the configuration to a uniquely named file in the server's directory; nanoTime keeps
     * repeated calls from overwriting each other. The count keys read below, such as
     * contest.login, join the server-name and the method names set here.
     */
    private static ClientShell client(String url) throws Exception {
        File file = new File(server.sh.dir, "client" + System.nanoTime() + ".xml");
        Files.write(file.toPath(), ("<client>"
            + "<component name=\"statistics\" class=\"pcms2.client.counter.ClientStatistics\"/>"
            + "<component name=\"connection\" class=\"pcms2.client.connect.ConnectionClient\""
            + " server-url=\"" + url + "\" server-name=\"contest\" login-method-name=\"login\""
            + " retrieve-method-name=\"retrieve\" submit-method-name=\"submit\" standings-method-name=\"standings\""
            + " messages-method-name=\"messages\" confirm-method-name=\"confirm\"/></client>").getBytes("UTF-8"));
        return new ClientShell(file.getPath());
    }

    @Test
    public void callsAreCountedPerMethodAndARefusedMessagesCallIsAnAuthorizationFailure() throws Exception {
        ClientShell client = client(server.url);
        ClientStatisticsService stats = (ClientStatisticsService)client.lookupService(null, ClientStatisticsService.class);
        LoginService login = (LoginService)client.lookupService(null, LoginService.class);
        assertFalse(stats.isConnected());

        assertTrue(login.login(new LoginPassword("01", "12345")));
        // A refused password returns false rather than throwing, and it still counts as a second
        // call.
        assertFalse(login.login(new LoginPassword("01", "wrong")));
        assertEquals(2, stats.getCallCount("contest.login"));
        assertTrue(stats.getSent("contest.login") > 0 && stats.getReceived("contest.login") > 0);
        // Total sent equals contest.login's sent bytes because the two login calls are the only
        // calls made so far on this fresh shell.
        assertEquals(stats.getSent("contest.login"), stats.getSent());
        assertTrue(stats.isConnected());
        assertEquals(server.url, stats.getServer());

        // site2 (login 02) is not allowed messages: the server's fault is an authorization failure
        try {
            ((MessengerService)client.lookupService(null, MessengerService.class)).getMessages(new LoginPassword("02", "23456"));
            fail();
        } catch (AuthorizationFailedException e) {
        }
        // The refused messages call is counted too, and the connection stays reported as connected
        // because the server did answer.
        assertEquals(1, stats.getCallCount("contest.messages"));
        assertTrue(stats.isConnected());
    }

    @Test
    public void aServerThatIsNotThereIsReportedDisconnected() throws Exception {
        // Binding port 0 picks a free port; closing the socket at once leaves no listener there,
        // so the client's connection attempt fails.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ClientShell client = client("http://127.0.0.1:" + port + "/");
        ClientStatisticsService stats = (ClientStatisticsService)client.lookupService(null, ClientStatisticsService.class);
        // Forces the flag to true first, so the assert below proves that the failed call reset it.
        stats.reportConnected(true);
        try {
            ((LoginService)client.lookupService(null, LoginService.class)).login(new LoginPassword("01", "12345"));
            fail();
        } catch (RemoteException e) {
        }
        assertFalse(stats.isConnected());
        // The failed attempt is still counted once.
        assertEquals(1, stats.getCallCount("contest.login"));
    }
}
