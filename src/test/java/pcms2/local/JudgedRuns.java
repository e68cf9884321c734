package pcms2.local;

import java.rmi.RemoteException;
import java.util.HashMap;

import pcms2.local.run.LocalRunParameters;
import pcms2.services.Outcome;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.shell.TestShell;

/**
 * Jobs as the judge leaves them (run parameters, outcome, attributes, the "judged" flag), written
 * straight into the job repository of a shell; the names are those of example/config.
 */
public final class JudgedRuns {
    public static final String PROPERTIES =
        " judged-flag=\"judged\" outcome-property=\"outcome\" attributes-property=\"attributes\""
        + " run-parameters-property=\"run-parameters\" test-no-attribute=\"test-index\" score-attribute=\"run-score\"";

    private JudgedRuns() {
    }

    /** Adds the job repository to the shell. */
    public static JobControlService repository(TestShell sh) throws Exception {
        sh.write("config/job-repository.xml", "<job-repository directory=\"" + sh.file("repository").getAbsolutePath()
            + "\" retry-after=\"1m\"/>");
        SiteFixture.settle();
        return sh.lookup(JobControlService.class);
    }

    /**
     * A judged run "session.alias.attempt" of site1 with the given outcome, failed test index (or
     * -1) and score; the given flags are set as well.
     */
    public static String add(JobControlService control, String session, String alias, String problemId, int attempt,
        long time, Outcome outcome, int testIndex, int score, String... flags) throws RemoteException {
        String id = control.createJob(session + "." + alias + "." + attempt, 0);
        String[] all = new String[flags.length + 2];
        all[0] = "active";
        all[1] = "judged";
        System.arraycopy(flags, 0, all, 2, flags.length);
        JobImage image = control.getImage(id, all, new String[] {"run-parameters", "outcome", "attributes"});
        for (int i = 0; i < all.length; i++)
            image.setFlag(all[i], true);
        image.setProperty("run-parameters", new LocalRunParameters(session + "." + alias + "." + attempt, "c",
            problemId, session, null, 0, time, attempt, "site1"));
        image.setProperty("outcome", outcome);
        HashMap attributes = new HashMap();
        if (testIndex >= 0)
            attributes.put("test-index", Integer.valueOf(testIndex));
        attributes.put("run-score", Integer.valueOf(score));
        image.setProperty("attributes", attributes);
        if (!control.applyImage(image))
            throw new RemoteException("not applied: " + id);
        return id;
    }

    public static boolean flag(JobControlService control, String jobId, String flag) {
        try {
            return control.getImage(jobId, new String[] {flag}, null).getFlag(flag);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
