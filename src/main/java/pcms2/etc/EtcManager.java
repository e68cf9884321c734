package pcms2.etc;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.services.etc.EtcFactoryService;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;

/**
 * The EtcService implementation, which dispatches requests to the connected
 * etc factories.
 * 
 * For every request (getObject{,Force,List}) there a few questions handled as
 * follows:
 * <ul>
 * <li>Are there factories registered for this class? If not return default
 * value ({@link #getEtcList(Class, String)} returns
 * {@link #FOREVER_EMPTY_LIST}, {@link #getEtcChildren(Class, String)} an empty
 * array, everything else {@code null}).
 * <li>Are there connected factories valid for the etc object identified by
 * id/idPrefix?
 * <ul>
 * <li>If yes. Ask these factories for the object or list; lists and children
 * of several factories are joined.
 * <li>If no. Again return default value (see above).
 * </ul>
 * </ul>
 */
public class EtcManager extends BaseComponent implements EtcService {

    private static final String FACTORY_ELEMENT = "use-factory";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String JOINED_LISTS_LIVE_FOR_ATTRIBUTE = "joined-lists-live-for";

    /**
     * The factories that are used.
     */
    private Map factories;

    private static final ForeverEmptyEtcObjectList FOREVER_EMPTY_LIST = new ForeverEmptyEtcObjectList();

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Construct a new EtcManager.
     */
    public EtcManager() {
        // empty
    }

    protected void activate() throws IOException, ConfigurationException {
        // A fresh map on every activation, so factories from an earlier activation are dropped.
        factories = new HashMap();
        // get config parameters
        liveFor = config.getDuration(JOINED_LISTS_LIVE_FOR_ATTRIBUTE,
                DEFAULT_LIVE_FOR);
        // locate factories and connect them
        Configuration[] fcfgs = config.getChildrenByType(FACTORY_ELEMENT);
        // Factories are connected in configuration order. That order decides which factory answers
        // first in getObjectForce, and which object is kept when joined lists share an id.
        for (int i = 0; i < fcfgs.length; i++) {
            Configuration fcfg = fcfgs[i];
            lookupFactory(fcfg);
        }
        // register me as the EtcService
        registerService(null,
                EtcService.class,
                this);
    }

    /**
     * Returns null, and logs a warning, if the class has no factories, the id is null, or no
     * matching factory has the id. The first non-null answer wins.
     */
    public EtcObject getObjectForce(Class clazz, String id)
            throws RemoteException {
        List l = (List)factories.get(clazz);
        if (l == null) {
            log
                    .warning(message("no.such.etc.object", clazz.getName(), id));
            return null; // class unknown or no factories -> object not present
        }
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Factory f = (Factory)it.next();
            // A factory with prefix "a.*" is compared as "a.", so it is asked for "a.b" but not
            // for "ab".
            if (id != null && id.startsWith(f.idPrefixNoAsterisk)) {
                EtcObject o = f.factory.getEtcObject(id);
                if (o != null) {
                    return o; // id found
                }
            }
        }
        log.warning(message("no.such.etc.object", clazz.getName(), id));
        return null; // id not found
    }

    public EtcObject getObject(Class clazz, String id) throws RemoteException,
            NoSuchEtcObjectException {
        EtcObject o = getObjectForce(clazz, id);
        if (o == null) {
            throw new NoSuchEtcObjectException(clazz, id);
        }
        return o;
    }

    public EtcObjectList getEtcList(Class clazz, String idPrefix)
            throws RemoteException {
        List l = (List)factories.get(clazz);
        // A null prefix gets the shared empty list, not an exception.
        if (l == null || idPrefix == null) {
            return FOREVER_EMPTY_LIST; // class unknown or no factories:
                                       // return an empty list
        }
        // ok, lets see what we found
        List lists = new LinkedList();
        EtcObjectList last = null;
        int count = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Factory f = (Factory)it.next();
            // The request matches a factory if it equals the factory prefix or starts with it
            // minus the asterisk. A request for "a.b.*" reaches factory "a.*", but a request for
            // "a.*" never reaches factory "a.b.*".
            if (idPrefix.equals(f.idPrefix)
                    || idPrefix.startsWith(f.idPrefixNoAsterisk)) {
                last = f.factory.getEtcObjectList(idPrefix);
                lists.add(last);
                count++;
            }
        }
        // A single list is handed back unwrapped, so it keeps its own getUptodate. Only two or
        // more lists are joined.
        if (count == 0) {
            return FOREVER_EMPTY_LIST; // no factory found
        } else if (count == 1) {
            return last; // ok
        } else {
            // worst case - joined lists
            return new JoinedEtcObjectList(clazz, idPrefix, lists);
        }
    }

    public String[] getEtcChildren(Class clazz, String idPrefix)
            throws RemoteException {
        List l = (List)factories.get(clazz);
        if (l == null || idPrefix == null) {
            return EMPTY_STRING_ARRAY; // class unknown or no factories: return
                                       // an empty list
        }
        // ok, lets see what we found
        List arrays = new LinkedList();
        String[] last = null;
        int count = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Factory f = (Factory)it.next();
            // Same matching rule as in getEtcList.
            if (idPrefix.equals(f.idPrefix)
                    || idPrefix.startsWith(f.idPrefixNoAsterisk)) {
                last = f.factory.getEtcChildren(idPrefix);
                arrays.add(last);
                count++;
            }
        }
        // A single factory's array is returned as given, unsorted and possibly with duplicates.
        // Only joined arrays are sorted and deduplicated.
        if (count == 0) {
            return EMPTY_STRING_ARRAY; // no factory found
        } else if (count == 1) {
            return last; // ok
        } else {
            // worst case
            return joinArrays(arrays);
        }
    }

    /**
     * Looks up the factory service named in the given configuration and
     * connects it to this manager.
     */
    private void lookupFactory(Configuration fdesc) {
        EtcFactoryService factory = (EtcFactoryService)lookupService(fdesc
                .get(NAME_ATTRIBUTE),
                EtcFactoryService.class);
        // The factory registers itself under its own objects class and id prefix.
        connect(factory.getObjectsClass(), factory.getIdPrefix(), factory);
    }

    // registers a factory for objects of the given class under the given
    // id prefix
    public void connect(Class clazz, String idPrefix, EtcFactoryService factory) {
        // The list for a class is created with its first factory. Later factories are appended,
        // keeping registration order.
        List l;
        synchronized (factories) {
            l = (List)factories.get(clazz);
        }
        if (l == null) {
            l = new LinkedList();
            factories.put(clazz, l);
        }
        log
                .info(message("connect.factory", factory.getClass()
                        .getName(), clazz.getName(), idPrefix));
        // tell the list
        l.add(new Factory(idPrefix, factory));
    }

    /**
     * For example, {"b","a"} and {"a","c"} join to {"a","b","c"}.
     */
    private static String[] joinArrays(List arrays) {
        // put all elements into a TreeSet (this sorts them and leaves out
        // duplicates)
        Set result = new TreeSet();
        Iterator it = arrays.iterator();
        while (it.hasNext()) {
            String[] elements = (String[])it.next();
            result.addAll(Arrays.asList(elements));
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    /**
     * A snapshot of several factory lists, taken when it is built. It counts as current for
     * liveFor milliseconds.
     */
    private final class JoinedEtcObjectList implements EtcObjectList {

        private final Class clazz;

        private final String idPrefix;

        private final List lists;

        private final long liveUntil;

        private final EtcObject[] objects;

        public JoinedEtcObjectList(Class clazz, String idPrefix, List lists) {
            this.clazz = clazz;
            this.idPrefix = idPrefix;

            liveUntil = System.currentTimeMillis() + liveFor;
            this.lists = lists;

            // the joining itself can be quite expensive, as we dont know
            // anything about duplicates
            Set ids = new HashSet();
            // first count the necessary elements
            int count = 0;

            // The first pass only counts distinct ids, so the result array can be sized exactly.
            Iterator it = lists.iterator();
            while (it.hasNext()) {
                EtcObjectList list = (EtcObjectList)it.next();
                EtcObject[] objs = list.getObjects();
                for (int i = 0; i < objs.length; i++) {
                    EtcObject obj = objs[i];
                    String id = obj.getId();
                    if (!ids.contains(id)) {
                        // we got a new one
                        ids.add(id);
                        count++;
                    }
                }
            }

            // now repeat the loop and copy all non-duplicates
            ids.clear();
            objects = new EtcObject[count];
            int index = 0;
            Iterator it2 = lists.iterator();
            while (it2.hasNext()) {
                EtcObjectList list = (EtcObjectList)it2.next();
                EtcObject[] objs = list.getObjects();
                for (int i = 0; i < objs.length; i++) {
                    EtcObject obj = objs[i];
                    String id = obj.getId();
                    if (!ids.contains(id)) {
                        // we got a new one
                        ids.add(id);
                        objects[index++] = obj;
                    }
                }
            }
        }

        /**
         * Makes no remote calls until liveUntil. liveUntil is never extended, so after it passes,
         * every call asks all underlying lists.
         */
        public Object getUptodate() throws RemoteException {
            if (System.currentTimeMillis() < liveUntil) {
                // we are up-to-date
                return this;
            }
            // now check each list for being uptodate (which might be expensive)
            Iterator it = lists.iterator();
            while (it.hasNext()) {
                EtcObjectList list = (EtcObjectList)it.next();
                // A list is current when getUptodate returns that same object. Any other answer
                // means it changed.
                if (list.getUptodate() != list) {
                    // in case there was an update, create a new joined list
                    return getEtcList(clazz, idPrefix);
                }
            }
            // ok, nothing changed, return me as being uptodate
            return this;
        }

        public EtcObject[] getObjects() {
            return objects;
        }
    }

    /**
     * Shared by all callers. It can be returned to everyone because it holds no elements and never
     * changes.
     */
    private static final class ForeverEmptyEtcObjectList implements
            EtcObjectList {

        EtcObject[] objects;

        public ForeverEmptyEtcObjectList() {
            this.objects = new EtcObject[0];
        }

        public Object getUptodate() throws RemoteException {
            // we stay this object forever, as it cannot change
            return this;
        }

        public EtcObject[] getObjects() {
            return objects;
        }
    }

    private static final class Factory {
        private final String idPrefix;
        private final String idPrefixNoAsterisk;
        private final EtcFactoryService factory;

        public Factory(String idPrefix, EtcFactoryService factory) {
            this.idPrefix = idPrefix;
            // The last character is dropped whatever it is, e.g. "a.b.*" becomes "a.b.". A null
            // prefix throws NullPointerException, and an empty one throws
            // StringIndexOutOfBoundsException.
            this.idPrefixNoAsterisk = idPrefix.substring(0, idPrefix.length()
                    - "*".length());
            this.factory = factory;
        }
    }

    /**
     * Used when the configuration has no joined-lists-live-for.
     */
    private static final long DEFAULT_LIVE_FOR = Duration.parseMillis("2s");

    private long liveFor;

}
