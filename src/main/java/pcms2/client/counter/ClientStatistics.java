/*
 * Counts bytes sent and received and calls made per method name, along with running byte totals,
 * the current server name and a connected flag. Every report method updates state while holding
 * this object's lock and then notifies all listeners after releasing it; the getters read under
 * the same lock. Per-method counters are created on the first report for a name. activate must run
 * before any report or query, because it creates the maps and the listener list.
 */
package pcms2.client.counter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.ClientStatisticsService;

/**
 * Statistics.
 */
public class ClientStatistics extends BaseComponent implements ClientStatisticsService {
	
	/** Bytes sent by the method. */
	private Map transferred;

	/** Bytes received by the method. */
	private Map received;

	/** Number of calls of the method. */
	private Map called;

	/** Server name. */
	private String server;

	/** Connected? */
	private boolean connected;

	/** Total sent. */
	private long totalSent;

	/** Total received. */
	private long totalReceived;

	/** Listeners. */
	private List listeners;

	/**{@inheritDoc}*/
	protected void activate() throws IOException, ConfigurationException {
		// Each map goes from a method name to a MutableLong, and maps are filled lazily by the
		// report methods.
		transferred = new HashMap();
		received = new HashMap();
		called = new HashMap();
		// Copied on write, so a listener added while another thread notifies is safe.
		listeners = new CopyOnWriteArrayList();
		totalSent = 0;
		totalReceived = 0;
		// Registered only after all state exists, so callers that find the service never see
		// uninitialised maps.
		registerService(null, ClientStatisticsService.class, this);
	}

	/**{@inheritDoc}*/
	public void reportSent(String method, long bytes) {
		synchronized (this) {
			// Get-or-create: reportSent("submit", 100) followed by reportSent("submit", 50) leaves
			// the counter at 150 and raises totalSent by 150.
			MutableLong counter = (MutableLong) transferred.get(method);
			if (counter == null) {
				counter = new MutableLong(0);
				transferred.put(method, counter);
			}
			counter.add(bytes);
			totalSent += bytes;
		}
		// Listeners are called without holding the lock, so other threads can keep reporting while
		// callbacks run.
		notifyListeners();
	}

	/**{@inheritDoc}*/
	public void reportReceived(String method, long bytes) {
		synchronized (this) {
			MutableLong counter = (MutableLong) received.get(method);
			if (counter == null) {
				counter = new MutableLong(0);
				received.put(method, counter);
			}
			counter.add(bytes);
			totalReceived += bytes;
		}
		notifyListeners();
	}

	/**{@inheritDoc}*/
	public long getReceived(String method) {
		synchronized (this) {
			MutableLong counter = (MutableLong) received.get(method);
			// An unknown method reads as 0, not as a missing value.
			if (counter == null)
				return 0;
			return counter.getValue();
		}
	}

	/**{@inheritDoc}*/
	public String[] getMethods() {
		synchronized (this) {
			// Union of the keys from all three maps, so a method that was only called or only
			// received is still listed; duplicates collapse, and the order is unspecified.
			Set methodsSet = new HashSet(transferred.keySet());
			methodsSet.addAll(received.keySet());
			methodsSet.addAll(called.keySet());
			String[] methods = new String[methodsSet.size()];
			return (String[]) methodsSet.toArray(methods);
		}
	}

	/**{@inheritDoc}*/
	public long getSent(String method) {
		synchronized (this) {
			MutableLong counter = (MutableLong) transferred.get(method);
			if (counter == null)
				return 0;
			return counter.getValue();
		}
	}

	/**{@inheritDoc}*/
	public void reportServer(String server) {
		synchronized (this) {
			this.server = server;
		}
		notifyListeners();
	}

	/**{@inheritDoc}*/
	public String getServer() {
		synchronized (this) {
			return server;
		}
	}

	/**{@inheritDoc}*/
	public void reportConnected(boolean connected) {
		synchronized (this) {
			this.connected = connected;
		}
		notifyListeners();
	}

	/**{@inheritDoc}*/
	public boolean isConnected() {
		synchronized (this) {
			return connected;
		}
	}

	/**{@inheritDoc}*/
	public void addListener(StatisticsListener listener) {
		// No lock is needed because the list is copy-on-write; adding the same listener twice
		// means it is notified twice.
		listeners.add(listener);
	}

	/**{@inheritDoc}*/
	public long getReceived() {
		synchronized (this) {
			return totalReceived;
		}
	}

	/**{@inheritDoc}*/
	public long getSent() {
		synchronized (this) {
			return totalSent;
		}
	}

	/**{@inheritDoc}*/
	public void reportCall(String method) {
		synchronized (this) {
			MutableLong counter = (MutableLong) called.get(method);
			if (counter == null) {
				counter = new MutableLong(0);
				called.put(method, counter);
			}
			counter.add(1);
		}
		notifyListeners();
	}

	/**{@inheritDoc}*/
	public int getCallCount(String method) {
		synchronized (this) {
			MutableLong counter = (MutableLong) called.get(method);
			if (counter == null)
				return 0;
			// Narrowed to int, so only the low 32 bits of the count are returned.
			return (int)counter.getValue();
		}
	}
	
	private void notifyListeners() {
		// Iterates over a snapshot of the list, so a listener added during this loop is first
		// notified on the next report.
		for (Iterator it = listeners.iterator(); it.hasNext(); ) {
			StatisticsListener statisticsListener = (StatisticsListener) it.next();
			statisticsListener.statisticsChanged();
		}
	}

	/**
	 * Mutable long value.
	 */
	private static final class MutableLong {
		/**
		 * Not synchronized on its own; every access goes through ClientStatistics while it holds
		 * its own lock.
		 */
		private long value;
		
		public MutableLong(long value) {
			this.value = value;
		}
		
		public void setValue(long value) {
			this.value = value;
		}
		
		public long getValue() {
			return value;
		}
		
		public void add(long delta) {
			this.value += delta;
		}
	}
}
