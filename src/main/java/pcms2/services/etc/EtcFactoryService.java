package pcms2.services.etc;

import java.rmi.RemoteException;

import pcms2.framework.Service;

/**
 * A source of etc objects of one class under one id prefix, connected to the EtcService.
 */
public interface EtcFactoryService extends Service {

    /**
     * Returns the class of the objects this factory serves.
     */
    public Class getObjectsClass();

    /**
     * Returns the prefix ("a.b.*" or "*") of the ids this factory serves.
     */
    public String getIdPrefix();

    /**
     * Returns the object with the given id, or null if this factory does not have it.
     */
    public EtcObject getEtcObject(String id) throws RemoteException;

    /**
     * Returns the objects whose ids match the given prefix ("a.b.*").
     */
    public EtcObjectList getEtcObjectList(String idPrefix) throws RemoteException;

    /**
     * Returns the ids of the objects that match the given prefix ("a.b.*").
     */
    public String[] getEtcChildren(String idPrefix) throws RemoteException;
}
