/*
 * Signals a missing clock, handing Clock.class and the id to its parent.
 */
package pcms2.services.site;

import pcms2.services.etc.NoSuchEtcObjectException;

public class NoSuchClockException extends NoSuchEtcObjectException {
    public NoSuchClockException(String clockId) {
        super(Clock.class, clockId);
    }
}
