/*
 * Load-tests the virtual invoke service by starting 100 worker threads at activation. Each worker
 * waits for its own staggered start moment, then submits a request with one task and no files, and
 * logs when it finishes. All workers share the outer instance's start time and service handle, and
 * a live-thread counter guarded by that instance's lock.
 */
package pcms2.judging.invoke.test;

import java.io.IOException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.VirtualInvokeService;

public final class VirtualInvokePoolTest extends BaseComponent
{
 private VirtualInvokeService invoker;
 private long startTime;
 private int threads;

 protected final void activate() throws java.io.IOException, ConfigurationException
 {
  invoker=(VirtualInvokeService)lookupService(null,VirtualInvokeService.class);

  // The one-second margin gives the loop time to start threads before the earliest scheduled
  // invocation.
  startTime=System.currentTimeMillis()+1000;

  for(int i=0;i<100;i++)
   startThread(new Worker(i),"worker-"+i);
 }

 // private stuff

 private final class Worker implements Runnable
 {
  private VirtualInvokeService.Request request;
  private final int index;

  public Worker(int index) { this.index=index; }

  public void run()
  {
   synchronized(VirtualInvokePoolTest.this) { threads++; }

   // The delay after startTime is index*interval, which is 10*index*index ms. Worker 5 starts at
   // +250 ms and worker 99 at +98010 ms.
   long interval=10*index;

   if(System.currentTimeMillis()<startTime+index*interval)
    try { Thread.sleep(startTime+index*interval-System.currentTimeMillis()); }
    catch(InterruptedException e) { e.printStackTrace(); }

   String executableId="borland.delphi.compiler.5.0";
   Executable executable=new Executable(executableId);
   VirtualInvokeService.Task[] tasks=new VirtualInvokeService.Task[1];
   tasks[0]=new VirtualInvokeService.Task(true,executable,new String[0],index,0,0,null,null,null);
   VirtualInvokeService.FileDescriptor[] files=new VirtualInvokeService.FileDescriptor[0];
   request=new VirtualInvokeService.Request(tasks,files);

   try
    { invoker.invoke(request); }
   catch(Exception e)
    { log.error("Invoker thrown exception",e); }
   finally
   {
    int t;

    // Decrementing and reading under one lock gives each worker a distinct remaining count to log.
    synchronized(VirtualInvokePoolTest.this)
    { t=--threads; }

    log.global("Invocation finished "+index+" ("+t+" threads remaining");
   }
  }
 }
}
