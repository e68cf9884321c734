/*
 * Exercises the site manager inside a shell started by SiteFixture, checking login checks, login
 * data that depends on the clock state and the site's language rules, the reload of a changed site
 * file, and the handling of an unparsable site file. Each test starts its own shell in sh, looks
 * services up through it, and the @After method stops it. The clock c1 is created before login
 * data is read, because that data reports c1's clock, session id and problems.
 */
package pcms2.local.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.rmi.RemoteException;

import org.junit.After;
import org.junit.Test;

import pcms2.local.SiteFixture;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.site.ClockManagementService;
import pcms2.services.site.SiteService;
import pcms2.shell.TestShell;

public class SiteManagerTest {
    /**
     * Login "01" with password "12345". The reload test replaces that password text in SITE1 with
     * "54321", so after the reload this pair must be refused.
     */
    private static final LoginPassword TEAM01 = new LoginPassword("01", "12345");

    private TestShell sh;

    @After
    public void stop() throws Exception {
        // sh stays null when SiteFixture.start threw, and then there is nothing to stop.
        if (sh != null)
            sh.stop();
    }

    @Test
    public void loginChecksThePasswordAndLoginDataFollowsClockAndRules() throws Exception {
        sh = SiteFixture.start();
        ClockManagementService clocks = sh.lookup(ClockManagementService.class);
        // The clock length is in milliseconds: 5 * 3600 * 1000 = 18,000,000, which is five hours.
        clocks.createClock("c1", 5 * 3600 * 1000L);
        LoginService logins = sh.lookup(LoginService.class);
        LoginDataService data = sh.lookup(LoginDataService.class);

        // A wrong password and an unknown login both make login return false rather than throw,
        // unlike getLoginData further down.
        assertFalse(logins.login(new LoginPassword("01", "wrong")));
        assertFalse(logins.login(new LoginPassword("99", "12345")));
        assertTrue(logins.login(TEAM01));
        assertEquals("site2", sh.lookup(SiteService.class).getSiteByLogin("02").getName());

        LoginData ld = data.getLoginData(TEAM01);
        assertEquals("site1", ld.getSite());
        assertEquals("c1.team01", ld.getSessionId());
        assertEquals("Team One", ld.getPartyName());
        assertEquals("Contest One", ld.getContestName());
        assertEquals("c1", ld.getDefaultContestId());
        // Status 1 is what the clock reports before startClock, and in that state the problem list
        // is empty.
        assertEquals(1, ld.getClock().getStatus());
        assertEquals(0, ld.getProblems().length); // nothing is shown before the start

        clocks.startClock("c1");
        ProblemInformation[] problems = data.getLoginData(TEAM01).getProblems();
        assertEquals(2, problems.length);
        assertEquals("A", problems[0].alias);
        assertEquals("problems.aplusb", problems[0].id);
        // Problem A allows both languages; B shows the site's restriction.
        assertEquals(2, problems[0].languages.length);
        // the site's rule denies C for problems.max
        assertEquals("B", problems[1].alias);
        assertEquals(1, problems[1].languages.length);
        assertEquals("java", problems[1].languages[0].id);

        // getLoginData rejects a bad password by throwing AuthorizationFailedException, so a
        // normal return must fail the test.
        try {
            data.getLoginData(new LoginPassword("01", "wrong"));
            fail();
        } catch (AuthorizationFailedException e) {
            // wrong password
        }
    }

    @Test
    public void changedSiteFileIsReloaded() throws Exception {
        sh = SiteFixture.start();
        sh.lookup(ClockManagementService.class).createClock("c1", 1000);
        LoginService logins = sh.lookup(LoginService.class);
        assertTrue(logins.login(TEAM01));
        // TestShell.write moves the modification time forward even within one clock tick, so the
        // manager sees the file as changed.
        sh.write("sites/site1.xml", SiteFixture.SITE1.replace("12345", "54321"));
        // Polls for up to five seconds until the new password is accepted. The login helper is
        // used because a BooleanSupplier cannot throw the checked RemoteException.
        TestShell.waitFor(() -> login(logins, new LoginPassword("01", "54321")), 5000);
        assertFalse(logins.login(TEAM01));
    }

    @Test
    public void anUnparsableSiteFileAtStartStopsTheManagerCleanly() throws Exception {
        sh = SiteFixture.start();
        // The start tag is never closed, so the file cannot be parsed.
        sh.write("sites/site2.xml", "<site name=\"site2\"");
        try {
            sh.lookup(LoginService.class);
            fail();
        } catch (RuntimeException e) {
            // waits for a changed configuration
        }
        // The log must name the bad file but carry no stack trace; a plain message is expected.
        String log = new String(Files.readAllBytes(sh.file("logs/site-manager.log").toPath()));
        assertTrue(log, log.contains("site2.xml"));
        assertFalse(log, log.contains("Exception"));
    }

    /**
     * Wraps RemoteException unchecked so the call fits inside a waitFor condition.
     */
    private static boolean login(LoginService logins, LoginPassword lp) {
        try {
            return logins.login(lp);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
