package pcms2.framework;

/**
 * Thrown by a component that notices its stop signal.
 */
public class SignalledException extends RuntimeException {
	public SignalledException() {
	}
}
