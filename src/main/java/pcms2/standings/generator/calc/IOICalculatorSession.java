package pcms2.standings.generator.calc;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionScoreCalculator;

/**
 * Calculates session score for IOI scoring.
 * The {@link pcms2.services.scoring.CalculationResult} given as a paramater to {@link #calculate(CalculationResult[])}
 * should contain categories ACCEPTED_CATEGORY and SCORE_CATEGORY.
 * This is exactly result of {@link IOICalculatorProblem#calculate(List)}.
 * The result contains category SCORE_CATEGORY with total score.
 * 
 */
public class IOICalculatorSession implements SessionScoreCalculator {
    
    /** This category of each result passed to {@link #calculate(CalculationResult[])}
     *  tells if the problem was solved.
     *  @see IOICalculatorProblem#ACCEPTED_CATEGORY
     */
    public static final String PROBLEM_ACCEPTED_CATEGORY = IOICalculatorProblem.ACCEPTED_CATEGORY;

    /** This category of each result passed to {@link #calculate(CalculationResult[])}
     * tells the score for concrete problem.
     * @see IOICalculatorProblem#SCORE_CATEGORY */
    public static final String PROBLEM_SCORE_CATEGORY = IOICalculatorProblem.SCORE_CATEGORY;

    /** To be obtained from {@link #calculate(CalculationResult[])}: total score of the session */
    public static final String SCORE_CATEGORY = "score";
    
    /* documentation inherited from SessionScoreCalculator */
    public CalculationResult calculate(CalculationResult[] problems) {
        int score = 0;
        for (int i = 0; i < problems.length; i++) {
            // Only accepted problems count; the score of a problem that is not accepted is
            // ignored.
            if (problems[i].getCategoryScore(PROBLEM_ACCEPTED_CATEGORY) != 0) {
                int problemScore = problems[i].getCategoryScore(PROBLEM_SCORE_CATEGORY);
                // Negative problem scores count as 0, so a problem can never lower the total. For
                // example, 30, -5 and 40 give 70.
                score += (problemScore < 0 ? 0 : problemScore);
            }
        }
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        // Only "score" is set; the other categories of this result read as 0.
        result.setCategoryScore(SCORE_CATEGORY, score);
        return result;
    }

}
