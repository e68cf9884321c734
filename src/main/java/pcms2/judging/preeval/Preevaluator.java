/*
 * Pulls jobs of work type "initiate" from the job processing service and, for each one, writes a
 * testset chosen by the job's scoring model into the job's attribute map, then sets the job's
 * initiated flag. configure reads the flag and property names and builds a table from
 * scoring-model URL to testset name. activate uses those names to connect and starts one worker
 * thread, so configure must run first. passivate stops that thread. The worker and the connection
 * share the `mapping` table and the configured names, and the worker only reads them.
 */
package pcms2.judging.preeval;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobRequest;

public class Preevaluator extends BaseComponent {
  private static final String WORK_TYPE = "initiate";

  private static final String INITIATE_FLAG_ATTRIBUTE = "initiate-flag";
  private static final String INITIATED_FLAG_ATTRIBUTE = "initiated-flag";
  private static final String ATTRIBUTES_PROPERTY_ATTRIBUTE = "attributes-property";
  private static final String TESTSET_ATTRIBUTE = "testset";
  private static final String USE_TESTSET_ATTRIBUTE = "use-testset";
  private static final String SCORING_MODEL_PROPERTY_ATTRIBUTE = "scoring-model-property";
  private static final String SCORING_MODEL_ATTRIBUTE = "scoring-model";

  protected static final String FAIL_COMMENT = "fail-comment";

  protected static final String ACTIVE_FLAG = "active";
  protected static final String FAIL_FLAG = "fail";

  private static final String MAP_NODE = "map";

  private String initiateFlag;
  private String initiatedFlag;
  private String attributesProperty;
  private String scoringModelProperty;
  /**
   * Keyed by scoring-model URL. The value is a testset name, or null when a map node gave no
   * testset.
   */
  private final Map mapping = new HashMap();

  JobProcessingService jobProcessingService;
  private IThread worker;
  JobProcessingService.Connection connection;


  /**
   * Each of the four names is read without a default. Each "map" child adds one entry, and a
   * repeated scoring model overwrites the earlier entry. For example, two maps for URL X with
   * testsets "a" then "b" leave X mapped to "b".
   */
  protected void configure() throws ConfigurationException {
    initiateFlag = config.getString(INITIATE_FLAG_ATTRIBUTE);
    initiatedFlag = config.getString(INITIATED_FLAG_ATTRIBUTE);
    attributesProperty = config.getString(ATTRIBUTES_PROPERTY_ATTRIBUTE);
    scoringModelProperty = config.getString(SCORING_MODEL_PROPERTY_ATTRIBUTE);

    Configuration[] maps = config.getChildrenByType(MAP_NODE);

    for (int i = 0; i < maps.length; i++) {
      URL scoringModel = maps[i].getURL(SCORING_MODEL_ATTRIBUTE);
      // The testset is optional. A null value acts like an unmapped model: initiate then adds
      // nothing.
      String testset = maps[i].getString(TESTSET_ATTRIBUTE, null);

      mapping.put(scoringModel, testset);
    }
  }

  protected void activate() throws IOException, ConfigurationException {
    jobProcessingService = (JobProcessingService) lookupService(null, JobProcessingService.class);

    JobRequest.FlagRequest[] flagRequest = new JobRequest.FlagRequest[]{
        new JobRequest.FlagRequest(ACTIVE_FLAG, 1),
        new JobRequest.FlagRequest(FAIL_FLAG, 2),
        new JobRequest.FlagRequest(initiateFlag, 1),
        new JobRequest.FlagRequest(initiatedFlag, 2)
    };
    // The requested properties are the ones initiate reads and writes, plus the fail comment.
    String[] propertiesRequest = new String[]{attributesProperty, scoringModelProperty, FAIL_COMMENT};

    JobRequest jobRequest = new JobRequest(flagRequest, propertiesRequest);
    // connection must be set before the worker starts, since run locks on it.
    connection = jobProcessingService.connect(WORK_TYPE, jobRequest, createAnchor());
    worker = startThread(new Worker(), "worker");
  }

  protected void passivate() {
    // The interrupt ends the loop at its next check, or makes a blocked get throw
    // InterruptedException. joinForce then waits for the thread.
    worker.interrupt();
    worker.joinForce();
  }

  private class Worker implements Runnable {
    public void run() {
      while (!Thread.currentThread().isInterrupted()) {
        // The connection's monitor is held across get, initiate and done, so one job is finished
        // before the next get under the same lock.
        synchronized (connection) {
          try {
            JobImage jobImage = connection.get();

            initiate(jobImage);

            // done comes after initiate, so the job goes back with its new attributes and flag.
            connection.done(jobImage);
          } catch (RemoteException e) {
            log.error(message("connection.get.thrown.exception"), e);
            // After a remote failure this thread calls restart() and then exits rather than
            // retrying.
            restart();

            return;
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }

    /**
     * Example: the job's scoring model is X and X maps to "t2". The attributes then gain
     * use-testset=t2. An existing map is changed in place, and a missing map is replaced by a new
     * empty one. If the model is unmapped, the attributes are left alone, but they are still
     * stored and the flag is still set.
     */
    public void initiate(JobImage jobImage) {
      Map attributes = (Map) jobImage.getProperty(attributesProperty);

      if (attributes == null)
        attributes = new HashMap();

      URL scoringModel = (URL) jobImage.getProperty(scoringModelProperty);
      String testset = (String) mapping.get(scoringModel);

      if (testset != null)
        attributes.put(USE_TESTSET_ATTRIBUTE, testset);

      jobImage.setProperty(attributesProperty, attributes);
      jobImage.setFlag(initiatedFlag, true);
    }
  }
}
