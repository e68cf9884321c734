/*
 * Loads site descriptions from XML files in the virtual file system and answers login, login-data
 * and site lookups from them. activate reads every configured site file, indexes each site by
 * name, login and file under one lock, subscribes to changes of that file, and registers the three
 * services only after all files have loaded. Change notifications are queued, and a background
 * thread reloads the changed file while holding the same lock the lookups take. Each site parses
 * its logins, languages and allow/deny rules. Login data joins these with contest, session, party,
 * challenge and clock objects from the etc and clock services. Any read, parse or duplicate error
 * is logged and the context is asked to restart by configuration.
 */
package pcms2.local.site;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.collections.Queue;
import pcms2.services.XMLConfigurationService;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LanguageInformation;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.local.VFTrackingService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;
import pcms2.services.site.Site;
import pcms2.services.site.SiteService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFSService;

/**
 * Serves as the site, login and login-data services, and as the listener that the file tracker
 * calls when a site file changes.
 */
public class SiteManager extends BaseComponent
    implements LoginService, SiteService, LoginDataService, VFTrackingService.Listener
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Variables
    
    private DocumentBuilder documentBuilder;
    
    /**
     * Services looked up in activate; they stay null if activate returns early because the
     * document builder could not be created.
     */
    private XMLConfigurationService xml2config;
    private VFSService vfs;
    private EtcService etc;
    private VFTrackingService tracker;
    private ClockService clocks;
    
    /**
     * Background consumer whose queue fileChanged fills; chtrthread is the thread running it,
     * interrupted in passivate.
     */
    private ChangesTracker chtr;
    private IThread        chtrthread;
    
    /**
     * Maps each login name to the Site that declares it; a login may belong to only one site
     * across all files.
     */
    private Map             sitesByLogin;
    /**
     * Maps each site name to its Site; addSite rejects a second site with the same name.
     */
    private Map             sitesByName;
    /**
     * Maps each tracked site file to the Site last read from it, so the changes tracker knows
     * which site to replace.
     */
    private Map             sitesByFile;
    
    /**
     * Guards the three maps, which are read by the lookup methods and rewritten by both activate
     * and the changes-tracker thread.
     */
    private Object          lock = new Object();
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BaseComponent
    
    protected void activate()
        throws IOException, ConfigurationException
    {
        // The parser is set to resolve no external general or parameter entities and to leave
        // entity references unexpanded, so a site file cannot pull in outside content.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            dbf.setExpandEntityReferences(false);
            documentBuilder = dbf.newDocumentBuilder();
        } catch(ParserConfigurationException e) {
            log.error(message("cannot.create.document.builder",e.getMessage()));
            context.restartByConfiguration();
            return;
        }
        
        xml2config =
            (XMLConfigurationService)lookupService(null,XMLConfigurationService.class);
        
        etc =
            (EtcService)lookupService(null,EtcService.class);

        vfs =
            (VFSService)lookupService(null,VFSService.class);

        tracker =
            (VFTrackingService)lookupService(null,VFTrackingService.class);
            
        clocks =
            (ClockService)lookupService(null,ClockService.class);
        
        // The tracker thread starts before any listener is added, so every change notification has
        // a consumer.
        chtr = new ChangesTracker();
        chtrthread = context.startThread(chtr,"changes-tracker",null);
        
        Configuration[] scfgs = config.getChildrenByType(SITE_ELEMENT);
        
        sitesByLogin = new HashMap();
        sitesByName = new HashMap();
        sitesByFile = new HashMap();
        
        // Each site file must exist and be readable. One missing or unreadable file requests a
        // restart and returns before any service is registered.
        for(int i = 0; i < scfgs.length; i++) {
            Configuration scfg = scfgs[i];
            // The href attribute names the site file as a virtual file name.
            VFN vfn = new VFN(scfg.getString(SITE_FILE_HREF_ATTRIBUTE));
            if( !vfs.exists(vfn) ) {
                log.error(message("site.file.does.not.exist",vfn));
                context.restartByConfiguration();
                return;
            }
            Site site = readSite(vfn);
            // readSite has already logged the error and requested a restart, so activate stops
            // without registering any service.
            if( site == null ) return;
            // Locked, as a file already listened to may be reloaded by the changes tracker now.
            synchronized( lock ) {
                addSite(site);
                sitesByFile.put(vfn,site);
            }
            // The listener is added only after the site is in sitesByFile, so a reload triggered
            // by this file finds its entry.
            tracker.addListener(vfn,this);
        }
        
        // Registration comes last, so no client can reach a half-loaded set of sites.
        registerService(null,SiteService.class,this);
        registerService(null,LoginService.class,this);
        registerService(null,LoginDataService.class,this);
    }
    
    protected void passivate()
    {
        // Both null checks are needed because activate may return before the maps or the thread
        // are created.
        if( sitesByFile != null ) {
            for(Iterator it = sitesByFile.keySet().iterator(); it.hasNext(); ) {
                VFN vfn = (VFN)it.next();
                // Unsubscribing every tracked file stops new pushes into the tracker queue before
                // its thread is stopped.
                tracker.removeListener(vfn,this);
            }
        }
        if( chtrthread != null ) {
            // Interrupting ends the tracker loop, either through InterruptedException from the
            // blocking pop or through the isInterrupted check.
            chtrthread.interrupt();
            chtrthread.joinForce();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    
    private Site readSite(VFN vfn)
    {
        // Opens, parses and converts the file into a SiteImpl. On any failure it logs, requests a
        // restart and returns null, and every caller takes null to mean the error is already
        // handled.
        log.debug("Reading site from \""+vfn+"\"");
        InputStream is = null;
        try {
            try {
                is = vfs.getInputStream(vfn);
            } catch(IOException e) {
                log.error(message("cannot.read.site.description",vfn,e.getMessage()));
                context.restartByConfiguration();
                return null;
            }
            Document doc;
            try {
                doc = documentBuilder.parse(is);
            } catch(SAXException e) {
                log.error(message("cannot.parse.site.file",vfn,e.getMessage()));
                context.restartByConfiguration();
                return null;
            }
            is.close();
        
            // Turns the DOM root into a Configuration for SiteImpl, passing the file name as the
            // second argument; a ConfigurationException from here or from SiteImpl lands in the
            // catch below.
            Configuration sconf = xml2config.convert(doc.getDocumentElement(),vfn.toString());
            
            log.debug("Reading site from \""+vfn+"\" completed successfully");
            
            return new SiteImpl(sconf);
        } catch(IOException e) {
            log.error(message("cannot.read.site.description",vfn,e.getMessage()));
            context.restartByConfiguration();
            return null;
        } catch(ConfigurationException e) {
            log.error(message("cannot.read.site.description",vfn,e.getMessage()));
            context.restartByConfiguration();
            return null;
        } finally {
            // The finally block closes the stream on the parse-failure and exception paths, which
            // skip the explicit close.
            if( is != null )
                try {
                    is.close();
                } catch(IOException e) {
                }
        }
    }

    /**
     * Must be called with lock held. The name is checked before any login, so a duplicate name
     * leaves no login entries for the new site.
     */
    private void addSite(Site site)
    {
        log.debug("Adding site \""+site.getName()+"\"");
        if( sitesByName.containsKey(site.getName()) ) {
            log.error(message("duplicate.site.name",site.getName()));
            context.restartByConfiguration();
            return;
        }
        sitesByName.put(site.getName(),site);
        String[] loginNames = site.getLoginNames();
        for(int j = 0; j < loginNames.length; j++) {
            String loginName = loginNames[j];
            log.debug("  found login \""+loginName+"\"");
            // Example: if site A already holds login team1 and site B also declares team1, this
            // logs duplicate.login with team1, A and B, then requests a restart.
            if( sitesByLogin.containsKey(loginName) ) {
                Site first = (Site)sitesByLogin.get(loginName);
                log.error(message("duplicate.login",loginName,first.getName(),site.getName()));
                context.restartByConfiguration();
                return;
            }
            sitesByLogin.put(loginName,site);
        }
        log.debug("Adding site \""+site.getName()+"\" completed successfully");
    }
    
    /**
     * Must be called with lock held; drops the site's name and each of its logins so that a
     * reloaded copy can be added without colliding with its own old entries.
     */
    private void removeSite(Site site)
    {
        log.debug("Removing site \""+site.getName()+"\"");
        sitesByName.remove(site.getName());
        String[] loginNames = site.getLoginNames();
        for(int j = 0; j < loginNames.length; j++) {
            sitesByLogin.remove(loginNames[j]);
        }
        log.debug("Removing site \""+site.getName()+"\" completed successfully");
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LoginService
    
    public boolean login(LoginPassword loginPassword)
        throws RemoteException
    {
        // Returns true only when the login is known, the password matches, and login data can be
        // built. The built data is thrown away; building it only checks that the etc objects it
        // refers to exist.
        synchronized( lock ) {
            Site site = (Site)sitesByLogin.get(loginPassword.login);
            if( site == null ) {
                log.info(message("login.attempt.unknown.login",loginPassword.login));
                return false;
            }
            
            if( site.checkAuthorization(loginPassword) ) {
                try {
                    // A NoSuchEtcObjectException means the session, party, contest or challenge
                    // named by the site is missing, and the login is refused.
                    site.getLoginData(loginPassword.login);
                } catch(NoSuchEtcObjectException e) {
                    log.error(message("login.attempt.etc.broken.links",loginPassword.login,
                        e.getMessage()),e);
                    return false;
                }
                log.info(message("login.attempt.successful.login",loginPassword.login));
                return true;
            } else {
                log.info(message("login.attempt.insuccessful.login",loginPassword.login));
                return false;
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LoginDataService

    public LoginData getLoginData(LoginPassword loginPassword)
        throws AuthorizationFailedException, RemoteException
    {
        // Runs the same three checks as login but throws AuthorizationFailedException on every
        // failure, so the caller cannot tell an unknown login from a wrong password or broken
        // links.
        synchronized( lock ) {
            Site site = (Site)sitesByLogin.get(loginPassword.login);
            if( site == null ) {
                log.info(message("login.data.retrieval.unknown.login",loginPassword.login));
                throw new AuthorizationFailedException(loginPassword);
            }
            
            if( !site.checkAuthorization(loginPassword) ) {
                log.info(message("login.data.retrieval.insuccessful.login",
                    loginPassword.login));
                throw new AuthorizationFailedException(loginPassword);
            }
            
            LoginData data = null;
            try {
                data = site.getLoginData(loginPassword.login);
            } catch(NoSuchEtcObjectException e) {
                log.error(message("login.data.retrieval.etc.broken.links",loginPassword.login,
                    e.getMessage()),e);
                throw new AuthorizationFailedException(loginPassword);
            }
            
            return data;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // SiteService
    
    public Site getSiteByLogin(String login)
    {
        // Returns null for an unknown login; the lock keeps the read consistent with a reload in
        // progress.
        synchronized( lock ) {
            return (Site)sitesByLogin.get(login);
        }
    }
    
    public Site getSiteByName(String name)
    {
        synchronized( lock ) {
            return (Site)sitesByName.get(name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // VFTrackingService.Listener
    
    public void fileChanged(VFN vfn)
    {
        // Only queues the file name. The reload runs on the changes-tracker thread, so the
        // notifying caller is never held while the file is read. No lock is needed for the push.
        chtr.queue.push(vfn);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Others
    
    
    private LoginDataImpl createLoginData(LoginSource source, LanguageInformation[] languages,
        Site site)
        throws RemoteException, NoSuchEtcObjectException
    {
        // Fetches the default contest, the login's session, and then the party, clock and
        // challenge that the session refers to; a missing etc object aborts with
        // NoSuchEtcObjectException.
        String defaultContestId = site.getDefaultContestId();
        
        Contest contest =
            (Contest)etc.getObject(Contest.class,defaultContestId);
        
        Session session =
            (Session)etc.getObject(Session.class,source.sessionId);
                
        Party party =
            (Party)etc.getObject(Party.class,session.getPartyId());
        
        Clock clock = clocks.getClock(session.getClockId());
        Challenge challenge =
            (Challenge)etc.getObject(Challenge.class,session.getChallengeId());
        
        // Problems are counted in a first pass to size the result array, then filled in a second
        // pass. This works because the site's rules are final, so allowedProblem gives the same
        // answer both times.
        int problemCount = 0;
        
        ProblemRef[] prefs;
        
        // When the clock status is 1 the problem list is empty, so both passes below do nothing.
        if( clock.getStatus() == 1 ) {
            prefs = new ProblemRef[0];
        } else {
            prefs = challenge.getProblems();
        
            for(int i = 0; i < prefs.length; i++)
                if( site.allowedProblem(source.login,session.getId(),
                    prefs[i].getProblemId()) )
                        problemCount++;
                        
        }
        
        ProblemInformation[] problems = new ProblemInformation[problemCount];
        
        // j advances only for allowed problems, so it ends exactly at problemCount.
        for(int i = 0, j = 0; i < prefs.length; i++) {
            ProblemRef pref = prefs[i];
            if( site.allowedProblem(source.login,session.getId(),
                pref.getProblemId()) )
            {
                int submitMethod;
                // only source submission is supported
                submitMethod = 0;
                if( submitMethod != 0 )
                    throw new RuntimeException("SUBMIT_OUTPUTS method is not supported");
                
                // Example: with languages a, b and c and a rule denying b for this problem, the
                // count is 2 and a new array holding a and c is built.
                int languagesCount = 0;
                for(int k = 0; k < languages.length; k++) {
                    if( site.allowedLanguage(source.login,session.getId(),pref.getProblemId(),
                            languages[k].id) )
                        languagesCount++;
                }
                
                LanguageInformation[] allowedLanguages;
                // When no language is filtered out, the site's own array is shared rather than
                // copied.
                if( languagesCount == languages.length ) {
                    allowedLanguages = languages;
                } else {
                    allowedLanguages = new LanguageInformation[languagesCount];
                    int l = 0;
                    for(int k = 0; k < languages.length; k++) {
                        LanguageInformation language = languages[k];
                        if( site.allowedLanguage(source.login,session.getId(),pref.getProblemId(),
                            languages[k].id) )
                        {
                            allowedLanguages[l++] = language;
                        }
                    }
                }
                
                problems[j++] = new ProblemInformation(
                    pref.getAlias(),pref.getProblemId(),
                    pref.getName(),
                    submitMethod,
                    allowedLanguages,
                    null);
            }
        }
        
        // The clock is wrapped in an UnboundClock so the login data carries a snapshot of its
        // status, time and length.
        return new LoginDataImpl(
            site.getName(),
            source.login,
            session.getId(),
            party.getName(),
            new UnboundClock(clock),
            problems,
            defaultContestId,
            contest.getName());
    }
    
    /**
     * Drains file-change notifications one at a time and swaps the old site for a freshly read
     * one.
     */
    private final class ChangesTracker implements Runnable
    {
        Queue queue = new Queue();
        public void run()
        {
            while( !Thread.currentThread().isInterrupted() ) {
                VFN vfn;
                try {
                    vfn = (VFN)queue.pop();
                } catch(InterruptedException e) {
                    break;
                }
                
                log.debug("Site file \""+vfn+"\" changed");
                
                // The remove, read and add run under one lock, so lookups never see a site half
                // replaced; lookups wait while the file is read and parsed.
                synchronized( lock ) {
                    Site site = (Site)sitesByFile.get(vfn);
                    // The old site must leave the maps first, or addSite would report the reloaded
                    // site's own name and logins as duplicates.
                    removeSite(site);
                    
                    site = readSite(vfn);
                    // An unreadable file has already requested a restart.
                    if( site == null ) continue;
                    addSite(site);
                    sitesByFile.put(vfn,site);
                }
            }
        }
    }
    
    /**
     * Holds one site file's settings: name, default contest, logins with passwords and session
     * ids, languages, and the ordered access rules.
     */
    private final class SiteImpl implements Site
    {
        ///////////////////////////////////////////////////////////////////////////////////////
        // Private Variables
        
        private final String            name;
        private final String            defaultContestId;
        private final boolean           reportTestNumber;
        private final Map               logins;
        private final String[]          loginNames;
        private final Map               sessionsByLogin;
        private final Map               loginsBySession;
        /**
         * Languages in document order; shared with createLoginData, which may hand this same array
         * to clients.
         */
        private final LanguageInformation[]
                                        languages;
        /**
         * Rules in document order, as consulted by allowedProblem and allowedLanguage.
         */
        private final LinkedList        rules;
        
        ///////////////////////////////////////////////////////////////////////////////////////
        // Constructor

        public SiteImpl(Configuration config)
            throws ConfigurationException
        {
            name = config.getString(NAME_ATTRIBUTE);
            defaultContestId = config.getString(DEFAULT_CONTEST_ATTRIBUTE);
            // report-test-number is optional and defaults to true.
            reportTestNumber = config.getBoolean(REPORT_TEST_NUMBER_ATTRIBUTE,true);
            String sessionIdPrefix = "";
            if( config.hasAttribute(SESSION_ID_PREFIX_ATTRIBUTE) ) {
                // The prefix plus a dot is prepended to every login's session id; for example,
                // prefix s1 with session-id team5 gives s1.team5.
                sessionIdPrefix = config.get(SESSION_ID_PREFIX_ATTRIBUTE)+'.';
            }
            
            Configuration[] langcfgs = config.getChildrenByType(LANGUAGE_ELEMENT);
            languages = new LanguageInformation[langcfgs.length];
            for(int i = 0; i < langcfgs.length; i++) {
                Configuration lcfg = langcfgs[i];
                languages[i] = new LanguageInformation(
                    lcfg.getString(LANGUAGE_ID_ATTRIBUTE),
                    lcfg.getString(LANGUAGE_NAME_ATTRIBUTE),
                    lcfg.getString(LANGUAGE_SOURCES_MASK_ATTRIBUTE));
            }
            
            Configuration[] logincfgs = config.getChildrenByType(LOGIN_ELEMENT);
            logins = new HashMap();
            loginNames = new String[logincfgs.length];
            loginsBySession = new HashMap();
            sessionsByLogin = new HashMap();
            for(int i = 0; i < logincfgs.length; i++) {
                Configuration lcfg = logincfgs[i];
                String login = lcfg.get(LOGIN_LOGIN_ATTRIBUTE);
                String sessionId;
                logins.put(
                    login,
                    new LoginSource(
                        login,
                        lcfg.get(LOGIN_PASSWORD_ATTRIBUTE),
                        sessionId=
                        sessionIdPrefix +
                        lcfg.get(LOGIN_SESSION_ID_ATTRIBUTE)));
                // A login repeated in one file appears twice in loginNames, so addSite reports it
                // as a duplicate login.
                loginNames[i] = login;
                // Both directions are kept so a session id can be mapped back to its login and a
                // login to its prefixed session id.
                loginsBySession.put(sessionId,login);
                sessionsByLogin.put(login,sessionId);
            }
            
            rules = new LinkedList();
            Configuration[] rconf = config.getChildrenByType(RULE_ELEMENT);
            for(int i = 0; i < rconf.length; i++) {
                Configuration conf = rconf[i];
                rules.add(new Rule(conf));
            }
        }
        
        ///////////////////////////////////////////////////////////////////////////////////////
        // Public Methods
        
        public String getName()
        {
            return name;
        }
        
        public String getDefaultContestId()
        {
            return defaultContestId;
        }
        
        public boolean getReportTestNumber()
        {
            return reportTestNumber;
        }
        
        public String[] getLoginNames()
        {
            return loginNames;
        }
        
        public String getSessionIdForLogin(String login)
        {
            return (String)sessionsByLogin.get(login);
        }
        
        public String getLoginOfSession(String sessionId)
        {
            return (String)loginsBySession.get(sessionId);
        }
        
        public LoginData getLoginData(String login)
            throws RemoteException, NoSuchEtcObjectException
        {
            LoginSource source = (LoginSource)logins.get(login);
            // Returns null for a login this site does not declare.
            if( source == null ) return null;
            return createLoginData(source,languages,this);
        }
        
        public boolean checkAuthorization(LoginPassword loginPassword)
        {
            // An unknown login fails authorization rather than throwing.
            LoginSource ls = (LoginSource)logins.get(loginPassword.login);
            if( ls == null ) return false;
            return ls.password.equals(loginPassword.password);
        }
        
        public boolean allowedProblem(String login, String sessionId, String problemId)
        {
            // A problem is allowed if any matching rule allows it, or if no matching rule denies
            // it. Example: with rules deny problem A then allow login team1, team1 gets A because
            // the allow returns true, but team2 is refused. With no rules, everything is allowed.
            boolean deny = false;
            for(Iterator it = rules.iterator(); it.hasNext(); ) {
                Rule rule = (Rule)it.next();
                // The language is passed as null, so rules that name a language never match here
                // and affect only allowedLanguage.
                int result = rule.apply(login,sessionId,problemId,null);
                if( result == Rule.ALLOW ) return true;
                if( result == Rule.DENY ) deny = true;
            }
            return !deny;
        }
        
        public boolean allowedLanguage(String login, String sessionId, String problemId,
            String languageId)
        {
            // Same decision as allowedProblem, but with the language included, so rules naming a
            // language can apply.
            boolean deny = false;
            for(Iterator it = rules.iterator(); it.hasNext(); ) {
                Rule r = (Rule)it.next();
                int result = r.apply(login,sessionId,problemId,languageId);
                if( result == Rule.ALLOW ) return true;
                if( result == Rule.DENY ) deny = true;
            }
            return !deny;
        }
        
        ///////////////////////////////////////////////////////////////////////////////////////
        // Constants
        
        private static final String     NAME_ATTRIBUTE = "name";
        private static final String     DEFAULT_CONTEST_ATTRIBUTE = "default-contest-id";
        private static final String     REPORT_TEST_NUMBER_ATTRIBUTE = "report-test-number";
        private static final String     SESSION_ID_PREFIX_ATTRIBUTE = "session-id-prefix";
        
        private static final String     LANGUAGE_ELEMENT = "language";
        private static final String     LANGUAGE_ID_ATTRIBUTE = "id";
        private static final String     LANGUAGE_NAME_ATTRIBUTE = "name";
        private static final String     LANGUAGE_SOURCES_MASK_ATTRIBUTE = "sources-mask";
        
        private static final String     LOGIN_ELEMENT = "login";
        private static final String     LOGIN_LOGIN_ATTRIBUTE = "login";
        private static final String     LOGIN_SESSION_ID_ATTRIBUTE = "session-id";
        private static final String     LOGIN_PASSWORD_ATTRIBUTE = "password";
        
        private static final String     RULE_ELEMENT = "rule";
    }
    
    /**
     * One access rule; each of its four attributes, when absent, matches any value.
     */
    private final class Rule {
        /////////////////////////////////////////////////////////////////////////////////////
        // Constants
        
        private static final int NOT_APPLICABLE = 0;
        private static final int ALLOW  = 1;
        private static final int DENY   = 2;

        /////////////////////////////////////////////////////////////////////////////////////
        // Private Variables
        
        private final String sessionId;
        private final String problemId;
        private final String languageId;
        private final String login;
        private final boolean allowingRule;
        
        /////////////////////////////////////////////////////////////////////////////////////
        // Constructor
        
        public Rule(Configuration config)
            throws ConfigurationException
        {
            sessionId = config.getString(SESSION_ID_ATTRIBUTE,null);
            problemId = config.getString(PROBLEM_ID_ATTRIBUTE,null);
            languageId = config.getString(LANGUAGE_ID_ATTRIBUTE,null);
            login = config.getString(LOGIN_ATTRIBUTE,null);
            // allow has no default, so a rule without it fails with ConfigurationException and the
            // whole site file is rejected.
            allowingRule = config.getBoolean(ALLOW_ATTRIBUTE);
        }
        
        /////////////////////////////////////////////////////////////////////////////////////
        // Private Methods
        
        private int apply(
            String login, String sessionId, String problemId, String languageId)
        {
            // ALLOW or DENY only when all four criteria match, otherwise NOT_APPLICABLE.
            if( match(login,this.login) &&
                match(sessionId,this.sessionId) &&
                match(problemId,this.problemId) &&
                match(languageId,this.languageId) )
            {
                if( allowingRule )
                    return ALLOW;
                else
                    return DENY;
            } else
                return NOT_APPLICABLE;
        }
        
        /**
         * The second argument is the rule's value and the first is the queried value: a null rule
         * value matches anything, and a set rule value needs a non-null, equal query.
         */
        private boolean match(String pattern, String src) {
            if( src == null ) return true;
            if( pattern == null ) return false;
            return src.equals(pattern);
        }
        
        /////////////////////////////////////////////////////////////////////////////////////
        // Constants

        private static final String     SESSION_ID_ATTRIBUTE = "session-id";
        private static final String     PROBLEM_ID_ATTRIBUTE = "problem-id";
        private static final String     LANGUAGE_ID_ATTRIBUTE = "language-id";
        private static final String     LOGIN_ATTRIBUTE = "login";
        private static final String     ALLOW_ATTRIBUTE = "allow";
    }
    
    /**
     * Copies status, time and length once at construction, so later changes to the live clock do
     * not show; being Serializable, it can travel inside the login data.
     */
    private static class UnboundClock implements Clock, Serializable  {
        private final int status;
        private final long time;
        private final long length;
        
        public UnboundClock(Clock clock) {
            status = clock.getStatus();
            time = clock.getTime();
            length = clock.getLength();
        }
        
        public int getStatus() {
            return status;
        }
        
        public long getTime() {
            return time;
        }
        
        public long getLength() {
            return length;
        }
    }
    
    /**
     * Names the child elements of this component's configuration and the attribute that gives each
     * site file's path.
     */
    private final static String SITE_ELEMENT = "site";
    private final static String SITE_FILE_HREF_ATTRIBUTE = "href";
    
    /**
     * Credentials for one login; sessionId already includes the site's session-id prefix.
     */
    public final static class LoginSource
    {
        public final String login;
        public final String password;
        public final String sessionId;
        
        public LoginSource(String login, String password, String sessionId)
        {
            this.login = login;
            this.password = password;
            this.sessionId = sessionId;
        }
    }
}
