package pcms2.services.scoring;

/**
 * Describes a run by session alias, problem alias and time.
 */
public interface RunDescription
{
    String getSessionAlias();

    String getProblemAlias();

    long getTime();
}
