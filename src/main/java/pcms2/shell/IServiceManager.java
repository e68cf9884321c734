/*
 * Service registry keyed by name and class, with registrations tied to an owner so stopServices
 * can act per owner.
 */
package pcms2.shell;

import pcms2.framework.Service;

public interface IServiceManager {
  void registerService(Object owner, String service_name, Class service_class, Service service_reference);

  Service lookupService(String service_name, Class service_class);

  void stopServices(Object owner);

  boolean isRegistred(String service, Class type);
}
