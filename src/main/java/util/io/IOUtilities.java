/*
 * Reads a stream to its end into a byte array, 8 KB at a time, and closes the stream even when
 * reading fails.
 */
package util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtilities {

	/**
	 * Reads the whole stream and closes it.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream.
			for (int n; (n = input.read(buffer)) >= 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
