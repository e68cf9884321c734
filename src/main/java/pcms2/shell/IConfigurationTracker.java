package pcms2.shell;

import pcms2.framework.config.Configuration;

/**
 * Gives framework parts per-entry configuration and whether every entry is initialized yet.
 */
public interface IConfigurationTracker {
  /** Returns encapsulated entry configuration. */
  Configuration getConfiguration(String entry);

  /** Returns short component name. */
  String getShortComponentName(String component);

  /** Returns true when configuration has no uninitialized entries, false othercase. */
  boolean isStable();
}
