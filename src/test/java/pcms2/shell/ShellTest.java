/*
 * Tests the shell framework through TestShell: configuration files that start, restart and stop
 * components, starts triggered by lookups, the growing retry penalty, races between stopping and
 * restarting, components waiting for a service, and failing constructors. It also tests
 * per-incarnation thread lists, listener locking, FileTracker and WHashSet on their own, and the
 * Main entry point run in a child JVM. FailingComponent's static counters are shared by every
 * test, so reset sets starts to zero before each one and tests needing another starting value set
 * it afterwards. Its values map onto behaviours: starts below 0 makes the constructor throw, and
 * starts 0 or 1 makes activate throw.
 */
package pcms2.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import pcms2.services.XMLConfigurationService;
import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.ShellManagementService;
import pcms2.shell.impl.util.FileTracker;
import pcms2.shell.impl.util.WHashSet;

public class ShellTest {
  private TestShell shell;

  @org.junit.Before
  public void reset() {
    FailingComponent.starts = 0;
  }

  @After
  public void stop() throws Exception {
    if (shell != null)
      shell.stop();
  }

  /**
   * Whether XMLConfigurationService is registered, which the tests use to tell whether the
   * dom-to-configuration component is running.
   */
  private boolean registered() {
    return shell.framework.getServiceManager().isRegistred(null, XMLConfigurationService.class);
  }

  /**
   * Finds the component's state by handle name, or 0 if no handle has that name. The tests read 1
   * after a successful start and 3 for a component stopped until its file changes.
   */
  private int state(String name) {
    IComponentHandle[] handles = shell.lookup(ShellManagementService.class).getComponents();
    for (int i = 0; i < handles.length; i++)
      if (handles[i].getName().equals(name))
        return handles[i].getState();
    return 0;
  }

  @Test
  public void configurationFileStartsRestartsAndStopsItsComponent() throws Exception {
    // start="always" starts the component as soon as its file is read, "never" stops it, and
    // removing the file stops it as well.
    shell = TestShell.start("config/dom.xml", "<dom-to-configuration start=\"always\"/>");
    TestShell.waitFor(this::registered, 5000);
    shell.write("config/dom.xml", "<dom-to-configuration start=\"never\"/>");
    TestShell.waitFor(() -> !registered(), 5000);
    shell.write("config/dom.xml", "<dom-to-configuration start=\"always\"/>");
    TestShell.waitFor(this::registered, 5000);
    shell.remove("config/dom.xml");
    TestShell.waitFor(() -> !registered(), 5000);
  }

  @Test
  public void lookupStartsTheComponentListedForTheService() throws Exception {
    // Without a start attribute the component stays stopped, as the assertion after one second
    // shows, until a lookup of its service starts it.
    shell = TestShell.start("config/dom.xml", "<dom-to-configuration/>");
    Thread.sleep(1000);
    assertFalse(registered());
    XMLConfigurationService xml = shell.lookup(XMLConfigurationService.class);
    assertNotNull(xml);
    assertEquals("b", xml.convert(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new java.io.ByteArrayInputStream("<a x=\"b\"/>".getBytes())).getDocumentElement(), "t").get("x"));
  }

  @Test
  public void failedStartIsRetriedAfterAGrowingPenaltyAndLogged() throws Exception {
    shell = TestShell.start("config/failing.xml", "<failing class=\"pcms2.shell.FailingComponent\" start=\"always\"/>");
    // Starts 0 and 1 throw and start 2 succeeds, leaving starts at 3, and the times array records
    // the three attempts. With a restart penalty of 500 ms, the gaps must be at least 500 ms and
    // then at least 1000 ms.
    TestShell.waitFor(() -> FailingComponent.starts == 3 && state("failing") == 1, 10000);
    long first = FailingComponent.times[1] - FailingComponent.times[0];
    long second = FailingComponent.times[2] - FailingComponent.times[1];
    assertTrue(first + " " + second, first >= 500 && second >= 1000);
    String log = new String(Files.readAllBytes(shell.file("logs/failing.log").toPath()));
    assertTrue(log, log.contains("start 2"));
  }

  @Test
  public void componentStoppedByItsFileIsNotRestartedByItsOwnRequest() throws Exception {
    // Starting from 2, the first activate passes its check (2 < 2 is false) and starts becomes 3.
    FailingComponent.starts = 2;
    shell = TestShell.start("config/failing.xml", "<failing class=\"pcms2.shell.FailingComponent\" restart-when-stopped=\"y\" start=\"always\"/>");
    TestShell.waitFor(() -> FailingComponent.starts == 3, 5000);
    // Removing the file stops the component, and its passivate then asks for a restart. A second
    // incarnation appearing in the log would mean that request was honoured.
    shell.remove("config/failing.xml");
    Thread.sleep(2000);
    String log = new String(Files.readAllBytes(shell.file("logs/failing.log").toPath()));
    assertFalse(log, log.contains("incarnation 2"));
  }

  @Test
  public void componentBeingStoppedIsNotStartedBesideItself() throws Exception {
    FailingComponent.starts = 2;
    // slow-stop makes passivate count down the latch and then sleep for one second.
    shell = TestShell.start("config/failing.xml", "<failing class=\"pcms2.shell.FailingComponent\" slow-stop=\"y\" start=\"always\"/>");
    TestShell.waitFor(() -> FailingComponent.starts == 3, 5000);
    // Only the attribute value changes, which is enough for the shell to treat the file as changed
    // and restart the component.
    shell.write("config/failing.xml", "<failing class=\"pcms2.shell.FailingComponent\" slow-stop=\"z\" start=\"always\"/>");
    // From here on the old incarnation is inside its slow passivate.
    FailingComponent.stopping.await();
    // What a lookup of one of its services does while it stops.
    IComponentHandle[] handles = shell.lookup(ShellManagementService.class).getComponents();
    for (int i = 0; i < handles.length; i++)
      if (handles[i].getName().equals("failing"))
        shell.framework.getComponentManager().startupComponentNow(handles[i].getFullName());
    assertEquals(3, FailingComponent.starts);
    // Once the stop finishes, the restart for the changed file brings starts to 4.
    TestShell.waitFor(() -> FailingComponent.starts == 4, 5000);
  }

  @Test
  public void componentWaitingForAServiceStartsWhenItAppears() throws Exception {
    // need-xml makes activate look up XMLConfigurationService. No provider file exists yet, so
    // activate never reaches its counter and starts stays 0; once the lookup succeeds, activate
    // sets starts to 100.
    shell = TestShell.start("config/waiter.xml", "<waiter class=\"pcms2.shell.FailingComponent\" need-xml=\"y\" start=\"always\"/>");
    Thread.sleep(1500);
    assertEquals(0, FailingComponent.starts);
    // The provider is only bound to its file: it starts on the waiting component's lookup.
    shell.write("config/dom.xml", "<dom-to-configuration/>");
    TestShell.waitFor(() -> FailingComponent.starts == 100, 5000);
  }

  @Test
  public void throwingConstructorStopsItsComponentButNotTheManager() throws Exception {
    // A negative starts makes FailingComponent's constructor throw.
    FailingComponent.starts = -1;
    shell = TestShell.start("config/failing.xml", "<failing class=\"pcms2.shell.FailingComponent\" start=\"always\"/>");
    // 3: stopped until its configuration changes.
    TestShell.waitFor(() -> state("failing") == 3, 5000);
    // The manager must still handle other configuration files after that failure.
    shell.write("config/dom.xml", "<dom-to-configuration start=\"always\"/>");
    TestShell.waitFor(this::registered, 5000);
  }

  @Test
  public void threadsAreListedPerIncarnation() throws Exception {
    shell = TestShell.start();
    IThreadManager threads = shell.framework.getThreadManager();
    CountDownLatch done = new CountDownLatch(1);
    threads.startThread(() -> {
      try {
        done.await();
      } catch (InterruptedException e) {
      }
    }, "c", "c", 1, "t", null);
    // The thread is listed under component "c" for incarnation 1 only; incarnation 2 has none.
    TestShell.waitFor(() -> threads.getComponentThreads("c", 1).length == 1, 5000);
    assertEquals(0, threads.getComponentThreads("c", 2).length);
    // Releases the waiting thread so it ends.
    done.countDown();
  }

  @Test
  public void listenerAskingForComponentsDoesNotBlockAnotherListenerBeingAdded() throws Exception {
    shell = TestShell.start();
    ShellManagementService service = shell.lookup(ShellManagementService.class);
    CountDownLatch delivering = new CountDownLatch(1);
    // During the first event the listener sleeps for 500 ms and then calls getComponents; the
    // adder thread must still add its listener in that time.
    service.addShellStateListener(event -> {
      if (delivering.getCount() > 0) {
        delivering.countDown();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
      }
      service.getComponents();
    });
    // Writing a configuration file produces a shell state event for the listener.
    shell.write("config/dom.xml", "<dom-to-configuration/>");
    delivering.await();
    Thread adder = new Thread(() -> service.addShellStateListener(event -> { }));
    adder.start();
    // If the adder is still alive after three seconds, adding a listener was blocked by the
    // delivery.
    adder.join(3000);
    assertFalse(adder.isAlive());
  }

  /** Counts added files; the very first call waits a while, as a slow listener does. */
  private static final class SlowListener implements FileTracker.IListener {
    /**
     * Static, so it is shared by every instance: only the first fileAdded call across all
     * listeners sleeps.
     */
    static final CountDownLatch inside = new CountDownLatch(1);
    final AtomicInteger added = new AtomicInteger();

    public void fileAdded(String filename) {
      added.incrementAndGet();
      if (inside.getCount() > 0) {
        inside.countDown();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
      }
    }

    public void fileRemoved(String filename) {
    }

    public void fileChanged(String filename) {
    }
  }

  @Test
  public void fileEventsStillArriveAfterAListenerIsAddedDuringDelivery() throws Exception {
    // A standalone FileTracker on its own temporary directory, with no shell involved.
    File dir = Files.createTempDirectory("pcms2-tracker").toFile();
    FileTracker tracker = new FileTracker();
    tracker.addTrackingRegion(dir.getPath(), "xml");
    tracker.setInterval(100);
    tracker.addListener(new SlowListener());
    tracker.addListener(new SlowListener());
    tracker.start();
    Files.write(new File(dir, "a.xml").toPath(), new byte[0]);
    // Waits until a delivery for a.xml is in progress, so the late listener is added during that
    // delivery.
    SlowListener.inside.await();
    SlowListener late = new SlowListener();
    tracker.addListener(late);
    Files.write(new File(dir, "b.xml").toPath(), new byte[0]);
    try {
      // The late listener must receive the event for b.xml. shutdown runs in finally so the
      // tracker's thread is stopped even when the wait fails.
      TestShell.waitFor(() -> late.added.get() == 1, 5000);
    } finally {
      tracker.shutdown();
    }
  }

  @Test
  public void weakSetIteratorRemovesNoElementItDidNotReturn() {
    WHashSet set = new WHashSet();
    set.add("a");
    set.add("b");
    Iterator i = set.iterator();
    Object returned = i.next();
    // hasNext is called after next, so a following remove must affect only the element next
    // returned, or else throw.
    i.hasNext();
    try {
      i.remove();
    } catch (IllegalStateException refused) {
    }
    // Whichever element next did not return must still be in the set.
    assertTrue(set.contains(returned.equals("a") ? "b" : "a"));
  }

  /**
   * Runs pcms2.shell.Main in a new JVM with this classpath, writes input to its standard input and
   * closes it, then reads the merged output until the process ends. The output is read before
   * waitFor so a full pipe cannot stall the child.
   */
  private static String run(String input, String... args) throws Exception {
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = "pcms2.shell.Main";
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    try (OutputStream in = process.getOutputStream()) {
      in.write(input.getBytes());
    }
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return output;
  }

  /**
   * The timeout bounds the three child processes.
   */
  @Test(timeout = 60000)
  public void mainChecksItsArgumentsAndObeysTheConsole() throws Exception {
    assertTrue(run("").contains("Usage"));
    File dir = Files.createTempDirectory("pcms2-main").toFile();
    File properties = new File(dir, "server.properties");
    Files.write(properties.toPath(), "log-directory=logs\n".getBytes());
    // A properties file without a log4j entry gives output mentioning log4j.
    assertTrue(run("", properties.getPath()).contains("log4j"));
    File log4j = new File(dir, "log4j.properties");
    Files.write(log4j.toPath(), ("log4j.rootLogger=INFO, stdout\nlog4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
        + "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n").getBytes());
    Files.write(properties.toPath(), ("log4j=" + log4j + "\nlog-directory=" + dir + "\nconfiguration-dirs=" + dir
        + "/config\nlocale=en\n").getBytes());
    // With complete properties, the console runs threads and memory, reports the unknown command
    // nonsense, and quits on q.
    String output = run("threads\nmemory\nnonsense\nq\n", properties.getPath());
    assertTrue(output, output.contains("ShellConsole") && output.contains("nonsense") && output.contains("quit"));
  }
}
