/*
 * Takes component additions, removals and state changes, and supplies the shell management service
 * and a log4j appender.
 */
package pcms2.shell;

import org.apache.log4j.Appender;

import pcms2.services.shell.ShellManagementService;

public interface IShellManager {
  void addComponent(String name);

  void removeComponent(String name);

  void componentStateChanged(String name);

  ShellManagementService getShellManagementService();

  Appender getLogAppender();
}
