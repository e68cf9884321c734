package pcms2.standings.generator.calc;

import java.util.Comparator;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;

/**
 * Defines an ordering on {@link SessionStandings} for IOI scoring. 
 * Order of the sessions is decreased by the following parameters:
 * session score and then lexicographically session alias. 
 */
public class IOIComparator implements Comparator {
    
    /** "score" category of {@link IOICalculatorSession}. */
    public static final String SCORE_CATEGORY = IOICalculatorSession.SCORE_CATEGORY;
    
    /**
     * Compares two sessions (by their scores and aliases).
     * @param s1 first session
     * @param s2 second session
     * @return &lt; 0 if first session should be placed before the second one, &gt; 0 otherwise
     */
    private int compareSessions(SessionStandings s1, SessionStandings s2) {
        CalculationResult cr1 = s1.getCalculationResult();
        CalculationResult cr2 = s2.getCalculationResult();
        int p1 = cr1.getCategoryScore(SCORE_CATEGORY);
        int p2 = cr2.getCategoryScore(SCORE_CATEGORY);
        if (p1 != p2) {
            // A higher score places a session first.
            return p2 - p1;
        }
        // Equal scores are ordered by alias in ascending order, so 0 is returned only for equal
        // aliases.
        return s1.getSessionAlias().compareTo(s2.getSessionAlias());
    }

    /* documentation inherited from Comparator */
    public int compare(Object o1, Object o2) {
        return compareSessions((SessionStandings)o1, (SessionStandings)o2);
    }

}
