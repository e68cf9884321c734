/*
 * Gives each shell part one access point to the log and to every manager, configurator and tracker
 * interface.
 */
package pcms2.shell;

import pcms2.framework.ri.Log4jLog;

public interface IFramework {
  Log4jLog getLog();

  IServiceManager getServiceManager();

  IExportedObjectManager getExportedObjectManager();

  IComponentManager getComponentManager();

  IConfigurationTracker getConfigurationTracker();

  IConfigurator getConfigurator();

  IThreadManager getThreadManager();

  IShellManager getShellManager();
}
