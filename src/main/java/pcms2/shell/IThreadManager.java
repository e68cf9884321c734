package pcms2.shell;

import pcms2.framework.IThread;
import pcms2.framework.ThreadStateListener;

/**
 * Threads are started on behalf of a named owner component, so waiting and listing are done per
 * component and per incarnation.
 */
public interface IThreadManager {
  /**
   * Creates new IThread instance to control specified runnable.
   * @param runnable instance to be controlled.
   * @param component full name of the component that started this thread.
   * @param short_name short component name, used in the thread name.
   * @param incarnation incarnation number of the component.
   * @param name name to associate thread to.
   * @param listener called when the thread starts and finishes, may be null.
   */
  IThread startThread(Runnable runnable, String component, String short_name, int incarnation, String name, ThreadStateListener listener);

  /**
   * Cleans up the active threads list.
   * Implementation should try to not to destroy alive threads;
   * threads that are known dead are removed. If system was not
   * able to stop and remove some of them, it should fire
   * ManagementEvents.THREAD_LEAK_THREAD event.
   */
  void waitThreads(String component, int incarnation);

  /** Returns array of threads. */
  IThread[] getComponentThreads(String component, int incarnation);
}
