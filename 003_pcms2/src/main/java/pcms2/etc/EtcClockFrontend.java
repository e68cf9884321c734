package pcms2.etc;

import java.rmi.RemoteException;

import pcms2.framework.BaseComponent;
import pcms2.services.etc.EtcService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;
import pcms2.services.site.NoSuchClockException;

/**
 * While the EtcService allows to access the objects, it does not provide typed
 * Objects. This component provides the {@link ClockService} and therefore will
 * provide clock interfaces for clocks available in etc.
 */
public class EtcClockFrontend extends BaseComponent implements ClockService {
    EtcService etc;

    public EtcClockFrontend() {
        // nothing
    }

    /**
     * Looks up the etc service and registers this component as the clock
     * service.
     */
    public void activate() {
        // Looked up before registering, so the clock service is never reachable while etc is still
        // unset.
        this.etc = (EtcService)lookupService(
                null,
                etcServiceClass == null ? (etcServiceClass = loadClass("pcms2.services.etc.EtcService")) : etcServiceClass);
        // register me as the ClockService
        registerService(
                null,
                clockServiceClass == null ? (clockServiceClass = loadClass("pcms2.services.site.ClockService")) : clockServiceClass,
                this);
    }

    /**
     * Returns the {@link Clock} object for the given clock-id.
     */
    public Clock getClock(String clockId) throws RemoteException,
            NoSuchClockException {
        // A null from getObjectForce, which EtcManager returns for an unknown class or id, is
        // turned into NoSuchClockException below.
        Clock clock = (Clock)etc.getObjectForce(
                clockClass == null ? (clockClass = loadClass("pcms2.services.site.Clock")) : clockClass,
                clockId);
        if (clock == null) {
            throw new NoSuchClockException(clockId);
        }
        return clock;
    }

    // for internal usage only

    static Class etcServiceClass;
    static Class clockServiceClass;
    static Class clockClass;

    /**
     * Resolves the class once and caches it in the static fields above. A missing class becomes
     * NoClassDefFoundError, an Error, so callers need no catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
