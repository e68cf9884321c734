package pcms2.framework;

/**
 * A thread started for a component by ComponentContext.startThread.
 */
public interface IThread {
	public String getName();

	public void interrupt();

	/**
	 * Waits for the thread to end; an interrupt of the caller does not stop the wait
	 * and is restored afterwards.
	 */
	public void joinForce();
}
