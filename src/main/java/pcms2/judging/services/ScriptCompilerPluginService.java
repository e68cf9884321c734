/*
 * Compiles a problem's judging script into a CompiledJudgingScript and may also fail with a
 * configuration error.
 */
package pcms2.judging.services;

import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.problem.JudgingScript;

public interface ScriptCompilerPluginService extends Service {
  CompiledJudgingScript compile(JudgingScript script)
      throws RemoteException, InterruptedException, ConfigurationException;
}
