/*
 * Turns repository jobs into evaluation work and records each evaluation round back on the job.
 * connect builds a plain JobRequest from the configured names. get wraps the delivered image in an
 * EvaluateRequest, and done casts it back to write the result onto that image. A job alternates
 * with the tester side: an undefined outcome sets the test flag, which keeps the job from matching
 * this request until the tester clears it. The rounds go on until a defined outcome sets the
 * evaluated flag. The two sides meet only when they are configured with the same flag and property
 * names.
 */
package pcms2.judging.adapters;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pcms2.framework.Anchor;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.EvaluatorResult;
import pcms2.judging.services.EvaluatorService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobRequest;
import pcms2.services.vfs.VFP;

/**
 * Serves {@link EvaluatorService} from the repository: a job with the evaluate flag set and the
 * evaluated and test flags clear becomes an evaluation request. An undefined result stores the
 * attributes and results and sets the test flag, which hands the job to the {@link TesterAdapter};
 * a defined one stores the outcome, results and attributes and sets the evaluated flag; a FAIL
 * sets fail with its comment.
 */
public final class EvaluatorAdapter extends BaseAdapter implements EvaluatorService {

    /**
     * Configuration keys; the values read under them name the repository flags and properties this
     * adapter reads and writes.
     */
    private static final String WORK_TYPE_ATTRIBUTE = "work-type";
    private static final String EVALUATE_FLAG_ATTRIBUTE = "evaluate-flag";
    private static final String EVALUATED_FLAG_ATTRIBUTE = "evaluated-flag";
    private static final String TEST_FLAG_ATTRIBUTE = "test-flag";
    private static final String PROBLEM_ID_PROPERTY_ATTRIBUTE = "problem-id-property";
    private static final String SCORING_MODEL_PROPERTY_ATTRIBUTE = "scoring-model-property";
    private static final String RUN_DIRECTORY_PROPERTY_ATTRIBUTE = "run-directory-property";
    private static final String ATTRIBUTES_PROPERTY_ATTRIBUTE = "attributes-property";
    private static final String RESULTS_PROPERTY_ATTRIBUTE = "results-property";
    private static final String EXECUTABLE_PROPERTY_ATTRIBUTE = "executable-property";
    private static final String OUTCOME_PROPERTY_ATTRIBUTE = "outcome-property";

    private String workType;
    private String evaluateFlag;
    private String evaluatedFlag;
    private String testFlag;
    private String problemIdProperty;
    private String scoringModelProperty;
    private String runDirectoryProperty;
    private String attributesProperty;
    private String resultsProperty;
    private String executableProperty;
    private String outcomeProperty;

    protected void configure() throws ConfigurationException {
        workType = config.getString(WORK_TYPE_ATTRIBUTE);
        evaluateFlag = config.getString(EVALUATE_FLAG_ATTRIBUTE);
        evaluatedFlag = config.getString(EVALUATED_FLAG_ATTRIBUTE);
        testFlag = config.getString(TEST_FLAG_ATTRIBUTE);
        problemIdProperty = config.getString(PROBLEM_ID_PROPERTY_ATTRIBUTE);
        scoringModelProperty = config.getString(SCORING_MODEL_PROPERTY_ATTRIBUTE);
        runDirectoryProperty = config.getString(RUN_DIRECTORY_PROPERTY_ATTRIBUTE);
        attributesProperty = config.getString(ATTRIBUTES_PROPERTY_ATTRIBUTE);
        resultsProperty = config.getString(RESULTS_PROPERTY_ATTRIBUTE);
        executableProperty = config.getString(EXECUTABLE_PROPERTY_ATTRIBUTE);
        outcomeProperty = config.getString(OUTCOME_PROPERTY_ATTRIBUTE);
    }

    protected void activate() throws RemoteException {
        super.activate();
        registerService(null, EvaluatorService.class, this);
    }

    /**
     * The URLs are the judging script types of the evaluator's plugins, which a job names only
     * after its first evaluation, so the jobs are not filtered by them.
     */
    public EvaluatorService.Connection connect(URL[] scoringModels, Anchor anchor) throws RemoteException {
        // Requires the job to be active, marked for evaluation and not failed, not evaluated and
        // not waiting on a test. Each later round matches again once the tester clears the test
        // flag.
        JobRequest request = new JobRequest(
            new JobRequest.FlagRequest[] {
                new JobRequest.FlagRequest(ACTIVE_FLAG, 1),
                new JobRequest.FlagRequest(FAIL_FLAG, 2),
                new JobRequest.FlagRequest(evaluateFlag, 1),
                new JobRequest.FlagRequest(evaluatedFlag, 2),
                new JobRequest.FlagRequest(testFlag, 2)
            },
            new String[] { problemIdProperty, scoringModelProperty, runDirectoryProperty, attributesProperty,
                           resultsProperty, executableProperty, outcomeProperty, FAIL_COMMENT });
        EvaluatorConnection connection = new EvaluatorConnection(request, anchor);
        registerConnection(connection);
        log.info(message("connected", Arrays.asList(scoringModels)));
        return connection;
    }

    private final class EvaluatorConnection extends BaseConnection implements EvaluatorService.Connection {

        EvaluatorConnection(JobRequest request, Anchor anchor) throws RemoteException {
            super(workType, request, anchor);
        }

        public EvaluatorService.EvaluatorRequest get() throws RemoteException, InterruptedException {
            return new EvaluateRequest(getImage());
        }

        public void done(EvaluatorService.EvaluatorRequest request, EvaluatorResult result) throws RemoteException {
            JobImage image = ((EvaluateRequest)request).image;
            Outcome outcome = result.getOutcome();
            // On FAIL only the flag and comment are written; the attributes and results of this
            // round are not stored.
            if (outcome.isFail()) {
                image.setFlag(FAIL_FLAG, true);
                image.setProperty(FAIL_COMMENT, outcome.getComment());
            } else {
                // Written before the branch, so an undefined and a defined outcome both keep this
                // round's attributes and results for the next delivery.
                image.setProperty(attributesProperty, result.getAttributes());
                image.setProperty(resultsProperty, result.getResults());
                if (outcome.isUndefined()) {
                    // The next test is run by the tester side, which clears the test flag again.
                    image.setFlag(testFlag, true);
                } else {
                    // A defined outcome is final: the evaluated flag set here fails the request's
                    // mode 2 test on that flag, so the job is not delivered for evaluation again.
                    image.setProperty(outcomeProperty, outcome);
                    image.setFlag(evaluatedFlag, true);
                }
            }
            log.info(message("evaluated", image.getId(), outcome));
            done(image);
        }
    }

    /**
     * Built once per delivery. Most getters read the image on each call, but attributes and
     * results are read once, so repeated calls return the same objects.
     */
    private final class EvaluateRequest implements EvaluatorService.EvaluatorRequest {

        final JobImage image;
        private final Map attributes;
        private final List results;

        EvaluateRequest(JobImage image) {
            this.image = image;
            // A job's first evaluation has neither property, so an empty HashMap and ArrayList
            // stand in; this constructor writes nothing back to the image.
            Map attributes = (Map)image.getProperty(attributesProperty);
            this.attributes = attributes != null ? attributes : new HashMap();
            List results = (List)image.getProperty(resultsProperty);
            this.results = results != null ? results : new ArrayList();
        }

        public String getId() {
            return image.getId();
        }

        public String getProblemId() {
            return (String)image.getProperty(problemIdProperty);
        }

        public URL getScoringModel() {
            return (URL)image.getProperty(scoringModelProperty);
        }

        public VFP getDirectory() {
            return (VFP)image.getProperty(runDirectoryProperty);
        }

        public Map getAttributes() {
            return attributes;
        }

        public List getResults() {
            return results;
        }

        /**
         * Reads the value stored under the configured executable name, which the compiler side
         * writes when both are configured with that name; null if it is unset.
         */
        public Executable getExcecutable() {
            return (Executable)image.getProperty(executableProperty);
        }
    }
}
