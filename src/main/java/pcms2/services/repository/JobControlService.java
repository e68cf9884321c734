package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface JobControlService
  extends Service{
	
	/**
	 * Creates a job without flags or properties and returns its new, unique id.
	 **/
	String createJob(String runId, int priority)
	  throws RemoteException;
	
	/**
	 * Either array may be null. An unknown job id throws RemoteException.
	 **/
	JobImage getImage(String jobId, String[] flags, String[] properties)
	  throws RemoteException;
	
	/**
	 * Writes the flags and properties set through the image. Returns false if nothing was stored.
	 **/
	boolean applyImage(JobImage image)
	  throws RemoteException;
	
}
