package pcms2.services.etc;

/**
 * The participation of a party in a challenge, timed by a clock.
 */
public interface Session extends EtcObject {

    public String getPartyId();

    public String getChallengeId();

    public String getClockId();

    public String getAlias();
}
