/*
 * Turns a problem's judging script into a TestSetJudgingScript that holds one ICPC test set and
 * one verifier executable. configure must run before compile, because configure fills the ordered
 * list of preferred executable ids that configureVerifier uses to choose among several binary
 * verifier variants. The test set is stored under the null key, and the evaluator reads it back
 * with getTestSet(null).
 */
package pcms2.judging.plugins.icpc;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.plugins.TestSetJudgingScript;
import pcms2.judging.plugins.base.BaseScriptCompilerPlugin;
import pcms2.judging.services.CompiledJudgingScript;
import pcms2.judging.services.ScriptCompilerPluginService;
import pcms2.services.invoke.Executable;
import pcms2.services.problem.JudgingScript;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;

public final class ICPCScriptCompilerPlugin extends BaseScriptCompilerPlugin implements ScriptCompilerPluginService {
    /**
     * Holds the verifier's type attribute together with the executable chosen for it, so that
     * configureVerifier can return both.
     */
    private static final class VerifierDesc {
        public final String type;
        public final Executable executable;

        public VerifierDesc(String type, Executable executable) {
            this.type = type;
            this.executable = executable;
        }
    }

    /** Defines element with executables id which is preferred to take verifier for */
    private static final String PREFER_EXECUTABLE_ID_ELEMENT = "prefer-executable-id";
    private static final String TEST_SET_NODE = "testset";
    private static final String VERIFIER_NODE = "verifier";
    private static final String EXECUTABLE_ID_ATTRIBUTE = "executable-id";
    private static final String VERIFIER_TYPE_ATTRIBUTE = "type";
    private static final String BINARY_ELEMENT = "binary";
    private static final String FILE_ATTRIBUTE = "file";
    private static final String FILE_ELEMENT = "file";
    private static final String HREF_ATTRIBUTE = "href";
    private static final String SOURCE_ELEMENT = "source";

    /**
     * Executable ids in the order of the plugin configuration's prefer-executable-id elements. A
     * lower index means a stronger preference. It stays null until configure runs.
     */
    private List preferredExecutablesId;

    public ICPCScriptCompilerPlugin() {
        super("icpc-script-compiler");
    }

    protected void configure() throws ConfigurationException {
        super.configure();

        preferredExecutablesId = new ArrayList();
        Configuration[] prefCfgs = config.getChildrenByType(PREFER_EXECUTABLE_ID_ELEMENT);
        for(int i = 0; i < prefCfgs.length; i++) {
            Configuration prefCfg = prefCfgs[i];
            preferredExecutablesId.add(prefCfg.getString(EXECUTABLE_ID_ATTRIBUTE));
        }
    }

    /**
     * The verifier is resolved before the test set, so a script with faulty verifier configuration
     * fails first on the verifier error.
     */
    public CompiledJudgingScript compile(JudgingScript script) throws RemoteException, InterruptedException, ConfigurationException {
        VerifierDesc desc = configureVerifier(script);
        return new TestSetJudgingScript(
                script,
                Collections.singletonMap(null, configureTestSet(script)),
                desc.executable,
                desc.type);
    }

    /**
     * The script's configuration must contain exactly one testset element. Zero or several testset
     * elements are reported as a configuration error.
     */
    private final ICPCTestSet configureTestSet(JudgingScript script) throws ConfigurationException {
        Configuration config = script.getConfiguration();
        Configuration[] testSetConfig = config.getChildrenByType(TEST_SET_NODE);
        if(testSetConfig.length == 0) {
            throw new ConfigurationException(message("test.set.not.found"), config);
        }
        if(testSetConfig.length > 1) {
            throw new ConfigurationException(message("too.many.test.sets"), config);
        }
        return new ICPCTestSet(testSetConfig[0], script.getProblemDirectory());
    }

    /**
     * Requires exactly one verifier element. Among its binary children it picks one executable,
     * then builds the executable's file list from either a single file attribute or nested file
     * elements, never both.
     */
    private VerifierDesc configureVerifier(JudgingScript script) throws ConfigurationException {
        Configuration config = script.getConfiguration();
        Configuration[] verifierConfigs = config.getChildrenByType(VERIFIER_NODE);
        if(verifierConfigs.length == 0) {
            throw new ConfigurationException(message("verifier.not.found", config));
        }
        if(verifierConfigs.length > 1) {
            throw new ConfigurationException(message("too.many.verifiers", config));
        }
        Configuration verifierConfig = verifierConfigs[0];
        String verifierType = verifierConfig.getString(VERIFIER_TYPE_ATTRIBUTE);
        Configuration[] verifierVariants = verifierConfig.getChildren();
        List variants = new LinkedList();
        Configuration verifierProgram = null;
        int verifierProgramExecutablesIdIndex = 0;
        // Each binary variant is ranked by the position of its executable-id in the preferred
        // list. Ids not in the list rank after every listed id. A later variant replaces the
        // current pick only with a strictly lower rank, so ties keep the first in document order.
        // Example: with preferred [a, b] and binaries c, b, a, the ranks are 2, 1 and 0, so a is
        // chosen.
        for(int i = 0; i < verifierVariants.length; i++) {
            Configuration verifierProgramCand = verifierVariants[i];
            if(verifierProgramCand.getType().equals(BINARY_ELEMENT)) {
                variants.add(verifierProgramCand);
                String executableId = verifierProgramCand.getString(EXECUTABLE_ID_ATTRIBUTE);
                int index = preferredExecutablesId.indexOf(executableId);
                if(index == -1) {
                    index = preferredExecutablesId.size();
                }
                if(verifierProgram == null || index < verifierProgramExecutablesIdIndex) {
                    verifierProgram = verifierProgramCand;
                    verifierProgramExecutablesIdIndex = index;
                }
            }
            // Source variants are never compiled here. They only produce a warning and cannot be
            // chosen.
            if(verifierProgramCand.getType().equals(SOURCE_ELEMENT))
                log.warning(message("source.verifiers.are.not.supported", script.getProblem().getId()));
        }
        if(variants.size() == 0) {
            throw new ConfigurationException(message("verifier.program.is.not.provided", config));
        }
        // With several binary variants, the warning names the executable-id that was actually
        // chosen.
        if(variants.size() > 1) {
            log.warning(message("many.possible.programs.provided.using", config, verifierProgram.getString(EXECUTABLE_ID_ATTRIBUTE)));
        }
        
        Configuration[] fileConfigs = verifierProgram.getChildrenByType(FILE_ELEMENT);
        String fileName = verifierProgram.getString(FILE_ATTRIBUTE, null);
        // The file attribute and nested file elements exclude each other. Exactly one of the two
        // forms must be present.
        if(fileConfigs.length > 0 && fileName != null) {
            throw new ConfigurationException(message("verifier.program.file.duplicate", config));
        }
        if(fileConfigs.length == 0 && fileName == null) {
            throw new ConfigurationException(message("verifier.program.file.missing", config));
        }
        VFP problemDirectory = script.getProblemDirectory();
        VFN[] verifierFiles;
        // Nested file elements keep their document order, and each href resolves against the
        // problem directory.
        if(fileConfigs.length != 0) {
            verifierFiles = new VFN[fileConfigs.length];
            for(int i = 0; i < fileConfigs.length; i++) {
                verifierFiles[i] = new VFN(problemDirectory, fileConfigs[i].getString(HREF_ATTRIBUTE)); 
            }
        } else {
            verifierFiles = new VFN[] {new VFN(problemDirectory, fileName)};
        }
        Executable verifierExecutable = new Executable(verifierProgram.getString(EXECUTABLE_ID_ATTRIBUTE), verifierFiles);
        return new VerifierDesc(verifierType, verifierExecutable);
    }
}
