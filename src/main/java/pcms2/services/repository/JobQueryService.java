package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.Anchor;
import pcms2.framework.Service;

public interface JobQueryService
  extends Service{
	
	Connection connect(JobRequest request, Anchor anchor)
	  throws RemoteException;
	
	public static interface Connection {
		
		/**
		 * Returns snapshots of all jobs matching now, in creation order.
		 **/
		JobSnapshot[] select()
		  throws RemoteException;
		
		void close()
		  throws RemoteException;
		
	}
	
}
