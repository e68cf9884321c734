package pcms2.shell;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RMISecurityManager;
import java.security.Permission;
import java.util.Properties;

import pcms2.framework.ri.Log4jLog;
import pcms2.framework.util.Localizer;
import pcms2.shell.impl.Framework;

/**
 *
 * Main class of PCMS2.0 Framework.
 * Responsible for intialization and conduction of whole PCMS2.0 Framework.
 *
 * Main's responsibility is:
 * - Parse Framework Configuration;
 * - Initialize all Management Objects;
 * - Conduct system startup of PCMS2.0 components;
 *
 * Main is responsible for parsing configuration information in PCMS2.0
 * Configuration File and initialization of all Management Objects using
 * these options.
 *
 */

public final class Main {

  private static final Localizer localizer = Localizer.getLocalizer(Main.class);

  private static final String LOG4J_KEY = "log4j";
  private static final String LOG_DIRECTORY_KEY = "log-directory";

  /**
   * Shows usage of Main class from command line.
   */
  private static void showSyntax() {
    System.out.println("Usage Main <framework-configuration-file>");
  }

  /**
   * Reads the framework configuration file. Open and read failures both become PropertyException
   * carrying a localized message with the file name.
   */
  private static Properties readProperties(String filename) throws PropertyException {
    InputStream stream = null;

    try {
      stream = new FileInputStream(filename);
    } catch (IOException e) {
      throw new PropertyException(localizer.message("_CannotOpenPropertiesFile", filename, e.getMessage()));
    }

    // The stream is non-null here because a failed open has already thrown, so the finally block
    // can close it unconditionally.
    try {
      try {
        Properties result = new Properties();
        result.load(stream);
        return result;
      } catch (IOException e) {
        throw new PropertyException(localizer.message("_CannotReadPropertiesFile", filename, e.getMessage()));
      }

    } finally {
      try {
        stream.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Entry point of PCMS2.0 Framework.
   *
   * Creates appropriate management object, which in turn initializes only all
   * management objects but itself.
   *
   * @param args parameters (command line parameters).
   *   <code>args[0]</code> contains filename of framework configuration file.
   *
   */

  public static void main(String[] args) {

    // An existing security manager is kept; otherwise one is installed whose permission checks
    // never throw.
    if (System.getSecurityManager() == null)
      System.setSecurityManager(new AllowAllSecurityManager());

    if (args.length != 1) {
      showSyntax();
      return;
    }

    Properties configuration;
    try {
      configuration = readProperties(args[0]);
    } catch (PropertyException e) {
      System.out.println(e.getMessage());
      return;
    }

    // Both log settings must be present before Log4jLog.configure; if either is missing, startup
    // stops with a message and no framework is created.
    if (configuration.getProperty(LOG4J_KEY) == null) {
      System.out.println(localizer.message("_Log4jNotSpecified", LOG4J_KEY));
      return;
    }

    if (configuration.getProperty(LOG_DIRECTORY_KEY) == null) {
      System.out.println(localizer.message("_LogDirectoryNotpecified"));
      return;
    }

    // Logging is configured before the Framework is built, so log output written while parts are
    // constructed uses this setup.
    Log4jLog.configure(configuration.getProperty(LOG4J_KEY), configuration.getProperty(LOG_DIRECTORY_KEY));

    // A RuntimeException during construction is printed and the JVM exits with status 0.
    try {
      new Framework(configuration);
    } catch (RuntimeException rte) {
      rte.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * checkPermission has an empty body, so no permission check ever throws.
   */
  private static final class AllowAllSecurityManager extends RMISecurityManager {
    @Override
    public void checkPermission(Permission perm) {
    }
  }

  private static final class PropertyException extends Exception {
    public PropertyException(String message) {
      super(message);
    }
  }

}
