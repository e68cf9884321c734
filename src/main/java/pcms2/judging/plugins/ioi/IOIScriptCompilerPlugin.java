package pcms2.judging.plugins.ioi;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

/**
 * IOI  script compiler plugin. 
 * This plugin implements IOI specific style problems compilation algorithm.
 * The plugin accepts IOI style XML and creates a {@link pcms2.judging.plugins.TestSetJudgingScript TestSetJudgingScript} object. 
 */

public final class IOIScriptCompilerPlugin  extends BaseScriptCompilerPlugin implements ScriptCompilerPluginService {

    /** XML Tag that allows checker executable choose in global plugin configuration **/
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
	 * Executable ids in order of preference. A binary's position in this list is the rank used to
	 * choose among several binary verifiers.
	 */
	private List preferredExecutablesId; 

	public IOIScriptCompilerPlugin() {
		super("ioi-script-compiler");
	}

    /** Reads the preferred verifier executable ids from the plugin configuration
     * @throws ConfigurationException for any problem with plugin config **/
	protected void configure() throws ConfigurationException {
		super.configure();

		// Children are added in configuration order, and that order is the preference order.
		preferredExecutablesId = new ArrayList();
		Configuration[] prefCfgs = config.getChildrenByType(PREFER_EXECUTABLE_ID_ELEMENT);
		for (int i = 0; i < prefCfgs.length; i++) {
			Configuration prefCfg = prefCfgs[i];
			preferredExecutablesId.add(prefCfg.getString(EXECUTABLE_ID_ATTRIBUTE));
		}

	}
	
    /** Builds a test set judging script from the problem's judging script
     * @throws ConfigurationException - for any problem with plugin config
     * @throws RemoteException - if other service for which plugin calls is not accessible
     * @throws InterruptedException - if evaluation process is interrupted
     * @return the compiled judge script
     * @param script judging script of problem **/
	public CompiledJudgingScript compile(JudgingScript script) throws RemoteException, InterruptedException, ConfigurationException {

		// parse verifier
		VerifierDesc desc = configureVerifier(script);
		
		return new TestSetJudgingScript(
				script, 
				configureTestSets(script), 
				desc.executable, 
				desc.type
		);
	}
	
	private static final String TEST_SET_NAME_ATTRIBUTE = "name";

    /** Reads all test sets of the problem
     * @throws ConfigurationException - for any problem with plugin config
     * @return the map from test set name to its test set
     * @param script judging script of problem **/
	private final Map configureTestSets(JudgingScript script) throws ConfigurationException {
		Configuration config = script.getConfiguration();
		Configuration[] testSetConfig = config.getChildrenByType(TEST_SET_NODE);
		// At least one testset element is required.
		if (testSetConfig.length == 0) {
			throw new ConfigurationException(message("test.set.not.found"), config);
		}
		
		Map testSets = new HashMap();
		
		for (int i = 0; i < testSetConfig.length; i++) {
			// A test set without a name is stored under a null key, which HashMap allows. A
			// repeated name replaces the earlier set.
			String name = testSetConfig[i].getString(TEST_SET_NAME_ATTRIBUTE, null);
			testSets.put(name, new IOITestSet(testSetConfig[i], script.getProblemDirectory()));
		}
		return testSets;
	}
	
    /** Returns the verifier type and the verifier executable of the problem
     * @throws ConfigurationException - for any problem with plugin config
     * @return verifer description
     * @param script judging script of problem **/
	private VerifierDesc configureVerifier(JudgingScript script) throws ConfigurationException {
		Configuration config = script.getConfiguration();

		// check verifier configuration
		Configuration[] verifierConfigs = config.getChildrenByType(VERIFIER_NODE);
		// Exactly one verifier element is allowed.
		if (verifierConfigs.length == 0) {
			throw new ConfigurationException(message("verifier.not.found", config));
		}
		if (verifierConfigs.length > 1) {
			throw new ConfigurationException(message("too.many.verifiers", config));
		}
		Configuration verifierConfig = verifierConfigs[0];

		// verifier type
		String verifierType = verifierConfig.getString(VERIFIER_TYPE_ATTRIBUTE);

		Configuration[] verifierVariants = verifierConfig.getChildren();
		List variants = new LinkedList();

		Configuration verifierProgram = null;
		int verifierProgramExecutablesIdIndex = 0;
		
		for (int i = 0; i < verifierVariants.length; i++) {
			Configuration verifierProgramCand = verifierVariants[i];
			
			// A binary's rank is its position in the preferred list, or the list size when it is
			// not listed. So unlisted ids lose to any listed one and tie among themselves.
			// Example: preferred [a, b] with binaries c, b, a gives ranks 2, 1, 0, and a is
			// chosen.
			if (verifierProgramCand.getType().equals(BINARY_ELEMENT)) {
				variants.add(verifierProgramCand);
				String executableId = verifierProgramCand.getString(EXECUTABLE_ID_ATTRIBUTE);

				int index = preferredExecutablesId.indexOf(executableId);
				if (index == -1) {
					index = preferredExecutablesId.size();
				}
				
				// The first binary is always taken. Later ones replace it only with a strictly
				// better rank, so ties keep document order.
				if (verifierProgram == null || index < verifierProgramExecutablesIdIndex) {
					verifierProgramExecutablesIdIndex = index;
					verifierProgram = verifierProgramCand;
				}
			} if (verifierProgramCand.getType().equals(SOURCE_ELEMENT)) {
				// source verifiers are not supported, only warn about them
				log.warning(message("source.verifiers.are.not.supported", script.getProblem().getId()));
			}
		}
		
		// Source variants are never added to this list, so a verifier with only source children
		// fails as having no program.
		if (variants.size() == 0) {
			throw new ConfigurationException(message("verifier.program.is.not.provided", config));
		} 			

		if (variants.size() > 1) {
			log.warning(message("many.possible.programs.provided.using", config, verifierProgram.getString(EXECUTABLE_ID_ATTRIBUTE)));
		}
		
		// Exactly one of the file attribute or nested file elements must be given; both or neither
		// is rejected.
		Configuration[] fileConfigs = verifierProgram.getChildrenByType(FILE_ELEMENT);
		String fileName = verifierProgram.getString(FILE_ATTRIBUTE, null);
		if (fileConfigs.length > 0 && fileName != null) {
			throw new ConfigurationException(message("verifier.program.file.duplicate", config));
		}
		if (fileConfigs.length == 0 && fileName == null) {
			throw new ConfigurationException(message("verifier.program.file.missing", config));
		}
		
		VFP problemDirectory = script.getProblemDirectory(); 
		
		VFN[] verifierFiles;
		// Nested file elements may list several files, kept in document order and all resolved
		// against the problem directory.
		if (fileConfigs.length != 0) {
			verifierFiles = new VFN[fileConfigs.length];
			for (int i = 0; i < fileConfigs.length; i++) {
				verifierFiles[i] = new VFN(problemDirectory, fileConfigs[i].getString(HREF_ATTRIBUTE)); 
			}
		} else {
			verifierFiles = new VFN[] {new VFN(problemDirectory, fileName)};
		}
		
		Executable verifierExecutable = new Executable(verifierProgram.getString(EXECUTABLE_ID_ATTRIBUTE), verifierFiles);

		return new VerifierDesc(verifierType, verifierExecutable);
	}
	
	/**
	 * Pairs the verifier type with its chosen executable for the compiled script.
	 */
	private static final class VerifierDesc {
		public final String type;
		public final Executable executable;
		
		public VerifierDesc(String type, Executable executable) {
			this.type = type;
			this.executable = executable;
		}
	}
}
