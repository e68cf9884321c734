/*
 * A mutable configuration node that keeps its location, an ordered list of child nodes and a map
 * of attributes, with its type stored as one of those attributes.
 */
package pcms2.shell.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.framework.config.AbstractConfiguration;
import pcms2.framework.config.Configuration;

public class DefaultConfiguration extends AbstractConfiguration {
    
    /* members ************************************************************* */

    private final String location;
    /**
     * A LinkedList keeps children in the order addChild received them.
     */
    private final List children;
    /**
     * A HashMap does not keep attribute order, and setting an existing key replaces its value.
     */
    private final Map attributes;

    /* methods ************************************************************* */

    /**
     * Creates a node whose type is stored under the
     * "urn:pcms2:framework:type" attribute.
     */
    public DefaultConfiguration(String type, String location) {
        this.location = location;
        this.children = new LinkedList();
        this.attributes = new HashMap();
        // The type is stored first, so a later setAttribute with this key replaces it.
        attributes.put("urn:pcms2:framework:type", type);
    }
    
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
    
    public void addChild(Configuration configuration) {
        children.add(configuration);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return location;
    }

    /**
     * @see pcms2.framework.config.AbstractConfiguration#getAttributesMap()
     */
    public Map getAttributesMap() {
        // This returns the internal map itself, so a caller's changes alter this node.
        return attributes;
    }

    /**
     * @see pcms2.framework.config.AbstractConfiguration#getChildrenCollection()
     */
    public Collection getChildrenCollection() {
        return children;
    }
    
}
