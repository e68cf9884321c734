package pcms2.services.repository;

import java.io.Serializable;

/**
 * Selects jobs by their flags and names the flags and properties that the selected jobs carry to
 * the client. Subclasses may narrow the selection further by overriding accept.
 **/
public class JobRequest
  implements Serializable{
	
	public final FlagRequest[] flags;
	public final String[] properties;
	
	public JobRequest(FlagRequest[] flags, String[] properties){
		this.flags = flags;
		this.properties = properties;
	}
	
	
	/**
	 * Called with a view of the requested items of a job whose flags already match. Accepts every
	 * job by default.
	 **/
	public boolean accept(JobSnapshot snapshot){
		return true;
	}
	
	
	/**
	 * A flag requirement: mode 1 means the flag must be set, 2 that it must be clear, 3 that its
	 * value is only delivered.
	 **/
	public static class FlagRequest
	  implements Serializable{
		
		public final String name;
		public final int mode;
		
		public FlagRequest(String name, int mode){
			this.name = name;
			this.mode = mode;
		}
		
		
	}
	
	
}
