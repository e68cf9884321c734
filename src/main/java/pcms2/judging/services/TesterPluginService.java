/*
 * Runs one numbered test in one call: the request gives the compiled script, job directory,
 * executable and attributes, and a TesterResult comes back.
 */
package pcms2.judging.services;

import java.rmi.RemoteException;
import java.util.Map;

import pcms2.framework.Service;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFP;

public interface TesterPluginService extends Service {
  TesterResult test(TesterRequest testerRequest) throws RemoteException, InterruptedException;

  interface TesterRequest {
    String getId();

    CompiledJudgingScript getJudgingScript();

    VFP getJobDirectory();

    Executable getExecutable();

    Map getAttributes();

    int getTest();
  }
}
