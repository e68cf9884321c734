/*
 * Applies a named scenario to jobs given by id; an unknown name throws an exception whose message
 * is that name.
 */
package pcms2.services.run;

import pcms2.framework.Service;

public interface RunScenarioService
  extends Service{
	
	void applyScenario(String scenarioName, String[] jobIds)
	  throws NoSuchScenarioException;
	
	public static class NoSuchScenarioException
	  extends Exception{
		
		public NoSuchScenarioException(String scenarioName){
			super(scenarioName);
		}
		
		
	}
	
}
