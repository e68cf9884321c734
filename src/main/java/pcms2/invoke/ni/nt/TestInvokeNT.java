/*
 * Runs small native executables through InvokeNT and checks what comes back: outcome, exit code,
 * measured time and memory, limit enforcement, a missing-program failure, and redirection of
 * standard input, output and error to files. Every test goes through one of three invoke
 * overloads, which differ in whether they put time and memory limits or redirection files into the
 * Request, and all of them share the invoker field. Redirection tests first write their input
 * files into the working directory, then run the program, read back the first lines of the output
 * files and delete them. Concurrent tests run workers on two threads that share the invoker,
 * capture assertion failures through recordFailure into workerFailure, and assert it is still null
 * after both joins.
 */
package pcms2.invoke.ni.nt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import junit.framework.Assert;
import junit.framework.TestCase;

import pcms2.services.Outcome;
import pcms2.services.invoke.InputFile;
import pcms2.services.invoke.NativeInvokeService;
import pcms2.services.invoke.NativeInvokeService.Request;
import pcms2.services.invoke.NativeInvokeService.Result;
import pcms2.services.invoke.OutputFile;

public class TestInvokeNT
    extends TestCase
{
   //----------------------------------------------------------------------------

    public TestInvokeNT(String test_name)
    {
        // TestCase uses this name to pick, through reflection, which test method a run of this
        // instance calls.
        super(test_name);
    }

   //----------------------------------------------------------------------------

    public NativeInvokeService.Result invoke(
        String cmd_line, String directory)
    {
        // Uses the short Request form, so no limit or redirection is passed; tests built on this
        // helper judge only the outcome, exit code, time and memory that the result reports.
        Request r = 
            new Request(
                cmd_line, null, new File(directory), true);

        return invoker.invoke(r);
    }

   //----------------------------------------------------------------------------

    public NativeInvokeService.Result invoke(
        String cmd_line, String directory, long ms, long kb)
    {
        // The ms and kb values go into the fifth and sixth constructor positions with no
        // redirection files. A zero for one of them is how these tests check only the other limit:
        // testTimeLimitExceeded passes kb 0 and testMemoryLimitExceeded passes ms 0.
        Request r =
            new Request(
                cmd_line, null, new File(directory), false, 
                ms, kb, 0, null, null, null, false, null, null, null);

        return invoker.invoke(r);
    }

   //----------------------------------------------------------------------------

    public NativeInvokeService.Result invoke(
        String cmd_line, String directory,
        InputFile inputFile, OutputFile outputFile, OutputFile errorFile)
    {
        // Both limits are passed as 0, and the three files go to the input, output and error
        // positions. A null file is passed through as is, as testErrorRedirection does for input
        // and output.
        Request r =
            new Request(
                 cmd_line, null, new File(directory), false, 
                 0, 0, 0, inputFile, outputFile, errorFile, false, null, null, null);

        return invoker.invoke(r);
    }
    //----------------------------------------------------------------------------

    public void testInvoke()
    {
        // Repeats the plain run 10000 times and prints each counter value, so a failure shows at
        // which iteration the invoker stopped returning OK with exit code 0.
        for (int i = 0; i < 10000; i++)
        {
        System.out.println(i);
        Result res = invoke("src/invoke/native_nt/tests/test01.exe", ".");

        assertTrue(Outcome.OK.is(res.getOutcome()));
        assertEquals(0, res.getExitCode());
        }

    }

   //----------------------------------------------------------------------------

    public void testExitCode()
    {
        Result res = invoke("src/invoke/native_nt/tests/test02.exe", ".");

        assertTrue(Outcome.OK.is(res.getOutcome()));
        // The exit code must come back unchanged as 123 alongside an OK outcome, so a nonzero exit
        // alone does not make the run count as failed here.
        assertEquals(123, res.getExitCode());
    }

   //----------------------------------------------------------------------------

    public void testTimeConsumed()
    {
        Result res = invoke("src/invoke/native_nt/tests/test03.exe", ".");

        assertTrue(Outcome.OK.is(res.getOutcome()));
        assertEquals(0, res.getExitCode());
        // Time is bounded on both sides, strictly between 1000 and 2000 in the units getTime
        // returns; a run of exactly 1000 or 2000 fails the test.
        assertTrue(res.getTime() > 1000);
        assertTrue(res.getTime() < 2000);
    }

   //----------------------------------------------------------------------------

    public void testMemoryConsumed()
    {
        Result res = invoke("src/invoke/native_nt/tests/test04.exe", ".");

        assertTrue(Outcome.OK.is(res.getOutcome()));
        assertEquals(0, res.getExitCode());
        // Memory must fall strictly between 10 * 1024 * 1024 = 10485760 and 12 * 1024 * 1024 =
        // 12582912 in the units getMemory reports.
        assertTrue(res.getMemory() > 10 * 1024 * 1024);
        assertTrue(res.getMemory() < 12 * 1024 * 1024);
    }

   //----------------------------------------------------------------------------

    public void testCrash()
    {
        Result res = invoke("src/invoke/native_nt/tests/test05.exe", ".");

        // Two different programs must both be classified as CRASH; the exit code is not checked
        // for either.
        assertTrue(res.getOutcome().is(Outcome.CRASH));

        res = invoke("src/invoke/native_nt/tests/test06.exe", ".");

        assertTrue(res.getOutcome().is(Outcome.CRASH));
    }

   //----------------------------------------------------------------------------

    public void testTimeLimitExceeded()
    {
        // All three runs use the same 2000 limit with kb 0. The first two programs must finish OK
        // while test08 must be reported as TIME_LIMIT_EXCEEDED, so one limit separates passing
        // runs from failing ones.
        Result res = invoke("src/invoke/native_nt/tests/test01.exe", ".", 2000, 0);

        assertTrue(Outcome.OK.is(res.getOutcome()));

        res = invoke("src/invoke/native_nt/tests/test07.exe", ".", 2000, 0); 

        assertTrue(Outcome.OK.is(res.getOutcome()));

        res = invoke("src/invoke/native_nt/tests/test08.exe", ".", 2000, 0); 

        assertTrue(Outcome.TIME_LIMIT_EXCEEDED.is(res.getOutcome()));
    }
    
   //----------------------------------------------------------------------------
    
    public void testMemoryLimitExceeded()
    {
        // The kb argument here is 2048 * 1024 = 2097152, passed unchanged to the Request with ms
        // 0.
        Result res = invoke("src/invoke/native_nt/tests/test01.exe", ".", 0, 2048 * 1024);
        
        // This check uses assertEquals on the Outcome itself rather than the is method used
        // elsewhere, so the returned outcome must equal OK exactly.
        assertEquals(Outcome.OK, res.getOutcome());
        
        res = invoke("src/invoke/native_nt/tests/test09.exe", ".", 0, 2048 * 1024); 
        
        assertTrue(Outcome.MEMORY_LIMIT_EXCEEDED.is(res.getOutcome()));
    }
    
   //----------------------------------------------------------------------------
    public void testFail()
    {
    	// A path that names no file must yield a result whose outcome is FAIL; an exception from
    	// invoke would end the test with an error instead.
    	Result res = invoke("src/invoke/native_nt/tests/no-such-file.exe", ".", 0, 2048 * 1024);
    	
    	assertTrue(res.getOutcome().is(Outcome.FAIL));
    }
    
    //----------------------------------------------------------------------------

    public void testRedirection()
    {
        try
        {
            // The input line is 2 3, and the check below expects 5. The other redirection tests
            // follow the same pattern: 3 5 in testSimultaneousRedirect is expected to give 8.
            PrintWriter pw =
               new PrintWriter(
                   new FileOutputStream("input.txt"));
             
            pw.println("2 3");
     
            pw.close();
        }
        catch (IOException e) { fail("failed to create input file"); }

        Result res =
            invoke(
              "src/invoke/native_nt/tests/test10.exe", ".",
              new InputFileImpl(new File("input.txt")),
              new OutputFileImpl(new File("output.txt")),
              null);

        // Redirected runs in this test and in testErrorRedirection are checked against ACCEPTED,
        // while the plain and threaded runs are checked against OK.
        assertTrue(Outcome.ACCEPTED.is(res.getOutcome()));

        try
        {
            BufferedReader is =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream("output.txt")));

            // Only the first line of output.txt is read. If that line is missing, readLine returns
            // null, parseInt throws NumberFormatException, and the test reports Cannot parse
            // number.
            int x = Integer.parseInt(is.readLine());

            is.close();

            assertEquals(5, x);
        }
        catch (IOException e)
        {
            fail("Cannot find output file");
        }
        catch (NumberFormatException e)
        {
            fail("Cannot parse number");
        }
        
        // These deletes run only when every assertion above passes, because a failed assertion
        // throws out of the method before reaching them.
        new File("input.txt").delete();
        new File("output.txt").delete();

        
    }

    //----------------------------------------------------------------------------

    public void testErrorRedirection()
    {
        // Only standard error is redirected, to error.txt; input and output are passed as null.
        Result res = invoke("src/invoke/native_nt/tests/test11.exe", ".", null, null, new OutputFileImpl(new File("error.txt")));

        assertTrue(Outcome.ACCEPTED.is(res.getOutcome()));

        try
        {
            BufferedReader is =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream("error.txt")));

            String s = is.readLine();
            is.close();

            // The first line of the error file must be exactly hello!, compared as a whole string.
            assertEquals("hello!", s);
        }
        catch (IOException e)
        {
            fail("Cannot find output file");
        }
        new File("error.txt").delete();
    }

    //----------------------------------------------------------------------------

    public void testSimultaneousInvoke()
    {
        // Both workers run the same program with the same 2000 limit through the one shared
        // invoker, so the test passes only if concurrent calls each come back OK.
        Thread t1 = new Thread()
        {
            public void run()
            {
                Result res = invoke("src/invoke/native_nt/tests/test12.exe", ".", 2000, 0);
                // Assert.assertTrue on a worker thread throws on that thread, not on the test
                // thread. The throw ends run and reaches recordFailure instead of failing the test
                // directly.
                Assert.assertTrue(Outcome.OK.is(res.getOutcome()));
            }
        };
        Thread t2 = new Thread()
        {
            public void run()
            {
                Result res = invoke("src/invoke/native_nt/tests/test12.exe", ".", 2000, 0);
                Assert.assertTrue(Outcome.OK.is(res.getOutcome()));
            }
        };
            
        // The handlers must be set before start so that a failure during run is captured.
        t1.setUncaughtExceptionHandler(recordFailure);
        t2.setUncaughtExceptionHandler(recordFailure);
        t1.start();
        t2.start();
        try
        {
            // Joining both threads before the assertNull below ensures that any failure they
            // recorded is visible and that no worker is still running when the test returns.
            t1.join();
            t2.join();
        }
        catch (InterruptedException e)
        {
            fail("interrupted!");
        }
        // If both workers fail, the later write to workerFailure replaces the earlier one, so only
        // one cause is reported; null means both workers finished all their asserts.
        assertNull("a worker failed: " + workerFailure, workerFailure);
    }

    //----------------------------------------------------------------------------

    public void testProcessTerminatesIndeed()
    {
        {
            try
            {
                PrintWriter pw =
                   new PrintWriter(
                       new FileOutputStream("input.txt"));
                 
                pw.println("2 3");
         
                pw.close();
            }
            catch (IOException e) { fail("failed to create input file"); }
        }
        // The same input.txt and output.txt are reused for all 100 runs, and each run must come
        // back ACCEPTED; only the output of the last run is read afterwards.
        for (int i = 0; i < 100; i++)
        {

            Result res =
                invoke(
                    "src/invoke/native_nt/tests/test10.exe", ".",
                    new InputFileImpl(new File("input.txt")),
                    new OutputFileImpl(new File("output.txt")),
                    null);

            assertTrue(Outcome.ACCEPTED.is(res.getOutcome()));
        }

        try
        {
            BufferedReader is =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream("output.txt")));

            int x = Integer.parseInt(is.readLine());

            is.close();

            assertEquals(5, x);
        }
        catch (IOException e)
        {
            fail("Cannot find output file");
        }
        catch (NumberFormatException e)
        {
            fail("Cannot parse number");
        }
        new File("input.txt").delete();
        new File("output.txt").delete();
    }

    //----------------------------------------------------------------------------

    public void testSimultaneousRedirect()
    {
        {
            try
            {
                PrintWriter pw =
                   new PrintWriter(
                       new FileOutputStream("input1.txt"));
                 
                pw.println("2 3");
         
                pw.close();
            }
            catch (IOException e) { fail("failed to create input file"); }
        }
        {
            try
            {
                PrintWriter pw =
                   new PrintWriter(
                       new FileOutputStream("input2.txt"));
                 
                // The second input differs from the first so the two output files can be told
                // apart: 2 3 must give 5 in output1.txt and 3 5 must give 8 in output2.txt.
                pw.println("3 5");
         
                pw.close();
            }
            catch (IOException e) { fail("failed to create input file"); }
        }

        Thread t1 = new Thread()
        {
            public void run()
            {
                // Each worker runs 100 times into its own input and output files, so the invoker
                // and the program file are all the threads share.
                for (int i = 0; i < 100; i++)
                {

                    Result res =
                        invoke(
                          "src/invoke/native_nt/tests/test10.exe", ".",
                          new InputFileImpl(new File("input1.txt")),
                          new OutputFileImpl(new File("output1.txt")),
                          null);

                    Assert.assertTrue(Outcome.OK.is(res.getOutcome()));
                }
            }
        };
        Thread t2 = new Thread()
        {
            public void run()
            {
                for (int i = 0; i < 100; i++)
                {

                    Result res =
                        invoke(
                          "src/invoke/native_nt/tests/test10.exe", ".",
                          new InputFileImpl(new File("input2.txt")),
                          new OutputFileImpl(new File("output2.txt")),
                          null);

                    Assert.assertTrue(Outcome.OK.is(res.getOutcome()));
                }
            }
        };
            
        t1.setUncaughtExceptionHandler(recordFailure);
        t2.setUncaughtExceptionHandler(recordFailure);
        t1.start();
        t2.start();
        try
        {
            t1.join();
            t2.join();
        }
        catch (InterruptedException e)
        {
            fail("interrupted!");
        }
        // The output files are read only after this check, once both workers have finished
        // writing.
        assertNull("a worker failed: " + workerFailure, workerFailure);

        try
        {
            BufferedReader is =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream("output1.txt")));

            int x = Integer.parseInt(is.readLine());

            is.close();

            assertEquals(5, x);
            
            is =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream("output2.txt")));

            x = Integer.parseInt(is.readLine());

            is.close();

            assertEquals(8, x);
        }
        catch (IOException e)
        {
            fail("Cannot find output file");
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            fail("Cannot parse number");
        }
        new File("input1.txt").delete();
        new File("input2.txt").delete();
        new File("output1.txt").delete();
        new File("output2.txt").delete();
    }

//----------------------------------------------------------------------------
    
    public void testSimultaneousRedirectOneInputFile()
{
    {
        try
        {
            PrintWriter pw =
               new PrintWriter(
                   new FileOutputStream("input.txt"));
             
            pw.println("2 3");
     
            pw.close();
        }
        catch (IOException e) { fail("failed to create input file"); }
    }
    // Both workers open the same input.txt at the same time while writing to separate outputs, so
    // both output files must end up holding 5.
    Thread t1 = new Thread()
    {
        public void run()
        {
            for (int i = 0; i < 100; i++)
            {

                Result res =
                    invoke(
                      "src/invoke/native_nt/tests/test10.exe", ".",
                      new InputFileImpl(new File("input.txt")),
                      new OutputFileImpl(new File("output1.txt")),
                      null);

                Assert.assertTrue(Outcome.OK.is(res.getOutcome()));
            }
        }
    };
    Thread t2 = new Thread()
    {
        public void run()
        {
            for (int i = 0; i < 100; i++)
            {

                Result res =
                    invoke(
                      "src/invoke/native_nt/tests/test10.exe", ".",
                      new InputFileImpl(new File("input.txt")),
                      new OutputFileImpl(new File("output2.txt")),
                      null);

                Assert.assertTrue(Outcome.OK.is(res.getOutcome()));
            }
        }
    };
        
    t1.setUncaughtExceptionHandler(recordFailure);
    t2.setUncaughtExceptionHandler(recordFailure);
    t1.start();
    t2.start();
    try
    {
        t1.join();
        t2.join();
    }
    catch (InterruptedException e)
    {
        fail("interrupted!");
    }
    assertNull("a worker failed: " + workerFailure, workerFailure);

    try
    {
        BufferedReader is =
            new BufferedReader(
                new InputStreamReader(new FileInputStream("output1.txt")));

        int x = Integer.parseInt(is.readLine());

        is.close();

        assertEquals(5, x);
        
        is =
            new BufferedReader(
                new InputStreamReader(new FileInputStream("output2.txt")));

        x = Integer.parseInt(is.readLine());

        is.close();

        assertEquals(5, x);
    }
    catch (IOException e)
    {
        fail("Cannot find output file");
    }
    catch (NumberFormatException e)
    {
        e.printStackTrace();
        fail("Cannot parse number");
    }
    new File("input.txt").delete();
    new File("output1.txt").delete();
    new File("output2.txt").delete();
}

//----------------------------------------------------------------------------

  // Simultaneous error and output redirection
    public void testSimultaneousRedirectOutputError()
{
    {
        try
        {
            PrintWriter pw =
               new PrintWriter(
                   new FileOutputStream("input.txt"));
             
            pw.println("2 3");
     
            pw.close();
        }
        catch (IOException e) { fail("failed to create input file"); }
    }

	// Output and error are given two separate OutputFileImpl objects for the same output.txt, so
	// both of test16's streams land in one file.
	for (int i = 0; i < 100; i++)
	{

	    Result res =
		invoke(
		  "src/invoke/native_nt/tests/test16.exe", ".",
		  new InputFileImpl(new File("input.txt")),
		  new OutputFileImpl(new File("output.txt")),
		  new OutputFileImpl(new File("output.txt")));
	    
	    assertTrue(Outcome.OK.is(res.getOutcome()));
	    try
	    {
		BufferedReader is =
		    new BufferedReader(
			new InputStreamReader(new FileInputStream("output.txt")));

		// The file is reread after every run and must hold 6 on its first line and 5 on its
		// second, which fixes the order in which the two streams appear in the shared file.
		int x = Integer.parseInt(is.readLine());
		assertEquals(6, x);
		x = Integer.parseInt(is.readLine());
		assertEquals(5, x);
		is.close();
	    }
	    catch (IOException e)
	    {
		fail("Cannot find output file");
	    }
	    catch (NumberFormatException e)
	    {
		e.printStackTrace();
		fail("Cannot parse number");
	    }
	}



	new File("input.txt").delete();
	new File("output.txt").delete();
}

//----------------------------------------------------------------------------

    public void test16BitInvoke()
    {
        // test14 must finish OK with exit code 0 and test15 OK with exit code 201, so the exit
        // code is checked for both programs.
        Result res = invoke("src/invoke/native_nt/tests/test14.exe", ".");

        assertTrue(res.getOutcome().is(Outcome.OK));
        assertEquals(0, res.getExitCode());
        
        res = invoke("src/invoke/native_nt/tests/test15.exe", ".");

        assertTrue(res.getOutcome().is(Outcome.OK));
        assertEquals(201, res.getExitCode());
    }

   //----------------------------------------------------------------------------

    private final InvokeNT invoker = new InvokeNT();

    // A failure on a worker thread is kept here, so the test thread can report it after the join.
    private volatile Throwable workerFailure;
    /**
     * JUnit 3 creates a separate instance for each test method, so each test gets its own invoker
     * and a workerFailure that starts as null. The lambda only stores the exception; reporting it
     * is left to the assertNull after the joins.
     */
    private final Thread.UncaughtExceptionHandler recordFailure = (t, e) -> workerFailure = e;

   //----------------------------------------------------------------------------

    public static void main(String[] args)
    {
        new TestInvokeNT(null);
    }

   //----------------------------------------------------------------------------
}
