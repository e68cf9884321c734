/*
 * Runs a submission through an ICPC test set one test at a time, stopping at the first outcome
 * that is not ACCEPTED. Each call to evaluate either schedules the next test or reports a final
 * outcome. Progress is kept between calls in the request attributes: "test-index" is the
 * zero-based index of the test last scheduled, and "test-result" holds that test's outcome when
 * the next call arrives.
 */
package pcms2.judging.plugins.icpc;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import pcms2.judging.plugins.TestSetJudgingScript;
import pcms2.judging.plugins.base.BaseEvaluatorPlugin;
import pcms2.judging.services.EvaluatorPluginService;
import pcms2.judging.services.EvaluatorResult;
import pcms2.services.Outcome;

public final class ICPCEvaluatorPlugin extends BaseEvaluatorPlugin {
    /** Index of the next test which result should be sent to verifier. */
    private static final String TEST_INDEX_ATTRIBUTE = "test-index";
    /** Result of the recent test to be verified. */
    private static final String TEST_RESULT_ATTRIBUTE = "test-result";

    public ICPCEvaluatorPlugin() {
        super("icpc-evaluator");
    }

    public EvaluatorResult evaluate(EvaluatorPluginService.EvaluatorRequest request) throws RemoteException, InterruptedException {
        log.info(message("evaluate", request.getId()));
        List results = request.getResults();
        Map attributes = request.getAttributes();
        TestSetJudgingScript script = (TestSetJudgingScript) request.getJudgingScript();
        ICPCTestSet testset = (ICPCTestSet) script.getTestSet(null);

        // With no index stored this is the first call, so test 0 is scheduled. Otherwise the
        // stored outcome is appended to results; a failure ends evaluation with that outcome, and
        // a success moves on to the next index.
        Integer test = (Integer) attributes.get(TEST_INDEX_ATTRIBUTE);
        if(test != null) {
            Integer humanTest = new Integer(test.intValue() + 1);
            Outcome result = (Outcome) attributes.get(TEST_RESULT_ATTRIBUTE);
            results.add(result);

            if(!result.is(Outcome.ACCEPTED)) {
                log.info(message("test.failed", request.getId(), humanTest, result));
                return new EvaluatorResult(result, attributes, results);
            }
            test = new Integer(test.intValue() + 1);
        } else {
            test = new Integer(0);
        }
        Integer humanTest = new Integer(test.intValue() + 1);

        Outcome outcome;

        // An example with 3 tests: the calls schedule indexes 0, 1 and 2, and the fourth call
        // reaches 3 and returns ACCEPTED. A test set with zero tests is accepted on the first
        // call. The UNDEFINED outcome marks evaluation as unfinished and names the 1-based test to
        // run.
        if(test.intValue() != testset.getTests()) {
            attributes.put(TEST_INDEX_ATTRIBUTE, test);
            log.info(message("test.scheduled", request.getId(), humanTest));
            outcome = Outcome.UNDEFINED.derive(message("evaluate.test", humanTest));
        } else {
            log.info(message("evaluated", request.getId(), Outcome.ACCEPTED));
            outcome = Outcome.ACCEPTED;
        }
        return new EvaluatorResult(outcome, attributes, results);
    }
}
