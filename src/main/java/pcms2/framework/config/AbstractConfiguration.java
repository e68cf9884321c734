/*
 * Selects and caches child configurations by filter. A child matches a filter when its attribute
 * map holds every attribute entry of the filter. Filtered child lists and located configurations
 * are cached in two maps keyed by the filter object. locate turns the matches into a Wrapper
 * around one child, a Composite of several, or the filter itself, and remembers that result. A
 * Wrapper's getUptodate repeats the same locate on the newer parent.
 */
package pcms2.framework.config;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.framework.util.ConfigurationFilters;

/** Convenience implementation of Configuration that caches children
 * lookups by filter and located configurations.
 */
public abstract class AbstractConfiguration extends AbstractAttributes implements Configuration {

	/**
	 * Cache for get children by filter.
	 */
	private HashMap filter_map;
	
	/**
	 * Cache for get by filter.
	 */
	private HashMap locate_map;
	
	/** All children of this configuration.
	 */
	public abstract Collection getChildrenCollection();

	/** All children of this configuration as an array.
	 */
	public Configuration[] getChildren() {
		Collection col = getChildrenCollection();
		return (Configuration[]) col.toArray(new Configuration[col.size()]);
	}
	
	public Configuration[] getChildren(final Configuration filter) {
		return getChildrenList(filter).nodes;
	}
	
	public Collection getChildrenCollection(final Configuration filter) {
		return  getChildrenList(filter);
	}
	
	/**
	 * Results are stored under the filter's equals/hashCode, so equal filters share one list. Two
	 * passes over the children first count the matches to size the array exactly, then fill it.
	 */
	private synchronized WrappedList getChildrenList(final Configuration filter) {
		
		if(null == filter_map) {
			filter_map = new HashMap();
		}
		WrappedList result = (WrappedList) filter_map.get(filter);
		if(null == result) {
			
			// Find filtered.
			Collection col = getChildrenCollection();

			// Count.
			int count = 0;
			for(Iterator i = col.iterator(); i.hasNext(); ) {
				Configuration node = (Configuration) i.next();
				if(isFiltered(node, filter)) {
					count++;
				}
			}
			
			// Load.
			Configuration[] nodes = new Configuration[count];
			int j = 0;
			for(Iterator i = col.iterator(); i.hasNext(); ) {
				Configuration node = (Configuration) i.next();
				if(isFiltered(node, filter)) {
					nodes[j++] = node;
				}
			}
			// Both passes must find the same matches. A mismatch means the children collection
			// changed between the passes.
			if(j != count) {
				throw new InternalError();
			}
			
			result = new WrappedList(nodes);
			
			filter_map.put(filter, result);
		}
		return result;
	}
	
	/**
	 * Compares key and value together. For example, filter {type=a} matches child {type=a, id=b}
	 * but not {type=c}; an empty filter matches every child.
	 */
	private static boolean isFiltered(final Configuration config,
			final Configuration filter) {
		return config.getAttributesMap().entrySet().containsAll(
				filter.getAttributesMap().entrySet());
	}
	
	public Configuration[] getChildrenByType(String type) {
		return getChildren(ConfigurationFilters.getTypeFilter(type));
	}
	
	public Collection getChildrenCollectionByType(String type) {
		return getChildrenCollection(ConfigurationFilters.getTypeFilter(type));
	}
	
	/**
	 * The null check comes first because HashMap would accept a null key. locateImpl never returns
	 * null, so every call after the first with an equal filter is answered from locate_map.
	 */
	public synchronized Configuration locate(Configuration config) {
		if(null == config) {
			throw new NullPointerException();
		}
		if(null == locate_map) {
			locate_map = new HashMap();
		}
		Configuration result = (Configuration) locate_map.get(config);
		if(null == result) {
			result = locateImpl(config);
			locate_map.put(config, result);
		}
		return result;
	}

	public synchronized Configuration typify(String type) {
		return locate(ConfigurationFilters.getTypeFilter(type));
	}

	public synchronized Configuration identify(String id) {
		return locate(ConfigurationFilters.getIdFilter(id));
	}
	
	/**
	 * Keeps the children in their original order, which becomes the precedence order of a
	 * Composite.
	 */
	protected Configuration locateImpl(Configuration config) {
		// Save list.
		LinkedList nodes = new LinkedList();
		
		for(Iterator i=getChildrenCollection().iterator(); i.hasNext();) {
			Configuration node = (Configuration) i.next();
			if(isFiltered(node, config)) {
				nodes.add(node);
			}
		}
		return new Wrapper(getComposite(nodes, config), this, config);
	}

	/** Configuration located in a parent by a filter, wrapping the
	 * matching child, the composite of the matching children or the
	 * filter itself.
	 */
	private static class Wrapper extends AbstractConfiguration {
		private final Configuration wrappee;
		private final Configuration parent;
		private final Configuration filter;

		public Wrapper(Configuration wrappee, Configuration parent,
				Configuration filter) {
			this.wrappee = wrappee;
			this.parent = parent;
			this.filter = filter;
		}
		
		public String toString() {
			return new StringBuffer()
				.append(parent)
				.append("/")
				.append(filter)
				.toString();
		}
		
		public URL getBaseURL(String name) {
			return wrappee.getBaseURL(name);
		}

		public Map getAttributesMap() {
			return wrappee.getAttributesMap();
		}

		public Collection getChildrenCollection() {
			return wrappee.getChildrenCollection();
		}

		public Configuration[] getChildren() {
			return wrappee.getChildren();
		}
		
		/**
		 * Returns this only while the parent is still current. Otherwise it locates the same
		 * filter in the updated parent, so the answer comes from that parent's locate cache.
		 */
		public Object getUptodate()
		throws RemoteException {
			Object uptodate_parent = parent.getUptodate(); 
			return uptodate_parent == parent ?
					this :
					((Configuration) uptodate_parent).locate(filter);
		}
	}

	/**
	 * With no match the filter itself is returned. The Wrapper then shows the filter's own
	 * attributes and children, for example only the type attribute for a typify call.
	 */
	protected Configuration getComposite(
			List nodes, Configuration filter) {
		int size = nodes.size();
		switch(size) {
		case 0:
			return filter;
		case 1:
			return (Configuration) nodes.get(0);
		default:
			return new Composite((Configuration[]) nodes.toArray(
				new Configuration[size]));
		}
	}
	
	/** Composite configuration of several nodes.
	 * <p>
	 * Attributes of earlier nodes in the array take precedence over
	 * those of later ones; children of all nodes are joined in order.
	 */
	private static class Composite extends AbstractConfiguration {
		private final Configuration[] nodes;
		private HashMap attributes_map;
		private WrappedList children_list;
		
		public Composite(Configuration[] nodes) {
			this.nodes = nodes;
		}

		/**
		 * Uses the first node that has the attribute, the same node whose value wins in
		 * getAttributesMap.
		 */
		public URL getBaseURL(String name) {
			for(int i=0; i<nodes.length; i++) {
				Configuration node = nodes[i];
				if(node.hasAttribute(name)) {
					return node.getBaseURL(name);
				}
			}
			return null;
		}

		/**
		 * Built once and then reused. For example, nodes [A{x=1}, B{x=2, y=3}] give {x=1, y=3}: B
		 * is put first, then A overwrites x.
		 */
		public synchronized Map getAttributesMap() {
			if(null == attributes_map) {

				attributes_map = new HashMap();

				// Load values in opposite order to retain the rule
				// that the first node's values win.
				for(int i=nodes.length; --i>=0;) {
					attributes_map.putAll(nodes[i].getAttributesMap());
				}
			}
			return attributes_map;
		}
		
		/**
		 * Concatenates every node's children in node order. The sizes come from
		 * getChildrenCollection and the contents from getChildren, and the check at the end
		 * requires the two to agree.
		 */
		private synchronized WrappedList getChildrenList() {
			if(null == children_list) {
				
				// Get size and values.
				int size = 0;
				for(int i=0; i< nodes.length; i++) {
					size += nodes[i].getChildrenCollection().size();
				}
				
				// Load values
				Configuration[] children = new Configuration[size];
				Configuration[] c;
				int j = 0;
				for(int i=0; i< nodes.length; i++) {
					c = nodes[i].getChildren();
					System.arraycopy(c, 0, children, j, c.length);
					j += c.length;
				}

				// Check validity
				if(j != size) {
					throw new InternalError();
				}
				
				children_list = new WrappedList(children);
			}
			return children_list;
		}

		public Collection getChildrenCollection() {
			return getChildrenList();
		}

		public Configuration[] getChildren() {
			return getChildrenList().nodes;
		}
	}
	
	/** From nodes to list class.
	 */
	private static final class WrappedList extends AbstractList {
		
		/**
		 * getChildren(filter) and Composite.getChildren return this array itself. Writing into it
		 * therefore changes the cached list as well. The list has a fixed size, because
		 * AbstractList rejects add and set unless they are overridden.
		 */
		private final Configuration[] nodes;
		
		public WrappedList(Configuration[] nodes) {
			this.nodes = nodes;
		}

		public Object get(int index) {
			return nodes[index];
		}

		public int size() {
			return nodes.length;
		}
	}
}
