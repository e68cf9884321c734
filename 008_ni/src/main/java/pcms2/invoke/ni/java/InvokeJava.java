package pcms2.invoke.ni.java;

import java.io.IOException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
import pcms2.services.invoke.NativeInvokeService;

/**
 * Runs the command through Runtime.exec with no time or memory accounting. Activation logs a
 * warning, then registers this as the native invoke service.
 */
public class InvokeJava extends BaseComponent implements NativeInvokeService {

    protected void activate() throws IOException, ConfigurationException {
        log.warning(message("warning.not.recommended"));
        registerService(null, pcms2.services.invoke.NativeInvokeService.class, this);
    }

    public Result invoke(final Request request) {
        // Arguments are joined with single spaces and exec splits the line again on whitespace, so
        // an argument that contains a space becomes several arguments.
        StringBuffer solidCommandLine = new StringBuffer(request.getCommand());

        String[] arguments = request.getArgumens();

        for (int i = 0 ; i < arguments.length ; i++) {
            solidCommandLine.append(" ");
            solidCommandLine.append(arguments[i]);
        }
        
        Process process = null;
        
        try {
            process = Runtime.getRuntime().exec(solidCommandLine.toString());
        } catch (IOException e) {
            // A failed launch is reported as FAIL with exit code 0 and zero time and memory.
            return new Result(Outcome.FAIL.derive(e.getMessage()), true, 0, 0L, 0L);
        }

        try {
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            return new Result(Outcome.FAIL.derive(e.getMessage()), true, process.exitValue(), 0L, 0L);
        }

        return new Result(Outcome.OK, true, process.exitValue(), 0L /* TODO: add timing support */, 0L /* TODO: add memory consumption support */);
    }
}
