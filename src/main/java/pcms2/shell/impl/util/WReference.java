package pcms2.shell.impl.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak reference usable as a hash key: the referent's hash is kept, so a cleared reference
 * can still be found and removed, and two references are equal when their live referents are.
 */
final class WReference extends WeakReference {
  private final int hash;

  WReference(Object referent) {
    super(referent);
    hash = referent.hashCode();
  }

  WReference(Object referent, ReferenceQueue queue) {
    super(referent, queue);
    hash = referent.hashCode();
  }

  public int hashCode() {
    return hash;
  }

  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof WReference))
      return false;
    Object referent = get();
    return referent != null && referent.equals(((WReference) o).get());
  }
}
