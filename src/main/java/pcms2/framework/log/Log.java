package pcms2.framework.log;

/**
 * Priorities are ints, and a larger value is more severe. They run from DEBUG 10000 to FAIL 60000,
 * spaced 5000 apart up to WARNING and 10000 apart above it. A priority is enabled when it is at
 * least the log's threshold.
 */
public interface Log {

  /**
   * Receives the log that produced the message. In AbstractLog this may be a descendant of the log
   * the listener was added to, since ancestors are notified too.
   */
  public interface Listener {
    public void logRecorded(Log log, int priority, String message, Throwable t);
  }

  /**
   * With highest priority.
   */
  public final static int FAIL = 60000;

  /**
   * With high priority.
   */
  public final static int FATAL = 50000;

  /**
   * With somewhat high priority.
   */
  public final static int ERROR = 40000;

  /**
   * With medium priority.
   */
  public final static int WARNING = 30000;

  /**
   * For global information in distributed systems.
   */
  public final static int GLOBAL = 25000;

  /**
   * For local information.
   */
  public final static int INFO = 20000;

  /**
   * For testing infos.
   */
  public final static int CONFIG = 15000;

  /**
   * With lowest priority.
   */
  public final static int DEBUG = 10000;

  public boolean equals(Object obj);

  public int hashCode();

  public String toString();

  /**
   * Writes a log message of highest priority.
   *
   * @param message Message.
   */
  public void fail(String message);

  /**
   * Writes a log message of highest priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void fail(String message, Throwable t);

  /**
   * Writes a log message of high priority.
   *
   * @param message Message.
   */
  public void fatal(String message);

  /**
   * Writes a log message of high priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void fatal(String message, Throwable t);

  /**
   * Writes a log message of somewhat high priority.
   *
   * @param message Message.
   */
  public void error(String message);

  /**
   * Writes a log message of somewhat high priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void error(String message, Throwable t);

  /**
   * Writes a log message of medium priority.
   *
   * @param message Message.
   */
  public void warning(String message);

  /**
   * Writes a log message of medium priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void warning(String message, Throwable t);

  /**
   * Writes a log message of global information priority.
   *
   * @param message Message.
   */
  public void global(String message);

  /**
   * Writes a log message of global information priority with an attached
   * exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void global(String message, Throwable t);

  /**
   * Writes a log message of low priority.
   *
   * @param message Message.
   */
  public void info(String message);

  /**
   * Writes a log message of low priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void info(String message, Throwable t);

  /**
   * Writes a message of testing info priority.
   *
   * @param message Message.
   */
  public void config(String message);

  /**
   * Writes a message of testing info priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void config(String message, Throwable t);

  /**
   * Writes a log message of lowest priority.
   *
   * @param message Message.
   */
  public void debug(String message);

  /**
   * Writes a log message of lowest priority with an attached exception.
   *
   * @param message Message.
   * @param t Attached exception.
   */
  public void debug(String message, Throwable t);

  /**
   * Writes a log message of given priority.
   *
   * @param priority Priority of the message.
   * @param message Message.
   */
  public void log(int priority, String message);

  /**
   * Writes a log message of given priority and an attached exception.
   *
   * @param priority Priority of the message.
   * @param message Message.
   * @param t Attached exception.
   */
  public void log(int priority, String message, Throwable t);

  /**
   * Checks whether the given priority is at least as high as this log's
   * priority.
   *
   * @param priority Priority to be checked.
   *
   * @return If enabled.
   */
  public boolean isEnabled(int priority);

  /**
   * Returns the child log for id. In AbstractLog, repeated calls with one id return the same
   * instance, and a null id throws NullPointerException.
   */
  public Log identify(String id);

  /**
   * Returns the identifier of this log.
   *
   * @return The identifier of this log.
   */
  public String getId();

  /**
   * Returns the parent log of this log tree.
   *
   * @return The parent log of this log tree.
   */
  public Log getParent();

  /**
   * In AbstractLog a listener may be added more than once and is then called once per addition,
   * most recent first.
   */
  public void addListener(Listener l);

  /**
   * In AbstractLog this throws IllegalStateException when the listener is not registered.
   */
  public void removeListener(Listener l);
}
