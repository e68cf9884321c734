package pcms2.services.shell;

/**
 * Receives component loads, unloads and state changes.
 */
public interface IShellStateListener {
  void stateChanged(ShellEvent event);
}
