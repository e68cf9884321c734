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

    /**
     * The etc service is looked up before registering, so getProblem never runs with etc unset.
     */
    protected void activate() throws IOException, ConfigurationException {
        etc = (EtcService)lookupService(
                null,
                etcServiceClass == null ? (etcServiceClass = loadClass("pcms2.services.etc.EtcService")) : etcServiceClass);
        // register me as the ProblemService
        registerService(
                null,
                problemServiceClass == null ? (problemServiceClass = loadClass("pcms2.services.problem.ProblemService")) : problemServiceClass,
                this);
    }

    public Problem getProblem(String id) throws NoSuchProblemException,
            RemoteException {
        // The null that getObjectForce gives for an unknown id becomes NoSuchProblemException.
        Problem problem = (Problem)etc.getObjectForce(
                problemClass == null ? (problemClass = loadClass("pcms2.services.problem.Problem")) : problemClass,
                id);
        if (problem == null) {
            throw new NoSuchProblemException(id);
        }
        return problem;
    }

    static Class etcServiceClass;
    static Class problemServiceClass;
    static Class problemClass;

    /**
     * Resolves the class once and caches it. A missing class becomes NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
