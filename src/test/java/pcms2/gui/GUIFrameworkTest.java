/*
 * Starts a shell from a GUI configuration and checks that the frame takes its title and size from
 * it. It also checks that tabs follow the tabs-order list, with unlisted names placed after the
 * listed ones. The assumption in display skips every test when no display is available. stop ends
 * the shell only if a test got as far as starting one.
 */
package pcms2.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import pcms2.services.gui.GUIService;
import pcms2.services.shell.ShellManagementService;
import pcms2.shell.TestShell;

public class GUIFrameworkTest {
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

  @Test
  public void frameOrdersTabsByTheConfiguredNames() throws Exception {
    shell = TestShell.start("config/gui.xml", "<gui frame-width=\"400\" frame-height=\"300\">"
        + "<tabs-order><tab name=\"A\"/><tab name=\"B\"/></tabs-order></gui>");
    ShellManagementService manager = shell.lookup(ShellManagementService.class);
    // Waits up to 5000 ms for the shell manager to report its one component, then looks up the GUI
    // service.
    TestShell.waitFor(() -> manager.getComponents().length == 1, 5000);
    GUIService gui = shell.lookup(GUIService.class);
    JFrame frame = gui.getFrame(null);
    assertEquals("PCMS2 Server", frame.getTitle());
    assertEquals(new Dimension(400, 300), frame.getSize());
    // The tabs are added as X, B, A but expected as "A B X". A and B come in configured order, and
    // X, which is not listed, goes last.
    gui.addComponent("X", new JLabel());
    gui.addComponent("B", new JLabel());
    gui.addComponent("A", new JLabel());
    JTabbedPane pane = (JTabbedPane) frame.getContentPane().getComponent(0);
    String[] titles = new String[3];
    // Tab titles are read on the event dispatch thread, where Swing state is meant to be accessed.
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < 3; i++)
        titles[i] = pane.getTitleAt(i);
    });
    assertEquals("A B X", String.join(" ", titles));
  }
}
