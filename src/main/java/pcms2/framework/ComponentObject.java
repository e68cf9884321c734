package pcms2.framework;

import java.io.IOException;

/**
 * A component as the shell creates it: started with its context, stopped once.
 */
public interface ComponentObject {
	public void startComponent(ComponentContext context) throws IOException;

	public void stopComponent();
}
