/*
 * Extends the standard properties table with integer reads: getInt parses the stored string and
 * throws on a missing or non-numeric value. Its two-argument form turns that exception into the
 * given default, so callers that can live with a fallback need no try block.
 */
package common;

/**
 * The settings of the program: <code>java.util.Properties</code> with integer access.
 */
public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	public Properties() {
		super();
	}

	public Properties(Properties defaults) {
		super(defaults);
	}

	/**
	 * @throws NumberFormatException when the key is missing or its value is no number
	 */
	public int getInt(String key) {
		return Integer.parseInt(getProperty(key));
	}

	public int getInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
