/*
 * Posts a text message to the session with the given id.
 */
package pcms2.services.site;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface PostMessageService extends Service {
    void postMessage(String sessionId, String text) throws RemoteException;
}
