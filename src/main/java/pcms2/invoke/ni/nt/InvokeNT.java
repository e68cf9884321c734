/*
 * Runs a request through a native library: invoke chooses the trusted or distrusted account set by
 * configure according to request.isTrusted(), packs it with the request into an
 * InvocationRequestNT, and calls the native invoke with no callback. The filled InvocationResultNT
 * then becomes a Result, whose outcome gets a readable comment for time, memory, idleness and
 * security outcomes. configure rejects an account given with only a login or only a password.
 */
package pcms2.invoke.ni.nt;

import java.io.IOException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
import pcms2.services.invoke.NativeInvokeService;

public class InvokeNT extends BaseComponent implements NativeInvokeService {

    private static final double MILLIS_IN_SEC = 1000;

    private static final long BYTES_IN_K = 1024L;

    private static final long DEFAULT_IDLENESS_LIMIT = 10 * 1000;

    private static final double DEFAULT_REQUIRED_UTILIZATION = 0.05;

    private static final String TRUSTED_LOGIN_ATTRIBUTE = "trusted-login";
    private static final String TRUSTED_PASSWORD_ATTRIBUTE = "trusted-password";

    private static final String DISTRUSTED_LOGIN_ATTRIBUTE = "distrusted-login";
    private static final String DISTRUSTED_PASSWORD_ATTRIBUTE = "distrusted-password";

    private static final String INVOKE_NT_LIBRARY = "invoke";

    static {
        // Runs when the class is first initialized; without the invoke library on the library path
        // it throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary(INVOKE_NT_LIBRARY);
    }

    /**
     * Native; invoke(Request) hands it a fresh InvocationResultNT and afterwards reads outcome,
     * terminated, exitCode, timeConsumed and memoryConsumed from it.
     */
    public native void invoke(InvocationRequestNT invocationRequest, InvocationCallback c, InvocationResultNT invocationResult);

    private String trustedLogin;
    private String trustedPassword;

    private String distrustedLogin;
    private String distrustedPassword;

    protected void configure() throws ConfigurationException {

        this.trustedLogin = this.config.getString(TRUSTED_LOGIN_ATTRIBUTE, null);
        this.trustedPassword = this.config.getString(TRUSTED_PASSWORD_ATTRIBUTE, null);

        // XOR: only one of the pair being set is an error; both absent is allowed and leaves null
        // credentials for that kind of request.
        if (this.trustedLogin == null ^ this.trustedPassword == null)
            throw new ConfigurationException(message(
                                                    "trusted.missmatch",
                                                     this.config,
                                                     TRUSTED_LOGIN_ATTRIBUTE,
                                                     TRUSTED_PASSWORD_ATTRIBUTE
                                            ));

        this.distrustedLogin = this.config.getString(DISTRUSTED_LOGIN_ATTRIBUTE, null);
        this.distrustedPassword = this.config.getString(DISTRUSTED_PASSWORD_ATTRIBUTE, null);

        if (this.distrustedLogin == null ^ this.distrustedPassword == null)
            throw new ConfigurationException(message(
                                                    "distrusted.missmatch",
                                                     this.config,
                                                     DISTRUSTED_LOGIN_ATTRIBUTE,
                                                     DISTRUSTED_PASSWORD_ATTRIBUTE
                                            ));
    }

    protected void activate() throws IOException, ConfigurationException {
        this.registerService(null, pcms2.services.invoke.NativeInvokeService.class, this);
    }

    public Result invoke(final Request request) {

        String login, password;

        if (request.isTrusted()) {
            login = this.trustedLogin;
            password = this.trustedPassword;
        } else {
            login = this.distrustedLogin;
            password = this.distrustedPassword;
        }

        // The idleness limit and the required utilization are fixed here at 10 s and 5 %, not
        // taken from the request.
        InvocationRequestNT req = new InvocationRequestNT(request, login, password, DEFAULT_IDLENESS_LIMIT, DEFAULT_REQUIRED_UTILIZATION); // TODO: read from request

        InvocationResultNT r = new InvocationResultNT();

        log.info(message("invoke", req.solidCommandLine, req.directoryName));

        this.invoke(req, null, r);

        // The native call must have set r.outcome, since equals is called on it.
        Outcome outcome = r.outcome;

        String message = null;

        // Limits are shown in seconds and kilobytes: a 2500 ms time limit gives 2.5, a
        // 268435456-byte memory limit gives 262144, and the idleness limit gives 10.0.
        if (outcome.equals(Outcome.TIME_LIMIT_EXCEEDED))             
            message = message("terminated.after", Double.toString(req.timeLimit / MILLIS_IN_SEC));
        else
            if (outcome.equals(Outcome.MEMORY_LIMIT_EXCEEDED))
                message = message("tried.to.consumed.more.memory", Long.toString(req.memoryLimit / BYTES_IN_K));
            else
                if (outcome.equals(Outcome.IDLENESS_LIMIT_EXCEEDED))
                    message = message("stayed.idle.for", Double.toString(req.idlenessLimit / MILLIS_IN_SEC));
                else
                    if (outcome.equals(Outcome.SECURITY_VIOLATION))
                        message = message("security.violation", outcome.getComment());

        // Other outcomes pass through unchanged.
        if (message != null)
            outcome = outcome.derive(message);
        
        log.info(message("invoked", req.solidCommandLine, outcome, new Integer(r.exitCode)));

        return new Result(outcome, r.terminated, r.exitCode, r.timeConsumed, r.memoryConsumed);
    }

}
