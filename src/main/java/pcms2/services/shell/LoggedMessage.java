/*
 * Holds one logged message, fixed at construction; LogAdapterService returns arrays of these and
 * ILogListener receives them one at a time.
 */
package pcms2.services.shell;

/**
 * One message logged by a component.
 */
public class LoggedMessage {
  private final String component;
  /**
   * Priority is a plain int; this class gives its values no meaning.
   */
  private final int priority;
  private final String message;
  private final Throwable throwable;

  public LoggedMessage(String component, int priority, String message, Throwable throwable) {
    this.component = component;
    this.priority = priority;
    this.message = message;
    this.throwable = throwable;
  }

  public String getComponent() {
    return component;
  }

  public int getPriority() {
    return priority;
  }

  public String getMessage() {
    return message;
  }
}
