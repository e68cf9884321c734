/*
 * Flattens a NativeInvokeService.Request, an account and idleness settings into public fields for
 * InvokeNT's native invoke, turning the command and its arguments into one string and the
 * redirections into path names.
 */
package pcms2.invoke.ni.nt;

import pcms2.services.invoke.NativeInvokeService;

public class InvocationRequestNT {

    public String solidCommandLine;

    public String directoryName;

    public long timeLimit;
    public long memoryLimit;
    public String login;
    public String password;
    public boolean trusted;
    /**
     * Both come from InvokeNT's constants: idlenessLimit in milliseconds (10000) and
     * requiredProcessorUtilization as a fraction (0.05).
     */
    public long idlenessLimit;
    public double requiredProcessorUtilization;

    public boolean useRedirection;

    public String inputFileName;
    public String outputFileName;
    public String errorFileName;

    public InvocationRequestNT (NativeInvokeService.Request request, String login, String password, long limit, double utilization) {

        this.timeLimit = request.getTimeLimit();
        this.memoryLimit = request.getMemoryLimit();

        this.login = login;
        this.password = password;

        this.idlenessLimit = limit;
        this.requiredProcessorUtilization = utilization;

        this.trusted = request.isTrusted();

        // Each argument follows after one space, unquoted: command a with arguments x and "y z"
        // gives "a x y z".
        StringBuffer solidCommandLine = new StringBuffer(request.getCommand());

        String[] arguments = request.getArgumens();

        if (arguments != null)
            for (int i = 0 ; i < arguments.length ; i++) {
                solidCommandLine.append(' ');
                solidCommandLine.append(arguments[i]);
            }

        this.solidCommandLine = solidCommandLine.toString();

        // The request's directory must not be null.
        this.directoryName = request.getDirectory().getPath();

        // True when any of the three is given, even one that holds only a stream; that one's name
        // below then stays null.
        this.useRedirection = (request.getInputFile() != null) || (request.getOutputFile() != null) || (request.getErrorFile() != null);

        this.inputFileName = (request.getInputFile() != null) && (request.getInputFile().getFile() != null) ?
                                  request.getInputFile().getFile().getPath() : null;

        this.outputFileName = (request.getOutputFile() != null) && (request.getOutputFile().getFile() != null) ?
                                  request.getOutputFile().getFile().getPath() : null;

        this.errorFileName = (request.getErrorFile() != null) && (request.getErrorFile().getFile() != null) ?
                                  request.getErrorFile().getFile().getPath() : null;
    }
}
