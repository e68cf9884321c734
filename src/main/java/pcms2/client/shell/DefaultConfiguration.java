/*
 * Holds one configuration node: its location, an ordered list of children and a map of attributes
 * that also carries the element's type name.
 */
package pcms2.client.shell;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.framework.config.AbstractConfiguration;
import pcms2.framework.config.Configuration;

public class DefaultConfiguration extends AbstractConfiguration {
    
    private final String location;
    private final List children;
    private final Map attributes;
    
    public DefaultConfiguration(String name, String location) {
        this.location = location;
        children = new LinkedList();
        attributes = new HashMap();
        // The type name is stored under this attribute key, so a source attribute with exactly
        // that name would overwrite it.
        attributes.put("urn:pcms2:framework:type", name);
    }
    
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
    
    public void addChild(Configuration node) {
        children.add(node);
    }

    public String toString() {
        // Returns the location, such as "client.xml.component[1]".
        return location;
    }

    public Map getAttributesMap() {
        return attributes;
    }

    public Collection getChildrenCollection() {
        return children;
    }
}
