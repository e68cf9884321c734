/*
 * A tester connects for a set of judging-script URLs. It takes requests with get and reports each
 * with done, then closes. A request carries only an id, directory, executable and attributes.
 */
package pcms2.judging.services;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import pcms2.framework.Anchor;
import pcms2.framework.Service;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFP;

/**
 * Tester Service.
 */
public interface TesterService extends Service {
  TesterService.Connection connect(URL[] judgingScripts, Anchor anchor) throws RemoteException;

  interface Connection extends Remote {
    TesterRequest get() throws RemoteException, InterruptedException;

    void done(TesterRequest testerRequest, TesterResult result) throws RemoteException;

    void close() throws RemoteException;
  }

  interface TesterRequest {
    String getId();

    VFP getDirectory();

    Executable getExecutable();

    Map getAttributes();
  }
}
