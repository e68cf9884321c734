package pcms2.services.run;

import pcms2.services.Outcome;

public interface Run {
	
	/**
	 * Returns null if the run has no job.
	 **/
	String getJobId();
	
	String getId();
	
	String getSessionId();
	
	String getProblemId();
	
	String getLanguageId();
	
	/**
	 * Milliseconds from the start of the contest.
	 **/
	long getTime();
	
	int getAttempt();
	
	Verdict[] getTestVerdicts();
	
	boolean isAccepted();
	
	Outcome getOutcome();
	
	int getScore();
	
	/**
	 * 1-based; 0 means no test.
	 **/
	int getTestNo();
	
	String getSourceSite();
	
}
