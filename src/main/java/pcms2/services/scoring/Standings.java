package pcms2.services.scoring;

import java.net.URL;

import pcms2.services.etc.ProblemRef;
import pcms2.services.site.Clock;

/**
 * Standings of a contest: the sessions in their order.
 */
public interface Standings
{
    SessionStandings[] getStandings();

    String getContestName();

    Clock getClock();

    ProblemRef[] getProblems();

    URL getScoringModelURL();

    /** @return the last accepted run, or null if there is none */
    RunDescription getLastAcceptedRun();
}
