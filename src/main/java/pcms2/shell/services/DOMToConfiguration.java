/*
 * Turns a W3C DOM element tree into a tree of DefaultConfiguration nodes and offers that
 * conversion as an XMLConfigurationService. Once activated, the component is registered as that
 * service, and convert hands its work to the static convertElement. convertElement stores the tag
 * name as the node type and copies every attribute. It then recurses into each child element and
 * gives it a dotted location with a per-name index; for example, under "root", the children
 * <a/><b/><a/> become "root.a[1]", "root.b[1]" and "root.a[2]".
 */
package pcms2.shell.services;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.services.XMLConfigurationService;

public final class DOMToConfiguration extends BaseComponent
        implements XMLConfigurationService {
    
    /* methods ************************************************************* */

    public void activate() {
        // This service is registered under the XMLConfigurationService type.
        registerService(null, XMLConfigurationService.class, this);
    }
    
    /**
     * Builds a configuration tree from the element, its attributes and its
     * child elements; each child's location gets its tag name and a 1-based
     * index among siblings of the same name.
     */
    public static final Configuration convertElement(Element element,
            String location) {
        String name = element.getTagName();
        DefaultConfiguration
            configuration = new DefaultConfiguration(name, location);

        // attributes
        NamedNodeMap attributes = element.getAttributes();
        // An attribute named "urn:pcms2:framework:type" replaces the tag-name type, because both
        // go into the same attribute map.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            configuration.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        
        // children
        Map mapChildTypes = new HashMap();
        NodeList childNodes = element.getChildNodes();
        // Child nodes are visited in document order, so sibling indexes follow source order.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            // Text, comment and other non-element nodes are skipped and add no child.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // The counter is kept per tag name and counts all earlier siblings of that name,
                // even when other tags come between them.
                Integer typeNumber = (Integer)mapChildTypes
                        .get(child.getNodeName());
                if (typeNumber == null)
                    typeNumber = new Integer(1);
                configuration.addChild(convertElement((Element)child,
                        location + "." + child.getNodeName()
                            + "[" + typeNumber + "]"));
                // The next index is stored only after the child has been converted.
                mapChildTypes.put(child.getNodeName(),
                        new Integer(typeNumber.intValue() + 1));
            }
        }
        
        return configuration;
    }

    /**
	 * {@inheritDoc}
	 */
	public Configuration convert(Element element, String location) {
		return convertElement(element, location);
	}

}
