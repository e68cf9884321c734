/*
 * Scores a run test by test over repeated calls to evaluate, carrying progress between calls in
 * the request attributes. The first call creates a per-test score array and schedules test 0. Each
 * later call records the reported outcome, stores that test's points and schedules the next test.
 * After the last test it reports ACCEPTED with the total score and maximum score. In preliminary
 * mode it instead stops at the first test that is neither accepted nor partially correct.
 */
package pcms2.judging.plugins.ioi;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import pcms2.framework.config.ConfigurationException;
import pcms2.judging.plugins.TestSetJudgingScript;
import pcms2.judging.plugins.base.BaseEvaluatorPlugin;
import pcms2.judging.services.EvaluatorPluginService;
import pcms2.judging.services.EvaluatorResult;
import pcms2.services.Outcome;

/**
 * IOI  evaluator plugin. 
 * This plugin implements IOI specific style problems evaluation algorithm.
 * The plugin requires input data to be {@link pcms2.judging.plugins.TestSetJudgingScript TestSetJudgingScript}. 
 */
public final class IOIEvaluatorPlugin extends BaseEvaluatorPlugin {

	/**
	 * Holds the zero-based index of the test that is being judged; its outcome comes back under
	 * the test-result attribute.
	 */
	private static final String TEST_INDEX_ATTRIBUTE = "test-index";
	private static final String TEST_RESULT_ATTRIBUTE = "test-result";
	
	/**
	 * Holds the int array of per-test points. It is created on the first call and read back from
	 * the attributes on later calls.
	 */
	private static final String RUN_TEST_SCORES_ATTRIBUTE = "run-test-scores";
	private static final String RUN_SCORE_ATTRIBUTE = "run-score";
	private static final String RUN_MAX_SCORE_ATTRIBUTE = "run-max-score";

	private static final String MODE_ATTRIBUTE = "mode";
	private static final String PRELIMINARY_MODE = "preliminary";
	private static final String EVALUATE_MODE = "evaluate";

	private static final String USE_TEST_SET_ATTRIBUTE = "use-testset";

    /** Flag which tells whether we are running in preliminary mode or not **/
	private boolean preliminaryMode;

	public IOIEvaluatorPlugin() {
		super("ioi-evaluator");
	}

    /** Reads the evaluation mode: in preliminary mode evaluation stops after the first bad test
     * @throws ConfigurationException for any problem with plugin config **/
	protected void configure() throws ConfigurationException {
		super.configure();
		
		String mode = config.getString(MODE_ATTRIBUTE);
		// Only these two mode values are accepted; any other value fails configuration.
		if (mode.equals(PRELIMINARY_MODE) || mode.equals(EVALUATE_MODE)) {
			preliminaryMode = mode.equals(PRELIMINARY_MODE); 
		} else {
			throw new ConfigurationException(message("unknown.ioi.evaluator.mode", mode));
		}
	}

	public EvaluatorResult evaluate(EvaluatorPluginService.EvaluatorRequest request) throws RemoteException, InterruptedException {
		log.info(message("evaluate", request.getId()));
		List results = request.getResults();
		Map attributes = request.getAttributes();

		TestSetJudgingScript script = (TestSetJudgingScript)request.getJudgingScript();
		String testSetName = (String)attributes.get(USE_TEST_SET_ATTRIBUTE);
		IOITestSet testset = (IOITestSet)script.getTestSet(testSetName);
		// The test set is looked up by the name in the use-testset attribute of the request.
		if (testset == null) {
			return new EvaluatorResult(Outcome.FAIL.derive(message("testset.not.found", testSetName)), attributes, results);
		}

		Integer test = (Integer)attributes.get(TEST_INDEX_ATTRIBUTE);
		int[] scoreList;

		// A missing index means this is the first call for the run, so nothing is recorded yet.
		if (test != null) {
			// received results for some test
			Integer humanTest = new Integer(test.intValue() + 1);
			Outcome result = (Outcome)attributes.get(TEST_RESULT_ATTRIBUTE);
			results.add(result);
			// Accepted and partially correct tests continue. Any other outcome ends preliminary
			// evaluation and becomes the final outcome.
			if (preliminaryMode && !result.is(Outcome.ACCEPTED) && !result.is(Outcome.PARTIALLY_CORRECT)) {
				log.info(message("test.failed", request.getId(), humanTest, result));
				return new EvaluatorResult(result, attributes, results);
			}
			scoreList = (int[])attributes.get(RUN_TEST_SCORES_ATTRIBUTE);
			int testNo = test.intValue();
			// For example, with a points list of "10 4" and PARTIALLY_CORRECT whose comment is
			// "1", the test gets 4 points.
			scoreList[testNo] = testset.getPoints(testNo, result);
			log.info(message("test.tested", request.getId(), humanTest, result, Integer.toString(scoreList[testNo]), Integer.toString(testset.getMaxPoints(testNo))));
			test = new Integer(test.intValue() + 1);
		} else {
			test = new Integer(0);
			// With zero tests, index 0 already equals the test count, so the run finishes at once
			// with 0 of 0.
			scoreList = new int[testset.getTests()];
			attributes.put(RUN_TEST_SCORES_ATTRIBUTE, scoreList);
		}
		
		Outcome outcome;
		
		Integer humanTest = new Integer(test.intValue() + 1);
		// UNDEFINED tells the caller that the test at the stored index still has to be run, after
		// which evaluate is called again.
		if (test.intValue() != testset.getTests()) {
			attributes.put(TEST_INDEX_ATTRIBUTE, test);
			log.info(message("test.scheduled", request.getId(), humanTest));
			outcome = Outcome.UNDEFINED.derive(message("evaluate.test", humanTest));
		} else {
			int score = 0;
			int maxScore = 0;
			if (preliminaryMode) {
				// In preliminary mode no sum is computed: -1 marks the score as unknown, and
				// maxScore stays 0.
				score = -1;
			} else {
				// For example, scores {10, 0, 4} against maxima {10, 5, 6} give a score of 14 out
				// of 21.
				for (int i = 0, testCount = testset.getTests(); i < testCount; i++) {
					int pointsForTest = scoreList[i];
					score += pointsForTest;
					maxScore += testset.getMaxPoints(i);
				}
			}
			
			log.info(message("evaluated", request.getId(), Outcome.ACCEPTED, Integer.toString(score), Integer.toString(maxScore)));
			
			// The run is ACCEPTED here even if some tests failed in evaluate mode; failed tests
			// only lower the score.
			outcome = Outcome.ACCEPTED;
			attributes.put(RUN_SCORE_ATTRIBUTE, new Integer(score));
			attributes.put(RUN_MAX_SCORE_ATTRIBUTE, new Integer(maxScore));
		}
		return new EvaluatorResult(outcome, attributes, results);
	}
}
