package pcms2.framework;

import java.rmi.RemoteException;

/**
 * Told when an exported object it listens to stops.
 */
public interface ObjectStateListener {
	public void objectStopped(BoundObject o) throws RemoteException;
}
