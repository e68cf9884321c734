/*
 * Takes compilation requests from a CompilerService connection and answers each one with the
 * result from the configured language whose id matches. configure() must run before activate(): it
 * checks the thread count, builds the parallel language and id arrays, and sizes the thread array
 * that activate() fills. activate() looks up the three services, opens one connection listing
 * every configured language id, and starts the worker threads, which all share one Runnable.
 * passivate() interrupts every worker, then joins them, then closes the connection. Workers take
 * requests one at a time under a lock on the shared connection and report each result outside that
 * lock.
 */
package pcms2.judging.compiler;

import java.rmi.RemoteException;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.CompilerService;
import pcms2.services.Outcome;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFSService;

/**
 * {@link Compiler} component compiles submissions.
 * It contains compilation instructions for all supported languages
 * and provides common interface. In particular, during the compilation
 * it collaborates to {@link VFSService} to manage files and to
 * {@link VirtualInvokeService} for virtual invocations of the compiler.
 *
 */
public final class Compiler  extends BaseComponent {
    
    private static final String THREADS_ATTRIBUTE = "threads";
    private static final String LANGUAGE_NODE = "language";
        
    /**
     * Parallel arrays: languageIds[i] is always languages[i].getId(). Both are filled in
     * configure() and stay unchanged afterwards.
     */
    private Language[] languages;
    private String[] languageIds;

    private CompilerService.Connection connection;
    private VFSService vfs;
    private VirtualInvokeService invoker;
    
    private IThread[] threads;
    
    /**
     * Creates an instance of {@link Compiler} component.
     */
    public Compiler() {
    }
    
    protected void configure() throws ConfigurationException {
        int threads = config.getInt(THREADS_ATTRIBUTE);
        // A zero or negative count is rejected, so activate() always starts at least one worker.
        if (threads <= 0)
            throw new ConfigurationException(message("illegal.number.of.threads", config, THREADS_ATTRIBUTE));
        this.threads = new IThread[threads];
        // parse configuration
        Configuration[] langs = config.getChildrenByType(LANGUAGE_NODE);
        // A configuration with no language nodes is rejected, so every connection lists at least
        // one language id.
        if (langs.length == 0)
            throw new ConfigurationException(message("languages.not.specified"), config);
        languages = new Language[langs.length];
        languageIds = new String[langs.length];
        for (int i = 0; i < langs.length; i++) {
            languages[i] = new Language(langs[i]);
            languageIds[i] = languages[i].getId();
            log.info(message("language.found", languages[i].getId()));
        }
    }
    
    public void activate() throws RemoteException {
        CompilerService compiler = (CompilerService) lookupService(null, CompilerService.class);
        vfs = (VFSService) lookupService(null, VFSService.class);
        invoker = (VirtualInvokeService) lookupService(null, VirtualInvokeService.class);
        
        // The connection lists all configured language ids. It is tied to the anchor created here.
        connection = compiler.connect(languageIds, createAnchor());
        // All workers share one Runnable instance. It holds no state of its own and uses only the
        // component's fields.
        Runnable runnable = new CompilerThread();
        for (int i = 0; i < threads.length; i++)
            threads[i] = startThread(runnable, "CompilerThread-" + i);
    }

    public void passivate() {
        // All threads are interrupted before any is joined, so the workers stop together rather
        // than one after another. The null checks cover entries that were never started.
        for (int i = 0; i < threads.length; i++)
            if (threads[i] != null)
                threads[i].interrupt();
        for (int i = 0; i < threads.length; i++)
            if (threads[i] != null)
                threads[i].joinForce();
        // The connection is null if activate() failed before connect returned.
        if (connection != null) {
            try {
                connection.close();
            } catch (RemoteException e) {
                log.error(message("cannot.close.connection"), e);
            }
        }        
    }
    
    private final class CompilerThread implements Runnable {

        public void run() {
            try {
                while (true) {
                    CompilerService.Request request;
                    // Only get() is serialized on the shared connection, so two workers never take
                    // a request at the same moment. done() runs without the lock, so one worker
                    // can report a result while another waits for work.
                    synchronized (connection) {
                        request = connection.get();
                    }
                    CompilerService.Result result = processRequest(request);
                    connection.done(request, result);
                }
            } catch (RemoteException e) {
                log.error(message("connection.thrown.exception"), e);
                // Any remote failure ends this worker's loop and then calls restart(). An
                // InterruptedException, which passivate() causes, ends the loop quietly.
                restart();
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        /**
         * Returns a FAIL result without compiling when the sources are null or empty, or when no
         * language id equals the requested one. Otherwise the first matching language compiles all
         * the sources in the directory of the first source file.
         */
        private CompilerService.Result processRequest(CompilerService.Request request) throws RemoteException, InterruptedException {
            String languageId = request.getLanguageId();
            log.info(message("request.received", request.getId(), languageId));
            VFN[] sources = request.getSources();
            if (sources == null) {
                log.warning(message("sources.not.found.full", request.getId(), languageId));
                return new CompilerService.Result(Outcome.FAIL.derive(message("sources.not.found")));
            }
            if (sources.length == 0) {
                log.warning(message("no.sources.specified.full", request.getId(), languageId));
                return new CompilerService.Result(Outcome.FAIL.derive(message("no.sources.specified")));
            }
            for (int i = 0; i < languages.length; i++) {
                if (languages[i].getId().equals(languageId)) {
                    CompilerService.Result result = languages[i].compile(sources, sources[0].getVFP(), vfs, invoker);
                    log.info(message("request.processed", request.getId(), result.getOutcome()));
                    return result;
                }
            }
            log.warning(message("unknown.language.full", request.getId(), languageId));
            return new CompilerService.Result(Outcome.FAIL.derive(message("unknown.language")));
        }
    }
}
