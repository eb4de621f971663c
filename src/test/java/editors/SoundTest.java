/*
 * Prepares a 64 KB ROM in which code starting at 0x984F leads, through a jump and pointers, to a
 * table of 55 sound stubs, and installs it alongside an unchanged copy. Sound is then used to
 * import VGM, gzip-packed VGZ and PSG files, export PSG, scan SFX channels and change the repeat
 * flag. A proxy GameDataModel is set once for all tests and answers only getTextData; every other
 * method returns null.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bralavel.GameDataModel;
import data.Sound;
import data.TextData;
import rom.RomManager;

/**
 * Sound import and export on a ROM image holding a PSGlib engine's tables: the playSound table at
 * 0x9D00 with stubs from 0x9E00, music stubs for sounds 0 and 54 and SFX stubs for 1 and 51.
 */
class SoundTest {
	private static final int TABLE = 0x9D00, STUBS = 0x9E00;
	/** Frame 1: tone 0 period 0x0FE at volume 0; frame 2: volume off; frame 3: nothing */
	private static final byte[] VGM_COMMANDS = { 0x50, (byte) 0x8E, 0x50, 0x0F, 0x4F, (byte) 0xFF, 0x50, (byte) 0x90,
			0x62, 0x50, (byte) 0x9F, 0x63, 0x61, (byte) 0xDF, 0x02, 0x66 };
	/**
	 * The PSG bytes that exporting sound 0 must give after VGM_COMMANDS has been imported.
	 */
	private static final int[] PSG = { 0x8E, 0x4F, 0x90, 0x38, 0x9F, 0x39, 0 };

	@TempDir
	Path dir;
	private int[] rom;
	/**
	 * Sound starts at 0x984F, where the jump placed by rom() begins the chain to the table.
	 */
	private final Sound sound = new Sound(0x984F);

	@BeforeAll
	static void window() {
		KiddEd.window = new KiddEd();
		KiddEd.window.gameDataModel = (GameDataModel) Proxy.newProxyInstance(SoundTest.class.getClassLoader(),
				new Class<?>[] { GameDataModel.class }, (proxy, method, args) -> method.getName().equals("getTextData")
						? new TextData(0) {
							@Override
							public int getLastByteOfEndingSequence() {
								// The text data reports -1 as its last ending byte.
								return -1;
							}
						} : null);
	}

	@BeforeEach
	void rom() {
		int[] original = new int[0x10000];
		Arrays.fill(original, 0xC000, 0x10000, 0xFF);
		// Both copies keep the 0xFF fill from 0xC000 up; only rom receives the code below.
		rom = original.clone();
		put(0x984F, 0xC3, 0x00, 0x9A);
		// ret at 0x99D3, then the repeat, no-repeat, SFX and SFX-loop targets
		put(0x99D3, 0xC9, 0x01, 0xA0, 0x02, 0xA0, 0x03, 0xA0, 0x04, 0xA0);
		put(0x9A00, 0x21, 0x00, 0x9B, 0xE7);
		put(0x9B00, 0x00, 0x9C);
		put(0x9C00, 0x21, TABLE & 0xFF, TABLE >> 8, 0x00, 0x20, 0x00);
		// Entries 0 to 54 each point to a 16-byte stub: entry i sits at TABLE + 2i, low byte
		// first, and stub 51 is at 0x9E00 + 0x330 = 0xA130.
		for (int i = 0; i <= 54; i++) {
			int stub = STUBS + 16 * i;
			put(TABLE + 2 * i, stub & 0xFF, stub >> 8);
			// Stubs 1 and 51 take the longer form, with a byte at offset 9 that the SFX scan fills
			// and a jump target at offsets 11 and 12. The others jump to the no-repeat target from
			// offset 9.
			if (i == 1 || i == 51)
				put(stub, 0x3E, 0, 0x32, 0x19, 0xC1, 0x21, 0, 0, 0x0E, 0, 0xC3, 0x04, 0xA0);
			else
				put(stub, 0x3E, 0, 0x32, 0x18, 0xC1, 0x21, 0, 0, 0xC3, 0x02, 0xA0);
		}
		// The edited rom goes first and the unchanged copy second.
		RomManager.StaticAccess.setRom(new int[][] { rom, original });
	}

	private void put(int address, int... bytes) {
		System.arraycopy(bytes, 0, rom, address, bytes.length);
	}

	private File file(String name, byte[] data) throws IOException {
		File file = dir.resolve(name).toFile();
		// Only a name ending in lowercase ".vgz" is gzip-packed, so "TUNE.VGM" is written plain.
		try (OutputStream out = name.endsWith(".vgz") ? new GZIPOutputStream(Files.newOutputStream(file.toPath()))
				: Files.newOutputStream(file.toPath())) {
			out.write(data);
		}
		return file;
	}

	private static byte[] vgm() {
		// The "Vgm " mark followed by zeros, sized for a 0x40-byte header plus the commands.
		byte[] vgm = Arrays.copyOf(new byte[] { 'V', 'g', 'm', ' ' }, 0x40 + VGM_COMMANDS.length);
		vgm[0x08] = 0x50;
		vgm[0x09] = 0x01;
		// The VGM data offset counts from 0x34, so 0x0C points to 0x40, where the commands are
		// copied.
		vgm[0x34] = 0x0C;
		System.arraycopy(VGM_COMMANDS, 0, vgm, 0x40, VGM_COMMANDS.length);
		return vgm;
	}

	private int[] export(int nSound) throws IOException {
		File file = dir.resolve("out.psg").toFile();
		sound.exportSound(nSound, file);
		byte[] bytes = Files.readAllBytes(file.toPath());
		int[] result = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result[i] = bytes[i] & 0xFF;
		return result;
	}

	@Test
	void importsVgzAndExportsItsPSG() throws IOException {
		assertTrue(sound.replaceSound(0, file("tune.vgz", vgm())));

		assertArrayEquals(PSG, export(0));
	}

	@Test
	void readsVgmWhateverTheCaseOfItsExtension() throws IOException {
		assertTrue(sound.replaceSound(0, file("TUNE.VGM", vgm())));

		assertArrayEquals(PSG, export(0));
	}

	@Test
	void aShortFileIsNotAVgm() {
		// "not a vgm\n" is 10 bytes, shorter than a VGM header, and is refused with this message.
		IOException e = assertThrows(IOException.class, () -> sound.replaceSound(0, file("short.vgm", "not a vgm\n".getBytes())));
		assertEquals("Not a VGM file", e.getMessage());
	}

	@Test
	void sfxChannelScanReadsTheByteAfterAReference() throws IOException {
		// Channel C on, a reference to the first four bytes, then the noise on
		byte[] psgc = { (byte) 0xD0, 0x38, 0x38, 0x38, 0x08, 0, 0, (byte) 0xF0, 0x38, 0 };
		sound.replaceSound(1, file("sfx.psgc", psgc));

		// The scan's result, 3, lands at offset 9 of stub 1, which starts as 0.
		assertEquals(3, rom[STUBS + 16 + 9]);
	}

	@Test
	void soundsFrom48OnAreShiftedOnce() throws IOException {
		// Sound 48 is served by stub 51 here, and that stub starts by jumping to the SFX-loop
		// target 0xA004.
		assertTrue(sound.isRepeat(48));
		sound.setRepeat(48, false);
		assertFalse(sound.isRepeat(48));
		// Clearing the repeat flag moves stub 51's jump from the SFX-loop target 0xA004 to the SFX
		// target 0xA003.
		assertEquals(0xA003, rom[STUBS + 16 * 51 + 11] | rom[STUBS + 16 * 51 + 12] << 8);

		sound.replaceSound(48, file("sfx.psg", new byte[] { (byte) 0xD0, 0x38, (byte) 0xF0, 0x38, 0 }));
		// Importing into sound 48 writes its scan result into stub 51, not stub 48.
		assertEquals(3, rom[STUBS + 16 * 51 + 9]);
	}
}
