package pcms2.framework.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import pcms2.framework.SignalledException;
import pcms2.framework.util.Duration;
import pcms2.framework.util.Localizer;
import pcms2.framework.util.Template;

/** Convenience implementation of attributes based on an attributes map.
 */
public abstract class AbstractAttributes extends Localizer implements Attributes {
	
	/** Public immutable string value to avoid literals.
	 */
	public static final String BOOLEAN_TRUE = "true";

	/** Public immutable string value to avoid literals.
	 */
	public static final String BOOLEAN_FALSE = "false";
	
	/** Attributes listeners.
	 */
	private Listener listed_listeners;
	
	/** Constructor left clean.
	 */
	public AbstractAttributes() {
	}

	/** Return this instance by default.
	 */
	public Object getUptodate()
	throws RemoteException {
		return this;
	}

	/** Return null by default. Implementations that resolve URLs
	 * should override this method.
	 */
	public URL getBaseURL(String key) {
		return null;
	}
	
	/** Get attributes in map.
	 */
	public abstract Map getAttributesMap();

	/** Return attributes names as a collection.
	 */
	public Collection getAttributeNamesCollection() {
		return getAttributesMap().keySet();
	}
	
	/** Get attributes names as an array.
	 */
	public String[] getAttributeNames() {
		Collection col = getAttributeNamesCollection();
		return (String[]) col.toArray(new String[col.size()]);
	}
	
	/** Type of the configuration.
	 *
	 * @return Marked type of configuration.
	 */
	public String getType() {
		return get(TYPE);
	}

	/** ID of the configuration.
	 *
	 * @return Marked ID of configuration.
	 */
	public String getId() {
		return get(ID);
	}

	/** Generic attribute get method. Null is returned on
	 * not-set keys.
	 */
	public String get(String name) {
		// A value in the map that is not a String throws ClassCastException.
		return (String) getAttributesMap().get(name);
	}

	/** Check if an attribute has been set.
	 */
	public boolean hasAttribute(String name) {
		return getAttributesMap().containsKey(name);
	}
	
	/** Attribute String value get with defaults.
	 */
	public String getString(String key, String def) {
		String val = get(key);
		return val == null ? def : val;
	}

	/** Attribute String value get. A missing attribute is a
	 * configuration error.
	 */
	public String getString(String key) throws ConfigurationException {
		String val = get(key);
		if(val == null) {
			throw new ConfigurationException(
				message("configuration.missing", this, key),
				this);
		}
		return val;
	}

	/** Attribute boolean value get. Accepts the literal and the
	 * translated boolean values.
	 */
	public boolean getBoolean(String key) throws ConfigurationException {
		String val = getString(key);
		// Matching ignores case, so TRUE and False are both accepted.
		if(BOOLEAN_TRUE.equalsIgnoreCase(val)) {
			return true;
		} else if(BOOLEAN_FALSE.equalsIgnoreCase(val)) {
			return false;
		} else {
			
			// Check translated.
			final String local_true = message("configuration.boolean.true");
			// The translated words come from the localizer and are tried only after the literal
			// ones.
			if(local_true.equalsIgnoreCase(val)) {
				return true;
			}
			final String local_false = message("configuration.boolean.false");
			if(local_false.equalsIgnoreCase(val)) {
				return false;
			}
			
			// The error message lists all four accepted words.
			throw new ConfigurationException(
				message("configuration.boolean.invalid", this, key, val,
						Arrays.asList(new String[] {
								BOOLEAN_TRUE,
								BOOLEAN_FALSE,
								local_true,
								local_false
						})),
				this);
		}
	}
	
	/** attribute boolean value get with defaults.
	 */
	public boolean getBoolean(String key, boolean def)
	throws ConfigurationException {
		// The default applies only when the key is absent. A present key with an invalid value
		// throws instead of falling back, and the other defaulted getters follow the same rule.
		return hasAttribute(key) ? getBoolean(key) : def;
	}

	/** Not supported by default attributes.
	 */
	public long getDateTime(String key) {
		throw new UnsupportedOperationException();
	}

	/** Not supported by default attributes.
	 */
	public long getDateTime(String key, long def) {
		throw new UnsupportedOperationException();
	}

	/** Attribute double precision value get.
	 */
	public double getDouble(String key) throws ConfigurationException {
		String val = getString(key);
		try {
			return Double.parseDouble(val);
		} catch(NumberFormatException ex) {
			throw new ConfigurationException(
				message("configuration.double.invalid", this, key, val,
						ex.getMessage()),
				ex,
				this);
		}
	}
	
	/** Attribute double precision value get with defaults.
	 */
	public double getDouble(String key, double def)
	throws ConfigurationException {
		// A key mapped to null counts as present, so it fails as missing rather than yielding the
		// default.
		return hasAttribute(key) ? getDouble(key) : def;
	}

	/** Attribute duration value get, in milliseconds.
	 */
	public long getDuration(String key) throws ConfigurationException {
		final String val = getString(key);
		
		try {
			// Only NumberFormatException is turned into a configuration error. Other exceptions
			// from Duration.parseMillis pass through.
			return Duration.parseMillis(val);
		} catch(NumberFormatException ex) {
			throw new ConfigurationException(
				message("configuration.duration.invalid", this, key, val,
						ex.getMessage()),
				ex,
				this);
		}
	}

	/** Attribute duration value get with defaults, in milliseconds.
	 */
	public long getDuration(String key, long def)
	throws ConfigurationException {
		return hasAttribute(key) ? getDuration(key) : def;
	}
	
	/** Template string value get.
	 *
	 * @param key Key of template.
	 * @param param_keys Parameter keys permitted in template.
	 */
	public Template getTemplate(String key, String[] param_keys)
			throws ConfigurationException {
		String val = getString(key);
		try {
			return new Template(val, param_keys);
		} catch(ParseException e) {
			throw new ConfigurationException(
				message("configuration.template.invalid", this, key, val, e.getMessage()),
				e,
				this);
		}
	}

	/** Attribute floating point value get.
	 */
	public float getFloat(String key) throws ConfigurationException {
		String val = getString(key);
		try {
			return Float.parseFloat(val);
		} catch(NumberFormatException ex) {
			throw new ConfigurationException(
				message("configuration.float.invalid", this, key, val,
						ex.getMessage()),
				ex,
				this);
		}
	}
	
	/** Attribute floating point value get with defaults.
	 */
	public float getFloat(String key, float def)
	throws ConfigurationException {
		return hasAttribute(key) ? getFloat(key) : def;
	}

	/** Attribute integer value get.
	 */
	public int getInt(String key) throws ConfigurationException {
		String val = getString(key);
		try {
			return Integer.parseInt(val);
		} catch(NumberFormatException ex) {
			throw new ConfigurationException(
				message("configuration.int.invalid", this, key, val,
						ex.getMessage()),
				ex,
				this);
		}
	}
	
	/** Attribute integer value get with defaults.
	 */
	public int getInt(String key, int def)
	throws ConfigurationException {
		return hasAttribute(key) ? getInt(key) : def;
	}

	/** Attribute long integer value get.
	 */
	public long getLong(String key) throws ConfigurationException {
		String val = getString(key);
		try {
			return Long.parseLong(val);
		} catch(NumberFormatException ex) {
			throw new ConfigurationException(
				message("configuration.long.invalid", this, key, val,
						ex.getMessage()),
				ex,
				this);
		}
	}
	
	/** Attribute long integer value get with defaults.
	 */
	public long getLong(String key, long def)
	throws ConfigurationException {
		return hasAttribute(key) ? getLong(key) : def;
	}

	/** Attribute file value get. Slashes in the value are replaced
	 * by the platform separator.
	 */
	public File getFile(String key) throws ConfigurationException {
		String val = getString(key);
		// A value of "logs/run.txt" becomes logs\run.txt where the separator is a backslash. On
		// systems using '/', it is unchanged.
		return new File(
			val.replace('/', File.separatorChar));
	}
	
	/** Attribute file value get with a non-null default path.
	 */
	public File getFile(String key, String def) {
		// The default is rejected even when the key is set, so a null default fails at once.
		if(def == null) {
			throw new NullPointerException("Default is null");
		}
		String val = get(key);
		if(val == null) val = def;
		return new File(
			val.replace('/', File.separatorChar));
	}
	
	/** Attribute file value get with defaults.
	 */
	public File getFile(String key, File def) {
		// Unlike the String overload, a null default is allowed here and returned as is.
		String val = get(key);
		return val == null ?
				def :
				new File(
					val.replace('/', File.separatorChar));
	}

	/** Attribute URL value get. The value is resolved against the
	 * base URL of the attribute, if any.
	 */
	public URL getURL(String key) throws ConfigurationException {
		String val = getString(key);
		URL base = getBaseURL(key);
		try {

			// A relative value is resolved against the base. An absolute value replaces it.
			return base == null ? 
					new URL(val) :
					new URL(base, val);
		} catch(MalformedURLException ex) {
			throw new ConfigurationException(
				message("configuration.url.invalid", this, key, val,
						ex.getMessage()),
				ex,
				this);
		}
	}
	
	/** Attribute URL value get with defaults.
	 */
	public URL getURL(String key, URL def)
	throws ConfigurationException {
		return hasAttribute(key) ? getURL(key) : def;
	}

	/** Retrieve option value.
	 *
	 * @param key Key.
	 * @param options Options to look for.
	 */
	public int getOption(String key, String[] options)
		throws ConfigurationException {
		String val = getString(key);

		// Matching ignores case, and with duplicate options the first index wins. The index is
		// what callers receive, so reordering options changes their results.
		for(int i=0; i<options.length; i++) {
			if(options[i].equalsIgnoreCase(val)) {
				return i;
			}
		}

		throw new ConfigurationException(
				message("configuration.option.invalid", this, key, val,
					Arrays.asList(options)),
				this);
	}

	public int getOption(String key, String[] options, int def)
			throws ConfigurationException {
		return hasAttribute(key) ? getOption(key, options) : def;
	}
	
	// Listener methods
	/** Attributes listener implementation.
	 *
	 * @param l listener.
	 */
	public synchronized void addListener(Listener l) {
		// listed_listeners holds null, one bare Listener, or a ListenerList of at least two
		// entries.
		if(null == l) {
			throw new NullPointerException();
		}
		if(null == listed_listeners) {
			listed_listeners = l;
		} else if(listed_listeners instanceof ListenerList) {
			// New listeners go to the front, so the newest is notified first.
			listed_listeners = new ListenerList(l, (ListenerList) listed_listeners);
		} else {
			// The lone listener is wrapped before the second one is put in front of it.
			listed_listeners = new ListenerList(l, new ListenerList(listed_listeners));
		}
	}
	
	public synchronized void removeListener(Listener l) {
		if(null == listed_listeners) {
			throw new IllegalStateException();
		}
		// Listeners are matched by identity. Removing one that is not registered throws
		// IllegalStateException.
		if(listed_listeners instanceof ListenerList) {
			ListenerList ll = (ListenerList) listed_listeners;
			ListenerList prev = null;
			// Removing the head of a two-entry list leaves the other listener unwrapped.
			if(ll.listener == l) {
				ll = ll.next;
				listed_listeners = null == ll.next ? ll.listener : ll; 
				return;
			}
			prev = ll;
			ll = ll.next;
			for(;;) {
				if(ll.listener == l) {
					prev.next = ll.next;
					// If only the head remains, it is unwrapped to keep the at-least-two rule for
					// ListenerList.
					if(listed_listeners == prev && null == prev.next) {
						listed_listeners = prev.listener;
					}
					return;
				} else {
					prev = ll;
					ll = ll.next;
					if(null == ll) {
						break;
					}
				}
			}
			throw new IllegalStateException();
		} else {
			if(listed_listeners == l) {
				listed_listeners = null;
				return;
			} else {
				throw new IllegalStateException();
			}
		}
	}
	
	/** Notify a configuration change.
	 */
	protected synchronized void fireConfigurationChanged() {
		if(null != listed_listeners) {
			// Listeners run while this lock is held, so addListener and removeListener wait until
			// notification ends.
			listed_listeners.snapshotChanged(this);
		}
	}
	
	/** Notify a configuration shutdown.
	 */
	protected synchronized void fireConfigurationStopped(SignalledException cause) {
		if(null != listed_listeners) {
			listed_listeners.snapshotStopped(this, cause);
		}
	}
	
	/** Linked list of listeners, used when more than one listener
	 * is registered. Notifies every listener in order.
	 */
	private static class ListenerList implements Listener {
		ListenerList next;
		final Listener listener;
		public ListenerList(Listener listener) {
			this.listener = listener;
		}
		public ListenerList(Listener listener, ListenerList next) {
			this.listener = listener;
			this.next = next;
		}
		public void snapshotChanged(Object tag) {
			ListenerList ll = this;
			// A do-while is enough because a ListenerList is never empty.
			do {
				ll.listener.snapshotChanged(tag);
				ll = ll.next;
			} while(null != ll);
		}
		public void snapshotStopped(Object tag, SignalledException cause) {
			ListenerList ll = this;
			do {
				ll.listener.snapshotStopped(tag, cause);
				ll = ll.next;
			} while(null != ll);
		}
	}
}
