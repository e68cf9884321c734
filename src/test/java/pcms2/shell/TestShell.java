package pcms2.shell;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import pcms2.framework.ri.Log4jLog;
import pcms2.shell.impl.Framework;

/**
 * Test harness: the real Framework on a temporary directory holding config/ and logs/.
 */
public final class TestShell {
  public final File dir;
  public final Framework framework;

  private TestShell(File dir, Properties properties) {
    this.dir = dir;
    this.framework = new Framework(properties);
  }

  /** Starts a shell after writing the files given as pairs of path (under the new directory) and content. */
  public static TestShell start(String... files) throws IOException {
    File dir = Files.createTempDirectory("pcms2-test").toFile();
    new File(dir, "config").mkdirs();
    new File(dir, "logs").mkdirs();
    for (int i = 0; i < files.length; i += 2)
      write(dir, files[i], files[i + 1]);
    write(dir, "log4j.properties", "log4j.rootLogger=INFO, stdout\n"
        + "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
        + "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n"
        + "log4j.appender.stdout.layout.ConversionPattern=%d{HH:mm:ss.SSS} %-6p %c %m%n\n");
    Properties properties = new Properties();
    properties.setProperty("log4j", new File(dir, "log4j.properties").getPath());
    properties.setProperty("log-directory", new File(dir, "logs").getPath());
    properties.setProperty("locale", "en");
    properties.setProperty("configuration-dirs", new File(dir, "config").getPath());
    properties.setProperty("configuration-extension", "xml");
    properties.setProperty("configuration-interval", "200ms");
    properties.setProperty("restart-penalty", "500ms");
    properties.setProperty("thread-timeout", "5s");
    // The shell's console must not read the test runner's own standard input.
    System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
    Log4jLog.configure(properties.getProperty("log4j"), properties.getProperty("log-directory"));
    TestShell shell = new TestShell(dir, properties);
    // Lookups see the configuration files only once the tracker's first scan is over.
    try {
      waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("FileTracker")
        && t.getState() == Thread.State.TIMED_WAITING) && shell.framework.getConfigurationTracker().isStable(), 5000);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    return shell;
  }

  private static void write(File dir, String path, String content) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    long before = file.lastModified();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes("UTF-8"));
    }
    // A change within the same clock tick must still be seen as a change.
    if (file.lastModified() <= before)
      file.setLastModified(before + 1000);
  }

  public void write(String path, String content) throws IOException {
    write(dir, path, content);
  }

  public void remove(String path) {
    new File(dir, path).delete();
  }

  public File file(String path) {
    return new File(dir, path);
  }

  public Object lookup(String name, Class iface) {
    return framework.getServiceManager().lookupService(name, iface);
  }

  public <T> T lookup(Class<T> iface) {
    return iface.cast(lookup(null, iface));
  }

  public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        fail("condition not met in " + ms + " ms");
      Thread.sleep(50);
    }
  }

  public void stop() throws Exception {
    Method shutdown = Framework.class.getDeclaredMethod("shutdown");
    shutdown.setAccessible(true);
    shutdown.invoke(framework);
    // Shut down once: the framework's hook would do it again at exit.
    java.lang.reflect.Field hook = Framework.class.getDeclaredField("shutdown_hook");
    hook.setAccessible(true);
    Runtime.getRuntime().removeShutdownHook((Thread) hook.get(framework));
    // The shell's log worker is never stopped by the shell itself and would keep the JVM alive.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("LogWorker"))
        thread.interrupt();
  }
}
