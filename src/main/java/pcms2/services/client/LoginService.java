/*
 * Remote login check that takes a login and password and answers with a boolean.
 */
package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface LoginService extends Service {
    boolean login(LoginPassword loginPassword) throws RemoteException;
}
