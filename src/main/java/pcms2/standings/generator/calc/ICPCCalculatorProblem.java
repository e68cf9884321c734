package pcms2.standings.generator.calc;

import java.util.Iterator;
import java.util.List;

import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.ProblemScoreCalculator;

/**
 * Calculates problem score for ICPC scoring. <br/>
 * After obtaining the result using {@link #calculate(List)}, one can get "accepted" category
 * (0 = not solved, 1=solved), "penalty" category and "time" category also used by
 * {@link pcms2.standings.generator.calc.ICPCCalculatorSession}.
 * 
 */
public class ICPCCalculatorProblem implements ProblemScoreCalculator {

    /** One minute = 60000 milliseconds. */
    private static final int MILLIS_IN_MIN = 60000;

    /** Penalty minutes for a single run. */
    private static final int PENALTY = 20;

    /** To be obtained from {@link #calculate(List)}: Is problem accepted? (0 = not, 1 = yes) */
    public static final String ACCEPTED_CATEGORY = "accepted";
    /** To be obtained from {@link #calculate(List)}: penalty points given for this problem */
    public static final String PENALTY_CATEGORY = "penalty";
    /** To be obtained from {@link #calculate(List)}: number of attempts */
    public static final String ATTEMPTS_CATEGORY = "attempts";
    /** To be obtained from {@link #calculate(List)}: time of this submit */
    public static final String TIME_CATEGORY = "time";
    
    /* documentation inherited from ProblemScoreCalculator */
    public CalculationResult calculate(List runs) {
        int attempts = 0;
        boolean accepted = false;
        int time = 0;
        // Runs are taken in list order. Only runs up to and including the first accepted one
        // count; everything after it is ignored.
        for (Iterator i = runs.iterator(); i.hasNext(); ) {
            Run run = (Run)i.next();
            if (run.isAccepted()) {
                if (!accepted) {
                    accepted = true;
                    time = (int)run.getTime();
                    attempts++;
                }
            } else if (!accepted) {
                // An unsolved problem still counts all its rejected runs, but its penalty and time
                // stay 0.
                attempts++;
            }
        }
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        result.setCategoryScore(ACCEPTED_CATEGORY, accepted ? 1 : 0);
        // The penalty is the whole minutes of the first accepted run plus 20 for each run before
        // it. For example, an accept at 3725000 ms on the third attempt gives 62 + 40 = 102.
        result.setCategoryScore(PENALTY_CATEGORY, accepted ? time / MILLIS_IN_MIN + PENALTY * (attempts - 1) : 0);
        result.setCategoryScore(ATTEMPTS_CATEGORY, attempts);
        // The time stays in milliseconds and is not converted to minutes.
        result.setCategoryScore(TIME_CATEGORY, time);
        return result;
    }

}
