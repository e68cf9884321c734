/*
 * Base for tree-structured logs in which each log has an id and an optional parent. log() writes
 * through the subclass's logImpl, then notifies this log's listeners and those of every ancestor,
 * always passing the originating log. identify creates child logs once through identifyImpl and
 * caches them by id. Listeners are held as a single bare Listener or, when there are two or more,
 * as a ListenerList chain. isEnabled decides which priorities reach listeners and, by default,
 * accepts all of them.
 */
package pcms2.framework.log;

import java.util.HashMap;

import pcms2.framework.util.Localizer;

public abstract class AbstractLog
          extends Localizer
           implements Log {

  /**
   * Null for a root log; both log() and toString walk this chain upward.
   */
  private final AbstractLog parent;
  private final String      id;
  /**
   * Null, a single listener, or the head of a ListenerList chain of at least two nodes; changed
   * only inside synchronized methods.
   */
  private Listener          listed_listeners;
  /**
   * Created lazily by identify; maps a child id to its cached child log.
   */
  private HashMap           id_map;

  public AbstractLog() {
    this.id = null;
    this.parent = null;
  }

  public AbstractLog(String id, AbstractLog parent) {
    this.id = id;
    this.parent = parent;
  }

  /**
   * Writes a log message of given priority.
   *
   * @param priority Priority of the message.
   * @param message Message.
   */
  public void log(int priority, String message) {
    log(priority, message, null);
  }

  /**
   * Writes a log message of given priority and an attached exception.
   *
   * @param priority Priority of the message.
   * @param message Message.
   * @param t Attached exception.
   */
  public void log(int priority, String message, Throwable t) {
    // Log message in this log.
    logImpl(priority, message, t);
    // Notify the listeners of this log.
    fireLogRecorded(this, priority, message, t);
    // Notify the listeners of every ancestor log.
    for (AbstractLog l = parent; null != l; l = l.parent) {
      // Each ancestor applies its own isEnabled, so a parent set to a higher level can drop a
      // message that this log still wrote.
      l.fireLogRecorded(this, priority, message, t);
    }
  }

  /**
   * Writes the message to the underlying log.
   *
   * @param priority Priority of the message.
   * @param message Message.
   * @param t Attached exception, may be null.
   */
  protected abstract void logImpl(int priority, String message, Throwable t);

  /**
   * Runs while holding this log's monitor, so listener callbacks run under that lock.
   */
  protected synchronized void fireLogRecorded(Log     log,
                                              int     priority,
                                              String  message,
                                              Throwable t) {
    if (null != listed_listeners && isEnabled(priority)) {
      listed_listeners.logRecorded(log, priority, message, t);
    }
  }

  public String getId() {
    return id;
  }

  public Log getParent() {
    return parent;
  }

  /**
   * Repeated calls with the same id return the same instance, for example identify("db") twice.
   * Because the method is synchronized, at most one child is created per id.
   */
  public synchronized Log identify(String id) {
    if (null == id) {
      throw new NullPointerException();
    }
    if (null == id_map) {
      id_map = new HashMap();
    }
    Log log = (Log)id_map.get(id);
    if (null == log) {
      log = identifyImpl(id);
      id_map.put(id, log);
    }
    return log;
  }

  protected abstract Log identifyImpl(String id);

  /**
   * Each new listener goes to the front of the chain: adding A, then B, then C gives C, B, A.
   * Adding the same listener twice gives it two entries.
   */
  public synchronized void addListener(Listener listener) {
    if (null == listener) {
      throw new NullPointerException();
    }
    if (null == listed_listeners) {
      listed_listeners = listener;
    }
    else if (listed_listeners instanceof ListenerList) {
      listed_listeners = new ListenerList(listener, (ListenerList)listed_listeners);
    }
    else {

      listed_listeners = new ListenerList(listener, new ListenerList(listed_listeners));
    }
  }

  /**
   * Removes the first entry identical (==) to the argument. It throws IllegalStateException when
   * there are no listeners or the listener is not found.
   */
  public synchronized void removeListener(Listener listener) {
    if (null == listed_listeners) {
      throw new IllegalStateException();
    }
    if (listed_listeners instanceof ListenerList) {
      ListenerList ll = (ListenerList)listed_listeners;
      // The head node matched. Because a chain holds at least two nodes, ll is non-null here, and
      // it collapses to a bare listener when only one node remains. For example, removing B from
      // B, A leaves bare A.
      if (ll.listener == listener) {
        ll = ll.next;
        listed_listeners = null == ll.next ? ll.listener : ll;
        return;
      }
      ListenerList prev = ll;
      for (ll = ll.next;;) {
        if (ll.listener == listener) {
          break;
        }
        prev = ll;
        ll = ll.next;
        if (null == ll) {
          throw new IllegalStateException();
        }
      }
      prev.next = ll.next;
      // Collapses only when the head is the last node left. For example, removing A from B, A
      // leaves bare B, while removing A from C, B, A keeps the chain C, B.
      if (listed_listeners == prev && null == prev.next) {
        listed_listeners = prev.listener;
      }
    }
    else {
      if (listed_listeners == listener) {
        listed_listeners = null;
      }
      else {
        throw new IllegalStateException();
      }
    }
  }

  /**
   * A node in the chain that is itself a Listener, so fireLogRecorded makes one call whatever the
   * count.
   */
  private static class ListenerList
          implements Listener {

    ListenerList next;
    final Listener       listener;

    public ListenerList(Listener listener) {
      this.listener = listener;
    }

    public ListenerList(Listener l, ListenerList next) {
      this.listener = l;
      this.next = next;
    }

    /**
     * Calls nodes head first, so the newest listener runs first. An exception from one listener
     * propagates and skips the rest.
     */
    public void logRecorded(Log log, int priority, String message, Throwable t) {
      ListenerList ll = this;
      for (;;) {
        ll.listener.logRecorded(log, priority, message, t);
        ll = ll.next;
        if (null == ll) {
          break;
        }
      }
    }
  }

  /**
   * Builds a dotted path by recursing through parents; root, then "db", then "pool" gives
   * "log:root.db.pool".
   */
  public String toString() {
    return null == parent ? "log:root" : new StringBuffer().append(parent).append(".").append(id).toString();
  }

  public void fail(String message) {
    log(FAIL, message);
  }

  public void fail(String message, Throwable t) {
    log(FAIL, message, t);
  }

  public void fatal(String message) {
    log(FATAL, message);
  }

  public void fatal(String message, Throwable t) {
    log(FATAL, message, t);
  }

  public void error(String message) {
    log(ERROR, message);
  }

  public void error(String message, Throwable t) {
    log(ERROR, message, t);
  }

  public void warning(String message) {
    log(WARNING, message);
  }

  public void warning(String message, Throwable t) {
    log(WARNING, message, t);
  }

  public void global(String message) {
    log(GLOBAL, message);
  }

  public void global(String message, Throwable t) {
    log(GLOBAL, message, t);
  }

  public void info(String message) {
    log(INFO, message);
  }

  public void info(String message, Throwable t) {
    log(INFO, message, t);
  }

  public void config(String message) {
    log(CONFIG, message);
  }

  public void config(String message, Throwable t) {
    log(CONFIG, message, t);
  }

  public void debug(String message) {
    log(DEBUG, message);
  }

  public void debug(String message, Throwable t) {
    log(DEBUG, message, t);
  }

  public boolean isEnabled(int priority) {
    return true;
  }
}
