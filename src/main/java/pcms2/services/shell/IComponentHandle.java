/*
 * Gives read-only access to one component as the shell sees it; ShellEvent and
 * ShellManagementService hand these out as components load, unload or change state.
 */
package pcms2.services.shell;

import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;

/**
 * A component as the shell manages it.
 */
public interface IComponentHandle {
  String getName();

  String getFullName();

  Configuration getDescriptor();

  Configuration getConfiguration();

  int getState();

  ComponentObject getComponent();

  ComponentContext getContext();

  int getIncarnation();

  IThread[] getThreads();
}
