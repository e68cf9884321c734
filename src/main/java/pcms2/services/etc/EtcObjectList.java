package pcms2.services.etc;

import java.rmi.RemoteException;

/**
 * A snapshot of the etc objects under one id prefix.
 */
public interface EtcObjectList {

    /**
     * Returns this same instance if the list has not changed, otherwise the new list.
     */
    public Object getUptodate() throws RemoteException;

    /**
     * Returns the objects of this list.
     */
    public EtcObject[] getObjects();
}
