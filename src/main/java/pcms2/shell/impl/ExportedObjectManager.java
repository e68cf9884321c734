/*
 * Keeps a listener list for each exported BoundObject and groups the exported objects by an owning
 * context. stopObjects(context) detaches that context's objects and marks each one stopped. It
 * then queues one objectStopped callback per listener on an event queue, so listeners are called
 * from processEvent rather than from the thread that calls stopObjects. Once an object is stopped,
 * a listener added to it is queued for notification at once, and removals are ignored.
 */
package pcms2.shell.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pcms2.framework.BoundObject;
import pcms2.framework.ComponentContext;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.SignalledException;
import pcms2.shell.IExportedObjectManager;
import pcms2.shell.IFramework;
import pcms2.shell.impl.util.EventQueue;
import pcms2.shell.impl.util.WHashMap;
import pcms2.shell.impl.util.WHashSet;

/** Класс-обработчик слушателей для объектов компонента. */
public final class ExportedObjectManager extends AbstractPart implements IExportedObjectManager {
    /**
     * Maps each exported BoundObject to its ListenersList; the object stays here after its context
     * is stopped.
     */
    private final Map objects;
    /**
     * Maps a context to the set of objects exported under it; an entry is removed by stopObjects.
     */
    private final Map contexts_objects;
    /**
     * Each exception from a listener is caught, so it never leaves processEvent; exceptions other
     * than SignalledException are logged as fatal.
     */
    private final EventQueue event_queue = new EventQueue("ObjectManagerQueue") {
        protected boolean processEvent(EventQueue.Event queuedEvent)
        {
            NotifierEvent event = (NotifierEvent) queuedEvent;
            try {
                event.listener.objectStopped(event.object);
            } catch (Throwable e) {
                if (!(e instanceof SignalledException))
                    log.fatal("ObjectStateListenerThrownException", e);
            }
            return true;
        }
    };

    /**
     * Pairs one stopped object with one listener to be told about it.
     */
    static final class NotifierEvent extends EventQueue.Event {
        public final BoundObject object;
        public final ObjectStateListener listener;

        public NotifierEvent(BoundObject object, ObjectStateListener listener)
        {
            this.object = object;
            this.listener = listener;
        }
    }

    private void objectStoppedNotify(BoundObject object, ObjectStateListener listener) {
        event_queue.put(new NotifierEvent(object, listener));
    }

    public ExportedObjectManager(IFramework framework) {
        super(framework, "$OM");
        objects = new WHashMap();
        contexts_objects = new HashMap();
    }

    /**
     * Exporting the same object again keeps its existing listener list. The object is added to the
     * context's set, which is created on first use, so one object may belong to several contexts.
     */
    public void exportObject(Object context, BoundObject object) {
        synchronized(objects) {
            if (!objects.containsKey(object))
                objects.put(object, new ListenersList());
        }
        synchronized(contexts_objects) {
            Set set = (Set)contexts_objects.get(context);
            if (set == null) {
                set = new WHashSet();
                contexts_objects.put(context, set);
            }
            set.add(object);
        }
    }

    /**
     * A null listener and a non-BoundObject argument are ignored silently, but a BoundObject that
     * was never exported raises ObjectNotExportedException.
     */
    public void addObjectStateListener(Object object, ObjectStateListener listener) {
        if (listener == null)
            return;

        if (object instanceof BoundObject) {
            ListenersList listeners;
            synchronized(objects) {
                listeners = (ListenersList)objects.get(object);
            }
            if (null == listeners)
                throw new ComponentContext.ObjectNotExportedException(message("ObjectNotExported", object));

            listeners.addListener((BoundObject)object, listener);
        }
    }

    /**
     * Objects that were never exported are ignored, and the listener list removes only the first
     * entry equal to the listener.
     */
    public void removeObjectStateListener(Object object, ObjectStateListener listener) {
        if (listener == null)
            return;

        if (object instanceof BoundObject) {
            ListenersList listeners;
            synchronized(objects) {
                listeners = (ListenersList)objects.get(object);
            }
            if (null != listeners)
                listeners.removeListener(listener);
        }
    }

    /**
     * Unlike removeObjectStateListener, this removes every entry identical to the listener,
     * compared by reference rather than by equals.
     */
    public void removeObjectStateListenerAtAll(Object object, ObjectStateListener listener) {
        if (listener == null)
            return;

        if (object instanceof BoundObject) {
            ListenersList listeners;
            synchronized(objects) {
                listeners = (ListenersList)objects.get(object);
            }
            if (null != listeners)
                listeners.removeListenerAtAll(listener);
        }
    }

    /**
     * The context mapping is removed under the lock, so a second call for the same context finds
     * nothing. The set is then iterated while holding its own monitor.
     */
    public void stopObjects(Object context) {
        Set set;
        synchronized(contexts_objects) {
            set = (Set)contexts_objects.get(context);
            contexts_objects.remove(context);
        }
        if (set != null) {
            synchronized (set) {
                for (Iterator i = set.iterator(); i.hasNext(); ) {
                    BoundObject object = (BoundObject)i.next();
                    ListenersList listeners;
                    synchronized(objects) {
                        listeners = (ListenersList)objects.get(object);
                    }
                    if (listeners != null)
                        listeners.objectStopped(object);
                }
            }
        }
    }

    /**
     * A per-object listener list with a stopped flag that is set by objectStopped and never
     * cleared.
     */
    private final class ListenersList {
        private final List listeners;
        private boolean stopped;
        
        public ListenersList() {
            listeners = new LinkedList();
            stopped = false;
        }
        
        /**
         * Holding the list monitor keeps the check and the add atomic with respect to the
         * notification loop in objectStopped.
         */
        public void addListener(BoundObject object, ObjectStateListener listener) {
            synchronized(listeners) {
                if (stopped)
                    objectStoppedNotify(object, listener);
                else
                    listeners.add(listener);
            }
        }
        
        public void removeListener(ObjectStateListener listener) {
            synchronized(listeners) {
                if (!stopped)
                    listeners.remove(listener);
            }
        }
        
        public void removeListenerAtAll(ObjectStateListener listener) {
            synchronized(listeners) {
                if (!stopped)
                    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                        if (listener == i.next())
                            i.remove();
                    }
            }
        }

        /**
         * The listeners stay in the list after notification, and the order of notifications
         * follows the order in which listeners were added.
         */
        public void objectStopped(BoundObject object) {
            stopped = true;
            synchronized(listeners) {
                for (Iterator i = listeners.iterator(); i.hasNext(); )
                    objectStoppedNotify(object, (ObjectStateListener)i.next());
            }
        }
    }

    /**
     * Called from Framework.shutdown to interrupt the event queue.
     */
    public void shutdown() {
        event_queue.interrupt();
    }
}
