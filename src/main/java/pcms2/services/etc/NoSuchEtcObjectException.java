package pcms2.services.etc;

/**
 * Thrown when a requested etc object does not exist.
 */
public class NoSuchEtcObjectException extends Exception {

    public NoSuchEtcObjectException(Class clazz, String id) {
        super("no " + (clazz == null ? "object" : clazz.getName()) + " with id `" + id + "`");
    }
}
