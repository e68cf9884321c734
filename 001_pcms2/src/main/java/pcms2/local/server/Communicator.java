package pcms2.local.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return is.readObject();
        } finally {
            is.close();
        }
    }
}
