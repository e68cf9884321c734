/*
 * Takes test jobs from a tester service and sends each one to a tester plugin, chosen by the type
 * of the job's judging script. configure reads the thread count and builds a map from judging-type
 * URLs to plugin service names. activate swaps each name for the looked-up plugin service,
 * connects to the tester service with exactly those type URLs, and starts the worker threads. Each
 * worker fetches a request under a lock on the shared connection, resolves the compiled script
 * through the problem manager, runs the plugin and reports the result with done. configure must
 * run before activate, which uses the map and thread array it creates; passivate interrupts and
 * joins the threads before closing the connection.
 */
package pcms2.judging.managers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.CompiledJudgingScript;
import pcms2.judging.services.JudgingScriptDescriptor;
import pcms2.judging.services.ProblemManagerService;
import pcms2.judging.services.TesterPluginService;
import pcms2.judging.services.TesterResult;
import pcms2.judging.services.TesterService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.vfs.VFP;

/**
 * Manager, ktory prideli testovacie prace skriptom.
 *
 */
public final class TesterManager extends BaseComponent {

    /**
     * Atribut, ktory obsahuje pocet testovacich vlakien.
     */
    private static final String THREADS_ATTRIBUTE = "threads";

    /**
     * Element, ktory obsahuje informacie o pluginoch tester.
     */
    private static final String PLUGIN_NODE = "plugin";

    /**
     * V pluginoch tester toto je atribut, ktory obsahuje typ judging skriptu.
     */
    private static final String JUDGING_TYPE_ATTRIBUTE = "type";

    /**
     * V pluginoch tester toto je atribut, ktory obsahuje nazov servisy daneho
     * plugina.
     */
    private static final String SERVICE_ATTRIBUTE = "service";

    /**
     * V prijatych pracach toto je atribut, ktory obsahuje informaciu o
     * judging skripte.
     */
    private static final String SCRIPT_ATTRIBUTE = "judging-script";

    /**
     * V prijatych pracach toto je atribut, ktory obsahuje cislo testu.
     */
    private static final String TEST_INDEX_ATTRIBUTE = "test-index";

    /**
     * V poslanych vysledkoch toto je atribut, ktory obsahuje vysledok testu.
     */
    private static final String TEST_RESULT_ATTRIBUTE = "test-result";

    /**
     * Spojenie s testovacou servisou.
     */
    private TesterService.Connection connection;

    /**
     * Vlakna, ktore robia testovaciu robotu.
     */
    private IThread[] threads;

    /**
     * Nacitane pluginy.
     */
    private Map /* URL -> TesterPluginService */ plugins;

    /**
     * Servis so skriptami.
     */
    private ProblemManagerService problemManager;

    /**
     * Spracuje konfiguraciu.
     *
     * @throws ConfigurationException ak konfiguracia sa nepodarila nacitat
     */
    protected void configure() throws ConfigurationException {
        // The count sets the size of the thread array; zero or a negative value aborts
        // configuration at the check below.
        int count = config.getInt(THREADS_ATTRIBUTE);

        if (count <= 0)
            throw new ConfigurationException(message("illegal.number.of.threads", config, THREADS_ATTRIBUTE));

        // The array is only sized here and filled in activate, so entries stay null if activation
        // fails before the threads start; passivate skips those.
        threads = new IThread[count];
        // Values change type with the lifecycle: after configure they are service-name Strings,
        // and after activate they are TesterPluginService instances.
        plugins = new HashMap();
        Configuration[] elems = config.getChildrenByType(PLUGIN_NODE);

        // Because put replaces an existing key, two plugin elements with the same type URL leave
        // only the later service name.
        for (int i = 0; i < elems.length; i++) {
            String type, service;
            URL typeURL;
            Configuration elem = elems[i];
            type = elem.getString(JUDGING_TYPE_ATTRIBUTE);
            service = elem.getString(SERVICE_ATTRIBUTE);

            try {
                typeURL = new URL(type);
                // docasne ulozime nazov servisy, pri aktivacii ho nahradi servisa
                plugins.put(typeURL, service);
            } catch (MalformedURLException e) {
                // One malformed type URL rejects the whole configuration, not just that plugin.
                throw new ConfigurationException(message("malformed.URL", elem, JUDGING_TYPE_ATTRIBUTE));
            }
        }
    }

    /**
     * Startne potrebne veci.
     *
     * @throws IOException ak sa nepodari nstartovat veci
     * @throws ConfigurationException ak neni nastartovana nejaka z potrebnych
     *         sluzieb
     */
    protected void activate() throws IOException, ConfigurationException {
        // Workers use the problem manager in convertRequest, so it must be set before the threads
        // are started at the end of this method.
        problemManager = (ProblemManagerService)lookupService(null, ProblemManagerService.class);

        for (Iterator i = plugins.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            String service;
            
            service = (String)e.getValue();
            // Replacing the value through the entry does not change the map's structure, so the
            // iteration continues normally while each name becomes its service.
            e.setValue(lookupService(service, TesterPluginService.class));
        }

        TesterService service;
        service = (TesterService)lookupService(null, TesterService.class);
        // Only the configured type URLs are sent to the tester service, and the same URLs are the
        // keys the workers use to pick a plugin.
        connection = service.connect((URL[])plugins.keySet().toArray(new URL[plugins.keySet().size()]), createAnchor());
        // One Runnable is shared by all threads; it has no fields of its own and works only on the
        // outer component's fields.
        Runnable r = new TesterThread();

        // Threads are named managers-thread-0 up to managers-thread-(count-1).
        for (int i = 0; i < threads.length; i++)
            threads[i] = startThread(r, "managers-thread-" + i);
    }

    /**
     * Zastavi komponentu.
     */
    public void passivate() {
        // Every thread is interrupted before any join, so they all stop at once rather than one
        // after another.
        for (int i = 0; i < threads.length; i++) {
            IThread t = threads[i];
            if (t != null)
                t.interrupt();
        }

        for (int i = 0; i < threads.length; i++) {
            IThread t = threads[i];
            if (t != null)
                t.joinForce();
        }

        // The connection is still null if activate failed before connecting.
        if (connection != null)
            try {
                connection.close();
            } catch (RemoteException e) {
                log.error(message("cannot.close.connection"), e);
            }
    }

    /**
     * Wraps a tester-service request and its compiled script as a plugin request; every getter
     * except getJudgingScript delegates to the wrapped request.
     */
    private static final class TesterPlugingRequestImpl implements TesterPluginService.TesterRequest {
        private final TesterService.TesterRequest request;
        private final CompiledJudgingScript script;

        public TesterPlugingRequestImpl(TesterService.TesterRequest request, CompiledJudgingScript script) {
            this.request = request;
            this.script = script;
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

        public Map getAttributes() {
            return request.getAttributes();
        }

        public Executable getExecutable() {
            return request.getExecutable();
        }

        public int getTest() {
            // The test-index attribute must hold an Integer; if it is missing this throws
            // NullPointerException, and if it holds another type, ClassCastException.
            return ((Integer)request.getAttributes().get(TEST_INDEX_ATTRIBUTE)).intValue();
        }

    }
    
    /**
     * Vlakno, ktore riesi testovaciu robotu.
     *
     * @see #run
     */
    private final class TesterThread implements Runnable {
            
        /**
         * Vlakno sa opakovane snazi ziskat prace na robenie, pokial
         * nedostane RemoteException alebo je preruseny.
         * Vtedy skonci.
         */
        public void run() {
            // The loop ends only by return: after a remote error, or when the thread is
            // interrupted.
            try {
                while (true) {
                    TesterService.TesterRequest request;
                    TesterPluginService.TesterRequest pluginRequest;
                    TesterResult result;
                    TesterPluginService plugin;
                    String message;
                    
                    // Calls to get are serialized on the shared connection, so only one worker
                    // waits in get at a time; done is called later outside this lock.
                    synchronized (connection) {
                        try {
                            request = connection.get();
                        } catch (RemoteException e) {
                            log.error(message("connection.get.thrown.exception"), e);
                            // After a remote error the worker logs it, calls restart and ends;
                            // other workers keep running.
                            restart();
                            return;
                        }
                    }

                    log.info(msg(request.getId(), message("testing")));
                    
                    try {
                        pluginRequest = convertRequest(request);
                        // The script's type must equal one of the configured URL keys, or the
                        // lookup returns null.
                        plugin = (TesterPluginService)plugins.get(pluginRequest.getJudgingScript().getType());

                        if (plugin == null) {
                            message = message("unknown.judging.script", pluginRequest.getJudgingScript().getType());
                            log.warning(msg(request.getId(), message));
                            // An unknown type yields a FAIL result carrying the request's own
                            // attributes, so the job is still reported through done.
                            result = new TesterResult(Outcome.FAIL.derive(message), request.getAttributes());

                        } else {
                            try {
                                result = plugin.test(pluginRequest);
                            } catch (RemoteException e) {
                                log.error(message("plugin.thrown.exception"), e);
                                restart();
                                return;
                            }
                        }

                        // Only outcomes that are not failures are stored under test-result, in the
                        // same attribute map that is sent back with done.
                        if (!result.getOutcome().isFail()) {
                            result.getAttributes().put(TEST_RESULT_ATTRIBUTE, result.getOutcome());
                        }

                        log.info(msg(request.getId(), message("tested", result.getOutcome())));

                    } catch (ProblemManagerService.IllegalScriptException e) {
                        Map mymap;
                        
                        mymap = request.getAttributes();
                        mymap.clear();
                        message = message("judging.script.expired");
                        log.info(msg(request.getId(), message));
                        result = new TesterResult(Outcome.UNKNOWN.derive(message), mymap);

                    } catch (RemoteException e) {
                        log.error(message("problem.manager.thrown.exception"), e);
                        restart();
                        return;
                    }

                    try {
                        // Every path that reaches this call reports a result, including FAIL and
                        // UNKNOWN, so the job never stays unanswered.
                        connection.done(request, result);
                    } catch (RemoteException e) {
                        log.error(message("connection.done.thrown.exception"), e);
                        restart();
                        return;
                    }
                }
                
            } catch (InterruptedException e) {
                // An interruption, such as the one passivate sends, ends the thread without
                // logging.
                return;
            }
        }

        /**
         * Reads the script descriptor from the judging-script attribute and asks the problem
         * manager for its compiled form; the manager's exceptions reach run unchanged.
         */
        private TesterPluginService.TesterRequest convertRequest(TesterService.TesterRequest request) throws RemoteException, ProblemManagerService.IllegalScriptException {
            Map map = request.getAttributes();
            JudgingScriptDescriptor script;
            CompiledJudgingScript c;

            script = (JudgingScriptDescriptor)map.get(SCRIPT_ATTRIBUTE);
            c = problemManager.getJudgingScript(script);

            return new TesterPlugingRequestImpl(request, c);
        }

        /**
         * Formats a log line that puts the job id in front of the given text, using the msg
         * message key.
         */
        private String msg(String id, String msg) {
            return message("msg", id, msg);
        }
    }
}
