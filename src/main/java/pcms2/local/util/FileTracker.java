/*
 * Polls the virtual file system for the last-modified time of each watched file and calls that
 * file's listeners when the time differs from the one last seen. addListener and removeListener
 * keep a map from file name to a record holding a listener set and the last seen time. A
 * background thread checks every entry in one pass and then sleeps for the interval. The map is
 * the lock shared by the callers and the thread. activate must run before listeners are added, and
 * passivate stops the thread.
 */
package pcms2.local.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.services.local.VFTrackingService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFSService;

public class FileTracker extends BaseComponent implements VFTrackingService {
    private static final String INTERVAL_ATTRIBUTE = "interval";

    /**
     * Pause between polling passes, passed straight to Thread.sleep, so it is in milliseconds; the
     * "interval" attribute defaults to "2s".
     */
    private long interval;
    /**
     * Keys are VFN names and values are FileData records. Each read or write of the map, and of
     * any listener set inside it, happens while holding this map's own lock.
     */
    private Map files;
    private IThread trackerThread;
    private VFSService vfs;
    
    /**
     * The map and the VFS reference are set before the thread starts, so its first pass never sees
     * them as null. The service is registered last, so no caller can reach addListener before they
     * exist.
     */
    protected void activate() throws IOException, ConfigurationException {
        files = new HashMap();
        interval = config.getDuration(INTERVAL_ATTRIBUTE, Duration.parseMillis("2s"));
        vfs = (VFSService) lookupService(null, VFSService.class);
        trackerThread = context.startThread(new Tracker(), "tracker", null);
        registerService(null, VFTrackingService.class, this);
    }
    
    /**
     * Interrupting ends the loop. A sleeping thread returns from the InterruptedException handler,
     * and a running pass finishes before the while check sees the flag.
     */
    protected void passivate() {
        if (trackerThread != null) {
            trackerThread.interrupt();
            trackerThread.joinForce();
        }
    }

    public void addListener(VFN vfn, Listener listener) {
        log.debug("Adding listener to file \"" + vfn + "\" (" + listener + ")");
        synchronized (files) {
            FileData fd = (FileData) files.get(vfn);
            // The first listener for a file records the file's current time as the baseline. The
            // existing state then raises no event; only a later change does.
            if (fd == null) {
                fd = new FileData();
                fd.listeners = new HashSet();
                fd.lastModified = vfs.lastModified(vfn);
                files.put(vfn, fd);
            }
            // The set stores a listener once, so adding the same listener twice to one file still
            // gives one call per change, and one remove drops it.
            fd.listeners.add(listener);
        }
    }

    public void removeListener(VFN vfn, Listener listener) {
        log.debug("Removing listener from file \"" + vfn + "\" (" + listener + ")");
        synchronized (files) {
            FileData fd = (FileData) files.get(vfn);
            if (fd == null) return;
            fd.listeners.remove(listener);
            // Once the last listener is gone the file is no longer polled. Adding a listener again
            // takes a new baseline.
            if (fd.listeners.size() == 0) files.remove(vfn);
        }
    }

    
    private final class Tracker implements Runnable {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // The whole pass holds the lock on files, so addListener and removeListener wait
                // until it ends, and listeners run with the lock held. The pass walks copies, so a
                // listener may add or remove listeners from its callback.
                synchronized (files) {
                    Iterator it = new HashMap(files).entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry e = (Map.Entry) it.next();
                        VFN vfn = (VFN) e.getKey();
                        FileData d = (FileData) e.getValue();
                        long newLastModified;
                        // Any difference counts, not only a newer time. A stored 5000 followed by
                        // a read of 4000 still notifies and stores 4000.
                        if ((newLastModified = vfs.lastModified(vfn)) != d.lastModified) {
                            log.debug("File \"" + vfn + "\" changed");
                            // The new time is stored before listeners run, so a listener that
                            // throws does not cause the same change to be reported again on the
                            // next pass.
                            d.lastModified = newLastModified;
                            Iterator jt = new HashSet(d.listeners).iterator();
                            while (jt.hasNext()) {
                                Listener listener = (Listener) jt.next();
                                log.debug("Notifying " + listener);
                                // A RuntimeException from one listener is logged and the loop
                                // moves on. The other listeners are still called and the thread
                                // keeps running.
                                try {
                                    listener.fileChanged(vfn);
                                }
                                catch (RuntimeException ex) {
                                    log.error("Listener " + listener + " failed on file \"" + vfn + "\"", ex);
                                }
                            }
                        }
                    }
                }
                // The sleep happens outside the synchronized block, so addListener and
                // removeListener can take the lock between passes.
                try {
                    Thread.sleep(interval);
                }
                catch (InterruptedException e) { return; }
            }
        }
    }
    

    /**
     * Per-file state. It is only read or changed while holding the lock on files.
     */
    private static final class FileData {
        long lastModified;
        Set listeners;
    }
}
