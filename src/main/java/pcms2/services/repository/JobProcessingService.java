package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.Anchor;
import pcms2.framework.Service;

public interface JobProcessingService
  extends Service{
	
	Connection connect(String workType, JobRequest request, Anchor anchor)
	  throws RemoteException;
	
	/**
	 * A job delivered by get is locked for the connection's work type until done or close.
	 **/
	public static interface Connection {
		
		JobImage get()
		  throws RemoteException, InterruptedException;
		
		void done(JobImage image)
		  throws RemoteException;
		
		void close()
		  throws RemoteException;
		
	}
	
}
