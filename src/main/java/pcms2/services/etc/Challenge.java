package pcms2.services.etc;

import pcms2.services.scoring.ScoringModel;

/**
 * A set of problems with a scoring model.
 */
public interface Challenge extends EtcObject {

    public String getName();

    public ProblemRef[] getProblems();

    public ProblemRef getProblemByAlias(String alias);

    public ProblemRef getProblemById(String problemId);

    public ScoringModel getScoringModel();
}
