/*
 * Connects the job repository to confirmers. Activation reads flag and property names from the
 * configuration, opens one repository connection for the configured work type requesting those
 * flags and properties, and then registers itself as the ConfirmerService. Each confirmer gets its
 * own ConfirmerConnectionImpl, but all of them draw from and report to that one shared repository
 * connection. next wraps a repository job in a RunImpl; done marks the job visible or warned,
 * marks it confirmed in both cases and hands it back to the repository.
 */
package pcms2.local.confirmer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pcms2.framework.Anchor;
import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.run.RunImpl;
import pcms2.local.run.RunRelatedJobPropertiesAndAttributes;
import pcms2.services.local.ConfirmerService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobRequest;
import pcms2.services.run.Run;

public class ConfirmerAdapter extends BaseComponent implements ConfirmerService {
    protected static final String ACTIVE_FLAG = "active";
    protected static final String FAIL_FLAG = "fail";
    
    /**
     * Configuration attribute
     */
    private static final String CONFIRM_FLAG_ATTRIBUTE = "confirm-flag";
    
    /**
     * Configuration attribute
     */
    private static final String JUDGED_FLAG_ATTRIBUTE = "judged-flag";
    
    /**
     * Configuration attribute
     */
    private static final String CONFIRMED_FLAG_ATTRIBUTE = "confirmed-flag";
    
    /**
     * Configuration attribute
     */
    private static final String VISIBLE_FLAG_ATTRIBUTE = "visible-flag";
    
    /**
     * Configuration attribute
     */
    private static final String WARNING_FLAG_ATTRIBUTE = "warning-flag";
    
    /**
     * Names of job flags taken from the configuration; the repository request asks for them and
     * done sets some of them.
     */
    private String confirmFlag;
    private String confirmedFlag;
    private String judgedFlag;
    private String visibleFlag;
    private String warningFlag;
    
    /**
     * Configuration attribute
     */
    private static final String WORK_TYPE_ATTRIBUTE = "work-type";

    /**
     * Configuration attribute
     */
    private static final String OUTCOME_PROPERTY_ATTRIBUTE = "outcome-property";
    
    /**
     * Configuration attribute
     */
    private static final String JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE = "attributes-property";

    /**
     * Configuration attribute
     */
    private static final String RUN_PARAMETERS_ATTRIBUTE = "run-parameters-property";
    
    /**
     * Configuration attribute
     */
    private static final String TEST_NO_ATTRIBUTE_ATTRIBUTE = "test-no-attribute";
    
    /**
     * Configuration attribute
     */
    private static final String SCORE_ATTRIBUTE_ATTRIBUTE = "score-attribute";
    
    /**
     * workType selects the jobs the repository connection serves; the rest name job properties and
     * attributes passed to rrjpaa.
     */
    private String workType;
    private String outcomeProperty;
    private String jobAttributesProperty;
    private String runParametersProperty;
    private String testNoAttribute;
    private String scoreAttribute;
    
    /**
     * Open confirmer connections, guarded by synchronizing on the set itself; created in activate,
     * so connect must not run earlier.
     */
    private Set connections;
    private JobProcessingService repository;
    private RunRelatedJobPropertiesAndAttributes rrjpaa;
    private JobProcessingService.Connection repositoryConnection;
    
    protected void activate() throws RemoteException, ConfigurationException {
        connections = new HashSet();
        confirmFlag = config.getString(CONFIRM_FLAG_ATTRIBUTE);
        judgedFlag = config.getString(JUDGED_FLAG_ATTRIBUTE);
        confirmedFlag = config.getString(CONFIRMED_FLAG_ATTRIBUTE);
        visibleFlag = config.getString(VISIBLE_FLAG_ATTRIBUTE);
        warningFlag = config.getString(WARNING_FLAG_ATTRIBUTE);
        workType = config.getString(WORK_TYPE_ATTRIBUTE);
        outcomeProperty = config.getString(OUTCOME_PROPERTY_ATTRIBUTE);
        jobAttributesProperty = config.getString(JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE);
        runParametersProperty = config.getString(RUN_PARAMETERS_ATTRIBUTE);
        testNoAttribute = config.getString(TEST_NO_ATTRIBUTE_ATTRIBUTE);
        scoreAttribute = config.getString(SCORE_ATTRIBUTE_ATTRIBUTE);
        rrjpaa = new RunRelatedJobPropertiesAndAttributes(runParametersProperty, outcomeProperty, jobAttributesProperty, testNoAttribute, scoreAttribute);
        repository = (JobProcessingService) lookupService(null, JobProcessingService.class);
        // Each flag name is paired with a numeric code; the fixed active and fail flags come
        // first, then the configured ones.
        JobRequest.FlagRequest[] flags = 
          new JobRequest.FlagRequest[] {
            new JobRequest.FlagRequest(ACTIVE_FLAG, 1),
            new JobRequest.FlagRequest(FAIL_FLAG, 2),
            
            new JobRequest.FlagRequest(confirmFlag, 1),
            new JobRequest.FlagRequest(confirmedFlag, 2),
            new JobRequest.FlagRequest(judgedFlag, 1),
            
            new JobRequest.FlagRequest(warningFlag, 2),
            new JobRequest.FlagRequest(visibleFlag, 2)
        };
        // Properties requested with each job; the test-number and score names go only to rrjpaa.
        String[] properties = new String[] {outcomeProperty, jobAttributesProperty, runParametersProperty};
        JobRequest request = new JobRequest(flags, properties);
        repositoryConnection = repository.connect(workType, request, createAnchor());
        // Registration comes last, so a client that finds the service sees the repository
        // connection and all names already set.
        registerService(null, ConfirmerService.class, this);
    }

    protected void passivate() {
        synchronized (connections) {
            // close() removes the connection from the set, so iterate over a copy
            for (Iterator i = new ArrayList(connections).iterator(); i.hasNext(); ) {
                try {
                    ((ConfirmerConnection) i.next()).close();
                } catch (RemoteException e) {
                    log.error(message("cannot.close.connection"), e);
                }
            }
        }
    }
    
    public ConfirmerService.ConfirmerConnection connect(Anchor anchor) throws RemoteException {
        // Registers this component as a state listener on the caller's anchor before the
        // connection is handed out.
        context.addObjectStateListener(anchor, this);
        ConfirmerService.ConfirmerConnection connection = new ConfirmerConnectionImpl();
        synchronized (connections) {
            // Tracked so passivate can close it; close removes it again.
            connections.add(connection);
        }
        return connection;
    }
    
    private class ConfirmerConnectionImpl implements ConfirmerService.ConfirmerConnection {
        public ConfirmerConnectionImpl() throws RemoteException {}
        
        public Run next() throws RemoteException, InterruptedException {
            // Each call takes one job from the shared repository connection and wraps it with
            // rrjpaa, so the run's fields are read from the configured properties and attributes.
            return new RunImpl(repositoryConnection.get(), rrjpaa);
        }
        
        public void done(Run run, boolean confirmed) throws RemoteException {
            // The run must be one returned by next, since only a RunImpl carries the job image;
            // any other Run causes a ClassCastException.
            JobImage image = (JobImage) ((RunImpl) run).getJob();
            // Example: a passed run ends with visible and confirmed set, and a rejected one with
            // warning and confirmed set.
            if (confirmed) {
                image.setFlag(visibleFlag, true);
            } else {
                image.setFlag(warningFlag, true);
            }
            image.setFlag(confirmedFlag, true);
            // The image is returned last, so the repository receives the job with its outcome
            // flags already set.
            repositoryConnection.done(image);
        }
        
        public void close() throws RemoteException {
            synchronized (connections) {
                // Only removes the connection from the tracked set; the shared repository
                // connection stays open.
                connections.remove(this);
            }
        }
    }
}
