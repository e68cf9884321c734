package pcms2.invoke.ni.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pcms2.invoke.ni.nt.InputFileImpl;
import pcms2.invoke.ni.nt.OutputFileImpl;
import pcms2.services.Outcome;
import pcms2.services.invoke.NativeInvokeService;
import pcms2.services.invoke.NativeInvokeService.Request;
import pcms2.services.invoke.NativeInvokeService.Result;
import pcms2.shell.TestShell;

/**
 * The NativeInvokeService contract (TestInvokeNT's cases, as C programs) on InvokeJava, started
 * by the shell from its configuration.
 */
public class InvokeJavaTest {
  private static TestShell shell;
  private static NativeInvokeService invoker;
  private static File dir;

  @BeforeClass
  public static void start() throws Exception {
    shell = TestShell.start("config/invoke-java.xml", "<invoke-java/>");
    invoker = shell.lookup(NativeInvokeService.class);
    dir = shell.file("work");
    dir.mkdirs();
    compile("sum", "int main(){long long a,b;scanf(\"%lld%lld\",&a,&b);printf(\"%lld\\n\",a+b);"
        + "fprintf(stderr,\"hello!\\n\");return 123;}");
    compile("busy", "int main(){volatile long i;for(i=0;i<400000000L;i++);return 0;}");
    compile("loop", "int main(){for(;;);}");
    compile("idle", "#include <unistd.h>\nint main(){sleep(100);return 0;}");
    compile("eat", "#include <string.h>\n#include <stdlib.h>\n"
        + "int main(){char*p=malloc(200<<20);memset(p,1,200<<20);return p[7]-1;}");
    compile("segv", "int main(){return *(volatile int*)0;}");
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  private static void compile(String name, String source) throws Exception {
    Files.write(new File(dir, name + ".c").toPath(), ("#include <stdio.h>\n" + source).getBytes());
    Process p = new ProcessBuilder("gcc", "-O0", "-o", name, name + ".c").directory(dir).inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  private static Result run(String name, long timeLimit, long memoryLimit) {
    return invoker.invoke(new Request(new File(dir, name).getPath(), null, dir, false,
        timeLimit, memoryLimit, 0, null, null, null, false, null, null, null));
  }

  @Test
  public void runsInTheDirectoryWithRedirectionsAndExitCode() throws Exception {
    Files.write(new File(dir, "in.txt").toPath(), "2 40\n".getBytes());
    // The command is relative to the server's directory; stdout and stderr share one file.
    String command = new File("").getAbsoluteFile().toPath().relativize(new File(dir, "sum").toPath()).toString();
    OutputFileImpl out = new OutputFileImpl(new File(dir, "out.txt"));
    Result r = invoker.invoke(new Request(command, null, dir, true, 0, 0, 0,
        new InputFileImpl(new File(dir, "in.txt")), out, out, true, null, null, null));
    assertEquals(Outcome.OK, r.getOutcome());
    assertEquals(123, r.getExitCode());
    String text = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
    assertTrue(text, text.contains("42\n") && text.contains("hello!\n"));
  }

  @Test
  public void measuresCpuTimeAndMemory() {
    // Without /usr/bin/time (package "time") only processes with limits are measured, by sampling.
    Assume.assumeTrue(new File("/usr/bin/time").canExecute());
    Result r = run("busy", 10000, 0);
    assertEquals(Outcome.OK, r.getOutcome());
    assertTrue("time " + r.getTime(), r.getTime() > 100 && r.getTime() < 5000);
    r = run("eat", 0, 0);
    assertTrue("memory " + r.getMemory(), r.getMemory() > 200L << 20 && r.getMemory() < 260L << 20);
  }

  @Test
  public void limitsGiveTheirOutcomes() {
    assertTrue(run("loop", 500, 0).getOutcome().is(Outcome.TIME_LIMIT_EXCEEDED));
    assertTrue(run("idle", 300, 0).getOutcome().is(Outcome.IDLENESS_LIMIT_EXCEEDED));
    assertTrue(run("eat", 0, 64L << 20).getOutcome().is(Outcome.MEMORY_LIMIT_EXCEEDED));
    assertTrue(run("eat", 0, 512L << 20).getOutcome().is(Outcome.OK));
  }

  @Test
  public void crashAndMissingProgram() {
    Result r = run("segv", 0, 0);
    assertTrue(r.getOutcome().toString(), r.getOutcome().is(Outcome.CRASH));
    assertTrue(run("no-such-program", 0, 0).getOutcome().is(Outcome.FAIL));
  }
}
