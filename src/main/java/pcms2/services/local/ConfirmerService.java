/*
 * A remote service that gives a connection per anchor. Through a connection a caller takes runs
 * with next, reports each one's success with done, and then closes it.
 */
package pcms2.services.local;

import java.rmi.RemoteException;

import pcms2.framework.Anchor;
import pcms2.framework.Service;
import pcms2.services.run.Run;

public interface ConfirmerService extends Service {
    ConfirmerConnection connect(Anchor anchor) throws RemoteException;
    
    public static interface ConfirmerConnection {
        Run next() throws RemoteException, InterruptedException;
        void done(Run run, boolean success) throws RemoteException;
        void close() throws RemoteException;
    }
}
