package pcms2.services.run;

import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.etc.NoSuchEtcObjectException;

public interface RunEnumService
  extends Service{
	
	Run[] getRunsSession(String sessionId)
	  throws RemoteException;
	
	/**
	 * Row i holds the runs of the contest's i-th session.
	 **/
	Run[][] getRunsContest(String contestId)
	  throws RemoteException, NoSuchEtcObjectException;
	
}
