/*
 * Runs a problem's checker program as an external task on one test's input, contestant output and
 * jury answer, then turns the XML result file that the checker writes into an Outcome. verify
 * first checks that the three file lists are non-empty and that every output file exists, then
 * builds the checker's arguments and file descriptors, invokes it, and only if the run itself is
 * ACCEPTED parses the result file. The verdict comes from the root element's outcome attribute,
 * and its comment comes from a comment attribute or else the root's text. activate must run before
 * verify, since it sets the VFS and invoke service references verify relies on.
 */
package pcms2.judging.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pcms2.framework.BaseComponent;
import pcms2.judging.services.VerifierService;
import pcms2.services.Outcome;
import pcms2.services.invoke.Executable;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

public final class TestlibVerifier
        extends BaseComponent
    implements VerifierService {

    /**
     * Name under which activate registers this instance as a VerifierService.
     */
    private static final String SERVICE_NAME
        = "testlib";

    /**
     * The checker is told to write its result under this name, and verify later reads the same
     * name from the results directory.
     */
    private static final String RESULT_FILE_NAME
        = "_result_.xml";

    /**
     * Passed as the fifth checker argument, after the result file name; the parsing below expects
     * the result file to be XML.
     */
    private static final String XML_OUTPUT
        = "-appes";

    /**
     * One builder shared by every verify call on every instance, which is why parsing is done
     * inside a synchronized block.
     */
    private static final DocumentBuilder DOCUMENT_BUILDER;

    static {
        // setFeature throws ParserConfigurationException if the parser does not support a feature;
        // either failure is rethrown as a RuntimeException during class initialization, so the
        // class cannot be loaded at all.
        try {
            final DocumentBuilderFactory documentBuilderFactory
                = DocumentBuilderFactory.newInstance();
            // The checker result never needs external entities or DTDs
            documentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DOCUMENT_BUILDER
                = documentBuilderFactory
                    .newDocumentBuilder();
        } catch (ParserConfigurationException parserConfigurationException) {
            throw new RuntimeException(
                    "" + parserConfigurationException.getClass()
                    + ": " + parserConfigurationException.getMessage());
        } catch (FactoryConfigurationError factoryConfigurationError) {
            throw new RuntimeException(
                    "" + factoryConfigurationError.getClass()
                    + ": " + factoryConfigurationError.getMessage());
        }
    }

    /**
     * Both service references are null until activate runs.
     */
    private VirtualInvokeService invoker;

    private VFSService vfs;

    /**
     * Both lookups come before registerService, so the service is published only after the
     * references verify uses are set.
     */
    protected void activate() {
        this.invoker = (VirtualInvokeService) lookupService(
                null,
                VirtualInvokeService.class);
        this.vfs = (VFSService) lookupService(
                null,
                VFSService.class);
        registerService(
                SERVICE_NAME,
                VerifierService.class,
                this);
    }

    @Override public Outcome verify(
            String comment,
            VFN[] inputs,
            VFN[] outputs,
            VFN[] answers,
            Executable checker,
            VFP results)
            throws RemoteException,
                InterruptedException,
                IOException {

        log.info(message("verify", comment));

        // A missing or empty input, output or answer list is a setup problem, so each of these
        // three checks returns FAIL rather than a contestant verdict.
        if (inputs == null || inputs.length == 0) {
            final String message = message("inputs.not.specified");
            log.warning(message(
                    "msg", comment, message));
            return Outcome.FAIL.derive(message);
        }

        if (outputs == null || outputs.length == 0) {
            final String message = message("outputs.not.specified");
            log.warning(message(
                    "msg", comment, message));
            return Outcome.FAIL.derive(message);
        }

        if (answers == null || answers.length == 0) {
            final String message = message("answers.not.specified");
            log.warning(message(
                    "msg", comment, message));
            return Outcome.FAIL.derive(message);
        }

        // Every output file must exist even though only outputs[0] is given to the checker; for
        // example, if outputs[1] is missing, the result is PE naming that file.
        for (int i = 0; i < outputs.length; i++) {
            final VFN output = outputs[i];
            if (!vfs.exists(output)) {
                final String message = message(
                        "output.file.missing", output.getName());
                log.info(msg(comment, message));
                return Outcome.PE.derive(message);
            }
        }

        // Argument order is input, output, answer, result file name, flag, with only the first
        // element of each list used.
        final String[] args = new String[] {
                inputs[0].getName(),
                outputs[0].getName(),
                answers[0].getName(),
                RESULT_FILE_NAME,
                XML_OUTPUT,
        };

        // The request holds exactly this one task, which is why the outcome is read from index 0
        // below.
        VirtualInvokeService.Task checkerTask
            = new VirtualInvokeService.Task(checker, args);

        final VFN resultsFile = new VFN(results, RESULT_FILE_NAME);

        // The three test files share one flag set, while the result file gets a different set and
        // an explicit virtual name so that it lands at resultsFile.
        final VirtualInvokeService.FileDescriptor[] fileDescriptors = {
            new VirtualInvokeService.FileDescriptor(
                    inputs[0], true, false, false),
            new VirtualInvokeService.FileDescriptor(
                    outputs[0], true, false, false),
            new VirtualInvokeService.FileDescriptor(
                    answers[0], true, false, false),
            new VirtualInvokeService.FileDescriptor(
                    "_result_.xml", resultsFile, false, true, false),
        };

        VirtualInvokeService.Request request
            = new VirtualInvokeService.Request(
                    new VirtualInvokeService.Task[] {checkerTask},
                    fileDescriptors);

        VirtualInvokeService.Result invocationResult
            = invoker.invoke(request);

        final Outcome invocationOutcome
            = invocationResult.getOutcomes()[0];

        // The XML verdict is trusted only when the checker process itself finished as ACCEPTED;
        // any other run outcome becomes FAIL with that outcome in the message.
        if (!invocationOutcome.is(Outcome.ACCEPTED)) {
            final String message = message(
                    "invalid.checker.outcome", invocationOutcome);
            log.warning(message(
                    "msg", comment, message));
            return Outcome.FAIL.derive(message);
        }

        // Closed in the finally block on every path, including the parse and read errors that
        // return early.
        InputStream ris = vfs.getInputStream(resultsFile);
        Document resultsDocument;

        try {
            // DocumentBuilder is not thread-safe
            synchronized (DOCUMENT_BUILDER) {
                resultsDocument
                    = DOCUMENT_BUILDER.parse(new InputSource(ris));
            }
        } catch (SAXException saxException) {
            String message = message(
                    "checker.result.parsing.error",
                    saxException.getMessage());
            log.warning(message("msg", comment, message),
                        saxException);
            return Outcome.FAIL.derive(message);
        } catch (IOException ioException) {
            String message = message(
                    "checker.result.read.error",
                    ioException.getMessage());
            log.warning(message("msg", comment, message),
                        ioException);
            return Outcome.FAIL.derive(message);
        } finally {
            ris.close();
        }

        final Element listElement
            = resultsDocument.getDocumentElement();

        // This attribute's value is handed to Outcome.parse to pick the verdict.
        final String outcomeName
            = listElement.getAttribute("outcome");

        final NodeList nodeList
            = listElement.getChildNodes();

        String verificationComment;

        // A comment attribute wins over any body text, even when the attribute is empty.
        if (listElement.hasAttribute("comment")) {
            verificationComment
                = listElement.getAttribute("comment");
        } else {
            final StringBuffer verificationCommentSB
                    = new StringBuffer();

            // Only direct TEXT_NODE children are joined, in order; for example, the body ok
            // <b>x</b> done yields "ok  done", because text inside child elements, and CDATA
            // sections, which have a different node type, are skipped.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.TEXT_NODE) {
                    Text tnode = (Text) node;
                    verificationCommentSB.append(tnode.getData());
                }
            }

            verificationComment = verificationCommentSB.toString();
        }

        // The parsed verdict carries the checker's comment as its message.
        final Outcome outcome
            = Outcome.parse(outcomeName)
                .derive(verificationComment);

        log.info(message("verified", comment, outcome));

        return outcome;
    }

    /**
     * Wraps a message with the caller's comment under the same "msg" key the other log lines use;
     * it is called only for the missing-output case.
     */
    private String msg(String comment,
                       String message) {
        return message(
                "msg",
                comment,
                message);
    }

}
