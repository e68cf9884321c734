package pcms2.shell;

import java.io.IOException;

import pcms2.framework.BaseComponent;
import pcms2.services.XMLConfigurationService;

/**
 * Test component: its first two starts throw; with need-xml it also looks up XMLConfigurationService.
 */
public class FailingComponent extends BaseComponent {
  static volatile int starts;
  static volatile long[] times = new long[10];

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
  }
}
