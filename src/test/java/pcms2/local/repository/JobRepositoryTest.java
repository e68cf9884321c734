/*
 * Exercises the job repository in a real test shell through four services: control creates jobs
 * and reads and applies images, management reports to listeners, processing serves worker
 * connections that get and finish jobs, and query selects snapshots. Each test calls start, which
 * writes a configuration pointing at a new temporary directory where the repository stores its
 * jobs. Tests that restart reopen that same directory. Requests select jobs by flag name and an
 * integer mode. In these tests, mode 1 needs the flag set and mode 2 needs it unset. Mode 3 does
 * not filter, yet it makes the flag readable in snapshots.
 */
package pcms2.local.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import pcms2.framework.ComponentContext;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobRequest.FlagRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.shell.TestShell;

/**
 * The job repository in the real shell.
 */
public class JobRepositoryTest {

	/**
	 * Replaced when dirtyNamesOnlyAndPersistence restarts the shell; tearDown stops whichever
	 * shell is current.
	 */
	private TestShell sh;
	/**
	 * The directory for the current test, kept so that a restart can load the same jobs.
	 */
	private File dir;

	private JobControlService start(String attributes) throws Exception {
		dir = java.nio.file.Files.createTempDirectory("repository").toFile();
		// The extra attributes are spliced into the element, for example retry-after or id-prefix.
		sh = TestShell.start("config/job-repository.xml", "<job-repository directory=\"" + dir + "\" " + attributes + "/>");
		return lookup(sh, JobControlService.class);
	}

	/** Looks a service up, waiting while the shell has not yet read the configuration. */
	public static <T> T lookup(TestShell sh, Class<T> iface) throws InterruptedException {
		// Retries every 100 ms for up to 10 seconds. After the deadline, ServiceNotFoundException
		// is rethrown; any other exception propagates at once.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
			try {
				return sh.lookup(iface);
			} catch (ComponentContext.ServiceNotFoundException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		if (sh != null)
			sh.stop();
	}

	private static JobRequest request(String[] properties, Object... flags) {
		// The flags alternate a name and an Integer mode, so ("x", 1, "y", 2) becomes two
		// FlagRequests. Integer division ignores an odd trailing element.
		FlagRequest[] fr = new FlagRequest[flags.length / 2];
		for (int i = 0; i < fr.length; i++)
			fr[i] = new FlagRequest((String)flags[2 * i], ((Integer)flags[2 * i + 1]).intValue());
		return new JobRequest(fr, properties);
	}

	private static String job(JobControlService control, String run, int priority, String... flags) throws RemoteException {
		String id = control.createJob(run, priority);
		// The image covers only the named flags. Each one is set to true, and applyImage must
		// report success.
		JobImage image = control.getImage(id, flags, null);
		for (String f : flags)
			image.setFlag(f, true);
		assertTrue(control.applyImage(image));
		return id;
	}

	/** Create, set through an image, process, query, listen; the jobs survive a restart. */
	@Test
	public void jobLifeAndRestart() throws Exception {
		JobControlService control = start("retry-after=\"1m\"");
		// Filled by listener callbacks while the test thread reads it, so it is synchronized and
		// read through waitFor.
		final List events = Collections.synchronizedList(new ArrayList());
		sh.lookup(JobManagementService.class).addJobListener(new JobManagementService.Listener() {
			public void jobAdded(JobSnapshot s) { events.add("added " + s.getFlag("done")); }
			public void jobChanged(JobSnapshot s) { events.add("changed " + s.getFlag("done")); }
			public void jobRemoved(JobSnapshot s) { events.add("removed"); }
		}, request(new String[] {"outcome"}, "run", 1, "done", 3));

		String id = control.createJob("r1", 0);
		// An image can read and write only the flags and properties named when it is taken.
		JobImage image = control.getImage(id, new String[] {"run"}, new String[] {"outcome"});
		image.setFlag("run", true);
		image.setProperty("outcome", "pending");
		assertTrue(control.applyImage(image));

		JobProcessingService.Connection worker = sh.lookup(JobProcessingService.class)
			.connect("w", request(new String[] {"outcome"}, "run", 1, "done", 2), null);
		JobImage got = worker.get();
		assertEquals(id, got.getId());
		assertEquals("pending", got.getProperty("outcome"));
		got.setFlag("done", true);
		got.setProperty("outcome", "finished");
		// done stores the image's changes, and the job's later state is checked through the query
		// below.
		worker.done(got);

		JobSnapshot[] found = sh.lookup(JobQueryService.class)
			.connect(request(new String[] {"outcome"}, "done", 1), null).select();
		assertEquals(1, found.length);
		assertEquals("finished", found[0].getProperty("outcome"));

		JobImage clear = control.getImage(id, new String[] {"run"}, null);
		clear.setFlag("run", false);
		// Clearing "run" makes the job stop matching the listener's request, which is reported as
		// a removal, the third event.
		control.applyImage(clear);
		TestShell.waitFor(() -> events.size() == 3, 5000);
		assertEquals("[added false, changed true, removed]", events.toString());

		// a changed configuration restarts the component, which loads the jobs from its directory
		sh.write("config/job-repository.xml", "<job-repository directory=\"" + dir + "\"/>");
		// Waits until the lookup returns a new instance. A ServiceNotFoundException while the
		// component restarts counts as not ready yet.
		TestShell.waitFor(() -> {
			try {
				return sh.lookup(JobControlService.class) != control;
			} catch (ComponentContext.ServiceNotFoundException e) {
				return false;
			}
		}, 10000);
		JobControlService control2 = sh.lookup(JobControlService.class);
		// Flags and properties written before the restart are read back from the directory.
		JobImage again = control2.getImage(id, new String[] {"done", "run"}, new String[] {"outcome"});
		assertTrue(again.getFlag("done"));
		assertFalse(again.getFlag("run"));
		assertEquals("finished", again.getProperty("outcome"));
		// Ids keep increasing after a reload: the new id sorts after the old one.
		String next = control2.createJob("r1", 0);
		assertFalse(next.equals(id));
		assertTrue(next.compareTo(id) > 0);
	}

	/** Flag modes, duplicate names, accept() on a view holding only the requested items. */
	@Test
	public void matching() throws Exception {
		JobControlService control = start("");
		// Job a has x and y, job b has only x, and job c has only y.
		String a = job(control, "a", 0, "x", "y");
		String b = job(control, "b", 0, "x");
		job(control, "c", 0, "y");
		JobImage p = control.getImage(b, null, new String[] {"p", "q"});
		p.setProperty("p", "keep");
		// Property q is stored but not requested by the filtered request below.
		p.setProperty("q", "hidden");
		control.applyImage(p);
		JobQueryService query = sh.lookup(JobQueryService.class);

		// x set and y unset matches only b.
		JobSnapshot[] s = query.connect(request(null, "x", 1, "y", 2), null).select();
		assertEquals(1, s.length);
		assertEquals(b, s[0].getId());
		// z is never set, and mode 3 does not filter, so a and b both match.
		assertEquals(2, query.connect(request(null, "x", 1, "z", 3), null).select().length);
		// The same name with opposite modes matches nothing.
		assertEquals(0, query.connect(request(null, "x", 1, "x", 2), null).select().length);

		final List seen = new ArrayList();
		// The view passed to accept holds only what the request names: flag x and property p. So y
		// reads as false for a even though it is set, and q reads as null for b. Job c never
		// reaches accept because it lacks x. Only b passes, because its p is non-null.
		JobRequest filtered = new JobRequest(new FlagRequest[] {new FlagRequest("x", 1)}, new String[] {"p"}) {
			public boolean accept(JobSnapshot view) {
				seen.add(view.getId() + " " + view.getFlag("y") + " " + view.getProperty("p") + " " + view.getProperty("q"));
				return view.getProperty("p") != null;
			}
		};
		s = query.connect(filtered, null).select();
		assertEquals(1, s.length);
		assertEquals(b, s[0].getId());
		assertEquals("[" + a + " false null null, " + b + " false keep null]", seen.toString());

		// a new listener is first told of the jobs already matching, in creation order
		final List added = Collections.synchronizedList(new ArrayList());
		sh.lookup(JobManagementService.class).addJobListener(new JobManagementService.Listener() {
			public void jobAdded(JobSnapshot s) { added.add(s.getId()); }
			public void jobChanged(JobSnapshot s) {}
			public void jobRemoved(JobSnapshot s) {}
		}, request(null, "x", 1));
		TestShell.waitFor(() -> added.size() == 2, 5000);
		assertEquals(java.util.Arrays.asList(a, b), added);
	}

	/** A delivered job is locked for its work type until done or close; get() blocks and can be interrupted. */
	@Test
	public void locking() throws Exception {
		JobControlService control = start("");
		JobProcessingService processing = sh.lookup(JobProcessingService.class);
		JobRequest todo = request(null, "todo", 1);
		// c1 and c2 share work type "w", while other uses "v". Locks are per work type, so other
		// can get a job that c1 holds.
		final JobProcessingService.Connection c1 = processing.connect("w", todo, null);
		final JobProcessingService.Connection c2 = processing.connect("w", todo, null);
		JobProcessingService.Connection other = processing.connect("v", todo, null);
		String low = job(control, "low", 0, "todo");
		String high = job(control, "high", 5, "todo");

		// The job with priority 5 comes before the one with priority 0.
		assertEquals(high, c1.get().getId());
		// c1 now holds both jobs for work type "w".
		JobImage held = c1.get();
		assertEquals(low, held.getId());
		// Work type "v" still gets the high-priority job although c1 holds it for "w".
		assertEquals(high, other.get().getId());

		final BlockingQueue got = new ArrayBlockingQueue(4);
		Thread t = new Thread() {
			public void run() {
				try {
					// Collects each id that c2 gets until the thread is interrupted or get throws.
					while (true)
						got.add(c2.get().getId());
				} catch (InterruptedException e) {
					got.add("interrupted");
				} catch (Exception e) {
					got.add(e.toString());
				}
			}
		};
		t.start();
		// Nothing arrives within 300 ms, because both jobs are locked for "w" by c1.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
		// done() leaves the job matching, so c2 gets it; close() frees the other one
		c1.done(held);
		assertEquals(low, got.poll(5, TimeUnit.SECONDS));
		c1.close();
		// Closing twice does not throw.
		c1.close();
		assertEquals(high, got.poll(5, TimeUnit.SECONDS));
		// c2 now holds both jobs, so no more deliveries come.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
		t.interrupt();
		// Interrupting the thread makes the blocked get throw InterruptedException.
		assertEquals("interrupted", got.poll(5, TimeUnit.SECONDS));
		try {
			// get on a closed connection throws RemoteException.
			c1.get();
			fail("get on a closed connection");
		} catch (RemoteException e) {
		}
	}

	/** A job not done is offered again after retry-after; close() wakes a blocked get(). */
	@Test
	public void leaseAndClose() throws Exception {
		JobControlService control = start("retry-after=\"300ms\"");
		JobProcessingService processing = sh.lookup(JobProcessingService.class);
		String id = job(control, "a", 0, "todo");
		JobProcessingService.Connection c1 = processing.connect("w", request(null, "todo", 1), null);
		// Delivered, but not finished with done.
		assertEquals(id, c1.get().getId());
		long start = System.currentTimeMillis();
		// The second get waits for the 300 ms lease to expire and then gets the same job again.
		// The 250 ms threshold leaves room for timing slack.
		assertEquals(id, c1.get().getId());
		assertTrue(System.currentTimeMillis() - start >= 250);

		// No job sets "none", so c2.get blocks until the connection is closed.
		final JobProcessingService.Connection c2 = processing.connect("w", request(null, "none", 1), null);
		final BlockingQueue got = new ArrayBlockingQueue(1);
		new Thread() {
			public void run() {
				try {
					c2.get();
				} catch (Exception e) {
					got.add(e.getClass().getName());
				}
			}
		}.start();
		// The pause lets the thread enter get before close is called.
		Thread.sleep(200);
		c2.close();
		assertEquals(RemoteException.class.getName(), got.poll(5, TimeUnit.SECONDS));
	}

	/** Only names set through an image are written: two writers of one job do not overwrite each other. */
	@Test
	public void dirtyNamesOnlyAndPersistence() throws Exception {
		// With this prefix, ids take the form "run." followed by a six-digit number, such as
		// run.000002.
		JobControlService control = start("id-prefix=\"run\"");
		String id = control.createJob("a", 0);
		assertTrue(id.startsWith("run."));
		JobImage one = control.getImage(id, new String[] {"x", "y"}, new String[] {"p", "q"});
		// Both images are taken before either is applied.
		JobImage two = control.getImage(id, new String[] {"x", "y"}, new String[] {"p", "q"});
		one.setFlag("x", true);
		one.setProperty("p", new ArrayList(Collections.singletonList("v")));
		two.setFlag("y", true);
		two.setProperty("q", "w");
		assertTrue(control.applyImage(one));
		// Applying the second image keeps x and p from the first, because only the names set on an
		// image are written.
		assertTrue(control.applyImage(two));
		// values are copies: changing the applied list changes nothing stored
		((List)one.getProperty("p")).add("changed");

		sh.stop();
		// A stray .temp file with a higher number is removed on reload and does not count as a
		// job. The next id is therefore run.000002, and run.000099 is unknown.
		new File(dir, "run.000099.temp").createNewFile();
		sh = TestShell.start("config/job-repository.xml", "<job-repository id-prefix=\"run\" directory=\"" + dir + "\"/>");
		JobControlService control2 = lookup(sh, JobControlService.class);
		JobImage image = control2.getImage(id, new String[] {"x", "y"}, new String[] {"p", "q"});
		assertTrue(image.getFlag("x"));
		assertTrue(image.getFlag("y"));
		assertEquals(Collections.singletonList("v"), image.getProperty("p"));
		assertEquals("w", image.getProperty("q"));
		// Setting a property to null makes it read back as null.
		image.setProperty("q", null);
		control2.applyImage(image);
		assertNull(control2.getImage(id, null, new String[] {"q"}).getProperty("q"));
		assertFalse(new File(dir, "run.000099.temp").exists());
		assertEquals("run.000002", control2.createJob("b", 0));
		try {
			control2.getImage("run.000099", null, null);
			fail("unknown job");
		} catch (RemoteException e) {
		}
		// applyImage returns false, without throwing, for an image that did not come from getImage
		// and whose setters do nothing.
		assertSame(Boolean.FALSE, Boolean.valueOf(control2.applyImage(new JobImage() {
			public String getId() { return id; }
			public boolean getFlag(String name) { return true; }
			public Object getProperty(String name) { return null; }
			public void setFlag(String name, boolean value) {}
			public void setProperty(String name, Object value) {}
		})));
	}
}
