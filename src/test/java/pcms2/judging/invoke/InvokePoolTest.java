/*
 * Starts a shell with a local virtual invoker named "local", which has two work directories and a
 * shell executable type. It also starts a pool that dispatches the listed executable ids to that
 * invoker on two threads. The test runs one shell script through the pool and checks its outcome,
 * exit code and output file. It then checks that an executable no invoker handles fails with
 * IOException, and finally starts the pool's diagnostic component and watches its log. Each test
 * gets its own shell, stopped afterwards.
 */
package pcms2.judging.invoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.shell.TestShell;

/**
 * VirtualInvokePool dispatching to a VirtualInvoke registered under the name of its local
 * invoker, which runs the tasks with InvokeJava.
 */
public class InvokePoolTest {
  private TestShell sh;

  @Before
  public void start() throws Exception {
    sh = TestShell.start();
    String d = sh.dir.getAbsolutePath();
    // The script reads "6 7" from in, writes 42 to out and exits 7, so the exit code can be told
    // apart from the OK outcome.
    sh.write("files/script.sh", "read a b <in; echo $((a*b)) >out; exit 7\n");
    sh.write("files/in", "6 7\n");
    sh.write("config/vfs.xml", "<vfs root=\"" + d + "\"/>");
    sh.write("config/invoke-java.xml", "<invoke-java/>");
    sh.write("config/local-invoke.xml", "<virtual-invoke start=\"always\" name=\"local\">"
        + "<directory dir=\"" + d + "/work/1\"/><directory dir=\"" + d + "/work/2\"/>"
        + "<executables-type id=\"borland.delphi.compiler.5.0\" command=\"/bin/true\"/>"
        + "<executables-type id=\"linux.shell\" command=\"/bin/sh {exec}\"/></virtual-invoke>");
    sh.write("config/virtual-invoke-pool.xml", "<virtual-invoke-pool lookup-interval=\"200ms\" no-such-invoker-interval=\"2s\""
        + " executable-ids=\"borland.delphi.compiler.5.0, linux.shell\"><local-invoker name=\"local\" threads=\"2\"/></virtual-invoke-pool>");
    // Gives the shell time to pick up the written configurations; pool() still retries the lookup.
    Thread.sleep(1000);
  }

  @After
  public void stop() throws Exception {
    sh.stop();
  }

  private VirtualInvokeService pool() throws Exception {
    // Tries the lookup up to 21 times, 500 ms apart, and rethrows the last failure.
    for (int i = 0; ; i++) {
      try {
        return sh.lookup(VirtualInvokeService.class);
      } catch (RuntimeException e) {
        if (i == 20) throw e;
        Thread.sleep(500);
      }
    }
  }

  @Test
  public void poolRunsTasksOnItsLocalInvoker() throws Exception {
    VFP files = new VFP("files");
    VFN out = new VFN(files, "out");
    VirtualInvokeService.Request request = new VirtualInvokeService.Request(
        new VirtualInvokeService.Task[] { new VirtualInvokeService.Task(
            new Executable("linux.shell", new VFN[] { new VFN(files, "script.sh") }), null) },
        new VirtualInvokeService.FileDescriptor[] {
            new VirtualInvokeService.FileDescriptor(new VFN(files, "in"), true, false, false),
            new VirtualInvokeService.FileDescriptor(out, false, true, false) });
    // in and out are listed as the task's files with different flags, and out is expected back as
    // the only output file.
    VirtualInvokeService.Result result = pool().invoke(request);
    assertEquals(Outcome.OK, result.getOutcomes()[0]);
    assertEquals(7, result.getExitCodes()[0]);
    assertArrayEquals(new VFN[] { out }, result.getOutputFiles());
    assertEquals("42\n", new String(Files.readAllBytes(new File(sh.dir, "files/out").toPath())));
    // gcc is not among the pool's executable ids, so invoke throws IOException instead of
    // returning a result.
    try {
      pool().invoke(new VirtualInvokeService.Request(new VirtualInvokeService.Task[] {
          new VirtualInvokeService.Task(new Executable("gcc"), null) }, new VirtualInvokeService.FileDescriptor[0]));
      fail("no invoker runs gcc");
    } catch (IOException e) {
      // no.such.invoker
    }
    // The diagnostic component's workers go through the same pool.
    sh.write("config/virtual-invoke-pool-test.xml", "<virtual-invoke-pool-test start=\"always\"/>");
    File log = new File(sh.dir, "logs/virtual-invoke-pool-test.log");
    // Waits up to 60 s for the log to report the tenth finished invocation, then checks that no
    // invoker threw.
    TestShell.waitFor(() -> read(log).contains("Invocation finished 10 "), 60000);
    assertTrue(read(log), !read(log).contains("Invoker thrown exception"));
  }

  /**
   * A missing or unreadable log reads as empty, so the waiting condition stays false instead of
   * throwing.
   */
  private static String read(File file) {
    try {
      return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    } catch (IOException e) {
      return "";
    }
  }
}
