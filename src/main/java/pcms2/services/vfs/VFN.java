package pcms2.services.vfs;

import java.io.Serializable;

/**
 * The name of a file in the virtual file system: a root-relative, '/'-separated path.
 */
public final class VFN implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String path;

    public VFN(String path) {
        this.path = VFP.normalize(path);
    }

    /**
     * The file rel (which may contain '/') inside the directory dir.
     */
    public VFN(VFP dir, String rel) {
        this.path = VFP.join(dir.toString(), rel);
    }

    /**
     * Returns the last component of the path.
     */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the directory that contains this file.
     */
    public VFP getVFP() {
        int i = path.lastIndexOf('/');
        return new VFP(i < 0 ? "" : path.substring(0, i));
    }

    public boolean equals(Object o) {
        return o instanceof VFN && ((VFN)o).path.equals(path);
    }

    public int hashCode() {
        return path.hashCode();
    }

    public String toString() {
        return path;
    }
}
