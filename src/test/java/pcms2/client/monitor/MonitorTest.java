/*
 * Checks the standings Monitor in two modes. In client mode it uses the logged-in team client's
 * Monitor tab. In direct mode it writes gui and monitor configurations into the running server so
 * the table appears in the server's frame. Both tests read cells through the table's renderer on
 * the event thread and poll until the expected text shows, because standings refresh
 * asynchronously.
 */
package pcms2.client.monitor;

import static org.junit.Assert.assertEquals;
import static pcms2.client.ClientDriver.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import pcms2.client.ClientTestBase;
import pcms2.services.gui.GUIService;
import pcms2.shell.TestShell;

/**
 * The Monitor: in client mode (the team client, standings from the server) and in direct mode
 * (a server component over StandingsGeneratorService, in the server's GUI frame).
 */
public class MonitorTest extends ClientTestBase {

    /** The text the table shows in the row whose id is the alias, column c; null without that row. */
    private static String shown(JTable table, String alias, int c) throws Exception {
        // One-element array so the event-thread lambda can hand back its result.
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < table.getRowCount(); r++)
                if (alias.equals(table.getValueAt(r, 0)) && c < table.getColumnCount())
                    text[0] = ((JLabel)table.prepareRenderer(table.getCellRenderer(r, c), r, c)).getText();
        });
        return text[0];
    }

    /**
     * Polls for up to 15 seconds until the cell shows exactly this text; a missing row reads as
     * null and keeps the polling going.
     */
    private static String waitShown(JTable table, String alias, int c, String text) throws Exception {
        return waitFor(() -> {
            try {
                return text.equals(shown(table, alias, c)) ? text : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000);
    }

    @Test
    public void clientModeShowsTheServersStandingsAndRefreshes() throws Exception {
        start(server.url, false);
        login("01", "12345");
        Monitor.MonitorPanel panel = (Monitor.MonitorPanel)tab("Monitor: ICPC");
        JTable table = waitFor(() -> find(panel, JTable.class, x -> true), 5000);
        // id, party, A, B, solved, time, rank: accepted on the second try at 10:00 -> +1, 30
        waitShown(table, "01", 2, "+1");
        assertEquals("Team One", shown(table, "01", 1));
        assertEquals(".", shown(table, "01", 3));
        assertEquals("30", shown(table, "01", 5));
        assertEquals("Team One, problem A. A plus B at 10:00", panel.lastSuccessField.getText());

        // Writing an accepted run file for team02 on problem B straight into the server's run
        // store changes the standings without any submission, and the monitor must pick this up on
        // refresh.
        server.sh.write("runs/c1.team02.B.1.xml", "<run session-id=\"c1.team02\" problem-id=\"problems.max\""
            + " accepted=\"yes\" time=\"900s\" attempt=\"1\" language-id=\"c\"/>");
        waitShown(table, "02", 3, "+");
        // 900s is 15 minutes with no earlier attempt, below team one's 30, so team two takes rank
        // 1 in column 6.
        assertEquals("1", shown(table, "02", 6));
        waitFor(() -> panel.lastSuccessField.getText().startsWith("Team Two, problem B.") ? "" : null, 5000);
    }

    @Test
    public void directModeShowsTheStandingsInTheServerFrame() throws Exception {
        // Copies the properties element from the example client configuration, using a lazy match
        // up to the first "/>" across lines; find() must run before group().
        Matcher properties = Pattern.compile("<properties show-time=\"false\".*?/>", Pattern.DOTALL)
            .matcher(new String(Files.readAllBytes(Paths.get("example/client.xml")), "UTF-8"));
        properties.find();
        server.sh.write("config/gui.xml", "<gui frame-width=\"800\" frame-height=\"600\" start=\"always\"/>");
        server.sh.write("config/monitor.xml", "<monitor class=\"pcms2.client.monitor.Monitor\" start=\"always\""
            + " mode=\"direct\" contest=\"c1\" show-time=\"false\" refresh-period=\"500ms\" caption=\"c1\">"
            + properties.group() + "</monitor>");
        // The frame exists only once the GUI service registers, so the lookup waits for that
        // first.
        TestShell.waitFor(() -> server.sh.framework.getServiceManager().isRegistred(null, GUIService.class), 10000);
        GUIService gui = server.sh.lookup(GUIService.class);
        JTable table = waitFor(() -> find(gui.getFrame(null), JTable.class, x -> true), 15000);
        waitShown(table, "01", 2, "+1");
        assertEquals("Team One", shown(table, "01", 1));
    }
}
