package pcms2.services.invoke;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.Outcome;
import pcms2.services.vfs.VFN;

/**
 * Runs tasks on files of the virtual file system: the files are exported to a working directory,
 * the tasks run there one after another, and the output files are imported back.
 */
public interface VirtualInvokeService extends Service, Remote {

    Result invoke(Request request) throws RemoteException, IOException, InterruptedException;

    /**
     * The executable ids whose tasks this invoker can run.
     */
    String[] getSupportedExecutableIds() throws RemoteException;

    /**
     * Chooses, for each file found in the working directory after the tasks, how it is taken.
     */
    interface OutputProcessor extends Serializable {
        FileDescriptor processFile(String name);
    }

    /**
     * A file of the working directory under the given name, backed by a virtual file.
     */
    final class FileDescriptor implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final VFN vfn;
        private final boolean input;
        private final boolean output;
        private final boolean executable;

        public FileDescriptor(String name, VFN vfn, boolean input, boolean output, boolean executable) {
            this.name = name;
            this.vfn = vfn;
            this.input = input;
            this.output = output;
            this.executable = executable;
        }

        /**
         * Named as the virtual file.
         */
        public FileDescriptor(VFN vfn, boolean input, boolean output, boolean executable) {
            this(vfn.getName(), vfn, input, output, executable);
        }

        public String getName() {
            return name;
        }

        public VFN getVFN() {
            return vfn;
        }

        public boolean isInput() {
            return input;
        }

        public boolean isOutput() {
            return output;
        }

        public boolean isExecutable() {
            return executable;
        }
    }

    /**
     * One run of an executable with arguments, limits (0 means none) and standard streams (null
     * means none).
     */
    final class Task implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean trusted;
        private final Executable executable;
        private final String[] arguments;
        private final long timeLimit;
        private final long memoryLimit;
        private final long outputLimit;
        private final FileDescriptor input;
        private final FileDescriptor output;
        private final FileDescriptor error;

        /**
         * A trusted task with no limits and no redirection.
         */
        public Task(Executable executable, String[] arguments) {
            this(true, executable, arguments, 0, 0, 0, null, null, null);
        }

        public Task(boolean trusted, Executable executable, String[] arguments,
                    long timeLimit, long memoryLimit, long outputLimit,
                    FileDescriptor input, FileDescriptor output, FileDescriptor error) {
            this.trusted = trusted;
            this.executable = executable;
            this.arguments = arguments == null ? new String[0] : arguments;
            this.timeLimit = timeLimit;
            this.memoryLimit = memoryLimit;
            this.outputLimit = outputLimit;
            this.input = input;
            this.output = output;
            this.error = error;
        }

        public Executable getExecutable() {
            return executable;
        }

        /**
         * Never null.
         */
        public String[] getArguments() {
            return arguments;
        }

        public boolean isTrusted() {
            return trusted;
        }

        public long getTimeLimit() {
            return timeLimit;
        }

        public long getMemoryLimit() {
            return memoryLimit;
        }

        public long getOutputLimit() {
            return outputLimit;
        }

        public FileDescriptor getInput() {
            return input;
        }

        public FileDescriptor getOutput() {
            return output;
        }

        public FileDescriptor getError() {
            return error;
        }
    }

    /**
     * Tasks, the files they use and, optionally, a processor for the files they leave.
     */
    final class Request implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Task[] tasks;
        private final FileDescriptor[] files;
        private final OutputProcessor outputProcessor;

        public Request(Task[] tasks, FileDescriptor[] files) {
            this(tasks, files, null);
        }

        public Request(Task[] tasks, FileDescriptor[] files, OutputProcessor outputProcessor) {
            this.tasks = tasks;
            this.files = files;
            this.outputProcessor = outputProcessor;
        }

        public Task[] getTasks() {
            return tasks;
        }

        public FileDescriptor[] getFiles() {
            return files;
        }

        /**
         * May return null.
         */
        public OutputProcessor getOutputProcessor() {
            return outputProcessor;
        }
    }

    /**
     * One outcome and exit code per task, and the imported output files.
     */
    final class Result implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Outcome[] outcomes;
        private final int[] exitCodes;
        private final VFN[] outputFiles;

        public Result(Outcome[] outcomes, int[] exitCodes, VFN[] outputFiles) {
            this.outcomes = outcomes;
            this.exitCodes = exitCodes;
            this.outputFiles = outputFiles;
        }

        public Outcome[] getOutcomes() {
            return outcomes;
        }

        public int[] getExitCodes() {
            return exitCodes;
        }

        public VFN[] getOutputFiles() {
            return outputFiles;
        }
    }
}
