/*
 * Resolves scripts in two steps. First, a problem id and scoring model give a descriptor; then the
 * descriptor gives the compiled script. Descriptors compare by id, fingerprint and script URL
 * text.
 */
package pcms2.judging.services;

import java.net.URL;
import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.problem.NoSuchProblemException;

/**
 * Provides judging script information for problems.
 */
public interface ProblemManagerService extends Service {
  JudgingScriptDescriptor getScriptDescriptor(String problemId, URL scoringModelUrl)
      throws NoSuchProblemException, RemoteException, InterruptedException;

  CompiledJudgingScript getJudgingScript(JudgingScriptDescriptor judgingScriptDescriptor)
      throws RemoteException, IllegalScriptException;

  /**
   * A checked exception that carries no message or fields.
   */
  final class IllegalScriptException extends Exception {
  }
}
