package pcms2.services.etc;

/**
 * A contest: a challenge, a clock and the sessions taking part.
 */
public interface Contest extends EtcObject {

    public String getName();

    public String getClockId();

    public String getChallengeId();

    public SessionRef[] getSessions();
}
