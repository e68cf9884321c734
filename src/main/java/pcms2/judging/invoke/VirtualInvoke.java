/*
 * Runs virtual invocation requests in a pool of scratch directories through the local native
 * invoker. Configuration fills the directory pool and a map from executable id to parsed command;
 * activation creates and empties each directory, looks up the native invoker and VFS services,
 * then registers this service. Each invoke call borrows one directory, waiting if all are lent
 * out. It exports the request's input and executable files and each task's binaries from the VFS
 * into that directory, runs the tasks in order and imports output files back into the VFS. It then
 * empties the directory and returns it to the pool.
 */
package pcms2.judging.invoke;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.invoke.ni.nt.InputFileImpl;
import pcms2.judging.util.CompoundCommand;
import pcms2.judging.util.ParsingConstraints;
import pcms2.judging.util.ResolvationContext;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.NativeInvokeService;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFSService;

final public class VirtualInvoke extends BaseComponent implements VirtualInvokeService {

  // CONSTANTS

  final private static String INVOCATION_DIRECTORY_NODE        = "directory";
  final private static String INVOCATION_DIRECTORY_ATTRIBUTE   = "dir";

  final private static String EXECUTABLES_TYPE_NODE            = "executables-type";
  final private static String EXECUTABLES_ID_ATTRIBUTE         = "id";
  final private static String COMMAND_ATTRIBUTE                = "command";
  final private static ParsingConstraints COMMAND_CONSTRAINTS  = new ParsingConstraints(48);
  // A VirtualInvokePool looks up its local invokers by this name; without it the service is
  // registered under null.
  final private static String NAME_ATTRIBUTE                   = "name";

  // FIELDS
  
  private                  final List directories         = new ArrayList();
  /**
   * Maps an executables-type id to its parsed command; a repeated id in the configuration keeps
   * the last one, since put replaces the earlier entry.
   */
  private                  final Map commands             = new HashMap();
  private            NativeInvokeService invoker;
  private                   VFSService vfs;
  /**
   * Gives each request a sequence number that appears only in log messages; it is read and
   * incremented under the instance lock.
   */
  private                           int requestIndex      = 0;

  // CONFIGURABLE

  protected void configure() throws ConfigurationException {
    // configure directories
    Configuration[] directories = config.getChildrenByType(INVOCATION_DIRECTORY_NODE);
    // Each directory node adds one scratch directory to the pool, and this list is the pool
    // itself, so the number of nodes bounds how many requests run at once.
    for (int i = 0; i < directories.length; i++) {
      Configuration node = directories[i];
      this.directories.add(new File(node.getString(INVOCATION_DIRECTORY_ATTRIBUTE)));
    }
    // configure executables types
    Configuration[] executablesTypes = config.getChildrenByType(EXECUTABLES_TYPE_NODE);
    for (int i = 0; i < executablesTypes.length; i++) {
      Configuration executablesType = executablesTypes[i];
      CompoundCommand command;
      try {
        // The command text is parsed once here; a parse failure becomes a ConfigurationException
        // carrying the error offset, so a bad template stops configuration instead of failing at
        // invoke time.
        command = new CompoundCommand(
          executablesType.getString(COMMAND_ATTRIBUTE), 
          COMMAND_CONSTRAINTS
        );
      } catch (ParseException e) {
        throw new ConfigurationException(message(
          "illegal.command", 
          executablesType, 
          COMMAND_ATTRIBUTE,
          new Integer(e.getErrorOffset()),
          e.getMessage()
        ));
      }
      commands.put(executablesType.getString(EXECUTABLES_ID_ATTRIBUTE), command);
    }
  }

  // ACTIVATABLE

  protected void activate() throws IOException, ConfigurationException {
    log.info(message("starting"));
    // create directories if not exists
    Iterator iterator = directories.iterator();
    while (iterator.hasNext()) {
      File directory = (File)iterator.next();
      // The mkdirs result is not checked; if the path is still not a directory, listFiles returns
      // null, cleanDirectory returns false and activation fails with an IOException.
      directory.mkdirs();
      if (!cleanDirectory(directory)) {
        throw new IOException("clean.directory.failed");
      }
    }
    // lookup native invoker
    invoker = (NativeInvokeService)lookupService(
      null, NativeInvokeService.class
    );
    // lookup vfs service
    vfs = (VFSService)lookupService(
      null, VFSService.class
    );
    // register service
    registerService(
      config.getString(NAME_ATTRIBUTE, null), VirtualInvokeService.class, this
    );
    log.info(message("started"));
  }
  
  // VIRTUAL INVOKE SERVICE

  public VirtualInvokeService.Result invoke(VirtualInvokeService.Request request) 
                     throws RemoteException, IOException, InterruptedException {
    // trace
    Integer index;
    // Incremented under the lock so that concurrent requests never share an index.
    synchronized (this) { index = new Integer(requestIndex++); }
    log.info(message("received", index));
    // get info
    VirtualInvokeService.Task[]           tasks            = request.getTasks();
    VirtualInvokeService.FileDescriptor[] fileDescriptors  = request.getFiles();
    VirtualInvokeService.OutputProcessor  processor        = request.getOutputProcessor();
    // allocate new directory
    File directory = null;
    boolean cleanDirectory = true;
    // Everything after the wait sits in this try so that the finally block empties and returns the
    // directory even when export, invocation or import throws.
    try {
      synchronized (directories) {
        // Blocks while every directory is lent out and re-checks after each wake-up; the notifyAll
        // in the finally block is what wakes it. Removing the last element reuses the most
        // recently returned directory first.
        while (directories.isEmpty()) { directories.wait(); }
        directory = (File)directories.remove(directories.size() - 1);
      }
      // A directory whose cleanup failed after an earlier request is not used with stale files.
      if (!cleanDirectory(directory)) throw new IOException(message("cannot.clean.directory", directory));
      // prepare input/output files sets and import input files
      List inputFileList      = new ArrayList();
      List outputFileList     = new ArrayList();
      List executableFileList = new ArrayList();
      for (int i = 0; i < fileDescriptors.length; i++) {
        VirtualInvokeService.FileDescriptor fileDescriptor = fileDescriptors[i];
        // Descriptor names are resolved inside the borrowed directory; one descriptor may be
        // input, output and executable at once, and it is then added to each list.
        File file = new File(directory, fileDescriptor.getName());
        if (fileDescriptor.isInput()) inputFileList.add(file);
        if (fileDescriptor.isOutput()) outputFileList.add(file);
        if (fileDescriptor.isExecutable()) executableFileList.add(file);
        // import file if is input or executable
        if (fileDescriptor.isInput() || fileDescriptor.isExecutable()) {
          // Input and executable files are copied out of the VFS before any task runs; output-only
          // files are not created here.
          vfs.exportFile(fileDescriptor.getVFN(), file);
        }
      }
      // prepare input and output files arrays
      File[] inputFiles  = (File[])inputFileList.toArray(new File[inputFileList.size()]);
      File[] outputFiles = (File[])outputFileList.toArray(new File[outputFileList.size()]);
      // make resolvation context
      ResolvationContext context = new ResolvationContext();
      // allocate outcomes array 
      Outcome[] outcomes = new Outcome[tasks.length];
      // allocate exit codes array
      int[] exitCodes = new int[tasks.length];
      // iterate thru all executables/tasks
      for (int i = 0; i < tasks.length; i++) {
        // get next task
        VirtualInvokeService.Task task = tasks[i];
        // resolve executable and its binaries
        Executable executable = task.getExecutable();
        // lookup appropriate command
        CompoundCommand command = (CompoundCommand)commands.get(executable.getId());
        // A task whose executable id has no configured command is not run: it gets a FAIL outcome,
        // its exit code stays at the array default 0, and the remaining tasks still run.
        if (command != null) {
          // import binaries if needed
          VFN[] binaries = executable.getBinaries();
          File[] executableFiles;
          if (binaries != null) {
            // toArray into a larger array copies the request's executable files to the front and
            // leaves binaries.length slots, which the loop fills starting at
            // executableFileList.size(); e.g. 2 executable files and 1 binary give a 3-element
            // array with the binary at index 2.
            executableFiles = (File[])executableFileList.toArray(new File[executableFileList.size() + binaries.length]);
            // prepare placeholder mapping
            String[] fileNames = new String[binaries.length];
            // import binaries
            for (int j = 0; j < binaries.length; j++) {
              VFN binary = binaries[j];
              fileNames[j] = binary.getName();
              // Each binary is written to the directory under its own VFN name, and the list of
              // those names is given to the context that resolves the command below.
              vfs.exportFile(binary, new File(directory, fileNames[j])); 
              executableFiles[j + executableFileList.size()] = new File(directory, fileNames[j]); 
            }
            // update resolvation context executables 
            context.setExecutables(fileNames);
          } else {
            executableFiles = (File[])executableFileList.toArray(new File[executableFileList.size()]);
            // The context is shared by all tasks of the request, so this call replaces binary
            // names that an earlier task set.
            context.setExecutables(null);
          }
          // make command line
            String cmd = (command.isRelative() ? directory.getPath() + "/" : "") +
            command.resolveCommand(context);
          // convert command arguments
          List args = new ArrayList();
          // A relative command was prefixed with the directory path above; the template's own
          // arguments come first here, and the task's arguments are appended after them.
          command.resolveArguments(context, args);
          // append task arguments
          args.addAll(Arrays.asList(task.getArguments()));
          // get input file
          File inputFile = null;
          // Standard input, output and error are each optional; a named one is resolved in the
          // borrowed directory, and null means the task gets none.
          if (task.getInput() != null) {
            inputFile = new File(directory, task.getInput().getName());
          }
          // get output file
          File outputFile = null;
          if (task.getOutput() != null) {
            outputFile = new File(directory, task.getOutput().getName());
          }
          // get error file
          File errorFile = null;
          if (task.getError() != null) {
            errorFile = new File(directory, task.getError().getName());
          }
          // make invocation request
          NativeInvokeService.Request r = new NativeInvokeService.Request(
            cmd, 
            (String[])args.toArray(new String[args.size()]), 
            directory,
            command.isRelative(),
            task.getTimeLimit(), 
            task.getMemoryLimit(), 
            task.getOutputLimit(),
            (inputFile  != null ? new InputFileImpl(inputFile)   : null), 
            (outputFile != null ? new OutputFileImpl(outputFile) : null),
            (errorFile  != null ? new OutputFileImpl(errorFile)  : null),
            task.isTrusted(),
            inputFiles, 
            outputFiles,
            executableFiles
          );
          // invoke
          NativeInvokeService.Result nir = invoker.invoke(r);
          // Only the outcome and exit code are kept for each task; tasks run one after another in
          // array order, and each sees the files left by the ones before.
          outcomes[i] = nir.getOutcome();
          exitCodes[i] = nir.getExitCode();
        } else {
          // if no corresponding command exists => unrecoverable error
          outcomes[i] = Outcome.FAIL.derive(message("unknown.exectables.id", executable.getId()));
        }
      }
      // export output files
      List outputList = new ArrayList();
      // With an output processor, every entry now in the directory is offered to it, not only the
      // declared outputs, and only descriptors it marks as output are imported; if directory.list
      // returns null, nothing is exported.
      if (processor != null) {
        String[] filenames = directory.list();
        if (filenames != null) {
          for (int i = 0; i < filenames.length; i++) {
            String filename = filenames[i];
            VirtualInvokeService.FileDescriptor descriptor = processor.processFile(filename);
            if (descriptor.isOutput()) {
              VFN vfn = descriptor.getVFN();
              // import only if file is present and not directory
              File file = new File(directory, filename);
              // The VFN is added to the result even when no regular file exists for it, so there
              // is one entry per output descriptor whether or not a task wrote the file.
              if (file.exists() && !file.isDirectory()) vfs.importFile(file, vfn);
              // add virtual file to output list 
              outputList.add(vfn);
            }
          }
        }
      } else {
        // Without a processor, only the request's own output descriptors are considered, in
        // request order.
        for (int i = 0; i < fileDescriptors.length; i++) {
          VirtualInvokeService.FileDescriptor descriptor = fileDescriptors[i];
          if (descriptor.isOutput()) {
            VFN vfn = descriptor.getVFN();
            File file = new File(directory, descriptor.getName());
            if (file.exists()) vfs.importFile(file, vfn);
            outputList.add(vfn);
          }
        }
      }
      // make result
      return new VirtualInvokeService.Result(
        outcomes, 
        exitCodes,
        (VFN[])outputList.toArray(new VFN[outputList.size()])
      );
    } finally {
      // directory stays null when the wait for a free directory was interrupted, and then nothing
      // goes back to the pool.
      if (directory != null) {
        // clean directory
        if (cleanDirectory) cleanDirectory(directory);
        synchronized (directories) {
          // release directory
          directories.add(directory);
          // Wakes every request blocked in the wait loop; each one re-checks whether the list is
          // empty.
          directories.notifyAll();
        }
      }
      // trace
      log.info(message("processed", index));
    }
  }

  // IMPLEMENTATION

  public String[] getSupportedExecutableIds() throws RemoteException {
    // The ids are the keys of the configured command map, in HashMap order.
    return (String[])commands.keySet().toArray(new String[commands.keySet().size()]);
  }
  
  private boolean cleanDirectory(File directory) {
    // listFiles returns null when the path is not a directory or cannot be read; that case is
    // logged and counts as a failure.
    File[] files = directory.listFiles();
    if (files == null) {
      log.error(message("not.a.directory", directory));
      return false;
    }
    boolean result = true;
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      // A subdirectory is emptied recursively before its own delete, because File.delete removes
      // only empty directories; a nested failure makes that delete fail too, so the result is
      // still false. E.g. for dir/a/b.txt, b.txt is deleted in the recursive call, then a.
      if (file.isDirectory()) cleanDirectory(file);
      if (!file.delete()) {
        result = false;
        log.error(message("cannot.delete.file", file));
      }
    }
    return result;
  }
}
