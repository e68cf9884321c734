/*
 * Logs in before each test, waits for the Submit button to become enabled, and then drives the
 * panel's selectors and dialogs. Runs that get through reach RunCatcher, whose shared list the
 * tests read. Refused submissions show a message and must leave that list unchanged.
 */
package pcms2.client.submit;

import static org.junit.Assert.assertEquals;
import static pcms2.client.ClientDriver.*;

import java.awt.Dialog;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import pcms2.client.ClientTestBase;
import pcms2.client.RunCatcher;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.ProblemInformation;
import pcms2.services.site.ClockManagementService;

/**
 * The Submit tab of a logged-in client against the real server: the run reaches the Receiver,
 * and each refusal shows its message.
 */
public class SubmitTest extends ClientTestBase {
    private Submit.SubmitPanel panel;
    private File source;

    @Before
    public void logIn() throws Exception {
        // A small C source in the server's directory gives the file selector a real path.
        source = new File(server.sh.dir, "a.c");
        Files.write(source.toPath(), "int main() { return 0; }\n".getBytes("UTF-8"));
        start(server.url, false);
        login("01", "12345");
        panel = (Submit.SubmitPanel)tab("Submit");
        // The later steps assume the panel is ready, which this checks by waiting for the Submit
        // button to become enabled.
        waitFor(() -> panel.submitButton.isEnabled() ? panel : null, 10000);
    }

    /** Chooses problem A, language GNU C and the file, presses Submit and, if asked, confirms. */
    private void submit(String file, boolean confirm) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Index 1 is problem A, as the first test asserts.
            panel.problemSelector.setSelectedIndex(1);
            panel.languageSelector.setSelectedIndex(1);
            panel.fileSelector.setText(file);
        });
        click(panel, "Submit");
        // When confirm is false, the caller deals with the confirm dialog itself or expects an
        // error message before it.
        if (confirm)
            click(dialog("Confirm submit"), "Submit");
    }

    @Test
    public void aSubmittedFileReachesTheReceiver() throws Exception {
        assertEquals("A. A plus B", panel.problemSelector.getItemAt(1));
        submit(source.getPath(), false);
        Dialog confirm = dialog("Confirm submit");
        // a refresh with the problems in another order, run by the confirm dialog's event loop
        LoginData real = ((LoginDataService)waitFor(() -> shell, 10000).lookupService(null, LoginDataService.class))
            .getLoginData(new LoginPassword("01", "12345"));
        ProblemInformation[] reordered = { real.getProblems()[1], real.getProblems()[0] };
        LoginData changed = (LoginData)Proxy.newProxyInstance(LoginData.class.getClassLoader(), new Class[] { LoginData.class },
            (p, m, a) -> m.getName().equals("getProblems") ? reordered : m.invoke(real, a));
        // Applied while the confirm dialog is open; the recorded run below is still for problem A,
        // so the submission keeps the problem chosen before the refresh.
        SwingUtilities.invokeAndWait(() -> panel.setLoginData(changed));
        click(confirm, "Submit");
        answer(optionPane("Your solution has been submitted."), JOptionPane.OK_OPTION);
        // Expected record: run id c1.team01.A.1, language c, file a.c.
        assertEquals("[c1.team01.A.1 c a.c]", RunCatcher.runs.toString());
    }

    @Test
    public void aMissingFileAnUnknownProblemAndAStoppedContestEachShowTheirMessage() throws Exception {
        int runs = RunCatcher.runs.size();
        // A path that does not exist is refused before any confirmation.
        submit(new File(server.sh.dir, "none.c").getPath(), false);
        answer(optionPane("does not exist"), JOptionPane.OK_OPTION);

        ProblemInformation a = panel.problems[0];
        // Replaces problem A with a copy under alias Z that keeps the same id, name, method and
        // languages, so the server answers with an invalid request; the original is put back
        // afterwards.
        panel.problems[0] = new ProblemInformation("Z", a.id, a.name, a.submitMethod, a.languages, null);
        submit(source.getPath(), true);
        answer(optionPane("Invalid request"), JOptionPane.OK_OPTION);
        panel.problems[0] = a;

        // the client still holds login data of a running contest
        ClockManagementService clocks = server.sh.lookup(ClockManagementService.class);
        // Pausing the clock stops the contest on the server while the client still holds
        // running-contest data; the finally restarts the clock so later tests find it running.
        clocks.pauseClock("c1");
        try {
            submit(source.getPath(), true);
            answer(optionPane("The contest is not running."), JOptionPane.OK_OPTION);
        } finally {
            clocks.startClock("c1");
        }
        // None of the three refused submissions created a run.
        assertEquals(runs, RunCatcher.runs.size());
    }
}
