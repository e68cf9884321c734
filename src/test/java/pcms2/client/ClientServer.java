/*
 * start builds on the SiteFixture shell. It writes two existing runs and the component configs,
 * then creates, rewinds and starts the clock, and waits until RunCreationService is registered.
 * After that it picks two free ports, writes one client connection server config for each, and
 * returns only when both ports accept connections.
 */
package pcms2.client;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import pcms2.local.SiteFixture;
import pcms2.services.judging.RunCreationService;
import pcms2.services.site.ClockManagementService;
import pcms2.shell.TestShell;

/**
 * The site server of SiteFixture with Receiver (runs go to RunCatcher), MessageServer,
 * StandingsGenerator over the run directory, and two ClientConnectionServers on loopback:
 * {@link #url} requires client version 1.21, {@link #oldUrl} 1.20. Clock c1 runs at 20:00 of 5:00:00;
 * team 01 has a rejected and an accepted run on A.
 */
public final class ClientServer {
    public final TestShell sh;
    public final String url;
    public final String oldUrl;

    private ClientServer(TestShell sh, int port, int oldPort) {
        this.sh = sh;
        this.url = "http://127.0.0.1:" + port + "/";
        this.oldUrl = "http://127.0.0.1:" + oldPort + "/";
    }

    public static ClientServer start() throws Exception {
        TestShell sh = SiteFixture.start();
        String d = sh.dir.getAbsolutePath();
        // Team 01 on problem A: attempt 1 is a wrong answer at 300 s, and attempt 2 is accepted at
        // 600 s.
        sh.write("runs/c1.team01.A.1.xml", "<run session-id=\"c1.team01\" problem-id=\"problems.aplusb\""
            + " accepted=\"no\" outcome=\"wrong-answer\" time=\"300s\" attempt=\"1\" language-id=\"c\"/>");
        sh.write("runs/c1.team01.A.2.xml", "<run session-id=\"c1.team01\" problem-id=\"problems.aplusb\""
            + " accepted=\"yes\" time=\"600s\" attempt=\"2\" language-id=\"c\"/>");
        sh.write("config/run-catcher.xml", "<run-catcher class=\"pcms2.client.RunCatcher\" start=\"always\"/>");
        sh.write("config/receiver.xml", "<receiver attempts-file=\"" + d + "/attempts.txt\"/>");
        sh.write("config/message-server.xml", "<message-server messages-file=\"" + d + "/messages.txt\"/>");
        sh.write("config/etc-run-frontend.xml", "<etc-run-frontend contest-runs-live-for=\"100ms\"/>");
        sh.write("config/standings-generator.xml", "<standings-generator use-per-contest-run-retrieval=\"false\"/>");
        ClockManagementService clocks = sh.lookup(ClockManagementService.class);
        clocks.createClock("c1", 5 * 3600000L);
        // 20 minutes, 1,200,000 ms, into a contest of 18,000,000 ms (five hours).
        clocks.rewindClock("c1", 20 * 60000L, 5 * 3600000L);
        clocks.startClock("c1");
        TestShell.waitFor(() -> sh.framework.getServiceManager().isRegistred(null, RunCreationService.class), 10000);
        int port, oldPort;
        // Both sockets are held open together so the two ports differ; both are closed before the
        // configs naming them are written.
        try (ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
            port = s1.getLocalPort();
            oldPort = s2.getLocalPort();
        }
        // login data is kept by the client for 60 s, so it may believe a paused contest runs
        sh.write("config/client-connection-server.xml", ccs(port, "1.21")
            + "<provide-login-data site-name=\"site1\" recommended-refresh-period=\"60s\"/>"
            + "<provide-standings site-name=\"site1\" cache-for=\"0s\" recommended-refresh-period=\"500ms\"/>"
            + "<provide-messages site-name=\"site1\"/></client-connection-server>");
        // The old server gets only the opening element with version 1.20 and none of the provide
        // elements.
        sh.write("config/old-ccs.xml", ccs(oldPort, "1.20") + "</client-connection-server>");
        TestShell.waitFor(() -> listening(port) && listening(oldPort), 20000);
        return new ClientServer(sh, port, oldPort);
    }

    private static String ccs(int port, String version) {
        // Returns an unclosed opening tag; callers append any children and the closing tag.
        return "<client-connection-server port-number=\"" + port + "\" thread-count-limit=\"4\""
            + " server-name=\"contest\" require-client-version=\"" + version + "\" start=\"always\">";
    }

    private static boolean listening(int port) {
        // A successful connection means the server is accepting; the socket is closed at once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
