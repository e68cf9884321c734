package pcms2.standings.generator.calc;

import java.util.List;
import java.util.ListIterator;

import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.ProblemScoreCalculator;

/**
 * Calculates problem score for IOI scoring. <br/>
 * After obtaining the result using {@link #calculate(List)}, one can get "accepted" category
 * (0 = not solved, 1=solved), "score" category and "time" category also used by
 * {@link pcms2.standings.generator.calc.IOICalculatorSession}.
 * 
 */
public class IOICalculatorProblem implements ProblemScoreCalculator {

    
    /** To be obtained from {@link #calculate(List)}: Is problem solved? (0 = not, 1 = yes) */
    public static final String ACCEPTED_CATEGORY = "accepted";
    /** To be obtained from {@link #calculate(List)}: Amount of points scored for this problem */
    public static final String SCORE_CATEGORY = "score";
    /** To be obtained from {@link #calculate(List)}: Time of this submit */
    public static final String TIME_CATEGORY = "time";
    
    /* documentation inherited from ProblemScoreCalculator */
    public CalculationResult calculate(List runs) {
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        // Runs are scanned from the end, so the last accepted run sets the score and time. This
        // holds even if an earlier accepted run scored higher.
        for (ListIterator it = runs.listIterator(runs.size()); it.hasPrevious();) {
            Run run = (Run)it.previous();
            if (run.isAccepted()) {
                result.setCategoryScore(ACCEPTED_CATEGORY, 1);
                result.setCategoryScore(SCORE_CATEGORY, run.getScore());
                result.setCategoryScore(TIME_CATEGORY, (int)run.getTime());
                return result;
            }
        }
        // With no accepted run, including an empty list, every category reads as 0.
        result.setCategoryScore(ACCEPTED_CATEGORY, 0);
        result.setCategoryScore(SCORE_CATEGORY, 0);
        result.setCategoryScore(TIME_CATEGORY, 0);
        return result;
    }

}
