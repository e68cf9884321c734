package pcms2.standings.generator.calc;

/**
 * Thrown when a calculation result is asked for a category it does not have.
 */
public class UnknownCategoryException extends RuntimeException {

    public UnknownCategoryException(String category) {
        super(category);
    }

}
