/*
 * Locates the JAR or class folder a class came from, and falls back to the raw URL path when that
 * is no valid URI.
 */
package common;

import java.io.File;
import java.net.URISyntaxException;

public class SourceUtilities {

	/**
	 * Returns the JAR file or class folder the class was loaded from.
	 */
	public static File getLocation(Class<?> c) {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath());
		}
	}
}
