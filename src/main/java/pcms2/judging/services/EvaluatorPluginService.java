/*
 * Evaluates a job in one call: the request supplies the compiled script, job directory,
 * executable, attributes and earlier results, and an EvaluatorResult comes back.
 */
package pcms2.judging.services;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import pcms2.framework.Service;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFP;

public interface EvaluatorPluginService extends Service {
  EvaluatorResult evaluate(EvaluatorRequest evaluatorRequest) throws RemoteException, InterruptedException;

  interface EvaluatorRequest {
    String getId();

    CompiledJudgingScript getJudgingScript();

    VFP getJobDirectory();

    Executable getJobExecutable();

    Map getAttributes();

    List getResults();
  }
}
