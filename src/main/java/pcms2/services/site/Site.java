/*
 * Describes one site: its name, default contest and whether test numbers are reported, plus
 * per-login lookups that map logins to session ids, check credentials and decide which problems
 * and languages a login may use.
 */
package pcms2.services.site;

import java.rmi.RemoteException;

import pcms2.services.client.LoginData;
import pcms2.services.client.LoginPassword;
import pcms2.services.etc.NoSuchEtcObjectException;

public interface Site {
    String getName();
    String getDefaultContestId();
    boolean getReportTestNumber();
    String[] getLoginNames();
    String getSessionIdForLogin(String login);
    String getLoginOfSession(String sessionId);
    boolean checkAuthorization(LoginPassword loginPassword);
    boolean allowedProblem(String login, String sessionId, String problemId);
    boolean allowedLanguage(String login, String sessionId, String problemId, String languageId);
    LoginData getLoginData(String login) throws RemoteException, NoSuchEtcObjectException;
}
