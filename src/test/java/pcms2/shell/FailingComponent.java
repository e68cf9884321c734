package pcms2.shell;

import java.io.IOException;

import pcms2.framework.BaseComponent;
import pcms2.services.XMLConfigurationService;

/**
 * Test component: its first two starts throw; with need-xml it also looks up XMLConfigurationService;
 * with starts below zero its constructor throws.
 */
public class FailingComponent extends BaseComponent {
  static volatile int starts;
  static volatile long[] times = new long[10];
  static final java.util.concurrent.CountDownLatch stopping = new java.util.concurrent.CountDownLatch(1);

  public FailingComponent() {
    if (starts < 0)
      throw new IllegalStateException("constructor failing on purpose");
  }

  protected void activate() throws IOException {
    if (config.getString("need-xml", null) != null) {
      lookupService(null, XMLConfigurationService.class);
      starts = 100;
      return;
    }
    times[starts] = System.currentTimeMillis();
    log.info("start " + starts);
    if (starts++ < 2)
      throw new IOException("failing on purpose");
  }

  /** With restart-when-stopped it asks for a restart while it is being stopped, as its threads may. */
  protected void passivate() {
    if (config.getString("restart-when-stopped", null) != null)
      restart();
    // With slow-stop it takes a second to stop, as a component saving its state does.
    if (config.getString("slow-stop", null) != null) {
      stopping.countDown();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }
  }
}
