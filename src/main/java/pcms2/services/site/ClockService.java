/*
 * Looks up a Clock by id, possibly throwing NoSuchClockException.
 */
package pcms2.services.site;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface ClockService extends Service {
    Clock getClock(String clockId) throws RemoteException, NoSuchClockException;
}
