/*
 * Drives the component manager tab in a live shell with a GUI, and is skipped when headless. One
 * config names a nonexistent class, and the list must show every component in name order, with the
 * broken one in a background of its own. The test then selects dom, rewrites its config, and
 * expects the browser to show dom's state, config path and log. Finally it moves the browser's
 * slider and expects the log to empty. Swing reads go through onEDT, and call lets them sit inside
 * waitFor conditions.
 */
package pcms2.tools.compman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import pcms2.services.gui.GUIService;
import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.LoggedMessage;
import pcms2.shell.TestShell;

public class ComponentManagerTest {
  private TestShell shell;

  @Before
  public void display() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void stop() throws Exception {
    if (shell != null)
      shell.stop();
  }

  /**
   * Runs the callable on the event thread and waits; task.get returns its value or rethrows its
   * failure wrapped in an ExecutionException.
   */
  private static <T> T onEDT(Callable<T> c) throws Exception {
    FutureTask<T> task = new FutureTask<T>(c);
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  /**
   * Turns a checked exception into a RuntimeException, so a callable can be used where no
   * exception may be thrown, as in the waitFor conditions.
   */
  private static <T> T call(Callable<T> c) {
    try {
      return c.call();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Depth-first, parent before children, collecting every match into found, which is returned so
   * calls can chain.
   */
  private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        find((Container) child, type, found);
    }
    return found;
  }

  private static String rows(ComponentsList list) throws Exception {
    return onEDT(() -> {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < list.getModel().getSize(); i++) {
        IComponentHandle h = (IComponentHandle) list.getModel().getElementAt(i);
        // Renders each row unselected and unfocused through the list's own renderer and keeps only
        // the low 24 bits of the RGB value, dropping alpha, so a color prints as six hex digits
        // such as A0FFA0.
        Color color = list.getCellRenderer().getListCellRendererComponent(list, h, i, false, false).getBackground();
        sb.append(h.getName()).append(String.format(":%06X ", color.getRGB() & 0xFFFFFF));
      }
      return sb.toString().trim();
    });
  }

  private static String labels(ComponentBrowser browser) throws Exception {
    return onEDT(() -> {
      StringBuilder sb = new StringBuilder();
      for (JLabel l : find(browser, JLabel.class, new ArrayList<JLabel>()))
        sb.append(l.getText()).append('|');
      return sb.toString();
    });
  }

  @Test
  public void showsComponentsByStateAndBrowsesTheSelectedOne() throws Exception {
    shell = TestShell.start(
        "config/gui.xml", "<gui><tabs-order><tab name=\"Component manager\"/></tabs-order></gui>",
        "config/log-adapter.xml", "<log-adapter/>",
        "config/dom.xml", "<dom-to-configuration start=\"always\"/>",
        "config/broken.xml", "<broken class=\"no.such.Component\" start=\"always\"/>",
        "config/component-manager.xml", "<component-manager start=\"always\"/>");
    // Waits for GUIService registration before asking it for the frame, whose content pane's first
    // child is taken as the tab pane.
    TestShell.waitFor(() -> shell.framework.getServiceManager().isRegistred(null, GUIService.class), 10000);
    JTabbedPane tabs = (JTabbedPane) shell.lookup(GUIService.class).getFrame(null).getContentPane().getComponent(0);
    TestShell.waitFor(() -> tabs.getTabCount() == 1, 5000);
    assertEquals("Component manager", tabs.getTitleAt(0));
    JSplitPane split = (JSplitPane) tabs.getComponentAt(0);
    ComponentBrowser browser = (ComponentBrowser) split.getLeftComponent();
    ComponentsList list = find(split, ComponentsList.class, new ArrayList<ComponentsList>()).get(0);

    String expected = "broken:FFA0A0 component-manager:A0FFA0 dom:A0FFA0 gui:A0FFA0 log-adapter:A0FFA0";
    // If the wait times out with an AssertionError, the comparison is rerun so the failure shows
    // the expected rows against the actual ones.
    try {
      TestShell.waitFor(() -> expected.equals(call(() -> rows(list))), 10000);
    } catch (AssertionError e) {
      assertEquals(expected, rows(list));
    }

    // Index 2 is dom in the name-ordered list; rewriting its config with an extra attribute gives
    // the shell a changed file to act on.
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
    shell.write("config/dom.xml", "<dom-to-configuration start=\"always\" x=\"1\"/>");
    LogList log = find(browser, LogList.class, new ArrayList<LogList>()).get(0);
    // The labels are matched as one |-joined string in tree order, so this checks that these texts
    // sit next to each other.
    TestShell.waitFor(() -> call(() -> labels(browser)).contains("|dom (2)|State:|running|Threads:|0|")
        && log.getModel().getSize() > 0, 10000);
    String text = labels(browser);
    assertTrue(text, text.contains(shell.file("config/dom.xml").getPath() + "|"));
    assertEquals("dom", onEDT(() -> ((LoggedMessage) log.getModel().getElementAt(0)).getComponent()));

    JSlider slider = find(browser, JSlider.class, new ArrayList<JSlider>()).get(0);
    SwingUtilities.invokeAndWait(() -> slider.setValue(6));
    assertEquals(0, (int) onEDT(() -> log.getModel().getSize()));
    assertTrue(labels(browser).contains("|FAIL|"));
  }
}
