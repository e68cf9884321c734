/*
 * Contract for turning a problem's judging configuration and one script element into an expanded
 * script configuration.
 */
package pcms2.etc.problem;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;

public interface UPRFExpander {
  public Configuration expandJudgingScript(Configuration problemConfig,
      Configuration scriptConfig) throws ConfigurationException;
}
