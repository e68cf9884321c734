/*
 * Immutable pair of a test outcome and its attribute map. The map reference is kept as passed.
 */
package pcms2.judging.services;

import java.util.Map;

import pcms2.services.Outcome;

public final class TesterResult {
  private final Outcome outcome;
  private final Map attributes;

  public TesterResult(Outcome outcome, Map attributes) {
    this.outcome = outcome;
    this.attributes = attributes;
  }

  public Outcome getOutcome() {
    return outcome;
  }

  public Map getAttributes() {
    return attributes;
  }
}
