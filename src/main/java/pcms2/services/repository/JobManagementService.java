package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface JobManagementService
  extends Service{
	
	/**
	 * The listener is first told of every job already matching, then of each change.
	 **/
	void addJobListener(Listener listener, JobRequest request)
	  throws RemoteException;
	
	public static interface Listener {
		
		void jobAdded(JobSnapshot job)
		  throws RemoteException;
		
		void jobChanged(JobSnapshot job)
		  throws RemoteException;
		
		void jobRemoved(JobSnapshot job)
		  throws RemoteException;
		
	}
	
}
