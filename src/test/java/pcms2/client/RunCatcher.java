/*
 * Replaces the judging side with a RunCreationService that records each created run as one line in
 * a shared static list, which tests read to see what reached the judge.
 */
package pcms2.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pcms2.framework.BaseComponent;
import pcms2.services.judging.RunCreationService;
import pcms2.services.judging.RunParameters;
import pcms2.services.vfs.VirtualFileSource;

/**
 * Stands in for the judge behind the Receiver: records "run id, language, first source name".
 */
public class RunCatcher extends BaseComponent implements RunCreationService {
    /**
     * Synchronized because runs are added on the server's threads while tests read the list; being
     * static, entries pile up for as long as the class is loaded.
     */
    public static final List<String> runs = Collections.synchronizedList(new ArrayList<String>());

    protected void activate() {
        registerService(null, RunCreationService.class, this);
    }

    public void createRun(RunParameters parameters, VirtualFileSource[] sources, String[] flags) throws IOException {
        // Only the first source's name is recorded, e.g. "c1.team01.A.1 c a.c"; an empty sources
        // array would throw here.
        runs.add(parameters.id + " " + parameters.languageId + " " + sources[0].getName());
    }
}
