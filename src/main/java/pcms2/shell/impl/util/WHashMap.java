/*
 * Implements a Map over a HashMap whose non-null keys are wrapped in WReference, with a null key
 * stored as null. Only put registers a wrapper with the ReferenceQueue. processQueue drops entries
 * whose wrappers have been enqueued, and it runs before put, remove, clear and entry-set removal.
 * Iteration unwraps keys and skips wrappers whose referent reads as null, so size and isEmpty
 * count by iterating. The other Map operations come from AbstractMap through entrySet.
 */
package pcms2.shell.impl.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class WHashMap extends AbstractMap {

  /**
   * Pairs the unwrapped key with the backing entry, so setValue writes through to the HashMap.
   */
  private static class Entry implements Map.Entry {

    private Map.Entry entry;
    private Object key;

    Entry(Object key, Map.Entry entry) {
      this.key = key;
      this.entry = entry;
    }

    public Object getKey() {
      return key;
    }

    public Object getValue() {
      return entry.getValue();
    }

    public Object setValue(Object value) {
      return entry.setValue(value);
    }

    public boolean equals(Object object) {
      if (!(object instanceof Map.Entry))
        return false;
      Map.Entry entry = (Map.Entry) object;
      // Keys are compared by identity, not by equals.
      if (this.key != entry.getKey())
        return false;
      Object value1 = getValue();
      Object value2 = entry.getValue();
      return value1 == null ? value2 == null : value1.equals(value2);
    }

    public int hashCode() {
      Object value = getValue();
      return (key == null ? 0 : key.hashCode())
          ^ (value == null ? 0 : value.hashCode());
    }

  }

  private static class EntrySet extends AbstractSet {

    private final class WHashMapIterator implements Iterator {

      private final Iterator iterator;

      private Object next;
      private boolean has_next;

      public WHashMapIterator() {
        this.iterator = set.iterator();
        this.has_next = false;
      }

      /**
       * Looks ahead to the next live entry and caches it. Entries whose referent is already null
       * but not yet purged are skipped.
       */
      public boolean hasNext() {
        while (!has_next && iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          WReference ref = (WReference) entry.getKey();
          if (ref == null) {
            has_next = true;
            next = new Entry(null, entry);
            break;
          } else {
            Object key = ref.get();
            if (key != null) {
              has_next = true;
              next = new Entry(key, entry);
            }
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
        // Once hasNext has looked ahead, the backing iterator has moved past the returned entry,
        // so removing would delete the wrong one.
        if (has_next)
          throw new IllegalStateException();
        iterator.remove();
      }

    }

    final Set set;

    private final WHashMap owner;

    private EntrySet(WHashMap owner) {
      this.owner = owner;
      // A live view of the backing map's entries, so iterators see later puts and removals.
      this.set = this.owner.map.entrySet();
    }

    public Iterator iterator() {
      return new WHashMapIterator();
    }

    public boolean isEmpty() {
      return !iterator().hasNext();
    }

    /**
     * Costs a full iteration and excludes cleared keys that have not been purged yet.
     */
    public int size() {
      int result = 0;
      for (Iterator i = iterator(); i.hasNext();) {
        result++;
        i.next();
      }
      return result;
    }

    public boolean remove(Object object) {
      owner.processQueue();
      if (!(object instanceof Map.Entry))
        return false;
      Map.Entry entry = (Map.Entry) object;
      // Lookup wrappers are built without the queue; only put passes it.
      WReference key = entry.getKey() == null ? null
          : new WReference(entry.getKey());
      entry.getValue();
      Object map_value = owner.map.get(key);
      // A null map value is ambiguous, so containsKey decides. For example, with k mapped to null,
      // removing the entry (k, null) finds null, checks containsKey, and removes k.
      if (map_value == null ? entry.getValue() == null
          && owner.map.containsKey(key) : map_value.equals(entry.getValue())) {
        owner.map.remove(key);
        return true;
      }
      return false;
    }

  }

  private final Map map = new HashMap();
  private final ReferenceQueue queue;
  private final EntrySet entries = new EntrySet(this);

  public WHashMap() {
    this.queue = new ReferenceQueue();
  }

  private void processQueue() {
    for (Reference ref = queue.poll(); ref != null; ref = queue.poll()) {
      map.remove(ref);
    }
  }

  public void clear() {
    processQueue();
    map.clear();
  }

  /**
   * Lookups do not purge, so they may still find an entry whose wrapper is queued.
   */
  public boolean containsKey(Object key) {
    return key == null ? map.containsKey(null) : map
        .containsKey(new WReference(key));
  }

  public Set entrySet() {
    return entries;
  }

  public Object get(Object key) {
    return key == null ? map.get(null) : map.get(new WReference(key));
  }

  public boolean isEmpty() {
    return entrySet().isEmpty();
  }

  public Object put(Object key, Object value) {
    processQueue();
    return key == null ? map.put(null, value) : map.put(
        new WReference(key, queue), value);
  }

  public Object remove(Object key) {
    processQueue();
    return key == null ? map.remove(null) : map.remove(new WReference(
        key));
  }

  public int size() {
    return entrySet().size();
  }

}
