package pcms2.services.repository;

import java.io.Serializable;

/**
 * A private copy of the flags and properties of one job that a request or image named. Names that
 * were not requested read as false (flags) or null (properties).
 **/
public interface JobSnapshot
  extends Serializable{
	
	String getId();
	
	boolean getFlag(String name);
	
	Object getProperty(String name);
	
}
