package pcms2.shell;

import pcms2.framework.IThread;
import pcms2.framework.ThreadStateListener;

/**
 * Threads are started on behalf of a named owner component, so waiting and listing are done per
 * component and per startup type, while cleanup_level decides at which cleanup events a thread is
 * handled.
 */
public interface IThreadManager {
  /**
   * Creates new IThread instance to control specified runnable.
   * @param runnable instance to be controlled.
   * @param name name to associate thread to.
   * @param owner component name that started this thread.
   * @param cleanup_level this parameter specifies cleanup mode: thread is to be
   * controlled at manual cleanup events, automatic startup or at shutdown.
   * @param custom_stopper custom IThread stopping routine.
   */
  IThread startThread(Runnable runnable, String name, String owner, int cleanup_level, String policy, ThreadStateListener custom_stopper);

  /**
   * Cleans up the active threads list.
   * Implementation should try to not to destroy alive threads;
   * threads that are known dead are removed. If system was not
   * able to stop and remove some of them, it should fire
   * ManagementEvents.THREAD_LEAK_THREAD event.
   */
  void waitThreads(String component, int startup_type);

  /** Returns array of threads. */
  IThread[] getComponentThreads(String component, int startup_type);
}
