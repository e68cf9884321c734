/*
 * Builds Problem objects from parsed XML problem descriptions and lets configured expanders
 * rewrite their judging scripts. On activation the factory reads each uprf-expander entry, creates
 * the named class reflectively with that entry's alias map, and registers the one instance under
 * every use-for type the entry lists. Each ProblemUPRF then takes the single judging element and
 * passes every typed script through the expander registered for its type. It indexes the resulting
 * configurations by a URL made from the script type. Staleness and fingerprint come from the
 * source stream the problem was parsed from.
 */
package pcms2.etc.vfs.factories;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.etc.problem.UPRFExpander;
import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.EtcObject;
import pcms2.services.problem.JudgingScript;
import pcms2.services.problem.Problem;
import pcms2.services.vfs.VFP;

public class ProblemFactory extends AbstractEtcVFSXMLFactory {
    private static final String serviceName = "vfs.xml.problem";
    /**
     * The expander table is created and filled before the superclass is activated, because
     * initJudgingScripts reads it whenever a ProblemUPRF is built. A ConfigurationException from
     * initExpanders propagates, so super.activate() is then never reached.
     */
    protected void activate() throws ConfigurationException, IOException {
        expandersByScriptId=new HashMap();
        initExpanders();
        super.activate();
    }

    private static final String UPRF_EXPANDER_ELEMENT = "uprf-expander";
    private static final String EXPANDER_CLASS_ATTRIBUTE = "class";
    private static final String USE_FOR_ELEMENT = "use-for";
    private static final String USE_FOR_TYPE_ATTRIBUTE = "type";
    private static final String ALIAS_ELEMENT = "alias";
    private static final String ALIAS_LOCAL_ATTRIBUTE = "local";
    private static final String ALIAS_GLOBAL_ATTRIBUTE = "global";
    /**
     * Maps a script type string to the UPRFExpander instance that rewrites scripts of that type.
     * One instance can sit under many types, and when two expanders claim the same type, the one
     * listed later replaces the earlier one.
     */
    private Map expandersByScriptId;
    private void initExpanders() throws ConfigurationException {
        Configuration[] expcfgs=config.getChildrenByType(UPRF_EXPANDER_ELEMENT);
        for (int i=0;i<expcfgs.length;i++) {
            Configuration expcfg=expcfgs[i];
            String className=expcfg.getString(EXPANDER_CLASS_ATTRIBUTE);
            Configuration[] aliasesCfg=expcfg.getChildrenByType(ALIAS_ELEMENT);
            // Each alias maps a local name to a global one, and a repeated local name keeps the
            // last global value. This map object is the one handed to the expander constructor.
            Map aliases=new HashMap();
            for (int j=0;j<aliasesCfg.length;j++) {
                Configuration aliasCfg = aliasesCfg[j];
                aliases.put(aliasCfg.getString(ALIAS_LOCAL_ATTRIBUTE), aliasCfg.getString(ALIAS_GLOBAL_ATTRIBUTE));
            }
            UPRFExpander expander=null;
            // Every reflection failure is logged and rethrown as a ConfigurationException keyed by
            // the class name. One bad expander entry therefore stops the whole activation and
            // leaves later entries unread.
            try {
                // expanders are created through their (Map aliases) constructor
                Class clazz=Class.forName(className);
                // Because getConstructor matches exactly, a constructor declared with HashMap
                // instead of Map ends in NoSuchMethodException.
                Constructor constructor=clazz.getConstructor(new Class[]{Map.class});
                expander=(UPRFExpander)constructor.newInstance(new Object[]{aliases});
            } catch (ClassNotFoundException e) {
                log.error(message("expander.class.not.found", className));
                throw new ConfigurationException(message("expander.class.not.found", className));
            } catch (InstantiationException e) {
                log.error(message("expander.intantiation.failed", className));
                throw new ConfigurationException(message("expander.intantiation.failed", className));
            } catch (IllegalAccessException e) {
                log.error(message("expander.class.illegal.access", className));
                throw new ConfigurationException(message("expander.class.illegal.access", className));
            } catch (NoSuchMethodException e) {
                log.error(message("expander.class.no.constructor", className));
                throw new ConfigurationException(message("expander.class.no.constructor", className));
            } catch (InvocationTargetException e) {
                log.error(message("expander.class.constructor.exception", className));
                throw new ConfigurationException(message("expander.class.constructor.exception", className));
            }
            // An expander with no use-for children is still instantiated but is never selected for
            // any script.
            Configuration[] useforcfgs=expcfg.getChildrenByType(USE_FOR_ELEMENT);
            for (int j=0;j<useforcfgs.length;j++) {
                Configuration useforcfg = useforcfgs[j];
                String scriptId=useforcfg.getString(USE_FOR_TYPE_ATTRIBUTE);
                expandersByScriptId.put(scriptId, expander);
            }
        }
    }

    public Class getObjectsClass() {
        return Problem.class;
    }

    protected String getServiceName() {
        return serviceName;
    }

    /**
     * Returns null instead of throwing when the problem description is invalid; the error and its
     * cause are logged here.
     */
    protected EtcObject createObject(String id, Configuration cfg, ParsedStream sourceStream) {
        try {
            return new ProblemUPRF(id, cfg, sourceStream);
        } catch (ConfigurationException e) {
            log.error(message("cannot.create.problem"), e);
            return null;
        }
    }

    /**
     * Problem backed by one parsed description. Both lookups are fixed at construction:
     * availableJudgingScripts keeps the file order of the scripts, and judgingScriptsById maps
     * each script URL to its possibly expanded configuration.
     */
    public class ProblemUPRF extends AbstractEtcObjectImpl implements Problem, EtcObject {
        private static final String JUDGING_ELEMENT = "judging";
        private static final String SCRIPT_ELEMENT = "script";
        private static final String JUDGING_SCRIPT_ID_ATTRIBUTE_DEPRECATED = "id";
        private static final String JUDGING_SCRIPT_TYPE_ATTRIBUTE = "type";

        private final Map judgingScriptsById;
        private final URL[] availableJudgingScripts;
        private final VFP vfp;
        private final long version;

        public ProblemUPRF(String id, Configuration cfg, ParsedStream stream) throws ConfigurationException {
            super(id, cfg, stream);
            // The problem directory is the folder holding the parsed file, and the fingerprint is
            // that file's modification time when it was loaded.
            vfp = stream.getVFN().getVFP();
            version = stream.getLastModified();
            judgingScriptsById=new HashMap();
            // Expansion happens in initJudgingScripts, before the loop below. The types read next
            // therefore come from the expanded configurations.
            List judgingScripts = initJudgingScripts(id, cfg);
            // Sized to the scripts that survived filtering. i advances only after a URL is stored,
            // so on success it ends equal to the array length.
            availableJudgingScripts=new URL[judgingScripts.size()];
            int i=0;
            for (Iterator it = judgingScripts.iterator();it.hasNext();) {
                Configuration c = (Configuration)it.next();
                if (c.hasAttribute(JUDGING_SCRIPT_ID_ATTRIBUTE_DEPRECATED)) {
                    log.error(message("judging.script.id.attribute.is.deprecated", id));
                }
                // the "type" attribute wins, the deprecated "id" attribute is the fallback
                String jstype=c.getString(JUDGING_SCRIPT_TYPE_ATTRIBUTE, c.getString(JUDGING_SCRIPT_ID_ATTRIBUTE_DEPRECATED, null));
                if (jstype==null) {
                    log.error(message("judging.script.type.is.unknown", id, Integer.toString(i)));
                }
                try {
                    // The type must parse as a URL. A value with a known scheme is accepted, while
                    // a bare word with no protocol throws MalformedURLException, which is wrapped
                    // as a ConfigurationException and fails the whole problem.
                    availableJudgingScripts[i]=new URL(jstype);
                    // Two scripts with equal URLs both appear in the array, but the map keeps only
                    // the configuration of the later one.
                    judgingScriptsById.put(availableJudgingScripts[i], c);
                    i++;
                } catch (MalformedURLException e) {
                    throw new ConfigurationException(e);
                }
            }
        }

        private List initJudgingScripts(String id, Configuration cfg) throws ConfigurationException {
            // Exactly one judging element is required: none and several both throw, under the same
            // message key.
            Configuration[] jcfgs=cfg.getChildrenByType(JUDGING_ELEMENT);
            if (jcfgs.length!=1) throw new ConfigurationException(message("problem.has.more.than.one.judging.element"));
            Configuration judgingConfig=jcfgs[0];
            Configuration[] scriptConfigs=judgingConfig.getChildrenByType(SCRIPT_ELEMENT);
            List scripts=new LinkedList();
            for (int i=0;i<scriptConfigs.length;i++) {
                Configuration scriptConfig=scriptConfigs[i];
                // Uses the same type-then-id lookup as the constructor. Scripts with neither
                // attribute are logged with their position and dropped, so the returned list can
                // be shorter than scriptConfigs.
                String scriptId=scriptConfig.getString(JUDGING_SCRIPT_TYPE_ATTRIBUTE, scriptConfig.getString(JUDGING_SCRIPT_ID_ATTRIBUTE_DEPRECATED, null));
                if (scriptId!=null) {
                    UPRFExpander expander=(UPRFExpander)expandersByScriptId.get(scriptId);
                    if (expander!=null) {
                        // The expander receives the whole judging element as context and returns
                        // the configuration used from here on. Scripts whose type has no
                        // registered expander pass through unchanged.
                        scriptConfig=expander.expandJudgingScript(judgingConfig, scriptConfig);
                    }
                    scripts.add(scriptConfig);
                } else {
                    log.error(message("judging.script.type.is.unknown", id, Integer.toString(i)));
                }
            }
            return scripts;
        }

        public URL[] getAvailableJudgingScripts() {
            return availableJudgingScripts;
        }

        /**
         * An unknown URL raises IllegalArgumentException carrying the URL text. A known one gets a
         * fresh JudgingScript on every call, bound to this problem.
         */
        public JudgingScript getJudgingScript(URL id) {
            Configuration c=(Configuration)judgingScriptsById.get(id);
            if (c==null) throw new IllegalArgumentException(id.toString());
            return new JudgingScript(this, id, c);
        }

        public Configuration getConfiguration() {
            return null;
        }

        public VFP getDirectory() {
            return vfp;
        }

        public boolean isUptodate() {
            return stream.isUptodate();  
        }

        public long getFingerprint() {
            return version;
        }
    }
}
