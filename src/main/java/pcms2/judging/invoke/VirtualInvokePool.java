/*
 * Spreads virtual invocation requests over invoker slots, each bound to a local service or an RMI
 * name and running one request at a time. Slots start in a delayed list; a manager thread
 * periodically connects them and hands ready ones to a waiting request or the free list. A request
 * takes a free slot supporting all its executable ids, or joins a FIFO queue of waiters that pass
 * on released slots they cannot use. One monitor guards the lists and queue, and a request fails
 * with an IOException when no slot arrives in time.
 */
package pcms2.judging.invoke;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.NestingRuntimeException;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.invoke.VirtualInvokeService;

final public class VirtualInvokePool extends BaseComponent implements VirtualInvokeService {

  // CONSTANTS

  final private static String INVOKER_NAME_ATTRIBUTE               = "name";
  final private static String INVOKER_THREADS_ATTRIBUTE            = "threads";
  final private static String LOCAL_INVOKER_NODE                   = "local-invoker";
  final private static String REMOTE_INVOKER_NODE                  = "remote-invoker";
  final private static String EXECUTABLE_IDS_ATTRIBUTE             = "executable-ids";
  final private static String INVOKER_LOOKUP_INTERVAL_ATTRIBUTE    = "lookup-interval";
  final private static String NO_SUCH_INVOKER_INTERVAL_ATTRIBUTE   = "no-such-invoker-interval";

  // FIELDS

  final private                       Object      monitor         = new Object();
  /**
   * Connected idle slots; getInvoker takes from here, and traverseInvoker adds to it when no
   * waiter follows.
   */
  final private                  LinkedList       invokers        = new LinkedList();
  /**
   * Slots without a working connection; the InvokerManager moves them out once isReady succeeds.
   */
  final private                  LinkedList       delayedInvokers = new LinkedList();
  /**
   * Sentinel of the circular waiter queue; its invoker field is never set, and an entry inserted
   * just before it becomes the tail.
   */
  final private               QueueEntry          queue           = new QueueEntry();
  /**
   * Ids reported to callers of the pool; they come from configuration, not from the slots.
   */
  private                            String[]      executableIds;

  private                           IThread       invokerManager;
  /**
   * Pause between InvokerManager passes over the delayed slots.
   */
  private                             long        lookupInterval;
  /**
   * How long a request may wait for a matching slot, counted from its first attempt, before
   * failing.
   */
  private                             long        invokerLookupInterval;

  // CONFIGURABLE

  protected void configure() throws ConfigurationException {
    lookupInterval        = config.getDuration(INVOKER_LOOKUP_INTERVAL_ATTRIBUTE);
    invokerLookupInterval = config.getDuration(NO_SUCH_INVOKER_INTERVAL_ATTRIBUTE);
    // configure local invokers
    Configuration[] localInvoker = config.getChildrenByType(LOCAL_INVOKER_NODE);
    // Indexes continue across local and remote nodes, so every slot gets a distinct index for log
    // messages; e.g. a local node with 2 threads and then a remote node with 3 give indexes 0 to
    // 4.
    int invokers = 0;
    for (int i = 0; i < localInvoker.length; i++) {
      Configuration invoker = localInvoker[i];
      String name     = invoker.getString(INVOKER_NAME_ATTRIBUTE);
      int    threads  = invoker.getInt(INVOKER_THREADS_ATTRIBUTE);
      if (threads <= 0) throw new ConfigurationException(message("illegal.number.of.threads", invoker));
      // A thread count creates that many independent slots with the same name, so the named
      // service can receive that many requests at once.
      for (int j = 0; j < threads; j++) {
        delayedInvokers.add(new LocalInvoker(name, invokers++));
      }
    }
    // configure remote invokers
    Configuration[] remoteInvoker = config.getChildrenByType(REMOTE_INVOKER_NODE);
    for (int i = 0; i < remoteInvoker.length; i++) {
      Configuration invoker = remoteInvoker[i];
      String name     = invoker.getString(INVOKER_NAME_ATTRIBUTE);
      int    threads  = invoker.getInt(INVOKER_THREADS_ATTRIBUTE);
      if (threads <= 0) throw new ConfigurationException(message("illegal.number.of.threads", invoker));
      for (int j = 0; j < threads; j++) {
        // Constructing a remote slot checks its URL form, so a malformed name fails configuration
        // here.
        delayedInvokers.add(new RemoteInvoker(name, invokers++));
      }
    }
    // check for zero invokers
    if (delayedInvokers.isEmpty()) {
      throw new ConfigurationException(message("zero.invokers", config));
    }
    // configure executable ids
    String executableIds = config.getString(EXECUTABLE_IDS_ATTRIBUTE, "");
    // Ids are separated by commas or spaces and deduplicated through the set; an absent attribute
    // gives an empty array.
    StringTokenizer executableIdsTokenizer = new StringTokenizer(executableIds, ", ");
    Set executables = new HashSet();
    while (executableIdsTokenizer.hasMoreTokens()) executables.add(executableIdsTokenizer.nextToken());
    this.executableIds = (String[])executables.toArray(new String[executables.size()]);
  }

  // ACTIVATABLE
  
  protected void activate() throws IOException, ConfigurationException {
    // Every slot begins in delayedInvokers, so no request can be served until this thread has
    // connected some of them.
    invokerManager = startThread(new InvokerManager(), "InvokerManager");
    registerService(null, VirtualInvokeService.class, this);
  }

  protected void passivate() {
    if (invokerManager != null) { 
      invokerManager.interrupt();
      invokerManager.joinForce();
    }
  }
  
  // VIRTUAL INVOKE SERVICE

  public VirtualInvokeService.Result invoke(VirtualInvokeService.Request request) 
                     throws RemoteException, IOException, InterruptedException {
    // The deadline is measured from this first attempt, so retries after remote failures share one
    // waiting budget.
    long time = System.currentTimeMillis();
    for (;;) {
      Invoker invoker = null;
      try {
        invoker = getInvoker(request, time);
        if (invoker == null) continue; // try later
        // Locking the slot keeps the manager thread's isReady check and this request from using
        // the same connection at once; a slot that has lost its connection sends the request
        // around the loop again.
        synchronized (invoker) {
          if (!invoker.isReady()) continue; // try later
          return invoker.invoke(request);
        }
      } catch (RemoteException e) {
        // A remote failure is retried; Invoker.invoke has already dropped the slot's connection,
        // so the finally below moves the slot to the delayed list unless an immediate fresh lookup
        // succeeds.
        log.info(message("invoker.thrown.remote.exception", e.getMessage())); 
        log.debug(message("invoker.thrown.remote.exception", e.getMessage()), e); 
        // try later
      } finally {
        // Every slot taken is released, whether the call returned, threw or is retried.
        if (invoker != null) freeInvoker(invoker);
      }
    }
  }
  
  // IMPLEMENTATION HELPERS

  private Invoker getInvoker(VirtualInvokeService.Request request, long time) throws InterruptedException, IOException {
    // A free slot is usable only if it supports every task's executable id; the first match in
    // list order is taken.
    synchronized (monitor) {
      log.debug("Lookup free invoker...");
      Iterator iterator = invokers.iterator();
      while (iterator.hasNext()) {
        Invoker invoker = (Invoker)iterator.next();
        if (invoker.match(request))  {
          iterator.remove();
          return invoker;
        }
      }
      log.debug("Lookup free invoker... done");
      log.debug("Create entry");
      // The new entry is linked at the tail, just before the sentinel, so waiters are served
      // oldest first.
      QueueEntry entry = new QueueEntry(queue);
      try {
        for (;;) {
          try {
            log.debug("Wait on monitor...");
            // The remaining time is recomputed on each wake-up; e.g. with a 10000 ms interval and
            // 4000 ms already spent, the wait is at most 6000 ms, and at zero or below the request
            // fails with an IOException.
            long interval = time + invokerLookupInterval - System.currentTimeMillis();
            if (interval <= 0) throw new IOException(message("no.such.invoker"));
            monitor.wait(interval);
          } finally {
            // This finally runs however the wait ends, including the deadline IOException;
            // Thread.interrupted clears the flag as it tests it.
            if (Thread.interrupted()) {
              // A slot handed over just before the interrupt is passed on, so it is not lost.
              Invoker invoker = entry.invoker;
              entry.invoker = null;
              if (invoker != null) traverseInvoker(entry, invoker);
              throw new InterruptedException();
            }
            log.debug("Wait on entry... done");
            // The handed slot is cleared from the entry first, so a traverseInvoker waiting on
            // this entry can move on. If the slot fits it is returned, and this return also
            // replaces a deadline exception thrown above; otherwise it goes to the next waiter
            // behind this one.
            if (entry.invoker != null) {
              Invoker invoker = entry.invoker;
              entry.invoker = null;
              if (invoker.match(request)) return invoker;
              traverseInvoker(entry, invoker);
              // Wakes other waiters and any traverseInvoker waiting for this entry's slot field to
              // clear.
              monitor.notifyAll();
            }
          }
        }
      } finally {
        log.debug("Dispose entry");
        // The entry is unlinked on every exit, and notifyAll lets a traverseInvoker waiting on it
        // see the new successor.
        entry.remove();
        monitor.notifyAll();
      }
    }
  }

  private void freeInvoker(Invoker invoker) throws InterruptedException {
    // A released slot is offered first to the oldest waiter, starting from the sentinel.
    synchronized (monitor) { traverseInvoker(queue, invoker); }
  }
  
  /**
   * Hands a slot to the waiter right after entry, or to the delayed list if the slot is not ready.
   * If that waiter still holds an unexamined slot, this waits until it is cleared or the waiter
   * leaves; with no waiter after entry the slot becomes free. E.g. with waiter A needing x, waiter
   * B needing y and a freed slot supporting only y, A gets the slot, rejects it and passes it to
   * B, which returns it.
   */
  private void traverseInvoker(QueueEntry entry, Invoker invoker) throws InterruptedException {
    if (!invoker.isReady()) { delayedInvokers.add(invoker); return; }
    try {
      while (entry.next != queue) {
        if (entry.next.invoker == null) {
          entry.next.invoker = invoker;
          monitor.notifyAll();
          return;
        }
        monitor.wait();
      }
      // return to free invokers list
      invokers.add(invoker);
      // Clearing the local keeps the finally from adding the slot a second time.
      invoker = null;
    } finally {
      // If the wait is interrupted, the slot still lands in the free list instead of being lost.
      if (invoker != null) invokers.add(invoker);
    }
  }

  // VIRTUAL INVOKE SERVICE

  public String[] getSupportedExecutableIds() throws RemoteException {
    // The same configured array is returned on every call, not the union of what the slots report.
    return executableIds;
  }
  
  // ENTRY
  
  private static final class QueueEntry {
    
    // FIELDS
    
    private QueueEntry next;
    /**
     * next and prev link entries in a circular list; invoker holds a slot handed to this waiter
     * until the waiter examines it.
     */
    private QueueEntry prev;
    private Invoker invoker;
    
    // CONSTRUCTORS
    
    public QueueEntry() {
      // A lone entry points at itself, which is the empty queue the sentinel starts as.
      next = prev = this;
    }
    
    public QueueEntry(QueueEntry next) {
      // Inserts this entry just before next; with the sentinel as next, that places it at the
      // queue's tail.
      this.next = next;
      this.prev = next.prev;
      this.next.prev = this;
      this.prev.next = this;
    }

    // IMPLEMENTATION HELPERS
    
    public void remove() {
      // Unlinks the entry from its neighbours; its own links are left unchanged.
      next.prev = prev;
      prev.next = next;
    }
    
  }

  // INVOKERS
  
  abstract private class Invoker implements VirtualInvokeService {
    
    // FIELDS

    final private Set executableIds;
    
    protected final String name;
    protected final int index;
    
    /**
     * The connected service: null until a lookup succeeds, and null again after a remote failure.
     */
    protected VirtualInvokeService invoker;
    
    // CONSTRUCTOR
    
    public Invoker(String name, int index) {
      this.name = name;
      this.index = index;
      this.executableIds = new HashSet();
      this.invoker = null;
    }
    
    // IMPLEMENTATION
    
    public boolean isReady() {
      // Connects lazily: a lookup is attempted only when no connection is held, and the supported
      // ids are refreshed on each new connection; if fetching them fails remotely, the connection
      // is dropped and the slot stays not ready.
      if (invoker != null) return true;
      invoker = getInvoker();
      if (invoker != null) {
        // update executable ids
        try {
          String[] ids = getSupportedExecutableIds();
          executableIds.clear();
          for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            executableIds.add(id);
          }
        } catch (RemoteException e) {
          invoker = null;
        }
      }
      return invoker != null;
    }
    
    public String[] getSupportedExecutableIds() throws RemoteException {
      // Delegates to the connected service, so callers must first have seen isReady return true.
      return invoker.getSupportedExecutableIds();
    }
    
    public boolean match(VirtualInvokeService.Request request) {
      // A request with no tasks matches any slot; the ids come from the last successful isReady,
      // so a slot that has never connected matches only empty requests.
      VirtualInvokeService.Task[] tasks = request.getTasks();
      for (int i = 0; i < tasks.length; i++) {
        VirtualInvokeService.Task task = tasks[i];
        if (!executableIds.contains(task.getExecutable().getId())) {
          log.debug(task.getExecutable().getId() + " not found");
          return false;
        }
      }
      return true;
    }
    
    protected abstract VirtualInvokeService getInvoker(); 

    public VirtualInvokeService.Result invoke(VirtualInvokeService.Request request) 
                                     throws RemoteException, IOException, InterruptedException {
      try {
        log.info(message("virtual.invoke.request", new Integer(index)));
        log.debug(message("request.redirected", request));
        // On a RemoteException the connection is cleared before rethrowing, so the next isReady
        // performs a fresh lookup.
        VirtualInvokeService.Result result = invoker.invoke(request);
        log.debug(message("request.processes", request));
        return result;
      } catch (RemoteException e) {
        invoker = null;
        throw e;
      }
    }
    
  }

  private final class LocalInvoker extends Invoker {

    public LocalInvoker(String name, int index) {
      super(name, index);
    }
    
    protected VirtualInvokeService getInvoker() {
      log.info(message("lookup.local.invoker", name));
      return (VirtualInvokeService)lookupService(name, VirtualInvokeService.class);
    }
    
  }
  
  private final class RemoteInvoker extends Invoker {

    // CONSTRUCTORS
    
    public RemoteInvoker(String name, int index) throws ConfigurationException {
      super(name, index);
      // The lookup result is discarded: only a malformed URL fails configuration, while an unbound
      // name or an unreachable registry is ignored so the slot can connect later.
      try { Naming.lookup(name); }
      catch (MalformedURLException e) { throw new ConfigurationException(message("malformed.url", name)); }
      catch (Exception e) { /* ignore */ }
    }
    
    // IMPLEMENTATION HELPERS
    
    protected VirtualInvokeService getInvoker() {
      try {
        log.info(message("lookup.remote.invoker", name));
        // A malformed name becomes a runtime exception; an unbound name or a remote failure is
        // logged and yields null, which leaves the slot delayed.
        return (VirtualInvokeService)Naming.lookup(name);
      } catch (MalformedURLException e) { throw new NestingRuntimeException("MalformedURLException", e); }
        catch (NotBoundException    e) { log.info(message("invoker.not.bound", name)); }
        catch (RemoteException      e) { 
          log.info(message("invoker.lookup.error", name, e.getMessage())); 
          log.debug(message("invoker.lookup.error", name, e.getMessage()), e); 
        }
      return null;
    }
    
  }
  
  private final class InvokerManager implements Runnable {

    public void run() {
      try {
        for (;;) {
          log.debug("Allocating Monitor");
          // Each pass tries, under the monitor, to connect every delayed slot and hands ready ones
          // to waiters or the free list.
          synchronized (monitor) {
            log.debug("Monitor allocated");
            // Walks a copy: traverseInvoker may wait on the monitor, and meanwhile a request
            // thread may add a slot to delayedInvokers.
            Iterator iterator = new LinkedList(delayedInvokers).iterator();
            while (iterator.hasNext()) {
              Invoker invoker = (Invoker)iterator.next();
              // Locking the slot keeps this check from overlapping a request thread that uses the
              // same slot.
              synchronized (invoker) {
                if (invoker.isReady()) { 
                  delayedInvokers.remove(invoker);
                  traverseInvoker(queue, invoker);
                }
              }
            }
            // release monitor and wait
          }
          // The sleep happens after the monitor is released; an interrupt from passivate during
          // the sleep or a monitor wait ends the loop.
          Thread.sleep(lookupInterval);
        }
      } catch (InterruptedException e) {
        // normal termination
      }
    }
    
  }
  
}
