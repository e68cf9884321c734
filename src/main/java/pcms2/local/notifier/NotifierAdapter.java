package pcms2.local.notifier;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pcms2.framework.Anchor;
import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.run.RunImpl;
import pcms2.local.run.RunRelatedJobPropertiesAndAttributes;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobRequest;
import pcms2.services.run.Run;
import pcms2.services.site.NotifierService;

/**
 * Adapter of the job repository for notifiers.
 * It filters the runs which are judged & active and allows to
 * put a flag to every notifier, if the notifier has already
 * processed the run.
 * <p>
 * The flags will not be set for failed notifications (it allows to retry
 * failed notifications instead of dropping them).
 * <p>
 * NotifierAdapter requires the following flags to be set by other
 * components:
 * <ul>
 * <li>"judged-flag": job defines an outcome;
 * <li>"visible-flag": job can be notified to the user.
 * </ul>
 *
 * This component requires JobProcessingService to be already
 * started.
 */
public class NotifierAdapter extends BaseComponent implements NotifierService {
    /** The flag requesting to return only active runs */
    protected static final String ACTIVE_FLAG = "active";
    /* The flag requesting to ignore failed runs */
    protected static final String FAIL_FLAG = "fail";

    /** The name of the attribute containing the name of the judged flag */
    private static final String JUDGED_FLAG_ATTRIBUTE = "judged-flag";
    /** The name of the attribute containing the name of the visible flag */
    private static final String VISIBLE_FLAG_ATTRIBUTE = "visible-flag";
    /** The name of the attribute containing the prefix of the notify flag */
    private static final String NOTIFY_FLAG_PREFIX_ATTRIBUTE = "notify-flag-prefix";
    /** The name of the attribute containing the prefix of the notified flag */
    private static final String NOTIFIED_FLAG_PREFIX_ATTRIBUTE = "notified-flag-prefix";

    /** Judged flag */
    private String judgedFlag;
    /** Visible flag */
    private String visibleFlag;
    /** Notify flag prefix */
    private String notifyFlagPrefix;
    /** Notified flag prefix */
    private String notifiedFlagPrefix;

    /** Notifier jobs type prefix */
    private static final String WORK_TYPE_PREFIX_ATTRIBUTE = "work-type-prefix";
    
    /** Name of the attribute containing the property that contains
     * the outcome */
    private static final String OUTCOME_PROPERTY_ATTRIBUTE = "outcome-property";
    /** Name of the attribute containing the property that contains
     * the judge-dependent parameters (score, passed, #tests, etc.)
     */
    private static final String JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE = "attributes-property";
    /** Name of the attribute containing the property that contains 
     * the run inputs (test no., etc.)
     */
    private static final String RUN_PARAMETERS_ATTRIBUTE = "run-parameters-property";
    /** Name of the attribute containing the number of the last run test */
    private static final String TEST_NO_ATTRIBUTE_ATTRIBUTE = "test-no-attribute";
    /** Name of the attribute containing the the run score */
    private static final String SCORE_ATTRIBUTE_ATTRIBUTE = "score-attribute";

    /** Notifier jobs type prefix */
    private String workTypePrefix;

    /** The property that contains the outcome */
    private String outcomeProperty;
    /** The property that contains the judge-dependent parameters
     * (score, passed, #tests, etc.)
     */
    private String jobAttributesProperty;
    /** The property that contains the run parameters (test no.)
     */
    private String runParametersProperty;

    /** The name of the attribute containing the number of the last run
     * test. The value is interpreted relative to the run
     * property <code>runParametersProperty</code>.
     */
    private String testNoAttribute;
    /** The name of the attribute containing the number of the run 
     * score. The value is interpreted relative to the run property
     * <code>jobAttributesProperty</code>.
     */
    private String scoreAttribute;

    /** All connections sent to the notifiers */
    private Set connections;

    /** Job repository */
    private JobProcessingService repository;

    /** Structure defining how to retrieve run-related properties and 
     * information from the job
     */
    private RunRelatedJobPropertiesAndAttributes rrjpaa;

    /**
     * All configuration is read before registerService, so connect() finds every field set.
     */
    protected void activate() throws RemoteException, ConfigurationException {
        judgedFlag = config.getString(JUDGED_FLAG_ATTRIBUTE);
        visibleFlag = config.getString(VISIBLE_FLAG_ATTRIBUTE);
        notifyFlagPrefix = config.getString(NOTIFY_FLAG_PREFIX_ATTRIBUTE);
        notifiedFlagPrefix = config.getString(NOTIFIED_FLAG_PREFIX_ATTRIBUTE);
        
        workTypePrefix = config.getString(WORK_TYPE_PREFIX_ATTRIBUTE);
        outcomeProperty = config.getString(OUTCOME_PROPERTY_ATTRIBUTE);
        jobAttributesProperty = config.getString(JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE);
        runParametersProperty = config.getString(RUN_PARAMETERS_ATTRIBUTE);
        testNoAttribute = config.getString(TEST_NO_ATTRIBUTE_ATTRIBUTE);
        scoreAttribute = config.getString(SCORE_ATTRIBUTE_ATTRIBUTE);

        // Shared by every RunImpl that next() creates.
        rrjpaa = new RunRelatedJobPropertiesAndAttributes(runParametersProperty,
                outcomeProperty,
                jobAttributesProperty,
                testNoAttribute,
                scoreAttribute);
        
        // Created before registration, because connect() adds to it.
        connections = new HashSet();

        repository = (JobProcessingService)
            lookupService(null, JobProcessingService.class);

        // Registered last, so notifiers can connect only after the repository is known.
        registerService(null, NotifierService.class, this);
    }

    /**
     * A failure on one connection is logged and the remaining ones are still closed. Closed
     * connections stay in the set.
     */
    protected void passivate() {
        synchronized(connections) {
            for(Iterator i=connections.iterator();i.hasNext();) {
                try {
                    ((NotifierConnection) i.next()).close();
                } catch (RemoteException ex) {
                    log.error(message("cannot.close.connection"), ex);
                }
            }
        }
    }

    /**
     * Each call opens a separate repository connection. The set is synchronized because connect()
     * and passivate() can run on different threads.
     */
    public NotifierConnection connect(String notifierId, Anchor anchor)
        throws RemoteException
    {
        NotifierConnection connection = 
            new NotifierConnectionImpl(notifierId, anchor);
        synchronized(connections) {
            connections.add(connection);
        }

        return connection;
    }

    /**
     * One repository connection per notifier id, restricted to runs that this notifier still has
     * to report.
     */
    private class NotifierConnectionImpl
        implements NotifierConnection
    {
        private final JobProcessingService.Connection connection;
        private final String notifiedFlag;

        public NotifierConnectionImpl(String notifierId,
                                      Anchor anchor)
            throws RemoteException
        {
            // Prefix "notify-" with id "mail" gives "notify-mail". The notified flag is built the
            // same way.
            String notifyFlag =
                notifyFlagPrefix + notifierId;
            
            notifiedFlag = notifiedFlagPrefix + notifierId;

            // A job is delivered only when every request matches. Going by the comments, 1 goes
            // with "should be" and 2 with "should not be". done() sets notifiedFlag, so a finished
            // job no longer matches, while one that failed to notify keeps matching.
            JobRequest.FlagRequest[] flags =
                new JobRequest.FlagRequest[] {
                // the job should be active;
                new JobRequest.FlagRequest(ACTIVE_FLAG,
                                           1),
                // the job should not be crashed;
                new JobRequest.FlagRequest(FAIL_FLAG,
                                           2),
                // the job should be judged;
                new JobRequest.FlagRequest(judgedFlag,
                                           1),
                // the job should be visible (if applicable)
                new JobRequest.FlagRequest(visibleFlag,
                                           1),
                // the job should be marked for this notifier;
                new JobRequest.FlagRequest(notifyFlag,
                                           1),
                // the job should not be already notified by the notifier.
                new JobRequest.FlagRequest(notifiedFlag,
                                           2),
            };

            // Must include every property that rrjpaa reads when RunImpl is built.
            String[] properties = new String[] {
                outcomeProperty, jobAttributesProperty, runParametersProperty
            };
            JobRequest request = new JobRequest(flags, properties);
            // The work type is the prefix plus the notifier id, so each id gets its own stream of
            // jobs.
            connection = repository.connect(workTypePrefix + notifierId,
                                            request, anchor);
        }

        /**
         * The InterruptedException from get() is what stops the Runner loop during passivation.
         */
        public Run next() throws RemoteException, InterruptedException {
            return new RunImpl(connection.get(), rrjpaa);
        }

        public void done(Run run) throws RemoteException {
            // Only a Run returned by next() on an adapter connection passes this cast.
            JobImage image = (JobImage) ((RunImpl) run).getJob();
            // The flag is set on the image before done(), so the repository records this notifier
            // as finished with the job.
            image.setFlag(notifiedFlag, true);
            connection.done(image);
        }

        public void close() throws RemoteException {
            connection.close();
        }
    }
}
