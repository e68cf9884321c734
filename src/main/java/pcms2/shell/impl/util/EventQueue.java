/*
 * Runs one named thread, started by the constructor, that pops events put from any thread off a
 * shared queue and hands each to the subclass's processEvent in arrival order.
 */
package pcms2.shell.impl.util;

import pcms2.framework.util.collections.Queue;

public abstract class EventQueue {

  public static class Event {

  }

  private final class Processor implements Runnable {

    public void run() {
      try {
        while (true) {
          Event event = (Event) queue.pop();
          // A false return ends the thread, and an InterruptedException from pop ends it too.
          if (!processEvent(event)) {
            break;
          }
        }
      } catch (InterruptedException e) {
      }
    }

  }

  private final Thread thread;
  private final Queue queue = new Queue();

  public EventQueue(String name) {
    this.thread = new Thread(null, new Processor(), name);
    this.thread.start();
  }

  public final void put(Event event) {
    queue.push(event);
  }

  protected abstract boolean processEvent(Event event);

  public void interrupt() {
    thread.interrupt();
  }

  public boolean hasUnprocessedEvents() {
    return !queue.isEmpty();
  }

}
