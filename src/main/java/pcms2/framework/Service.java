package pcms2.framework;

/**
 * Marker of the interfaces under which components register their services.
 */
public interface Service extends BoundObject {
}
