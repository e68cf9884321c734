/*
 * Remote service that returns a client's messages as one collection, after checking the login and
 * password.
 */
package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface MessengerService extends Service {
    MessageCollection getMessages(LoginPassword loginPassword) throws AuthorizationFailedException, RemoteException;
}
