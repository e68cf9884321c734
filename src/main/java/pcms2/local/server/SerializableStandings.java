/*
 * Snapshots scoring standings (contest name, scoring model URL, clock, problem list, per-session
 * totals and per-problem results, last accepted run) so they can be sent through Java
 * serialization. The constructor copies everything out of a live Standings. Every field is
 * transient, so the custom writeObject/readObject pair alone defines the byte layout and must stay
 * in step. Read back, the object answers the same Standings queries from the copied data, except
 * that runs come back empty and session or problem ids throw.
 */
package pcms2.local.server;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pcms2.services.etc.ProblemRef;
import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.RunDescription;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.site.Clock;
import pcms2.standings.generator.calc.ICPCAndIOICalculationResult;

public class SerializableStandings implements Standings, Serializable
{
	/**
	 * Shared by every session: the snapshot never carries runs, so getRuns hands back this one
	 * empty array.
	 */
	private static final Run[] EMPTY_RUNS = new Run[0];

	/**
	 * Transient so default serialization writes nothing; writeObject and readObject move these
	 * fields by hand in a fixed order.
	 */
	private transient URL scoringModel;
	private transient String contestName;
	private transient SerializableClock clock;
	private transient ProblemRef[] problemRefs;
	private transient SerializableSessionsStandings[] sessions;
	private transient RunDescription lastAcceptedRun;

	/**
	 * Each session copy is built against this same problemRefs array, so a session's results[j]
	 * always belongs to problemRefs[j].
	 */
	public SerializableStandings(Standings standings) {
		scoringModel = standings.getScoringModelURL();
		contestName = standings.getContestName();
		clock = new SerializableClock(standings.getClock());
		problemRefs = standings.getProblems();
		lastAcceptedRun = standings.getLastAcceptedRun();

		SessionStandings[] sessions = standings.getStandings();
		this.sessions = new SerializableSessionsStandings[sessions.length];
		for(int i = 0; i < sessions.length; i++) {
			this.sessions[i] = new SerializableSessionsStandings(problemRefs, sessions[i]);
		}
	}

	/**
	 * Order written is URL, contest name, clock, problem count with alias/name pairs, session
	 * count, all aliases, all names, the results block, then the optional last run; readObject
	 * consumes exactly this order.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeUTF(scoringModel.toExternalForm());
		os.writeUTF(contestName);
		clock.writeObject(os);
		os.writeInt(problemRefs.length);
		for(int i = 0; i < problemRefs.length; i++) {
			os.writeUTF(problemRefs[i].getAlias());
			os.writeUTF(problemRefs[i].getName());
		}
		os.writeInt(sessions.length);
		for(int i = 0; i < sessions.length; i++) {
			os.writeUTF(sessions[i].alias);
		}
		for(int i = 0; i < sessions.length; i++) {
			os.writeUTF(sessions[i].name);
		}
		// Totals come first, then results grouped by problem with sessions inside. With 2 sessions
		// and 3 problems the array has 2 * (3 + 1) = 8 entries: 0-1 are the session totals, 2-3
		// problem 0, 4-5 problem 1, 6-7 problem 2.
		ICPCAndIOICalculationResult[] results = new ICPCAndIOICalculationResult[sessions.length * (problemRefs.length + 1)];
		int l = 0;
		for(int i = 0; i < sessions.length; i++) {
			results[l++] = sessions[i].calculationResult;
		}
		for(int j = 0; j < problemRefs.length; j++) {
			for(int i = 0; i < sessions.length; i++) {
				results[l++] = sessions[i].results[j];
			}
		}
		ICPCAndIOICalculationResult.writeCalculationResults(os, results);

		// Presence flag, since a null last run cannot be written as strings; the reader checks it
		// before reading the three values.
		os.writeBoolean(lastAcceptedRun != null);
		if(lastAcceptedRun != null) {
			os.writeUTF(lastAcceptedRun.getSessionAlias());
			os.writeUTF(lastAcceptedRun.getProblemAlias());
			os.writeLong(lastAcceptedRun.getTime());
		}
	}

	/**
	 * Counts pass through readCount before any loop, so a negative count fails instead of silently
	 * yielding empty arrays.
	 */
	private void readObject(ObjectInputStream is) throws IOException {
		scoringModel = new URL(is.readUTF());
		contestName = is.readUTF();
		clock = new SerializableClock();
		clock.readObject(is);
		int n = readCount(is);
		List refs = new ArrayList();
		for(int i = 0; i < n; i++) {
			refs.add(new SerializableProblemRef(is.readUTF(), is.readUTF()));
		}
		problemRefs = (ProblemRef[]) refs.toArray(new ProblemRef[refs.size()]);
		n = readCount(is);
		List sessionList = new ArrayList();
		for(int i = 0; i < n; i++) {
			// Built with the already-read problemRefs so its results array is sized before the
			// results block fills it.
			SerializableSessionsStandings session = new SerializableSessionsStandings(problemRefs);
			session.alias = is.readUTF();
			sessionList.add(session);
		}
		sessions = (SerializableSessionsStandings[]) sessionList.toArray(new SerializableSessionsStandings[sessionList.size()]);
		for(int i = 0; i < sessions.length; i++) {
			sessions[i].name = is.readUTF();
		}
		ICPCAndIOICalculationResult[] results = ICPCAndIOICalculationResult.readCalculationResults(is);
		// The long cast keeps sessions * (problems + 1) from overflowing int. A shorter array is
		// rejected, while extra trailing entries are ignored.
		if(results == null || results.length < (long) sessions.length * (problemRefs.length + 1)) {
			throw new InvalidObjectException("Inconsistent number of calculation results");
		}
		int l = 0;
		for(int i = 0; i < sessions.length; i++) {
			sessions[i].calculationResult = results[l++];
		}
		for(int j = 0; j < problemRefs.length; j++) {
			for(int i = 0; i < sessions.length; i++) {
				sessions[i].results[j] = results[l++];
			}
		}
		// Reset first so a false presence flag leaves the field null.
		lastAcceptedRun = null;
		if(is.readBoolean()) {
			lastAcceptedRun = new RunDescImpl(is.readUTF(), is.readUTF(), is.readLong());
		}
	}

	/**
	 * Shared guard for every count read from the stream; rejects negatives with
	 * InvalidObjectException.
	 */
	private static int readCount(ObjectInputStream is) throws IOException {
		int n = is.readInt();
		if(n < 0) {
			throw new InvalidObjectException("Negative element count: " + n);
		}
		return n;
	}

	/**
	 * Returns the internal array itself, so callers share it with this object.
	 */
	public SessionStandings[] getStandings() {
		return sessions;
	}

	public String getContestName() {
		return contestName;
	}

	public Clock getClock() {
		return clock;
	}

	public ProblemRef[] getProblems() {
		return problemRefs;
	}

	public URL getScoringModelURL() {
		return scoringModel;
	}

	public RunDescription getLastAcceptedRun() {
		return lastAcceptedRun;
	}

	/**
	 * Carries only alias and name, the two values the stream holds; the id getters throw
	 * UnsupportedOperationException.
	 */
	private static final class SerializableProblemRef implements ProblemRef, Serializable
	{
		private final String alias;
		private final String name;

		public SerializableProblemRef(String alias, String name) {
			this.alias = alias;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		public String getProblemId() {
			throw new UnsupportedOperationException();
		}

		public String getChallengeId() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * One session's row. It is not Serializable itself and travels only through the outer
	 * writeObject/readObject.
	 */
	private static final class SerializableSessionsStandings implements SessionStandings
	{
		private String alias;
		private String name;
		private ICPCAndIOICalculationResult calculationResult;
		private ICPCAndIOICalculationResult[] results;
		private ProblemRef[] problems;

		/**
		 * results is sized to the problem list so each index lines up with a problem.
		 */
		public SerializableSessionsStandings(ProblemRef[] problems) {
			this.problems = problems;
			results = new ICPCAndIOICalculationResult[problems.length];
		}

		public SerializableSessionsStandings(ProblemRef[] problems, SessionStandings standings) {
			this(problems);
			alias = standings.getSessionAlias();
			name = standings.getPartyName();
			// Casts assume the source standings hold ICPCAndIOICalculationResult values; any other
			// type raises ClassCastException here.
			calculationResult = (ICPCAndIOICalculationResult) standings.getCalculationResult();
			for(int i = 0; i < problems.length; i++) {
				results[i] = (ICPCAndIOICalculationResult) standings.getCalculationResultProblem(problems[i].getAlias());
			}
		}

		public String getSessionId() {
			throw new UnsupportedOperationException();
		}

		public String getSessionAlias() {
			return alias;
		}

		public String getPartyName() {
			return name;
		}

		/**
		 * Linear search by alias. The first matching problem wins, and an unknown alias returns
		 * null.
		 */
		public CalculationResult getCalculationResultProblem(String problem_alias) {
			for(int i = 0; i < problems.length; i++) {
				if(problems[i].getAlias().equals(problem_alias)) {
					return results[i];
				}
			}
			return null;
		}

		public CalculationResult getCalculationResult() {
			return calculationResult;
		}

		public Run[] getRuns(String problem_alias) {
			return EMPTY_RUNS;
		}
	}

	/**
	 * Holds the session alias, problem alias and time read back for the last accepted run.
	 */
	private class RunDescImpl implements RunDescription {

		String sessionAlias;
		String problemAlias;
		long time;

		public RunDescImpl(String sessionAlias, String problemAlias, long time) {
			this.sessionAlias = sessionAlias;
			this.problemAlias = problemAlias;
			this.time = time;
		}

		public String getSessionAlias() {
			return sessionAlias;
		}

		public String getProblemAlias() {
			return problemAlias;
		}

		public long getTime() {
			return time;
		}
	}
}
