/*
 * Checks PSGTools.compressPSG on a frame repeated three times, on its own output, and on input it
 * leaves as it is. The local expand helper plays references back, so the round trip can be
 * compared with the raw data.
 */
package psg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PSGToolsTest {
	/** Plays references back the way the stream defines them. */
	private static int[] expand(int[] data) {
		int[] result = new int[0];
		for (int i = 0; i < data.length; i++) {
			int[] block = { data[i] };
			// A byte from 0x08 to 0x37 is a reference: two bytes of little-endian offset into the
			// stream follow it, and it copies its value minus 4 bytes. For example, 0x0A, 0, 0
			// copies 6 bytes from offset 0.
			if (data[i] >= 0x08 && data[i] < 0x38) {
				int offset = data[i + 1] | data[i + 2] << 8;
				block = Arrays.copyOfRange(data, offset, offset + data[i] - 4);
				i += 2;
			}
			result = Arrays.copyOf(result, result.length + block.length);
			System.arraycopy(block, 0, result, result.length - block.length, block.length);
		}
		return result;
	}

	@Test
	void compressesRepeatsIntoReferencesAndAcceptsThemAgain() {
		int[] frame = { 0x8E, 0x4F, 0x90, 0x39, 0x9F, 0x38 };
		int[] data = new int[3 * frame.length + 1];
		for (int i = 0; i < 3; i++)
			System.arraycopy(frame, 0, data, i * frame.length, frame.length);

		int[] compressed = PSGTools.compressPSG(data);
		int[] again = PSGTools.compressPSG(compressed);

		// The 19 ints become 13: the first frame, two references that each replay those 6 bytes,
		// and the trailing 0.
		assertArrayEquals(new int[] { 0x8E, 0x4F, 0x90, 0x39, 0x9F, 0x38, 0x0A, 0, 0, 0x0A, 0, 0, 0 }, compressed);
		assertArrayEquals(data, expand(again));
		assertTrue(again.length <= compressed.length);
	}

	@Test
	void neverReturnsMoreBytes() {
		int[] data = { 0x80, 0x41, 0x38, 0x81, 0x42, 0x39, 0 };

		assertArrayEquals(data, PSGTools.compressPSG(data));
	}
}
