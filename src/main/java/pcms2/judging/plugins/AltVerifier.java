package pcms2.judging.plugins;

import java.io.IOException;
import java.rmi.RemoteException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.VerifierService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

/**
 * Alternativny verifier.
 * <p>
 * Pouziva vlastny checker, ktory sa invokuje s 3 parametrami
 * (vstup, vystup, odpoved) a ktory vrati:
 * 
 * <ul><li> 0 - accepted
 *     <li> 1 - wrong answer
 *     <li> 2 - presentation error
 *     <li> inak - fail
 * </ul>
 *
 */
public final class AltVerifier
        extends BaseComponent
        implements VerifierService {

    /**
     * Servisa, cez ktoru sa invokuje.
     */
    private VirtualInvokeService invoker;

    /**
     * Virtualny filesystem.
     */
    private VFSService vfs;

    /**
     * Nastartuje komponentu.
     *
     */
    protected void activate()
            throws IOException, ConfigurationException {

        invoker = (VirtualInvokeService)lookupService(null, VirtualInvokeService.class);
        vfs = (VFSService)lookupService(null, VFSService.class);
        // The service is registered under "alt" only after the invoker and VFS are resolved.
        registerService(SERVICE_NAME, VerifierService.class, this);
    }

    /**
     * Skontroluje vystup.
     *
     * Skontroluje vystup a vrati vysledok.
     * 
     * @param comment ID prace.
     * @param inputs vstupne subory.
     * @param outputs vystupne subory.
     * @param answers odpovedi.
     * @param executable to ako sa ma volat verifier.
     * @param directory pracovny adresar.
     * @return vysledok verifikacie.
     * @exception RemoteException ak dojde k problemom s volanim VFS,
     *            filesystem service, nebo Invoke service.
     * @exception InterruptedException ak je vlakno prerusene.
     */
    public Outcome verify(String comment, VFN[] inputs,
            VFN[] outputs, VFN[] answers, Executable executable, VFP directory)
            throws RemoteException, InterruptedException, IOException {
        
        log.info(message("verify", comment));
        
        // Inputs, outputs and answers must each be non-empty. Only the first element of each is
        // passed to the checker.
        if (inputs == null || inputs.length == 0) {
            String message;

            message = message("inputs.not.specified");
            log.warning(msg(comment, message));
            return Outcome.FAIL.derive(message);
        }

        if (outputs == null || outputs.length == 0) {
            String message;

            message = message("outputs.not.specified");
            log.warning(msg(comment, message));
            return Outcome.FAIL.derive(message);
        }

        if (answers == null || answers.length == 0) {
            String message;

            message = message("answers.not.specified");
            log.warning(msg(comment, message));
            return Outcome.FAIL.derive(message);
        }

        // overime, ci vsetky vystupne subory existuju
        for (int i = 0; i < outputs.length; i++) {
            VFN output;

            output = outputs[i];
            if (!vfs.exists(output)) {
                String message;

                message = message("output.file.missing", output.getName());
                log.info(msg(comment, message));
                return Outcome.PE.derive(message);

            }
        }

        // Arguments are in the order input, output, answer, as the class documentation states.
        String[] args = new String[3];
        args[0] = inputs[0].getName();
        args[1] = outputs[0].getName();
        args[2] = answers[0].getName();
        VirtualInvokeService.Task testTask = new VirtualInvokeService.Task(executable, args);

        // vstupne subory checkera
        VirtualInvokeService.FileDescriptor input, output, answer;
        input = new VirtualInvokeService.FileDescriptor(inputs[0], true, false, false);
        output = new VirtualInvokeService.FileDescriptor(outputs[0], true, false, false);
        answer = new VirtualInvokeService.FileDescriptor(answers[0], true, false, false);

        VirtualInvokeService.FileDescriptor files[] = {
            input,
            output,
            answer
        };

        VirtualInvokeService.Request chk = new VirtualInvokeService.Request(
            new VirtualInvokeService.Task[] { testTask }, files);

        VirtualInvokeService.Result invokeResult = invoker.invoke(chk);
        // The request holds one task, so index 0 is its result.
        Outcome invokerOutcome = invokeResult.getOutcomes()[0];

        // Unless the invoker reports ACCEPTED for the checker run, the exit code carries no
        // meaning and the result is FAIL.
        if (!invokerOutcome.is(Outcome.ACCEPTED)) {
            String message;

            message = message("invalid.checker.outcome", invokerOutcome);
            log.warning(msg(comment, message));
            return Outcome.FAIL.derive(message);
        }

        int ec = invokeResult.getExitCodes()[0];

        String cmt = "";
        Outcome o;

        // Exit code 0 gives ACCEPTED, 1 gives WA and 2 gives PE. Any other code, for example 3 or
        // -1, gives FAIL. Every derived outcome has an empty comment.
        switch (ec) {
        case 0: o = Outcome.ACCEPTED.derive(cmt); break;
        case 1: o = Outcome.WA.derive(cmt); break;
        case 2: o = Outcome.PE.derive(cmt); break;
        default: o = Outcome.FAIL.derive(cmt); break;
        }

        log.info(message("verified", comment, o));
        return o;
    }

    /**
     * Vytvori spravu pre log.
     *
     */
    private String msg(String comment, String message) {
        return message("msg", comment, message);
    }

    private static final String SERVICE_NAME = "alt";

}
