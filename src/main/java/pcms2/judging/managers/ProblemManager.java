/*
 * Maps a problem and scoring model to a judging-script descriptor and keeps the compiled script
 * for each descriptor in memory. Configuration records, per script id, the scoring model it serves
 * and the compiler plugin for it, and registers this object as ProblemManagerService; activation
 * finds the problem archive. getScriptDescriptor loads and caches problems and compiles a script
 * on first demand, while getJudgingScript only returns an already compiled, up-to-date script and
 * otherwise throws, so callers fetch a descriptor first and repeat when told the script is
 * illegal.
 */
package pcms2.judging.managers;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.CompiledJudgingScript;
import pcms2.judging.services.JudgingScriptDescriptor;
import pcms2.judging.services.ProblemManagerService;
import pcms2.judging.services.ScriptCompilerPluginService;
import pcms2.services.problem.NoSuchProblemException;
import pcms2.services.problem.Problem;
import pcms2.services.problem.ProblemService;

public final class ProblemManager extends BaseComponent implements ProblemManagerService {

    private static final String JUDGING_SCRIPT_NODE = "judging-script";
    private static final String JUDGING_SCRIPT_ID_ATTRIBUTE = "id";
    private static final String SCORING_MODEL_ATTRIBUTE = "scoring-model";
    private static final String SCRIPT_COMPILER_ATTRIBUTE = "script-compiler";


    /**
     * Configured scripts keyed by script id URL; a repeated id keeps the last node.
     */
    private final Map scriptDescriptors = new HashMap();
    private ProblemService archive;
    /**
     * Problem id to ProblemDescriptor; an entry whose problem is out of date is dropped and
     * rebuilt on the next lookup.
     */
    private final Map problems = new HashMap();
    /**
     * Locks are taken in the order problems, then a ProblemDescriptor, then compiledScripts, and
     * this map is always accessed under its own monitor.
     */
    private final Map/*<JudgingScriptDescriptor,CompiledJudgingScript>*/ compiledScripts = new HashMap();


    protected void configure() throws ConfigurationException {
        Configuration[] scripts = config.getChildrenByType(JUDGING_SCRIPT_NODE);
        for (int i = 0; i < scripts.length; i++) {
            Configuration script = scripts[i];
            URL id = script.getURL(JUDGING_SCRIPT_ID_ATTRIBUTE);
            URL scoringModel = script.getURL(SCORING_MODEL_ATTRIBUTE);
            String compilerName = script.getString(SCRIPT_COMPILER_ATTRIBUTE);
            ScriptCompilerPluginService compiler;
            // The compiler service is resolved once here and kept in the descriptor for all later
            // compilations of that script id.
            compiler = (ScriptCompilerPluginService)lookupService(compilerName, ScriptCompilerPluginService.class);
            scriptDescriptors.put(id, new ScriptDescriptor(id, scoringModel, compiler));
        }
        registerService(null, ProblemManagerService.class, this);
    }


    protected void activate() throws IOException, ConfigurationException {
        archive = (ProblemService)lookupService(null, ProblemService.class);
    }


    public CompiledJudgingScript getJudgingScript(JudgingScriptDescriptor descriptor)
    throws RemoteException, IllegalScriptException {
        CompiledJudgingScript script;
        synchronized (compiledScripts) {
            script = (CompiledJudgingScript)compiledScripts.get(descriptor);
            // This method never compiles: a missing or stale script is evicted and reported as
            // illegal, leaving the caller to obtain a new descriptor through getScriptDescriptor.
            if (script == null || !script.isUptodate()) {
                compiledScripts.remove(descriptor);
                throw new IllegalScriptException();
            }
        }
        return script;
    }


    public JudgingScriptDescriptor getScriptDescriptor(String problemId, URL scoringModelId)
    throws NoSuchProblemException, RemoteException, InterruptedException {
        ProblemDescriptor problemDescriptor;
        synchronized (problems) {
            problemDescriptor = (ProblemDescriptor)problems.get(problemId);
            if (problemDescriptor != null && !problemDescriptor.isUptodate()) {
                /* out of date - get rid of the old descriptor */
                problems.remove(problemId);
                // The stale problem's compiled scripts are removed from the cache, so its old
                // descriptors can no longer yield a script.
                synchronized (problemDescriptor) {
                    synchronized (compiledScripts) {
                        problemDescriptor.removeScripts();
                    }
                    problemDescriptor = null;
                }
            }
            if (problemDescriptor == null) {
                // The archive is queried while the problems monitor is held, so problem loading is
                // serialized across callers.
                problemDescriptor = new ProblemDescriptor(archive.getProblem(problemId));
                problems.put(problemId, problemDescriptor);
            }
        }
        JudgingScriptDescriptor scriptDescriptor;
        // Compilation happens under the problem's own lock, so two callers asking for the same
        // problem and scoring model compile it once, while other problems proceed.
        synchronized (problemDescriptor) {
            scriptDescriptor = problemDescriptor.getScriptDescriptor(scoringModelId);
            if (scriptDescriptor == null) {
                /* script descriptor not in the cache - compile it */
                CompiledJudgingScript script;
                try {
                    script = getScript(problemDescriptor.problem, scoringModelId);
                } catch (ConfigurationException e) {
                    String msg = message("problem.configuration.error", e.getMessage());
                    log.warning(msg, e);
                    // Configuration errors raised while compiling are logged and reported to the
                    // caller as a missing problem.
                    throw new NoSuchProblemException(msg);
                }
                // The descriptor is stored only after compilation succeeded, so a failed compile
                // leaves no entry in either cache.
                scriptDescriptor = new JudgingScriptDescriptor(problemDescriptor.problem, script.getType());
                problemDescriptor.setScriptDescriptor(scoringModelId, scriptDescriptor);
                synchronized (compiledScripts) {
                    compiledScripts.put(scriptDescriptor, script);
                }
            }
        }
        return scriptDescriptor;
    }


    private CompiledJudgingScript getScript(Problem problem, URL scoringModelId)
    throws NoSuchProblemException, RemoteException, InterruptedException, ConfigurationException {
        // Takes the first script id offered by the problem that is configured here for the
        // requested scoring model. For example, with offered ids A and B, A configured for model X
        // and B for model Y, a request for Y skips A silently and compiles B; an id not configured
        // at all only produces a warning.
        URL[] scriptIds = problem.getAvailableJudgingScripts();
        for (int i = 0; i < scriptIds.length; i++) {
            URL scriptId = scriptIds[i];
            ScriptDescriptor descriptor = (ScriptDescriptor)scriptDescriptors.get(scriptId);
            if (descriptor != null) {
                if (descriptor.scoringModelId.equals(scoringModelId)) {
                    return descriptor.compiler.compile(problem.getJudgingScript(descriptor.id));
                }
            } else {
                log.warning(message("unknown.script.id", problem.getId(), scriptId));
            }
        }
        // Reached when no offered script matches the scoring model, including when the problem
        // offers none.
        throw new NoSuchProblemException(message("no.such.script", problem.getId(), scoringModelId));
    }


    private static final class ScriptDescriptor {

        private final URL id;
        private final URL scoringModelId;
        private final ScriptCompilerPluginService compiler;


        public ScriptDescriptor(URL id, URL scoringModelId, ScriptCompilerPluginService compiler) {
            this.id = id;
            this.scoringModelId = scoringModelId;
            this.compiler = compiler;
        }

    }

    /**
     * Inner rather than static because removeScripts deletes entries from the enclosing
     * compiledScripts map; its caller holds that map's lock.
     */
    private final class ProblemDescriptor {

        private final Problem problem;
        private final Map/*<URL,JudgingScriptDescriptor>*/ scripts;


        public ProblemDescriptor(Problem problem) {
            this.problem = problem;
            // Keyed by scoring model URL; each value was put into compiledScripts together with
            // its compiled script when created.
            this.scripts = new HashMap(2);
        }


        public boolean isUptodate() {
            return problem.isUptodate();
        }


        public JudgingScriptDescriptor getScriptDescriptor(URL scoringModelId) {
            return (JudgingScriptDescriptor)scripts.get(scoringModelId);
        }


        public void setScriptDescriptor(URL scoringModelId, JudgingScriptDescriptor script) {
            scripts.put(scoringModelId, script);
        }


        public void removeScripts() {
            for (Iterator i = scripts.values().iterator(); i.hasNext();) {
                compiledScripts.remove(i.next());
            }
        }

    }

}
