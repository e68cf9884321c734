/*
 * Looks up localized message strings for a class and formats them with MessageFormat. Each class
 * gets a resource bundle named after its outermost declaring class plus the Messages suffix,
 * loaded for the default locale. That bundle is chained with its superclasses' bundles so a
 * subclass key overrides an inherited one, and results are cached per class in a shared map.
 */
package pcms2.framework.util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

public class Localizer {
    
    public static final String RESOURCE_NAME_POSTFIX = "Messages";
    
    /**
     * Binds lookups to a fixed class instead of the runtime class, so callers that do not extend
     * Localizer still get that class's bundle.
     */
    private static class LocalizerInstance extends Localizer {
        private Class clazz;
        public LocalizerInstance(Class clazz) {
            this.clazz = clazz;
        }
        public ResourceBundle getResourceBundle () {
            return getResourceBundle(clazz);
        }
    }

    public static Localizer getLocalizer (Class clazz) {
        return new LocalizerInstance(clazz);
    }
    
    /**
     * A key found in no bundle of the chain comes back as the key in square brackets, e.g.
     * "[title]".
     */
    public String message (String key) {
        String msg = getResourceString(key);
        return null == msg ? '[' + key +']' : msg;
    }
    
    public String message (String key, Object arg0) {
        return message(key, new Object[]{ arg0 });
    }
    
    public String message (String key, Object arg0, Object arg1) {
        return message(key, new Object[]{ arg0, arg1 });
    }
    
    public String message (String key, Object arg0, Object arg1, Object arg2) {
        return message(key, new Object[]{ arg0, arg1, arg2 });
    }
    
    public String message (String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return message(key, new Object[]{ arg0, arg1, arg2, arg3 });
    }
    
    public String message (String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return message(key, new Object[]{ arg0, arg1, arg2, arg3, arg4 });
    }
    
    public String message (String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return message(key, new Object[]{ arg0, arg1, arg2, arg3, arg4, arg5 });
    }
    
    /**
     * A missing key gives the key followed by each argument, e.g. key "err" with args {1, "x"}
     * gives "[err, 1, x]". Otherwise the pattern is filled by MessageFormat, so placeholders are
     * {0}, {1} and so on.
     */
    public String message (String key, Object [] args) {
        String msg = getResourceString(key);
        if (null == msg) {
            StringBuffer sb = new StringBuffer();
            sb.append('[').append(key);
            for (int i=0; i<args.length; ++i)
                sb.append(", ").append(args[i]);
            sb.append(']');
            return new String(sb);
        }
        return MessageFormat.format(msg, args);
    }
    
    private String getResourceString(String key) {
        try {
            return getResourceBundle().getString(key);
        }
        catch (MissingResourceException e) {
            return null;
        }
    }
    
    public ResourceBundle getResourceBundle () {
        return getResourceBundle(getClass());
    }
    
    /**
     * Looks a key up in the class's own bundle first; when handleGetObject returns null,
     * ResourceBundle.getObject falls back to the parent field, which holds the superclass chain.
     */
    private static class ChainResourceBundle extends ResourceBundle {
        private ResourceBundle res; 
        private HashSet keys;
        
        public ChainResourceBundle (ResourceBundle parent, ResourceBundle res) {
            this.parent = parent;
            this.res = res;
        }

        public synchronized Enumeration getKeys () {
            if (keys == null) {
                keys = new HashSet();
                Enumeration e = parent.getKeys();
                while (e.hasMoreElements())
                    keys.add(e.nextElement());
                e = res.getKeys();
                while (e.hasMoreElements())
                    keys.add(e.nextElement());
            }
            return Collections.enumeration(keys);
        }

        protected Object handleGetObject (String key) {
            try {
                return res.getObject(key);
            }
            catch (MissingResourceException e) {
                return null;
            }
        }
    }
    
    private static final WeakHashMap resources = new WeakHashMap();
    private static final Enumeration EMPTY_ENUMERATION = new Enumeration() {
        public boolean hasMoreElements () {
            return false;
        }
        public Object nextElement () {
            return null;
        }
    };
    /**
     * Holds no keys, so getString on it throws MissingResourceException; its identity also marks
     * "no bundle" when deciding whether to chain.
     */
    private static final ResourceBundle EMPTY_RESOURCE = new ResourceBundle() {
        public Enumeration getKeys () {
            return EMPTY_ENUMERATION;
        }
        protected Object handleGetObject (String key) throws MissingResourceException {
            return null;
        }
    };

    static {
        resources.put(Object.class, EMPTY_RESOURCE);
    }

    /**
     * The whole lookup runs under the cache's lock, and the recursive superclass call re-enters
     * the same monitor. A cached entry is returned as is, so the locale read on a class's first
     * lookup stays in effect for it.
     */
    public static ResourceBundle getResourceBundle (Class clazz) {
        synchronized (resources) {
            ResourceBundle res = (ResourceBundle) resources.get(clazz);
            if (null != res)
                return res;
            ResourceBundle parent = getResourceBundle(clazz.getSuperclass());
            
            // Nested classes share their top-level class's bundle: for pcms2.a.Outer$Inner the
            // bundle name is pcms2.a.OuterMessages.
            Class outer_class = clazz;
            for (Class declaring; (declaring = outer_class.getDeclaringClass()) != null;)
                outer_class = declaring;
            try {
                ClassLoader loader = clazz.getClassLoader();
                String resource = outer_class.getName() + RESOURCE_NAME_POSTFIX;
                Locale locale = Locale.getDefault();
                // Classes without a class loader get the empty bundle instead of a lookup.
                res = loader == null ? EMPTY_RESOURCE : ResourceBundle.getBundle(resource, locale, loader);
            }
            catch (MissingResourceException e) {
                res = EMPTY_RESOURCE;
            }
    
            // With no inherited bundle the own bundle is used as is; with no own bundle the
            // inherited one is reused directly, and only when both exist is a chain wrapper built.
            if (EMPTY_RESOURCE != parent)
                res = EMPTY_RESOURCE == res ? parent : new ChainResourceBundle(parent, res);
            resources.put(clazz, res);
            return res;
        }
    }
}
