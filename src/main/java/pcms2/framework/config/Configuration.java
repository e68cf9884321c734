package pcms2.framework.config;

import java.util.Collection;

/**
 * Attributes with typed children: a configuration file's element tree.
 */
public interface Configuration extends Attributes {
	public Configuration[] getChildren();

	public Collection getChildrenCollection();

	public Configuration[] getChildrenByType(String type);

	public Configuration typify(String type);

	public Configuration identify(String id);

	public Configuration locate(Configuration filter);
}
