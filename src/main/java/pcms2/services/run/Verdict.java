/*
 * Serializable marker type for the per-test verdicts of a run; it declares no methods.
 */
package pcms2.services.run;

import java.io.Serializable;

public interface Verdict
  extends Serializable{
}
