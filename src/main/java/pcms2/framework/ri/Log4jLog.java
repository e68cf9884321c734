/*
 * Implements the log tree on top of log4j, with each Log4jLog wrapping one log4j Logger. Log
 * priorities map to ExtendedLevel objects whose int values equal the Log constants and whose names
 * come from localized messages. That Logger's own level decides both what is written and which
 * listeners are notified. configure loads and watches a log4j properties file. copyToFile and
 * addAppender attach extra outputs to a single logger.
 */
package pcms2.framework.ri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

import pcms2.framework.log.AbstractLog;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;

public final class Log4jLog
          extends AbstractLog {

  /**
   * Passed to log4j as the caller class name so that location info points past AbstractLog's
   * frames. It is also the prefix of the appender names used by copyToFile.
   */
  private static final String FQCN = AbstractLog.class.getName();

  /**
   * Ordered from highest to lowest priority; the fixed indexes in toLevel(int, Level) depend on
   * this order, and the last entry (DEBUG) is the fallback.
   */
  private final static ExtendedLevel LEVELS[] = {
                                         new ExtendedLevel(FAIL,
                                                           "log.level.fail",         0),
                                         new ExtendedLevel(FATAL,
                                                           "log.level.fatal",        0),
                                         new ExtendedLevel(ERROR,
                                                           "log.level.error",        0),
                                         new ExtendedLevel(WARNING,
                                                           "log.level.warning",      0),
                                         new ExtendedLevel(GLOBAL,
                                                           "log.level.global",       0),
                                         new ExtendedLevel(INFO,
                                                           "log.level.info",         0),
                                         new ExtendedLevel(CONFIG,
                                                           "log.level.config",       0),
                                         new ExtendedLevel(DEBUG,
                                                           "log.level.debug",        0)};

  private final Logger      logger;

  /**
   * Only creates logDir and its parents, ignoring whether mkdirs succeeds; the directory is not
   * passed on to log4j. configureAndWatch then reloads configFile when it changes.
   */
  public static void configure(String configFile, String logDir) {
    if (logDir != null) {
      new File(logDir).mkdirs();
    }
    PropertyConfigurator.configureAndWatch(configFile);
  }

  public Log4jLog() {
    this("root");
  }

  public Log4jLog(String id) {
    super(id, null);
    logger = Logger.getLogger(id);
    // getLevel returns only a level set on this Logger itself, so INFO is applied only when
    // configuration set none.
    if (logger.getLevel() == null) {
      logger.setLevel(ExtendedLevel.toLevel(INFO));
    }
  }

  public Log4jLog(String id_, Log4jLog parent) {
    super(id_, parent);
    // The name joins the parent's id, not its full path: under root, "db" becomes "root.db", while
    // a child "pool" of "db" becomes "db.pool".
    logger = Logger.getLogger(new StringBuffer()
                              .append(parent.getId())
                              .append(".")
                              .append(id_)
                              .toString());
    if (logger.getLevel() == null) {
      // The parent's level was set in its own constructor, so this child starts with a non-null
      // level for isEnabled.
      logger.setLevel(parent.logger.getLevel());
    }
  }

  protected void logImpl(int priority, String message, Throwable t) {
    if (isEnabled(priority)) {
      // An unrecognised priority is written at the DEBUG level.
      logger.log(FQCN, ExtendedLevel.toLevel(priority), message, t);
    }
  }

  public boolean isEnabled(int priority) {
    // For example, with the level at INFO (20000), WARNING (30000) passes and DEBUG (10000) does
    // not.
    return logger.getLevel().toInt() <= priority;
  }

  /**
   * Called only from AbstractLog.identify, which caches the result under its lock.
   */
  protected Log identifyImpl(String id_) {
    return new Log4jLog(id_, this);
  }

  public void copyToFile(String filename, String pattern) {
    // Keying the appender name on the file name makes repeat calls for the same file on this
    // logger do nothing.
    String appenderName = new StringBuffer().append(FQCN).append(":").append(filename).toString();
    if (logger.getAppender(appenderName) != null)
      return; // If there is already such an appender.

    Writer  writer;
    try {
      // Opens the file in append mode. On failure it reports a localized error through this log
      // and adds no appender.
      writer = new FileWriter(filename, true);
    }
    catch (IOException e) {
      error(message("log.cannotCopyToFile", this, filename, e.getMessage()), e);
      return;
    }
    Layout   layout   = new PatternLayout(pattern);
    Appender appender = new WriterAppender(layout, writer);
    appender.setName(appenderName);
    logger.addAppender(appender);
  }

  /**
   * Unlike copyToFile, it does not check for an appender that is already attached.
   */
  public void addAppender(Appender appender) {
    logger.addAppender(appender);
  }

  private final static class ExtendedLevel
            extends Level {

    /**
     * Each level's display name is looked up by localeKey once, during class initialization; the
     * syslog equivalent is 0 for all levels.
     */
    private ExtendedLevel(int priority, String localeKey, int syslogEquiv) {
      super(priority,
            Localizer.getLocalizer(Log4jLog.class)
                    .message(localeKey),
            syslogEquiv);
    }

    /**
     * Converts a level name to the matching extended level.
     *
     * @param logLevel Level name, compared ignoring case.
     * @param defVal   Level returned if no level has the given name.
     */
    public static Level toLevel(String logLevel, Level defVal) {
      for (int i = 0; i < LEVELS.length; i++) {

        // Compares against the localized level names, ignoring case.
        if (LEVELS[i].toString().equalsIgnoreCase(logLevel))
          return LEVELS[i];
      }
      return defVal;
    }

    /**
     * Convert from integer value; unknown priorities map to the lowest level.
     */
    public static Level toLevel(int priority) {
      // For example, priority 12345 matches no case and falls back to the DEBUG level.
      return toLevel(priority, LEVELS[LEVELS.length - 1]);
    }

    /**
     * Translates a log priority to the corresponding level.
     *
     * @return The matching level, or the given default for unknown priorities.
     *
     * @param priority Priority to be translated.
     * @param defVal   Level returned for unknown priorities.
     */
    public static Level toLevel(int priority, Level defVal) {
      switch (priority) {
        case Log.CONFIG:
          return LEVELS[6];
        case Log.DEBUG:
          return LEVELS[7];
        case Log.ERROR:
          return LEVELS[2];
        case Log.FAIL:
          return LEVELS[0];
        case Log.FATAL:
          return LEVELS[1];
        case Log.GLOBAL:
          return LEVELS[4];
        case Log.INFO:
          return LEVELS[5];
        case Log.WARNING:
          return LEVELS[3];
        default:
          return defVal;
      }
    }

    public static Level[] getAllPossibleLevels() {
      // Returns the LEVELS array itself, not a copy.
      return LEVELS;
    }
  }
}
