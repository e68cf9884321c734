/*
 * A compiler worker connects for a list of language ids, then repeatedly takes a Request with get
 * and answers it with done, closing the connection at the end. A Result pairs the outcome with the
 * built executable, or null when only an outcome exists.
 */
package pcms2.judging.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

import pcms2.framework.Anchor;
import pcms2.framework.Service;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFN;

/**
 * Compilation Service.
 */
public interface CompilerService extends Service {
  Connection connect(String[] languageIds, Anchor anchor) throws RemoteException;

  interface Connection extends Remote {
    /**
     * Declares InterruptedException, so a caller must handle being interrupted while waiting for
     * work.
     */
    Request get() throws RemoteException, InterruptedException;

    /**
     * Pass the same Request that get returned, so the result matches its job.
     */
    void done(Request request, Result result) throws RemoteException;

    void close() throws RemoteException;
  }

  final class Result {
    private final Outcome outcome;
    private final Executable executable;

    public Result(Outcome outcome, Executable executable) {
      this.outcome = outcome;
      this.executable = executable;
    }

    /**
     * Use this constructor when compilation produced no executable; getExecutable then returns
     * null.
     */
    public Result(Outcome outcome) {
      this(outcome, null);
    }

    public Outcome getOutcome() {
      return outcome;
    }

    public Executable getExecutable() {
      return executable;
    }
  }

  interface Request {
    String getId();

    String getLanguageId();

    VFN[] getSources();
  }
}
