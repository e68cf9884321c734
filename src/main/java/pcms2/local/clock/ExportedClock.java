/*
 * Holds a fixed snapshot of a clock's id, status, elapsed time and length, and is serializable so
 * it can be handed out as a Clock. getUptodate returns this same object, and getConfiguration
 * returns null.
 */
package pcms2.local.clock;

import java.io.Serializable;
import java.rmi.RemoteException;

import pcms2.framework.config.Configuration;
import pcms2.services.site.Clock;

public class ExportedClock implements Clock, Serializable {
	private int status;
	private long time;
	private long length;
	private String id;

	public ExportedClock(String id, int status, long time, long length) {
		this.id = id;
		this.status = status;
		this.time = time;
		this.length = length;
	}

	public Configuration getConfiguration() {
		return null;
	}

	public String getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

	public long getLength() {
		return length;
	}

	public Object getUptodate() throws RemoteException {
		return this;
	}
}
