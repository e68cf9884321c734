/*
 * Drives the judging chain end to end on one shared JudgingShell. Each job is created with phase
 * flags such as compile, initiate, evaluate or test. Each test then polls the repository until the
 * matching completion flag appears: compiled, initiated, evaluated or judged. A fail flag makes it
 * fail at once. Two C executables are compiled once before all tests and reused, while other tests
 * compile their own. Runs created through RunCreationService are found again by a query for judged
 * jobs whose run parameters carry the run id.
 */
package pcms2.judging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcms2.judging.plugins.TestSetJudgingScript;
import pcms2.judging.plugins.ioi.IOITestSet;
import pcms2.judging.services.JudgingScriptDescriptor;
import pcms2.judging.services.ProblemManagerService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.judging.RunCreationService;
import pcms2.services.judging.RunParameters;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VirtualFileSource;

/**
 * The judging chain through the real components, the job repository, gcc, javac and the checker
 * scripts: each phase is driven by the flags the judge sets.
 */
public class JudgingChainTest {
  /**
   * Started once for all tests, so every test's jobs live in one repository and draw run
   * directories from one counter.
   */
  private static JudgingShell js;
  /**
   * sum is the correct a+b program built from C_SUM; wrong is built from C_WRONG.
   */
  private static Executable sum;
  private static Executable wrong;

  @BeforeClass
  public static void start() throws Exception {
    js = new JudgingShell();
    sum = js.compile("c", "sum.c", JudgingShell.C_SUM);
    wrong = js.compile("c", "wrong.c", JudgingShell.C_WRONG);
  }

  @AfterClass
  public static void stop() throws Exception {
    js.sh.stop();
  }

  /**
   * Returns the descriptor of problem "problems.sum" for a scoring-model URL such as ICPC or IOI.
   * Tests put it in the job attributes under "judging-script".
   */
  private static JudgingScriptDescriptor script(String type) throws Exception {
    return js.sh.lookup(ProblemManagerService.class).getScriptDescriptor("problems.sum", new URL(type));
  }

  /** Runs the evaluate phase (evaluator and tester adapters) on a job until it is evaluated. */
  private static JobImage evaluate(Executable executable, String type, Map attributes, String... flags) throws Exception {
    // With no flags given, only "evaluate" is set. Each call gets a fresh run directory named by
    // System.nanoTime, so outputs of earlier calls cannot be picked up. A null map becomes an
    // empty HashMap, and the helper returns once "evaluated" is set.
    String id = js.job(flags.length == 0 ? new String[] { "evaluate" } : flags,
        "problem-id", "problems.sum", "scoring-model", new URL(type), "run-directory", new VFP("runs/e" + System.nanoTime()),
        "executable", executable, "attributes", attributes == null ? new HashMap() : (HashMap)attributes);
    return js.await(id, "evaluated", "outcome", "attributes", "results", "run-directory");
  }

  @Test
  public void compilerCompilesCAndJavaAndGivesCompilationError() throws Exception {
    // sum is the first source written, so its single binary "sum" lies in runs/t1/sources.
    assertEquals("linux.elf", sum.getId());
    assertArrayEquals(new VFN[] { new VFN(new VFP("runs/t1/sources"), "sum") }, sum.getBinaries());
    Executable java = js.compile("java", "Main.java", JudgingShell.JAVA_SUM);
    assertEquals("java.class", java.getId());
    assertEquals("Main.class", java.getBinaries()[0].getName());
    // {current} names the compiled file, not the submission's first file.
    VFN sol = js.source("sol.c", JudgingShell.C_SUM);
    // notes.txt is listed first but is not a .c file, so the c-files language skips it and the
    // binary is named after sol.c.
    js.sh.write(sol.getVFP() + "/notes.txt", "not C");
    String id = js.job(new String[] { "compile" }, "language-id", "c-files", "sources",
        new VFN[] { new VFN(sol.getVFP(), "notes.txt"), sol });
    assertEquals("sol", ((Executable)js.await(id, "compiled", "executable").getProperty("executable")).getBinaries()[0].getName());
    // A source that fails to compile still reaches "compiled", with outcome COMPILATION_ERROR and
    // no executable property.
    id = js.job(new String[] { "compile" }, "language-id", "c", "sources", new VFN[] { js.source("bad.c", JudgingShell.C_BAD) });
    JobImage image = js.await(id, "compiled", "executable", "outcome");
    assertTrue(String.valueOf(image.getProperty("outcome")), ((Outcome)image.getProperty("outcome")).is(Outcome.COMPILATION_ERROR));
    assertEquals(null, image.getProperty("executable"));
  }

  @Test
  public void problemManagerCompilesTheIcpcAndIoiScripts() throws Exception {
    ProblemManagerService problems = js.sh.lookup(ProblemManagerService.class);
    // The ICPC script has the alt verifier and one unnamed test set, fetched with null, holding
    // three tests and a "2s" limit read as 2000 ms.
    TestSetJudgingScript icpc = (TestSetJudgingScript)problems.getJudgingScript(script(JudgingShell.ICPC));
    assertEquals("alt", icpc.getVerifierType());
    assertEquals(3, icpc.getTestSet(null).getTests());
    assertEquals(2000, icpc.getTestSet(null).getTimeLimit());
    TestSetJudgingScript ioi = (TestSetJudgingScript)problems.getJudgingScript(script(JudgingShell.IOI));
    assertEquals("testlib", ioi.getVerifierType());
    // getMaxPoints(2) is the third test's value in the "full" set, 40 in problem.xml.
    assertEquals(40, ((IOITestSet)ioi.getTestSet("full")).getMaxPoints(2));
  }

  @Test
  public void testerRunsOneTestAndTheVerifiersCheckIt() throws Exception {
    // The tester runs the test the attributes name; the evaluator then records its result.
    Map attributes = new HashMap();
    attributes.put("judging-script", script(JudgingShell.ICPC));
    attributes.put("test-index", Integer.valueOf(2));
    // test-index 2 is the third test, "1000000000 1000000000". Its output lands in
    // test-03/_output, one past the index, and holds 2000000000.
    JobImage image = evaluate(sum, JudgingShell.ICPC, attributes, "evaluate", "test");
    assertEquals(Outcome.ACCEPTED, JudgingShell.attributes(image).get("test-result"));
    String output = image.getProperty("run-directory") + "/test-03/_output";
    assertEquals("2000000000\n", new String(Files.readAllBytes(js.sh.file(output).toPath())));
    // Index 1 is the "10 -4" test, where C_WRONG adds one and prints 7 instead of 6, so the alt
    // checker's cmp fails.
    attributes.put("test-index", Integer.valueOf(1));
    image = evaluate(wrong, JudgingShell.ICPC, attributes, "evaluate", "test");
    assertTrue(((Outcome)JudgingShell.attributes(image).get("test-result")).is(Outcome.WRONG_ANSWER));
    // testlib: the verdict and the comment come from the checker's result file.
    attributes.put("judging-script", script(JudgingShell.IOI));
    attributes.put("use-testset", "full");
    attributes.put("run-test-scores", new int[3]);
    // test-index is still 1 from the previous step, so the failing test is run again.
    // run-test-scores gets one slot for each of the three tests of the full set.
    image = evaluate(wrong, JudgingShell.IOI, attributes, "evaluate", "test");
    assertEquals(Outcome.WRONG_ANSWER.derive("tokens"), ((List)image.getProperty("results")).get(0));
  }

  @Test
  public void idleCheckerIsEndedAfterTenSeconds() throws Exception {
    Map attributes = new HashMap();
    attributes.put("judging-script", script(JudgingShell.ICPC));
    attributes.put("test-index", Integer.valueOf(0));
    try {
      // C_HANG prints "hang", so check.sh sleeps 60 s. await turns the fail flag into an
      // AssertionError whose message ends with the fail-comment, and that is what the catch
      // inspects.
      evaluate(js.compile("c", "hang.c", JudgingShell.C_HANG), JudgingShell.ICPC, attributes, "evaluate", "test");
      // fail also throws AssertionError, but its message "judged" does not end with the expected
      // text, so the assertion in the catch still fails.
      fail("judged");
    } catch (AssertionError e) {
      // The job fails with the checker's outcome.
      assertTrue(e.getMessage(), e.getMessage().endsWith("The checker ended with idleness-limit-exceeded"));
    }
  }

  @Test
  public void evaluatorKeepsTheDescriptorOfTheScriptItUsed() throws Exception {
    // The ICPC descriptor resolves, so the ICPC evaluator judges and its descriptor stays,
    // although the job names the IOI model.
    Map attributes = new HashMap();
    attributes.put("judging-script", script(JudgingShell.ICPC));
    attributes.put("test-index", Integer.valueOf(0));
    // Only the evaluate flag is set, so the outcome comes from this preset test-result,
    // WRONG_ANSWER.
    attributes.put("test-result", Outcome.WRONG_ANSWER);
    JobImage image = evaluate(sum, JudgingShell.IOI, attributes);
    assertEquals(Outcome.WRONG_ANSWER, image.getProperty("outcome"));
    assertEquals(script(JudgingShell.ICPC), JudgingShell.attributes(image).get("judging-script"));
  }

  @Test
  public void icpcEvaluationEndsAtTheFirstFailedTest() throws Exception {
    // With no attributes given, C_WRONG passes test 0 and fails test 1. Evaluation stops there,
    // leaving test-index 1 and two results.
    JobImage image = evaluate(wrong, JudgingShell.ICPC, null);
    assertTrue(((Outcome)image.getProperty("outcome")).is(Outcome.WRONG_ANSWER));
    assertEquals(Integer.valueOf(1), JudgingShell.attributes(image).get("test-index"));
    assertEquals(2, ((List)image.getProperty("results")).size());
    // The endless loop exceeds the 2 s limit. The program returning 3 is a runtime error already
    // on test 0.
    image = evaluate(js.compile("c", "loop.c", JudgingShell.C_LOOP), JudgingShell.ICPC, null);
    assertTrue(((Outcome)image.getProperty("outcome")).is(Outcome.TIME_LIMIT_EXCEEDED));
    image = evaluate(js.compile("c", "exit.c", JudgingShell.C_EXIT), JudgingShell.ICPC, null);
    assertTrue(((Outcome)image.getProperty("outcome")).is(Outcome.RUNTIME_ERROR));
    assertEquals(Integer.valueOf(0), JudgingShell.attributes(image).get("test-index"));
  }

  @Test
  public void ioiEvaluationScoresEveryTest() throws Exception {
    Map attributes = new HashMap();
    attributes.put("use-testset", "full");
    // IOI scores every test even after a failure: C_WRONG earns 30 + 0 + 40 = 70 of 100 points,
    // and the outcome is still ACCEPTED.
    JobImage image = evaluate(wrong, JudgingShell.IOI, attributes);
    assertEquals(Outcome.ACCEPTED, image.getProperty("outcome"));
    assertArrayEquals(new int[] { 30, 0, 40 }, (int[])JudgingShell.attributes(image).get("run-test-scores"));
    assertEquals(Integer.valueOf(70), JudgingShell.attributes(image).get("run-score"));
    assertEquals(Integer.valueOf(100), JudgingShell.attributes(image).get("run-max-score"));
  }

  @Test
  public void preevaluatorChoosesTheTestSetOfTheScoringModel() throws Exception {
    // Only the initiate flag is set. The preevaluator writes use-testset "full" for the IOI model
    // and leaves it unset for ICPC.
    String id = js.job(new String[] { "initiate" }, "scoring-model", new URL(JudgingShell.IOI));
    assertEquals("full", JudgingShell.attributes(js.await(id, "initiated", "attributes")).get("use-testset"));
    id = js.job(new String[] { "initiate" }, "scoring-model", new URL(JudgingShell.ICPC));
    assertEquals(null, JudgingShell.attributes(js.await(id, "initiated", "attributes")).get("use-testset"));
  }

  /**
   * Submits one in-memory source as a new run flagged "submitted" and returns the id of its judged
   * job. The nanoTime run id keeps runs from different tests apart.
   */
  private static String createRun(String language, String name, String text, String type) throws Exception {
    final byte[] bytes = text.getBytes("UTF-8");
    VirtualFileSource source = new VirtualFileSource() {
      public String getName() { return name; }
      public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
      public boolean delete() { return true; }
    };
    String runId = "run-" + System.nanoTime();
    js.sh.lookup(RunCreationService.class).createRun(new RunParameters(runId, language, "problems.sum", new URL(type), 0, 0),
        new VirtualFileSource[] { source }, new String[] { "submitted" });
    return judged(runId);
  }

  /** Waits for the judged job of the run and returns its id. */
  private static String judged(String runId) throws Exception {
    // The query selects judged jobs with their run-parameters. It is repeated every 100 ms for up
    // to 180000 ms until one carries the given run id.
    JobQueryService.Connection query = js.sh.lookup(JobQueryService.class).connect(new JobRequest(
        new JobRequest.FlagRequest[] { new JobRequest.FlagRequest("judged", 1) }, new String[] { "run-parameters" }), null);
    long end = System.currentTimeMillis() + 180000;
    while (System.currentTimeMillis() < end) {
      JobSnapshot[] judged = query.select();
      for (int i = 0; i < judged.length; i++)
        if (((RunParameters)judged[i].getProperty("run-parameters")).id.equals(runId))
          return judged[i].getId();
      Thread.sleep(100);
    }
    throw new AssertionError("run " + runId + " not judged");
  }

  @Test
  public void judgeTakesACreatedRunThroughEveryPhase() throws Exception {
    String id = createRun("c", "sol.c", JudgingShell.C_SUM, JudgingShell.ICPC);
    // submitted and fail are requested so the test can check that the run kept "submitted" and
    // never failed. test-index 2 shows all three tests were reached.
    JobImage image = js.jobs.getImage(id, new String[] { "submitted", "fail" }, new String[] { "outcome", "attributes", "results" });
    assertEquals(Outcome.ACCEPTED, image.getProperty("outcome"));
    assertEquals(Integer.valueOf(2), JudgingShell.attributes(image).get("test-index"));
    assertTrue(image.getFlag("submitted") && !image.getFlag("fail"));
    id = createRun("java", "Main.java", JudgingShell.JAVA_SUM, JudgingShell.IOI);
    image = js.jobs.getImage(id, null, new String[] { "outcome", "attributes" });
    assertEquals(Outcome.ACCEPTED, image.getProperty("outcome"));
    assertEquals(Integer.valueOf(100), JudgingShell.attributes(image).get("run-score"));
    id = createRun("c", "bad.c", JudgingShell.C_BAD, JudgingShell.ICPC);
    assertTrue(((Outcome)js.jobs.getImage(id, null, new String[] { "outcome" }).getProperty("outcome")).is(Outcome.CE));
  }

  @Test
  public void judgeTestSubmitsItsSource() throws Exception {
    // The judge-test component reads this configuration at start, submits a.c as run "judge-test",
    // and the judged job must be ACCEPTED. The XML entities stand for the angle brackets, quotes
    // and ampersand of the C source.
    js.sh.write("config/judge-test.xml", "<judge-test start=\"always\" run-id=\"judge-test\" language-id=\"c\""
        + " problem-id=\"problems.sum\" scoring-model=\"" + JudgingShell.ICPC + "\"><source name=\"a.c\" value=\""
        + "#include &lt;stdio.h&gt;`int main(){long long a,b;scanf(&quot;%lld%lld&quot;,&amp;a,&amp;b);"
        + "printf(&quot;%lld\\n&quot;,a+b);return 0;}\"/></judge-test>");
    String id = judged("judge-test");
    assertEquals(Outcome.ACCEPTED, js.jobs.getImage(id, null, new String[] { "outcome" }).getProperty("outcome"));
  }
}
