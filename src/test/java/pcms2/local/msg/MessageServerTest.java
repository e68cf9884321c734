/*
 * Tests the message server over the site fixture's logins. One test posts a message to each
 * session and reads back only team 01's. It confirms that message, checks that a wrong password is
 * refused, and restarts the component by changing its configuration. It then checks that the
 * confirmation and a message with an embedded newline and backslash both come back from the
 * messages file. The other test lets the test-messages component post to the server and polls the
 * file for its text.
 */
package pcms2.local.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import pcms2.local.SiteFixture;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.site.PostMessageService;
import pcms2.shell.TestShell;

public class MessageServerTest {
    /**
     * Matches the login and password that SiteFixture gives site1.
     */
    private static final LoginPassword TEAM01 = new LoginPassword("01", "12345");

    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    @Test
    public void messagesAreKeptPerSessionConfirmedAndReplayedAfterARestart() throws Exception {
        sh = SiteFixture.start();
        String file = sh.file("data/messages.txt").getAbsolutePath();
        // The message-server configuration has no start attribute here; the lookups below start
        // the component.
        sh.write("config/message-server.xml", "<message-server messages-file=\"" + file + "\"/>");
        SiteFixture.settle();
        sh.lookup(PostMessageService.class).postMessage("c1.team01", "Hello, team 01");
        // A real newline followed by a literal backslash-n checks that the file format keeps the
        // two apart after the restart.
        sh.lookup(PostMessageService.class).postMessage("c1.team02", "Hello,\nteam 02 \\n");
        MessengerService messenger = sh.lookup(MessengerService.class);
        MessageCollection mc = messenger.getMessages(TEAM01);
        assertEquals(1, mc.messages.size());
        assertTrue(mc.fingerPrint != 0);
        Message m = (Message) mc.messages.get(0);
        assertEquals("Hello, team 01", m.getMessage());
        assertFalse(m.isConfirmed());
        // The confirmation is made on the returned Message, yet after the restart the server
        // reports it as confirmed.
        m.confirm();
        try {
            messenger.getMessages(new LoginPassword("01", "wrong"));
            fail();
        } catch (AuthorizationFailedException e) {
            // wrong password
        }

        // Adding start="always" changes the configuration, so the component restarts; the wait
        // ends once a new MessengerService instance is returned, and a RuntimeException during the
        // restart counts as not ready.
        sh.write("config/message-server.xml", "<message-server messages-file=\"" + file + "\" start=\"always\"/>");
        TestShell.waitFor(() -> {
            try {
                return sh.lookup(MessengerService.class) != messenger;
            } catch (RuntimeException e) {
                return false;
            }
        }, 5000);
        mc = sh.lookup(MessengerService.class).getMessages(TEAM01);
        assertEquals(1, mc.messages.size());
        assertTrue(((Message) mc.messages.get(0)).isConfirmed());
        mc = sh.lookup(MessengerService.class).getMessages(new LoginPassword("02", "23456"));
        // Site2's login 02 must get its message back exactly, both the newline and the
        // backslash-n.
        assertEquals("Hello,\nteam 02 \\n", ((Message) mc.messages.get(0)).getMessage());
    }

    @Test
    public void testMessagesPostsItsMessages() throws Exception {
        sh = SiteFixture.start();
        File file = sh.file("data/messages.txt");
        sh.write("config/message-server.xml", "<message-server messages-file=\"" + file.getAbsolutePath() + "\"/>");
        sh.write("config/test-messages.xml", "<test-messages start=\"always\"/>");
        // Polls for up to ten seconds; read returns "" while the file does not exist yet, so early
        // polls simply fail.
        TestShell.waitFor(() -> read(file).contains("Wrong answer:3"), 10000);
        String text = read(file);
        assertTrue(text, text.contains("ru.ifmo.train.2001-2002.01.01\nHello\n"));
        assertTrue(text, text.contains("$NOTIFY:A:1:Accepted:0"));
    }

    private static String read(File file) {
        try {
            // Reads the whole file as UTF-8 and wraps any IOException so the method can be used
            // inside waitFor's condition.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
