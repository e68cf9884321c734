/*
 * Maps root names to class names and descriptor configurations, and services plus types to file
 * names.
 */
package pcms2.shell;

import pcms2.framework.config.Configuration;

public interface IConfigurator {
  String getClassByRoot(String rootname);

  Configuration getDescriptorByRoot(String rootname);

  String getFilenameByService(String service, Class type);

  void bindFilename(String filename, String service);
}
