package pcms2.framework;

import java.io.Serializable;

/** An anchor is a bound object identified by a random magic value.
 * Components create anchors through {@link BaseComponent#createAnchor()},
 * which exports the anchor in the component context. Two anchors are
 * equal when their magic values match.
 */
public class Anchor implements BoundObject,
		Serializable {
	/** Anchor hash value.
	 */
	private final int hash;
	
	/** Anchor magic random value.
	 */
	private final long magic;

	/** Creates an anchor with a new random magic value.
	 */
	public Anchor() {
		// Math.random() is below 1, so magic is never negative. Equality rests on this value
		// alone.
		magic = (long) (Math.random() * Long.MAX_VALUE);
		// The hash is cached because magic never changes. It agrees with equals, which compares
		// magic only.
		hash = new Long(magic).hashCode();
	}
	
	public boolean equals(Object o) {
		if ( !(o instanceof Anchor) ) {
			return false;
		}
		Anchor a = (Anchor) o;
		return (this.magic == a.magic);
	}

	public int hashCode() {
		return hash;
	}
}
