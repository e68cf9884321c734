package pcms2.etc.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pcms2.etc.EtcUtil;
import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.services.XMLConfigurationService;
import pcms2.services.etc.EtcFactoryService;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

/**
 * Base of the factories that build etc objects from XML files in the virtual file system, one
 * file per object.
 * <p>
 * The object with id "a.b.c" is described by the file "&lt;directory&gt;/a/b/c/&lt;kind&gt;.xml",
 * where kind is the service name without its "vfs.xml." prefix (contest, challenge, clock, ...).
 * Objects of different kinds may so share an id and a directory. The root element of the file is
 * converted to a Configuration and handed to {@link #createObject}.
 * <p>
 * Objects and lists are cached. After their live window (time-to-live, for a fresh listing
 * rescan-time) they are checked against the modification times of their files and directories,
 * and reloaded when these changed.
 * <p>
 * Configuration: directory (VFP, required), id-prefix (required, ends in "*"), service-name
 * (default {@link #getServiceName()}), time-to-live and rescan-time (default 1s).
 */
public abstract class AbstractEtcVFSXMLFactory extends BaseComponent implements EtcFactoryService {
    private static final String ID_PREFIX_ATTRIBUTE = "id-prefix";
    private static final String SERVICE_NAME_ATTRIBUTE = "service-name";
    private static final String DIRECTORY_ATTRIBUTE = "directory";
    private static final String TIME_TO_LIVE_ATTRIBUTE = "time-to-live";
    private static final String RESCAN_TIME_ATTRIBUTE = "rescan-time";
    private static final String SERVICE_NAME_PREFIX = "vfs.xml.";
    private static final String FILE_EXT = ".xml";
    private static final long DEFAULT_TIME_TO_LIVE = Duration.parseMillis("1s");

    private DocumentBuilder documentBuilder;
    private VFSService vfs;
    private XMLConfigurationService xml2config;
    private String idPrefix;
    private VFP directory;
    private String fileName;
    private long timeToLive;
    private long rescanTime;
    /** id -> EtcObject */
    private Map objects;
    /** id prefix -> EtcObjectListImpl */
    private Map lists;

    /**
     * Returns the class of the objects created by {@link #createObject}.
     */
    public abstract Class getObjectsClass();

    /**
     * Returns the default service name, "vfs.xml.&lt;kind&gt;"; the kind names the files read.
     */
    protected abstract String getServiceName();

    /**
     * Builds the object described by cfg, or returns null if the description is invalid.
     */
    protected abstract EtcObject createObject(String id, Configuration cfg, ParsedStream stream)
            throws RemoteException;

    /**
     * Reads the configuration and registers the factory. Nothing is loaded here: objects are
     * built on request only, because building them may need the EtcService.
     */
    protected void activate() throws IOException, ConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        try {
            documentBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            log.error(message("cannot.create.document.builder", e.getMessage()));
            context.restartByConfiguration();
            return;
        }
        objects = new HashMap();
        lists = new HashMap();
        idPrefix = config.getString(ID_PREFIX_ATTRIBUTE);
        if (!idPrefix.endsWith("*")) {
            throw new ConfigurationException(message("id.prefix.must.end.with.asterisk", idPrefix));
        }
        directory = new VFP(config.getString(DIRECTORY_ATTRIBUTE));
        timeToLive = config.getDuration(TIME_TO_LIVE_ATTRIBUTE, DEFAULT_TIME_TO_LIVE);
        rescanTime = config.getDuration(RESCAN_TIME_ATTRIBUTE, timeToLive);
        String kind = getServiceName();
        if (kind.startsWith(SERVICE_NAME_PREFIX)) kind = kind.substring(SERVICE_NAME_PREFIX.length());
        fileName = kind + FILE_EXT;
        vfs = (VFSService)lookupService(null, VFSService.class);
        xml2config = (XMLConfigurationService)lookupService(null, XMLConfigurationService.class);
        registerService(config.getString(SERVICE_NAME_ATTRIBUTE, getServiceName()), EtcFactoryService.class, this);
    }

    public String getIdPrefix() {
        return idPrefix;
    }

    /**
     * Returns the cached object if its file did not change, otherwise loads it again. A missing
     * file or an invalid description gives null.
     */
    public EtcObject getEtcObject(String id) throws RemoteException {
        Cached c;
        synchronized (objects) {
            c = (Cached)objects.get(id);
        }
        if (c != null && c.stream.isUptodate()) return c.object;
        return load(id);
    }

    /**
     * Returns the objects whose ids start with the prefix without its asterisk ("a.b.*" gives
     * "a.b.c", "a.b.c.d", ...).
     */
    public EtcObjectList getEtcObjectList(String idPrefix) throws RemoteException {
        EtcObjectListImpl l;
        synchronized (lists) {
            l = (EtcObjectListImpl)lists.get(idPrefix);
        }
        if (l != null && l.isUptodate()) return l;
        return loadList(idPrefix);
    }

    /**
     * Returns the ids of the objects that are direct children of the prefix ("a.b.*" gives
     * "a.b.c", but not "a.b.c.d").
     */
    public String[] getEtcChildren(String idPrefix) throws RemoteException {
        List ids = new ArrayList();
        String parentId = parentId(idPrefix);
        VFN[] vfns = vfs.listFiles(dirOf(parentId));
        for (int i = 0; i < vfns.length; i++) {
            String id = childId(parentId, vfns[i].getName());
            if (vfs.exists(fileOf(id))) ids.add(id);
        }
        return (String[])ids.toArray(new String[ids.size()]);
    }

    private EtcObject load(String id) throws RemoteException {
        synchronized (objects) {
            objects.remove(id);
        }
        VFN vfn = fileOf(id);
        // read before parsing, so a change made during the parse shows up later as a mismatch
        long lastModified = vfs.lastModified(vfn);
        if (lastModified == 0L && !vfs.exists(vfn)) return null;
        Document doc;
        InputStream is = null;
        synchronized (documentBuilder) {
            try {
                is = vfs.getInputStream(vfn);
                doc = documentBuilder.parse(is);
            } catch (SAXException e) {
                log.error(message("CannotParseStream", vfn, e.getMessage()));
                return null;
            } catch (IOException e) {
                log.error(message("CannotParseStream", vfn, e.getMessage()));
                return null;
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) { /* IGNORE */ }
            }
        }
        ParsedStream stream = new ParsedStream(vfn, doc, lastModified);
        Configuration cfg = xml2config.convert(doc.getDocumentElement(), vfn.toString());
        // no lock is held here: creating an object may ask the EtcService for other objects
        EtcObject object = createObject(id, cfg, stream);
        if (object == null) return null;
        synchronized (objects) {
            objects.put(id, new Cached(object, stream));
        }
        return object;
    }

    private EtcObjectListImpl loadList(String idPrefix) throws RemoteException {
        List found = new ArrayList();
        List dirs = new ArrayList();
        String parentId = parentId(idPrefix);
        collect(parentId, dirOf(parentId), found, dirs);
        EtcObjectListImpl l = new EtcObjectListImpl(idPrefix, found, dirs);
        synchronized (lists) {
            lists.put(idPrefix, l);
        }
        return l;
    }

    /**
     * Adds the objects found under the directory of parentId, at any depth, and the listings
     * made on the way.
     */
    private void collect(String parentId, VFP dir, List found, List dirs) throws RemoteException {
        long lastModified = vfs.lastModified(dir);
        VFN[] vfns = vfs.listFiles(dir);
        dirs.add(new ListedDir(dir, lastModified));
        for (int i = 0; i < vfns.length; i++) {
            String id = childId(parentId, vfns[i].getName());
            VFP sub = new VFP(dir, vfns[i].getName());
            if (vfs.exists(new VFN(sub, fileName))) {
                EtcObject object = getEtcObject(id);
                if (object != null) found.add(object);
            }
            // a plain file lists as an empty directory that never changes
            collect(id, sub, found, dirs);
        }
    }

    /** "a.b.*" gives "a.b", "*" gives "". */
    private static String parentId(String idPrefix) {
        String p = idPrefix.endsWith("*") ? idPrefix.substring(0, idPrefix.length() - 1) : idPrefix;
        return p.endsWith(".") ? p.substring(0, p.length() - 1) : p;
    }

    private static String childId(String parentId, String name) {
        return parentId.length() == 0 ? name : parentId + "." + name;
    }

    private VFP dirOf(String id) {
        VFP dir = directory;
        if (id.length() == 0) return dir;
        String[] parts = EtcUtil.splitId(id);
        for (int i = 0; i < parts.length; i++) {
            dir = new VFP(dir, parts[i]);
        }
        return dir;
    }

    private VFN fileOf(String id) {
        return new VFN(dirOf(id), fileName);
    }

    private static final class Cached {
        final EtcObject object;
        final ParsedStream stream;

        Cached(EtcObject object, ParsedStream stream) {
            this.object = object;
            this.stream = stream;
        }
    }

    /**
     * A snapshot of the objects under one prefix. It stays valid as long as the directories it
     * was built from and the files of its objects are unchanged.
     */
    private final class EtcObjectListImpl implements EtcObjectList {
        private final String idPrefix;
        private final EtcObject[] objects;
        private final List dirs;

        EtcObjectListImpl(String idPrefix, List objects, List dirs) {
            this.idPrefix = idPrefix;
            this.objects = (EtcObject[])objects.toArray(new EtcObject[objects.size()]);
            this.dirs = dirs;
        }

        boolean isUptodate() throws RemoteException {
            for (Iterator it = dirs.iterator(); it.hasNext();) {
                if (!((ListedDir)it.next()).isUptodate()) return false;
            }
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].getUptodate() != objects[i]) return false;
            }
            return true;
        }

        public Object getUptodate() throws RemoteException {
            if (isUptodate()) return this;
            return getEtcObjectList(idPrefix);
        }

        public EtcObject[] getObjects() {
            return objects;
        }
    }

    /**
     * A directory listed for a list; checked like a ParsedStream, against the directory's time.
     */
    private final class ListedDir {
        private final VFP vfp;
        private final long lastModified;
        private long liveUntil;

        ListedDir(VFP vfp, long lastModified) {
            this.vfp = vfp;
            this.lastModified = lastModified;
            this.liveUntil = System.currentTimeMillis() + rescanTime;
        }

        boolean isUptodate() {
            if (System.currentTimeMillis() < liveUntil) return true;
            long lm = vfs.lastModified(vfp);
            if (lm == lastModified) {
                liveUntil = System.currentTimeMillis() + timeToLive;
            }
            return lm == lastModified;
        }
    }

    /**
     * A parsed object file. Within its live window it counts as current without a look at the
     * file; after it, it is current while the file's modification time is unchanged.
     */
    protected final class ParsedStream {
        private final VFN vfn;
        private final Document doc;
        private final long lastModified;
        private long liveUntil;

        ParsedStream(VFN vfn, Document doc, long lastModified) {
            this.vfn = vfn;
            this.doc = doc;
            this.lastModified = lastModified;
            this.liveUntil = System.currentTimeMillis() + timeToLive;
        }

        public VFN getVFN() {
            return vfn;
        }

        public long getLastModified() {
            return lastModified;
        }

        public boolean isUptodate() {
            if (System.currentTimeMillis() < liveUntil) return true;
            long lm = vfs.lastModified(vfn);
            if (lm == lastModified) {
                liveUntil = System.currentTimeMillis() + timeToLive;
            }
            return lm == lastModified;
        }

        public String toString() {
            return "parsed `" + vfn + "`, last modified @`"
                    + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(lastModified)) + "`";
        }
    }

    /**
     * Base of the objects built by the factory. The object is current while its file is
     * unchanged; otherwise getUptodate gives the reloaded object, or null if it is gone.
     */
    protected abstract class AbstractEtcObjectImpl implements EtcObject {
        private final String id;
        private final Configuration cfg;
        protected final ParsedStream stream;

        public AbstractEtcObjectImpl(String id, Configuration cfg, ParsedStream stream) {
            this.id = id;
            this.cfg = cfg;
            this.stream = stream;
        }

        public String getId() {
            return id;
        }

        public Configuration getConfiguration() {
            return cfg;
        }

        public Object getUptodate() throws RemoteException {
            if (stream.isUptodate()) return this;
            return getEtcObject(id);
        }

        public String toString() {
            return id + " (" + stream + ")";
        }
    }
}
