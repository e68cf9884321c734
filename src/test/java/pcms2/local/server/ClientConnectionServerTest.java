/*
 * Starts a site with a message server, a receiver backed by RecordingRunCreation, and run and
 * standings components, then a client connection server on a free port, and drives it over XML-RPC
 * as a team client would. Every request goes through call, which prefixes the handler name
 * "contest" set by server-name. Objects travel as byte arrays made by Communicator.toByteArray and
 * read back with fromByteArray. The test covers login with client versions, retrieving login data,
 * submitting, standings, messages and confirming, and refusal of a team from site2.
 */
package pcms2.local.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.After;
import org.junit.Test;

import pcms2.local.SiteFixture;
import pcms2.local.receiver.RecordingRunCreation;
import pcms2.services.client.ClientStandingsGeneratorService.StandingsEx;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.SubmitService;
import pcms2.services.judging.RunCreationService;
import pcms2.services.site.ClockManagementService;
import pcms2.services.site.PostMessageService;
import pcms2.services.vfs.VirtualFileSource;
import pcms2.shell.TestShell;

public class ClientConnectionServerTest {
    /**
     * Credentials of team01 on site1.
     */
    private static final LoginPassword TEAM01 = new LoginPassword("01", "12345");

    private TestShell sh;

    /**
     * Created once the server is configured, and used by call.
     */
    private XmlRpcClient client;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    @Test
    public void teamsLoginRetrieveSubmitAndGetStandingsAndMessagesOverXmlRpc() throws Exception {
        sh = SiteFixture.start();
        int port;
        // The system picks a free port, and the socket is closed so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        sh.write("config/message-server.xml", "<message-server messages-file=\""
            + sh.file("data/messages.txt").getAbsolutePath() + "\"/>");
        sh.write("config/recording-run-creation.xml",
            "<recording-run-creation class=\"pcms2.local.receiver.RecordingRunCreation\" start=\"always\"/>");
        sh.write("config/receiver.xml", "<receiver attempts-file=\""
            + sh.file("data/attempts.txt").getAbsolutePath() + "\"/>");
        sh.write("config/etc-run-frontend.xml", "<etc-run-frontend contest-runs-live-for=\"1s\"/>");
        sh.write("config/standings-generator.xml", "<standings-generator use-per-contest-run-retrieval=\"false\"/>");
        SiteFixture.settle();
        ClockManagementService clocks = sh.lookup(ClockManagementService.class);
        clocks.createClock("c1", 5 * 3600 * 1000L);
        clocks.startClock("c1");
        // Fails here if the recording service is not yet registered, rather than inside submit.
        sh.lookup(RunCreationService.class);
        // Posted before the server starts; it is the first message the team reads later.
        sh.lookup(PostMessageService.class).postMessage("c1.team01", "Welcome");
        // require-client-version 1.21 matches the version argument 121 sent by login.
        // recommended-refresh-period of 7s becomes a refreshPeriod of 7000 ms.
        sh.write("config/client-connection-server.xml", "<client-connection-server port-number=\"" + port
            + "\" thread-count-limit=\"4\" server-name=\"contest\" require-client-version=\"1.21\" start=\"always\">"
            + "<provide-login-data site-name=\"site1\" recommended-refresh-period=\"7s\"/>"
            + "<provide-messages site-name=\"site1\"/>"
            + "<provide-standings site-name=\"site1\" cache-for=\"1s\"/>"
            + "</client-connection-server>");
        client = new XmlRpcClient("http://127.0.0.1:" + port + "/");
        // The server starts asynchronously, so login is retried until it answers 1. Connection
        // errors count as not ready.
        TestShell.waitFor(() -> {
            try {
                return call("login", Communicator.toByteArray(TEAM01), 121).equals(1);
            } catch (Exception e) {
                return false;
            }
        }, 10000);

        // Client version 120 is below the required 121 and gives -1; a wrong password gives 0.
        assertEquals(-1, call("login", Communicator.toByteArray(TEAM01), 120));
        assertEquals(0, call("login", Communicator.toByteArray(new LoginPassword("01", "wrong")), 121));
        // an object of a class the client never sends is refused before it is built
        try {
            // Other is refused before it is deserialized, so its readObject never runs and built
            // stays false.
            call("login", Communicator.toByteArray(new Other()), 121);
            fail();
        } catch (XmlRpcException e) {
            assertFalse(Other.built);
        }

        ClientConnectionServer.LoginDataEx ld = (ClientConnectionServer.LoginDataEx)
            Communicator.fromByteArray((byte[]) call("retrieve", Communicator.toByteArray(TEAM01)));
        assertEquals("c1.team01", ld.getSessionId());
        // Contest c1 has two problems in the site fixture.
        assertEquals(2, ld.getProblems().length);
        assertEquals(7000, ld.refreshPeriod);

        assertEquals(0, call("submit", Communicator.toByteArray(TEAM01), Communicator.toByteArray(new Request())));
        assertEquals(1, RecordingRunCreation.RUNS.size());

        StandingsEx standings = (StandingsEx)
            Communicator.fromByteArray((byte[]) call("standings", Communicator.toByteArray(TEAM01)));
        assertEquals("Contest One", standings.standings.getContestName());
        assertEquals(2, standings.standings.getStandings().length);

        MessageCollection messages = (MessageCollection)
            Communicator.fromByteArray((byte[]) call("messages", Communicator.toByteArray(TEAM01)));
        // Messages arrive as AnchoredMessage, and the anchor is what confirm takes back.
        AnchoredMessage m = (AnchoredMessage) messages.messages.get(0);
        assertEquals("Welcome", m.getMessage());
        assertEquals(0, call("confirm", m.getAnchor()));
        // The confirmation reaches the messenger service: the first message is now confirmed.
        MessageCollection confirmed = sh.lookup(MessengerService.class).getMessages(TEAM01);
        assertTrue(((pcms2.services.client.Message) confirmed.messages.get(0)).isConfirmed());

        // site2 is given nothing: its team gets the authorization failure the client looks for
        try {
            call("retrieve", Communicator.toByteArray(new LoginPassword("02", "23456")));
            fail();
        } catch (XmlRpcException e) {
            // The exception class name appears in the text of the XML-RPC fault message.
            assertTrue(e.getMessage(), e.getMessage().indexOf("pcms2.services.client.AuthorizationFailedException") >= 0);
        }
    }

    private Object call(String method, Object... args) throws Exception {
        // XmlRpcClient.execute takes its parameters as a Vector.
        Vector params = new Vector();
        for (int i = 0; i < args.length; i++)
            params.add(args[i]);
        return client.execute("contest." + method, params);
    }

    /**
     * A submission of fixed C source for problem A; it is serializable so it can be sent as bytes.
     */
    static final class Request implements SubmitService.Request, Serializable {
        public String getLanguageId() {
            return "c";
        }

        public String getProblemAlias() {
            return "A";
        }

        public VirtualFileSource[] getSources() {
            return new VirtualFileSource[] {new Source()};
        }
    }

    static final class Other implements Serializable {
        /**
         * volatile, so that a value set by readObject on a server thread would be visible to the
         * test thread.
         */
        static volatile boolean built;

        /**
         * Serialization calls readObject only while it builds the object, so built records whether
         * deserialization happened.
         */
        private void readObject(ObjectInputStream in) {
            built = true;
        }
    }

    /**
     * The file a.c; each getInputStream call returns a fresh stream.
     */
    static final class Source implements VirtualFileSource, Serializable {
        public String getName() {
            return "a.c";
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream("int main() { return 0; }".getBytes());
        }

        public boolean delete() {
            return false;
        }
    }
}
