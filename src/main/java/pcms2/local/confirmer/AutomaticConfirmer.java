/*
 * Automatically confirms or rejects judged runs. Activation builds filters from the filters
 * section of the configuration, connects to the confirmer service and starts a worker thread. The
 * worker takes each next run from that connection, decides it with confirm, logs the result and
 * reports it back with done. A run passes only when no filter matches it, so with no filters
 * configured every run passes. Passivation interrupts and joins the worker before closing the
 * connection.
 */
package pcms2.local.confirmer;

import java.rmi.RemoteException;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.local.ConfirmerService;
import pcms2.services.run.Run;

/**
 * Confirms runs automatically.
 * A run that matches any of the configured filters does not pass the confirmation.
 */
public class AutomaticConfirmer extends BaseComponent {
    private IThread worker;
    /**
     * Used by the worker for next and done, and closed by passivate.
     */
    private ConfirmerService.ConfirmerConnection connection;
    /**
     * Looked up in activate and used by accept to resolve a run's session and challenge.
     */
    EtcService etc;
    ConfirmerService adapter;
    
    /**
     * Each filter attribute name corresponds to one field of Filter.
     */
    private static final String FILTERS_ELEMENT = "filters";
        private static final String FILTER_ELEMENT = "filter";
            private static final String PROBLEM_ALIAS_ATTRIBUTE = "problem-alias";
            private static final String PROBLEM_ID_ATTRIBUTE = "problem-id";
            private static final String LANGUAGE_ID_ATTRIBUTE = "language-id";
            private static final String PARTY_ID_ATTRIBUTE = "party-id";
            private static final String SESSION_ID_ATTRIBUTE = "session-id";
            private static final String OUTCOME_ATTRIBUTE = "outcome";
    
    /**
     * Built by initFilters and read by confirm, so it must be set before the worker starts.
     */
    Filters filters;
    
    
    public void activate() throws RemoteException {
        etc = (EtcService) lookupService(null, EtcService.class);
        adapter = (ConfirmerService) lookupService(null, ConfirmerService.class);
        // Filters must exist before the worker starts, because the worker calls confirm on the
        // first run it gets.
        initFilters();
        connection = adapter.connect(createAnchor());
        worker = startThread(new Worker(), "Worker");
    }
    
    public void initFilters() {
        // config.typify narrows the component configuration to the filters element, and each
        // filter child becomes one Filter.
        Configuration conf = config.typify(FILTERS_ELEMENT);
        filters = new Filters(conf);
    }
    
    public void passivate() {
        if (worker != null) {
            // The interrupt lets the worker leave at its next interrupt check or when next throws
            // InterruptedException; joinForce then waits for it.
            worker.interrupt();
            worker.joinForce();
        }
        // A RemoteException while closing is ignored so that passivation still completes.
        try {
            if (connection != null)
                connection.close();
        } catch (RemoteException e) {
        }
    }
    
    /**
     * Example: with one filter whose only attribute is language-id java, a java run makes this
     * return false and a run in any other language makes it return true.
     */
    public boolean confirm(Run r) {
        return !filters.accept(r);
    }
    
    private class Worker implements Runnable {
        public void run() {
            try {
                for (;;) {
                    // Checked once per loop, before waiting for the next run; the static
                    // interrupted call also clears the flag.
                    if (Thread.currentThread().interrupted()) return;
                    try {
                        Run run = connection.next();
                        boolean result = confirm(run);
                        if (result) {
                            log.info(message("confirmation.passed", run.getId()));
                        } else {
                            log.info(message("confirmation.did.not.pass", run.getId()));
                        }
                        connection.done(run, result);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } catch (RemoteException e) {
                // A RemoteException from next or done ends the loop, and the component is
                // restarted instead of retrying here.
                log.error(e.getMessage(), e);
                restart();
            }
        }
    }
    
    /**
     * One match rule: a field left null matches any value, and all non-null fields must match
     * together.
     */
    private static class Filter {
        String problemAlias;
        String problemId;
        String languageId;
        String partyId;
        String sessionId;
        String outcome;
    }
    
    private class Filters {
        Filter[] filters;
        
        Filters(Configuration conf) {
            // One Filter per filter child, in configuration order; accept stops at the first
            // filter that matches.
            Configuration[] fc = conf.getChildrenByType(FILTER_ELEMENT);
            filters = new Filter[fc.length];
            for (int i = 0; i < filters.length; i++) {
                filters[i] = new Filter();
                filters[i].problemAlias = fc[i].get(PROBLEM_ALIAS_ATTRIBUTE);
                filters[i].problemId = fc[i].get(PROBLEM_ID_ATTRIBUTE);
                filters[i].languageId = fc[i].get(LANGUAGE_ID_ATTRIBUTE);
                filters[i].partyId = fc[i].get(PARTY_ID_ATTRIBUTE);
                filters[i].sessionId = fc[i].get(SESSION_ID_ATTRIBUTE);
                filters[i].outcome = fc[i].get(OUTCOME_ATTRIBUTE);
            }
        }
        
        /**
         * Null acts as a wildcard; otherwise the comparison is an exact, case-sensitive equals, so
         * check("A", "a") is false.
         */
        boolean check(String filterValue, String value) {
            return filterValue == null || filterValue.equals(value);
        }
        
        boolean accept(Run run) {
            try {
                // The party id and problem alias are read from the session and the problem
                // reference rather than from the run.
                Session session = (Session) etc.getObject(Session.class, run.getSessionId());
                Challenge challenge = (Challenge) 
                    etc.getObject(Challenge.class, session.getChallengeId());
                ProblemRef problem = challenge.getProblemById(run.getProblemId());
                for (int i = 0; i < filters.length; i++) {
                    // The outcome matches if the filter names either the outcome's full name or
                    // its short name.
                    if (
                        check(filters[i].problemAlias, problem.getAlias()) &&
                        check(filters[i].problemId, run.getProblemId()) &&
                        check(filters[i].languageId, run.getLanguageId()) &&
                        check(filters[i].sessionId, run.getSessionId()) &&
                        check(filters[i].partyId, session.getPartyId()) &&
                        (
                            check(filters[i].outcome, run.getOutcome().getName()) ||
                            check(filters[i].outcome, run.getOutcome().getShortName())
                        )
                    ) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                // Any exception, such as a failed lookup or a null session, challenge or problem,
                // makes accept return false, so confirm passes the run.
                return false;
            }
        }
    }
}
