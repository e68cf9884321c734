package pcms2.standings.generator.calc;

import java.util.Comparator;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;

/**
 * Defines an ordering on {@link SessionStandings} for ICPC scoring. 
 * Sessions are ordered by number of solved problems (descending), then by penalty
 * and time (ascending), and then lexicographically by session alias. 
 */
public class ICPCComparator implements Comparator {
    
    /** "solved" category of {@link ICPCCalculatorSession}. */
    public static final String SOLVED_CATEGORY = ICPCCalculatorSession.SOLVED_CATEGORY;
    
    /** "penalty" category of {@link ICPCCalculatorSession}. */
    public static final String PENALTY_CATEGORY = ICPCCalculatorSession.PENALTY_CATEGORY;
    
    /** "time" category of {@link ICPCCalculatorSession}. */
    public static final String TIME_CATEGORY = ICPCCalculatorSession.TIME_CATEGORY;
    
    
    /**
     * Compares two sessions (by their scores and aliases).
     * @param s1 first session
     * @param s2 second session
     * @return &lt; 0 if first session should be placed before the second one, &gt; 0 otherwise
     */
    private int compareSessions(SessionStandings s1, SessionStandings s2) {
        CalculationResult cr1 = s1.getCalculationResult();
        CalculationResult cr2 = s2.getCalculationResult();
        int p1 = cr1.getCategoryScore(SOLVED_CATEGORY);
        int p2 = cr2.getCategoryScore(SOLVED_CATEGORY);
        if (p1 != p2) {
            // More solved problems places a session first.
            return p2 - p1;
        }
        p1 = cr1.getCategoryScore(PENALTY_CATEGORY);
        p2 = cr2.getCategoryScore(PENALTY_CATEGORY);
        if (p1 != p2) {
            // When solved counts are equal, the lower penalty comes first.
            return p1 - p2;
        }
        p1 = cr1.getCategoryScore(TIME_CATEGORY);
        p2 = cr2.getCategoryScore(TIME_CATEGORY);
        if (p1 != p2) {
            // Next, the earlier last-accept time wins.
            return p1 - p2;
        }
        // Ties on all scores are ordered by alias, so 0 is returned only for equal aliases.
        return s1.getSessionAlias().compareTo(s2.getSessionAlias());
    }

    /* documentation inherited from Comparator */
    public int compare(Object o1, Object o2) {
        // Passing anything other than SessionStandings throws ClassCastException.
        return compareSessions((SessionStandings)o1, (SessionStandings)o2);
    }

}
