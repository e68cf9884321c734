/*
 * Accepts run submissions as a SubmitService. activate reads the flags to attach, looks up the
 * site, etc, clock and run-creation services, loads attempt counts, and only then registers
 * itself. submit authenticates the login through its site and resolves the session, challenge and
 * problem. It then checks the clock, assigns the next attempt number for that session and problem,
 * and hands the run to the run-creation service. Attempt counts live in an in-memory map and in an
 * append-only file with one line per created run, so activation rebuilds them by counting lines.
 */
package pcms2.local.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.run.LocalRunParameters;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.SubmitService;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.judging.RunCreationService;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;
import pcms2.services.site.Site;
import pcms2.services.site.SiteService;

/**
 * Receiver
 * receives new runs and passes them to the run creation service
 */
public class Receiver 
	extends BaseComponent
	implements SubmitService
{
	/**
	 * site service
	 */
	private SiteService siteManager;
        
    /**
     * etc service
     */
    private EtcService etc;

	/**
	 * clock service
	 */
	private ClockService clocks;    
    
    /**
     * run creation service
     */
    private RunCreationService runCreator;
    
    /**
     * attempts file
     */
    private static final String ATTEMPTS_FILE_ATTRIBUTE = "attempts-file";
    /**
     * Append-only log of attempt keys. Its path comes from the attempts-file configuration
     * attribute.
     */
    private File attemptsFile;
    /**
     * Maps a key of the form sessionId.problemAlias to a mutable MInteger count. submit updates it
     * only under this object's lock.
     */
    private Map attempts;
    
    /** 
     * default problem priority
     */
    private static final int DEFAULT_PRIORITY = 0;
    
    /**
     * flags to add to run
     */
    private static final String SET_FLAG_ELEMENT = "set-flag",
    	FLAG_NAME_ATTRIBUTE = "name"; 
    /**
     * Holds the name attribute of each set-flag child element. The names are passed unchanged to
     * every created run.
     */
    private String[] flagsToSet;
    
	/**
	 * Registration comes last, so submit cannot be reached before every service field and the
	 * attempt map are set.
	 */
	protected void activate() throws IOException, ConfigurationException {
		readFlags();
		siteManager = (SiteService) lookupService(null, SiteService.class);
        etc = (EtcService) lookupService(null, EtcService.class);
		clocks = (ClockService) lookupService(null, ClockService.class);
		runCreator = (RunCreationService) lookupService(null, RunCreationService.class);
		initAttempts();
		registerService(null, SubmitService.class, this);
	}

	/**
	 * Each line is one earlier attempt, so the count for a key is its number of occurrences. For
	 * example, the lines s1.A, s1.A, s1.B give s1.A = 2 and s1.B = 1. If the file is missing or
	 * unreadable, a warning is logged and counting continues from whatever was read.
	 */
	private void initAttempts() throws ConfigurationException {
		attemptsFile = new File(config.getString(ATTEMPTS_FILE_ATTRIBUTE));
		attempts = new HashMap();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(attemptsFile)));
			String line;
			while((line = reader.readLine()) != null) {
				MInteger mi = (MInteger) attempts.get(line);
				if(mi == null) {
					mi = new MInteger(0);
					attempts.put(line, mi);
				}
				mi.setValue(mi.getValue() + 1);
			}			
			reader.close();
		} catch (IOException e) {
			log.warning(message("cannot.open.attempts.information.file", attemptsFile));
		}
	}

	private void readFlags() throws ConfigurationException {
		Configuration[] flagConfigs = config.getChildrenByType(SET_FLAG_ELEMENT);
		flagsToSet = new String[flagConfigs.length];
		for(int i = 0; i < flagConfigs.length; i++) {
			flagsToSet[i] = flagConfigs[i].getString(FLAG_NAME_ATTRIBUTE);
		}
	}

	/**
	 * Creates missing parent directories and the file, then opens it in append mode and adds the
	 * key as one line.
	 */
	private void writeAttempt(String key) throws IOException {
		if(!attemptsFile.exists()) {
			File parent = attemptsFile.getParentFile();
			if(parent != null) {
				parent.mkdirs();
			}
			attemptsFile.createNewFile();
		}
		PrintWriter writer = new PrintWriter(new FileOutputStream(attemptsFile.getPath(), true));		
		writer.println(key);
		writer.close();
	}
    
    /**
     * Returns 0 when a run was created, 1 when the session clock status is not 2, and 2 when the
     * problem alias is unknown or an etc object is missing. An unknown login, a wrong password or
     * a missing session throws AuthorizationFailedException instead.
     */
    public int submit(LoginPassword loginPassword, Request request)
    	throws AuthorizationFailedException, IOException
	{
        // get info
        Site site = siteManager.getSiteByLogin(loginPassword.login);
        if(site == null) {
            log.warning(message("no.site.for.login", loginPassword.login));
            throw new AuthorizationFailedException(loginPassword);
        }
        
        // check authorization
        if(!site.checkAuthorization(loginPassword)) {
            log.warning(message("authorization.failed", loginPassword.login));
            throw new AuthorizationFailedException(loginPassword);            
        }
        
        // A site may accept the password yet have no session for this login; that case is also
        // treated as an authorization failure.
        String sessionId = site.getSessionIdForLogin(loginPassword.login);
        if(sessionId == null) {
            log.warning(message("no.site.for.login", loginPassword.login, site.getName()));
            throw new AuthorizationFailedException(loginPassword);            
        }
        
        // check problem alias and clock status
        ProblemRef problem = null;
        Clock clock = null;
        ScoringModel scoringModel = null;
        try {
            Session session = (Session) etc.getObject(Session.class, sessionId);
            Challenge challenge = (Challenge) etc.getObject(Challenge.class, session.getChallengeId());
            scoringModel = challenge.getScoringModel();
            problem = challenge.getProblemByAlias(request.getProblemAlias());
            if(problem == null) {
                log.warning(message("no.such.problem.in.challenge", loginPassword.login, site.getName()));
                return 2;
            }
            clock = clocks.getClock(session.getClockId());
            if(clock.getStatus() != 2) {	
                return 1;
            }
            
        } catch(NoSuchEtcObjectException e) {
            log.warning(message("etc.object.not.found", e.getMessage()));
            return 2;
        }
        
        // Serializes counter updates, run creation and file appends. Concurrent submissions for
        // the same session and problem therefore get distinct attempt numbers, and each writes a
        // whole line to the file.
        synchronized(this) {	            
            String runPrefix = sessionId + "." + problem.getAlias();
            String prefix = runPrefix;

            // The map and the file use the key without the attempt suffix. For example, session
            // s7, alias B and a stored count of 3 give attempt 4 and run id s7.B.4.
            MInteger mi = (MInteger) attempts.get(prefix);
            if(mi == null) {
            	mi = new MInteger(0);
            	attempts.put(runPrefix, mi);
            }
            int attempt = mi.getValue() + 1;
            mi.setValue(attempt);
            
            runPrefix += "." + Integer.toString(attempt);
            LocalRunParameters runParameters =
                new LocalRunParameters(
                    runPrefix, request.getLanguageId(), problem.getProblemId(),
                    sessionId, scoringModel.getURL(), DEFAULT_PRIORITY, clock.getTime(), 
                    attempt, site.getName());
            runCreator.createRun(runParameters, request.getSources(), flagsToSet);
            // The key is appended only after createRun returns normally, so each line in the file
            // matches a created run.
            writeAttempt(prefix);
        }
        return 0;
    }      
	
	/**
	 * A mutable counter kept in the map, so an increment updates the entry in place without
	 * another put.
	 */
	private static final class MInteger {
		private int value;
		/**
		 * @return Returns the value.
		 */
		public int getValue() {
			return value;
		}
		/**
		 * @param value The value to set.
		 */
		public void setValue(int value) {
			this.value = value;
		}
		/**
		 * @param v initial value
		 */
		public MInteger(int v) {
			value = v;
		}
		
		/**
		 * Equality and hash follow the current value, so both change whenever setValue is called.
		 */
		public boolean equals(Object o) {
			if(!(o instanceof MInteger))
				return false;
			MInteger mInteger = (MInteger)o;
			return value == mInteger.value;
		}
		
		public int hashCode() {
			return value;
		}
	};
}
