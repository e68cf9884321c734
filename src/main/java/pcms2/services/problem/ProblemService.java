/*
 * Remote lookup of a problem by its id.
 */
package pcms2.services.problem;

import java.rmi.RemoteException;

import pcms2.framework.Service;

/**
 * Gives access to the problems.
 */
public interface ProblemService extends Service {

    /**
     * Declares NoSuchProblemException for ids it cannot resolve.
     */
    public Problem getProblem(String id) throws NoSuchProblemException, RemoteException;
}
