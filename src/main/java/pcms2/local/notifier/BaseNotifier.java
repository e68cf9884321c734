package pcms2.local.notifier;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.SignalledException;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.EtcService;
import pcms2.services.run.Run;
import pcms2.services.site.NotifierService;
import pcms2.services.site.SiteService;

/**
 * The base class which implements most common functions of a
 * "notifier" components.  
 * <p>
 * A notifier collects the runs which results should be sent
 * to the contestants through external channels.
 */
public abstract class BaseNotifier extends BaseComponent {
    /** Adapter interface to the job repository */
    protected NotifierService notifierAdapter;
    /** Repository interface */
    protected EtcService etc; 
    /** Repository interface */
    protected SiteService siteManager;
    /** Connection to the job repository */
    protected NotifierService.NotifierConnection connection;

    /** Notification messages for various outcomes */
    protected Map outcomeNames;

    /** Element describing the notification message for an outcome */
    protected static final String OUTCOME_NAME_ELEMENT = "outcome-name";
    /** Name of the attribute determining an outcome of a run */
    protected static final String OUTCOME_ATTRIBUTE = "outcome";
    /** Name of the attribute determining notification message for an outcome */
    protected static final String NAME_ATTRIBUTE = "name";
    /** Name of the attribute identifying notifier */
    protected static final String NOTIFIER_ID_ATTRIBUTE = "notifier-id";

    /** Identifier of the notifier for connection and repository */
    protected String notifierId;

    /** The thread which checks runs continuously */
    protected IThread runnerThread;

    /**
     * Services are looked up and the outcome names and connection are set up before the runner
     * thread starts. Its first call to notifyRun and connection.next() depends on all of them.
     */
    protected void activate() throws ConfigurationException, RemoteException {
        notifierAdapter = (NotifierService) lookupService(null, NotifierService.class);
        etc = (EtcService) lookupService(null, EtcService.class);
        siteManager = (SiteService) lookupService(null, SiteService.class);

        outcomeNames = new HashMap();
        // With duplicate outcome entries the later one wins. An outcome with no entry maps to null
        // when looked up.
        Configuration[] ocfgs = config.getChildrenByType(OUTCOME_NAME_ELEMENT);
        for(int i=0;i<ocfgs.length;i++) {
            Configuration ocfg = ocfgs[i];
            outcomeNames.put(ocfg.getString(OUTCOME_ATTRIBUTE),
                             ocfg.getString(NAME_ATTRIBUTE));
        }
        notifierId = config.getString(NOTIFIER_ID_ATTRIBUTE);
        // The notifier id is passed to the adapter. In NotifierAdapter it becomes part of the flag
        // and work-type names.
        connection = notifierAdapter.connect(notifierId,
                createAnchor());

        // Started last, once connection and outcomeNames are assigned.
        runnerThread = context.startThread(new Runner(), "Runner", null);
    }

    protected void passivate() {
        // The thread is null when activate failed before starting it. Interrupting ends the loop
        // or the blocking next(), and joinForce then waits for the thread to finish.
        if (runnerThread != null) {
            runnerThread.interrupt();
            runnerThread.joinForce();
        }
    }

    /**
     * The actual notification procedure: whatever network/file/etc
     * has to be done goes in here.
     */
    protected abstract void notifyRun(Run r)
        throws SignalledException, RemoteException;

    /**
     * A run is marked done only after notifyRun returns normally. A RemoteException from
     * notifyRun or done leaves it unmarked, so the adapter offers it again. SignalledException
     * must be unchecked here, so it escapes the loop and ends this thread.
     */
    protected class Runner implements Runnable {
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Run run;
                    try {
                        run = connection.next();
                    } catch (RemoteException ex) {
                        // The connection is closed (the adapter or the repository stopped): the
                        // component restarts and connects again, unless it is being stopped.
                        if (isSignalled())
                            return;
                        log.error(ex.getMessage(), ex);
                        restart();
                        return;
                    }
                    try {
                        notifyRun(run);
                        connection.done(run);
                    } catch (RemoteException ex) {
                        // The loop goes on straight to the next call of next().
                        log.warning(message("remote.exception.when.trying.to.notify.run"), ex);
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt status for whoever joins this thread.
                Thread.currentThread().interrupt();
            }
        }
    }
}
