package vgm;

import java.io.File;
import java.io.IOException;

/**
 * Reads a .vgm file, or a gzip-compressed .vgz file, and hands on its SN76489 writes and the waits
 * between them.
 */
public class VGMInterpreter {
	/** Returned by next() at the end of the data. */
	public static final int END = Integer.MIN_VALUE;

	public VGMInterpreter(File file) throws IOException {
	}

	/**
	 * Returns the next SN76489 write (0-255), a wait as the negative number of 44100 Hz samples, or
	 * END.
	 */
	public int next() throws IOException {
		return END;
	}

	public void close() throws IOException {
	}
}
