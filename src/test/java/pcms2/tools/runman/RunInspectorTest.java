/*
 * Exercises the run inspector tab end to end in a shell with a job repository, registry, scenario
 * manager and GUI. job creates repository jobs with run parameters, outcome and attributes. The
 * test then watches the table, edits a run in its details dialog and applies a scenario. Helpers
 * read Swing state on the event thread, wait for dialogs and option panes by polling
 * Window.getWindows, and click buttons later so a modal dialog cannot block the test. control is
 * set right after start and is used by job and by the checks.
 */
package pcms2.tools.runman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import pcms2.local.repository.JobRepositoryTest;
import pcms2.local.run.LocalRunParameters;
import pcms2.services.Outcome;
import pcms2.services.gui.GUIService;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.shell.TestShell;

/**
 * The run inspector tab in the real shell (needs a display).
 */
public class RunInspectorTest {

	private TestShell sh;
	private JobControlService control;

	@Before
	public void display() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void tearDown() throws Exception {
		// Dialogs left open are disposed later on the event thread so none outlives the test; the
		// shell stops afterwards.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				SwingUtilities.invokeLater(() -> w.dispose());
		if (sh != null)
			sh.stop();
	}

	/**
	 * Creates a job for the run id, sets its active flag as given and its visible flag, and stores
	 * run parameters, outcome and an attributes map with test-index 1 and run-score 5. These go
	 * under the property names the inspector config maps, and applyImage must accept the image.
	 */
	private String job(String run, boolean active, Outcome outcome) throws Exception {
		String id = control.createJob(run, 0);
		JobImage image = control.getImage(id, new String[] {"active", "visible"}, null);
		image.setFlag("active", active);
		image.setFlag("visible", true);
		image.setProperty("run-parameters", new LocalRunParameters(run, "java", "p.A", "s.team1", null, 0, 60000, 1, "site"));
		image.setProperty("outcome", outcome);
		HashMap attributes = new HashMap();
		attributes.put("test-index", Integer.valueOf(1));
		attributes.put("run-score", Integer.valueOf(5));
		image.setProperty("attributes", attributes);
		image.setProperty("results", new ArrayList());
		assertTrue(control.applyImage(image));
		return id;
	}

	@Test
	public void listsEditsAndAppliesScenarios() throws Exception {
		// The inspector lists only jobs with the active flag set, shows Job as the id's last
		// suffix, and adds Outcome and Score columns and a Hide button tied to the scenario
		// manager's hide scenario, which clears visible.
		sh = TestShell.start(
			"config/job-repository.xml", "<job-repository directory=\"" + Files.createTempDirectory("repository") + "\"/>",
			"config/registry-manager.xml", "<registry-manager directory=\"" + Files.createTempDirectory("registry") + "\"/>",
			"config/run-scenario-manager.xml", "<run-scenario-manager><scenarios><scenario name=\"hide\">"
				+ "<set-flag name=\"visible\" value=\"clear\"/></scenario></scenarios></run-scenario-manager>",
			"config/etc-manager.xml", "<etc-manager/>",
			"config/gui.xml", "<gui frame-width=\"900\" frame-height=\"500\"/>",
			"config/run-inspector.xml", "<run-inspector start=\"always\"><run-related-job-properties-and-attributes outcome-property=\"outcome\""
				+ " job-attributes-property=\"attributes\" run-parameters-property=\"run-parameters\" test-no-attribute=\"test-index\""
				+ " score-attribute=\"run-score\" fail-comment-property=\"fail-comment\" results-property=\"results\""
				+ " language-id-property=\"language-id\" problem-id-property=\"problem-id\"/>"
				+ "<inspect-jobs-filters><flag-filter name=\"active\" value=\"set\"/></inspect-jobs-filters>"
				+ "<show-flags><flag name=\"visible\" column-name=\"V\" flag-color=\"green\"/>"
				+ "<flag name=\"fail\" column-name=\"F\" flag-color=\"red\"/></show-flags>"
				+ "<columns><column column-name=\"Job\" content=\"job.id.last-suffix\"/>"
				+ "<column column-name=\"Outcome\" content=\"run.outcome\"/><column column-name=\"Score\" content=\"run.score\"/></columns>"
				+ "<scenarios><scenario name=\"hide\" button-name=\"Hide\"/></scenarios></run-inspector>");
		control = JobRepositoryTest.lookup(sh, JobControlService.class);
		String a = job("s.team1.A.1", true, Outcome.WRONG_ANSWER);
		// s.team1.A.2 is inactive, so the table holds only the first and third jobs.
		job("s.team1.A.2", false, Outcome.ACCEPTED);
		String c = job("s.team1.A.3", true, Outcome.ACCEPTED);

		// the tab lists the active jobs, and follows changes of the repository
		GUIService gui = JobRepositoryTest.lookup(sh, GUIService.class);
		TestShell.waitFor(() -> find(gui.getFrame(null), JTable.class, null) != null, 10000);
		JTable table = find(gui.getFrame(null), JTable.class, null);
		// The table is polled for because it appears some time after the shell starts; cell
		// returns an empty string while a row is missing.
		TestShell.waitFor(() -> table.getRowCount() == 2 && cell(table, 1, 0).equals(c.substring(c.lastIndexOf('.') + 1)), 10000);
		assertEquals(a.substring(a.lastIndexOf('.') + 1), cell(table, 0, 0));
		// Outcomes are shown in lowercase hyphenated form.
		assertEquals("wrong-answer", cell(table, 0, 1));
		// Changing the outcome in the repository must reach the table with no GUI action.
		JobImage change = control.getImage(a, null, new String[] {"outcome"});
		change.setProperty("outcome", Outcome.TIME_LIMIT_EXCEEDED);
		control.applyImage(change);
		TestShell.waitFor(() -> cell(table, 0, 1).equals("time-limit-exceeded"), 5000);

		// the details of a run: a new score and comment are written back
		SwingUtilities.invokeLater(() -> {
			Rectangle r = table.getCellRect(0, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				r.x + 2, r.y + 2, 2, false));
		});
		JDialog details = dialog("Run details");
		SwingUtilities.invokeAndWait(() -> {
			((JTextComponent)after(details, "Score:")).setText("7");
			((JTextComponent)after(details, "Comment:")).setText("checked by hand");
		});
		// Apply opens a confirmation dialog, answered with Yes, apply, and then an option pane,
		// answered with OK.
		click(details, "Apply");
		click(dialog(null), "Yes, apply");
		answer(JOptionPane.OK_OPTION);
		// Only run-score changes, to 7; test-index stays 1, and the outcome keeps
		// time-limit-exceeded with the comment added.
		Map attributes = (Map)control.getImage(a, null, new String[] {"attributes"}).getProperty("attributes");
		assertEquals(Integer.valueOf(7), attributes.get("run-score"));
		assertEquals(Integer.valueOf(1), attributes.get("test-index"));
		Outcome outcome = (Outcome)control.getImage(a, null, new String[] {"outcome"}).getProperty("outcome");
		assertTrue(outcome.is(Outcome.TIME_LIMIT_EXCEEDED));
		assertEquals("checked by hand", outcome.getComment());
		TestShell.waitFor(() -> cell(table, 0, 2).equals("7"), 5000);
		click(details, "Close");
		TestShell.waitFor(() -> !details.isShowing(), 5000);

		// a run not judged yet opens as undefined, and a score edit leaves it without an outcome
		String d = job("s.team1.A.4", true, null);
		TestShell.waitFor(() -> cell(table, 2, 1).equals("undefined"), 5000);
		SwingUtilities.invokeLater(() -> {
			Rectangle r = table.getCellRect(2, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				r.x + 2, r.y + 2, 2, false));
		});
		dialog("Run details");
		SwingUtilities.invokeAndWait(() -> ((JTextComponent)after(details, "Score:")).setText("3"));
		click(details, "Apply");
		click(dialog(null), "Yes, apply");
		answer(JOptionPane.OK_OPTION);
		assertEquals(Integer.valueOf(3), ((Map)control.getImage(d, null, new String[] {"attributes"}).getProperty("attributes")).get("run-score"));
		assertEquals(null, control.getImage(d, null, new String[] {"outcome"}).getProperty("outcome"));
		click(details, "Close");

		// a scenario button applies the scenario to the selected runs
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
		click(table.getTopLevelAncestor(), "Hide");
		answer(JOptionPane.YES_OPTION);
		// getImage may throw while polling, which counts as not done yet.
		TestShell.waitFor(() -> {
			try {
				return !control.getImage(c, new String[] {"visible"}, null).getFlag("visible");
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		// The first job was not selected, so it stays visible.
		assertTrue(control.getImage(a, new String[] {"visible"}, null).getFlag("visible"));
	}

	/**
	 * Reads the cell on the event thread; a row that does not exist yet yields an empty string,
	 * and a null value yields the text null.
	 */
	private static String cell(JTable table, int row, int column) {
		AtomicReference<String> value = new AtomicReference<String>("");
		try {
			SwingUtilities.invokeAndWait(() -> {
				if (row < table.getRowCount())
					value.set(String.valueOf(table.getValueAt(row, column)));
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return value.get();
	}

	/** The first component of the type (with the text, if given) under the container. */
	private static <T> T find(Component c, Class<T> type, String text) {
		// When text is given, only an AbstractButton with equal text matches, and no other
		// component does; the search is depth-first, parent first.
		if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton ? ((AbstractButton)c).getText() : null)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The component that follows the label in its panel. */
	private static Component after(Container root, String label) {
		// The label must exist and must not be the last child of its panel, or this throws; the
		// field is taken to be the next child after the label.
		Container panel = findPanelWith(root, label);
		for (int i = 0; i < panel.getComponentCount(); i++)
			if (panel.getComponent(i) instanceof JLabel && label.equals(((JLabel)panel.getComponent(i)).getText()))
				return panel.getComponent(i + 1);
		return null;
	}

	/**
	 * Returns the parent of the first label with that text, found depth-first.
	 */
	private static Container findPanelWith(Component c, String label) {
		if (c instanceof JLabel && label.equals(((JLabel)c).getText()))
			return c.getParent();
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				Container found = findPanelWith(child, label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits for a visible dialog with the title (any title if null) that holds no option pane. */
	private static JDialog dialog(String title) throws InterruptedException {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		TestShell.waitFor(() -> {
			// A null title matches a showing dialog that holds no option pane and is not Run
			// details, here the apply confirmation; if several match, the last one found wins.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (title == null ? find(w, JOptionPane.class, null) == null
						&& !"Run details".equals(((JDialog)w).getTitle()) : title.equals(((JDialog)w).getTitle())))
					found.set((JDialog)w);
			return found.get() != null;
		}, 5000);
		return found.get();
	}

	/** Answers the option pane that shows up. */
	private static void answer(int value) throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		TestShell.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JOptionPane.class, null) != null)
					pane.set(find(w, JOptionPane.class, null));
			return pane.get() != null;
		}, 5000);
		// Setting the pane's value closes the dialog JOptionPane created, as if that button had
		// been pressed.
		SwingUtilities.invokeAndWait(() -> pane.get().setValue(Integer.valueOf(value)));
	}

	/** Clicks a button later on the event thread (it may open a modal dialog). */
	private static void click(Component root, String text) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, text);
		assertFalse(text, button == null);
		// doClick runs later on the event thread, while the caller goes on and finds any modal
		// dialog by polling.
		SwingUtilities.invokeLater(() -> button.doClick());
	}
}
