package pcms2.services.judging;

import java.io.Serializable;
import java.net.URL;

/**
 * What a run is: its id, language, problem and scoring model, with the priority of its judging
 * and the time it was submitted.
 */
public class RunParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String id;
    public final String languageId;
    public final String problemId;
    public final URL scoringModel;
    public final int priority;
    public final long time;

    public RunParameters(String id, String languageId, String problemId, URL scoringModel, int priority, long time) {
        this.id = id;
        this.languageId = languageId;
        this.problemId = problemId;
        this.scoringModel = scoringModel;
        this.priority = priority;
        this.time = time;
    }
}
