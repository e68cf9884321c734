/*
 * Copies a client message's text, time and confirmed flag at construction and pairs them with an
 * anchor string, which the client sends back to confirm that message.
 */
package pcms2.local.server;

import java.io.Serializable;
import java.rmi.RemoteException;

import pcms2.framework.SignalledException;
import pcms2.services.client.Message;

public class AnchoredMessage implements Message, Serializable {

    private final String message;
    private final long time;
    protected boolean confirmed;
    protected final String anchor;

    public AnchoredMessage(Message msg, String anchor) {
        this.message = msg.getMessage();
        this.time = msg.getTime();
        this.confirmed = msg.isConfirmed();
        this.anchor = anchor;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getAnchor() {
        return anchor;
    }

    /**
     * Does nothing; confirmation goes through the server's anchor table to the original message,
     * not through this copy.
     */
    public void confirm() throws SignalledException, RemoteException {
        // NOP
    }

}
