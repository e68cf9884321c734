package pcms2.services.etc;

import java.rmi.RemoteException;

import pcms2.framework.Service;

/**
 * Gives access to the contest data ("etc" objects). Every object is identified by its class and
 * a dot-separated id; lists are requested by an id prefix of the form "a.b.*".
 */
public interface EtcService extends Service {

    /**
     * Returns the object of the given class with the given id.
     * 
     * @throws NoSuchEtcObjectException if there is no such object
     */
    public EtcObject getObject(Class clazz, String id) throws RemoteException,
            NoSuchEtcObjectException;

    /**
     * Returns the object of the given class with the given id, or null if there is none.
     */
    public EtcObject getObjectForce(Class clazz, String id) throws RemoteException;

    /**
     * Returns the objects of the given class whose ids match the prefix ("a.b.*"). Never null.
     */
    public EtcObjectList getEtcList(Class clazz, String idPrefix) throws RemoteException;

    /**
     * Returns the ids of the objects of the given class whose ids match the prefix ("a.b.*").
     * Never null.
     */
    public String[] getEtcChildren(Class clazz, String idPrefix) throws RemoteException;
}
