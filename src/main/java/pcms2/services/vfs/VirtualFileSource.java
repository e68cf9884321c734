package pcms2.services.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file to be imported into the virtual file system.
 */
public interface VirtualFileSource {

    /**
     * Returns the file name (without directory) the file gets when imported.
     */
    public String getName();

    public InputStream getInputStream() throws IOException;

    /**
     * Drops the source after it was imported; returns false if it was not deleted.
     */
    public boolean delete();
}
