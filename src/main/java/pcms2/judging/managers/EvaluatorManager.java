/*
 * Runs a fixed pool of worker threads that take evaluation requests from the evaluator service
 * connection, resolve each request's compiled judging script through the problem manager, pass it
 * to the evaluator plugin registered for that script's type, and report the result back over the
 * same connection. Configuration builds a map from judging-type URL to plugin service name.
 * Activation connects with those URLs as the supported types, swaps each map value for the
 * looked-up plugin service, and only then starts the threads that read the map. Passivation
 * interrupts and joins the workers before closing the connection.
 */
package pcms2.judging.managers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.CompiledJudgingScript;
import pcms2.judging.services.EvaluatorPluginService;
import pcms2.judging.services.EvaluatorResult;
import pcms2.judging.services.EvaluatorService;
import pcms2.judging.services.JudgingScriptDescriptor;
import pcms2.judging.services.ProblemManagerService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.problem.NoSuchProblemException;
import pcms2.services.vfs.VFP;

public final class EvaluatorManager extends BaseComponent {

    private static final String THREADS_ATTRIBUTE = "threads";
    private static final String PLUGIN_NODE = "plugin";
    private static final String JUDGING_TYPE_ATTRIBUTE = "type";
    private static final String SERVICE_ATTRIBUTE = "service";
    private static final String SCRIPT_ATTRIBUTE = "judging-script";


    /**
     * Shared by all worker threads; their get() calls are serialized by synchronizing on this
     * object, while done() calls are not.
     */
    private EvaluatorService.Connection connection;
    private IThread[] threads;
    /**
     * Keys are judging-type URLs; values are plugin service names after configure() and
     * EvaluatorPluginService instances after activate(), which workers rely on when they cast
     * them.
     */
    private Map plugins;
    private ProblemManagerService problemManager;


    protected void configure() throws ConfigurationException {
        // Values of zero or below, such as 0 or -3, are rejected; each accepted thread gets a slot
        // in the array that activate() fills.
        int threads = config.getInt(THREADS_ATTRIBUTE);
        if (threads <= 0) {
            throw new ConfigurationException(message("illegal.number.of.threads", config, THREADS_ATTRIBUTE));
        }
        this.threads = new IThread[threads];
        this.plugins = new HashMap();
        Configuration[] plugins = config.getChildrenByType(PLUGIN_NODE);
        for (int i = 0; i < plugins.length; i++) {
            Configuration plugin = plugins[i];
            String url = plugin.getString(JUDGING_TYPE_ATTRIBUTE);
            String service = plugin.getString(SERVICE_ATTRIBUTE);
            try {
                // A repeated type URL replaces the earlier service name, so the last plugin node
                // for a type wins.
                this.plugins.put(new URL(url), service);
            } catch (MalformedURLException e) {
                throw new ConfigurationException(message("malformed.URL", plugin, JUDGING_TYPE_ATTRIBUTE));
            }
        }
    }


    protected void activate() throws IOException, ConfigurationException {
        EvaluatorService evaluator = (EvaluatorService)lookupService(null, EvaluatorService.class);
        // The connection is told which judging types this manager can evaluate, taken from the
        // configured plugin keys.
        connection = evaluator.connect(
            (URL[])plugins.keySet().toArray(new URL[plugins.keySet().size()]),
            createAnchor()
        );
        // Replacing a value through its entry does not structurally modify the map, so it is
        // allowed during iteration; this must finish before the threads below start reading the
        // map.
        for (Iterator i = plugins.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            entry.setValue(lookupService((String)entry.getValue(), EvaluatorPluginService.class));
        }
        problemManager = (ProblemManagerService)lookupService(null, ProblemManagerService.class);
        // One runnable instance is shared by every thread because it keeps no fields of its own;
        // all state lives in the enclosing manager.
        Runnable runnable = new EvaluatorThread();
        for (int i = 0; i < threads.length; i++) {
            threads[i] = startThread(runnable, "evaluator-thread-" + i);
        }
    }


    public void passivate() {
        // All threads are interrupted first and joined afterwards, so they wind down together
        // instead of one after another; null slots cover an activation that stopped before every
        // thread was started.
        for (int i = 0; i < threads.length; i++) {
            IThread thread = threads[i];
            if (thread != null) {
                thread.interrupt();
            }
        }
        for (int i = 0; i < threads.length; i++) {
            IThread thread = threads[i];
            if (thread != null) {
                thread.joinForce();
            }
        }
        // The connection is closed only after the workers have been joined, so no worker is still
        // calling it.
        if (connection != null) {
            try {
                connection.close();
            } catch (RemoteException e) {
                log.error(message("cannot.close.connection"), e);
            }
        }
    }


    /**
     * Worker loop run by each pool thread: it repeats request, resolve, evaluate and report until
     * interrupted or until a remote call fails.
     */
    private final class EvaluatorThread implements Runnable {

        public void run() {
            try {
                while (true) {
                    /* get a request */
                    EvaluatorService.EvaluatorRequest request;
                    // Only one worker waits on the connection at a time; the others block on this
                    // monitor.
                    synchronized (connection) {
                        try {
                             request = connection.get();
                        } catch (RemoteException e) {
                            log.error(message("connection.get.thrown.exception"), e);
                            // Every remote failure in this loop logs the error, calls restart()
                            // and ends this thread by returning.
                            restart();
                            return;
                        }
                    }
                    /* try to find the problem data */
                    log.info(message("evaluating", request.getId()));
                    EvaluatorResult result = null;
                    EvaluatorPluginService.EvaluatorRequest pluginRequest = null;
                    try {
                        pluginRequest = convertRequest(request);
                    } catch (NoSuchProblemException e) {
                        String message = message("problem.not.found", request.getProblemId(), e.getMessage());
                        log.warning(msg(request.getId(), message));
                        // A missing problem is answered with a FAIL outcome carrying the request's
                        // own attributes and results, and the plugin steps below are skipped
                        // because result is now set.
                        result = new EvaluatorResult(Outcome.FAIL.derive(message), request.getAttributes(), request.getResults());
                    } catch (RemoteException e) {
                        log.error(message("problem.manger.thrown.exception"), e);
                        restart();
                        return;
                    }
                    /* get the evaluator plugin */
                    EvaluatorPluginService plugin = null;
                    if (result == null) {
                        // The plugin is chosen by the compiled script's type URL, matching the
                        // keys passed to connect() in activate().
                        plugin = (EvaluatorPluginService)plugins.get(pluginRequest.getJudgingScript().getType());
                        if (plugin == null) {
                            String message = message("unknown.judging.script", pluginRequest.getJudgingScript().getType());
                            log.warning(msg(request.getId(), message));
                            result = new EvaluatorResult(Outcome.FAIL.derive(message), request.getAttributes(), request.getResults());
                        }
                    }
                    /* evaluate results */
                    if (result == null) {
                        try {
                            result = plugin.evaluate(pluginRequest);
                        } catch (RemoteException e) {
                            log.error(message("plugin.thrown.exception"), e);
                            restart();
                            return;
                        }
                    }
                    /* send it back */
                    log.info(message("evaluated", request.getId(), result.getOutcome()));
                    try {
                        connection.done(request, result);
                    } catch (RemoteException e) {
                        log.error(message("connection.done.thrown.exception"), e);
                        restart();
                        return;
                    }
                }
            } catch (InterruptedException e) {
                /* don't care - we are shutting down */
            }
        }


        /**
         * Turns a connection request into a plugin request, caching the judging-script descriptor
         * in the request attributes under the judging-script key. A descriptor is retried until
         * the problem manager yields its compiled script; when the manager reports it illegal, all
         * attributes are cleared and a fresh descriptor is fetched for the request's problem and
         * scoring model. For example, with no attributes the first pass skips the lookup and
         * stores a new descriptor, and the second pass returns its script.
         */
        private EvaluatorPluginService.EvaluatorRequest convertRequest(
        EvaluatorService.EvaluatorRequest request
        ) throws NoSuchProblemException, RemoteException, InterruptedException {
            /* extract the attributes and get the judging script */
            Map attributes = request.getAttributes();
            // A request without attributes gets a new map, which is then filled with the
            // descriptor and handed to the plugin.
            if (attributes == null) {
                attributes = new HashMap();
            }
            JudgingScriptDescriptor scriptDescriptor = (JudgingScriptDescriptor)attributes.get(SCRIPT_ATTRIBUTE);
            CompiledJudgingScript script = null;
            /* make sure we've got a valid descriptor */
            while (script == null) {
                if (scriptDescriptor != null) {
                    try {
                        script = problemManager.getJudgingScript(scriptDescriptor);
                        break;
                    } catch (ProblemManagerService.IllegalScriptException e) {
                        /* fetch a new one */
                        attributes.clear();
                    }
                }
                scriptDescriptor = problemManager.getScriptDescriptor(request.getProblemId(), request.getScoringModel());
                attributes.put(SCRIPT_ATTRIBUTE, scriptDescriptor);
            }
            // The plugin receives this possibly updated attributes map rather than necessarily the
            // request's original one.
            return new EvaluatorPlugingRequestImpl(request, script, attributes);
        }


        /**
         * Prefixes a log message with the job id through the msg message key.
         */
        private String msg(String jobId, String message) {
            return EvaluatorManager.this.message("msg", jobId, message);
        }

    }

    /**
     * Adapts a connection request for the plugin: id, directory, executable and results delegate
     * to the original request, while the script and attributes are those resolved by
     * convertRequest.
     */
    private static final class EvaluatorPlugingRequestImpl implements EvaluatorPluginService.EvaluatorRequest {

        private final EvaluatorService.EvaluatorRequest request;
        private final CompiledJudgingScript script;
        private final Map attributes;


        public EvaluatorPlugingRequestImpl(EvaluatorService.EvaluatorRequest request, CompiledJudgingScript script, Map attributes) {
            this.request = request;
            this.script = script;
            this.attributes = attributes;
        }


        public String getId() {
            return request.getId();
        }


        public CompiledJudgingScript getJudgingScript() {
            return script;
        }


        public VFP getJobDirectory() {
            return request.getDirectory();
        }


        public Executable getJobExecutable() {
            return request.getExcecutable();
        }


        public Map getAttributes() {
            return attributes;
        }


        public List getResults() {
            return request.getResults();
        }

    }

}
