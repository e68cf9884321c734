package pcms2.services.repository;

/**
 * A snapshot that can be changed and handed back to the repository. Only the flags and properties
 * set through it are written back.
 **/
public interface JobImage
  extends JobSnapshot{
	
	void setFlag(String name, boolean value);
	
	/**
	 * Setting null removes the property.
	 **/
	void setProperty(String name, Object value);
	
}
