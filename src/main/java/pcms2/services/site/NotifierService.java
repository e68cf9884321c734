/*
 * Opens a notifier connection by id and anchor; the connection yields runs through next, reports
 * them through done, and ends with close.
 */
package pcms2.services.site;

import java.rmi.RemoteException;

import pcms2.framework.Anchor;
import pcms2.framework.Service;
import pcms2.services.run.Run;

public interface NotifierService extends Service {
    NotifierConnection connect(String notifierId, Anchor anchor) throws RemoteException;

    public static interface NotifierConnection {
        Run next() throws RemoteException, InterruptedException;
        void done(Run run) throws RemoteException;
        void close() throws RemoteException;
    }
}
