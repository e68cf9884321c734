/*
 * Read-only view of a client's login: site, login, session, party, contest clock, problems and
 * contest.
 */
package pcms2.services.client;

import pcms2.services.site.Clock;

public interface LoginData {
    String getSite();
    String getLogin();
    String getSessionId();
    String getPartyName();
    Clock getClock();
    ProblemInformation[] getProblems();
    String getDefaultContestId();
    String getContestName();
}
