/*
 * Tests the VFS tracking service with a 100 ms polling interval over a VFS rooted at the test
 * directory. One test checks that only watched files that changed are reported, and that a removed
 * listener hears nothing. The other checks that listeners which remove themselves or throw during
 * a notification stop neither the other listeners nor later notifications. Results are gathered in
 * CopyOnWriteArrayLists because the tracker's thread adds to them while the test thread reads
 * them.
 */
package pcms2.local.util;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import pcms2.services.local.VFTrackingService;
import pcms2.services.vfs.VFN;
import pcms2.shell.TestShell;

public class FileTrackerTest {
    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    @Test
    public void listenersHearOfChangedFilesOnly() throws Exception {
        sh = TestShell.start();
        sh.write("config/vfs.xml", "<vfs root=\"" + sh.dir.getAbsolutePath() + "\"/>");
        sh.write("config/file-tracker.xml", "<file-tracker interval=\"100ms\"/>");
        sh.write("a/one.txt", "1");
        sh.write("a/two.txt", "2");
        // Gives the shell time to read both configuration files and lets the files exist before
        // listeners are added, so their creation is not reported as a change.
        Thread.sleep(1000);
        VFTrackingService tracker = sh.lookup(VFTrackingService.class);
        List<VFN> changed = new CopyOnWriteArrayList<VFN>();
        // One listener instance is registered for two files, and removing it for two.txt later
        // relies on this same instance.
        VFTrackingService.Listener listener = changed::add;
        tracker.addListener(new VFN("a/one.txt"), listener);
        tracker.addListener(new VFN("a/two.txt"), listener);
        Thread.sleep(300);
        // About three polling intervals have passed with no writes, so any event at this point
        // would be spurious.
        assertEquals(0, changed.size());

        sh.write("a/one.txt", "one");
        TestShell.waitFor(() -> changed.size() > 0, 5000);
        // The extra wait catches a duplicate event or one for two.txt arriving after the first.
        Thread.sleep(300);
        assertEquals(1, changed.size());
        assertEquals(new VFN("a/one.txt"), changed.get(0));

        tracker.removeListener(new VFN("a/two.txt"), listener);
        sh.write("a/two.txt", "two");
        // Five polling intervals, enough for a change to two.txt to be reported if the listener
        // were still attached.
        Thread.sleep(500);
        assertEquals(1, changed.size());
    }

    @Test
    public void listenersMayLeaveOrFailWhenNotified() throws Exception {
        sh = TestShell.start();
        sh.write("config/vfs.xml", "<vfs root=\"" + sh.dir.getAbsolutePath() + "\"/>");
        sh.write("config/file-tracker.xml", "<file-tracker interval=\"100ms\"/>");
        sh.write("a/one.txt", "1");
        Thread.sleep(1000);
        VFTrackingService tracker = sh.lookup(VFTrackingService.class);
        VFN one = new VFN("a/one.txt");
        List<String> heard = new CopyOnWriteArrayList<String>();
        // An array lets each lambda refer to itself through leaving[k] so that it can remove
        // itself; k is an effectively final copy of i.
        VFTrackingService.Listener[] leaving = new VFTrackingService.Listener[2];
        for (int i = 0; i < leaving.length; i++) {
            int k = i;
            leaving[k] = vfn -> {
                heard.add("leaving");
                tracker.removeListener(vfn, leaving[k]);
            };
            tracker.addListener(one, leaving[k]);
        }
        tracker.addListener(one, vfn -> {
            heard.add("failing");
            throw new IllegalStateException("listener failure");
        });

        sh.write("a/one.txt", "one");
        // The first change is heard by all three listeners: two "leaving" entries and one
        // "failing".
        TestShell.waitFor(() -> heard.size() == 3, 5000);
        sh.write("a/one.txt", "uno");
        // After the second change only the throwing listener remains, so exactly one entry is
        // added. This shows the throwing listener stays registered and delivery goes on.
        TestShell.waitFor(() -> heard.size() == 4, 5000);
        Thread.sleep(300);
        assertEquals(4, heard.size());
        assertEquals("failing", heard.get(3));
    }
}
