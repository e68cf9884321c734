/*
 * Starts the full client against the shared server and checks the window setup, the handling of
 * the login dialog and how the client ends, using the exit codes recorded by the test base.
 */
package pcms2.client.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pcms2.client.ClientDriver.*;

import java.awt.Dialog;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import pcms2.client.ClientTestBase;

/**
 * The client started from example/client.xml (main window, statistics, connection, login) against
 * the real server on loopback.
 */
public class ClientShellTest extends ClientTestBase {

    @Test
    public void startsWithTheMainWindowAndTheLoginDialogAndCancelExits() throws Exception {
        start(server.url, false);
        // Searches showing dialogs for a password field; that field's window ancestor is the login
        // dialog itself.
        JPasswordField password = waitFor(() -> findShowing(Dialog.class, JPasswordField.class, x -> true), 10000);
        Dialog dialog = (Dialog)SwingUtilities.getWindowAncestor(password);
        assertEquals("PCMS2 Login", dialog.getTitle());
        JFrame frame = frame();
        assertEquals("PCMS2 Client", frame.getTitle());
        assertEquals(new Rectangle(0, 0, 900, 720), frame.getBounds());
        click(dialog, "Cancel");
        // Cancel on the login dialog ends the client with exit code 0.
        waitFor(() -> exits.isEmpty() ? null : exits, 5000);
        assertEquals(Integer.valueOf(0), exits.get(0));
    }

    @Test
    public void aWrongPasswordAsksToRetryAndTheRightOneLogsIn() throws Exception {
        start(server.url, false);
        // A wrong password brings up a retry question; answering yes reopens the login dialog for
        // the second attempt.
        login("01", "wrong");
        answer(optionPane("Authorization failed. Try again?"), JOptionPane.YES_OPTION);
        login("01", "12345");
        // Opening each tab checks that it exists after a successful login, and no exit has been
        // recorded.
        tab("Submit");
        tab("Monitor: ICPC");
        tab("About");
        assertTrue(exits.isEmpty());
    }

    @Test
    public void aWrongClientVersionIsReportedAndEndsTheClient() throws Exception {
        // oldUrl is the server address that refuses this client's version; pressing OK on that
        // message ends the client.
        start(server.oldUrl, false);
        login("01", "12345");
        answer(optionPane("This client version is not accepted by the server."), JOptionPane.OK_OPTION);
        waitFor(() -> exits.isEmpty() ? null : exits, 5000);
    }
}
