package pcms2.services.scoring;

import java.util.List;

/**
 * Calculates the score of one session on one problem from its runs (in time order).
 */
public interface ProblemScoreCalculator
{
    CalculationResult calculate(List runs);
}
