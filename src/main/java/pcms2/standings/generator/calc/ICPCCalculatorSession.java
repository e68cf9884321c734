package pcms2.standings.generator.calc;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionScoreCalculator;

/**
 * Calculates session score for ICPC scoring.
 * The {@link pcms2.services.scoring.CalculationResult} given as a paramater to {@link #calculate(CalculationResult[])}
 * should contain category ACCEPTED_CATEGORY with values either 0 or something else 
 * and categories PENALTY_CATEGORY, TIME_CATEGORY
 * This is exactly result of {@link pcms2.standings.generator.calc.ICPCCalculatorProblem#calculate(List)}.
 * The result contains categories SOLVED_CATEGORY, PENALTY_CATEGORY and TIME_CATEGORY.
 * 
 */
public class ICPCCalculatorSession implements SessionScoreCalculator {
    
    /** This category of each result passed to {@link #calculate(CalculationResult[])}
     *  tells if the problem was solved.
     *  @see pcms2.standings.generator.calc.ICPCCalculatorProblem#ACCEPTED_CATEGORY
     */
    public static final String PROBLEM_ACCEPTED_CATEGORY = "accepted";
    /** This category of each result passed to {@link #calculate(CalculationResult[])}
     * tells penalty points for this problem.
     * @see pcms2.standings.generator.calc.ICPCCalculatorProblem#PENALTY_CATEGORY */
    public static final String PROBLEM_PENALTY_CATEGORY = "penalty";
    
    /** To be obtained from {@link #calculate(CalculationResult[])}: number of solved problems */
    public static final String SOLVED_CATEGORY = "solved";
    
    /** Sum of penalty points. */
    public static final String PENALTY_CATEGORY = "penalty";
    
    /** To be obtained from {@link #calculate(CalculationResult[])}: time of the last solved problem */
    public static final String TIME_CATEGORY = "time";
    
    /** This category of each result passed to {@link #calculate(CalculationResult[])} tells time of the submit. 
     *  @see pcms2.standings.generator.calc.ICPCCalculatorProblem#TIME_CATEGORY*/
    private static final String PROBLEM_TIME_CATEGORY = "time";
    
    
    /* documentation inherited from SessionScoreCalculator */
    public CalculationResult calculate(CalculationResult[] problems) {
        int solved = 0;
        int penalty = 0;
        int time = 0;
        for (int i = 0; i < problems.length; i++) {
            // Any nonzero value counts as solved. Each result must answer these names without
            // throwing, which CalculationResultImpl does not do for categories it never set.
            if (problems[i].getCategoryScore(PROBLEM_ACCEPTED_CATEGORY) != 0) {
                solved++;
                // Only solved problems add penalty, so rejected runs on unsolved problems cost
                // nothing.
                penalty += problems[i].getCategoryScore(PROBLEM_PENALTY_CATEGORY);
                int ptime = problems[i].getCategoryScore(PROBLEM_TIME_CATEGORY);
                // The session time is the latest accept time among solved problems, not a sum. It
                // is 0 when nothing is solved.
                if (time < ptime) {
                    time = ptime;
                }
            }
        }
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        result.setCategoryScore(SOLVED_CATEGORY, solved);
        result.setCategoryScore(PENALTY_CATEGORY, penalty);
        result.setCategoryScore(TIME_CATEGORY, time);
        return result;
    }

}
