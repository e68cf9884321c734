package pcms2.services.problem;

import java.io.Serializable;
import java.net.URL;

import pcms2.framework.config.Configuration;
import pcms2.services.vfs.VFP;

/**
 * One judging script of a problem: its type and its configuration.
 */
public class JudgingScript implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Problem problem;
    private final URL type;
    private final Configuration script;

    public JudgingScript(Problem problem, URL type, Configuration script) {
        this.problem = problem;
        this.type = type;
        this.script = script;
    }

    public Configuration getConfiguration() {
        return script;
    }

    /**
     * Returns the directory of the problem; files named by the script are relative to it.
     */
    public VFP getProblemDirectory() {
        return problem.getDirectory();
    }

    public Problem getProblem() {
        return problem;
    }

    public URL getType() {
        return type;
    }

    /**
     * Returns false once the problem has changed.
     */
    public boolean isUptodate() {
        return problem.isUptodate();
    }
}
