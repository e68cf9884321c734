package pcms2.tools.compman.adapters;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pcms2.framework.BaseComponent;
import pcms2.services.shell.IShellStateListener;
import pcms2.services.shell.ShellAdapterService;
import pcms2.services.shell.ShellEvent;
import pcms2.services.shell.ShellManagementService;

/**
 * Fans shell state events out to per-client queues created by connect.
 */
public final class ShellAdapter extends BaseComponent implements ShellAdapterService, IShellStateListener {
  private ShellManagementService shell;
  private List connections;

  public void activate() {
    shell = (ShellManagementService)lookupService(null, ShellManagementService.class);
    // Created before registering, since an event may arrive as soon as the listener is added.
    connections = new LinkedList();
    shell.addShellStateListener(this);
    registerService(null, ShellAdapterService.class, this);
  }

  public IConnection connect() {
    Connection connection = new Connection();
    synchronized (connections) {
      connections.add(connection);
    }
    return connection;
  }

  /**
   * Each connection gets its own copy of every event, in arrival order.
   */
  public void stateChanged(ShellEvent event) {
    synchronized (connections) {
      for (Iterator i = connections.iterator(); i.hasNext(); ) {
        ((Connection)i.next()).addEvent(event);
      }
    }
  }

  private final class Connection implements IConnection {
    private LinkedList events;

    public Connection() {
      this.events = new LinkedList();
    }

    /**
     * Removes and returns the oldest queued event, or null when the queue is empty.
     */
    public ShellEvent peek() {
      LinkedList events = this.events;
      // a closed connection has no queue left
      if (events == null) {
        return null;
      }
      synchronized (events) {
        return events.isEmpty() ? null : (ShellEvent)events.removeFirst();
      }
    }

    public void addEvent(ShellEvent event) {
      // The field is read once so a concurrent close cannot turn it null between the check and the
      // lock.
      LinkedList events = this.events;
      // a closed connection no longer collects events
      if (events == null) {
        return;
      }
      synchronized (events) {
        events.addLast(event);
      }
    }

    /**
     * Later events are dropped and the connection leaves the adapter's list.
     */
    public void close() {
      events = null;
      synchronized (connections) {
        connections.remove(this);
      }
    }
  }
}
