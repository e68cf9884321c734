package pcms2.etc;

import java.util.ArrayList;

/**
 * Some general purpose methods for the etc just avoiding to reinvent the wheel.
 */
public class EtcUtil {

    /**
     * This method just splits an id into an array. The dots (.) are removed.
     */
    public static String[] splitId(String id) {
        // For example, "a.b.c" gives {"a","b","c"}, "a..b" gives {"a","","b"}, and "" gives {""}.
        // A trailing dot yields an empty last part.
        ArrayList idl = new ArrayList();
        int b = -1;
        for (int i = 0; i < id.length(); i++) {
            if (id.charAt(i) == '.') {
                idl.add(id.substring(b + 1, i));
                b = i;
            }
        }
        idl.add(id.substring(b + 1));
        return (String[])idl.toArray(new String[idl.size()]);
    }

    /**
     * This method returns the last part of the id (usually a filename or
     * something similar going with the directory).
     */
    public static String getLastSuffix(String id) {
        // Without a dot, the whole id is returned.
        return id.substring(id.lastIndexOf('.') + 1);
    }

}
