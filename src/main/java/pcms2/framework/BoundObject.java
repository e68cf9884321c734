package pcms2.framework;

/**
 * Marker of the objects a component exports; their users are told when they stop.
 */
public interface BoundObject {
}
