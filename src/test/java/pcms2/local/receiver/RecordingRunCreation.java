/*
 * Registers itself as the RunCreationService when activated. Instead of judging, it appends each
 * createRun call's arguments to the static RUNS list as {parameters, sources, flags}, and tests
 * read them back by index.
 */
package pcms2.local.receiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pcms2.framework.BaseComponent;
import pcms2.local.run.LocalRunParameters;
import pcms2.services.judging.RunCreationService;
import pcms2.services.judging.RunParameters;
import pcms2.services.vfs.VirtualFileSource;

/**
 * Stand-in for the judge: records the runs it is asked to create.
 * Configured as {@code <recording-run-creation class="pcms2.local.receiver.RecordingRunCreation" start="always"/>}.
 */
public class RecordingRunCreation extends BaseComponent implements RunCreationService {
    /**
     * The list is synchronized because createRun runs on service threads while tests read it.
     */
    public static final List<Object[]> RUNS = Collections.synchronizedList(new ArrayList<Object[]>());

    protected void activate() {
        registerService(null, RunCreationService.class, this);
    }

    public void createRun(RunParameters parameters, VirtualFileSource[] sources, String[] flags) {
        // The cast throws ClassCastException for any RunParameters that is not a
        // LocalRunParameters.
        RUNS.add(new Object[] {(LocalRunParameters) parameters, sources, flags});
    }
}
