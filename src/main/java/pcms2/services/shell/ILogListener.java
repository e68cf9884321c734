package pcms2.services.shell;

/**
 * Receives the messages that components log.
 */
public interface ILogListener {
  void logMessage(LoggedMessage message);
}
