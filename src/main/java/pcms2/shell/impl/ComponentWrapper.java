/*
 * Supervises one configured component. Each startup builds a fresh DefaultComponentContext, a new
 * incarnation, which reads the component's Configuration from the configuration tracker, picks its
 * class, instantiates it by reflection and calls startComponent. Any failure, or a request from
 * the component itself, goes through restart(). That call marks the context stopped, records
 * restart_type and queues this wrapper on the owning ComponentManager as an internal event.
 * processInternalEvent then shuts the context down, and processDelayed decides when startup runs
 * again: at restart_at for exception and immediate restarts, or once the awaited service can be
 * found.
 */
package pcms2.shell.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pcms2.framework.BoundObject;
import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;
import pcms2.framework.IThread;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.Service;
import pcms2.framework.SignalledException;
import pcms2.framework.ThreadStateListener;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.log.Log;
import pcms2.framework.ri.Log4jLog;
import pcms2.shell.IExportedObjectManager;
import pcms2.shell.IFramework;
import pcms2.shell.IServiceManager;
import pcms2.shell.impl.util.WHashSet;

public final class ComponentWrapper extends AbstractPart {

    /**
     * RUNNING_STATE and WAITING_STATE are the two values of state; getState may also report one of
     * the restart codes below, whose values 3 to 6 never clash with these two.
     */
    private static final int RUNNING_STATE = 1;

    private static final int WAITING_STATE = 2;

    private static final int RESTART_BY_SERVICE = 6;

    private static final int RESTART_BY_CONFIGURATION = 3;

    private static final int RESTART_BY_EXCEPTION = 4;

    private static final int RESTART_BY_NOW = 5;

    /**
     * Configuration attribute that names the component class explicitly; getClassname lets it take
     * precedence over the class mapped from the configuration's root type.
     */
    private static final String CLASS_ATTRIBUTE = "class";

    private final String component_name;

    private final String short_name;

    private volatile DefaultComponentContext context;

    /**
     * Counts the contexts created so far. Each DefaultComponentContext constructor increments it,
     * and the value tags threads started through that context so stopContext can ask the thread
     * manager for that incarnation's threads.
     */
    private int incarnation;

    /**
     * Service awaited by a RESTART_BY_SERVICE restart; processDelayed polls for it.
     */
    private ServiceDescriptor target_service;

    /**
     * Earliest time in milliseconds for an exception or immediate restart, set in
     * shutdownComponent as now plus the owner's penalty for unsucceded_restarts.
     */
    private long restart_at;

    /**
     * Last requested restart kind, 0 until the first request. It is written inside the
     * synchronized restart() and read by processInternalEvent, processDelayed and getState.
     */
    private int restart_type;

    private int state;

    /**
     * Consecutive short-lived runs. It is reset to 0 when a run outlasted the owner's stability
     * interval and incremented otherwise, then passed to countPenalty to lengthen the wait before
     * the next start.
     */
    private int unsucceded_restarts;

    private final ComponentManager owner;

    public ComponentWrapper(IFramework framework, String component_name,
            ComponentManager owner, String log_directory,
            String log_layout_pattern) {

        // Both the base part and short_name use the file's short name, e.g. config/judge.xml
        // becomes judge.
        super(framework, framework.getConfigurationTracker()
                .getShortComponentName(component_name));

        this.owner = owner;
        this.short_name = framework.getConfigurationTracker()
                .getShortComponentName(component_name);

        // The cast requires the log created by AbstractPart to be a Log4jLog. The per-component
        // file name is log_directory concatenated directly with the short name and .log, so the
        // directory string needs its trailing separator: logs/ and judge give logs/judge.log.
        final Log4jLog log = (Log4jLog) this.log;
        log.copyToFile(log_directory + short_name + ".log", log_layout_pattern);
        log.addAppender(framework.getShellManager().getLogAppender());

        this.state = WAITING_STATE;
        this.component_name = component_name;
        this.context = null;
        this.incarnation = 0;
    }

    /**
     * Does nothing if already running, or while the last context is still being shut down (a
     * lookup from another thread must not start a second incarnation beside it). The state is set
     * before the context starts, so a failed start still leaves RUNNING_STATE until the queued
     * restart calls shutdown.
     */
    public void startup() {

        // check for already running
        if (state == RUNNING_STATE || context != null)
            return;

        // start
        state = RUNNING_STATE;

        context = new DefaultComponentContext();
        context.startupComponent();

        framework.getShellManager().componentStateChanged(component_name);
    }

    public void shutdown() {

        // check for already stopped
        if (state == WAITING_STATE)
            return;

        // stop
        state = WAITING_STATE;

        if (context != null) {
            context.shutdownComponent();
            context = null;
        }

        framework.getShellManager().componentStateChanged(component_name);
    }

    /**
     * Returns false only for a configuration restart, which has no time or service condition;
     * processDelayed has no case for that kind and would log it as unknown.
     */
    public boolean processInternalEvent() {
        shutdown();
        return restart_type != RESTART_BY_CONFIGURATION;
    }

    /**
     * Returns 0 once the component is running or has just been started, otherwise the absolute
     * time in milliseconds at which it wants to be asked again.
     */
    public long processDelayed() {

        // и так ясно, что мы уже запущены
        if (state == RUNNING_STATE)
            return 0;

        switch (restart_type) {

        case RESTART_BY_EXCEPTION:
        case RESTART_BY_NOW:
            // E.g. with restart_at 5000 ms ahead the method returns restart_at unchanged, while a
            // restart_at already in the past starts the component at once.
            if (restart_at - System.currentTimeMillis() <= 0) {
                startup();
                return 0;
            }
            return restart_at;

        case RESTART_BY_SERVICE:
            // A provider bound to a file but not started yet starts on the component's lookup.
            if (framework.getServiceManager().isRegistred(
                    target_service.getName(), target_service.getService())
                    || framework.getConfigurator().getFilenameByService(
                    target_service.getName(), target_service.getService()) != null) {
                startup();
                return 0L;
            }
            // The service is neither registered nor bound to a file yet, so it is checked again
            // 100 ms later.
            return System.currentTimeMillis() + 100L;

        // RESTART_BY_CONFIGURATION lands here, as does the initial restart_type of 0.
        default:
            log.fail("Unknown startup event type");
            return 0l;
        }
    }

    /**
     * Reports RUNNING_STATE while running; otherwise the last requested restart kind if there ever
     * was one, else WAITING_STATE. startup does not clear restart_type, so a stopped wrapper keeps
     * reporting its last restart kind.
     */
    public int getState() {
        if (state == ComponentWrapper.RUNNING_STATE)
            return state;
        if (restart_type != 0)
            return restart_type;
        return state;
    }

    public int getIncarnation() {
        return incarnation;
    }

    public DefaultComponentContext getContext() {
        return context;
    }

    /**
     * Null while no context exists, or before the current context has constructed its component.
     */
    public ComponentObject getComponent() {
        return context == null ? null : context.component;
    }

    /**
     * One incarnation of the component: it owns its Configuration, the component object and the
     * listener registrations to undo, and it is the ComponentContext handed to startComponent.
     * Once stopped it refuses further restart requests, so each context queues at most one
     * internal event.
     */
    final class DefaultComponentContext implements ComponentContext {

        private long started_at;

        private final Log log;

        private Configuration configuration;

        /**
         * Only listeners added for BoundObject instances are recorded, so stopContext can take
         * them off the exported-object manager with removeObjectStateListenerAtAll.
         */
        private final Map object_listeners; // listener -> set of bound objects

        private volatile boolean stopped;

        private volatile ComponentObject component;

        public DefaultComponentContext() {

            // Contexts are built only in startup, so incarnation equals the number of startups.
            incarnation++;
            log = ComponentWrapper.this.log;
            stopped = false;

            object_listeners = new HashMap();
        }

        /**
         * Resolves the class by name, checks that it implements ComponentObject and calls its
         * no-argument constructor, turning each known failure into a ConfigurationException with
         * its own message.
         */
        private ComponentObject constructComponent(String classname)
                throws ConfigurationException {

            Class clazz;

            // Computes class
            try {
                // Class.forName initialises the class, so a failing static initializer surfaces
                // here as ExceptionInInitializerError; its cause is kept on the
                // ConfigurationException.
                clazz = Class.forName(classname);
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException(message(
                        "component.class.not.found", e.getMessage()));
            } catch (ExceptionInInitializerError e) {
                Throwable t = e.getException();
                throw new ConfigurationException(message("static.init.failed",
                        e.getClass()), t);
            }

            // Assignable from component
            if (!ComponentObject.class.isAssignableFrom(clazz)) {
                throw new ConfigurationException(message("not.a.component",
                        clazz));
            }

            // instantiate
            try {
                // Exceptions thrown by the constructor itself are not caught here; they reach the
                // catch of Exception in startupComponent.
                return (ComponentObject) clazz.newInstance();

            } catch (IllegalAccessException e) {
                throw new ConfigurationException(message(
                        "not.public.constuctor", classname));

            } catch (InstantiationException e) {
                throw new ConfigurationException(message("abstract.component",
                        classname));

            } catch (ExceptionInInitializerError e) {
                Throwable t = e.getException();
                throw new ConfigurationException(message(
                        "static.init.failed2", e.getClass()), t);
            }
        }

        private void retrieveConfiguration(String component_name)
                throws ConfigurationException {

            configuration = framework.getConfigurationTracker()
                    .getConfiguration(component_name);

            // A missing configuration makes the start end as a configuration restart in
            // startupComponent.
            if (configuration == null)
                throw new ConfigurationException(
                        message("configuration.not.found"));
        }

        /**
         * An explicit class attribute wins, with a warning if the root type also maps to a class.
         * Without the attribute the mapped class is used, and with neither the start fails.
         */
        private String getClassname(Configuration configuration)
                throws ConfigurationException {

            // Using class from mapping table. указано в маппинге
            String rootClassname = framework.getConfigurator().getClassByRoot(
                    configuration.getType());

            // Using class as attribute. указано явно
            String attributeClassname = configuration.get(CLASS_ATTRIBUTE);

            // Choosing best class. Кокретные правила таковы.
            if (attributeClassname != null) {
                if (rootClassname != null)
                    log.warning(message("Component.overrides.class"));

                return attributeClassname;
            }

            if (rootClassname == null)
                throw new ConfigurationException(
                        message("component.class.not.specified"));

            return rootClassname;
        }

        private String initialize() throws ConfigurationException {

            retrieveConfiguration(component_name);
            return getClassname(configuration);
        }

        /**
         * Runs on the thread that called startup. The steps run in order, and a failure ends the
         * sequence: configuration or class problems request a restart by configuration, while
         * anything thrown by startComponent becomes an exception restart delayed by restart_at.
         */
        private void startupComponent() {

            // shutdownComponent compares started_at with the stability interval to decide whether
            // this run counts as unsuccessful.
            started_at = System.currentTimeMillis();
            log.info(message("StartupComponent", new Integer(incarnation)));

            // Run context initializer
            String classname;

            try {
                log.debug(message("InitializingContext"));
                classname = initialize();
                log.debug(message("ContextInitialized"));

            } catch (ConfigurationException e) { // пока грохнем компонент
                log.fatal(e.getMessage(), e);
                log.debug(message("context.init.failed"));
                restartByConfiguration();
                return;
            }

            // Construct component
            try {
                log.debug(message("ConstructingComponent"));
                component = constructComponent(classname);
                log.debug(message("ComponentConstructed"));

            } catch (Exception | LinkageError e) { // пока грохнем компонент
                log.fatal(e.getMessage(), e);
                log.debug(message("component.consturctor.failed"));
                restartByConfiguration();
                return;
            }

            // Start component
            try {
                log.debug(message("StartingComponent"));
                component.startComponent(this);
                log.info(message("ComponentStarted"));

            } catch (Throwable e) {
                handleException(e);
            }
        }

        /**
         * The restart is requested before logging, so a failing log call cannot prevent it.
         * Waiting on a missing service or on a signal is logged at DEBUG rather than ERROR.
         */
        private void handleException(Throwable t) {

            restartByException();

            // суть - менее критичные ошибки,
            // когда мы просто не дождёмся кого-то, имеют низкую важность.
            int priority;
            if (t instanceof ServiceNotFoundException
                    || t instanceof SignalledException)
                priority = Log.DEBUG;
            else
                priority = Log.ERROR;

            log.log(priority, message("ComponentThrewException"), t);
        }

        /**
         * Sets the restart delay, then stops everything the context owns. Because stopped is
         * already true, exceptions reported through handleException here are logged but queue no
         * further restart.
         */
        private void shutdownComponent() {

            // A restart asked for while the component is being stopped is refused.
            stopped = true;

            // Stop component permanently
            if (component != null) {

                // Reset counter if good work
                if (System.currentTimeMillis() > started_at
                        + owner.getStabilityInterval())
                    unsucceded_restarts = 0;
                else
                    unsucceded_restarts++;

                // Count time to restart (if crash)
                restart_at = System.currentTimeMillis()
                        + owner.countPenalty(unsucceded_restarts);

                log.info(message("StoppingComponent"));

                try {
                    stopContext();
                } catch (Throwable t) {
                    handleException(t);
                }
                log.info(message("ComponentStopped"));
            }

            // Remove references and collect dead components
            System.gc();
        }

        public String getId() {
            return component_name;
        }

        public Log getLog() {
            return log;
        }

        /**
         * Threads are registered under this component name and incarnation, which is how
         * waitThreads in stopContext finds them.
         */
        public IThread startThread(Runnable runnable, String name,
                ThreadStateListener listener) {

            return framework.getThreadManager().startThread(runnable,
                    component_name, short_name, incarnation, name, listener);
        }

        /**
         * Synchronized on the context, so concurrent requests from the component's threads cannot
         * both pass the stopped check. Only the first request per context takes effect and returns
         * true.
         */
        private synchronized boolean restart(int type) {

            if (!stopped) {
                stopped = true;
                // The type is set before the event is queued, so the manager thread reads it.
                restart_type = type;
                owner.addInternalEvent(ComponentWrapper.this);
                return true;
            }

            return false;
        }

        public void restartNow() {
            if (restart(RESTART_BY_NOW))
                log.info(message("RestartNow"));
        }

        public void restartByConfiguration() {
            if (restart(RESTART_BY_CONFIGURATION))
                log.info(message("RestartByConfiguration"));
        }

        public void restartByException() {
            if (restart(RESTART_BY_EXCEPTION))
                log.info(message("RestartByException"));
        }

        public void restartByService(String name, Class service) {
            // Assigned before restart(), so processDelayed has the descriptor when it polls.
            target_service = new ServiceDescriptor(name, service);
            if (restart(RESTART_BY_SERVICE)) {
                log.info(message("RestartByService", target_service));
            }

        }

        public void registerService(String name, Class service,
                Service implementation) {

            // Registered under component_name, so stopServices in stopContext stops all of this
            // component's services together.
            framework.getServiceManager().registerService(component_name,
                    name, service, implementation);
            log.info(message("service.registred", name, service.getName()));
        }

        public Service lookupService(String name, Class service) {
            return framework.getServiceManager().lookupService(name, service);
        }

        public void addObjectStateListener(Object object,
                ObjectStateListener listener) {

            framework.getExportedObjectManager().addObjectStateListener(object,
                    listener);

            if (object instanceof BoundObject && listener != null) {
                // Guarded because registrations can come from any component thread while
                // stopContext iterates the same map.
                synchronized (object_listeners) {

                    WHashSet set = (WHashSet) object_listeners.get(listener);
                    if (set == null) {
                        set = new WHashSet();
                        object_listeners.put(listener, set);
                    }

                    set.add(object);
                }
            }
        }

        public void removeObjectStateListener(Object object,
                ObjectStateListener listener) {

            framework.getExportedObjectManager().removeObjectStateListener(
                    object, listener);
        }

        public void exportObject(BoundObject object) {
            framework.getExportedObjectManager().exportObject(component_name,
                    object);
        }

        public Configuration getConfiguration() {
            return configuration;
        }

        /**
         * True once any restart has been requested for this context, or it is being shut down.
         */
        public boolean isSignalled() {
            return stopped;
        }

        /**
         * Tears down in a fixed order: first the incarnation's threads, then its services and
         * exported objects, then the listeners it put on bound objects, and last the component's
         * own stopComponent.
         */
        private void stopContext() {

            IServiceManager service_manager = framework.getServiceManager();
            IExportedObjectManager object_manager = framework
                    .getExportedObjectManager();

            // 1) kill threads
            log.debug(message("KillThreads"));
            ComponentWrapper.this.framework.getThreadManager().waitThreads(
                    component_name, incarnation);

            // 3) unregister all services, notifying all listener
            log.debug(message("UnregisterServices"));
            service_manager.stopServices(component_name);

            // 4) destroy all exported objects, calling destroyed
            log.debug(message("UnexportObjects"));
            object_manager.stopObjects(component_name);

            // 5) children destroyed in exported listeners, so remove them all
            log.debug(message("RemoveListeners"));
            synchronized (object_listeners) {
                for (Iterator i = object_listeners.entrySet().iterator(); i
                        .hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    final ObjectStateListener listener = (ObjectStateListener) entry
                            .getKey();
                    WHashSet set = (WHashSet) entry.getValue();
                    for (final Iterator j = set.iterator(); j.hasNext();) {
                        final Object object = j.next();
                        object_manager.removeObjectStateListenerAtAll(object,
                                listener);
                    }
                }
            }

            // 6) stop context
            try {
                if (component != null)
                    component.stopComponent();

            } catch (Throwable t) {
                // Only the component's own stop can fail here; the framework-side cleanup above
                // has already run, and the failure is just logged.
                handleException(t);
            }
        }
    }

}
