/*
 * Gives a component its id, log and configuration. It also lets the component register and look up
 * services, export objects and watch them stop, start threads, and ask for a restart. The nested
 * exceptions are unchecked and name failures of service lookup, registration and export.
 */
package pcms2.framework;

import pcms2.framework.config.Configuration;
import pcms2.framework.log.Log;

/**
 * What the shell gives a component: its configuration and log, services, exported objects,
 * threads and restarts.
 */
public interface ComponentContext {
	public String getId();

	public Log getLog();

	public Configuration getConfiguration();

	public void registerService(String name, Class iface, Service impl);

	/**
	 * The XML factory casts the result to the interface it passed, such as VFSService.
	 */
	public Service lookupService(String name, Class iface);

	public void addObjectStateListener(Object o, ObjectStateListener l);

	public void removeObjectStateListener(Object o, ObjectStateListener l);

	public void exportObject(BoundObject o);

	public IThread startThread(Runnable r, String name, ThreadStateListener l);

	public boolean isSignalled();

	public void restartNow();

	/**
	 * The XML factory calls this when it cannot build an XML parser, and then returns from
	 * activation without registering its service.
	 */
	public void restartByConfiguration();

	public void restartByService(String name, Class iface);

	public static class ServiceNotFoundException extends NestingRuntimeException {
		public ServiceNotFoundException(String message) {
			super(message);
		}
	}

	public static class NotAServiceException extends NestingRuntimeException {
		public NotAServiceException(String message) {
			super(message);
		}
	}

	public static class WrongImplementationException extends NestingRuntimeException {
		public WrongImplementationException(String message) {
			super(message);
		}
	}

	public static class ServiceAlreadyRegisteredException extends NestingRuntimeException {
		public ServiceAlreadyRegisteredException(String message) {
			super(message);
		}
	}

	public static class ObjectNotExportedException extends NestingRuntimeException {
		public ObjectNotExportedException(String message) {
			super(message);
		}
	}
}
