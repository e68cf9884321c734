/*
 * Base for framework parts: the constructor keeps the framework, gets a log identified by the part
 * name, builds an XML DocumentBuilder and marks the part running, while shutdown only clears that
 * flag. Extending Localizer gives subclasses message() for localized text.
 */
package pcms2.shell.impl;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import pcms2.framework.NestingRuntimeException;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;
import pcms2.shell.IFramework;

/**
 * An ultimate base class for PCMS 2.0 Framework system parts.
 * Implementation essentials:<ul>
 *  <li> Localizer and Logger are initialized
 *  </ul>
 *
 * Loggers are preinitialized by identify(PART_NAME).
 */

public class AbstractPart extends Localizer {

  protected final IFramework framework;
  protected final Log log;
  protected final DocumentBuilder documentBuilder;

  protected AbstractPart(IFramework framework, String part_name) {
    this.framework = framework;

    log = this.framework.getLog().identify(part_name);

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      // If no builder can be made, the error is logged and rethrown wrapped, so the part is never
      // constructed.
      documentBuilder = dbf.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      log.error(message("cannot.create.document.builder", e.getMessage()));
      throw new NestingRuntimeException(e);
    }
    running = true;
  }

  protected boolean running;
  public void shutdown() {
    running = false;
  }
}
