/*
 * Gives the standings of a contest by id; the second overload takes a StandingsFilter that
 * decides, run by run, what counts.
 */
package pcms2.services.scoring;

import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.etc.NoSuchEtcObjectException;

public interface StandingsGeneratorService extends Service
{
    Standings getStandings(String contestId)
        throws RemoteException, NoSuchEtcObjectException;

    Standings getStandings(String contestId, StandingsFilter filter)
        throws RemoteException, NoSuchEtcObjectException;
}
