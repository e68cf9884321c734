/*
 * Exposes problems held by the etc service through the typed ProblemService interface. activate
 * looks up the EtcService and registers this component, and getProblem casts the object found
 * under an id to Problem.
 */
package pcms2.etc;

import java.io.IOException;
import java.rmi.RemoteException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.EtcService;
import pcms2.services.problem.NoSuchProblemException;
import pcms2.services.problem.Problem;
import pcms2.services.problem.ProblemService;

public class EtcProblemFrontend extends BaseComponent implements ProblemService {
    private EtcService etc;

    public EtcProblemFrontend() {
        // empty
    }

    protected void activate() throws IOException, ConfigurationException {
        etc = (EtcService)lookupService(
                null,
                EtcService.class);
        // register me as the ProblemService
        registerService(
                null,
                ProblemService.class,
                this);
    }

    public Problem getProblem(String id) throws NoSuchProblemException,
            RemoteException {
        // getObjectForce yields null rather than throwing when no object is found for the id, so
        // the null check below turns that into the problem-specific exception.
        Problem problem = (Problem)etc.getObjectForce(
                Problem.class,
                id);
        if (problem == null) {
            throw new NoSuchProblemException(id);
        }
        return problem;
    }
}
