/*
 * Keeps serializable objects under string keys, with one file per key in a configured directory
 * and an in-memory map as a cache. setKey updates the cache and writes the file, getKey answers
 * from the cache or reads the file once, and removeKey drops both. Every public method
 * synchronizes on the map, so file reads and writes never overlap. activate must run first,
 * because it creates the directory and the map.
 */
package pcms2.tools.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.tools.RegistryService;

public class RegistryManager extends BaseComponent implements RegistryService {
    private static final String REGISTRY_DIR_ATTRIBUTE = "directory";

    /**
     * Created in activate if it is absent. Each key is used unchanged as a file name inside it.
     */
    File registryDir;
    /**
     * A key that maps to null means either a stored null or a failed load. In both cases getKey
     * returns null without reading the disk again.
     */
    Map objects;
    
    public void activate() throws ConfigurationException {
        String dir = config.getString(REGISTRY_DIR_ATTRIBUTE);
        registryDir = new File(dir);
        registryDir.mkdirs();
        objects = new HashMap();
        registerService(null, RegistryService.class, this);
    }
    
    public void setKey(String key, Object value) {
        synchronized (objects) {
            objects.put(key, value);
            // The cache is updated first; a failed save is only logged, so the new value stays
            // readable here but not from disk. Saving under the lock keeps the disk in step.
            saveKey(key, value);
        }
    }

    public Object getKey(String key) {
        synchronized (objects) {
            // containsKey, rather than a null test, keeps a cached null from causing a reload on
            // every call.
            if (objects.containsKey(key))
                return objects.get(key);
            loadKey(key);
            return objects.get(key);
        }
    }

    public void removeKey(String key) {
        synchronized (objects) {
            objects.remove(key);
            removeKeyFile(key);
        }
    }

    private void saveKey(String key, Object value) {
        try {
            // The value is written to a temporary file first. If serialization fails, the existing
            // file for the key is neither deleted nor replaced.
            File tmpFile = new File(registryDir, key + ".temp");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmpFile));
            try {
                oos.writeObject(value);
            }
            finally {
                oos.close();
            }
            File file = new File(registryDir, key);
            file.delete();
            tmpFile.renameTo(file);
        }
        catch (IOException e) {
            log.error(message("cannot.save.registry.key", key, e.getMessage()));
        }
    }
    
    private void loadKey(String key) {
        try {
            File file = new File(registryDir, key);
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
            Object value;
            try {
                value = ois.readObject();
            }
            finally {
                ois.close();
            }
            // The cache is filled only after a complete read, so a partly read stream never leaves
            // a value behind.
            objects.put(key, value);
        }
        catch (IOException e) {
            log.warning(message("cannot.load.registry.key.io", key, e.getMessage()));
            // A missing or unreadable file caches null. Later gets return null until setKey stores
            // a new value.
            objects.put(key, null);
        }
        catch (ClassNotFoundException e) {
            log.error(message("cannot.load.registry.key.classnotfound", key, e.getMessage()));
            objects.put(key, null);
        }
    }
    
    private void removeKeyFile(String key) {
        File file = new File(registryDir, key);
        // Deleting a file that does not exist just returns false, so removing an unknown key does
        // nothing on disk.
        file.delete();
    }
}
