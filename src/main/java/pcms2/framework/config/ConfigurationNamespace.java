package pcms2.framework.config;

/**
 * Attribute names the framework keeps for itself.
 */
public interface ConfigurationNamespace {
	public static final String TYPE = "urn:pcms2:framework:type";

	public static final String ID = "urn:pcms2:framework:id";
}
