package pcms2.services.shell;

import pcms2.framework.Service;

/**
 * Queues the shell's events for each connected client.
 */
public interface ShellAdapterService extends Service {
	public IConnection connect();

	public interface IConnection {
		public ShellEvent peek();

		public void close();
	}
}
