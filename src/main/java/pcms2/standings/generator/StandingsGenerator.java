/*
 * Builds a snapshot of a contest's standings on request and serves it as the standings generator
 * service. getStandings reads the contest, its challenge, clock, sessions and parties from the etc
 * service, then fetches runs either for the whole contest or session by session. Each session's
 * runs are sorted by time and kept only if they fall at or before the clock time and pass the
 * filter. They are then grouped by problem and scored by the challenge's scoring model, first per
 * problem and then per session. Sessions are ordered by the model's comparator. The result is
 * wrapped in nested serializable holders that copy values out of the service objects, together
 * with the latest accepted run found. activate must run before getStandings, because it sets every
 * service handle, the default filter, the comparator and the retrieval flag.
 */
package pcms2.standings.generator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.etc.SessionRef;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;
import pcms2.services.run.Verdict;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.ProblemScoreCalculator;
import pcms2.services.scoring.RunDescription;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.scoring.SessionScoreCalculator;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsFilter;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;

/**
 *  A Standings Generator component.
 *   <p>
 *   The class acts as a server-side implementation for the corresponding
 *   StandingsGeneratorService.
 */
public class StandingsGenerator extends BaseComponent implements StandingsGeneratorService
{
    /* Base implementation for the Standings Generator Component. */

    private RunEnumService runEnum;

    /**
     * Service handles set in activate: etc supplies the contest, challenge, session and party
     * objects, theClock supplies the contest clock, and runEnum supplies the runs.
     */
    private EtcService etc;

    private ClockService theClock;

    /**
     * Used in place of a null filter, so every run at or before the clock time counts.
     */
    private EmptyFilter empty_filter;

    private RunComparator runComparator;

    private static final String USE_PER_CONTEST_RUN_RETRIEVAL_ATTRIBUTE = "use-per-contest-run-retrieval";

    /**
     * When true, getStandings makes one getRunsContest call instead of one getRunsSession call per
     * session.
     */
    private boolean usePerContestRunRetrieval;

    /*
     * Detached serializable copy of a problem reference.
     */
    private static class UnboundProblemRef implements ProblemRef, Serializable
    {
        private final String name;

        private final String alias;

        private final String problemId;

        /**
         * Reads name, alias and problem id once, so later reads do not go back to the source
         * reference; getChallengeId returns null whatever the source held.
         */
        public UnboundProblemRef(ProblemRef src)
        {
            name = src.getName();
            alias = src.getAlias();
            problemId = src.getProblemId();
        }

        public String getName()
        {
            return name;
        }

        public String getAlias()
        {
            return alias;
        }

        public String getProblemId()
        {
            return problemId;
        }

        public String getChallengeId()
        {
            return null;
        }
    }

    /**
     * Only acceptance, session id, problem id, time, attempt and score are copied. Job id, run id,
     * language, verdicts, outcome and source site read as null and the test number as 0, so
     * scoring calculators working on these runs see only those six values.
     */
    private static class PublicRun implements Run, Serializable
    {
        private final boolean accepted;

        private final String sessionId;

        private final String problemId;

        private final long time;

        private final int attempt;

        private final int score;

        public PublicRun(Run src)
        {
            accepted = src.isAccepted();
            sessionId = src.getSessionId();
            problemId = src.getProblemId();
            time = src.getTime();
            attempt = src.getAttempt();
            score = src.getScore();
        }

        public String getJobId()
        {
            return null;
        }

        public String getId()
        {
            return null;
        }

        public String getSessionId()
        {
            return sessionId;
        }

        public String getProblemId()
        {
            return problemId;
        }

        public String getLanguageId()
        {
            return null;
        }

        public long getTime()
        {
            return time;
        }

        public int getAttempt()
        {
            return attempt;
        }

        public Verdict[] getTestVerdicts()
        {
            return null;
        }

        public boolean isAccepted()
        {
            return accepted;
        }

        public Outcome getOutcome()
        {
            return null;
        }

        public int getScore()
        {
            return score;
        }

        public int getTestNo()
        {
            return 0;
        }

        public String getSourceSite()
        {
            return null;
        }
    }

    /**
     * Describes the single latest accepted run: the alias of its session, the alias of its problem
     * and its time.
     */
    private class RunDescirpitionImpl implements RunDescription, Serializable
    {

        public String sessionAlias;

        public String problemAlias;

        public long time;

        public RunDescirpitionImpl(String sessionAlias, String problemAlias, long time)
        {
            this.sessionAlias = sessionAlias;
            this.problemAlias = problemAlias;
            this.time = time;
        }

        /** @return alias of the session */
        public String getSessionAlias()
        {
            return sessionAlias;
        }

        /** @return alias of the problem */
        public String getProblemAlias()
        {
            return problemAlias;
        }

        /**
         * @return time of the run
         */
        public long getTime()
        {
            return time;
        }
    }

    private static class UnboundClock implements Clock, Serializable
    {
        private final int status;

        private final long time;

        private final long length;

        /**
         * Takes status, time and length from the clock at construction, so the standings keep the
         * clock as it was when they were built.
         */
        public UnboundClock(Clock src)
        {
            status = src.getStatus();
            time = src.getTime();
            length = src.getLength();
        }

        public int getStatus()
        {
            return status;
        }

        public long getTime()
        {
            return time;
        }

        public long getLength()
        {
            return length;
        }
    }

    private static class StandingsImpl implements Standings, Serializable
    {
        private final SessionStandings[] ss;

        private final String contestName;

        private final Clock clock;

        private final ProblemRef[] problems;

        private final java.net.URL scoringModel;

        private final RunDescription lastAcceptedRun;

        /**
         * Stores the arrays as passed without copying; the getters return the same references.
         */
        public StandingsImpl( SessionStandings[] ss, String contestName, Clock clock, ProblemRef[] problems,
                              java.net.URL scoringModel, RunDescription lastAcceptedRun)
        {
            this.ss = ss;
            this.contestName = contestName;
            this.clock = clock;
            this.problems = problems;
            this.scoringModel = scoringModel;
            this.lastAcceptedRun = lastAcceptedRun;
        }

        public RunDescription getLastAcceptedRun()
        {
            return lastAcceptedRun;
        }

        public SessionStandings[] getStandings()
        {
            return ss;
        }

        public String getContestName()
        {
            return contestName;
        }

        public Clock getClock()
        {
            return clock;
        }

        public ProblemRef[] getProblems()
        {
            return problems;
        }

        public java.net.URL getScoringModelURL()
        {
            return scoringModel;
        }
    }

    private static class SessionStandingsImpl implements SessionStandings, Serializable
    {
        /**
         * Both fields stay null for a problem until put is called with its alias.
         */
        private static class ProblemInfo implements Serializable
        {
            CalculationResult cr;

            List runs;
        }

        /**
         * Keyed by problem alias, so problems that share an alias end up sharing one entry.
         */
        private Map problem_info;

        private final String sessionId;

        private String sessionAlias;

        private String partyName;

        private CalculationResult calculation_result;

        private static final Run[] EMPTY_RUNS = new Run[0];

        SessionStandingsImpl(SessionRef session, Party party, ProblemRef[] problems)
        {
            sessionId = session.getSessionId();
            sessionAlias = session.getAlias();
            partyName = party.getName();
            problem_info = new HashMap();
            for (int i = 0; i < problems.length; i++)
                problem_info.put(problems[i].getAlias(), new ProblemInfo());
        }

        /**
         * The alias must be one of those given to the constructor; for any other alias the map
         * lookup yields null and the assignment throws NullPointerException.
         */
        public void put(String problem_alias, CalculationResult cr, List runs)
        {
            ProblemInfo pi = (ProblemInfo) problem_info.get(problem_alias);
            pi.cr = cr;
            pi.runs = runs;
        }

        public void setCalculationResult(CalculationResult cr)
        {
            calculation_result = cr;
        }

        /**
         * Results come out in HashMap iteration order rather than the order of the problems array,
         * with one slot per distinct alias.
         */
        public CalculationResult[] getCalculationResults()
        {
            CalculationResult[] r = new CalculationResult[problem_info.size()];
            int j = 0;
            for (Iterator i = problem_info.values().iterator(); i.hasNext();)
                r[j++] = ((ProblemInfo) i.next()).cr;
            return r;
        }

        public String getSessionId()
        {
            return sessionId;
        }

        /** @see pcms2.services.scoring.SessionStandings#getCalculationResultProblem */
        public CalculationResult getCalculationResultProblem(String problem_alias)
        {
            // An alias not given to the constructor makes the map lookup return null, so the cast
            // result is dereferenced as null and throws.
            return ((ProblemInfo) problem_info.get(problem_alias)).cr;
        }

        public CalculationResult getCalculationResult()
        {
            return calculation_result;
        }

        public Run[] getRuns(String problem_alias)
        {
            // Returns a fresh array on each call, or the shared empty array when put was never
            // called for this alias.
            List runs = ((ProblemInfo) problem_info.get(problem_alias)).runs;
            if (runs != null)
                return (Run[]) runs.toArray(new Run[runs.size()]);
            else
                return EMPTY_RUNS;
        }

        /** @see pcms2.services.scoring.SessionStandings#getSessionAlias */
        public String getSessionAlias()
        {
            return sessionAlias;
        }

        /** @see pcms2.services.scoring.SessionStandings#getPartyName */
        public String getPartyName()
        {
            return partyName;
        }
    }

    /*
     * Filter that accepts every run.
     */
    private class EmptyFilter implements StandingsFilter
    {
        public boolean accept(Run run)
        {
            return true;
        }
    }

    private static class RunComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return compareImpl((Run) o1, (Run) o2);
        }

        /* Orders runs by time. */
        private int compareImpl(Run ri1, Run ri2)
        {
            // Sorts runs by ascending time. Long.compare avoids the overflow that subtracting two
            // longs could cause, and equal times keep their input order because object sorts in
            // Arrays are stable.
            return Long.compare(ri1.getTime(), ri2.getTime());
        }
    }

    public String getComponentName()
    {
        return "Standings Generator";
    }

    public void activate() throws ConfigurationException
    {
        // Every handle and the retrieval flag are set before registerService, so the service is
        // only exposed once getStandings has everything it reads.
        empty_filter = new EmptyFilter();
        runEnum = (RunEnumService) lookupService(null, RunEnumService.class);
        etc = (EtcService) lookupService(null, EtcService.class);
        theClock = (ClockService) lookupService(null, ClockService.class);
        runComparator = new RunComparator();
        usePerContestRunRetrieval = config.getBoolean(USE_PER_CONTEST_RUN_RETRIEVAL_ATTRIBUTE);
        registerService(null, StandingsGeneratorService.class, this);
    }

    public Standings getStandings(String contestId) throws java.rmi.RemoteException,
                    pcms2.services.etc.NoSuchEtcObjectException
    {
        // Delegates with the accept-all filter.
        return getStandings(contestId, empty_filter);
    }

    public Standings getStandings(String contestId, StandingsFilter filter) throws java.rmi.RemoteException,
                    pcms2.services.etc.NoSuchEtcObjectException
    {
        // A null filter falls back to the accept-all filter, so later calls to accept never see
        // null.
        if (filter == null)
            filter = empty_filter;

        Contest contest = (Contest) etc.getObject(
                Contest.class,
                contestId);
        Challenge challenge = (Challenge) etc.getObject(
                Challenge.class,
                contest.getChallengeId());

        SessionRef[] sessions = contest.getSessions();
        // The clock decides both whether problems are listed and the cut-off time applied to every
        // run.
        Clock clock = theClock.getClock(contest.getClockId());
        // The challenge's array is cloned before its entries are replaced, so the challenge object
        // keeps its own problem references.
        ProblemRef[] problems;

        /* No problems are listed while the clock is in status 1. */
        if (clock.getStatus() == 1)
            problems = new ProblemRef[0];
        else
            problems = challenge.getProblems().clone();

        for (int i = 0; i < problems.length; i++)
        {
            // Each entry of this copy is replaced by a detached copy holding only name, alias
            // and problem id, so the returned standings can be serialized apart from the etc
            // service; the copy's challenge id is always null.
            problems[i] = new UnboundProblemRef(problems[i]);
        }

        /*
         * Here we construct the initial structure, standing mapping from
         * sessions to problems.
         */
        SessionStandingsImpl[] ss = new SessionStandingsImpl[sessions.length];
        // Costs two etc lookups per session, one for the session and one for its party; ss keeps
        // the same index order as sessions.
        for (int i = 0; i < ss.length; i++)
        {
            Session session = (Session) etc.getObject(
                    Session.class,
                    sessions[i].getSessionId());
            Party party = (Party) etc.getObject(
                    Party.class,
                    session.getPartyId());
            ss[i] = new SessionStandingsImpl(sessions[i], party, problems);
        }

        ScoringModel scoringModel = challenge.getScoringModel();

        // One row per session. In per-contest mode the whole array is replaced by the service
        // result, and the loop below still reads row j for each session index j, so that result is
        // used as one row per session in the order of sessions.
        Run[][] runs = new Run[sessions.length][];

        /* Retrieve the runs of the whole contest at once. */
        if (usePerContestRunRetrieval)
        {
            runs = runEnum.getRunsContest(contestId);
        }

        else
        {
            /* now we retrieve runs for each session */
            for (int i = 0; i < sessions.length; i++)
            {
                // Each row holds the runs of the session at the same index in sessions.
                runs[i] = runEnum.getRunsSession(sessions[i].getSessionId());
            }

        }

        // These track the accepted run with the greatest time. Because the comparison is strictly
        // greater than the starting value 0, an accepted run at time 0 or earlier is never
        // recorded. On equal times the first one reached, by session order and then run order, is
        // kept.
        boolean haveAcceptedRuns = false;
        long lastAcceptedTime = 0;
        String lastAcceptedSessionAlias = null;
        String lastAcceptedProblemAlias = null;

        /* prepare the map from problem ids to problem aliases */
        Map aliasesById = new HashMap();
        // When clock status is 1 the problem list is empty, so this map is empty too. Every run is
        // then dropped from the buckets, yet a run may still become the last accepted run with a
        // null problem alias.
        for (int i = 0; i < problems.length; i++)
        {
            ProblemRef problem = problems[i];
            aliasesById.put(problem.getProblemId(), problem.getAlias());
        }

        /* Here run distribution process take place. */
        for (int j = 0; j < sessions.length; j++)
        {
            // Sorts the fetched row in place so each problem's list below is built in ascending
            // time order.
            Arrays.sort(runs[j], runComparator);

            // Every listed problem gets a list up front, so the calculators below always receive a
            // list, possibly empty, and never null.
            Map pruns = new HashMap();
            for (int k = 0; k < problems.length; k++)
            {
                pruns.put(problems[k].getProblemId(), new java.util.ArrayList());
            }
            for (int k = 0; k < runs[j].length; k++)
            {

                // Only runs up to the current clock time that pass the filter are counted.
                if (runs[j][k].getTime() <= clock.getTime()
                                && filter.accept(runs[j][k]))
                {
                    // Example: with clock time 300, runs at 100 (accepted), 250 (rejected) and 400
                    // (accepted) give a list with the first two runs, 100 as the last accepted
                    // time, and the run at 400 skipped.
                    Run run = new PublicRun(runs[j][k]);

                    /* We select an accepted run with the latest time evaluated. */
                    if (run.isAccepted() && lastAcceptedTime < run.getTime())
                    {
                        lastAcceptedTime = run.getTime();
                        lastAcceptedSessionAlias = sessions[j].getAlias();
                        lastAcceptedProblemAlias = (String) aliasesById.get(run.getProblemId());
                        haveAcceptedRuns = true;
                    }

                    ArrayList psruns = (ArrayList) pruns.get(run.getProblemId());

                    // A run whose problem id is not among the listed problems has no bucket and is
                    // left out of scoring.
                    if (psruns != null)
                    {
                        psruns.add(run);

                    }

                }
            }
            for (int i = 0; i < problems.length; i++)
            {
                // Each problem is scored with the calculator the model gives for its alias, and
                // its list is kept alongside the result for getRuns.
                ProblemScoreCalculator pc = scoringModel.getProblemCalculator(problems[i].getAlias());
                CalculationResult cr = pc.calculate((ArrayList) pruns.get(problems[i].getProblemId()));
                ss[j].put(problems[i].getAlias(), cr, (ArrayList) pruns.get(problems[i].getProblemId()));
            }
        }

        SessionScoreCalculator sc = scoringModel.getSessionCalculator();
        for (int i = 0; i < ss.length; i++)
        {
            // Each session's total is computed from the per-problem results, so this must follow
            // the distribution loop that filled them.
            ss[i].setCalculationResult(sc.calculate(ss[i].getCalculationResults()));
        }

        // Sorts in place with the model's comparator, which fixes the order of sessions in the
        // returned standings.
        Arrays.sort(ss, scoringModel.getComparator());

        RunDescription runDesc = null;
        // With no accepted run counted, the standings report null as the last accepted run.
        if (haveAcceptedRuns)
        {
            runDesc = new RunDescirpitionImpl(lastAcceptedSessionAlias, lastAcceptedProblemAlias, lastAcceptedTime);
        }
        // The clock is snapshotted here, so the returned standings show the time that was used as
        // the cut-off above.
        return new StandingsImpl(ss, contest.getName(), new UnboundClock(clock), problems, scoringModel.getURL(),
                runDesc);
    }

}
