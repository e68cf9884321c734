/*
 * Logs in through the GUI driver and reads the About tab's per-method traffic table and its server
 * field. The test checks that there was a single login call with nonzero bytes each way and that
 * the connection is shown as connected.
 */
package pcms2.client.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pcms2.client.ClientDriver.*;

import java.awt.Color;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import pcms2.client.ClientTestBase;

/**
 * The About tab of a logged-in client shows the server, the connection state and the traffic per
 * method counted by the connection.
 */
public class AboutTest extends ClientTestBase {

    @Test
    public void showsTheConnectedServerAndTheTrafficPerMethod() throws Exception {
        start(server.url, false);
        login("01", "12345");
        Container about = (Container)tab("About");
        JTable table = find(about, JTable.class, x -> true);
        Object[] login = new Object[6];
        // Polls until the contest.login row appears; the table is read on the event thread through
        // invokeAndWait, and the lambda returns login[0], which stays null until that row is
        // found.
        waitFor(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    for (int r = 0; r < table.getRowCount(); r++)
                        if ("contest.login".equals(table.getValueAt(r, 0)))
                            for (int c = 0; c < 6; c++)
                                login[c] = table.getValueAt(r, c);
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return login[0];
        }, 10000);
        // method, calls, sent, received, average sent, average received
        assertEquals(1, login[1]);
        assertTrue((Long)login[2] > 0 && (Long)login[3] > 0);
        // With exactly one call, the average sent equals the total sent.
        assertEquals(login[2], login[4]);
        JTextField url = find(about, JTextField.class, x -> x.getText().startsWith(server.url));
        // The field text is the server URL followed by the connection state.
        assertEquals(server.url + " (connected)", url.getText());
        assertEquals(new Color(0x8000), url.getForeground());
    }
}
