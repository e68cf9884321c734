package pcms2.judging.adapters;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pcms2.framework.Anchor;
import pcms2.framework.BaseComponent;
import pcms2.framework.BoundObject;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.Service;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobRequest;

/**
 * Class {@link BaseAdapter} - implementation of the {@link Service}
 * interface which provides functionality common for adapters.
 */
public class BaseAdapter extends BaseComponent implements Service {

    /**
     * Active flag.
     */
    protected static final String ACTIVE_FLAG = "active";

    /**
     * Flag for failed outcome. 
     */
    protected static final String FAIL_FLAG = "fail";

    /**
     * Comment for failed outcome. 
     */
    protected static final String FAIL_COMMENT = "fail-comment";

    /**
     * Connection to the repository.
     */
    private JobProcessingService repository;
    
    /**
     * Registered connections, closed on passivation.
     */
    private final Set connections = new HashSet();

    /**
     * Creates a new {@link BaseAdapter} component.
     */
    protected BaseAdapter() {
    }
    
    
    /**
     * Looks up the {@link JobProcessingService}.
     */
     protected void activate() throws RemoteException {
        // The repository must be looked up before any BaseConnection is created, because the
        // BaseConnection constructor connects through it.
        repository = (JobProcessingService) lookupService(null, JobProcessingService.class);
     }
     
    /**
     * Registers a connection to be closed on passivation.
     */
    protected void registerConnection(BaseConnection connection) {
         // Registration can run on several threads while passivate iterates the set, so both use
         // the same lock.
         synchronized (connections) {
             connections.add(connection);
         }
    }

    /**
     * Closes all registered connections.
     */
    protected void passivate() {
        // The lock is held for the whole loop, so no connection can be registered halfway through
        // the closing pass.
        synchronized (connections) {
            for (Iterator i = connections.iterator(); i.hasNext(); ) {
                try {
                    ((BaseConnection) i.next()).close();
                } catch (RemoteException e) {
                    // A failed close is only logged, and the loop goes on so the remaining
                    // connections still get closed.
                    log.error(message("cannot.close.connection"), e);
                }
            }
        }
    }

    /**
     * An abstraction over {@link JobProcessingService.Connection}
     * which closes itself when the anchor object stops.
     */
    protected class BaseConnection implements ObjectStateListener {

        private final JobProcessingService.Connection connection;

        /**
         * Set before the underlying close is attempted, so getImage and done refuse further use
         * even if that close throws.
         */
        protected boolean closed;

        protected BaseConnection(final String workType, final JobRequest request,
                                 final Anchor anchor) throws RemoteException {
            // Registered on the anchor so that stopping the anchor closes this connection through
            // objectStopped.
            context.addObjectStateListener(anchor, this);
            try {
                connection = repository.connect(workType, request, anchor);
            } catch (RemoteException e) {
                // Without a connection there is nothing for the anchor to close.
                context.removeObjectStateListener(anchor, this);
                throw e;
            }
        }

        protected JobImage getImage() throws RemoteException, InterruptedException {
            checkClosed();
            return connection.get();
        }
        
        protected void done(JobImage image) throws RemoteException {
            checkClosed();
            connection.done(image);
        }
        
        public void objectStopped(final BoundObject object) throws RemoteException {
            close();
        }

        /**
         * May run more than once, from passivate and from objectStopped, and each call goes on to
         * the repository connection.
         */
        public void close() throws RemoteException {
            closed = true;
            connection.close();
        }

        protected void checkClosed() throws RemoteException {
            if (closed)
                throw new RemoteException(message("connection.closed"));
        }
    }

}
