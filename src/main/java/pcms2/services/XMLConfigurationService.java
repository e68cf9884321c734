package pcms2.services;

import org.w3c.dom.Element;

import pcms2.framework.Service;
import pcms2.framework.config.Configuration;

/**
 * Turns a DOM element into a Configuration; location names where it came from.
 */
public interface XMLConfigurationService extends Service {
  Configuration convert(Element element, String location);
}
