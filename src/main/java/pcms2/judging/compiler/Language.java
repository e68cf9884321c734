/*
 * Holds the compile and link rules of one configured language and turns a list of source files
 * into an Executable or a failing outcome. The constructor parses the optional compile and link
 * command templates and the binaries and compile-files patterns. compile() runs at most two stages
 * through the virtual invoker: one compile task for each selected file, then a single link task
 * over all current files. The names of each stage's output files become the input list for the
 * next step. At the end, names resolved from the binaries pattern must exist in the compilation
 * directory.
 */
package pcms2.judging.compiler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Localizer;
import pcms2.judging.services.CompilerService;
import pcms2.judging.util.ArgumentList;
import pcms2.judging.util.Command;
import pcms2.judging.util.ParsingConstraints;
import pcms2.judging.util.ResolvationContext;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

/**
 * Compilation information about the language.
 *
 */
public final class Language extends Localizer {

    private static final String LANGUAGE_ID_ATTRIBUTE = "id";
    private static final String COMPILE_FILES_ATTRIBUTE = "compile-files";
    private static final String COMPILE_COMMAND_ATTRIBUTE = "compile";
    private static final String LINK_COMMAND_ATTRIBUTE = "link";
    private static final String BINARIES_ATTRIBUTE = "binaries";
    private static final String EXECUTABLE_ID_ATTRIBUTE = "executable-id";
    private static final String CHECK_EXIT_CODE_ATTRIBUTE = "check-exit-code";
    private static final String MAP_CRASH_TO_COMPILATION_ERROR = "map-crash-to-ce";
    
    
    /**
     * The compile command is parsed with its own constraints. The link command, the binaries list
     * and the compile-files list each use a constraint built with the same value, and
     * compile-files is parsed with LINK_CONSTRAINTS itself.
     */
    private static final ParsingConstraints COMPILE_CONSTRAINTS = new ParsingConstraints(11);
    private static final ParsingConstraints LINK_CONSTRAINTS = new ParsingConstraints(7);
    private static final ParsingConstraints BINARIES_CONSTRAINTS = new ParsingConstraints(7);

    private final String id;

    private final ArgumentList binaries;
    private final ArgumentList compileFiles;

    /**
     * compileExecutable and compileArguments are either both set or both null, and the same holds
     * for the link pair. A null executable makes compile() skip that stage.
     */
    private final Executable compileExecutable;
    private final ArgumentList compileArguments;

    private final Executable linkExecutable;
    private final ArgumentList linkArguments;
    
    private final String executableId;
    private final boolean checkExitCode;
    private final boolean mapCrashToCompilationError;

    /**
     * Creates language record from the configuration node.
     * @param config  configuration node {@code language}.
     */
    public Language(Configuration config) throws ConfigurationException {
        id = config.getString(LANGUAGE_ID_ATTRIBUTE);
        // compile and link may be absent. A missing value leaves that stage's executable and
        // arguments null instead of failing configuration.
        String compile = config.get(COMPILE_COMMAND_ATTRIBUTE);
        String link = config.get(LINK_COMMAND_ATTRIBUTE);
        if (compile != null) {
            try {
                // Command splits the template into the program and its argument list. A
                // ParseException becomes a ConfigurationException that carries the error offset
                // inside the attribute value.
                Command command = new Command(compile, COMPILE_CONSTRAINTS);
                compileExecutable = new Executable(command.getCommand());
                compileArguments = command.getArguments();
            } catch (ParseException e) {
                throw new ConfigurationException(message("illegal.compile", config, COMPILE_COMMAND_ATTRIBUTE, new Integer(e.getErrorOffset()), e.getLocalizedMessage()));
            }
        } else {
            compileExecutable = null;
            compileArguments = null;
        }

        if (link != null) {
            try {
                Command command = new Command(link, LINK_CONSTRAINTS);
                linkExecutable = new Executable(command.getCommand());
                linkArguments = command.getArguments();
            } catch (ParseException e) {
                throw new ConfigurationException(message("illegal.link", config, LINK_COMMAND_ATTRIBUTE, new Integer(e.getErrorOffset()), e.getLocalizedMessage()));
            }
        } else {
            linkExecutable = null;
            linkArguments = null;
        }

        String binaries = config.getString(BINARIES_ATTRIBUTE);
        try {
            this.binaries = new ArgumentList(binaries, BINARIES_CONSTRAINTS);
        } catch (ParseException e) {
            throw new ConfigurationException(message("illegal.binaries", config, BINARIES_ATTRIBUTE, new Integer(e.getErrorOffset()), e.getLocalizedMessage()));
        }

        // A default pattern is used when compile-files is not configured.
        String compileFiles = config.getString(COMPILE_FILES_ATTRIBUTE, "{sources:!.!}");
        try {
            this.compileFiles = new ArgumentList(compileFiles, LINK_CONSTRAINTS);
        } catch (ParseException e) {
            throw new ConfigurationException(message("illegal.compile.files", config, COMPILE_FILES_ATTRIBUTE, new Integer(e.getErrorOffset()), e.getLocalizedMessage()));
        }

        executableId = config.getString(EXECUTABLE_ID_ATTRIBUTE);
        // check-exit-code defaults to true and map-crash-to-ce defaults to false.
        checkExitCode = config.getBoolean(CHECK_EXIT_CODE_ATTRIBUTE, true);
        mapCrashToCompilationError = config.getBoolean(MAP_CRASH_TO_COMPILATION_ERROR, false);
    }

    /**
     * Returns identifier of the language.
     * @return  identifier of the language.
     */
    public String getId() {
        return id;
    }

    private CompilerService.Result crashResult(String comment) {
        // A crash of the compiler or the linker counts as a compilation error when map-crash-to-ce
        // is set, and as FAIL otherwise.
        Outcome base = mapCrashToCompilationError ? Outcome.CE : Outcome.FAIL;
        return new CompilerService.Result(base.derive(comment));
    }

    /**
     * Compiles set of sources.
     * @param sources  list of source files.
     * @param directory directory to use for compilation.
     * @param vfs  accessor to the virtual file system.
     * @param invoker  service for invoking supplied commands.
     */
    public CompilerService.Result compile(VFN[] sources, VFP directory, VFSService vfs, VirtualInvokeService invoker) throws RemoteException, InterruptedException {
        // all starts as the source file names. Each stage that runs replaces it with the names of
        // the files it produced, so linking and the binaries pattern always see the latest files.
        String[] all = new String[sources.length];
        for (int i = 0; i < sources.length; i++)
            all[i] = sources[i].getName();
        ResolvationContext context = new ResolvationContext(all, null);
        if (compileExecutable != null) {
            // compile
            String[] files = compileFiles.resolve(context);
            VirtualInvokeService.Task[] tasks = new VirtualInvokeService.Task[files.length];
            VirtualInvokeService.FileDescriptor[] descriptors = new VirtualInvokeService.FileDescriptor[files.length];
            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                // The current index is the file's position among the source names. indexOf gives
                // -1 when compile-files resolves to a name that is not one of the sources.
                context.setCurrent(java.util.Arrays.asList(all).indexOf(file));
                tasks[i] = new VirtualInvokeService.Task(compileExecutable, compileArguments.resolve(context));
                // Each selected file is handed to its task by the same name inside the compilation
                // directory.
                descriptors[i] = new VirtualInvokeService.FileDescriptor(file, new VFN(directory, file), true, false, false);
            }
            // All compile tasks go into one request. TakeAllProcessor brings every file they
            // produce back into the compilation directory.
            VirtualInvokeService.Request request = new VirtualInvokeService.Request(tasks, descriptors, new TakeAllProcessor(directory));
            VirtualInvokeService.Result result;
            // RemoteException is a subclass of IOException, so it has to be caught and rethrown
            // first. Otherwise a connection failure would be turned into a FAIL result here.
            try {
                result = invoker.invoke(request);
            } catch (RemoteException e) {
                throw e;
            } catch (IOException e) {
                return new CompilerService.Result(Outcome.FAIL.derive(message("compile.io.error", e.getMessage())));
            }
            // All outcomes are checked before any exit code, and the first crash or failure in
            // task order decides the result. Exit codes are checked only when no task crashed or
            // failed: with exit codes [0, 2] and checking on, the second task gives CE with code
            // 2.
            Outcome[] outcomes = result.getOutcomes();
            for (int i = 0; i < outcomes.length; i++) {
                Outcome outcome = outcomes[i];
                if (Outcome.CRASH.is(outcome))
                    return crashResult(message("compile.crashed", outcome.getComment()));
                if (outcome.isFail())
                    return new CompilerService.Result(Outcome.FAIL.derive(message("compile.fail", outcome.getComment())));
            }
            int[] exitCodes = result.getExitCodes();
            if (checkExitCode) {
                for (int i = 0; i < exitCodes.length; i++) {
                    int exitCode = exitCodes[i];
                    if (exitCode != 0)
                        return new CompilerService.Result(Outcome.CE.derive(message("compilation.error", new Integer(exitCode))));
                }
            }
            // After a successful compile, the produced file names, not the sources, become the
            // input for linking and for the binaries pattern.
            VFN[] outputFiles = result.getOutputFiles();
            all = new String[outputFiles.length];
            for (int i = 0; i < outputFiles.length; i++) {
                VFN outputFile = outputFiles[i];
                all[i] = outputFile.getName();
            }
        }
        if (linkExecutable != null) {
            // link
            context.setAll(all);
            VirtualInvokeService.Task task = new VirtualInvokeService.Task(linkExecutable, linkArguments.resolve(context));
            // The single link task receives every current file from the compilation directory.
            VirtualInvokeService.FileDescriptor[] descriptors = new VirtualInvokeService.FileDescriptor[all.length];
            for (int i = 0; i < all.length; i++) {
                String file = all[i];
                descriptors[i] = new VirtualInvokeService.FileDescriptor(file, new VFN(directory, file), true, false, false);
            }
            VirtualInvokeService.Request request = new VirtualInvokeService.Request(new VirtualInvokeService.Task[] { task }, descriptors, new TakeAllProcessor(directory));
            VirtualInvokeService.Result result;
            try {
                result = invoker.invoke(request);
            } catch (RemoteException e) {
                throw e;
            } catch (IOException e) {
                return new CompilerService.Result(Outcome.FAIL.derive(message("link.io.error", e.getMessage())));
            }
            // Only one task was submitted, so index 0 holds its outcome and its exit code.
            Outcome outcome = result.getOutcomes()[0];
            int exitCode = result.getExitCodes()[0];
            if (Outcome.CRASH.is(outcome))
                return crashResult(message("linker.crashed", outcome.getComment()));
            if (outcome.isFail())
                return new CompilerService.Result(Outcome.FAIL.derive(message("linker.fail", outcome.getComment())));
            // A nonzero exit code is checked only after crash and fail. For example, exit code 1
            // from the linker gives CE with 1 when check-exit-code is on, and is ignored when it
            // is off.
            if (checkExitCode && exitCode != 0)
                return new CompilerService.Result(Outcome.CE.derive(message("link.error", new Integer(exitCode))));
            VFN[] outputFiles = result.getOutputFiles();
            all = new String[outputFiles.length];
            for (int i = 0; i < outputFiles.length; i++) {
                VFN outputFile = outputFiles[i];
                all[i] = outputFile.getName();
            }
        }
        // extract binaries
        context.setAll(all);
        // The binaries pattern is resolved against the newest file list. Each name must exist in
        // the compilation directory.
        String[] names = binaries.resolve(context);
        VFN[] binaries = new VFN[names.length];
        for (int i = 0; i < names.length; i++) {
            VFN file = new VFN(directory, names[i]);
            // A missing binary is FAIL when exit codes are checked. When they are not checked, it
            // is CE, because a missing output is then the only sign that compilation did not
            // succeed.
            if (!vfs.exists(file))
                if (checkExitCode)
                    return new CompilerService.Result(Outcome.FAIL.derive(message("file.not.found", file)));
                else
                    return new CompilerService.Result(Outcome.CE.derive(message("ce.file.not.found", file)));
            binaries[i] = file;
        }
        // Success carries the outcome UNDEFINED and an Executable with the configured
        // executable-id and the found binaries, in the order the pattern resolved them.
        return new CompilerService.Result(Outcome.UNDEFINED.derive(message("compilation.succeded")), new Executable(executableId, binaries));
    }

    /**
     * Output processor that accepts every produced file and maps it to the same name in the
     * compilation directory.
     */
    private static final class TakeAllProcessor implements VirtualInvokeService.OutputProcessor {

        private final VFP directory;

        public TakeAllProcessor(VFP directory) {
            this.directory = directory;
        }

        public VirtualInvokeService.FileDescriptor processFile(String name) {
            return new VirtualInvokeService.FileDescriptor(name, new VFN(directory, name), false, true, false);
        }
    }
}
