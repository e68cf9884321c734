package pcms2.local.run;

import java.net.URL;

import pcms2.services.judging.RunParameters;

/**
 * @see RunAdapter
 **/
public class LocalRunParameters
 extends RunParameters {
	
	/**
	 * The judged run's attempt number.
	 * @see Run#getAttempt()
	 **/
	public final int attempt;
	
	/**
	 * The judged run's session id.
	 * @see Run#getSessionId()
	 **/
	public final String sessionId;
	
	/**
	 * The name of the site that the run was accepted by.
	 * @see Run#getSourceSite()
	 **/
	public final String siteName;
	
	/**
	 * Adds the attempt, session and site to the base run parameters. RunAdapter finds runs by
	 * session only through this subclass.
	 */
	public LocalRunParameters(
	String id,
	String languageId,
	String problemId,
	String sessionId,
	URL scoringModel,
	int priority,
	long time,
	int attempt,
	String siteName) {
		// The first six arguments go to the base class unchanged, in the same order.
		super(id, languageId, problemId, scoringModel, priority, time);
		this.attempt = attempt;
		this.sessionId = sessionId;
		this.siteName = siteName;
	}
	
}
