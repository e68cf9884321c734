/*
 * Builds the environment for the judging tests. The constructor starts a TestShell and writes the
 * problem files: two shell checkers, three a+b tests, and problem.xml with an ICPC and an IOI
 * script. It then writes component configurations copied from example/config, with paths and
 * scoring-model URLs replaced. The shell picks these files up only after they are written, so the
 * constructor waits until JobControlService can be looked up. The helpers then create jobs from
 * flags and name/value pairs, poll a job until a flag appears, and compile sources through the
 * compile phase, each source in its own run directory.
 */
package pcms2.judging;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import pcms2.services.invoke.Executable;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.shell.TestShell;

/**
 * A shell running the judging components of example/config on a temporary directory that is also
 * the VFS root, with the job repository, the problem factory and problem "problems.sum" (ICPC
 * script with the alt checker, IOI script "full" with the testlib one, three a+b tests).
 */
public final class JudgingShell {
  /**
   * Scoring-model URLs put into problem-manager.xml and preevaluator.xml and used as the script
   * types in problem.xml.
   */
  public static final String ICPC = "file:/judging/icpc";
  public static final String IOI = "file:/judging/ioi";

  public static final String C_SUM = "#include <stdio.h>\nint main(){long long a,b;scanf(\"%lld%lld\",&a,&b);printf(\"%lld\\n\",a+b);return 0;}";
  /** Wrong on test 2 ("10 -4"). */
  public static final String C_WRONG = "#include <stdio.h>\nint main(){long long a,b;scanf(\"%lld%lld\",&a,&b);printf(\"%lld\\n\",a+b+(a==10));return 0;}";
  /**
   * C_LOOP never ends, C_EXIT exits with code 3, and C_BAD does not compile because x is
   * undeclared.
   */
  public static final String C_LOOP = "int main(){for(;;);}";
  public static final String C_EXIT = "int main(){return 3;}";
  public static final String C_BAD = "int main(){ return x; }";
  /** Makes the alt checker hang. */
  public static final String C_HANG = "#include <stdio.h>\nint main(){puts(\"hang\");return 0;}";
  public static final String JAVA_SUM = "import java.util.*;\npublic class Main{public static void main(String[] a){"
      + "Scanner s=new Scanner(System.in);System.out.println(s.nextLong()+s.nextLong());}}";

  public final TestShell sh;
  public final JobControlService jobs;
  /**
   * Counts run directories for source: runs/t1, runs/t2, and so on.
   */
  private int runs;

  public JudgingShell(String... extra) throws Exception {
    sh = TestShell.start();
    String d = sh.dir.getAbsolutePath();
    // Both checkers take the output file as $2 and the answer as $3. Each file is split into one
    // token per line, with empty lines removed, into .o and .a, so spacing differences do not
    // matter.
    String words = "tr -s ' \\t\\r\\n' '\\n\\n\\n\\n' <\"$2\" | sed '/^$/d' >.o; tr -s ' \\t\\r\\n' '\\n\\n\\n\\n' <\"$3\" | sed '/^$/d' >.a\n";
    // The alt checker sleeps 60 s when the output contains "hang". It exits 2 on empty output, 0
    // when the tokens match and 1 otherwise.
    sh.write("etc/problems/sum/check.sh", "grep -q hang \"$2\" && sleep 60\n" + words + "[ -s .o ] || exit 2\ncmp -s .o .a && exit 0 || exit 1\n");
    // The testlib checker exits 0 or 1 in the same way. Only when $5 is "-appes" does it write the
    // verdict, with the comment "tokens", to result file $4.
    sh.write("etc/problems/sum/check-testlib.sh", words
        + "if cmp -s .o .a; then r=accepted; e=0; else r=wrong-answer; e=1; fi\n"
        + "[ \"$5\" = \"-appes\" ] && echo \"<result outcome=\\\"$r\\\">tokens</result>\" >\"$4\"\nexit $e\n");
    // Inputs and answers alternate: test i takes tests[2*i] as input and tests[2*i+1] as answer,
    // written to tests/01 to 03 and 01.a to 03.a.
    String[] tests = { "1 2", "3", "10 -4", "6", "1000000000 1000000000", "2000000000" };
    for (int i = 0; i < 3; i++) {
      sh.write("etc/problems/sum/tests/0" + (i + 1), tests[2 * i] + "\n");
      sh.write("etc/problems/sum/tests/0" + (i + 1) + ".a", tests[2 * i + 1] + "\n");
    }
    // The same input, output and answer pattern serves both scripts' test sets.
    String files = "<input href=\"tests/##\"/><output/><answer href=\"tests/##.a\"/>";
    sh.write("etc/problems/sum/problem.xml", "<problem><judging>"
        + "<script type=\"" + ICPC + "\"><verifier type=\"alt\"><binary executable-id=\"linux.shell\" file=\"check.sh\"/></verifier>"
        + "<testset time-limit=\"2s\" memory-limit=\"268435456\">" + files + "<test/><test/><test/></testset></script>"
        + "<script type=\"" + IOI + "\"><verifier type=\"testlib\"><binary executable-id=\"linux.shell\" file=\"check-testlib.sh\"/></verifier>"
        + "<testset name=\"full\" time-limit=\"2s\" memory-limit=\"268435456\">" + files
        + "<test points=\"30\"/><test points=\"30\"/><test points=\"40\"/></testset></script>"
        + "</judging></problem>");
    // The VFS root is the shell directory, so paths such as runs/t1/sources resolve under it.
    sh.write("config/vfs.xml", "<vfs root=\"" + d + "\"/>");
    sh.write("config/job-repository.xml", "<job-repository directory=\"" + d + "/data/repository\"/>");
    sh.write("config/dom-to-configuration.xml", "<dom-to-configuration/>");
    sh.write("config/problem-factory.xml", "<problem-factory directory=\"etc\" id-prefix=\"*\" time-to-live=\"1s\"/>");
    sh.write("config/etc-manager.xml", "<etc-manager joined-lists-live-for=\"2s\"><use-factory name=\"vfs.xml.problem\"/></etc-manager>");
    sh.write("config/etc-problem-frontend.xml", "<etc-problem-frontend/>");
    // The judging components as in example/config, with absolute work directories and file: URLs
    // as scoring models.
    // One more language: only the .c files of a submission are compiled.
    sh.write("config/compiler.xml", read("config/compiler.xml").replace("</compiler>", "<language id=\"c-files\""
        + " compile=\"gcc [-o] {current:!} {current}\" compile-files=\"{sources#*.c}\" binaries=\"{sources#*.c:!}\""
        + " executable-id=\"linux.elf\"/></compiler>"));
    String[] names = { "invoke-java", "compiler-adapter", "icpc-script-compiler", "ioi-script-compiler",
        "icpc-evaluator", "ioi-evaluator", "alt-verifier", "testlib-verifier", "tester-manager", "test-set-tester",
        "evaluator-manager", "tester-adapter", "evaluator-adapter" };
    for (int i = 0; i < names.length; i++)
      sh.write("config/" + names[i] + ".xml", read("config/" + names[i] + ".xml"));
    // Work directories are moved under the shell directory by replacing the relative data/work
    // with an absolute path.
    sh.write("config/virtual-invoke.xml", read("config/virtual-invoke.xml").replace("data/work", d + "/work"));
    // Both models are renamed so the scripts in problem.xml match the problem manager's models.
    sh.write("config/problem-manager.xml", read("config/problem-manager.xml")
        .replace("http://neerc.ifmo.ru/develop/judging/scoring-models.html#icpc", ICPC)
        .replace("http://neerc.ifmo.ru/develop/judging/scoring-models.html#ioi", IOI));
    sh.write("config/preevaluator.xml", read("config/preevaluator.xml")
        .replace("http://neerc.ifmo.ru/develop/judging/scoring-models.html#ioi", IOI));
    sh.write("config/judge.xml", read("config/judge.xml"));
    // Extra files come in path/content pairs and are written last, so they can override the
    // standard ones. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < extra.length; i += 2)
      sh.write(extra[i], extra[i + 1]);
    // The files were written after the shell started: wait until its tracker has seen them.
    JobControlService control = null;
    // Polls every 500 ms and retries failed lookups. The 21st failure, after about 10.5 s, is
    // rethrown.
    for (int i = 0; control == null; i++) {
      Thread.sleep(500);
      try {
        control = sh.lookup(JobControlService.class);
      } catch (RuntimeException e) {
        if (i == 20) throw e;
      }
    }
    jobs = control;
  }

  private static String read(String path) throws IOException {
    // The path is relative to the working directory, so the tests must run from the directory that
    // holds example.
    return new String(java.nio.file.Files.readAllBytes(new File("example", path).toPath()), "UTF-8");
  }

  /** Writes a source file into a new run directory and returns its VFN. */
  public VFN source(String name, String text) throws IOException {
    // The pre-increment makes the first directory runs/t1.
    String dir = "runs/t" + (++runs);
    sh.write(dir + "/sources/" + name, text);
    return new VFN(new VFP(dir + "/sources"), name);
  }

  /** Creates a job with the given flags set (plus active) and properties (name, value pairs). */
  public String job(String[] flags, Object... properties) throws Exception {
    String id = jobs.createJob("test", 0);
    // properties alternates names and values, so names takes every even entry; a trailing name
    // without a value is dropped.
    String[] names = new String[properties.length / 2];
    for (int i = 0; i < names.length; i++)
      names[i] = (String)properties[2 * i];
    // The image is fetched with exactly the flags and property names to be changed. All of them
    // are set on it, and one applyImage stores them. A value that is not Serializable throws
    // ClassCastException.
    JobImage image = jobs.getImage(id, flags, names);
    image.setFlag("active", true);
    for (int i = 0; i < flags.length; i++)
      image.setFlag(flags[i], true);
    for (int i = 0; i < names.length; i++)
      image.setProperty(names[i], (Serializable)properties[2 * i + 1]);
    jobs.applyImage(image);
    return id;
  }

  /** Waits until the flag is set (or fail is set, which fails at once) and returns the job. */
  public JobImage await(String id, String flag, String... properties) throws Exception {
    // fail is fetched too, so a failed job is reported at once instead of after the full 180000
    // ms. Its fail-comment is read with a second getImage for the message.
    String[] flags = { flag, "fail" };
    long end = System.currentTimeMillis() + 180000;
    while (true) {
      JobImage image = jobs.getImage(id, flags, properties);
      if (image.getFlag(flag))
        return image;
      if (image.getFlag("fail"))
        throw new AssertionError("job " + id + " failed: " + jobs.getImage(id, null, new String[] { "fail-comment" }).getProperty("fail-comment"));
      if (System.currentTimeMillis() > end)
        throw new AssertionError("job " + id + ": no " + flag);
      Thread.sleep(100);
    }
  }

  /** Compiles through the compile phase and returns the executable. */
  public Executable compile(String language, String name, String text) throws Exception {
    // Returns null when the source does not compile, since the job then has no executable
    // property.
    String id = job(new String[] { "compile" }, "language-id", language, "sources", new VFN[] { source(name, text) });
    return (Executable)await(id, "compiled", "executable").getProperty("executable");
  }

  public static Map attributes(JobImage image) {
    return (Map)image.getProperty("attributes");
  }
}
