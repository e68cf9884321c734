package pcms2.services.problem;

import java.net.URL;
import java.rmi.RemoteException;

import pcms2.framework.config.Configuration;
import pcms2.services.vfs.VFP;

/**
 * A problem with its judging scripts.
 */
public interface Problem {

    public String getId();

    /**
     * Returns a value that changes whenever the problem description changes.
     */
    public long getFingerprint();

    /**
     * Returns false once the problem description has changed.
     */
    public boolean isUptodate();

    /**
     * Returns the types of the judging scripts this problem has.
     */
    public URL[] getAvailableJudgingScripts();

    /**
     * Returns the judging script of the given type.
     */
    public JudgingScript getJudgingScript(URL type) throws RemoteException;

    public Configuration getConfiguration();

    /**
     * Returns the directory of the problem; files of the problem are relative to it.
     */
    public VFP getDirectory();
}
