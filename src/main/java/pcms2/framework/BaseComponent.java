package pcms2.framework;

import java.io.IOException;
import java.rmi.RemoteException;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;
import pcms2.framework.util.Reflection;

/** Base component implements the common infrastructure for components:
 * configuration, export, activation, service lookup with restart on
 * failure and thread binding. Configuration errors during start are
 * logged and lead to a restart by configuration.
 */
public class BaseComponent extends Localizer
		implements ComponentObject, ObjectStateListener, ThreadStateListener,
		BoundObject {
	// Fields
	/** Log of this component, taken from the context.
	 */
	public Log log;
	
	/** Context of this component.
	 */
	protected ComponentContext context;
	
	/** Configuration snapshot used for component startup.
	 */
	public Configuration config;

	/** Name of the component
	 */
	protected String name;
	
	/** Service fields looked up by lookupServices, to be reset
	 * by unlookupServices.
	 */
	private Reflection.FieldList unlookup_list;

	// Methods
	/** Default start of this component. Sets up the log, configuration
	 * and name from the context, configures the component, exports it
	 * and activates it.
	 *
	 * @param context Component context of component.
	 * @throws IOException On activation errors.
	 */
	public void startComponent(ComponentContext context) throws IOException {
		// The context must be set first. Every other method goes through it, including the restart
		// calls in the catch blocks below.
		this.context = context;
		
		// Set up log and configuration.
		log = context.getLog();
		
		config = context.getConfiguration();

		name = context.getId();

		// Configuration
		try {
			// This runs before export, so a configuration error here leaves nothing exported.
			this.configure();
		} catch (ConfigurationException ex) {
			// Log the error and restart by configuration instead of
			// throwing.
			log.error(ex.getMessage(), ex);
			context.restartByConfiguration();
			return;
		}
		
		// Exporting the object.
		this.context.exportObject(this);
		
		// Activation and initial threads.
		try {
			this.activate();
		} catch (ConfigurationException e) {
			// The component is already exported; log the error and
			// restart by configuration instead of throwing.
			log.error(e.getMessage(), e);
			context.restartByConfiguration();
			return;
		}
	}

	/** Stop the component by passivating it.
	 */
	public void stopComponent() {
		this.passivate();
	}

	/** Configure the component. Called by startComponent before
	 * the component is exported. This implementation does nothing.
	 *
	 * @throws ConfigurationException A configuration error, which
	 * 	leads to a restart by configuration.
	 */
	protected void configure() throws ConfigurationException {}

	/** Unconfigure any references that may remain after this
	 * component has been halted. This implementation does nothing.
	 */
	protected void unconfigure() {}
	
	/** Activate the component. This method will be called by
	 * startComponent after the component has been exported.
	 * This implementation does nothing.
	 *
	 * @throws java.io.IOException On activation errors.
	 * @throws ConfigurationException A configuration error, which
	 * 	leads to a restart by configuration.
	 */
	protected void activate() throws java.io.IOException, ConfigurationException {}

	/** Passivate the component. This method will be called by
	 * stopComponent. This implementation does nothing.
	 */
	protected void passivate() {}
	
	// Event dispatch methods
	/** BoundObject callback. This implementation restarts at once.
	 */
	public void objectStopped(BoundObject obj) {
		log.warning(message("component.objectStopped"));
		// Any object bound through addObjectStateListener or lookupService ends up here. No check
		// is made of which one stopped.
		context.restartNow();
	}
	
	// Service resolvation and registration methods
	/** Register a service with this component, so that other components
	 * can resolve and consume this service.
	 */
	public final void registerService(String name, Class service,
			Service impl) {
		context.registerService(name, service, impl);
	}
	
	/** Lookup a service and bind it to this component, so that this
	 * component restarts when the service stops. If the service is not
	 * found, a warning is logged, a restart by service is requested and
	 * the exception is rethrown.
	 */
	public final Service lookupService(String name, Class service) {
		try {
			// The state listener is added only after the lookup succeeds. From then on
			// objectStopped restarts this component when the service stops.
			Service impl = context.lookupService(name, service);
			
			// We have the service; if it stops, we need to restart as well.
			context.addObjectStateListener(impl, this);
			
			return impl;
			
		} catch (pcms2.framework.ComponentContext.ServiceNotFoundException e) {
			// Log a warning and request a restart by service before
			// rethrowing.
			log.warning(message("component.serviceNotFound",
					name, service.getName()));
			context.restartByService(name, service);
			throw e;
		}
	}

	/** Check if there is a request for this component to terminate.
	 *
	 * @return Flag value of termination or not.
	 */
	public boolean isSignalled() {
		return context.isSignalled();
	}

	/** Throw a SignalledException if the component has been signalled
	 * to shut down.
	 *
	 * @throws SignalledException When the component has been signalled.
	 */
	public void checkSignalled() throws SignalledException {
		if(isSignalled()) {
			throw new SignalledException();
		}
	}

	/** Restart the component at once.
	 */
	protected void restart() {
		context.restartNow();
	}

	/** Return the log used in this component instance.
	 */
	public final Log getLog() {
		return log;
	}
	
	// Object bound binding methods
	/** Bind an object to this instance.
	 *
	 * @see ComponentContext#addObjectStateListener
	 */
	public final void addObjectStateListener(final Object obj) {
		context.addObjectStateListener(obj, this);
	}

	/** Unbind an object from this instance.
	 *
	 * @see ComponentContext#removeObjectStateListener
	 */
	public final void removeObjectStateListener(final Object obj) {
		context.removeObjectStateListener(obj, this);
	}
	
	/** Creates and exports a new anchor.
	 */
	public final Anchor createAnchor() {
		Anchor anchor = new Anchor();
		context.exportObject(anchor);
		return anchor;
	}

	// Thread binding methods
	/** Start a thread under the context of this component.
	 *
	 * @param run Runnable to run in the thread.
	 * @param name Name of thread.
	 */
	public final IThread startThread(Runnable run, String name) {
		return context.startThread(run, name, this);
	}
	
	/** Callback when a thread bound to this component starts.
	 * This implementation does nothing.
	 */
	public void threadStarted(IThread thread) {}

	/** Callback when a thread bound to this component finishes.
	 * If the thread has thrown an exception, it is logged and the
	 * component restarts at once.
	 */
	public void threadFinished(IThread thread, Throwable ex) {
		if(ex != null) {
			log.error(message("component.threadThrownException",
				thread.getName()), ex);

			// A thread that returns normally passes a null exception and causes no restart.
			context.restartNow();
		}
	}
	
	/** Look up the service of the given class under no name,
	 * wrapping any failure into a RemoteException.
	 *
	 * @see #lookupService(String, Class)
	 */
	public Object lookupService(Class cls) throws RemoteException {
		try {
			// The lookup uses a null name. Any failure becomes a RemoteException, including
			// ServiceNotFoundException after the restart by service was requested.
			return lookupService(null, cls);
		} catch(Throwable t) {
			throw new RemoteException(t.getMessage(), t);
		}
	}
	
	/** Callback for each service reset by unlookupServices.
	 * This implementation does nothing.
	 */
	public void unlookupService(Class cls, Object obj) {}

	/** Getter of the list of Service fields of this instance.
	 */
	protected Reflection.FieldList getLookupList() {
		return Reflection.getFieldList(Service.class, this, null);
	}

	/** Look up a service for every field in the list that is still
	 * null, set the field and remember it for
	 * {@link #unlookupServices()}.
	 */
	public final void lookupServices(
			Reflection.FieldList lazy_field_list
			) throws RemoteException {
		Reflection.FieldList list = lazy_field_list;
		while(list != null) {
			// next is saved first because a looked-up entry is relinked into unlookup_list, which
			// overwrites its next.
			final Reflection.FieldList next = list.next;
			// Fields that already hold a value are skipped and not recorded, so unlookupServices
			// never resets them.
			if(list.get() == null) {
				Class cls = list.field.getType();
				log.debug(message("component.reflection.lookup",
						cls, list.field));
				// If this throws, the fields set so far stay recorded in unlookup_list and the
				// rest of the list is not visited.
				list.set(lookupService(cls));
				list.next = unlookup_list;
				unlookup_list = list;
			}
			list = next;
		}
	}

	/** Reset all looked up service fields to null, calling
	 * unlookupService for each one.
	 *
	 * @throws IllegalStateException If a field has already been reset.
	 */
	public final void unlookupServices() {
		// Entries come off in reverse order of lookup, since lookupServices pushes each one onto
		// the front.
		while(unlookup_list != null) {
			Object obj = unlookup_list.get();
			// A null field stops the loop with unlookup_list still at that entry. The fields after
			// it keep their services.
			if(obj == null) {
				throw new IllegalStateException(
				"Service field has been reset to null");
			}
			unlookupService(unlookup_list.field.getType(),
					obj);
			unlookup_list.set(null);
			unlookup_list = unlookup_list.next;
		}
	}
}
