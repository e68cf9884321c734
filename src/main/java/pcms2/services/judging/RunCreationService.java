package pcms2.services.judging;

import java.io.IOException;
import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.vfs.VirtualFileSource;

/**
 * Creates a run to be judged from its parameters and sources; the flags are set on the new job.
 */
public interface RunCreationService extends Service {

    void createRun(RunParameters parameters, VirtualFileSource[] sources, String[] flags) throws RemoteException, IOException;
}
