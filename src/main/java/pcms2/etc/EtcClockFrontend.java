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
                EtcService.class);
        // register me as the ClockService
        registerService(
                null,
                ClockService.class,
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
                Clock.class,
                clockId);
        if (clock == null) {
            throw new NoSuchClockException(clockId);
        }
        return clock;
    }
}
