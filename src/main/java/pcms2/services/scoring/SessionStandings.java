package pcms2.services.scoring;

import pcms2.services.run.Run;

/**
 * One row of the standings: a session, its total and its results by problem alias.
 */
public interface SessionStandings
{
    String getSessionId();

    String getSessionAlias();

    String getPartyName();

    CalculationResult getCalculationResult();

    CalculationResult getCalculationResultProblem(String problemAlias);

    Run[] getRuns(String problemAlias);
}
