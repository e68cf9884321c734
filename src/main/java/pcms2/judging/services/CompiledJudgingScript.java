package pcms2.judging.services;

import java.io.Serializable;
import java.net.URL;

import pcms2.services.problem.JudgingScript;
import pcms2.services.problem.Problem;
import pcms2.services.vfs.VFP;

/**
 * Represents compiled judging script.
 * Every accessor here returns the same result as the respective one in {@code JudgingScript}.
 * In addition, {@code getJudgingScript} returns the wrapped {@code JudgingScript} instance.
 */
public class CompiledJudgingScript implements Serializable {
    /**
     * Every accessor reads through this script, so results follow the script's current state. The
     * wrapper serializes only if the script does.
     */
    private final JudgingScript script;

    public CompiledJudgingScript(JudgingScript script) {
        this.script = script;
    }

    public final boolean isUptodate() {
        return script.isUptodate();
    }

    public final JudgingScript getJudgingScript() {
        return script;
    }

    public final Problem getProblem() {
        return script.getProblem();
    }

    public final VFP getProblemDirectory() {
        return script.getProblemDirectory();
    }

    /**
     * Unlike the other accessors this one is not final, so subclasses may override it.
     */
    public URL getType() {
        return script.getType();
    }
}
