/*
 * Converts a DOM element tree into DefaultConfiguration nodes, copying attributes and recursing
 * into child elements. It also registers itself as the XMLConfigurationService so that components
 * can reach the same conversion.
 */
package pcms2.client.shell;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.services.XMLConfigurationService;

public final class DOMToConfiguration extends BaseComponent implements XMLConfigurationService {
    
    /**
     * To find this provider, lookups must pass a null name together with
     * XMLConfigurationService.class.
     */
    public void activate() {
        // Registers under a null name.
        registerService(null, XMLConfigurationService.class, this);
    }
    
    /**
     * Only element children are converted; text and comment nodes are skipped.
     */
    public static final Configuration convertElement(Element element, String location) {
        String name = element.getTagName();
        
        DefaultConfiguration configuration = new DefaultConfiguration(name, location);
        
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            configuration.setAttribute(node.getNodeName(), node.getNodeValue());
        }

        // per-tag counter used to build child locations like "parent.tag[n]"
        Map count = new HashMap();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Integer index = (Integer) count.get(node.getNodeName());
                if (index == null) {
                    index = new Integer(1);
                }

                // Children are numbered from 1 for each tag name. Under location "client.xml",
                // children component, component and other get "client.xml.component[1]",
                // "client.xml.component[2]" and "client.xml.other[1]".
                configuration.addChild(convertElement((Element) node, location + "." + node.getNodeName() + "[" + index + "]"));

                count.put(node.getNodeName(), new Integer(index.intValue() + 1));
            }
        }

        return configuration;
    }

    /**
     * Instance form of convertElement for callers that use the service interface.
     */
    public Configuration convert(Element element, String location) {
        return convertElement(element, location);
    }
}
