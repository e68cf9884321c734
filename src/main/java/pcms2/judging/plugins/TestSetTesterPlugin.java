/*
 * Runs a submitted executable on one test of a test set and has a verifier check its output.
 * activate maps each configured verifier type to a verifier service, looking up each service name
 * once, and then activates the base plugin. test chooses the verifier from the script's verifier
 * type and the test set from the use-testset attribute. It then binds input files and per-test
 * output files, runs the executable with the test set's limits, and turns a bad invocation outcome
 * or a nonzero exit code into the result before verifying. Remote errors from the invoker or
 * verifier are rethrown, and I/O errors become FAIL results.
 */
package pcms2.judging.plugins;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.plugins.base.BaseTesterPlugin;
import pcms2.judging.services.TesterPluginService;
import pcms2.judging.services.TesterResult;
import pcms2.judging.services.VerifierService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;

/**
 * Tester pre klasicke soutazne ulohy s testovacimi sadami.
 *
 */
public final class TestSetTesterPlugin
        extends BaseTesterPlugin {

    /**
     * Element, ktory obsahuje konfiguraciu verifierov (potomkovia so zhodnym
     * node type).
     */
    private static final String VERIFIER_ELEMENT = "verifier";

    /**
     * Atribut elementu verifier, ktory specifikuje typ verifiera.
     */
    private static final String TYPE_ATTRIBUTE = "type";

    /**
     * Atribut elementu verifier, ktory specifikuje nazov servisy.
     */
    private static final String SERVICE_NAME_ATTRIBUTE = "service";

    /**
     * Atribut elementu info, ktory oznacuje pouzitu testovaciu sadu.
     */
    private static final String USE_TESTSET_ATTRIBUTE = "use-testset";

    /**
     * Prazdne pole stringov.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Mapa verifierov podla typu verifiera.
     */
    private Map /* String (verifier type) -> VerifierService */ verifiers;

    /**
     * Vytvori plugin.
     *
     */
    public TestSetTesterPlugin() {
        super("test-set-tester");
    }

    /**
     * Startne potrebne veci.
     *
     * @throws IOException ak sa nepodari nstartovat veci
     * @throws ConfigurationException ak neni nastartovana nejaka z potrebnych
     *         sluzieb, alebo nerozpozna referenciu
     */
    protected void activate() throws IOException, ConfigurationException {
        Configuration[] vcfgs;
        vcfgs = config.getChildrenByType(VERIFIER_ELEMENT);

        verifiers = new HashMap();

        // typy verifierov s rovnakym nazvom servisy zdielaju rovnaku referenciu
        Map verifiersByServiceName;
        // Caches lookups by service name, so verifier types that name the same service share one
        // instance and trigger only one lookup.
        verifiersByServiceName = new HashMap();

        for (int i = 0; i < vcfgs.length; i++) {
            Configuration vcfg;
            String type, serviceName;

            vcfg = vcfgs[i];
            type = vcfg.getString(TYPE_ATTRIBUTE);
            serviceName = vcfg.getString(SERVICE_NAME_ATTRIBUTE);
            
            // For example, types A and B that both name service S produce one lookup for A; B
            // reuses A's object, so both map entries hold the same verifier. A repeated type
            // overwrites its earlier entry.
            if (verifiersByServiceName.containsKey(serviceName)) {
                verifiers.put(type, verifiersByServiceName.get(serviceName));
                continue;
            }

            VerifierService verifier;
            verifier = (VerifierService)lookupService(serviceName, VerifierService.class);

            verifiers.put(type, verifier);
            verifiersByServiceName.put(serviceName, verifier);
        }
        
        // The base activation runs only after all verifier lookups succeed; a failed lookup throws
        // before it.
        super.activate();
    }

    /**
     * Otestuje prijatu pracu.
     *
     * Spusti riesenie na danom teste a vystup da skontrolovat verifieru.
     *
     * @param request prijata praca.
     * @exception RemoteException ak zlyha volanie invokera alebo verifiera.
     */
    public TesterResult test(TesterPluginService.TesterRequest request)
            throws RemoteException, InterruptedException {
        
        log.debug(message("test", request.getId()));
        
        // The request's test index is zero-based; humanTest adds one, so test 0 is shown as test 1
        // in messages.
        int test = request.getTest();
        Integer humanTest = new Integer(test + 1);
        String comment = message("comment", request.getId(), humanTest);
        
        log.info(message("testing", comment));
        
        Map attributes;
        TestSetJudgingScript script;
        VerifierService verifier;
        TestSet ts;

        attributes = request.getAttributes();
        script = (TestSetJudgingScript)request.getJudgingScript();
        
        String vtype = script.getVerifierType();
        // An unknown verifier type returns FAIL before anything is invoked.
        verifier = (VerifierService)verifiers.get(vtype);
        if (verifier == null) {
            log.warning(message("verifier.type.unknown", comment, vtype));
            return new TesterResult(
                Outcome.FAIL.derive(message("verifier.type.unknown.2", vtype)), attributes);
        }

        // The test set name comes from the use-testset attribute of the request.
        ts = script.getTestSet((String)attributes.get(USE_TESTSET_ATTRIBUTE));
        Executable executable = request.getExecutable();
        if (executable == null) {
            return new TesterResult(Outcome.FAIL.derive(message("executable.is.null", request.getId())), attributes);
        }

        List descriptors = new ArrayList();

        // vstupne subory
        VirtualInvokeService.FileDescriptor inputfile = null;
        String[] input_names = ts.getInputFileNames();
        VFN[] input_files = ts.getInputFiles(test);

        for (int i = 0; i < input_names.length; i++) {
            String aname = input_names[i];
            if (aname == null) {
                // A null short name marks the file bound to standard input, under the name _input;
                // input_files must be parallel to input_names, and if several names are null, the
                // last one is the one the task uses.
                inputfile = new VirtualInvokeService.FileDescriptor("_input", input_files[i], true, false, false);
                descriptors.add(inputfile);

            } else {
                descriptors.add(new VirtualInvokeService.FileDescriptor(aname, input_files[i], true, false, false));
            }
        }

        // vystupne subory
        String alias;
        alias = ts.getAlias(test);
        // The default alias is the one-based test number padded to two digits: test 4 becomes 5,
        // giving 0 and 5, so 05; test 11 gives 12; test 99 gives 100, so 10 followed by 0 is 100.
        if (alias == null) alias = new StringBuffer().append(Integer.toString((test + 1) / 10)).append(Integer.toString((test + 1) % 10)).toString();
        // Each test's outputs go to their own directory test-<alias> under the job directory, for
        // example test-05, which is also the verifier's working directory.
        VFP testvfs = new VFP(request.getJobDirectory(), new StringBuffer().append("test-").append(alias).toString());
        VirtualInvokeService.FileDescriptor outputfile = null;
        String[] output_names = ts.getOutputFileNames();
        VFN[] output_files = new VFN[output_names.length];

        for (int i = 0; i < output_names.length; i++) {
            String aname = output_names[i];
            if (aname == null) {
                // A null output name binds that file to standard output under _output, the same
                // way a null input name binds standard input.
                output_files[i] = new VFN(testvfs, "_output");
                outputfile = new VirtualInvokeService.FileDescriptor("_output", output_files[i], false, true, false);
                descriptors.add(outputfile);

            } else {
                output_files[i] = new VFN(testvfs, aname);
                descriptors.add(new VirtualInvokeService.FileDescriptor(aname, output_files[i], false, true, false));
            }
        }

        // nastavim task
        VirtualInvokeService.Task testtask = new VirtualInvokeService.Task(
            false, executable, EMPTY_STRINGS,
            ts.getTimeLimit(), ts.getMemoryLimit(), ts.getOutputLimit(),
            inputfile, outputfile, null);

        // a request
        VirtualInvokeService.Request testreq = new VirtualInvokeService.Request(
            new VirtualInvokeService.Task[] { testtask },
            (VirtualInvokeService.FileDescriptor[])descriptors.toArray(new VirtualInvokeService.FileDescriptor[descriptors.size()]));

        // The task gets no arguments and the test set's time, memory and output limits; if no name
        // is null, its standard input or output descriptor stays null.
        log.info(message("invoke", comment));
        VirtualInvokeService.Result testresult;

        try {
            // A remote error is logged and rethrown; the manager then logs it, calls restart and
            // stops that worker. An I/O error becomes a FAIL result instead.
            testresult = invoker.invoke(testreq);

        } catch (RemoteException e) {
            String message;

            message = message("invoker.thrown.RemoteException", comment, e.getMessage());
            log.warning(message, e);
            throw e;

        } catch (IOException e) {
            String message;

            message = message("invoker.thrown.IOException", comment, e.getMessage());
            log.warning(message, e);
            return new TesterResult(Outcome.FAIL.derive(message("invoker.io.error", e.getMessage())), attributes);
        }

        Outcome invocationOutcome;
        invocationOutcome = testresult.getOutcomes()[0];
      
        log.info(message("invocation.outcome", comment, invocationOutcome));

        // Any outcome other than OK is returned unchanged, and the verifier is not run.
        if (!invocationOutcome.is(Outcome.OK)) {
            return new TesterResult(invocationOutcome, attributes);
        }

        int exitCode;
        exitCode = testresult.getExitCodes()[0];

        // A nonzero exit code gives RUNTIME_ERROR with the code in its message, even after an OK
        // invocation.
        if (exitCode != 0) {
            return new TesterResult(Outcome.RUNTIME_ERROR.derive(message("exit.code", Integer.toString(exitCode))), attributes);
        }
        
        log.info(message("verify", comment));
        
        Outcome verifyResult;

        try {
            // The verifier receives all input files, the output names built above, the answers for
            // this test and the script's verifier executable; AltVerifier, for one, uses only the
            // first file of each.
            verifyResult = verifier.verify(comment, input_files,
                output_files, ts.getAnswerFiles(test),
                script.getVerifierExecutable(), testvfs);

            log.info(message("outcome", comment, verifyResult));
            return new TesterResult(verifyResult, attributes);
            
        } catch (RemoteException e) {
            String message;

            message = message("verifier.thrown.RemoteException", comment, e.getMessage());
            log.warning(message, e);
            throw e;

        } catch (IOException e) {
            String message;

            message = message("verifier.thrown.IOException", comment, e.getMessage());
            log.warning(message, e);
            return new TesterResult(Outcome.FAIL.derive(message("verifier.io.error", e.getMessage())), attributes);
        }
    }

}
