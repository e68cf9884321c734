/*
 * Turns repository jobs into compile work and writes each compiler answer back onto the same job.
 * connect builds a LanguageRequest from the configured names and wraps it in a CompilerConnection.
 * get wraps each delivered job image in a CompileRequest, whose getters read that image's
 * properties. done casts the request back to reach the same image, records the result on it and
 * passes it to the base connection. Every name comes from configure, so configure has to run
 * before the first connect.
 */
package pcms2.judging.adapters;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import pcms2.framework.Anchor;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.CompilerService;
import pcms2.services.Outcome;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.services.vfs.VFN;

/**
 * Serves {@link CompilerService} from the repository: a job with the compile flag set and the
 * compiled flag clear becomes a compile request. The result stores the executable and a defined
 * outcome (compilation error), or sets fail with its comment, and then sets the compiled flag.
 */
public final class CompilerAdapter extends BaseAdapter implements CompilerService {

    /**
     * Keys into the component configuration; the value read under each is the repository name of a
     * flag or property, not the flag itself.
     */
    private static final String WORK_TYPE_ATTRIBUTE = "work-type";
    private static final String COMPILE_FLAG_ATTRIBUTE = "compile-flag";
    private static final String COMPILED_FLAG_ATTRIBUTE = "compiled-flag";
    private static final String LANGUAGE_ID_PROPERTY_ATTRIBUTE = "language-id-property";
    private static final String SOURCES_PROPERTY_ATTRIBUTE = "sources-property";
    private static final String EXECUTABLE_PROPERTY_ATTRIBUTE = "executable-property";
    private static final String OUTCOME_PROPERTY_ATTRIBUTE = "outcome-property";

    private String workType;
    private String compileFlag;
    private String compiledFlag;
    private String languageIdProperty;
    private String sourcesProperty;
    private String executableProperty;
    private String outcomeProperty;

    protected void configure() throws ConfigurationException {
        workType = config.getString(WORK_TYPE_ATTRIBUTE);
        compileFlag = config.getString(COMPILE_FLAG_ATTRIBUTE);
        compiledFlag = config.getString(COMPILED_FLAG_ATTRIBUTE);
        languageIdProperty = config.getString(LANGUAGE_ID_PROPERTY_ATTRIBUTE);
        sourcesProperty = config.getString(SOURCES_PROPERTY_ATTRIBUTE);
        executableProperty = config.getString(EXECUTABLE_PROPERTY_ATTRIBUTE);
        outcomeProperty = config.getString(OUTCOME_PROPERTY_ATTRIBUTE);
    }

    protected void activate() throws RemoteException {
        super.activate();
        registerService(null, CompilerService.class, this);
    }

    /**
     * Each connection has its own repository connection, which takes only jobs in the given
     * languages.
     */
    public CompilerService.Connection connect(String[] languageIds, Anchor anchor) throws RemoteException {
        // In JobRepository's matching, mode 1 needs the flag set and mode 2 needs it clear. So a
        // job is taken while it is active, not failed, marked for compiling and not yet compiled.
        // For example, a java job matches a connection for {java, cpp} until done sets the
        // compiled flag.
        JobRequest request = new LanguageRequest(
            new JobRequest.FlagRequest[] {
                new JobRequest.FlagRequest(ACTIVE_FLAG, 1),
                new JobRequest.FlagRequest(FAIL_FLAG, 2),
                new JobRequest.FlagRequest(compileFlag, 1),
                new JobRequest.FlagRequest(compiledFlag, 2)
            },
            new String[] { languageIdProperty, sourcesProperty, executableProperty, outcomeProperty, FAIL_COMMENT },
            languageIdProperty, languageIds);
        CompilerConnection connection = new CompilerConnection(request, anchor);
        registerConnection(connection);
        log.info(message("connected", Arrays.asList(languageIds)));
        return connection;
    }

    /**
     * Accepts the jobs whose language is one of the connection's languages.
     */
    private static final class LanguageRequest extends JobRequest {

        /**
         * The class is static, so the request keeps no reference to the adapter; for that reason
         * the property name is passed in rather than read from the outer field.
         */
        private static final long serialVersionUID = 1L;

        private final String languageIdProperty;
        private final Set languageIds;

        LanguageRequest(JobRequest.FlagRequest[] flags, String[] properties, String languageIdProperty, String[] languageIds) {
            super(flags, properties);
            this.languageIdProperty = languageIdProperty;
            // Copied into a set, so duplicate ids collapse and lookups use equals. A job with no
            // language property reads as null and matches only if null was among the ids.
            this.languageIds = new HashSet(Arrays.asList(languageIds));
        }

        public boolean accept(JobSnapshot snapshot) {
            return languageIds.contains(snapshot.getProperty(languageIdProperty));
        }
    }

    private final class CompilerConnection extends BaseConnection implements CompilerService.Connection {

        CompilerConnection(JobRequest request, Anchor anchor) throws RemoteException {
            super(workType, request, anchor);
        }

        public CompilerService.Request get() throws RemoteException, InterruptedException {
            return new CompileRequest(getImage());
        }

        public void done(CompilerService.Request request, CompilerService.Result result) throws RemoteException {
            // The cast holds only for requests made by this adapter's get; the image inside is the
            // one delivered to that get.
            JobImage image = ((CompileRequest)request).image;
            Outcome outcome = result.getOutcome();
            // Setting fail takes the job out of this request, which requires fail clear.
            if (outcome.isFail()) {
                image.setFlag(FAIL_FLAG, true);
                image.setProperty(FAIL_COMMENT, outcome.getComment());
            } else if (!outcome.isUndefined()) {
                // A compilation error is the run's final outcome.
                image.setProperty(outcomeProperty, outcome);
            }
            // Stored, and the compiled flag set, on every path, FAIL and compilation error
            // included; the compiled flag is what stops the job matching this request again.
            image.setProperty(executableProperty, result.getExecutable());
            image.setFlag(compiledFlag, true);
            log.info(message("compiled", image.getId(), outcome));
            done(image);
        }
    }

    private final class CompileRequest implements CompilerService.Request {

        final JobImage image;

        CompileRequest(JobImage image) {
            this.image = image;
        }

        public String getId() {
            return image.getId();
        }

        public String getLanguageId() {
            return (String)image.getProperty(languageIdProperty);
        }

        public VFN[] getSources() {
            // Expects the sources property to hold a VFN array; a value of any other type throws
            // ClassCastException here, and an unset one gives null.
            return (VFN[])image.getProperty(sourcesProperty);
        }
    }
}
