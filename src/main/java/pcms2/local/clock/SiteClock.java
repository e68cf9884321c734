/*
 * Keeps named clocks in memory, serves snapshots of them through the clock services, and saves
 * them to timestamped files in a home directory. Activation loads the newest readable save file,
 * registers both services, then starts a Saver thread. That thread writes all clocks every save
 * interval and once more when interrupted. Each clock stores its elapsed time together with the
 * system time when that value was last brought up to date. Each operation calls test() under the
 * clocks lock, so time advances only while ACTIVE and stops at the clock's length. With use-etc
 * set, ids not held here are looked up in the etc service.
 */
package pcms2.local.clock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.services.etc.EtcService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockManagementService;
import pcms2.services.site.ClockService;
import pcms2.services.site.NoSuchClockException;

public class SiteClock extends BaseComponent implements ClockManagementService, ClockService {
	private static final String HOME_DIR_ATTRIBUTE = "home";
	private static final String SAVE_TIMEOUT_ATTRIBUTE = "save-interval";
	private static final String USE_ETC_ATTRIBUTE = "use-etc";
	private static final String CLOCK_DELIM = " ";

	// clock states
	private static final int PREPARED = 1;
	private static final int ACTIVE = 2;
	private static final int PAUSED = 3;
	private static final int INACTIVE = 4;

	private File homeDir;
	/**
	 * TreeMap keyed by clock id, so getClocks returns ids in sorted order. Every access, including
	 * the Saver's snapshot, synchronizes on this map.
	 */
	private Map clocks;
	/**
	 * Last file this instance saved without error. It is deleted once a newer save succeeds, so
	 * normally one save file remains.
	 */
	private File previousFile;
	private EtcService etc;
	private boolean useEtc;
	private IThread saver;

	protected void activate() throws ConfigurationException {
		clocks = new TreeMap();
		useEtc = config.getBoolean(USE_ETC_ATTRIBUTE, false);
		if(useEtc) {
			etc = (EtcService)lookupService(null, EtcService.class);
		}
		homeDir = new File(config.getString(HOME_DIR_ATTRIBUTE));
		if(!homeDir.exists() && !homeDir.mkdirs()) {
			log.error(message("cannot.create.home.directory", homeDir));
			context.restartByConfiguration();
		}
		if(!homeDir.isDirectory()) {
			log.error(message("home.directory.is.not.directory", homeDir));
			context.restartByConfiguration();
		}
		// Loading happens before the services are registered, so the first callers already see the
		// restored clocks.
		readSavedData();		
		registerService(null, ClockService.class, this);
		registerService(null, ClockManagementService.class, this);
		saver = startThread(new Saver(this), "Saver");
	}

	/**
	 * Interrupting the Saver ends its loop, after which it writes one final save.
	 */
	public void passivate() {
		if(saver != null) {
			saver.interrupt();
			saver.joinForce();
		}
	}

	public String[] getClocks() {
		String[] ids;
		synchronized(clocks) {
			Collection clock_ids = clocks.keySet();
			ids = (String[])clock_ids.toArray(new String[clock_ids.size()]);
		}
		return ids;
	}

	/**
	 * A new clock starts PREPARED with zero elapsed time. An existing clock with the same id is
	 * replaced.
	 */
	public void createClock(String clock_id, long length) {
		RunningClock clock = new RunningClock();
		clock.id = clock_id;
		clock.time = 0;
		clock.system_time = System.currentTimeMillis();
		clock.length = length;
		clock.status = PREPARED;
		synchronized(clocks) {
			clocks.put(clock_id, clock);
		}
	}

	public void removeClock(String clock_id) {
		synchronized(clocks) {
			RunningClock clock = (RunningClock)clocks.get(clock_id);
			if(clock == null) {
				log.warning(message("unknown.clock.to.remove", clock_id));
				return;
			}
			// test() runs first, so a clock that has run out is marked INACTIVE and can be
			// removed. Only a clock still running is kept.
			clock.test();
			
			if(clock.status != ACTIVE) {
				clocks.remove(clock_id);
			}
		}
	}

	public void startClock(String clock_id) {
		synchronized(clocks) {
			RunningClock clock = (RunningClock)clocks.get(clock_id);
			if(clock == null) {
				log.error(message("unknown.clock.to.start", clock_id));
				return;
			}
			// A clock that has reached its length stays INACTIVE. The system_time just set by
			// test() is the base from which running time is then counted.
			clock.test();
			if(clock.status != INACTIVE)
				clock.status = ACTIVE;
		}
	}

	public void pauseClock(String clock_id) {
		synchronized(clocks) {
			RunningClock clock = (RunningClock)clocks.get(clock_id);
			if(clock == null) {
				log.error(message("unknown.clock.to.pause", clock_id));
				return;
			}
			clock.test();
			if(clock.status == ACTIVE)
				clock.status = PAUSED;
		}
	}

	/**
	 * A value of -1 leaves time or length unchanged. Example: rewinding a PREPARED clock to time
	 * 60000 makes it PAUSED. The second test() then clamps the result: time at or past length
	 * gives INACTIVE, and extending an INACTIVE clock gives PAUSED.
	 */
	public void rewindClock(String clock_id, long time, long length) {
		synchronized(clocks) {
			RunningClock clock = (RunningClock)clocks.get(clock_id);
			if(clock == null) {
				log.error(message("unknown.clock.to.rewind", clock_id));
				return;
			}
			clock.test();
			if(time != -1)
				clock.time = time;
			if(length != -1)
				clock.length = length;
			if(clock.status == PREPARED && clock.time > 0)
				clock.status = PAUSED;
			clock.test();
		}
	}

	/**
	 * Clocks held here take precedence and are exported under the lock. The etc lookup runs
	 * outside the lock.
	 */
	public Clock getClock(String clockId) throws RemoteException, NoSuchClockException {
		synchronized(clocks) {
			RunningClock rc = (RunningClock)clocks.get(clockId);
			if(rc != null) {
				return rc.export();
			}
		}
		if(useEtc) {
			Clock clock = (Clock)etc.getObjectForce(Clock.class, clockId);
			if(clock != null)
				return clock;
		}
		throw new NoSuchClockException(clockId);
	}

	/**
	 * Tries the most recently modified file that has not failed yet. On success it deletes every
	 * other file except those that failed to load. Example: a (newest, corrupt), b (valid), c
	 * (oldest): a fails, b loads, c is deleted and a is kept. Files whose modification time is 0
	 * are never chosen.
	 */
	private void readSavedData() {
		File[] files = homeDir.listFiles();
		if(files == null)
			files = new File[0];
		Set dead = new HashSet();
		for(int retries = 0;;) {
			File last = null;
			long best = 0;
			for(int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if(dead.contains(name))
					continue;
				long time = files[i].lastModified();
				if(time > best) {
					best = time;
					last = files[i];
				}
			}
			if(best == 0) {
				if(retries > 0)
					log.warning(message("no.valid.clock.file.found", Integer.toString(retries)));
				return;
			}
			if(readSavedData(last)) {
				for(int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					if(name.equals(last.getName()) || dead.contains(name))
						continue;
					files[i].delete();
				}
				return;
			}
			retries++;
			dead.add(last.getName());
		}
	}

	/**
	 * Each non-empty line reads "id status systemTime time length". Clocks go into a local map
	 * first and are merged only after the whole file parses, so one bad line loads nothing from
	 * this file. A later line with a repeated id wins.
	 */
	private boolean readSavedData(File file) {
		Map loaded = new HashMap();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String str;
			while((str = br.readLine()) != null) {
				if("".equals(str))
					continue;
				StringTokenizer st = new StringTokenizer(str, CLOCK_DELIM);
				RunningClock clock = new RunningClock();
				try {
					clock.id = st.nextToken();
					clock.status = Integer.parseInt(st.nextToken());
					// Because system_time is restored, an ACTIVE clock's next test() credits all
					// wall time since the save, including time the component was down.
					clock.system_time = stringToTime(st.nextToken());
					clock.time = Long.parseLong(st.nextToken());
					clock.length = Long.parseLong(st.nextToken());
				} catch(NoSuchElementException e) {
					log.warning(message("invalid.clock.file", file.getName(), homeDir, e.getMessage()));
					return false;
				} catch(NumberFormatException e) {
					log.warning(message("invalid.clock.file", file.getName(), homeDir, e.getMessage()));
					return false;
				}
				loaded.put(clock.id, clock);
			}
		} catch(IOException e) {
			log.warning(message("invalid.clock.file", file.getName(), homeDir, e.getMessage()));
			return false;
		} finally {
			if(br != null)
				try {
					br.close();
				} catch(IOException e) {
				}
		}
		synchronized(clocks) {
			clocks.putAll(loaded);
		}
		for(Iterator it = loaded.values().iterator(); it.hasNext(); ) {
			RunningClock clock = (RunningClock)it.next();
			log.info(message("found.clock", clock.id));
		}
		return true;
	}

	/**
	 * Values are copied under the lock and written without holding it. They reflect each clock's
	 * last test(), not the current moment.
	 */
	private void saveClock() {
		String name = timeToFileName(System.currentTimeMillis());
		name = new StringBuffer().append(name).append(".cl").toString();
		log.debug(message("saving.clock", name));

		Collection snapshot;
		synchronized(clocks) {
			snapshot = new HashSet(clocks.values());
		}

		File file = new File(homeDir, name);
		PrintWriter pw = null;

		try {
			pw = new PrintWriter(new FileOutputStream(file));
			char delim = CLOCK_DELIM.charAt(0);

			for(Iterator it = snapshot.iterator(); it.hasNext(); ) {
				RunningClock s = (RunningClock)it.next();
				pw.println(
					new StringBuffer()
					.append(s.id).append(delim)
					.append(s.status).append(delim)
					.append(timeToString(s.system_time)).append(delim)
					.append(s.time).append(delim)
					.append(s.length).toString());
			}
		} catch(FileNotFoundException e) {
			log.warning(message("cannot.save.clocks.to.file", file));
			return;
		} finally {
			if(pw != null)
				pw.close();
		}
		// A failed write (a full disk) leaves the previous file as the newest one.
		if(pw.checkError()) {
			log.warning(message("cannot.save.clocks.to.file", file));
			file.delete();
			return;
		}
		// The old file is removed only after the new one is written without error. A stop between
		// the two leaves both, and readSavedData then picks the newer.
		if(previousFile != null)
			previousFile.delete();
		previousFile = file;
	}

	private String timeToString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss.SSS").format(new Date(time));
	}

	private String timeToFileName(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time));
	}

	/**
	 * Must use the same pattern as timeToString so saved times read back.
	 */
	private long stringToTime(String time) {
		Date date = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss.SSS").parse(time, new ParsePosition(0));
		// An unparsable time rejects the file just as a bad number does.
		if(date == null)
			throw new NumberFormatException(time);
		return date.getTime();
	}

	/**
	 * Example for test(): ACTIVE, time 1000, system_time 5000, now 8000 gives time 4000. With
	 * length 3000 it becomes INACTIVE with time 3000.
	 */
	private static class RunningClock {
		private String id;
		private long system_time;
		private long time;
		private long length;
		private int status;

		public void test() {
			long now = System.currentTimeMillis();
			if(status == ACTIVE)
				time = now - system_time + time;
			system_time = now;
			if(time >= length) {
				status = INACTIVE;
				time = length;
			}
			// A clock that ran out and was then given more length becomes PAUSED rather than
			// resuming.
			if(time < length && status == INACTIVE)
				status = PAUSED;
		}

		public ExportedClock export() {
			// Brings time up to the present so the snapshot is current.
			test();
			return new ExportedClock(id, status, time, length);
		}
	}

	private class Saver implements Runnable {
		private SiteClock owner;
		private long timeout;

		Saver(SiteClock owner) {
			this.owner = owner;
			timeout = Duration.parseMillis(owner.config.get(SAVE_TIMEOUT_ATTRIBUTE));
		}

		/**
		 * Saves once immediately, then after each sleep. An interrupt, whether seen by the flag
		 * check or during sleep, ends the loop, and the final save after the loop always runs.
		 */
		public void run() {
			for(;;) {
				if(Thread.currentThread().interrupted()) {
					break;
				}
				owner.saveClock();
				try {
					Thread.currentThread().sleep(timeout);
				} catch(InterruptedException e) {
					break;
				}
			}
			owner.saveClock();
		}
	}
}
