/*
 * Remote service that turns a login and password into that client's login data; a failed
 * authorization throws.
 */
package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface LoginDataService extends Service {
    LoginData getLoginData(LoginPassword loginPassword) throws AuthorizationFailedException, RemoteException;
}
