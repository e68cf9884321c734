package pcms2.local.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of objects to and from byte arrays (XML-RPC carries them as base64).
 */
public final class Communicator {
    private Communicator() {
    }

    public static byte[] toByteArray(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bos);
        os.writeObject(o);
        os.close();
        return bos.toByteArray();
    }

    public static Object fromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
        return fromByteArray(bytes, null);
    }

    /**
     * Reads the object through the filter, if one is given: a class the filter rejects fails with
     * InvalidClassException before an object of it is built.
     */
    public static Object fromByteArray(byte[] bytes, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
        if (filter != null)
            is.setObjectInputFilter(filter);
        try {
            return is.readObject();
        } finally {
            is.close();
        }
    }
}
