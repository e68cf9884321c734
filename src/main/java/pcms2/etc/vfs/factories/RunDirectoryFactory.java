/*
 * Serves Run objects stored one per XML file in a single configured directory, and lists of those
 * runs selected by file-name prefix. A run is parsed on first request and cached by id. A list is
 * built from a cached directory listing and loads its runs through the same per-run cache. Each
 * cached object checks freshness against a file or directory modification time only after its time
 * window has passed, and it reloads itself through the factory when that time has changed.
 */
package pcms2.etc.vfs.factories;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
import pcms2.services.XMLConfigurationService;
import pcms2.services.etc.EtcFactoryService;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.run.Run;
import pcms2.services.run.Verdict;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

public class RunDirectoryFactory extends BaseComponent implements EtcFactoryService {
    /**
     * DocumentBuilder is not guaranteed to be thread-safe, so this single shared parser is used
     * only while holding its monitor.
     */
    private DocumentBuilder documentBuilder;

    private static final String ID_PREFIX_ATTRIBUTE="id-prefix";
    private static final String SERVICE_NAME_ATTRIBUTE="service-name";
    private static final String DIRECTORY_ATTRIBUTE ="directory";
    private static final String TIME_TO_LIVE_ATTRIBUTE="time-to-live";
    private static final String RESCAN_TIME_ATTRIBUTE = "rescan-time";
    protected void activate() throws IOException, ConfigurationException {
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        try {
            // Without a parser the component asks its context to restart by configuration and
            // returns before registering, so the service is never published.
            documentBuilder=dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            log.error(message("cannot.create.document.builder", e.getMessage()));
            context.restartByConfiguration();
            return;
        }
        runs=new HashMap();
        lists=new HashMap();
        listedDirectories=new HashMap();
        serviceName=config.getString(SERVICE_NAME_ATTRIBUTE);
        idPrefix=config.getString(ID_PREFIX_ATTRIBUTE);
        directory=new VFP(config.getString(DIRECTORY_ATTRIBUTE));
        // Both durations are added to System.currentTimeMillis, so they act as milliseconds.
        // time-to-live is the window for parsed files and for renewed listings, and rescan-time is
        // the first window of a new listing.
        timeToLive=config.getDuration(TIME_TO_LIVE_ATTRIBUTE);
        rescanTime=config.getDuration(RESCAN_TIME_ATTRIBUTE);
        vfs=(VFSService)lookupService(null, VFSService.class);
        xml2config=(XMLConfigurationService)lookupService(null, XMLConfigurationService.class);
        // Registration comes last, after every cache, setting and service reference it relies on
        // has been set.
        registerService(serviceName, EtcFactoryService.class, this);
    }

    public Class getObjectsClass() {
        return Run.class;
    }

    public String getIdPrefix() {
        return idPrefix;
    }

    /**
     * Checks the cache first and parses on a miss, then asks the result for its up-to-date form,
     * which reloads it if the file changed. Returns null when the file cannot be read, parsed or
     * converted.
     */
    public EtcObject getEtcObject(String id) throws RemoteException {
        EtcObject eo;
        synchronized (runs) {eo=(EtcObject)runs.get(id);}
        if (eo==null) {
            eo=(EtcObject)loadEtcObjectImpl(id);
        }
        if (eo==null) return null;
        return (EtcObject)eo.getUptodate();
    }

    /**
     * Follows the same pattern as getEtcObject, keyed by the exact prefix string, so each distinct
     * prefix gets its own cached list.
     */
    public EtcObjectList getEtcObjectList(String idPrefix) throws RemoteException {
        EtcObjectList eol;
        synchronized (lists) {eol=(EtcObjectList)lists.get(idPrefix);}
        if (eol==null) eol=loadListImpl(idPrefix);
        if (eol==null) return null;
        return (EtcObjectList)eol.getUptodate();
    }

    /**
     * Always returns an empty array, whatever the prefix.
     */
    public String[] getEtcChildren(String idPrefix) throws RemoteException {
        return new String[0];
    }

    /**
     * The whole load runs under the runs lock, so run loads are serialized. The old entry is
     * removed first, so a failed load leaves no entry and the next request tries again.
     */
    private Run loadEtcObjectImpl(String id) {
        synchronized (runs) {
            runs.remove(id);
            VFN vfn=new VFN(directory, id+FILE_EXT);
            // The time is read before the stream is opened. If the file changes while it is being
            // read, the recorded time is older, and the next freshness check triggers a reload.
            long lastModified = vfs.lastModified(vfn);
            InputStream is=null;
            Document doc=null;
            synchronized (documentBuilder) {
                try {
                    is=vfs.getInputStream(vfn);
                    doc=documentBuilder.parse(is);
                } catch (SAXException e) {
                    log.error(message("CannotParseStream", vfn, e.getMessage()));
                    return null;
                } catch (IOException e) {
                    log.error(message("CannotParseStream", vfn, e.getMessage()));
                    return null;
                } finally {
                    try {
                        if (is!=null) is.close();
                    } catch (IOException e) { /* IGNORE */ }
                }
            }
            // doc is non-null here, because both parse failures return early.
            ParsedStream pstream=new ParsedStream(vfn, doc, lastModified);
            Configuration config=xml2config.convert(doc.getDocumentElement(), vfn.toString());
            RunImpl run=null;
            try {
                run=new RunImpl(id, config, pstream);
            } catch (ConfigurationException e) {
                log.error(message("CannotCreateRun", id), e);
                return null;
            }
            runs.put(id,run);
            return run;
        }
    }

    /**
     * Holds the lists lock while loading each matching run through getEtcObject, which takes the
     * runs lock. On this path lists is always locked before runs.
     */
    private EtcObjectList loadListImpl(String idPrefix) throws RemoteException {
        // the prefix without its last character
        String idPrefixR=idPrefix.substring(0,idPrefix.length()-1);
        EtcObjectList eol;
        synchronized (lists) {
            lists.remove(idPrefix);
            // This local list shadows the runs cache field.
            List runs=new LinkedList();
            ListedDir listedDir=getListedDir(directory);
            VFN[] vfns=listedDir.getVFNs();
            for (int i=0;i<vfns.length;i++) {
                VFN vfn=vfns[i];
                String id=vfn.getName();
                // Only .xml files count. The run id is the name without the extension, but the
                // prefix test uses the full file name: with idPrefix "r.", file "r15.xml" gives id
                // "r15" and matches because it starts with "r".
                if (id.endsWith(FILE_EXT)) {
                    id=id.substring(0,id.length()-FILE_EXT.length());
                    if (vfn.getName().startsWith(idPrefixR)) {
                        Run run=(Run)getEtcObject(id);
                        // Runs that fail to load are skipped, so the list can hold fewer runs than
                        // there are matching files.
                        if (run!=null) runs.add(run);
                    }
                }
            }
            eol=new EtcObjectListImpl(idPrefix, runs, listedDir);
            lists.put(idPrefix,eol);
        }
        return eol;
    }

    private static final String FILE_EXT = ".xml";

    private String idPrefix;
    private String serviceName;
    private VFP directory;
    private long timeToLive;
    private long rescanTime;

    /**
     * Snapshot of the matching runs taken at build time. Only the directory listing is checked for
     * freshness, not the runs inside it.
     */
    private class EtcObjectListImpl implements EtcObjectList {
        private final String idPrefix;
        private final EtcObject[] objects;
        private final ListedDir listedDir;

        public EtcObjectListImpl(String idPrefix, Collection c, ListedDir listedDir) {
            this.idPrefix=idPrefix;
            this.objects=(EtcObject[])c.toArray(new EtcObject[c.size()]);
            this.listedDir=listedDir;
        }

        /**
         * When the listing is stale, the list is rebuilt and fetched again through
         * getEtcObjectList, so the caller receives the rebuilt list instead of this one.
         */
        public Object getUptodate() throws RemoteException {
            if (listedDir.isUptodate()) return this;
            loadListImpl(idPrefix);
            return getEtcObjectList(idPrefix);
        }

        public EtcObject[] getObjects() {
            return objects;
        }
    }

    /**
     * Cached result of listing one directory, together with the directory time read just before
     * the listing.
     */
    private class ListedDir {
        private long lastModified;
        private long liveUntil;
        private VFP vfp;
        private VFN[] vfns;

        public ListedDir(VFP vfp, long lastModified, VFN[] vfns) {
            this.vfp = vfp;
            this.lastModified = lastModified;
            // A new listing is trusted for rescan-time without touching the file system; each
            // later confirmation extends that trust by time-to-live instead.
            this.liveUntil = System.currentTimeMillis() + rescanTime;
            this.vfns = vfns;
        }

        /**
         * No file-system call is made inside the window; after it, the current directory time is
         * compared with the recorded one, and a match renews the window. With rescan-time 1000 and
         * time-to-live 5000, a listing made at t=0 that is checked unchanged at t=1200 is trusted
         * until about t=6200.
         */
        public boolean isUptodate() {
            long time=System.currentTimeMillis();
            if (time<liveUntil){
                return true;
            }
            long lm=vfs.lastModified(vfp);
            if (lm==lastModified) {
                liveUntil=System.currentTimeMillis()+timeToLive;
            }
            return lm==lastModified;
        }

        public VFN[] getVFNs() {
            return vfns;
        }

        public String toString() {
            return "listed `"
                    +vfp.toString()
                    +"`, last modified @`"+new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(lastModified))+"`";
        }
    }

    /**
     * A parsed run file with the time read before parsing. Its freshness check works like
     * ListedDir's, except that the first window and every renewed window both use time-to-live.
     */
    private class ParsedStream  {
        public Document doc;
        private long lastModified;
        private long liveUntil;
        private VFN vfn;

        public ParsedStream(VFN vfn, Document doc, long lastModified) {
            this.vfn = vfn;
            this.doc = doc;
            this.lastModified = lastModified;
            this.liveUntil = System.currentTimeMillis() + timeToLive;
        }

        public boolean isUptodate() {
            long time=System.currentTimeMillis();
            if (time<liveUntil){
                return true;
            }
            long lm=vfs.lastModified(vfn);
            if (lm==lastModified) {
                liveUntil=System.currentTimeMillis()+timeToLive;
            }
            return lm==lastModified;
        }

        public String toString() {
            return "parsed `"
                    +vfn.toString()
                    +"`, last modified @`"+new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(lastModified))+"`";
        }
    }

    /**
     * Caches keyed as follows: listedDirectories by directory, runs by id, lists by id prefix.
     * Each one is accessed only while holding its own monitor.
     */
    private Map listedDirectories;
    private XMLConfigurationService xml2config;
    private VFSService vfs;
    private Map runs;
    private Map lists;

    /**
     * Holds the attributes of one run file, read once at construction; freshness is delegated to
     * its ParsedStream.
     */
    private class RunImpl implements Run, EtcObject {

        public static final String SESSION_ATTRIBUTE="session-id";
        public static final String PROBLEM_ATTRIBUTE="problem-id";
        public static final String OUTCOME_ATTRIBUTE="outcome";
        public static final String ACCEPTED_ATTRIBUTE="accepted";
        public static final String TEST_NO_ATTRIBUTE="test-no";
        public static final String SCORE_ATTRIBUTE="score";
        public static final String COMMENT_ATTRIBUTE="comment";
        public static final String TIME_ATTRIBUTE="time";
        public static final String ATTEMPT_ATTRIBUTE="attempt";
        public static final String LANGUAGE_ATTRIBUTE="language-id";
        public static final String IS_ACCEPTED="yes";
        public static final String NOT_ACCEPTED="no";

        private String id;
        private Configuration cfg;
        protected ParsedStream stream;
        private final String comment;
        private Outcome outcome;
        private final boolean accepted;
        private final String sessionId;
        private final int score;
        private final String problemId;
        private final String languageId;
        private final long time;
        private final int attempt;
        private final int testNo;

        public RunImpl(String id, Configuration cfg, ParsedStream stream) throws ConfigurationException {
            this.id=id;
            this.cfg=cfg;
            this.stream=stream;
            sessionId=cfg.getString(SESSION_ATTRIBUTE);
            problemId=cfg.getString(PROBLEM_ATTRIBUTE);
            // An absent accepted attribute means accepted. When it is present, only the exact
            // string "yes" counts, so "no", "YES" or an empty value all give false.
            if (cfg.hasAttribute(ACCEPTED_ATTRIBUTE)) {
                accepted=cfg.getString(ACCEPTED_ATTRIBUTE, NOT_ACCEPTED).equals(IS_ACCEPTED);
            } else {
                accepted=true;
            }
            // An explicit outcome wins; otherwise it follows acceptance. A run with neither
            // attribute becomes ACCEPTED, and one with accepted="no" and no outcome becomes
            // UNDEFINED.
            if (cfg.hasAttribute(OUTCOME_ATTRIBUTE)) {
                outcome = Outcome.parse(cfg.getString(OUTCOME_ATTRIBUTE));
            } else if (accepted) {
                outcome = Outcome.ACCEPTED;
            } else {
                outcome = Outcome.UNDEFINED;
            }
            // Missing numeric attributes default to 0, and the int casts keep only the low 32 bits
            // of longer values.
            testNo=(int)cfg.getLong(TEST_NO_ATTRIBUTE, 0L);
            languageId=cfg.getString(LANGUAGE_ATTRIBUTE, "");
            time=cfg.getDuration(TIME_ATTRIBUTE, 0L);
            attempt=(int)cfg.getLong(ATTEMPT_ATTRIBUTE, 0L);
            score=(int)cfg.getLong(SCORE_ATTRIBUTE, 0L);
            comment=cfg.getString(COMMENT_ATTRIBUTE,"");
        }

        public String getJobId() {
            return null;  
        }

        public String getId() {
            return id;
        }

        public Configuration getConfiguration() {
            return cfg;
        }

        /**
         * A stale file triggers a reload and a new cache lookup, so the caller receives a new
         * RunImpl instead of this one. The result is null if the file no longer loads.
         */
        public Object getUptodate() throws RemoteException {
            if (stream.isUptodate()) return this;
            loadEtcObjectImpl(id);
            return getEtcObject(id);
        }

        public String getComment() {
            return comment;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getSessionId() {
            return sessionId;
        }

        public int getScore() {
            return score;
        }

        public String getProblemId() {
            return problemId;
        }

        public String getLanguageId() {
            return languageId;
        }

        public long getTime() {
            return time;
        }

        public int getAttempt() {
            return attempt;
        }

        public Verdict[] getTestVerdicts() {
            return null;  
        }

        public int getTestNo() {
            return testNo;
        }

        public String getSourceSite() {
            return null;  
        }
    }

    /**
     * Reuses the cached listing while it is fresh; otherwise it rescans and replaces it. The check
     * and the rescan share one lock, so concurrent callers wait for a single rescan instead of
     * each scanning.
     */
    public ListedDir getListedDir(VFP directory) {
        synchronized (listedDirectories) {
            ListedDir listedDir=(ListedDir)listedDirectories.get(directory);
            if (listedDir==null || !listedDir.isUptodate()) {
                log.debug("Scanning \""+directory+"\"");
                // The time is read before the listing, so a file added in between makes the
                // listing look stale rather than up to date.
                long lastModified=vfs.lastModified(directory);
                VFN[] vfns=vfs.listFiles(directory);
                listedDir=new ListedDir(directory, lastModified, vfns);
                listedDirectories.put(directory, listedDir);
            }
            return listedDir;
        }
    }
}
