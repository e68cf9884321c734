/*
 * Checks a job in one call: given schema, input and answer files, an executable and a working
 * directory, it returns an Outcome or throws IOException.
 */
package pcms2.judging.services;

import java.io.IOException;
import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;

public interface VerifierService extends Service {
  Outcome verify(String id, VFN[] schemas, VFN[] inputs, VFN[] answers,
                 Executable executable, final VFP directory)
      throws RemoteException, InterruptedException, IOException;
}
