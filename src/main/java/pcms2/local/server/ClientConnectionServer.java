/*
 * Serves submit, login, login-data, standings, message and confirm calls to remote clients over
 * XML-RPC, passing objects as serialized byte arrays. activate looks up the back-end services and
 * reads the settings and per-site permission maps before it starts the web server. Each data call
 * deserializes the credentials through a class filter and resolves them to login data. It refuses
 * the call when the user's site has no entry in the matching map. Standings are cached per contest
 * and site until an expiry time. Messages get random anchors, which are kept per session until
 * confirmed or until that session's next messages call.
 */
package pcms2.local.server;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpc;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.site.LoginDataImpl;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientStandingsGeneratorService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.SubmitService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.run.Run;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsFilter;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.services.vfs.VirtualFileSource;

public class ClientConnectionServer extends BaseComponent {

    private SubmitService submitter;

    private LoginService loginner;

    private LoginDataService loginDataProvider;

    private StandingsGeneratorService standingsGenerator;

    private MessengerService messageServer;

    private static final String PORT_NUMBER_ATTRIBUTE = "port-number";

    private int portNumber;

    private static final String THREAD_COUNT_LIMIT_ATTRIBUTE = "thread-count-limit";

    private int threadCountLimit;

    private WebServer webServer;

    private static final String SERVER_NAME_ATTRIBUTE = "server-name";

    private String serverName;

    private Random randomizer;

    private static final String PROVIDE_STANDINGS_ELEMENT = "provide-standings";

    private static final String FREEZE_TIME_ATTRIBUTE = "freeze-time";

    private static final String RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE = "recommended-refresh-period";

    private static final String SITE_NAME_ATTRIBUTE = "site-name";

    private static final String CACHE_FOR_ATTRIBUTE = "cache-for";

    /**
     * StandingsKey to CachedStandings; every read and write happens while holding this map's own
     * lock.
     */
    private Map standingsCache;

    /**
     * Site name to StandingsInfo; a site without an entry is refused standings.
     */
    private Map standingsInfoBySite;

    /**
     * One shared instance is enough, since it holds no state.
     */
    private static final StandingsFilter EMPTY_FILTER = new EmptyStandingsFilter();

    /**
     * Lets in only what the client sends: a LoginPassword, or a SubmitService.Request with its
     * VirtualFileSource array, their strings and primitive arrays. Any other class is refused
     * before an object of it is built.
     */
    private static final ObjectInputFilter CLIENT_MESSAGES_FILTER = new ObjectInputFilter() {
        public Status checkInput(FilterInfo info) {
            Class c = info.serialClass();
            // Unwraps arrays down to their element type, so a String[][] is judged as String and
            // an int[] as int.
            while (c != null && c.isArray())
                c = c.getComponentType();
            // The filter is also called for checks not tied to a class, such as depth or reference
            // counts; UNDECIDED leaves those to the stream's other limits.
            if (c == null)
                return Status.UNDECIDED;
            return c.isPrimitive() || c == String.class || c == LoginPassword.class
                || SubmitService.Request.class.isAssignableFrom(c) || VirtualFileSource.class.isAssignableFrom(c)
                ? Status.ALLOWED : Status.REJECTED;
        }
    };

    private static final String PROVIDE_MESSAGES_ELEMENT = "provide-messages";

    /**
     * Version as major * 100 + minor; login compares the client's number against it exactly.
     */
    private int requireVersion;

    /**
     * Session id to the list of anchors given out by that session's latest messages call.
     */
    private Map pendingMessagesBySession;

    /**
     * Anchor to the original Message, kept until it is confirmed or the owning session calls
     * messages again.
     */
    private Map pendingMessages;

    /**
     * Site name to MessagesInfo; sites absent here cannot fetch messages.
     */
    private Map provideMessagesBySite;

    private static final String PROVIDE_LOGIN_DATA_ELEMENT = "provide-login-data";

    /**
     * Site name to LoginDataInfo; sites absent here cannot call retrieve.
     */
    private Map provideLoginDataBySite;

    private static final String REQUIRE_CLIENT_VERSION_ATTRIBUTE = "require-client-version";

    /**
     * Return codes of login: -1 wrong client version, 1 accepted, 0 bad credentials.
     */
    private static final int LOGIN_INVALID_VERSION = -1;

    private static final int LOGIN_OK = 1;

    private static final int LOGIN_AUTHORIZATION_FAILED = 0;

    protected void activate() throws ConfigurationException {
        submitter = (SubmitService) lookupService(null, SubmitService.class);
        loginner = (LoginService) lookupService(null, LoginService.class);
        loginDataProvider = (LoginDataService) lookupService(null, LoginDataService.class);
        standingsGenerator = (StandingsGeneratorService) lookupService(null, StandingsGeneratorService.class);
        messageServer = (MessengerService) lookupService(null, MessengerService.class);
        portNumber = config.getInt(PORT_NUMBER_ATTRIBUTE);
        threadCountLimit = config.getInt(THREAD_COUNT_LIMIT_ATTRIBUTE);
        serverName = config.getString(SERVER_NAME_ATTRIBUTE);
        // The value must contain a dot: "2.3" gives 2 * 100 + 3 = 203. Without a dot, indexOf
        // returns -1 and substring throws.
        String requireVersionS = config.getString(REQUIRE_CLIENT_VERSION_ATTRIBUTE);
        int majorVersion = Integer.parseInt(requireVersionS.substring(0, requireVersionS.indexOf('.')));
        int minorVersion = Integer.parseInt(requireVersionS.substring(requireVersionS.indexOf('.')+1));
        this.requireVersion = majorVersion * 100 + minorVersion;

        provideMessagesBySite = new HashMap();
        Configuration[] provideMessagesS = config.getChildrenByType(PROVIDE_MESSAGES_ELEMENT);
        for (int i = 0; i < provideMessagesS.length; i++) {
            Configuration provideMessages = provideMessagesS[i];
            String siteName = provideMessages.getString(SITE_NAME_ATTRIBUTE);
            // A missing refresh period becomes 0.
            long recommendedRefreshPeriod = provideMessages.getDuration(RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE, 0);
            provideMessagesBySite.put(
                siteName,
                new MessagesInfo(recommendedRefreshPeriod)
            );
        }

        provideLoginDataBySite = new HashMap();
        Configuration[] provideLoginDataS = config.getChildrenByType(PROVIDE_LOGIN_DATA_ELEMENT);
        for (int i = 0; i < provideLoginDataS.length; i++) {
            Configuration provideLoginData = provideLoginDataS[i];
            String siteName = provideLoginData.getString(SITE_NAME_ATTRIBUTE);
            long recommendedRefreshPeriod = provideLoginData.getDuration(RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE, 0);
            provideLoginDataBySite.put(
                siteName,
                new LoginDataInfo(recommendedRefreshPeriod)
            );
        }

        // Anchors come from SecureRandom, so a client cannot predict the anchor of another
        // session's message.
        randomizer = new SecureRandom();
        standingsCache = new HashMap();
        standingsInfoBySite = new HashMap();
        Configuration[] provideStandingsCfgs = config.getChildrenByType(PROVIDE_STANDINGS_ELEMENT);
        for (int i = 0; i < provideStandingsCfgs.length; i++) {
            Configuration c = provideStandingsCfgs[i];
            String siteName = c.getString(SITE_NAME_ATTRIBUTE);
            long cacheFor = c.getDuration(CACHE_FOR_ATTRIBUTE, 0);
            long recommendedRefreshPeriod = c.getDuration(RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE, 0);

            // Without a freeze time, Long.MAX_VALUE keeps the frozen note in standings from ever
            // appearing, and EMPTY_FILTER keeps every run.
            long freezeTime = Long.MAX_VALUE;
            StandingsFilter filter;
            if (c.hasAttribute(FREEZE_TIME_ATTRIBUTE)) {
                freezeTime = c.getDuration(FREEZE_TIME_ATTRIBUTE);
                filter = new TimeStandingsFilter(freezeTime);
            }
            else {
                filter = EMPTY_FILTER;
            }

            standingsInfoBySite.put(
                siteName,
                new StandingsInfo(cacheFor, freezeTime, recommendedRefreshPeriod, filter)
            );
        }
        
        // All maps are built before the server starts below, so no incoming call can see a null
        // map.
        pendingMessagesBySession = new HashMap();
        pendingMessages = new HashMap();

        // Set before the WebServer is created, so its worker threads are limited to
        // threadCountLimit.
        XmlRpc.setMaxThreads(threadCountLimit);
        webServer = new WebServer(portNumber);
        // Registers this object under serverName, so XML-RPC calls named serverName.<method> reach
        // its public methods.
        webServer.addHandler(serverName, this);
        webServer.start();
    }

    protected void passivate() {
        // webServer stays null if activate failed before creating it.
        if (webServer != null)
            webServer.shutdown();
    }

    /**
     * Both arguments go through CLIENT_MESSAGES_FILTER; the returned number is whatever the submit
     * service returns.
     */
    public int submit(byte[] loginPassword, byte[] request) throws AuthorizationFailedException, IOException {
        log.debug("submit");
        return submitter.submit(
            (LoginPassword) fromByteArray(loginPassword),
            (SubmitService.Request) fromByteArray(request)
        );
    }

    /**
     * The version is checked before the credentials are deserialized, so an outdated client gets
     * -1 even with a wrong password.
     */
    public int login(byte[] loginPassword, int version) throws RemoteException {
        log.debug("login");
        if (version != requireVersion) {
            return ClientConnectionServer.LOGIN_INVALID_VERSION;
        }

        return loginner.login((LoginPassword) fromByteArray(loginPassword)) ? ClientConnectionServer.LOGIN_OK : ClientConnectionServer.LOGIN_AUTHORIZATION_FAILED;
    }

    public byte[] retrieve(byte[] loginPassword) throws RemoteException, AuthorizationFailedException {
        log.debug("retrieve");
        LoginPassword lp = (LoginPassword) fromByteArray(loginPassword);
        LoginData loginData = loginDataProvider.getLoginData(lp);
        // The site comes from the server-side login data, not from anything the client claims.
        LoginDataInfo ldinfo = (LoginDataInfo) provideLoginDataBySite.get(loginData.getSite());
        if (ldinfo == null) {
            log.warning(message("logindata.not.allowed.to.provide", loginData.getSite()));
            throw new AuthorizationFailedException(lp);
        }
        // Wraps the login data with the site's refresh period so the client knows how often to ask
        // again.
        LoginDataEx ldex = new LoginDataEx(loginData, ldinfo.recommendedRefreshPeriod);
        return toByteArray(ldex);
    }

    public byte[] standings(byte[] loginPassword) throws RemoteException, AuthorizationFailedException {
        log.debug("standings");
        LoginPassword lp = (LoginPassword) fromByteArray(loginPassword);
        LoginData loginData = loginDataProvider.getLoginData(lp);
        // A missing StandingsInfo means this site may not see standings; that is reported as an
        // authorization failure.
        StandingsInfo si = (StandingsInfo) standingsInfoBySite.get(loginData.getSite());
        if (si == null) {
            log.warning(message("standings.not.allowed.to.provide", loginData.getSite()));
            throw new AuthorizationFailedException(lp);
        }
        String contestId = loginData.getDefaultContestId();
        // Keyed by contest and site together, because each site can have its own filter and freeze
        // time for the same contest.
        StandingsKey key = new StandingsKey(contestId, loginData.getSite());
        CachedStandings result;
        // Lookup and regeneration share one lock, so concurrent requests for an expired entry wait
        // while one of them rebuilds it, and the rest reuse the result.
        synchronized (standingsCache) {
            result = (CachedStandings) standingsCache.get(key);
            // Strict comparison: with cacheFor 30000, an entry made at time T is reused through T
            // + 30000 and rebuilt from T + 30001. With cacheFor 0, only requests in the same
            // millisecond share it.
            if (result == null || result.liveUntil < System.currentTimeMillis()) {
                // regenerate
                log.debug(message("requesting.standings", contestId));
                Standings s;
                try {
                    s = standingsGenerator.getStandings(contestId, si.filter);
                }
                catch (NoSuchEtcObjectException e) {
                    log.warning(message("etc.broken.links", contestId, loginData.getLogin(), loginData.getSite()), e);
                    // The cause is logged here; the client gets a RemoteException without detail.
                    throw new RemoteException();
                }
                ClientStandingsGeneratorService.StandingsEx stex = new ClientStandingsGeneratorService.StandingsEx(
                    new SerializableStandings(s),
                    s.getClock().getTime() > si.freezeTime ? message("standings.frozen") : null,
                    si.recommendedRefreshPeriod
                );

                // The serialized bytes are cached, so later hits skip both generation and
                // serialization and return the same array.
                result = new CachedStandings(System.currentTimeMillis() + si.cacheFor, toByteArray(stex));
                standingsCache.put(key, result);
            }
        }
        log.debug(new StringBuffer()
            .append("providing standings for ").append(contestId)
            .append(", size: ").append(result.value.length)
            .toString()
        );
        return result.value;
    }

    /**
     * Each call replaces the session's previous batch: the earlier anchors are dropped first, so
     * confirming them afterwards fails as unknown.
     */
    public byte[] messages(byte[] loginPassword) throws RemoteException, AuthorizationFailedException {
        log.debug("messages");
        LoginPassword lp = (LoginPassword) fromByteArray(loginPassword);
        LoginData loginData = loginDataProvider.getLoginData(lp);
        String siteName = loginData.getSite();
        MessagesInfo minfo = (MessagesInfo) provideMessagesBySite.get(siteName);
        if (minfo == null) {
            log.warning(message("messages.not.allowed.to.provide", loginData.getSite()));
            throw new AuthorizationFailedException(lp);
        }
        String sessionId = loginData.getSessionId();
        Collection pendingMessagesAnchors = null;
        // Locks are always taken with the anchor list before pendingMessages, here and in the loop
        // below, so these blocks cannot deadlock each other.
        synchronized (pendingMessagesBySession) {
            pendingMessagesAnchors = (Collection) pendingMessagesBySession.get(sessionId);
            if (pendingMessagesAnchors != null) {
                // clear previous viewed messages for the session
                synchronized (pendingMessagesAnchors) {
                    for (Iterator it = pendingMessagesAnchors.iterator(); it.hasNext(); ) {
                        String anchor = (String) it.next();
                        synchronized (pendingMessages) {
                            pendingMessages.remove(anchor);
                        }
                    }
                    pendingMessagesAnchors.clear();
                }
            }
            else {
                // First call for this session: the empty list is registered now and filled after
                // the messages are fetched.
                pendingMessagesAnchors = new LinkedList();
                pendingMessagesBySession.put(sessionId, pendingMessagesAnchors);
            }
        }

        // The fetch happens outside the locks, so a slow message service does not block other
        // sessions.
        MessageCollection msgs = messageServer.getMessages(lp);
        MessageCollection anchoredMessages = new MessageCollection(msgs.fingerPrint, new LinkedList(), minfo == null ? 0 : minfo.recommendedRefreshPeriod);

        synchronized (pendingMessagesAnchors) {
            synchronized (pendingMessages) {
                for (Iterator it = msgs.messages.iterator(); it.hasNext(); ) {
                    Message msg = (Message) it.next();
                    String anchor;
                    // Repeats until the random value is not pending for any session, keeping
                    // anchors unique across the whole table.
                    do {
                        anchor = Long.toString(randomizer.nextLong());
                    }
                    while (pendingMessages.containsKey(anchor));
                    pendingMessagesAnchors.add(anchor);
                    // The original Message is stored, not the copy, so confirm reaches the real
                    // message.
                    pendingMessages.put(anchor, msg);
                    anchoredMessages.messages.add(new AnchoredMessage(msg, anchor));
                }
            }
        }
        return toByteArray(anchoredMessages);
    }

    /**
     * The anchor arrives as a plain XML-RPC string, so no deserialization or filter is involved.
     */
    public int confirm(String anchor) throws RemoteException {
        log.debug("confirm");
        synchronized (pendingMessages) {
            Message msg = (Message) pendingMessages.get(anchor);
            if (msg == null)
                throw new RemoteException(message("unknown.message"));
            // The anchor is removed only after msg.confirm() returns. If it throws, the anchor
            // stays and can be tried again; after success, a second confirm fails as unknown. On
            // success the method returns 0.
            msg.confirm();
            pendingMessages.remove(anchor);
        }
        return 0;
    }

    private Object fromByteArray(byte[] byteArray) throws RemoteException {
        try {
            // Deserialization always goes through CLIENT_MESSAGES_FILTER.
            return Communicator.fromByteArray(byteArray, CLIENT_MESSAGES_FILTER);
        }
        catch (IOException e) {
            log.warning(message("io.exception.converting.byte.array.to.object"), e);
            // Both failure kinds reach the client as a RemoteException carrying the original
            // message text.
            throw new RemoteException(e.getMessage());
        }
        catch (ClassNotFoundException e) {
            log.warning(message("class.not.found.exception.converting.byte.array.to.object"), e);
            throw new RemoteException(e.getMessage());
        }
    }

    public byte[] toByteArray(Object o) {
        try {
            return Communicator.toByteArray(o);
        }
        catch (IOException e) {
            log.fail("Convertion to byte array failed!", e);
            // On failure the caller gets null, which the calling methods return to the client as
            // is.
            return null;
        }
    }

    /**
     * Copies every value from the login data into a LoginDataImpl and adds the site's refresh
     * period, giving the client one object with both.
     */
    public static final class LoginDataEx extends LoginDataImpl implements LoginData, Serializable {

        public long refreshPeriod;

        public LoginDataEx(LoginData ld, long refreshPeriod) {
            super(
                ld.getSite(),
                ld.getLogin(),
                ld.getSessionId(),
                ld.getPartyName(),
                ld.getClock(),
                ld.getProblems(),
                ld.getDefaultContestId(),
                ld.getContestName()
            );
            this.refreshPeriod = refreshPeriod;
        }

    }

    /**
     * Cache key for standingsCache. equals and hashCode read both fields, so neither may be null.
     */
    private static final class StandingsKey {

        public String contestId;

        public String siteName;

        public StandingsKey(String contestId, String siteName) {
            this.contestId = contestId;
            this.siteName = siteName;
        }

        public boolean equals(Object o) {
            if (!(o instanceof StandingsKey))
                return false;
            StandingsKey standingsKey = (StandingsKey) o;
            if (!this.contestId.equals(standingsKey.contestId))
                return false;
            if (!this.siteName.equals(standingsKey.siteName))
                return false;
            return true;
        }

        public int hashCode() {
            // Summing the two hashes makes swapped values collide, but equals still tells them
            // apart.
            return this.contestId.hashCode() + this.siteName.hashCode();
        }

    }

    private static final class LoginDataInfo {

        public long recommendedRefreshPeriod;

        public LoginDataInfo(long recommendedRefreshPeriod) {
            this.recommendedRefreshPeriod = recommendedRefreshPeriod;
        }
    }

    private static final class MessagesInfo {

        public long recommendedRefreshPeriod;

        public MessagesInfo(long recommendedRefreshPeriod) {
            this.recommendedRefreshPeriod = recommendedRefreshPeriod;
        }
    }

    private static final class StandingsInfo {

        /**
         * cacheFor is added to System.currentTimeMillis(), so it is treated as milliseconds.
         * freezeTime is compared with both the contest clock and run times.
         */
        public long cacheFor;
        public long freezeTime;
        public long recommendedRefreshPeriod;
        public StandingsFilter filter;

        public StandingsInfo(
            long cacheFor,
            long freezeTime,
            long recommendedRefreshPeriod,
            StandingsFilter filter
        ) {
            this.cacheFor = cacheFor;
            this.freezeTime = freezeTime;
            this.recommendedRefreshPeriod = recommendedRefreshPeriod;
            this.filter = filter;
        }

    }

    private static final class EmptyStandingsFilter  implements StandingsFilter {

        public boolean accept(Run run) {
            return true;
        }

    }

    /**
     * Keeps runs at or before the time; a run whose time equals the freeze time is still counted.
     */
    private static final class TimeStandingsFilter implements StandingsFilter {

        final long time;

        TimeStandingsFilter(long time) {
            this.time = time;
        }

        public boolean accept(Run run) {
            return run.getTime() <= time;
        }

    }

    private class CachedStandings {

        /**
         * Absolute expiry in epoch milliseconds, compared with System.currentTimeMillis().
         */
        public long liveUntil;

        /**
         * The serialized StandingsEx exactly as returned to clients.
         */
        public byte[] value;

        public CachedStandings(long liveUntil, byte[] value) {
            this.liveUntil = liveUntil;
            this.value = value;
        }

    }

}
