/*
 * Tests IPS on a hand-built patch with one plain record and one run record, on a null or cut-off
 * input, and on a round trip. The round trip diffs a grown ROM against a file on disk and reads
 * the written patch back.
 */
package patching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPSTest {
	@TempDir
	Path dir;

	@Test
	void readsAndAppliesRecordsAndRunsGrowingTheRom() throws IOException {
		// The first record writes AA BB at offset 2. The second has size 0, so it is a run: 3
		// bytes of 0x11 at offset 6, past the end of the 4-int ROM.
		byte[] patch = { 'P', 'A', 'T', 'C', 'H', 0, 0, 2, 0, 2, (byte) 0xAA, (byte) 0xBB, 0, 0, 6, 0, 0, 0, 3, 0x11,
				'E', 'O', 'F' };
		IPS ips = new IPS(new ByteArrayInputStream(patch));
		int[] rom = { 1, 2, 3, 4 };

		// The ROM grows to 9 ints, and the untouched gap at 4 and 5 is filled with zeros.
		assertArrayEquals(new int[] { 1, 2, 0xAA, 0xBB, 0, 0, 0x11, 0x11, 0x11 }, ips.apply(rom));
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, rom);
		assertArrayEquals(new int[] { 2, 3, 6, 7, 8 }, ips.getAffectedLocations());
		assertEquals(5, ips.calculateSize());
	}

	@Test
	void missingOrTruncatedPatchIsAnIOException() {
		assertThrows(IOException.class, () -> new IPS((InputStream) null));
		assertThrows(IOException.class,
				() -> new IPS(new ByteArrayInputStream(new byte[] { 'P', 'A', 'T', 'C', 'H', 0, 0, 2, 0, 2 })));
	}

	@Test
	void diffAgainstOriginalCoversExpandedRomAndReadsBack() throws IOException {
		byte[] original = new byte[0x20];
		File romFile = dir.resolve("original.sms").toFile();
		Files.write(romFile.toPath(), original);
		int[] rom = Arrays.copyOf(new int[0x20], 0x40);
		Arrays.fill(rom, 0x20, 0x40, 0xFF);
		rom[5] = 0x42;

		File patchFile = dir.resolve("changes.ips").toFile();
		new IPS(rom, romFile).writeToFile(patchFile);
		IPS read = new IPS(patchFile);

		// That is 33: byte 5 plus the 0x20 bytes past the end of the original file.
		assertEquals(1 + 0x20, read.calculateSize());
		assertArrayEquals(rom, read.apply(new int[0x20]));
	}
}
