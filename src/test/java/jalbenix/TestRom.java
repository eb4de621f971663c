/*
 * Builds a 128 KB Master System image, one int from 0 to 255 per byte, with the tables and short
 * routines the editor parses, then opens it through the editor's own open method. put and word
 * store bytes at image offsets, words little-endian; an address in the 0x8000-0xBFFF slot of bank
 * b sits at image offset b * 0x4000 + (address - 0x8000), so bank 6's 0x8000 is 0x18000. load
 * forges the checksum after all other writes, because any later write would change the CRC, then
 * writes a temporary file and calls the private open method by reflection. The editor window is
 * static and reused by every load in the JVM.
 */
package jalbenix;

import bralavel.GameEditorModelManager;

import changes.ChangeWatcher;

import editors.KiddEd;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import rom.RomManager;

/**
 * A 128 KB image holding the structures the model reads, with a few bytes of Z80 code for each
 * routine the model and the data classes run. Code space (0-0x7FFF) is RET, the rest free (0xFF).
 * The last four bytes make the CRC32 the one editor.GameBralaVel recognises.
 */
public final class TestRom implements JalbeNixAddresses {
	/**
	 * Eight 16 KB banks; also the length of the file written and of the range the CRC covers.
	 */
	static final int SIZE = 0x20000;
	/**
	 * Each element is expected to hold 0-255: load narrows it to a byte for the file.
	 */
	final int[] rom = new int[SIZE];

	public TestRom() {
		Arrays.fill(rom, 0, 0x8000, 0xC9);
		Arrays.fill(rom, 0x8000, SIZE, 0xFF);
		// The program write-protects 0x85E9-0x8610; it holds data.
		Arrays.fill(rom, 0x85E9, 0x8611, 0);
		// Per-level tables from the shop entrances to the box indices hold zeros.
		Arrays.fill(rom, ADDRESS_LEVEL_SHOP_ENTRANCE_DATA, ADDRESS_DECOMPRESS_NAME_TABLE, 0);
		// 0x293: OUT DE to the VDP control port, then 32 bytes from HL to VRAM; 0x106E jumps there.
		put(0x0293, 0x7B, 0xD3, 0xBF, 0x7A, 0xD3, 0xBF, 0x06, 0x20, 0x0E, 0xBE, 0xED, 0xB3, 0xC9);
		put(0x106E, 0xC3, 0x93, 0x02);
		// 0x6BEF: the layout decoder: runs of n raw bytes (0x80|n) or one byte n times, up to 0.
		put(0x6BEF, 0x7E, 0x23, 0xB7, 0xC8, 0xCB, 0x7F, 0x28, 0x09, 0xE6, 0x7F, 0x4F, 0x06, 0x00, 0xED, 0xB0, 0x18, 0xEF,
				0x47, 0x7E, 0x23, 0x12, 0x13, 0x10, 0xFC, 0x18, 0xE6);
		// Common level loader: the boxes, then RST 20h through the table at 0x0E7B.
		put(0x0E6C, 0x21, 0x00, 0x80, 0x11, 0x00, 0x40, 0xCD, 0x93, 0x02, 0x21, 0x7B, 0x0E, 0xE7, 0xC9);
		// Each tiles call uses its own fill value, 1 to 12 in all, so the sets at different source
		// addresses differ in content.
		tiles(0xC000, 1);
		for (int level = 0; level < 17; level++) {
			// code: 18-byte blocks from 0x0E9F, one per level; layout: the level's bank 6 address,
			// 0x200 apart; flat: layout's image offset, 0x18000 + (layout - 0x8000).
			int code = 0x0E9F + level * 18, layout = 0x8000 + level * 0x200, flat = 0x18000 + level * 0x200;
			// Level code (up to 0x105C, NOPs after it): main tileset at VRAM 0, one additional set
			// (two kinds) at 0x0800.
			word(0x0E7D + level * 2, code);
			// Exactly 18 values, so each block ends where the next level's block begins.
			put(code, 0x11, 0x00, 0x40, 0xCD, 0x67, 0x10, 0x21, 0x00, level % 2 == 0 ? 0x84 : 0x88, 0x11, 0x00, 0x48, 0xCD, 0x93, 0x02, 0xC3, 0x00, 0x3F);
			word(0xC480 + level * 2, level < 8 ? 0x8C00 : 0x9000);
			// Descriptor: bank 6, layout, start 1/0, max 2/0, scrollability 8 (3 screens; level 1 a
			// castle, 0x80), meta tiles in bank 5; entity data in bank 2, one empty entity screen per screen.
			word(0x66D6 + level * 2, 0x6700 + level * 16);
			put(0x6700 + level * 16, 0x86, layout & 0xFF, layout >> 8, (layout + 2) & 0xFF, (layout + 2) >> 8, 1, 0, 2, 0, level == 1 ? 0x80 : 8, 0x00, 0x80);
			// The word at layout (image offset flat) names layout + 4, where the per-screen
			// pointers start.
			word(flat, layout + 4);
			for (int screen = 0; screen < 3; screen++) {
				// 96 times the screen number, then 96 raw bytes.
				word(flat + 4 + screen * 2, layout + 0x10 + screen * 0x70);
				// Screens are 0x70 apart from layout + 0x10: a 3-byte header, 0x60 raw bytes and
				// the closing 0 at offset 0x73, 0x64 bytes in all, so each fits its stride.
				put(flat + 0x10 + screen * 0x70, 0x60, screen, 0xE0);
				for (int i = 0; i < 0x60; i++) {
					// Raw values cycle from 0 to 6.
					rom[flat + 0x13 + screen * 0x70 + i] = i % 7;
				}
				rom[flat + 0x73 + screen * 0x70] = 0;
				// Level L's entity table sits at 0xA000 + L * 0x40, each entry naming one zero
				// byte at 0xA010 + L * 0x40 + screen, an empty list; the per-level word written
				// after this loop points at the table.
				word(0xA000 + level * 0x40 + screen * 2, 0xA010 + level * 0x40 + screen);
				rom[0xA010 + level * 0x40 + screen] = 0;
			}
			word(0xB505 + level * 2, 0xA000 + level * 0x40);
			// Palette in bank 7, sprite tileset list, colour routine.
			word(0x1112 + level * 2, 0x8000 + level * 32);
			for (int i = 0; i < 32; i++) {
				rom[0x1C000 + level * 32 + i] = level;
			}
			word(0x1142 + level * 2, 0x3900);
			word(0x0D2C + level * 2, 0x3800);
		}
		// Z80 NOPs from the end of the 17 blocks (0x0E9F + 17 * 18 = 0x0FD1) up to 0x105C.
		Arrays.fill(rom, 0x0E9F + 17 * 18, 0x105C, 0);
		tiles(0xC400, 2);
		tiles(0xC800, 3);
		tiles(0xCC00, 4);
		tiles(0xD000, 5);
		for (int i = 0; i < 256; i++) {
			// Bank 5 at image offset 0x14000: 256 pointers (0x200 bytes), then 256 records of 8
			// bytes, record i at address 0x8200 + i * 8, image offset 0x14200 + i * 8.
			word(0x14000 + i * 2, 0x8200 + i * 8);
			put(0x14200 + i * 8, i, 0, i, 0, i, 0, i, 0);
		}
		put(0x3800, 0x21, 0x00, 0x90, 0xC9);
		// Sprite tileset list: a call to the sprite loader and a closing RET with a free slot.
		put(0x3900, 0xCD, 0x00, 0x3A, 0xC9, 0x00, 0x00);
		put(0x3A00, 0x3E, 0x07, 0x32, 0xFF, 0xFF, 0x21, 0x00, 0x84, 0x11, 0x00, 0x60, 0x01, 0x40, 0x00, 0xCD, 0x45, 0x01, 0xC9);
		// Alex: frames 0 (pattern 0) and 1 (patterns 0 and 1).
		word(0x10000, 0x8004);
		word(0x10002, 0x8007);
		put(0x10004, 1, 0x41, 0x83, 2, 0x41, 0x83, 0x59, 0x83);
		// 21 sprite descriptors stored into entity slots; the first one is Alex.
		for (int i = 0; i < 21; i++) {
			put(0x3C00 + i * 8, 0xDD, 0x36, 0x07, i * 8, 0xDD, 0x36, 0x08, 0xA8);
			put(0xA800 + i * 8, i == 0 ? 0x80 : 1, i == 0 ? 1 : 0, 0, 0, 0, 0, 0);
		}
		// Screens: tiles, name tables and the palette load whose operand the code names.
		screen(0x07D2, 0x8800, 0x9400, 0x9600);
		screen(0x1DE6, 0x8800, 0x9400, 0x9600);
		screen(0x233D, 0x8800, 0x9400);
		screen(0x25E7, 0x8800, 0x9400);
		tiles(0x1C800, 6);
		// Bonus level entries: LD HL / LD DE with the layout, max 2, start 1.
		// Shops: 0x1D04 stores the window description and 0x1BEE the shop data of the level in
		// 0xC023 from tables at 0x3D00 and 0x3D40; three shops hold items 0-7.
		for (int[] routine : new int[][] {{0x1D04, 0x3D00, 0xD7D1}, {0x1BEE, 0x3D40, 0xDFEF}}) {
			// Both routines have one body and differ only in table base and store address, each
			// split into its low and high byte.
			put(routine[0], 0x3E, 0x02, 0x32, 0xFF, 0xFF, 0x3A, 0x23, 0xC0, 0x87, 0x6F, 0x26, 0x00, 0x11, (routine[1] - 2) & 0xFF, (routine[1] - 2) >> 8,
					0x19, 0x7E, 0x23, 0x66, 0x6F, 0x22, routine[2] & 0xFF, routine[2] >> 8, 0xC9);
		}
		for (int level = 0; level < 17; level++) {
			// Levels take shops in turn by level % 3, so levels 0, 3, 6 and so on share the first;
			// shops are 16 bytes apart in both tables.
			word(0x3D00 + level * 2, 0xAA00 + level % 3 * 16);
			word(0x3D40 + level * 2, 0xA900 + level % 3 * 16);
		}
		for (int item = 0; item < 9; item++) {
			// Nine items fill three shops of three (shop item / 3, slot item % 3), with 5-byte
			// slots in one table and 4-byte slots in the other; item % 8 turns the ninth item into
			// 0, so only items 0-7 appear.
			put(0xA900 + item / 3 * 16 + item % 3 * 5, item % 8, 0, 0, 0, 0);
			word(0xAA00 + item / 3 * 16 + item % 3 * 4 + 2, 0x8000);
		}
		// The ending sequence routine stores its text pointer (an empty text) at 0xC094.
		put(0x1735, 0x21, 0x00, 0xB0, 0x22, 0x94, 0xC0, 0xC9);
		// Entity loader (called at 0xA91): the list of screen 0xC065 + 1 of the entity data at
		// 0xC061 goes to slots 1.. (type at +0, position at +14/+12); the entity update at
		// 0x2694 shows slot 1 as sprite 6 of the table at 0xC700.
		put(0x0A91, 0xCD, 0x00, 0x3E);
		put(0x3E00, 0x2A, 0x61, 0xC0, 0x3A, 0x65, 0xC0, 0x3C, 0x87, 0x5F, 0x16, 0x00, 0x19, 0x7E, 0x23, 0x66, 0x6F, 0x7E, 0xB7, 0xC8, 0x47, 0x23,
				0xDD, 0x21, 0x20, 0xC3, 0x11, 0x20, 0x00, 0x7E, 0xDD, 0x77, 0x00, 0x23, 0x7E, 0xDD, 0x77, 0x0E, 0x23, 0x7E, 0xDD, 0x77, 0x0C,
				0x23, 0x23, 0xDD, 0x19, 0x10, 0xEC, 0xC9);
		put(ADDRESS_UPDATE_ENTITIES, 0xDD, 0x21, 0x20, 0xC3, 0xDD, 0x7E, 0x00, 0xB7, 0xC8, 0xDD, 0x7E, 0x0E, 0x32, 0x06, 0xC7, 0xDD, 0x7E, 0x0C,
				0x32, 0x8C, 0xC7, 0xAF, 0x32, 0x8D, 0xC7, 0x3E, 0xD0, 0x32, 0x07, 0xC7, 0xC9);
		// The sound update routine returns; the table of sounds it names ends with CP 0x85.
		put(ADDRESS_UPDATE_SOUND, 0xC9, 0x60, 0x98);
		put(0x9860, 0xFE, 0x85, 0, 0, 0, 0xD6, 0x81, 0xC9);
		// Liquids: the tile update code of level 0 loads tiles of bank 2.
		word(ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES, 0x3B00);
		put(0x3B00, 0x21, 0x00, 0x9A, 0x11, 0x00, 0x50, 0xCD, 0x93, 0x02, 0xC9);
		tiles(0x9A00, 7);
		// The riddle: the last level's entity code reads ten bytes at 0x3B40.
		word(ADDRESS_CODE_POINTERS_UPDATE_LEVEL_ENTITIES + 32, 0x3B10);
		put(0x3B10, 0x21, 0x40, 0x3B, 0x06, 0x0A, 0xC9);
		put(0x3B40, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		// The Janken match routine: the table (LD IX), the shared tiles, an opponent's tiles
		// through the table and Alex's name at 0x76A3. Every opponent has zero decisions.
		Arrays.fill(rom, 0x3B60, 0x3B80, 0);
		put(0x3B81, 0xDD, 0x21, 0xC0, 0x3B, 0x3E, 0x07, 0x32, 0xFF, 0xFF, 0x21, 0x00, 0x9C, 0x11, 0x00, 0x60, 0xCD, 0x93, 0x02,
				0xDD, 0x6E, 0x02, 0xDD, 0x66, 0x03, 0x11, 0x00, 0x68, 0xCD, 0x93, 0x02, 0x21, 0xA3, 0x76, 0x11, 0x08, 0x79, 0x01, 0x00, 0x08, 0xF7, 0xC9);
		tiles(0x1DC00, 8);
		for (int i = 0; i < 4; i++) {
			put(0x3BC0 + i * 16, 0, 0, 0x40 + i * 0x40, 0x9C, 0, 0, 0, 0, 0, 0, 0, 0, 0x60, 0x3B, 0, 0);
			tiles(0x1DC40 + i * 0x40, 9 + i);
		}
		put(0x177D, 0x21, 0x00, 0x80, 0x11, 0x02, 0x80, 0x00, 2, 1);
		put(0x178F, 0x21, 0x00, 0x80, 0x11, 0x02, 0x80, 0x00, 2, 1);
	}

	private void screen(int anchor, int tilesSource, int... nameTables) {
		// Room for 13 + 14n values while 15 + 12n are written, which fits only with at least one
		// name table; copyOf trims the array to k.
		int[] code = new int[10 + nameTables.length * 14 + 3];
		int k = 0;
		for (int value : new int[] {0x3E, 0x07, 0x32, 0xFF, 0xFF, 0x21, tilesSource & 0xFF, tilesSource >> 8, 0x11, 0x00}) {
			code[k++] = value;
		}
		code[k++] = 0x40;
		code[k++] = 0xCD;
		code[k++] = 0x93;
		code[k++] = 0x02;
		for (int nameTable : nameTables) {
			for (int value : new int[] {0x21, nameTable & 0xFF, nameTable >> 8, 0x11, 0x00, 0x78, 0x01, 0x40, 0x18, 0xCD, 0x93, 0x01}) {
				code[k++] = value;
			}
		}
		code[k++] = 0x21;
		// The code ends exactly at anchor, so its trailing 0x21 is followed by the word written at
		// anchor, which becomes its operand; the byte before the code gets 0xC9.
		put(anchor - k, Arrays.copyOf(code, k));
		word(anchor, 0x8000);
		rom[anchor - k - 1] = 0xC9;
	}

	private void tiles(int address, int value) {
		// Four planes of one raw run of 8 bytes each, as CompressedTiles reads them.
		for (int plane = 0; plane < 4; plane++) {
			// Each plane takes 10 bytes, so a set spans 40; the value fills all 8 bytes of each
			// plane.
			put(address + plane * 10, 0x88, value, value, value, value, value, value, value, value, 0);
		}
	}

	void put(int address, int... values) {
		// An address past the image throws ArrayIndexOutOfBoundsException from arraycopy; values
		// are copied without masking to a byte.
		System.arraycopy(values, 0, rom, address, values.length);
	}

	void word(int address, int value) {
		// Low byte first; value must be 0-0xFFFF, since value >> 8 is stored unmasked as the high
		// byte.
		put(address, value & 0xFF, value >> 8);
	}

	/**
	 * Forges the CRC in the last four bytes, opens the image in the program's window and returns
	 * the editor model, with the data parsed.
	 */
	public JalbeNixEditorModel load() {
		// CRC32 is affine over GF(2) in the input bits: crc(x) = L(x) ^ crc(0). basis[bit] holds L
		// of a single patch bit, so a patch x with L(x) = target ^ crc(0) gives the target CRC.
		long[] basis = new long[32];
		long zero = crc(0);
		for (int bit = 0; bit < 32; bit++) {
			basis[bit] = crc(1L << bit) ^ zero;
		}
		// Solves basis * x = target ^ zero over GF(2): the rows reduce to the unit vectors.
		long want = 2933500612L ^ zero, x = 0;
		long[] picks = new long[32];
		for (int bit = 0; bit < 32; bit++) {
			picks[bit] = 1L << bit;
		}
		// Gauss-Jordan elimination: after each pivot only basis[pivot] has that bit, and picks
		// records which patch bits were XORed into each row, so L(picks[p]) equals basis[p]
		// throughout. The search for a row with the pivot bit needs the 32 images to be
		// independent.
		for (int pivot = 0; pivot < 32; pivot++) {
			int found = pivot;
			while ((basis[found] >> pivot & 1) == 0) {
				found++;
			}
			long t = basis[found]; basis[found] = basis[pivot]; basis[pivot] = t;
			t = picks[found]; picks[found] = picks[pivot]; picks[pivot] = t;
			for (int i = 0; i < 32; i++) {
				if (i != pivot && (basis[i] >> pivot & 1) != 0) {
					basis[i] ^= basis[pivot];
					picks[i] ^= picks[pivot];
				}
			}
		}
		// basis is now the identity, so L(picks[bit]) = 1 << bit, and XORing the picks for the set
		// bits of want gives L(x) = want.
		for (int bit = 0; bit < 32; bit++) {
			if ((want >> bit & 1) != 0) {
				x ^= picks[bit];
			}
		}
		// Writes x into the last four bytes; the returned CRC is discarded.
		crc(x);
		try {
			// The program's own path: KiddEd.openROM, which creates the model and parses the data.
			File file = File.createTempFile("test", ".sms");
			file.deleteOnExit();
			byte[] bytes = new byte[SIZE];
			for (int i = 0; i < SIZE; i++) {
				bytes[i] = (byte) rom[i];
			}
			Files.write(file.toPath(), bytes);
			Field window = KiddEd.class.getDeclaredField("window");
			window.setAccessible(true);
			// The static window is built once through its private constructor and reused by later
			// loads.
			if (window.get(null) == null) {
				Constructor<KiddEd> constructor = KiddEd.class.getDeclaredConstructor();
				constructor.setAccessible(true);
				window.set(null, constructor.newInstance());
			}
			// Another test may have handed RomManager its own image: the window's ROM is the one loaded.
			Field roms = KiddEd.class.getDeclaredField("roms");
			roms.setAccessible(true);
			RomManager.StaticAccess.setRom((int[][]) roms.get(window.get(null)));
			// Edits of an earlier test would make openROM ask about unsaved changes.
			Field changeWatcher = KiddEd.class.getDeclaredField("changeWatcher");
			changeWatcher.setAccessible(true);
			((ChangeWatcher) changeWatcher.get(null)).reset();
			Method openROM = KiddEd.class.getDeclaredMethod("openROM", File.class, boolean.class, boolean.class);
			openROM.setAccessible(true);
			// openROM(file, false, true) reports whether the image loaded; false becomes an
			// exception.
			if (!(Boolean) openROM.invoke(window.get(null), file, false, true)) {
				throw new IllegalStateException("The image did not load.");
			}
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
		return (JalbeNixEditorModel) GameEditorModelManager.getGameEditorModel();
	}

	private long crc(long patch) {
		for (int i = 0; i < 4; i++) {
			// Patch bits 0-7 go to offset SIZE - 4, bits 24-31 to SIZE - 1.
			rom[SIZE - 4 + i] = (int) (patch >> (8 * i) & 0xFF);
		}
		CRC32 crc32 = new CRC32();
		// Each call hashes all 128 KB; one load makes 34 calls: crc(0), 32 for the basis and one
		// to write x.
		for (int value : rom) {
			crc32.update(value);
		}
		return crc32.getValue();
	}
}
