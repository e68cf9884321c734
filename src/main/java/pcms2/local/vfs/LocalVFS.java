package pcms2.local.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;
import pcms2.services.vfs.VirtualFileSource;

/**
 * The virtual file system over a local directory tree. The attribute root names the directory;
 * VFS paths are '/'-separated and relative to it. A path with a ".." component names no file.
 */
public class LocalVFS extends BaseComponent implements VFSService {
    private static final String ROOT_ATTRIBUTE = "root";

    private File root;

    protected void activate() throws IOException, ConfigurationException {
        root = config.getFile(ROOT_ATTRIBUTE);
        if (!root.isDirectory()) {
            log.error(message("root.is.not.a.directory", root));
            context.restartByConfiguration();
            return;
        }
        log.info(message("vfs.root", root.getAbsolutePath()));
        registerService(null, VFSService.class, this);
    }

    public boolean exists(VFN vfn) {
        File file = file(vfn.toString());
        return file != null && file.exists();
    }

    public long lastModified(VFN vfn) {
        File file = file(vfn.toString());
        return file == null ? 0L : file.lastModified();
    }

    /**
     * A plain file or a missing directory gives 0.
     */
    public long lastModified(VFP vfp) {
        File dir = file(vfp.toString());
        return dir == null || !dir.isDirectory() ? 0L : dir.lastModified();
    }

    /**
     * Returns files and directories sorted by name; a plain file or a missing directory gives
     * none.
     */
    public VFN[] listFiles(VFP vfp) {
        File dir = file(vfp.toString());
        String[] names = dir == null ? null : dir.list();
        if (names == null) return new VFN[0];
        Arrays.sort(names);
        VFN[] vfns = new VFN[names.length];
        for (int i = 0; i < names.length; i++) {
            vfns[i] = new VFN(vfp, names[i]);
        }
        return vfns;
    }

    public InputStream getInputStream(VFN vfn) throws IOException {
        return new FileInputStream(existing(vfn));
    }

    public void exportFile(VFN vfn, File local) throws IOException {
        File source = existing(vfn);
        File parent = local.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.copy(source.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void importFile(File local, VFN vfn) throws IOException {
        File target = target(vfn);
        Files.copy(local.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The source is stored under its own name in the directory and then asked to delete itself.
     */
    public VFN importFile(VirtualFileSource source, VFP vfp) throws IOException {
        VFN vfn = new VFN(vfp, source.getName());
        File target = target(vfn);
        InputStream is = source.getInputStream();
        try {
            Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            is.close();
        }
        source.delete();
        return vfn;
    }

    private File existing(VFN vfn) throws IOException {
        File file = file(vfn.toString());
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(message("no.such.file", vfn));
        }
        return file;
    }

    /**
     * The local file for vfn, with its parent directories created.
     */
    private File target(VFN vfn) throws IOException {
        File file = file(vfn.toString());
        if (file == null || vfn.getName().length() == 0) {
            throw new IOException(message("illegal.path", vfn));
        }
        file.getParentFile().mkdirs();
        return file;
    }

    private File file(String path) {
        if (path.length() == 0) return root;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) return null;
        }
        return new File(root, path.replace('/', File.separatorChar));
    }
}
