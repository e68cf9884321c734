package pcms2.etc.vfs.factories;

import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.EtcObject;
import pcms2.services.site.Clock;

/**
 * ClockFactory is a factory for Clock objects.
 * <br>
 * Clocks can be described by an XML file of following format:
 * <pre>
 * &lt;clock status="running" time="0.100" /&gt;
 * </pre>
 * or:
 * <pre>
 * &lt;clock status="paused" time="0" length="3.0" /&gt;
 * </pre>
 * 
 * Status can be one of the following:
 * <ul>
 *  <li> "before" meaning the time has not started yet
 *  <li> "running" meaning the time is on move
 *  <li> "paused" meaning the time stands still
 *  <li> "over" meaning the time is over
 * </ul>
 * 
 * Length is optional and defaults to 0. <br>
 * When time is not specified, it is set to the length. <br>
 * When status is not specified, it is derived from time and length.
 * 
 */
public class ClockFactory extends AbstractEtcVFSXMLFactory {
  private static final String serviceName = "vfs.xml.clock";

  /**
   * Returns the implemented interface class: <br>
   * {@link Clock}
   */
  public Class getObjectsClass() {
    return Clock.class;
  }

  protected String getServiceName() {
    return serviceName;
  }

  /**
   * pre-condition:
   * <br>configuration defines a clock, sourceStream is a valid stream
   * 
   * post-condition:
   * <br>Instance of {@link ClockImpl} is returned
   * if configuration didn't contain a valid xml description of a
   * clock, returns null.
   */
  protected EtcObject createObject(String id, Configuration cfg,
                                   ParsedStream sourceStream) {
    try {
      return new ClockImpl(id, cfg, sourceStream);
    } catch (ConfigurationException e) {
      // An invalid description yields null without logging.
      return null;
    }
  }

  private class ClockImpl extends AbstractEtcVFSXMLFactory.AbstractEtcObjectImpl
      implements Clock {
    private static final String STATUS_BEFORE_STRING = "before";

    private static final String STATUS_RUNNING_STRING = "running";

    private static final String STATUS_PAUSED_STRING = "paused";

    private static final String STATUS_OVER_STRING = "over";

    private static final String STATUS_ATTRIBUTE = "status";

    private static final String TIME_ATTRIBUTE = "time";

    private static final String LENGTH_ATTRIBUTE = "length";

    private int status;

    private long time;

    private long length;

    /**
     * creates an instance of {@link ClockImpl} based on given parameters<br>
     * 
     * pre-condition:<br>
     * Given configuration document is a valid clock description
     * post-condition:<br>
     * Returned instance represents the described clock
     * 
     * @throws ConfigurationException - when configuration doesn't describe a valid clock
     */
    public ClockImpl(String id, Configuration cfg, ParsedStream stream)
      throws ConfigurationException {
      super(id, cfg, stream);

      // Time defaults to length. With only length="3.0", time equals length and the derived status
      // is over. With neither attribute, both are 0 and the status is before.
      length = cfg.getDuration(LENGTH_ATTRIBUTE, 0L);
      time = cfg.getDuration(TIME_ATTRIBUTE, length);

      // Matching is case-sensitive. An unknown value such as "Running" is treated like a missing
      // one, and the status is derived.
      String status_string = cfg.get(STATUS_ATTRIBUTE);

      // status codes: 1 before, 2 running, 3 paused, 4 over
      if (STATUS_BEFORE_STRING.equals(status_string)) status = 1;
      else if (STATUS_RUNNING_STRING.equals(status_string))
        status = 2;
      else if (STATUS_PAUSED_STRING.equals(status_string))
        status = 3;
      else if (STATUS_OVER_STRING.equals(status_string))
        status = 4;
      else {
        // Time 0 is tested first, so time 0 with length 0 gives before rather than over. A derived
        // status is never running; any other time gives paused.
        if (time == 0L) status = 1;
        else if (time == length) status = 4;
        else status = 3;
      }
    }

    /**
     * Returns the clock status. See {@link Clock}
     * 
     * @return the clock status
     */
    public int getStatus() {
      return status;
    }

    /**
     * Returns the time passed relative to the time when this Clock started.
     * 
     * @return time already passed
     */
    public long getTime() {
      return time;
    }

    /**
     * Returns the total length of the clock.
     * 
     * @return total length of the clock
     */
    public long getLength() {
      return length;
    }

  }
}
