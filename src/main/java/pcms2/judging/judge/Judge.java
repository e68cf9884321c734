/*
 * Turns submitted runs into jobs and drives them through a configured chain of phases by setting
 * and clearing job flags. createRun creates a job, imports the sources into a per-job directory
 * and stores the run properties in a first image, then applies the caller's flags in a second
 * image. configure builds one Worker per phase plus a final one, and activate starts a thread for
 * each. Each thread pulls matching job images from the processing service, moves the flags on
 * according to the outcome property, and hands the image back. passivate interrupts and joins
 * those threads.
 */
package pcms2.judging.judge;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pcms2.framework.Anchor;
import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Template;
import pcms2.services.Outcome;
import pcms2.services.judging.RunCreationService;
import pcms2.services.judging.RunParameters;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobRequest;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;
import pcms2.services.vfs.VirtualFileSource;

public final class Judge extends BaseComponent implements RunCreationService
{
 // attribute names

 private static final String RUN_FLAG_ATTRIBUTE="run-flag";
 private static final String TARGET_FLAG_ATTRIBUTE="target-flag";
 private static final String RUN_PARAMETERS_PROPERTY_ATTRIBUTE="run-parameters-property";
 private static final String LANGUAGE_ID_PROPERTY_ATTRIBUTE="language-id-property";
 private static final String SOURCES_PROPERTY_ATTRIBUTE="sources-property";
 private static final String OUTCOME_PROPERTY_ATTRIBUTE="outcome-property";
 private static final String RUN_DIRECTORY_PROPERTY_ATTRIBUTE="run-directory-property";
 private static final String SCORING_MODEL_PROPERTY_ATTRIBUTE="scoring-model-property";
 private static final String PROBLEM_ID_PROPERTY_ATTRIBUTE="problem-id-property";
 private static final String RUN_DIRECTORY_ATTRIBUTE="run-directory";
 private static final String PHASE_NODE="phase";
 private static final String DO_WORK_FLAG_ATTRIBUTE="do";
 private static final String DONE_WORK_FLAG_ATTRIBUTE="done";
 private static final String WORK_TYPE_ATTRIBUTE="work-type";

 // template parameters

 private static final String JOB_ID_PARAMETER="job-id";

 private static final String[] RUN_DIRECTORY_TEMPLATE_PARAMETERS= { JOB_ID_PARAMETER };

 // flags

 private static final String ACTIVE_FLAG="active";
 private static final String FAIL_FLAG="fail";

 // required components

 private JobControlService jobControl;
 private JobProcessingService jobProcessor;
 private VFSService vfs;

 // cached configuration values

 private String[] createRunFlags;
 private String[] createRunProperties;
 private String[] nextPhaseProperties;
 
 private String runFlag;
 private String targetFlag;
 private String runParametersProperty;
 private String languageIdProperty;
 private String sourcesProperty;
 private String outcomeProperty;
 private String runDirectoryProperty;
 private String problemIdProperty;
 private String scoringModelProperty;
 private Template runDirectory;
 private String workType;
 private Anchor anchor;

 private IThread[] threads;
 private Worker[] workers;

 // implementation

 protected final void configure() throws ConfigurationException
 {
  log.debug(message("configuring"));

  // createRun requests its primary image with these flags and the properties below, and sets its
  // values from them.
  createRunFlags=new String[] { runFlag=config.getString(RUN_FLAG_ATTRIBUTE), ACTIVE_FLAG, FAIL_FLAG };
  targetFlag=config.getString(TARGET_FLAG_ATTRIBUTE);
  createRunProperties=new String[] { runParametersProperty=config.getString(RUN_PARAMETERS_PROPERTY_ATTRIBUTE), runDirectoryProperty=config.getString(RUN_DIRECTORY_PROPERTY_ATTRIBUTE), languageIdProperty=config.getString(LANGUAGE_ID_PROPERTY_ATTRIBUTE), sourcesProperty=config.getString(SOURCES_PROPERTY_ATTRIBUTE), outcomeProperty=config.getString(OUTCOME_PROPERTY_ATTRIBUTE), scoringModelProperty=config.getString(SCORING_MODEL_PROPERTY_ATTRIBUTE), problemIdProperty=config.getString(PROBLEM_ID_PROPERTY_ATTRIBUTE) };
  // Workers request only the outcome property, the sole property they read or write.
  nextPhaseProperties=new String[] { outcomeProperty };

  runDirectory=config.getTemplate(RUN_DIRECTORY_ATTRIBUTE,RUN_DIRECTORY_TEMPLATE_PARAMETERS);

  workType=config.getString(WORK_TYPE_ATTRIBUTE);

  anchor=createAnchor();

  Configuration[] phases=config.getChildrenByType(PHASE_NODE);

  // The extra slot holds the final worker, which moves jobs to the target flag.
  workers=new Worker[phases.length+1];

  String prevDoFlag=null;
  String prevDoneFlag=null;

  for(int i=0;i<phases.length;i++)
  {
   Configuration phase=phases[i];
   String doFlag=phase.getString(DO_WORK_FLAG_ATTRIBUTE);
   String doneFlag=phase.getString(DONE_WORK_FLAG_ATTRIBUTE);

   // Phase i sets its own do flag and clears the previous phase's do flag. It also passes the
   // previous done flag and its own done flag as conditions to Worker. For phase 0 both previous
   // flags are null, so those request entries are left out.
   workers[i]=new Worker("phase-"+i,doFlag,prevDoFlag,prevDoneFlag,doneFlag);

   prevDoFlag=doFlag;
   prevDoneFlag=doneFlag;
  }

  // The final worker's set flag is the target flag, and its clear and check flags come from the
  // last phase. With no phases all three are null, and the single worker only sets the target
  // flag.
  workers[phases.length]=new Worker("phase-"+phases.length,targetFlag,prevDoFlag,prevDoneFlag,null);

  log.debug(message("configured"));
 }

 protected final void activate() throws java.io.IOException, ConfigurationException
 {
  log.debug(message("starting"));

  jobControl=(JobControlService)lookupService(null,JobControlService.class);
  jobProcessor=(JobProcessingService)lookupService(null,JobProcessingService.class);
  vfs=(VFSService)lookupService(null,VFSService.class);

  registerService(null,RunCreationService.class,this);

  // Threads share their index with workers so passivate can reach each one.
  threads=new IThread[workers.length];

  for(int i=0;i<workers.length;i++)
  {
   Worker worker=workers[i];

   threads[i]=startThread(worker,worker.name);
  }

  log.debug(message("started"));
 }

 protected final void passivate()
 {
  // The array stays null if activate never reached this point, and slots stay null if it failed
  // partway.
  if(threads!=null)
  {
   // Every thread is interrupted before any is joined, so they wind down together rather than one
   // after another.
   for(int i=0;i<threads.length;i++)
   {
    IThread thread=threads[i];
    if(thread!=null) thread.interrupt();
   }

   for(int i=0;i<threads.length;i++)
   {
    IThread thread=threads[i];
    if(thread!=null) thread.joinForce();
   }
  }
 }

 public void createRun(RunParameters parameters,VirtualFileSource[] sources,String[] flags)
  throws java.rmi.RemoteException,java.io.IOException
 {
  log.debug(message("creating.run",parameters.id));

  checkSignalled();

  String jobId=jobControl.createJob(parameters.id,parameters.priority);
  // The directory template is resolved with this job's id, so each job gets its own directory,
  // with its sources in a sources subdirectory.
  VFP directory=new VFP(runDirectory.resolve(Collections.singletonMap(JOB_ID_PARAMETER,jobId)));
  JobImage image=jobControl.getImage(jobId,createRunFlags,createRunProperties);

  // set initial flags and properties

  image.setFlag(runFlag,true);
  image.setFlag(ACTIVE_FLAG,true);

  VFN[] sourcesVFNs=new VFN[sources.length];
  VFP sourcesDir=new VFP(directory,"sources");

  // If an import or a property assignment fails, the fail flag is set and the exception rethrown.
  // The finally block still applies the image, so the job is recorded as active and failed.
  try
  {
   for(int i=0;i<sources.length;i++) sourcesVFNs[i]=vfs.importFile(sources[i],sourcesDir);

   image.setProperty(runParametersProperty,parameters);
   image.setProperty(languageIdProperty,parameters.languageId);
   image.setProperty(sourcesProperty,sources);
   image.setProperty(runDirectoryProperty,directory);
   image.setProperty(sourcesProperty,sourcesVFNs);
   image.setProperty(outcomeProperty,Outcome.UNDEFINED);
   image.setProperty(problemIdProperty,parameters.problemId);
   image.setProperty(scoringModelProperty,parameters.scoringModel);
  }
  catch(java.io.IOException e)
  {
   image.setFlag(FAIL_FLAG,true);

   throw e;
  }
  catch(RuntimeException e)
  {
   image.setFlag(FAIL_FLAG,true);

   throw e;
  }
  finally
  {
   // A failed apply makes the component request a restart and then check whether it has been
   // signalled.
   if(!jobControl.applyImage(image))
   {
    log.fatal(message("cannot.apply.primary.image",jobId));

    restart();

    checkSignalled();
   }
  }

  // set user-supplied flags

  JobImage image2=jobControl.getImage(jobId,flags,null);

  for(int i=0;i<flags.length;i++) image2.setFlag(flags[i],true);

  if(!jobControl.applyImage(image2))
  {
   log.fatal(message("cannot.apply.secondary.image",jobId));

   restart();

   checkSignalled();
  }

  log.info(message("run.created",parameters.id,jobId));
 }

 // private stuff

 private final class Worker implements Runnable
 {
  private final String set;
  private final String clear;
  private final JobRequest request;
  public final String name;

  /**
   * The request pairs set and checkCleared with code 2, and clear and checkSet with code 1. Every
   * worker also adds the run and active flags with code 1 and the target and fail flags with code
   * 2. Null flags are left out, so the first and final workers have shorter requests.
   */
  public Worker(String name,String set,String clear,String checkSet,String checkCleared)
  {
   this.name=name;
   this.set=set;
   this.clear=clear;

   List l=new ArrayList();

   if(set!=null) l.add(new JobRequest.FlagRequest(set,2));
   if(clear!=null) l.add(new JobRequest.FlagRequest(clear,1));

   if(checkSet!=null) l.add(new JobRequest.FlagRequest(checkSet,1));
   if(checkCleared!=null) l.add(new JobRequest.FlagRequest(checkCleared,2));

   l.add(new JobRequest.FlagRequest(runFlag,1));
   l.add(new JobRequest.FlagRequest(targetFlag,2));
   l.add(new JobRequest.FlagRequest(ACTIVE_FLAG,1));
   l.add(new JobRequest.FlagRequest(FAIL_FLAG,2));

   request=new JobRequest((JobRequest.FlagRequest[])l.toArray(new JobRequest.FlagRequest[l.size()]),nextPhaseProperties);
  }

  public void run()
  {
   // If connecting fails, the component restarts and the thread returns without a connection to
   // close.
   JobProcessingService.Connection connection;

   try
   { connection=jobProcessor.connect(workType,request,anchor); }
   catch(java.rmi.RemoteException e)
   {
    log.error(message("cannot.open.connection",name));

    restart();

    return;
   }

   log.info(message("worker.thread.started",name));

   try
   {
    // The loop ends only when get or done is interrupted, or when the service throws.
    while(true)
    {
     JobImage image=connection.get();

     log.info(message("worker.got",name,image));

     Outcome outcome=(Outcome)image.getProperty(outcomeProperty);

     // A missing outcome is stored back as UNDEFINED, so the check below has a value and later
     // phases see it.
     if(outcome==null) image.setProperty(outcomeProperty,outcome=Outcome.UNDEFINED);

     if(clear!=null) image.setFlag(clear,false);

     // An undefined outcome passes the job to this worker's next flag. Any defined outcome sets
     // the target flag directly, skipping the remaining phases. In both cases this phase's clear
     // flag was already reset above.
     if(outcome.isUndefined())
     {
      if(set!=null) image.setFlag(set,true);
     }
     else image.setFlag(targetFlag,true);

     connection.done(image);
    }
   }
   catch(java.rmi.RemoteException e)
   {
    log.error(message("connection.thrown.exception"));

    restart();
   }
   catch(InterruptedException e) {}

   // This line is reached after an interrupt or a remote error, and the connection is closed in
   // both cases.
   log.info(message("worker.thread.finished",name));

   try
   { connection.close(); }
   catch(java.rmi.RemoteException e)
   { log.error(message("cannot.close.connection",name)); }
  }
 }
}
