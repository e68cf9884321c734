/*
 * Drives the clock-manager tab of the GUI against a site-clock component and checks its table
 * against the clock management service. Helpers read the clock table on the event thread as one
 * "id status time length;" string per row. Tests poll that string until it matches, and fill modal
 * dialogs through SwingDriver. A button that opens a modal dialog is pressed later, so the test
 * thread stays free to answer the dialog. Both tests are skipped when there is no display, and
 * every window is disposed of after each test.
 */
package pcms2.local.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pcms2.local.SwingDriver.all;
import static pcms2.local.SwingDriver.button;
import static pcms2.local.SwingDriver.dialog;
import static pcms2.local.SwingDriver.onEdt;
import static pcms2.local.SwingDriver.press;
import static pcms2.local.SwingDriver.pressLater;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import pcms2.local.SwingDriver;
import pcms2.services.gui.GUIService;
import pcms2.services.site.ClockManagementService;
import pcms2.shell.TestShell;

public class ClockManagerGUITest {
    private TestShell sh;
    /**
     * Set by each test once the tab exists; row() reads it.
     */
    private JTable table;

    @Before
    public void display() {
        // Without a display no frame can be built, so the test is skipped instead of failing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
        // Runs even when the shell was never started, so dialogs from a failed test cannot keep
        // the JVM alive.
        SwingDriver.disposeAll();
    }

    /**
     * Reads the first four columns of every row on the event thread, joined by spaces with ";"
     * after each row. For example, one fresh clock gives "c9 before start 0:00:00 1:00:00;", and
     * an empty table gives "".
     */
    private String row() throws Exception {
        return onEdt(() -> {
            StringBuilder s = new StringBuilder();
            for (int r = 0; r < table.getRowCount(); r++)
                for (int c = 0; c < 4; c++)
                    s.append(table.getValueAt(r, c)).append(c == 3 ? ";" : " ");
            return s.toString();
        });
    }

    /**
     * Polls for up to five seconds; an exception while reading counts as no match.
     */
    private void waitRow(String expected) throws Exception {
        TestShell.waitFor(() -> {
            try {
                return row().equals(expected);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    /** Fills the text fields of a dialog in order, then presses OK (or Yes). */
    private static void answer(String title, String ok, String... fields) throws Exception {
        // Field i of the dialog receives fields[i] in tree order, a null entry leaves that field
        // as it is, and the OK or Yes button is clicked in the same event-thread task.
        JDialog d = dialog(title);
        onEdt(() -> {
            List<JTextField> f = all(d.getContentPane(), JTextField.class);
            for (int i = 0; i < fields.length; i++)
                if (fields[i] != null)
                    f.get(i).setText(fields[i]);
            button(d.getContentPane(), ok).doClick();
            return null;
        });
    }

    /** Create, start (the clock ticks), pause, rewind, reset and remove through the tab. */
    @Test
    public void managesTheClocksOfTheSiteClock() throws Exception {
        // The site clock is configured after the shell starts, and the one-second sleep lets the
        // tracker load it before the lookups.
        sh = TestShell.start("config/gui.xml", "<gui frame-width=\"700\" frame-height=\"400\"/>");
        sh.write("config/site-clock.xml", "<site-clock home=\"" + sh.file("clocks").getAbsolutePath() + "\" save-interval=\"1s\"/>");
        Thread.sleep(1000);
        ClockManagementService manager = sh.lookup(ClockManagementService.class);
        GUIService gui = sh.lookup(GUIService.class);
        // The tab's configuration is written only after both services exist.
        sh.write("config/clock-manager-gui.xml", "<clock-manager-gui start=\"always\"/>");
        Container tab = SwingDriver.tab(gui, "Clock manager");
        table = onEdt(() -> all(tab, JTable.class).get(0));

        // pressLater is needed because press waits on the event thread until the click returns,
        // and a modal dialog would not return until answered.
        pressLater(button(tab, "Create"));
        // fields: clock id, then the length as text, hours, minutes, seconds
        answer("Create clock", "OK", "c9", "1h");
        // The length text 1h shows as 1:00:00, and the new clock sits in state "before start" at
        // zero time.
        waitRow("c9 before start 0:00:00 1:00:00;");
        assertArrayEquals(new String[] {"c9"}, manager.getClocks());

        // Start, Pause, Rewind, Reset and Remove act on the selected row, here the only one, c9.
        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        press(button(tab, "Start"));
        // The row must be caught showing exactly one second of running time.
        waitRow("c9 running 0:00:01 1:00:00;");
        press(button(tab, "Pause"));
        TestShell.waitFor(() -> {
            try {
                return row().startsWith("c9 paused");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        // Once paused, two reads 1.5 s apart must be equal, proving the time has stopped.
        String paused = row();
        Thread.sleep(1500);
        assertEquals(paused, row());

        pressLater(button(tab, "Rewind"));
        // fields: time as text, h, m, s, then length as text, h, m, s
        answer("Rewind clocks", "OK", "10m", null, null, null, "2h");
        waitRow("c9 paused 0:10:00 2:00:00;");

        pressLater(button(tab, "Reset"));
        // Reset asks for confirmation; it returns the time to zero and the state to before start,
        // but keeps the 2h length set by the rewind.
        answer("Confirmation", "Yes");
        waitRow("c9 before start 0:00:00 2:00:00;");

        pressLater(button(tab, "Remove"));
        answer("Confirmation", "Yes");
        // Once the last clock is removed, row() returns the empty string.
        waitRow("");
        assertEquals(0, manager.getClocks().length);
    }

    @Test
    public void theSelectionStaysOnItsClockWhenAnotherIsRemoved() throws Exception {
        sh = TestShell.start("config/gui.xml", "<gui frame-width=\"700\" frame-height=\"400\"/>");
        sh.write("config/site-clock.xml", "<site-clock home=\"" + sh.file("clocks").getAbsolutePath() + "\" save-interval=\"1s\"/>");
        Thread.sleep(1000);
        ClockManagementService manager = sh.lookup(ClockManagementService.class);
        // The clocks are created through the service before the tab starts, so the table's first
        // contents already hold all three.
        manager.createClock("a", 1000);
        manager.createClock("b", 1000);
        manager.createClock("c", 1000);
        sh.write("config/clock-manager-gui.xml", "<clock-manager-gui start=\"always\"/>");
        Container tab = SwingDriver.tab(sh.lookup(GUIService.class), "Clock manager");
        table = onEdt(() -> all(tab, JTable.class).get(0));
        waitRow("a before start 0:00:00 0:00:01;b before start 0:00:00 0:00:01;c before start 0:00:00 0:00:01;");
        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        manager.removeClock("c");
        waitRow("a before start 0:00:00 0:00:01;b before start 0:00:00 0:00:01;");
        assertArrayEquals(new int[] {0}, onEdt(() -> table.getSelectedRows()));
    }
}
