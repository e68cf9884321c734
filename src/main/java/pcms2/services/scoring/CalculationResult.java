package pcms2.services.scoring;

/**
 * Result of a score calculation: a score for each named category.
 */
public interface CalculationResult
{
    int getCategoryScore(String category);

    String[] getCategories();
}
