/*
 * Gives one client-side component its context. The constructor records the id, the configuration
 * and a log named after the id, then passes itself to the component through startComponent.
 * Service registration and lookup go straight to the ClientShell registry that all components
 * share. Any restart request is logged as fatal and ends the process, state listeners and exports
 * are ignored, and threads are plain Java threads.
 */
package pcms2.client.shell;

import java.io.IOException;

import pcms2.framework.BoundObject;
import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;
import pcms2.framework.IThread;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.Service;
import pcms2.framework.ThreadStateListener;
import pcms2.framework.config.Configuration;
import pcms2.framework.log.Log;

public class ClientComponentWrapper implements ComponentContext {
    
    private String name;
    private ClientShell shell;
    private Configuration configuration;
    private Log log;
    private ComponentObject component;
    
    /**
     * The component is started before the constructor returns, so it can already register or look
     * up services through this context; an IOException raised here propagates to the shell.
     */
    public ClientComponentWrapper(String id, ClientShell shell, Configuration configuration, ComponentObject component) throws IOException {
        this.name = id;
        this.shell = shell;
        this.configuration = configuration;
        this.component = component;
        this.log = shell.getLog().identify(id);
        
        component.startComponent(this);
    }

    public String getId() {
        return name;
    }

    public void registerService(String name, Class service, Service implementation) {
        shell.registerService(name, service, implementation);
    }

    public Service lookupService(String name, Class service) {
        return shell.lookupService(name, service);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Log getLog() {
        return log;
    }

    /**
     * Components on the client are never signalled.
     */
    public boolean isSignalled() {
        return false;
    }

    /**
     * Client components cannot restart, so each of the three restart requests logs a fatal message
     * and ends the process through shell.terminate().
     */
    public void restartNow() {
        log.fatal("client.components.are.not.allowed.to.restart");
        shell.terminate();
    }

    public void restartByConfiguration() {
        log.fatal("client.components.are.not.allowed.to.restart");
        shell.terminate();
    }

    public void restartByService(String name, Class service) {
        log.fatal("client.components.are.not.allowed.to.restart");
        shell.terminate();
    }

    public void addObjectStateListener(Object object, ObjectStateListener listener) {
    }

    public void removeObjectStateListener(Object object, ObjectStateListener listener) {
    }

    public void exportObject(BoundObject object) {
    }

    /**
     * The name and listener arguments are not used, and the thread is already running when it is
     * returned.
     */
    public IThread startThread(Runnable runnable, String name, ThreadStateListener listener) {
        ThreadImpl thread = new ThreadImpl(runnable);
        thread.start();
        return thread;
    }
    
    private static class ThreadImpl extends Thread implements IThread {
        
        public ThreadImpl(Runnable target) {
            super(target);
        }
        
        /**
         * Waits for the thread to end; if the wait is interrupted, it returns without rethrowing.
         */
        public void joinForce() {
            try {
                join();
            } catch (InterruptedException e) {
            }
        }
    }
}
