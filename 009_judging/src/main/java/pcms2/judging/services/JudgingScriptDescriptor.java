package pcms2.judging.services;

import java.io.Serializable;
import java.net.URL;

import pcms2.services.problem.Problem;

public final class JudgingScriptDescriptor implements Serializable {
  private final String problemId;
  private final long problemFingerprint;
  private final URL scriptId;

  /**
   * Copies the problem id and fingerprint now, so later changes to the problem are not reflected.
   * The problem must not be null.
   */
  public JudgingScriptDescriptor(Problem problem, URL scriptId) {
    problemId = problem.getId();
    problemFingerprint = problem.getFingerprint();
    this.scriptId = scriptId;
  }

  public String getProblemId() {
    return problemId;
  }

  public long getProblemFingerprint() {
    return problemFingerprint;
  }

  public URL getScriptId() {
    return scriptId;
  }
}
