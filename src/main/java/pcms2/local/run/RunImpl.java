/*
 * Holds the data of one run, copied once in the constructor from a JobSnapshot through the names
 * in RunRelatedJobPropertiesAndAttributes. Run parameters supply id, problem, language and time,
 * while only LocalRunParameters add session, attempt and site. The outcome comes from its own
 * property, and test number and score from an optional attribute map. The snapshot itself is
 * retained for getJobId and getJob.
 */
package pcms2.local.run;

import java.io.Serializable;
import java.util.Map;

import pcms2.services.Outcome;
import pcms2.services.judging.RunParameters;
import pcms2.services.repository.JobSnapshot;
import pcms2.services.run.Run;
import pcms2.services.run.Verdict;

/**
 * Implementation of the <link>{@link Run}</link> interface based on existing
 * <code>JobSnapshot</code>.
 **/
public class RunImpl
  implements Run, Serializable {
	
	protected final String id;
	protected final String sessionId;
	protected final String problemId;
	protected final String languageId;
	protected final long time;
	protected final int attempt;
	
	protected final Outcome outcome;
	protected final int testNo;
	protected final int score;
	
	protected final JobSnapshot job;
	protected final String siteName;
	
	/**
	 * Constructs a run object from a JobSnapshot.
	 **/
	public RunImpl(JobSnapshot job, RunRelatedJobPropertiesAndAttributes rrjpaa){
		this.job = job;
		// The run parameters property must hold a RunParameters; a missing value makes the next
		// line fail.
		RunParameters trp = (RunParameters)job.getProperty(rrjpaa.runParametersProperty);
		id = trp.id;
		problemId = trp.problemId;
		languageId = trp.languageId;
		time = trp.time;
		
		outcome = (Outcome)job.getProperty(rrjpaa.outcomeProperty);
		
		// Non-local parameters leave sessionId null and attempt 0, which keeps such runs out of
		// every session match in RunAdapter.
		if(trp instanceof LocalRunParameters) {
			LocalRunParameters rp = (LocalRunParameters)job.getProperty(rrjpaa.runParametersProperty);
			sessionId = rp.sessionId;
			attempt = rp.attempt;
			siteName = rp.siteName;
		}else {
			sessionId = null;
			attempt = 0;
			siteName = null;
		}
		
		// The attribute map is optional; without it, testNo and score both stay 0.
		Map attributes = (Map)job.getProperty(rrjpaa.attributesProperty);
		if(attributes != null) {
			// The stored test index counts from 0 and is shifted by one, so an index of 2 gives
			// testNo 3; 0 therefore means no failing test was recorded, not the first test.
			Integer testNoI = (Integer)attributes.get(rrjpaa.testIndexAttribute);
			if(testNoI != null)
				testNo = testNoI.intValue() + 1;
			else
				testNo = 0;
			
			// A missing score attribute gives 0, the same value as a real score of 0.
			Integer scoreI = (Integer)attributes.get(rrjpaa.scoreAttribute);
			if(scoreI != null)
				score = scoreI.intValue();
			else
				score = 0;
		}else {
			testNo = 0;
			score = 0;
		}
		
		
	}
	
	
	public String getJobId(){
		return job.getId();
	}
	
	
	public String getId(){
		return id;
	}
	
	
	public String getSessionId(){
		return sessionId;
	}
	
	
	public String getProblemId(){
		return problemId;
	}
	
	
	public String getLanguageId(){
		return languageId;
	}
	
	
	public long getTime(){
		return time;
	}
	
	
	public int getAttempt(){
		return attempt;
	}
	
	
	/**
	 * Returns null. 
	 **/
	public Verdict[] getTestVerdicts(){
		return null;
	}
	
	
	public boolean isAccepted(){
		return outcome.is(Outcome.ACCEPTED);
	}
	
	
	public Outcome getOutcome(){
		return outcome;
	}
	
	
	public int getScore(){
		return score;
	}
	
	
	public int getTestNo(){
		return testNo;
	}
	
	
	public JobSnapshot getJob(){
		return job;
	}
	
	
	public String getSourceSite(){
		return siteName;
	}
	
	
}
