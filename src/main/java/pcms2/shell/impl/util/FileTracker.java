/*
 * Polls comma-separated lists of directories for files with a given extension and reports each
 * file's addition, change or removal to listeners. A Tracker thread, begun by start, rescans every
 * interval milliseconds and compares each file's last-modified time with known_files. It puts a
 * TrackerEvent on an EventQueue, and that queue's thread delivers the event to a snapshot of the
 * listeners. The scanning flag, read by hasUnprocessedEvents, lets callers tell when a scan and
 * its deliveries have finished. The queue thread starts with the object itself, before start is
 * called.
 */
package pcms2.shell.impl.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class FileTracker {

  public interface IListener {

    void fileAdded(String filename);

    void fileRemoved(String filename);

    void fileChanged(String filename);

  }

  private static final class Mask {

    private static final File[] NO_FILES = new File[0];

    private final FilenameFilter filter;
    private final File directory;

    public Mask(String directory, String extension) {
      this.directory = new File(directory);
      this.filter = new ExtensionFilenameFilter(extension);
    }

    public File[] listFiles() {
      File[] files = directory.listFiles(filter);
      // File.listFiles yields null for a missing path or an I/O error, so an absent directory just
      // contributes no files.
      return files == null ? NO_FILES : files;
    }

  }

  private static final class ExtensionFilenameFilter implements
      FilenameFilter {

    private final String extension;

    public ExtensionFilenameFilter(String extension) {
      // Both "java" and ".java" become ".java", so "A.java" matches but "Ajava" does not. Matching
      // is case-sensitive.
      this.extension = extension.startsWith(".") ? extension : "."
          + extension;
    }

    public boolean accept(File directory, String filename) {
      return filename.endsWith(extension);
    }

  }

  private interface IRegion {

    Set listFiles(Set files);

  }

  private static final class Region implements IRegion {

    private final Mask[] masks;

    /**
     * Each comma-separated directory is trimmed and gets its own mask with the same extension. For
     * example, "src, test" gives two masks, and an empty string gives none.
     */
    public Region(String region, String extension) {
      StringTokenizer tokenizer = new StringTokenizer(region, ",");
      this.masks = new Mask[tokenizer.countTokens()];
      for (int i = 0; i < masks.length; i++)
        masks[i] = new Mask(tokenizer.nextToken().trim(), extension);
    }

    /**
     * Adds into the caller's set so that several regions merge into one scan result. A file listed
     * twice collapses into one element.
     */
    public Set listFiles(Set files) {
      for (int i = 0; i < masks.length; i++)
        files.addAll(Arrays.asList(masks[i].listFiles()));
      return files;
    }

  }

  private static final class FileDescriptor {

    /**
     * time is the last-modified value seen at the previous scan. exist is the mark that checkFiles
     * sets for files found in the current scan.
     */
    public long time;
    public boolean exist;

  }

  private EventQueue queue = new EventQueue("FileTrackerQueue") {

    // Always returning true keeps the delivery thread alive until shutdown interrupts it.
    protected boolean processEvent(EventQueue.Event event) {
      notifyListeners((TrackerEvent) event);
      return true;
    }

    private void notifyListeners(TrackerEvent event) {
      // Delivery walks a copy, so another thread may add or remove a listener meanwhile.
      List copy;
      synchronized (listeners) {
        copy = new ArrayList(listeners);
      }
      for (Iterator i = copy.iterator(); i.hasNext();) {
        IListener listener = (IListener) i.next();
        switch (event.type) {
        case TrackerEvent.ADDED:
          listener.fileAdded(event.filename);
          break;
        case TrackerEvent.REMOVED:
          listener.fileRemoved(event.filename);
          break;
        case TrackerEvent.CHANGED:
          listener.fileChanged(event.filename);
          break;
        }
      }
    }

  };

  private static final class Tracker extends Thread {

    private final FileTracker owner;

    public Tracker(FileTracker owner) {
      super("FileTracker");
      this.owner = owner;
    }

    public void run() {
      try {
        while (true) {
          try {
            // Locks the Tracker itself, which is the same monitor hasUnprocessedEvents takes.
            synchronized (this) {
              owner.scanning = true;
            }
            checkFiles();
          } finally {
            synchronized (this) {
              owner.scanning = false;
            }
          }
          // interval is reread on each pass, so setInterval takes effect after the current sleep.
          // An interrupt that arrives during a scan surfaces at the next sleep and ends the loop.
          sleep(owner.interval);
        }
      } catch (InterruptedException e) {
      }
    }

    private void fireEvent(int type, File file) {
      // Paths are reported with forward slashes, so "dir\a.txt" arrives as "dir/a.txt".
      owner.queue.put(new TrackerEvent(type, file.getPath().replace(
          '\\', '/')));
    }

    private void checkFiles() {
      // Mark phase: every known file starts unmarked, and any file still unmarked after the scan
      // is swept out as removed.
      for (Iterator i = owner.known_files.values().iterator(); i
          .hasNext();)
        ((FileDescriptor) i.next()).exist = false;
      Set files = new HashSet();
      synchronized (owner.regions) {
        for (Iterator i = owner.regions.values().iterator(); i.hasNext();)
          files = ((IRegion) i.next()).listFiles(files);
      }
      for (Iterator i = files.iterator(); i.hasNext();) {
        File file = (File) i.next();
        // A directory whose name ends with the extension is listed by the filter but ignored here.
        if (file.isDirectory())
          continue;
        FileDescriptor desc = (FileDescriptor) owner.known_files
            .get(file);
        if (desc == null) {
          desc = new FileDescriptor();
          owner.known_files.put(file, desc);
          fireEvent(TrackerEvent.ADDED, file);
        } else if (desc.time < file.lastModified()) {
          fireEvent(TrackerEvent.CHANGED, file);
        }

        desc.exist = true;
        desc.time = file.lastModified();
      }
      for (Iterator i = owner.known_files.entrySet().iterator(); i
          .hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        if (!((FileDescriptor) entry.getValue()).exist) {
          // Removal goes through the iterator so the map can shrink during the walk.
          i.remove();
          fireEvent(TrackerEvent.REMOVED, (File) entry.getKey());
        }
      }
    }

  }

  private Tracker tracker;
  private long interval = 1000L;

  private Map regions = new HashMap();

  Set listeners = new HashSet();

  /**
   * Read and written only by the Tracker thread.
   */
  private Map known_files = new HashMap();

  private boolean scanning;

  public void setInterval(long interval) {
    this.interval = interval;
  }

  /**
   * Regions are keyed by their exact string, so adding the same string again replaces the earlier
   * region. The change is picked up at the next scan.
   */
  public void addTrackingRegion(String region, String extension) {
    Region r = new Region(region, extension);
    synchronized (regions) {
      regions.put(region, r);
    }
  }

  public void addListener(IListener listener) {
    if (listener == null)
      return;
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void removeListener(IListener listener) {
    if (listener == null)
      return;
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void start() {
    // Repeated calls do nothing while a tracker exists. Only shutdown clears it.
    if (tracker == null) {
      tracker = new Tracker(this);
      tracker.start();
    }
  }

  static final class TrackerEvent extends EventQueue.Event {

    public static final int ADDED = 1;
    public static final int REMOVED = 2;
    public static final int CHANGED = 3;
    public final int type;
    public final String filename;

    public TrackerEvent(int type, String filename) {
      this.type = type;
      this.filename = filename;
    }

  }

  public boolean hasUnprocessedEvents() {
    // Before start there is no scan to wait for, so only pending deliveries count.
    if (tracker == null)
      return queue.hasUnprocessedEvents();
    boolean scanning;
    synchronized (tracker) {
      scanning = this.scanning;
    }
    // The queue is read after the flag, so a scan that ends in between has already queued its
    // events.
    return scanning || queue.hasUnprocessedEvents();
  }

  public void shutdown() {
    // Both threads are interrupted: the scanner stops at its next sleep, and the delivery thread
    // stops at its next pop.
    if (tracker != null) {
      tracker.interrupt();
      tracker = null;
    }
    queue.interrupt();
  }

}
