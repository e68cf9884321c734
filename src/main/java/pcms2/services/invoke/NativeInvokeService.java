/*
 * Contract for running one operating-system process: the caller fills a Request with command,
 * arguments, directory, limits, redirections and file lists, passes it to invoke, and reads back a
 * Result with outcome, exit code, CPU time and peak memory. Both nested classes are immutable once
 * built and serializable, so they can travel between processes. Neither copies the arrays or files
 * it is given, so a caller that changes an array after building a request changes what the request
 * sees.
 */
package pcms2.services.invoke;

import java.io.File;
import java.io.Serializable;

import pcms2.framework.Service;
import pcms2.services.Outcome;

/**
 * Runs one process of the operating system and reports how it ended.
 */
public interface NativeInvokeService extends Service {

    /**
     * Runs the request's command and waits until it ends or is terminated.
     */
    Result invoke(Request request);

    /**
     * Command, arguments and working directory, the limits (milliseconds and bytes, 0 means none),
     * the standard streams (null means none) and the files the process uses.
     */
    static class Request implements Serializable {

        /**
         * Pinned so serialized forms stay compatible across builds of this class that keep the
         * same fields.
         */
        private static final long serialVersionUID = 1L;

        private final String command;
        private final String[] arguments;
        private final File directory;
        private final boolean relative;
        private final long timeLimit;
        private final long memoryLimit;
        private final long outputLimit;
        private final InputFile inputFile;
        private final OutputFile outputFile;
        private final OutputFile errorFile;
        private final boolean trusted;
        private final File[] inputFiles;
        private final File[] outputFiles;
        private final File[] executableFiles;

        /**
         * A trusted request with no limits and no redirection.
         */
        public Request(String command, String[] arguments, File directory, boolean relative) {
            // Fills the full constructor with timeLimit, memoryLimit and outputLimit 0, inputFile,
            // outputFile and errorFile null, trusted true and the three file arrays null; for
            // example Request("cc", args, dir, false) gives getTimeLimit() 0 and getOutputFile()
            // null.
            this(command, arguments, directory, relative, 0, 0, 0, null, null, null, true, null, null, null);
        }

        /**
         * Takes every value as given, with no null checks, range checks or copies; a negative
         * limit or a null command is stored unchanged.
         */
        public Request(String command, String[] arguments, File directory, boolean relative,
                       long timeLimit, long memoryLimit, long outputLimit,
                       InputFile inputFile, OutputFile outputFile, OutputFile errorFile,
                       boolean trusted, File[] inputFiles, File[] outputFiles, File[] executableFiles) {
            this.command = command;
            this.arguments = arguments;
            this.directory = directory;
            this.relative = relative;
            this.timeLimit = timeLimit;
            this.memoryLimit = memoryLimit;
            this.outputLimit = outputLimit;
            this.inputFile = inputFile;
            this.outputFile = outputFile;
            this.errorFile = errorFile;
            this.trusted = trusted;
            this.inputFiles = inputFiles;
            this.outputFiles = outputFiles;
            this.executableFiles = executableFiles;
        }

        public String getCommand() {
            return command;
        }

        /**
         * May return null.
         */
        public String[] getArgumens() {
            return arguments;
        }

        public File getDirectory() {
            return directory;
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

        public InputFile getInputFile() {
            return inputFile;
        }

        public OutputFile getOutputFile() {
            return outputFile;
        }

        public OutputFile getErrorFile() {
            return errorFile;
        }

        /**
         * True for requests from the four-argument constructor, otherwise whatever the caller
         * passed.
         */
        public boolean isTrusted() {
            return trusted;
        }

        /**
         * May return null.
         */
        public File[] getExecutableFiles() {
            return executableFiles;
        }
    }

    /**
     * Outcome (OK for any normal exit), exit code, CPU time in milliseconds and peak memory in
     * bytes.
     */
    static class Result implements Serializable {

        /**
         * Pinned like the request's version id, for the same reason.
         */
        private static final long serialVersionUID = 1L;

        private final Outcome outcome;
        private final boolean terminated;
        private final int exitCode;
        private final long time;
        private final long memory;

        /**
         * Stores the values unchecked, so exitCode, time and memory are kept whatever the outcome
         * is.
         */
        public Result(Outcome outcome, boolean terminated, int exitCode, long time, long memory) {
            this.outcome = outcome;
            this.terminated = terminated;
            this.exitCode = exitCode;
            this.time = time;
            this.memory = memory;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public int getExitCode() {
            return exitCode;
        }

        public long getTime() {
            return time;
        }

        public long getMemory() {
            return memory;
        }
    }
}
