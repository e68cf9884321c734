/*
 * A message for a client with its time and confirmation state; confirming may be a remote call.
 */
package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.SignalledException;

public interface Message {
    String getMessage();
    long getTime();
    boolean isConfirmed();
    void confirm() throws SignalledException, RemoteException;
}
