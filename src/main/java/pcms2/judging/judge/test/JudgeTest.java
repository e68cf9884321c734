package pcms2.judging.judge.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.judging.RunCreationService;
import pcms2.services.judging.RunParameters;
import pcms2.services.vfs.VirtualFileSource;

/**
 * A simple judge test component.
 *
 * <p>The service will look up the run creation service and submits
 * a test run. Configuration: <ul> <li><code>run-id</code> &mdash; the run id
 * of the test run, <li><code>problem-id</code> &mdash; the id of the problem
 * to use, <li><code>language-id</code> &mdash; the id of the programming
 * language to use, <li><code>scoring-model</code> &mdash; the URL identifying
 * the scoring model used for the problem, <li><code>runs</code> &mdash; the
 * number of runs to submit, and descendants with element type
 * <code>source</code> and attributes <code>name</code> and <code>value</code>
 * for the source files used in the test (with newlines denotes by
 * backticks).
 */
public final class JudgeTest extends BaseComponent {

    /**
     * Submits a configured number of identical test runs through the run creation service once the
     * component is activated.
     */
    private RunCreationService runCreator;
    private String runId;
    private String languageId;
    private String problemId;
    private URL scoringModel;
    private int runs;
    private final List sources = new ArrayList();


    protected void configure() throws ConfigurationException {
        runId = config.getString("run-id");
        languageId = config.getString("language-id");
        problemId = config.getString("problem-id");
        scoringModel = config.getURL("scoring-model");
        // Defaults to one run when absent; zero or a negative value submits nothing.
        runs = config.getInt("runs", 1);
        Configuration[] nodes = config.getChildrenByType("source");
        for (int i = 0; i < nodes.length; i++) {
            Configuration node = nodes[i];
            sources.add(new SourceFile(node));
        }
    }


    protected void activate() throws IOException, ConfigurationException {
        runCreator = (RunCreationService)lookupService(null, RunCreationService.class);
        for (int i = 0; i < runs; i++) {
            testRunCreationService();
        }
    }


    private void testRunCreationService() throws IOException {
        RunParameters parameters = new RunParameters(runId, languageId, problemId, scoringModel, 0, 0);
        // The same SourceFile objects are reused by every run; each one opens a new stream per
        // read, so every run sees the full content.
        VirtualFileSource[] sources = (VirtualFileSource[])this.sources.toArray(new VirtualFileSource[this.sources.size()]);
        runCreator.createRun(parameters, sources, new String[] {"test-flag"});
    }


    private static final class SourceFile implements VirtualFileSource {

        private final String name;
        private final String source;


        public SourceFile(Configuration config) throws ConfigurationException {
            this.name = config.getString("name");
            // A single attribute holds the whole file, so backticks stand for newlines: "a`b"
            // becomes "a", newline, "b". A literal backtick cannot be written.
            this.source = config.getString("value").replace('`', '\n');
        }


        public String getName() {
            return name;
        }


        public InputStream getInputStream() throws IOException {
            // Encodes with the platform default charset.
            return new ByteArrayInputStream(source.getBytes());
        }


        public boolean delete() {
            // The content lives only in the configuration, so there is nothing to delete.
            return false;
        }

    }

}
