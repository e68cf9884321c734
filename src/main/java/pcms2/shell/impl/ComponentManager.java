/*
 * Runs component start, stop and restart requests through one background thread. Public calls
 * append START or STOP events to a FIFO external queue and set a wake-up flag. The ManagerThread
 * drains that queue, and before each event and after the last it runs processDelayedQueue, which
 * handles wrapper-raised internal events and polls wrappers that asked for timed follow-up. The
 * earliest due time from that poll bounds how long the thread sleeps on the flag. Per-component
 * state lives in ComponentWrapper objects created lazily by name; configure queues the start-first
 * components, but nothing is processed until start() is called.
 */
package pcms2.shell.impl;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;
import pcms2.framework.util.Duration;
import pcms2.shell.IComponentManager;
import pcms2.shell.IFramework;

/**
 * Implements Component Manager.
 * The Component Manager is a part of PCMS 2.0 Framework. It manages
 * executive contexts of PCMS2.0 components.
 *
 * The component manager is responsible for holding executive context, that
 * contains Component Implementation Object and all information about
 * it's configuration, especially - services it requires.
 *
 * The component is started, when it is started-up by calling
 * startComponent method. Then, component's state becomes Starting and
 * framework starts to look for components required services, and if these
 * are all found, binds thems to it's context.
 *
 * After the component is started (it's state is Started), it can be
 * shut down by it's Component Manager, thus it's state becomes Stopping.
 * Afterwards component's implementation object and it's execution context are
 * released and component returns into stopped state, in which it's
 * initialization can be made again (starting it).
 *
 * If some of component required services becomes unavailable, component
 * manager restarts the component, thus releasing it's services, shut down
 * it, and then restart it again.
 */
public final class ComponentManager extends AbstractPart implements IComponentManager {

  private static final String LOG_DIRECTORY_KEY = "log-directory";
  private static final String LOG_LAYOUT_PATTERN_KEY = "log-layout-pattern";
  private static final String START_FIRST_COMPONENTS_KEY = "start-first";
  private static final String RESTART_PENALTY_KEY = "restart-penalty";
  private static final String PENALTY_MULTIPLICATOR_KEY = "penalty-multiplicator";
  private static final String STABILITY_INTERVAL_KEY = "stability-interval";

  private static final String DEFAULT_LOG_DIRECTORY = "logs/";
  private static final String DEFAULT_LOG_LAYOUT_PATTERN = "%d{yyMMdd HHmmss.SSS} %-6p %c{1} %m (%F:%L, %t)%n";
  private static final long DEFAULT_RESTART_PENALTY = 1000;
  private static final double DEFAULT_PENALTY_MULTIPLICATOR = 2.0;
  private static final long DEFAULT_STABILITY_INTERVAL = 10000;

  /**
   * Component name to ComponentWrapper; lazy creation in getWrapper and the clearing in shutdown
   * both synchronize on this map.
   */
  private final Map components;
  private String log_directory;
  private String log_layout_pattern;

  /**
   * Wrappers with pending internal events; pushed and popped at the front, so the newest event is
   * handled first.
   */
  private final LinkedList internal_queue;
  /**
   * ExternalEvent objects from the public start, stop and restart calls, consumed in arrival
   * order.
   */
  private final LinkedList external_queue;
  /**
   * Wrappers awaiting timed follow-up; only the manager thread touches it, and as a set it holds
   * each wrapper at most once.
   */
  private final Set delayed_queue;
  /**
   * Sticky wake-up signal: a set() made while the manager thread is busy stays set until its next
   * waitFlag, so no request is missed.
   */
  private final FlagNotifier flag = new FlagNotifier();
  /**
   * Created here but started only by start(); until then queued events just accumulate.
   */
  private final ManagerThread thread;

  private long restart_penalty;
  private double penalty_multiplicator;
  private long stability_interval;

  /**
   * The queues must exist before configure runs, because configure already calls startupComponent
   * for the start-first list.
   */
  public ComponentManager(IFramework framework, Properties configuration) {
    super(framework, "$CM");
    this.components = new HashMap();
    this.internal_queue = new LinkedList();
    this.external_queue = new LinkedList();
    this.delayed_queue = new HashSet();
    this.thread = new ManagerThread(this);
    configure(configuration);
  }

  private void configure(Properties configuration) {

    log_directory = configuration.getProperty(LOG_DIRECTORY_KEY);
    if (log_directory == null || log_directory.length() == 0) {
      log.warning(message("LogDirNotSpecified", LOG_DIRECTORY_KEY));
      log_directory = DEFAULT_LOG_DIRECTORY;
    } else {
      // Normalizes separators and forces a trailing slash, so a\b becomes a/b/ and file names can
      // be appended directly.
      log_directory = log_directory.replace('\\', '/');
      if (log_directory.charAt(log_directory.length() - 1) != '/')
        log_directory += '/';
    }

    log_layout_pattern = configuration.getProperty(LOG_LAYOUT_PATTERN_KEY);
    // Only a missing key falls back to the default pattern; an empty value is kept as is.
    if (log_layout_pattern == null) {
      log.warning(message("LogLayoutNotSpecified", LOG_LAYOUT_PATTERN_KEY));
      log_layout_pattern = DEFAULT_LOG_LAYOUT_PATTERN;
    }

    log.info(message("UsingLog", log_directory, log_layout_pattern));

    // Ensure, directory for component logs exist.
    new File(log_directory).mkdirs();

    // Each duration setting falls back to its default when missing, unparsable or negative; zero
    // is accepted.
    String temp = configuration.getProperty(RESTART_PENALTY_KEY);
    if (temp == null) {
      log.warning(message("RestartPenaltyNotSpecified", RESTART_PENALTY_KEY, new Long(DEFAULT_RESTART_PENALTY)));
      restart_penalty = DEFAULT_RESTART_PENALTY;
    } else {
      try {
        restart_penalty = Duration.parseMillis(temp);
      } catch (NumberFormatException e) {
        log.warning(message("WrongRestartPenalty", temp, new Long(DEFAULT_RESTART_PENALTY)));
        restart_penalty = DEFAULT_RESTART_PENALTY;
      }
      if (restart_penalty < 0) {
        log.warning(message("WrongRestartPenalty", temp, new Long(DEFAULT_RESTART_PENALTY)));
        restart_penalty = DEFAULT_RESTART_PENALTY;
      }
    }

    // Same fallback rules as the penalty; a multiplicator below 1 makes successive penalties
    // shrink instead of grow.
    temp = configuration.getProperty(PENALTY_MULTIPLICATOR_KEY);
    if (temp == null) {
      log.warning(message("PenaltyMultiplicatorNotSpecified", PENALTY_MULTIPLICATOR_KEY, new Double(DEFAULT_PENALTY_MULTIPLICATOR)));
      penalty_multiplicator = DEFAULT_PENALTY_MULTIPLICATOR;
    } else {
      try {
        penalty_multiplicator = Double.parseDouble(temp);
      } catch (NumberFormatException e) {
        log.warning(message("WrongPenaltyMultiplicator", temp, new Double(DEFAULT_PENALTY_MULTIPLICATOR)));
        penalty_multiplicator = DEFAULT_PENALTY_MULTIPLICATOR;
      }
      if (penalty_multiplicator < 0) {
        log.warning(message("WrongPenaltyMultiplicator", temp, new Double(DEFAULT_PENALTY_MULTIPLICATOR)));
        penalty_multiplicator = DEFAULT_PENALTY_MULTIPLICATOR;
      }
    }

    temp = configuration.getProperty(STABILITY_INTERVAL_KEY);
    if (temp == null) {
      log.warning(message("StabilityIntervalNotSpecified", STABILITY_INTERVAL_KEY, new Long(DEFAULT_STABILITY_INTERVAL)));
      stability_interval = DEFAULT_STABILITY_INTERVAL;
    } else {
      try {
        stability_interval = Duration.parseMillis(temp);
      } catch (NumberFormatException e) {
        log.warning(message("WrongStabilityInterval", temp, new Long(DEFAULT_STABILITY_INTERVAL)));
        stability_interval = DEFAULT_STABILITY_INTERVAL;
      }
      if (stability_interval < 0) {
        log.warning(message("WrongStabilityInterval", temp, new Long(DEFAULT_STABILITY_INTERVAL)));
        stability_interval = DEFAULT_STABILITY_INTERVAL;
      }
    }

    // Names are comma-separated and trimmed; StringTokenizer skips empty tokens between adjacent
    // commas, and names are queued, and so processed, in listed order.
    temp = configuration.getProperty(START_FIRST_COMPONENTS_KEY, "");

    StringTokenizer tokenizer = new StringTokenizer(temp, ",");
    while (tokenizer.hasMoreTokens()) {
      String component = tokenizer.nextToken().trim();
      log.info(message("StartFirstComponentFound", component));
      startupComponent(component);
    }

  }

  /**
   * Request record for the external queue; an event other than START or STOP is logged as a
   * failure when processed.
   */
  private static final class ExternalEvent {

    public static final int START = 1;
    public static final int STOP = 2;

    public final String component_name;
    public final int event;

    public ExternalEvent(String component_name, int event) {
      this.component_name = component_name;
      this.event = event;
    }
  }

  /**
   * Only queues the request and wakes the manager thread; the actual startup happens later on that
   * thread.
   */
  public void startupComponent(String component_name) {
    synchronized (external_queue) {
      external_queue.addLast(new ExternalEvent(component_name, ExternalEvent.START));
    }
    flag.set();
  }

  /**
   * Runs the wrapper's startup directly on the caller's thread, bypassing both queues, and creates
   * the wrapper if the name is new.
   */
  public void startupComponentNow(String component_name) {

    getWrapper(component_name).startup();
  }

  public void restartComponent(String component_name) {
    // Both events are added under one lock, so no other request can land between the STOP and the
    // START.
    synchronized (external_queue) {
      external_queue.addLast(new ExternalEvent(component_name, ExternalEvent.STOP));
      external_queue.addLast(new ExternalEvent(component_name, ExternalEvent.START));
    }
    flag.set();
  }

  public void shutdownComponent(String component_name) {
    synchronized (external_queue) {
      external_queue.addLast(new ExternalEvent(component_name, ExternalEvent.STOP));
    }
    flag.set();
  }

  /**
   * Like the other getters, a query for an unknown name creates and stores a new wrapper through
   * getWrapper.
   */
  public int getComponentState(String component_name) {
    return getWrapper(component_name).getState();
  }

  public ComponentContext getComponentContext(String component_name) {
    return getWrapper(component_name).getContext();
  }

  public int getComponentIncarnation(String component_name) {
    return getWrapper(component_name).getIncarnation();
  }

  public ComponentObject getComponentInstance(String component_name) {
    return getWrapper(component_name).getComponent();
  }

  private static final class ManagerThread extends Thread {
    private final ComponentManager manager;

    public ManagerThread(ComponentManager manager) {
      super("ComponentManagerMain");
      this.manager = manager;
    }

    /**
     * Each cycle drains all pending work, then sleeps until the earliest delayed deadline or a new
     * flag; an interrupt seen by the loop check or by wait ends the thread.
     */
    @Override
    public void run() {
      try {
        while (!interrupted()) {
          long wait_to = manager.processExternalQueue();
          manager.flag.waitFlag(wait_to);
        }
      } catch (InterruptedException ie) {
      }
    }
  }

  public void start() {
    thread.start();
  }

  /**
   * Interrupts the manager thread without waiting for it, then shuts down every wrapper on the
   * caller's thread and empties the map under its lock.
   */
  public void shutdown() {
    super.shutdown();
    thread.interrupt();
    synchronized (components) {
      Iterator i = components.values().iterator();
      while (i.hasNext()) {
        ((ComponentWrapper)i.next()).shutdown();
        i.remove();
      }
    }
    log.global(message("AllComponentsShutDown"));
  }

  public void addInternalEvent(ComponentWrapper cw) {
    synchronized (internal_queue) {
      internal_queue.addFirst(cw);
    }
    flag.set();
  }

  /**
   * The queue lock is released while a wrapper handles its event, so events added meanwhile are
   * picked up by the same loop.
   */
  private void processInternalQueue() {
    while (true) {
      ComponentWrapper cw;
      synchronized (internal_queue) {
        if (internal_queue.isEmpty())
          break;
        cw = (ComponentWrapper)internal_queue.removeFirst();
      }
      // A true result asks for timed follow-up; setting the flag makes the next waitFlag return at
      // once, so the new entry is polled even if the wait time was already computed without it.
      if (cw.processInternalEvent()) {
        delayed_queue.add(cw);
        flag.set();
      }
    }
  }

  /**
   * Exponential back-off: restart_penalty times penalty_multiplicator to the power restarts-1.
   * With defaults 1000 and 2.0, restarts 1, 2 and 3 give 1000, 2000 and 4000 ms, restarts 0 gives
   * 500, and results too large for a long clamp to Long.MAX_VALUE through the cast.
   */
  public long countPenalty(int restarts) {
    return (long)(restart_penalty * Math.pow(penalty_multiplicator, restarts - 1));
  }

  public long getStabilityInterval() {
    return stability_interval;
  }

  private static final class FlagNotifier {

    private boolean state;

    public FlagNotifier() {
    }

    /**
     * wait_to is an absolute time in milliseconds. Returns at once if the flag is set or the time
     * has passed, waits again after early wake-ups, and clears the flag whenever it returns
     * normally, so several set() calls collapse into one wake-up.
     */
    public void waitFlag(long wait_to) throws InterruptedException {
      synchronized (this) {
        long tm;
        while (!state && (tm = wait_to - System.currentTimeMillis()) > 0)
          wait(tm);
        state = false;
      }
    }

    public void set() {
      synchronized (this) {
        state = true;
        notifyAll();
      }
    }
  }

  /**
   * Returns the earliest absolute time a delayed wrapper next needs attention, or Long.MAX_VALUE
   * when none is waiting.
   */
  private long processDelayedQueue() {
    long min_time;
    processInternalQueue();
    synchronized (delayed_queue) {
      min_time = 0L;
      // min_time starts at 0 so at least one pass runs, and passes repeat while the earliest
      // returned time is already due. Example: if one wrapper returns 0 and another now+3000, the
      // first is dropped and the manager sleeps about three seconds.
      while (min_time <= System.currentTimeMillis()) {
        min_time = Long.MAX_VALUE;
        Iterator i = delayed_queue.iterator();
        while (i.hasNext()) {
          ComponentWrapper cw = (ComponentWrapper)i.next();
          long time = cw.processDelayed();
          if (time <= 0) {
            i.remove();
          } else {
            if (min_time > time)
              min_time = time;
          }
        }
        // Internal events run only after the iteration ends, because they may add to delayed_queue
        // and changing the set mid-iteration may make the iterator throw
        // ConcurrentModificationException.
        processInternalQueue();
      }
    }
    return min_time;
  }

  /**
   * Delayed and internal work is settled before each external event, so reactions to one request
   * are handled before the next is applied; only the final call's due time is returned.
   */
  private long processExternalQueue() {
    while (true) {
      processDelayedQueue();
      ExternalEvent e;
      synchronized (external_queue) {
        if (external_queue.isEmpty())
          break;
        e = (ExternalEvent)external_queue.removeFirst();
      }
      ComponentWrapper cw = getWrapper(e.component_name);
      switch (e.event) {
        case ExternalEvent.START :
          cw.startup();
          break;
        case ExternalEvent.STOP :
          cw.shutdown();
          break;
        default :
          log.fail("Unknown external event type: " + e.event);
      }
    }
    return processDelayedQueue();
  }

  /**
   * Creates the wrapper on first use under the map lock, so concurrent callers for one name share
   * one wrapper, which gets the log directory and layout pattern set by configure.
   */
  private ComponentWrapper getWrapper(String component_name) {

    ComponentWrapper cw;
    synchronized (components) {
      cw = (ComponentWrapper)components.get(component_name);
      if (cw == null)
        components.put(component_name, cw = new ComponentWrapper(framework, component_name, this, log_directory, log_layout_pattern));
    }
    return cw;
  }

}
