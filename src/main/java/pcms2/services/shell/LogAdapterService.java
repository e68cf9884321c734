package pcms2.services.shell;

import pcms2.framework.Service;

/**
 * Keeps the last log messages of each component.
 */
public interface LogAdapterService extends Service {
	/**
	 * The messages of one component; null names all components.
	 */
	public ICategory getCategory(String component);

	public interface ICategory {
		/**
		 * Returns the kept messages; later ones are sent to the listener.
		 */
		public LoggedMessage[] addListener(ILogListener listener);

		public void removeListener(ILogListener listener);
	}
}
