/*
 * Builds small configurations that hold one reserved attribute, either the framework TYPE or ID
 * key, and no children. They compare by that attribute map alone.
 */
package pcms2.framework.util;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import pcms2.framework.config.AbstractConfiguration;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationNamespace;

/**
 * Filters that select children by type or id: configurations holding that one attribute
 * and no children, equal when their attributes are equal.
 */
public final class ConfigurationFilters {
	private ConfigurationFilters() {
	}

	public static Configuration getTypeFilter(String type) {
		return new Filter(ConfigurationNamespace.TYPE, type);
	}

	public static Configuration getIdFilter(String id) {
		return new Filter(ConfigurationNamespace.ID, id);
	}

	private static final class Filter extends AbstractConfiguration {
		private final Map attributes;

		Filter(String name, String value) {
			// The singleton map cannot be changed, so equals and hashCode of a filter stay the
			// same.
			attributes = Collections.singletonMap(name, value);
		}

		public Map getAttributesMap() {
			return attributes;
		}

		public Collection getChildrenCollection() {
			return Collections.EMPTY_LIST;
		}

		public URL getBaseURL(String name) {
			return null;
		}

		/**
		 * A filter never goes stale, so it is its own current version.
		 */
		public Object getUptodate() {
			return this;
		}

		/**
		 * Filters built separately for the same id are equal, and a type filter never equals an id
		 * filter with the same value, since their keys differ.
		 */
		public boolean equals(Object o) {
			return o instanceof Filter && attributes.equals(((Filter) o).attributes);
		}

		public int hashCode() {
			return attributes.hashCode();
		}

		public String toString() {
			return attributes.toString();
		}
	}
}
