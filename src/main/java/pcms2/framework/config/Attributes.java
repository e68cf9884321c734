/*
 * Declares read access to a configuration element's named attributes, each stored as a string and
 * read either raw or converted to a typed value. Most typed getters come in two forms, one taking
 * only the name and one also taking a default value. Callers can also ask for the element's type,
 * id, base URL and current snapshot marker. Listeners registered through addListener and
 * removeListener are told when that snapshot changes or stops.
 */
package pcms2.framework.config;

import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import pcms2.framework.SignalledException;
import pcms2.framework.util.Template;

public interface Attributes
          extends ConfigurationNamespace {

  /**
   * Both callbacks receive the snapshot marker, the same kind of object that getUptodate returns;
   * snapshotStopped also carries the SignalledException that ended the snapshot.
   */
  public interface Listener {
    public void snapshotChanged(Object uptodate_);

    public void snapshotStopped(Object uptodate_, SignalledException x);
  }

  public boolean equals(Object obj);

  public int hashCode();

  public String toString();

  /**
   * This is the only method here declared to throw RemoteException, so callers must handle it even
   * for local use.
   */
  public Object getUptodate()
   throws RemoteException;

  public String[] getAttributeNames();

  public Collection getAttributeNamesCollection();

  public Map getAttributesMap();

  public URL getBaseURL(String baseElementName);

  public String getType();

  public String getId();

  public String get(String name);

  public boolean hasAttribute(String name);

  public String getString(String name)
   throws ConfigurationException;

  public String getString(String name, String defaultValue);

  public boolean getBoolean(String name)
   throws ConfigurationException;

  public boolean getBoolean(String name, boolean defaultValue)
   throws ConfigurationException;

  public double getDouble(String name)
   throws ConfigurationException;

  public double getDouble(String name, double defaultValue)
   throws ConfigurationException;

  public float getFloat(String name)
   throws ConfigurationException;

  public float getFloat(String name, float defaultValue)
   throws ConfigurationException;

  public int getInt(String name)
   throws ConfigurationException;

  public int getInt(String name, int defaultValue)
   throws ConfigurationException;

  public long getLong(String name)
   throws ConfigurationException;

  public long getLong(String name, long defaultValue)
   throws ConfigurationException;

  public File getFile(String name)
   throws ConfigurationException;

  /**
   * Neither default-taking getFile overload declares ConfigurationException, unlike getFile(name)
   * and the URL, number and duration getters with defaults.
   */
  public File getFile(String name, String defaultValue);

  public File getFile(String name, File defaultValue);

  public URL getURL(String name)
   throws ConfigurationException;

  public URL getURL(String name, URL defaultValue)
   throws ConfigurationException;

  /**
   * The result is a long; the unit and the accepted text format are left to the implementation.
   */
  public long getDuration(String name)
   throws ConfigurationException;

  public long getDuration(String name, long defaultValue)
   throws ConfigurationException;

  /**
   * Reads the attribute as a Template; the placeholderPattern array is passed through to decide
   * which parts of the text count as placeholders.
   */
  public Template getTemplate(String name, String placeholderPattern[])
   throws ConfigurationException;

  public long getDateTime(String name)
   throws ConfigurationException;

  public long getDateTime(String name, long defaultValue)
   throws ConfigurationException;

  /**
   * Returns an int rather than the attribute text, and is checked against the caller's
   * validOptionValue array.
   */
  public int getOption(String name, String validOptionValue[])
   throws ConfigurationException;

  public int getOption(String name, String validOptionValue[], int defaultValue)
   throws ConfigurationException;

  public void addListener(Listener l);

  public void removeListener(Listener l);
}
