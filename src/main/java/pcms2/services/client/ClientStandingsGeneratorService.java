/*
 * Hands a client the standings for the credentials it presents, together with a comment and a
 * refresh period, and reports a rejected login through AuthorizationFailedException. The result
 * wrapper is Serializable so it can be returned through the remote call.
 */
package pcms2.services.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.scoring.Standings;

public interface ClientStandingsGeneratorService extends Service {
    StandingsEx getStandings(LoginPassword loginPassword) throws AuthorizationFailedException, RemoteException;

    public static final class StandingsEx implements Serializable {
        public Standings standings;
        /** Shown to the team with the standings, may be null. */
        public String comment;
        /** Recommended refresh period in milliseconds. */
        public long retryTime;

        /**
         * Stores the three values as given, without checks or copies; the fields stay public and
         * writable.
         */
        public StandingsEx(Standings standings, String comment, long retryTime) {
            this.standings = standings;
            this.comment = comment;
            this.retryTime = retryTime;
        }
    }
}
