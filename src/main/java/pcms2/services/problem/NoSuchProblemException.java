package pcms2.services.problem;

/**
 * Thrown when a problem (or a script for it) cannot be found.
 */
public class NoSuchProblemException extends Exception {

    public NoSuchProblemException(String message) {
        super(message);
    }
}
