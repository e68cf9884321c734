package pcms2.services.scoring;

import pcms2.services.run.Run;

/**
 * Chooses the runs that are counted in the standings.
 */
public interface StandingsFilter
{
    boolean accept(Run run);
}
