/*
 * Checks three framework rules: duration strings parse to milliseconds and survive a round trip
 * through Duration.toString, typed configuration getters fall back to a default only for an absent
 * attribute, and a nested exception's trace prints its cause. Each test builds its own inputs, so
 * the tests share no state.
 */
package pcms2.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.shell.services.DefaultConfiguration;

public class ConfigurationRulesTest {
  @Test
  public void durationsParseAndRoundTrip() {
    // "2s" is 2 × 1000 ms, and "1h02m05s" is 3600000 + 120000 + 5000 = 3725000 ms.
    assertEquals(2000, Duration.parseMillis("2s"));
    assertEquals(3725000, Duration.parseMillis("1h02m05s"));
    // A bare number with no unit is read as milliseconds.
    assertEquals(150, Duration.parseMillis("150"));
    assertEquals(3725250, Duration.parseMillis(Duration.toString(3725250)));
    // Each bad string must throw NumberFormatException: the empty string, an unknown unit, a unit
    // with no number, and a trailing number with no unit. fail(bad) names the string that got
    // through.
    for (String bad : new String[] {"", "2x", "s", "1s2"})
      try {
        Duration.parseMillis(bad);
        fail(bad);
      } catch (NumberFormatException expected) {
      }
  }

  @Test
  public void typedGettersUseTheDefaultOnlyWhenAbsent() throws Exception {
    DefaultConfiguration c = new DefaultConfiguration("root", "test");
    c.setAttribute("n", "12");
    c.setAttribute("bad", "x");
    c.setAttribute("t", "3s");
    assertEquals(12, c.getInt("n", 5));
    assertEquals(5, c.getInt("missing", 5));
    assertEquals(3000, c.getDuration("t"));
    // A value that is present but cannot be parsed throws even when a default is given. The getter
    // without a default throws when the attribute is absent.
    try {
      c.getInt("bad", 5);
      fail();
    } catch (ConfigurationException expected) {
    }
    try {
      c.getInt("missing");
      fail();
    } catch (ConfigurationException expected) {
    }
    // typify on a configuration with no children still returns a configuration, and its list of
    // tab children is empty.
    Configuration tabs = c.typify("tabs-order");
    assertEquals(0, tabs.getChildrenByType("tab").length);
  }

  @Test
  public void nestedTraceShowsTheCauseAndTheSharedFramesOnce() {
    Exception cause = new IllegalStateException("inner");
    String trace = new NestingRuntimeException("outer", cause).getStackTraceString();
    StackTraceElement[] frames = cause.getStackTrace();
    // The cause's message and its outermost frame must each appear exactly once. indexOf equal to
    // lastIndexOf shows that the frames shared with the outer exception are not printed twice.
    for (String once : new String[] {"IllegalStateException: inner", "\tat " + frames[frames.length - 1]})
      assertTrue(trace, trace.indexOf(once) >= 0 && trace.indexOf(once) == trace.lastIndexOf(once));
  }
}
