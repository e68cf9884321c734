/*
 * Implements a Set over a HashSet of WReference wrappers, storing null as itself. add registers
 * each wrapper with a ReferenceQueue, and add, remove and clear first purge enqueued wrappers.
 * Iteration unwraps elements and skips wrappers whose referent has already become null.
 */
package pcms2.shell.impl.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class WHashSet extends AbstractSet {

  private final class WHashSetIterator implements Iterator {

    private final Iterator iterator;

    private Object next;
    private boolean has_next;

    public WHashSetIterator() {
      this.iterator = set.iterator();
      this.has_next = false;
    }

    /**
     * Caches one element ahead. A null slot yields a null element, while a cleared wrapper is
     * passed over.
     */
    public boolean hasNext() {
      while (!has_next && iterator.hasNext()) {
        WReference ref = (WReference) iterator.next();
        if (ref == null) {
          has_next = true;
          next = null;
          break;
        } else if (ref.get() != null) {
          has_next = true;
          next = ref.get();
        }
      }
      return has_next;
    }

    public Object next() {
      if (!has_next && !hasNext())
        throw new NoSuchElementException();
      has_next = false;
      return next;
    }

    public void remove() {
      // hasNext may already have advanced the underlying iterator past the returned element, so
      // removal is refused in that state.
      if (has_next)
        throw new IllegalStateException();
      iterator.remove();
    }

  }

  private final Set set = new HashSet();
  private final ReferenceQueue queue = new ReferenceQueue();

  private void processQueue() {
    for (Reference ref = queue.poll(); ref != null; ref = queue.poll()) {
      set.remove(ref);
    }
  }

  public boolean add(Object object) {
    processQueue();
    if (object == null)
      return set.add(null);
    else
      return set.add(new WReference(object, queue));
  }

  public void clear() {
    processQueue();
    set.clear();
  }

  public boolean contains(Object object) {
    // Lookups wrap the element freshly and skip purging, so a queued but unpurged wrapper can
    // still be found.
    if (object == null)
      return set.contains(null);
    else
      return set.contains(new WReference(object));
  }

  /**
   * Reports empty when no live element remains, even if cleared wrappers still occupy the backing
   * set.
   */
  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  public Iterator iterator() {
    return new WHashSetIterator();
  }

  public boolean remove(Object object) {
    processQueue();
    if (object == null)
      return set.remove(null);
    else
      return set.remove(new WReference(object));
  }

  /**
   * Counting takes one full iteration and excludes cleared elements that have not been purged yet.
   */
  public int size() {
    int result = 0;
    for (Iterator i = iterator(); i.hasNext();) {
      result++;
      i.next();
    }
    return result;
  }

}
