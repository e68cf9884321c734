/*
 * Starts a shell with one adapter, then writes a dom config so that the dom component produces log
 * messages and shell events. The log adapter test compares messages delivered to a listener with
 * those the adapter keeps per component. The shell adapter test drains two connections and checks
 * that both got the same event sequence.
 */
package pcms2.tools.compman.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pcms2.services.XMLConfigurationService;
import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.LogAdapterService;
import pcms2.services.shell.LoggedMessage;
import pcms2.services.shell.ShellAdapterService;
import pcms2.services.shell.ShellEvent;
import pcms2.services.shell.ShellManagementService;
import pcms2.shell.TestShell;

public class AdaptersTest {
  private TestShell shell;

  @After
  public void stop() throws Exception {
    if (shell != null)
      shell.stop();
  }

  /** A lookup made before the first scan of the configuration directory finds nothing. */
  private boolean loaded(String name) {
    for (IComponentHandle h : shell.lookup(ShellManagementService.class).getComponents())
      if (h.getName().equals(name))
        return true;
    return false;
  }

  /**
   * Running is judged by XMLConfigurationService being registered.
   */
  private boolean domRunning() {
    return shell.framework.getServiceManager().isRegistred(null, XMLConfigurationService.class);
  }

  @Test
  public void logAdapterKeepsTheLastMessagesOfEachComponent() throws Exception {
    shell = TestShell.start("config/log-adapter.xml", "<log-adapter max-messages=\"2\"/>");
    TestShell.waitFor(() -> loaded("log-adapter"), 5000);
    LogAdapterService adapter = shell.lookup(LogAdapterService.class);
    List<LoggedMessage> live = Collections.synchronizedList(new ArrayList<LoggedMessage>());
    // addListener returns the messages already kept for the category: none before dom exists.
    assertEquals(0, adapter.getCategory("dom").addListener(live::add).length);
    shell.write("config/dom.xml", "<dom-to-configuration start=\"always\"/>");
    TestShell.waitFor(() -> domRunning() && live.size() >= 3, 5000);
    // The pause lets any last messages reach the live list before the two are compared.
    Thread.sleep(300);
    LoggedMessage[] kept = adapter.getCategory("dom").addListener(m -> { });
    // max-messages="2" keeps only the last two, the same objects the listener received.
    assertEquals(2, kept.length);
    assertSame(live.get(live.size() - 2), kept[0]);
    assertSame(live.get(live.size() - 1), kept[1]);
    assertEquals("dom", kept[1].getComponent());
    // The null category spans all components; its newest message is dom's latest.
    LoggedMessage[] all = adapter.getCategory(null).addListener(m -> { });
    assertSame(kept[1], all[all.length - 1]);
  }

  /**
   * peek must hand out each queued event once, or this loop would never end; each event is
   * recorded as component name and type.
   */
  private static List<String> drain(ShellAdapterService.IConnection connection, List<String> events) {
    for (ShellEvent e; (e = connection.peek()) != null;)
      events.add(e.component.getName() + " " + e.type);
    return events;
  }

  @Test
  public void shellAdapterQueuesShellEventsPerConnection() throws Exception {
    shell = TestShell.start("config/shell-adapter.xml", "<shell-adapter/>");
    TestShell.waitFor(() -> loaded("shell-adapter"), 5000);
    ShellAdapterService adapter = shell.lookup(ShellAdapterService.class);
    ShellAdapterService.IConnection first = adapter.connect(), second = adapter.connect();
    shell.write("config/dom.xml", "<dom-to-configuration start=\"always\"/>");
    List<String> events = new ArrayList<String>();
    // The second connection is not drained until the end, so its queue must hold every event the
    // first one saw, in the same order.
    TestShell.waitFor(() -> drain(first, events).contains("dom 1") && events.contains("dom 3"), 5000);
    shell.remove("config/dom.xml");
    TestShell.waitFor(() -> drain(first, events).contains("dom 2"), 5000);
    assertEquals(events, drain(second, new ArrayList<String>()));
  }
}
