package pcms2.services.scoring;

/**
 * Calculates the score of a session from the results of its problems.
 */
public interface SessionScoreCalculator
{
    CalculationResult calculate(CalculationResult[] problems);
}
