package pcms2.framework;

/**
 * Told when a component thread starts and ends; the throwable is null on a normal end.
 */
public interface ThreadStateListener {
	public void threadStarted(IThread t);

	public void threadFinished(IThread t, Throwable ex);
}
