package pcms2.services.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import pcms2.framework.Service;

/**
 * The virtual file system: a tree of files named by VFN and directories named by VFP.
 */
public interface VFSService extends Service {

    public boolean exists(VFN file) throws RemoteException;

    /**
     * Returns the modification time of the file, or 0 if it does not exist.
     */
    public long lastModified(VFN file);

    /**
     * Returns the modification time of the directory, or 0 if it does not exist.
     */
    public long lastModified(VFP dir);

    /**
     * Returns the files and directories (as VFNs) in the directory; never null.
     */
    public VFN[] listFiles(VFP dir);

    public InputStream getInputStream(VFN file) throws IOException;

    /**
     * Copies the file out to a local file, creating its parent directories.
     */
    public void exportFile(VFN file, File local) throws IOException;

    /**
     * Copies a local file in, creating the parent directories.
     */
    public void importFile(File local, VFN file) throws IOException;

    /**
     * Copies the source into the directory under its own name, creating the directory.
     */
    public VFN importFile(VirtualFileSource source, VFP dir) throws IOException;
}
