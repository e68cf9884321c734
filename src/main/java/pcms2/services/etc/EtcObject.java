package pcms2.services.etc;

import java.rmi.RemoteException;

import pcms2.framework.config.Configuration;

/**
 * An object of the contest data.
 */
public interface EtcObject {

    /**
     * Returns the id of this object.
     */
    public String getId();

    /**
     * Returns the configuration the object was built from.
     */
    public Configuration getConfiguration();

    /**
     * Returns this same instance if the object has not changed, otherwise the new version of the
     * object (or null if it is gone).
     */
    public Object getUptodate() throws RemoteException;
}
