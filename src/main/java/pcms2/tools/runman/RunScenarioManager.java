/*
 * Reads named scenarios from the configuration and applies them to jobs through the job control
 * service. Each scenario sets or clears flags and sets listed properties to null. configure builds
 * the name-to-scenario map, and activate looks up job control and registers the service.
 * applyScenario looks a scenario up by name, then for each job fetches an image, changes it and
 * applies it back.
 */
package pcms2.tools.runman;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.run.RunScenarioService;

public class RunScenarioManager extends BaseComponent implements RunScenarioService {
    /**
     * Element and attribute names used in the configuration: scenario children under scenarios,
     * each holding set-flag and null-property children.
     */
    private static final String SCENARIOS_ELEMENT = "scenarios";
    private static final String SCENARIO_ELEMENT = "scenario";
    private static final String SCENARIO_NAME_ATTRIBUTE = "name";
    private static final String SET_FLAG_ELEMENT = "set-flag";
    private static final String NULLIFY_PROPERTY_ELEMENT = "null-property";
    private static final String FLAG_NAME_ATTRIBUTE = "name";
    private static final String FLAG_VALUE_ATTRIBUTE = "value";
    private static final String FLAG_SET_VALUE = "set";
    private static final String PROPERTY_NAME_ATTRIBUTE = "name";

    /**
     * Maps each scenario name to its parsed Scenario. It is filled once in configure and only read
     * afterwards.
     */
    private HashMap scenarios;

    private JobControlService jobControl;

    protected void configure() throws ConfigurationException {
        initScenarios();
    }

    protected void activate() throws IOException, ConfigurationException {
        jobControl = (JobControlService) lookupService(null, JobControlService.class);
        registerService(null, RunScenarioService.class, this);
    }

    public void applyScenario(String scenarioName, String[] jobIds) throws NoSuchScenarioException {
        Scenario scenario = (Scenario) scenarios.get(scenarioName);
        // An unknown name throws before any job is touched.
        if (scenario == null)
            throw new NoSuchScenarioException(scenarioName);
        scenario.apply(jobIds);
    }

    private void initScenarios() throws ConfigurationException {
        Configuration scscfg = config.typify(SCENARIOS_ELEMENT);
        Configuration[] scfgs = scscfg.getChildrenByType(SCENARIO_ELEMENT);
        scenarios = new HashMap();
        for (int i = 0; i < scfgs.length; i++) {
            Configuration scfg = scfgs[i];
            String name = scfg.getString(SCENARIO_NAME_ATTRIBUTE);
            // With duplicate names, the later scenario replaces the earlier one in the map.
            scenarios.put(name, new Scenario(scfg));
        }
    }

    private final class Scenario {
        private final String name;
        private final String[] nullifyProperties;
        private final String[] flags;
        /**
         * Parallel to flags: flagValues[i] is the value given to flags[i].
         */
        private final boolean[] flagValues;

        public Scenario(Configuration cfg) throws ConfigurationException {
            name = cfg.getString(SCENARIO_NAME_ATTRIBUTE);
            Configuration[] flagCfgs = cfg.getChildrenByType(SET_FLAG_ELEMENT);
            flags = new String[flagCfgs.length];
            flagValues = new boolean[flagCfgs.length];
            for (int i = 0; i < flagCfgs.length; i++) {
                Configuration flagCfg = flagCfgs[i];
                flags[i] = flagCfg.getString(FLAG_NAME_ATTRIBUTE);
                // Only an exact "set" gives true. Any other value, such as "unset" or "SET", gives
                // false.
                flagValues[i] =
                    flagCfg.getString(FLAG_VALUE_ATTRIBUTE).equals(FLAG_SET_VALUE);
            }
            Configuration[] npCfgs = cfg.getChildrenByType(NULLIFY_PROPERTY_ELEMENT);
            nullifyProperties = new String[npCfgs.length];
            for (int i = 0; i < npCfgs.length; i++) {
                Configuration npCfg = npCfgs[i];
                nullifyProperties[i] = npCfg.getString(PROPERTY_NAME_ATTRIBUTE);
            }
        }

        public void apply(String[] jobIds) {
            for (int i = 0; i < jobIds.length; i++) {
                String jobId = jobIds[i];
                // Each job is fetched, changed and applied on its own. A RemoteException is logged
                // and the loop goes on to the next id, and jobs already applied stay changed.
                try {
                    // The configured flag names and property names are passed along with the
                    // fetch.
                    JobImage image = jobControl.getImage(jobId, flags, nullifyProperties);
                    log.info(message("applying.scenario.to.job", name, jobId));
                    for (int j = 0; j < flags.length; j++) {
                        image.setFlag(flags[j], flagValues[j]);
                        log.debug("setting " + flags[j] + " to " + flagValues[j] + " in " + jobId);
                    }
                    for (int j = 0; j < nullifyProperties.length; j++)
                        image.setProperty(nullifyProperties[j], null);
                    jobControl.applyImage(image);
                }
                catch (RemoteException e) {
                    log.warning(message("remote.exception.when.applying.scenario", name, jobId), e);
                }
            }
        }

        public String getName() {
            return name;
        }
    }
}
