package pcms2.invoke.ni.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
import pcms2.services.invoke.InputFile;
import pcms2.services.invoke.NativeInvokeService;
import pcms2.services.invoke.OutputFile;

/**
 * Runs the command as a process of the operating system, the stand-in for InvokeNT where its
 * native library is not available. The process runs in the request's directory with its
 * redirections; on Linux it runs under /usr/bin/time, which reports CPU time and peak memory, and
 * under prlimit, which stops it past the CPU time and output limits. A watchdog ends a process
 * that runs far past its time limit in wall time or past its memory limit, and, as InvokeNT does
 * for every request, one that stays idle. Trusted and distrusted requests run under the same
 * account.
 */
public class InvokeJava extends BaseComponent implements NativeInvokeService {

    private static final String TIME = "/usr/bin/time";
    private static final String PRLIMIT = "/usr/bin/prlimit";
    private static final File NULL_DEVICE = new File("/dev/null");

    private static final boolean HAS_TIME = new File(TIME).canExecute();
    private static final boolean HAS_PRLIMIT = new File(PRLIMIT).canExecute();

    /**
     * How often a running process is checked, in milliseconds.
     */
    private static final long POLL_INTERVAL = 20;

    /**
     * A process is ended after WALL_FACTOR times its time limit plus WALL_SLACK milliseconds of
     * wall time, which is beyond the CPU time limit, so only a waiting process (or one starved by
     * a loaded machine) meets it.
     */
    private static final long WALL_FACTOR = 3;
    private static final long WALL_SLACK = 3000;

    /**
     * A process that used less than this part of its wall time as CPU time was idle, as InvokeNT
     * counts it (5 %): one ended by the wall time limit, and one idle over IDLENESS_LIMIT
     * milliseconds of wall time, whatever its limits.
     */
    private static final long IDLE_DIVISOR = 20;
    private static final long IDLENESS_LIMIT = 10 * 1000;

    private static final int SIGXCPU = 24;
    private static final int SIGXFSZ = 25;

    protected void activate() throws IOException, ConfigurationException {
        log.warning(message("warning.not.recommended"));
        registerService(null, pcms2.services.invoke.NativeInvokeService.class, this);
    }

    public Result invoke(final Request request) {
        String command = request.getCommand();
        // A relative path is resolved here, because the process would resolve it against its own
        // working directory.
        if (command.indexOf('/') >= 0 && !new File(command).isAbsolute())
            command = new File(command).getAbsolutePath();

        File[] executableFiles = request.getExecutableFiles();
        if (executableFiles != null)
            for (int i = 0; i < executableFiles.length; i++)
                executableFiles[i].setExecutable(true);

        if (!canRun(command))
            return fail(message("cannot.run", command));

        long timeLimit = request.getTimeLimit();
        long memoryLimit = request.getMemoryLimit();
        long outputLimit = request.getOutputLimit();

        File statistics = null;
        List<String> commandLine = new ArrayList<String>();
        try {
            if (HAS_TIME) {
                statistics = File.createTempFile("invoke", ".time");
                commandLine.add(TIME);
                commandLine.add("-f");
                commandLine.add("%U %S %M");
                commandLine.add("-o");
                commandLine.add(statistics.getPath());
            }
            if (HAS_PRLIMIT && (timeLimit > 0 || outputLimit > 0)) {
                commandLine.add(PRLIMIT);
                // The CPU limit is in whole seconds, so it is rounded up; the exact limit is
                // checked against the measured time.
                if (timeLimit > 0)
                    commandLine.add("--cpu=" + ((timeLimit + 999) / 1000 + 1));
                if (outputLimit > 0)
                    commandLine.add("--fsize=" + outputLimit);
                commandLine.add("--");
            }
        } catch (IOException e) {
            return fail(e.getMessage());
        }
        commandLine.add(command);
        String[] arguments = request.getArgumens();
        if (arguments != null)
            for (int i = 0; i < arguments.length; i++)
                commandLine.add(arguments[i]);

        ProcessBuilder builder = new ProcessBuilder(commandLine);
        builder.directory(request.getDirectory());

        InputFile input = request.getInputFile();
        OutputFile output = request.getOutputFile();
        OutputFile error = request.getErrorFile();
        if (input == null)
            builder.redirectInput(NULL_DEVICE);
        else if (input.getFile() != null)
            builder.redirectInput(input.getFile());
        if (output == null)
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        else if (output.getFile() != null)
            builder.redirectOutput(output.getFile());
        if (error != null && output != null
                && (error == output || error.getFile() != null && error.getFile().equals(output.getFile())))
            builder.redirectErrorStream(true);
        else if (error == null)
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        else if (error.getFile() != null)
            builder.redirectError(error.getFile());

        log.info(message("invoke", commandLine, request.getDirectory()));

        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            if (statistics != null) statistics.delete();
            return fail(e.getMessage());
        }

        // Streams that are not files are copied by threads.
        List<Thread> pumps = new ArrayList<Thread>();
        try {
            if (input != null && input.getFile() == null)
                pumps.add(pump(input.getInputStream(), process.getOutputStream(), true));
            if (output != null && output.getFile() == null)
                pumps.add(pump(process.getInputStream(), output.getOutputStream(), false));
            if (error != null && error.getFile() == null && !builder.redirectErrorStream())
                pumps.add(pump(process.getErrorStream(), error.getOutputStream(), false));
        } catch (IOException e) {
            kill(process);
            if (statistics != null) statistics.delete();
            return fail(e.getMessage());
        }

        Outcome limitOutcome = null;
        long sampledTime = 0;
        long sampledMemory = 0;
        long start = System.currentTimeMillis();
        long idleFrom = start;
        long idleTime = 0;
        Map<Long, Long> times = new HashMap<Long, Long>();
        try {
            while (!process.waitFor(POLL_INTERVAL, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                long[] sample = sample(process, times);
                sampledTime = Math.max(sampledTime, sample[0]);
                sampledMemory = Math.max(sampledMemory, sample[1]);
                long now = System.currentTimeMillis();
                if (memoryLimit > 0 && sample[1] > memoryLimit) {
                    limitOutcome = Outcome.MEMORY_LIMIT_EXCEEDED;
                } else if (timeLimit > 0 && now - start > WALL_FACTOR * timeLimit + WALL_SLACK) {
                    // A process that used little of its wall time was waiting, not working.
                    limitOutcome = sampledTime < (now - start) / IDLE_DIVISOR
                        ? Outcome.IDLENESS_LIMIT_EXCEEDED : Outcome.TIME_LIMIT_EXCEEDED;
                } else if (now - idleFrom >= IDLENESS_LIMIT) {
                    if (sampledTime - idleTime < (now - idleFrom) / IDLE_DIVISOR)
                        limitOutcome = Outcome.IDLENESS_LIMIT_EXCEEDED;
                    idleFrom = now;
                    idleTime = sampledTime;
                }
                if (limitOutcome != null) {
                    kill(process);
                    process.waitFor();
                    break;
                }
            }
            for (Thread pump : pumps)
                pump.join();
        } catch (InterruptedException e) {
            kill(process);
            if (statistics != null) statistics.delete();
            Thread.currentThread().interrupt();
            return new Result(Outcome.FAIL.derive(message("interrupted")), true, -1, 0L, 0L);
        }

        int exitCode = process.exitValue();
        int signal = exitCode > 128 ? exitCode - 128 : 0;
        long time = sampledTime;
        long memory = sampledMemory;
        if (statistics != null) {
            // The last line holds the format's values; a line before it tells of a signal.
            signal = 0;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(statistics));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("Command terminated by signal "))
                            signal = Integer.parseInt(line.substring("Command terminated by signal ".length()).trim());
                        StringTokenizer tokens = new StringTokenizer(line);
                        if (tokens.countTokens() == 3) {
                            try {
                                double user = Double.parseDouble(tokens.nextToken());
                                double system = Double.parseDouble(tokens.nextToken());
                                long peak = Long.parseLong(tokens.nextToken()) * 1024;
                                time = Math.round((user + system) * 1000);
                                memory = Math.max(memory, peak);
                            } catch (NumberFormatException e) {
                                // not the statistics line
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // A killed process leaves no statistics; the sampled values stand.
            } catch (NumberFormatException e) {
                signal = exitCode > 128 ? exitCode - 128 : 0;
            }
            statistics.delete();
        }

        Outcome outcome;
        if (limitOutcome != null)
            outcome = limitOutcome;
        else if (timeLimit > 0 && (time > timeLimit || signal == SIGXCPU))
            outcome = Outcome.TIME_LIMIT_EXCEEDED;
        else if (memoryLimit > 0 && memory > memoryLimit)
            outcome = Outcome.MEMORY_LIMIT_EXCEEDED;
        else if (outputLimit > 0 && (signal == SIGXFSZ || exceeds(output, outputLimit) || exceeds(error, outputLimit)))
            outcome = Outcome.OUTPUT_LIMIT_EXCEEDED;
        else if (signal != 0)
            outcome = Outcome.CRASH.derive(message("signal", Integer.toString(signal)));
        else
            outcome = Outcome.OK;

        log.info(message("invoked", command, outcome, Integer.toString(exitCode)));

        return new Result(outcome, true, exitCode, time, memory);
    }

    private Result fail(String comment) {
        log.warning(message("failed", comment));
        return new Result(Outcome.FAIL.derive(comment), true, 0, 0L, 0L);
    }

    /**
     * A path must name a file; a bare name must be found on the PATH.
     */
    private static boolean canRun(String command) {
        if (command.indexOf('/') >= 0)
            return new File(command).isFile();
        String path = System.getenv("PATH");
        if (path == null)
            return false;
        StringTokenizer directories = new StringTokenizer(path, File.pathSeparator);
        while (directories.hasMoreTokens())
            if (new File(directories.nextToken(), command).isFile())
                return true;
        return false;
    }

    private static boolean exceeds(OutputFile file, long limit) {
        return file != null && file.getFile() != null && file.getFile().length() > limit;
    }

    /**
     * Ends the process and every process it started.
     */
    private static void kill(Process process) {
        process.descendants().forEach(h -> h.destroyForcibly());
        process.destroyForcibly();
    }

    /**
     * Returns the CPU milliseconds and the resident bytes of the process's descendants (the
     * process itself when it has none). The CPU time of each process seen is kept in times, so a
     * descendant that has ended still counts.
     */
    private static long[] sample(Process process, Map<Long, Long> times) {
        long[] result = new long[2];
        Object[] handles = process.descendants().toArray();
        if (handles.length == 0)
            handles = new Object[] { process.toHandle() };
        for (int i = 0; i < handles.length; i++) {
            ProcessHandle handle = (ProcessHandle)handles[i];
            times.merge(Long.valueOf(handle.pid()), handle.info().totalCpuDuration().map(d -> d.toMillis()).orElse(0L), Math::max);
            result[1] += residentBytes(handle.pid());
        }
        for (Long time : times.values())
            result[0] += time.longValue();
        return result;
    }

    private static long residentBytes(long pid) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    if (line.startsWith("VmRSS:")) {
                        StringTokenizer tokens = new StringTokenizer(line.substring(6));
                        return Long.parseLong(tokens.nextToken()) * 1024;
                    }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // the process has ended
        } catch (NumberFormatException e) {
            // unexpected format
        }
        return 0;
    }

    /**
     * Copies in to out on a new thread; the process's end is closed when the copy ends.
     */
    private static Thread pump(final InputStream in, final OutputStream out, final boolean closeOut) {
        Thread thread = new Thread("invoke-pump") {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                    out.flush();
                } catch (IOException e) {
                    // the process closed its end
                } finally {
                    try {
                        if (closeOut) out.close(); else in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
