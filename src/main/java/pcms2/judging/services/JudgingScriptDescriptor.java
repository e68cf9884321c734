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

  /**
   * Equal descriptors name the same script of the same problem version, so a descriptor that came
   * back through the job repository (a copy) still finds its compiled script.
   */
  public boolean equals(Object o) {
    if (!(o instanceof JudgingScriptDescriptor)) return false;
    JudgingScriptDescriptor d = (JudgingScriptDescriptor)o;
    return problemId.equals(d.problemId) && problemFingerprint == d.problemFingerprint
      && scriptId.toExternalForm().equals(d.scriptId.toExternalForm());
  }

  public int hashCode() {
    return problemId.hashCode() ^ (int)problemFingerprint ^ scriptId.toExternalForm().hashCode();
  }
}
