package pcms2.local.notifier;

import java.rmi.RemoteException;

import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.run.Run;
import pcms2.services.site.PostMessageService;
import pcms2.services.site.Site;

/**
 * Notifier which sends result message to PostMessageService.
 * The actual message is configured for each outcome in configuration
 * file in form of
 * <pre>
 *   &lt;outcome-name outcome="OUTCOME" name="STRING"/&gt;
 * </pre>
 * The name must be suitable for automatic back parsing by other PCMS2 component
 * (that is, should not contain ":").
 */
public class MessengerNotifier extends BaseNotifier {
    /** Message posting interface. */
    private PostMessageService postMessage;

    /**
     * Looked up before super.activate(), because that call starts the Runner thread, which reaches
     * postMessage through notifyRun.
     */
    protected void activate() throws ConfigurationException, RemoteException {
        postMessage = (PostMessageService) lookupService(null, PostMessageService.class);
        super.activate();
    }

    /**
     * Sends the result message to the PostMessageService.
     */
    protected void notifyRun(Run run)
        throws SignalledException, RemoteException
    {
        // Every early return below logs and returns normally. The Runner therefore still marks the
        // run done, and it is not retried.
        Challenge challenge = null;
        try {
            Session session = (Session) etc.getObject(Session.class,
                                                      run.getSessionId());
            challenge = (Challenge) etc.getObject(Challenge.class, 
                                                  session.getChallengeId());
        } catch (NoSuchEtcObjectException ex) {
            log.error(message("etc.broken.links", run.getSessionId()), ex);
            return;
        }

        String siteName = run.getSourceSite();
        if (siteName == null) {
            log.error(message("do.not.know.site.of.the.run", run.getId()));
            return;
        }
        Site site = siteManager.getSiteByName(siteName);
        if (site == null) {
            log.error(message("no.such.site.for.the.run", run.getId(), siteName));
            return;
        }

        ProblemRef problem = challenge.getProblemById(run.getProblemId());
        if (problem == null) {
            log.error(message("no.such.problem.for.the.run", run.getId(), run.getProblemId(), challenge.getId()));
            return;
        }

        // Alias "A", attempt 2, outcome name "WA" and test 5 give "$NOTIFY:A:2:WA:5". Accepted
        // runs, and sites that do not report test numbers, get "0" as the last field. An outcome
        // with no outcome-name entry is written as "null".
        String message = ("$NOTIFY:"+problem.getAlias() + ":"+
                          run.getAttempt()+":"+
                          outcomeNames.get(run.getOutcome().getName()) + ":"+
                          // test number is reported only for rejected runs
                          // on sites that allow it
                          ((run.getOutcome().is(Outcome.ACCEPTED) ||
                            !site.getReportTestNumber()) ?
                           "0" : Integer.toString(run.getTestNo())));
        try {
            postMessage.postMessage(run.getSessionId(), message);
        } catch (SignalledException ex) {
            // Restart is requested before rethrowing. The rethrown exception also ends the Runner
            // loop, and the run stays unmarked.
            context.restartNow();
            throw ex;
        }
    }
}
