package pcms2.services.etc;

/**
 * A reference from a challenge to a problem.
 */
public interface ProblemRef {

    public String getName();

    public String getAlias();

    public String getProblemId();

    public String getChallengeId();
}
