package pcms2.client;

import static pcms2.client.ClientDriver.assumeDisplay;
import static pcms2.client.ClientDriver.exits;
import static pcms2.client.ClientDriver.finish;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The real server on loopback for the class's tests, and a display and a fresh client for each test.
 */
public abstract class ClientTestBase {
    protected static ClientServer server;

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
        exits.clear();
    }

    @After
    public void close() throws Exception {
        finish();
    }
}
