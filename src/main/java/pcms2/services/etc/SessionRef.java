package pcms2.services.etc;

/**
 * A reference from a contest to one of its sessions.
 */
public interface SessionRef extends EtcObject {

    public String getSessionId();

    public String getAlias();
}
