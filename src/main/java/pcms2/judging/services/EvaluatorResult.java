/*
 * Immutable holder of an evaluation's outcome, attributes and results. The map and list references
 * are stored exactly as passed, not copied.
 */
package pcms2.judging.services;

import java.util.List;
import java.util.Map;

import pcms2.services.Outcome;

public final class EvaluatorResult {
  private final Outcome outcome;
  private final Map attributes;
  private final List results;

  public EvaluatorResult(Outcome outcome, Map attributes, List results) {
    this.outcome = outcome;
    this.results = results;
    this.attributes = attributes;
  }

  public Outcome getOutcome() {
    return outcome;
  }

  public Map getAttributes() {
    return attributes;
  }

  public List getResults() {
    return results;
  }
}
