package pcms2.services.shell;

import pcms2.framework.Service;

/**
 * The shell's own view of its components and their logs.
 */
public interface ShellManagementService extends Service {
  void addLogListener(ILogListener listener);

  void removeLogListener(ILogListener listener);

  IComponentHandle[] getComponents();

  /**
   * Returns the components known now; later loads, unloads and state changes are sent as events.
   */
  IComponentHandle[] addShellStateListener(IShellStateListener listener);

  void removeShellStateListener(IShellStateListener listener);
}
