/*
 * Checked exception for configuration errors, with constructors that can append the offending
 * attributes.
 */
package pcms2.framework.config;

/**
 * A configuration is missing a value or holds a wrong one.
 */
public class ConfigurationException extends Exception {
	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The attributes are appended through their toString; if they print as {a=1}, the message
	 * "bad" becomes "bad ({a=1})".
	 */
	public ConfigurationException(String message, Attributes attributes) {
		super(message + " (" + attributes + ")");
	}

	public ConfigurationException(String message, Throwable cause, Attributes attributes) {
		super(message + " (" + attributes + ")", cause);
	}
}
