package pcms2.services.invoke;

import java.io.Serializable;

import pcms2.services.vfs.VFN;

/**
 * An executable: the id of its executables type and the binaries it consists of (null when the
 * type needs none).
 */
public final class Executable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final VFN[] binaries;

    public Executable(String id) {
        this(id, null);
    }

    public Executable(String id, VFN[] binaries) {
        this.id = id;
        this.binaries = binaries;
    }

    public String getId() {
        return id;
    }

    /**
     * May return null.
     */
    public VFN[] getBinaries() {
        return binaries;
    }
}
