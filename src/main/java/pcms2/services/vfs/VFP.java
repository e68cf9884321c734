package pcms2.services.vfs;

import java.io.Serializable;

/**
 * A path of a directory in the virtual file system. Paths are relative to the root of the file
 * system and '/'-separated; empty and "." components are dropped, so "a//b/" and "./a/b" both
 * name "a/b". The root is the empty path.
 */
public final class VFP implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String path;

    public VFP(String path) {
        this.path = normalize(path);
    }

    /**
     * The directory rel (which may contain '/') inside parent.
     */
    public VFP(VFP parent, String rel) {
        this.path = join(parent.path, rel);
    }

    public boolean equals(Object o) {
        return o instanceof VFP && ((VFP)o).path.equals(path);
    }

    public int hashCode() {
        return path.hashCode();
    }

    public String toString() {
        return path;
    }

    static String join(String parent, String rel) {
        String r = normalize(rel);
        if (parent.length() == 0) return r;
        if (r.length() == 0) return parent;
        return parent + "/" + r;
    }

    static String normalize(String path) {
        StringBuffer sb = new StringBuffer();
        String[] parts = path.replace('\\', '/').split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0 || parts[i].equals(".")) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
