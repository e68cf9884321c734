/*
 * An evaluator connects for a set of scoring-model URLs. It takes each request with get, which may
 * be interrupted, reports it with done and closes when finished.
 */
package pcms2.judging.services;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import pcms2.framework.Anchor;
import pcms2.framework.Service;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFP;

/**
 * Evaluator Service.
 */
public interface EvaluatorService extends Service {
  EvaluatorService.Connection connect(URL[] scoringModels, Anchor anchor) throws RemoteException;

  interface Connection extends Remote {
    EvaluatorRequest get() throws RemoteException, InterruptedException;

    void done(EvaluatorRequest evaluatorRequest, EvaluatorResult evaluatorResult) throws RemoteException;

    void close() throws RemoteException;
  }

  /**
   * A request holds the problem id, scoring model, job directory, attributes, earlier results and
   * the executable to evaluate.
   */
  interface EvaluatorRequest {
    String getId();

    String getProblemId();

    URL getScoringModel();

    VFP getDirectory();

    Map getAttributes();

    List getResults();

    Executable getExcecutable();
  }
}
