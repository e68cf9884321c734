package pcms2.services.scoring;

import java.net.URL;
import java.util.Comparator;

/**
 * A scoring model: its calculators and the order of the sessions in the standings.
 */
public interface ScoringModel
{
    URL getURL();

    ProblemScoreCalculator getProblemCalculator(String problemAlias);

    SessionScoreCalculator getSessionCalculator();

    /** Orders {@link SessionStandings}. */
    Comparator getComparator();
}
