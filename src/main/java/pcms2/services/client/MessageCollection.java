/*
 * Serializable batch of messages for a client, with a fingerprint and a refresh period; all three
 * fields are public and can be changed after construction.
 */
package pcms2.services.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageCollection implements Serializable {
    public long fingerPrint;
    public List messages;
    public long refreshPeriod;

    public MessageCollection() {
        // With no arguments the fingerprint is 0 and the list is an empty, growable ArrayList.
        this(0L, new ArrayList());
    }

    public MessageCollection(long fingerPrint, List messages) {
        // The refresh period defaults to 0 when only a fingerprint and list are given.
        this(fingerPrint, messages, 0L);
    }

    public MessageCollection(long fingerPrint, List messages, long refreshPeriod) {
        this.fingerPrint = fingerPrint;
        this.messages = messages;
        this.refreshPeriod = refreshPeriod;
    }

    /**
     * Copies the list, so the copy may be iterated while the original grows.
     */
    public MessageCollection(MessageCollection mc) {
        this(mc.fingerPrint, new ArrayList(mc.messages), mc.refreshPeriod);
    }
}
