/*
 * Turns jobs that are waiting on a test into tester work and hands them back to the evaluator.
 * connect builds a ScriptTypeRequest: beyond the flag tests, it reads the judging script
 * descriptor from the job's attributes and keeps only the connection's script types. get wraps
 * each delivered image in a TestRequest, and done casts it back to write the result. The test flag
 * is cleared on every path. So after done the job matches the evaluator's request again, unless a
 * FAIL has set the fail flag.
 */
package pcms2.judging.adapters;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pcms2.framework.Anchor;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.JudgingScriptDescriptor;
import pcms2.judging.services.TesterResult;
import pcms2.judging.services.TesterService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.services.vfs.VFP;

/**
 * Serves {@link TesterService} from the repository: a job in the evaluate phase whose test flag
 * the {@link EvaluatorAdapter} has set is tested on the test its attributes name. The result's
 * attributes (with the test result) are stored and the test flag cleared, which hands the job
 * back to the evaluator; a FAIL sets fail with its comment instead of storing them.
 */
public final class TesterAdapter extends BaseAdapter implements TesterService {

    /**
     * Configuration keys naming the shared flags and properties; the descriptor's attribute key
     * below is fixed in code instead.
     */
    private static final String WORK_TYPE_ATTRIBUTE = "work-type";
    private static final String EVALUATE_FLAG_ATTRIBUTE = "evaluate-flag";
    private static final String EVALUATED_FLAG_ATTRIBUTE = "evaluated-flag";
    private static final String TEST_FLAG_ATTRIBUTE = "test-flag";
    private static final String RUN_DIRECTORY_PROPERTY_ATTRIBUTE = "run-directory-property";
    private static final String EXECUTABLE_PROPERTY_ATTRIBUTE = "executable-property";
    private static final String ATTRIBUTES_PROPERTY_ATTRIBUTE = "attributes-property";

    /**
     * The attribute holding the judging script descriptor, as the evaluator manager sets it.
     */
    private static final String SCRIPT_ATTRIBUTE = "judging-script";

    private String workType;
    private String evaluateFlag;
    private String evaluatedFlag;
    private String testFlag;
    private String runDirectoryProperty;
    private String executableProperty;
    private String attributesProperty;

    protected void configure() throws ConfigurationException {
        workType = config.getString(WORK_TYPE_ATTRIBUTE);
        evaluateFlag = config.getString(EVALUATE_FLAG_ATTRIBUTE);
        evaluatedFlag = config.getString(EVALUATED_FLAG_ATTRIBUTE);
        testFlag = config.getString(TEST_FLAG_ATTRIBUTE);
        runDirectoryProperty = config.getString(RUN_DIRECTORY_PROPERTY_ATTRIBUTE);
        executableProperty = config.getString(EXECUTABLE_PROPERTY_ATTRIBUTE);
        attributesProperty = config.getString(ATTRIBUTES_PROPERTY_ATTRIBUTE);
    }

    protected void activate() throws RemoteException {
        super.activate();
        registerService(null, TesterService.class, this);
    }

    /**
     * Each connection has its own repository connection, which takes only jobs whose judging
     * script is of one of the given types.
     */
    public TesterService.Connection connect(URL[] judgingScripts, Anchor anchor) throws RemoteException {
        // The same flag tests as the evaluator's request except that test must be set. For
        // example, a job with evaluate and test set, and evaluated and fail clear, passes them and
        // then goes to the script type filter.
        JobRequest request = new ScriptTypeRequest(
            new JobRequest.FlagRequest[] {
                new JobRequest.FlagRequest(ACTIVE_FLAG, 1),
                new JobRequest.FlagRequest(FAIL_FLAG, 2),
                new JobRequest.FlagRequest(evaluateFlag, 1),
                new JobRequest.FlagRequest(evaluatedFlag, 2),
                new JobRequest.FlagRequest(testFlag, 1)
            },
            new String[] { runDirectoryProperty, executableProperty, attributesProperty, FAIL_COMMENT },
            attributesProperty, judgingScripts);
        TesterConnection connection = new TesterConnection(request, anchor);
        registerConnection(connection);
        log.info(message("connected", Arrays.asList(judgingScripts)));
        return connection;
    }

    /**
     * Accepts the jobs whose judging script type is one of the connection's types. Types are
     * compared as strings, since URL.equals resolves host names.
     */
    private static final class ScriptTypeRequest extends JobRequest {

        /**
         * Static and serializable like the request it extends, so it holds its own property name
         * and type strings and no link to the adapter.
         */
        private static final long serialVersionUID = 1L;

        private final String attributesProperty;
        private final Set types = new HashSet();

        ScriptTypeRequest(JobRequest.FlagRequest[] flags, String[] properties, String attributesProperty, URL[] types) {
            super(flags, properties);
            this.attributesProperty = attributesProperty;
            // Each URL is reduced to its external form once, here; duplicate types collapse in the
            // set.
            for (int i = 0; i < types.length; i++)
                this.types.add(types[i].toExternalForm());
        }

        public boolean accept(JobSnapshot snapshot) {
            // The casts here throw for a value of another type; JobRepository's matching logs a
            // RuntimeException from accept and treats the job as not matching.
            Map attributes = (Map)snapshot.getProperty(attributesProperty);
            if (attributes == null)
                return false;
            JudgingScriptDescriptor script = (JudgingScriptDescriptor)attributes.get(SCRIPT_ATTRIBUTE);
            return script != null && types.contains(script.getScriptId().toExternalForm());
        }
    }

    private final class TesterConnection extends BaseConnection implements TesterService.Connection {

        TesterConnection(JobRequest request, Anchor anchor) throws RemoteException {
            super(workType, request, anchor);
        }

        public TesterService.TesterRequest get() throws RemoteException, InterruptedException {
            return new TestRequest(getImage());
        }

        public void done(TesterService.TesterRequest request, TesterResult result) throws RemoteException {
            JobImage image = ((TestRequest)request).image;
            Outcome outcome = result.getOutcome();
            // On FAIL the result's attributes are dropped, so the job keeps the ones the evaluator
            // wrote, and the fail flag takes it out of both requests.
            if (outcome.isFail()) {
                image.setFlag(FAIL_FLAG, true);
                image.setProperty(FAIL_COMMENT, outcome.getComment());
            } else {
                image.setProperty(attributesProperty, result.getAttributes());
            }
            // Cleared on every path, so no job is left in the tester phase after done; with test
            // clear the job stops matching this request.
            image.setFlag(testFlag, false);
            log.info(message("tested", image.getId(), outcome));
            done(image);
        }
    }

    /**
     * Inner, so its getters use the adapter's configured names. getAttributes returns the stored
     * map itself, the same one in which the filter found the descriptor.
     */
    private final class TestRequest implements TesterService.TesterRequest {

        final JobImage image;

        TestRequest(JobImage image) {
            this.image = image;
        }

        public String getId() {
            return image.getId();
        }

        public VFP getDirectory() {
            return (VFP)image.getProperty(runDirectoryProperty);
        }

        public Executable getExecutable() {
            return (Executable)image.getProperty(executableProperty);
        }

        public Map getAttributes() {
            return (Map)image.getProperty(attributesProperty);
        }
    }
}
