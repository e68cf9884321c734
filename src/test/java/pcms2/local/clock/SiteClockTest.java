/*
 * Tests the site-clock component through its service interfaces. The first test creates, starts,
 * pauses, rewinds and removes clocks. It then changes the configuration so the component restarts,
 * and checks that the new instance restores the surviving clock's state. The second test checks
 * that at startup, a newer clock file whose time field cannot be read is skipped in favour of an
 * older readable one.
 */
package pcms2.local.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import pcms2.services.site.Clock;
import pcms2.services.site.ClockManagementService;
import pcms2.services.site.ClockService;
import pcms2.services.site.NoSuchClockException;
import pcms2.shell.TestShell;

public class SiteClockTest {
    /**
     * Thirty days in milliseconds is 2,592,000,000, beyond int range, hence the 30L literal.
     */
    private static final long DAYS_30 = 30L * 24 * 3600 * 1000;

    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    @Test
    public void clocksAreManagedSavedAndRestoredAfterARestart() throws Exception {
        sh = TestShell.start();
        String home = sh.file("clocks").getAbsolutePath();
        // A short save interval means the state is on disk well before the configuration change
        // triggers a restart.
        sh.write("config/site-clock.xml", "<site-clock home=\"" + home + "\" save-interval=\"200ms\"/>");
        Thread.sleep(1000);
        ClockManagementService manager = sh.lookup(ClockManagementService.class);
        ClockService clocks = sh.lookup(ClockService.class);

        manager.createClock("c1", DAYS_30);
        manager.createClock("c2", 1000);
        // The status goes from 1 on creation to 2 after start and 3 after pause, as asserted
        // below.
        assertEquals(1, clocks.getClock("c1").getStatus());
        manager.startClock("c1");
        Thread.sleep(300);
        Clock running = clocks.getClock("c1");
        assertEquals(2, running.getStatus());
        // At least the 300 ms slept must have passed on the running clock.
        assertTrue(running.getTime() >= 300);
        manager.pauseClock("c1");
        long paused = clocks.getClock("c1").getTime();
        Thread.sleep(200);
        assertEquals(3, clocks.getClock("c1").getStatus());
        assertEquals(paused, clocks.getClock("c1").getTime());
        // Rewinds c1 to 60000 ms; the restored length below stays at DAYS_30, so -1 leaves the
        // length unchanged.
        manager.rewindClock("c1", 60000, -1);
        manager.removeClock("c2");
        assertArrayEquals(new String[] {"c1"}, manager.getClocks());

        // a changed configuration restarts the component: the clocks come back from the saved file
        sh.write("config/site-clock.xml", "<site-clock home=\"" + home + "\" save-interval=\"300ms\"/>");
        // Polls until the lookup returns a different ClockService instance; a RuntimeException
        // during the restart counts as not ready.
        TestShell.waitFor(() -> {
            try {
                return sh.lookup(ClockService.class) != clocks;
            } catch (RuntimeException e) {
                return false;
            }
        }, 5000);
        ClockService restarted = sh.lookup(ClockService.class);
        assertNotSame(clocks, restarted);
        Clock restored = restarted.getClock("c1");
        assertEquals(3, restored.getStatus());
        // The restored clock keeps both the paused status and the rewound time.
        assertEquals(60000, restored.getTime());
        assertEquals(DAYS_30, restored.getLength());
        try {
            restarted.getClock("c2");
            fail();
        } catch (NoSuchClockException e) {
            // removed clocks stay removed
        }
    }

    @Test
    public void aFileWithAnUnreadableTimeIsSkippedForTheNextNewest() throws Exception {
        sh = TestShell.start();
        sh.write("clocks/old.cl", "c5 3 2024-01-01,00:00:00.000 5000 60000\n");
        sh.write("clocks/new.cl", "c6 3 2024-01-01 0 1000\n");
        // Backdating old.cl by a minute makes new.cl the newest file and so the first one tried.
        sh.file("clocks/old.cl").setLastModified(System.currentTimeMillis() - 60000);
        sh.write("config/site-clock.xml", "<site-clock home=\"" + sh.file("clocks").getAbsolutePath() + "\" save-interval=\"1s\"/>");
        Thread.sleep(1000);
        Clock restored = sh.lookup(ClockService.class).getClock("c5");
        assertEquals(5000, restored.getTime());
        // c6 must be absent, showing nothing from the skipped file was loaded.
        assertArrayEquals(new String[] {"c5"}, sh.lookup(ClockManagementService.class).getClocks());
    }
}
