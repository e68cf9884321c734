package pcms2.services.etc;

/**
 * A party (team or contestant).
 */
public interface Party extends EtcObject {

    public String getName();
}
