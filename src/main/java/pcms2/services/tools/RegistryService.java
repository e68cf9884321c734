/*
 * Stores objects under string keys: set, get and remove by key.
 */
package pcms2.services.tools;

import pcms2.framework.Service;

public interface RegistryService
  extends Service{
	
	void setKey(String key, Object value);
	
	Object getKey(String key);
	
	void removeKey(String key);
	
}
