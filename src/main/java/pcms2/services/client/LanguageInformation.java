/*
 * Holds three final strings (id, name and sources mask) and compares instances by value, with null
 * fields allowed.
 */
package pcms2.services.client;

import java.io.Serializable;

public class LanguageInformation implements Serializable {
    public final String id;
    public final String name;
    public final String sourcesMask;

    public LanguageInformation(String id, String name, String sourcesMask) {
        this.id = id;
        this.name = name;
        this.sourcesMask = sourcesMask;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LanguageInformation)) {
            return false;
        }
        LanguageInformation li = (LanguageInformation) o;
        // Two null fields count as equal, so two instances with matching nulls are equal.
        return eq(id, li.id) && eq(name, li.name) && eq(sourcesMask, li.sourcesMask);
    }

    public int hashCode() {
        // With all three fields null, each hash is 0 and the result is 0.
        return (hash(id) * 31 + hash(name)) * 31 + hash(sourcesMask);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
