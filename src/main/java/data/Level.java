/*
 * Reads and edits one level in the ROM image through RomManager: a descriptor (bank, two layout
 * pointer tables, start and maximum screen numbers, scrollability flags, meta-tileset pointer),
 * 195-byte screen layouts, and per-screen entity lists reached through a separate pointer table.
 * Structural edits clear and rebuild the pointer tables with clearPointers and writePointers. When
 * the bank lacks free 0xFF space, they move the level with moveTo or its entity data with
 * moveEntityData, then retry. Layouts and entity placement are read by running game routines in a
 * Z80 emulator. getSAT fills the slot fields that the entity edit methods read, so it must run for
 * a screen first.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;
import editor.Z80Factory;
import editors.KiddEd;
import editors.TextProvider;
import jalbenix.JalbeNixAddresses;
import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;
import jalbenix.data.JalbeNixMetaTileset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import mastersystem.OutputListener;
import mastersystem.Z80;
import rom.RomManager;
import transactions.TransactionManager;
import util.set.IntHashSet;

/**
 * Each edit passes this object to TransactionManager.addTransactionObject with a tag that tells
 * what changed. The tags are -1 for a changed screen list, -3 for structural changes
 * (fireChangeOccurred also drops the valid-screen cache for these), -4 and -5 for code and shop
 * pointers, 0xC0 plus a slot for entity edits, and small non-negative values for layout offsets,
 * hidden tiles and entity counts.
 */
public class Level implements Changable
{
	/**
	 * Descriptor length in bytes: the accessors below read offsets 0 through 0x0B from
	 * getAddress(), and the last two bytes are the meta-tileset pointer word.
	 */
	public static final int SIZE_DESCRIPTOR = 12;
	/**
	 * Length of the first raw packet in an uncompressed screen layout. The header byte 0xFE is
	 * 0x80 | 126, and the remaining 192 - 126 = 66 layout bytes follow under the header 0x80 | 66
	 * = 0xC2.
	 */
	protected static final int MAX_RUN_LENGTH = 126;
	/**
	 * Same value as the castle row limit that convertToScrollability uses when castle breakables
	 * are enabled.
	 */
	public static final int CASTLE_MAX_HEIGHT = 6;

	/**
	 * Bytes that one uncompressed screen takes: header 0xFE, 126 bytes, header 0xC2, 66 bytes and
	 * the 0 terminator, so 1 + 126 + 1 + 66 + 1 = 195.
	 */
	private static final int SIZE_SCREEN = 195;

	/**
	 * Zero-based index into the per-level tables (descriptor pointers, entity data pointers, start
	 * positions, routine pointers); messages shown to the user print level + 1.
	 */
	protected final int level;

	/**
	 * Bonus level whose screens share this level's layout pointer table. When it is set, screen
	 * and entity lists are extended with its entries, and writePointers updates its descriptor so
	 * that it reads its screens through this table.
	 */
	private BonusLevel bonusLevel;

	/**
	 * Cache of which castle grid cells hold a screen, indexed [vertical][horizontal].
	 * getValidScreens rebuilds it lazily; updateValidScreens, writePointers and -3 changes drop
	 * it.
	 */
	private boolean[][] validScreens;
	/**
	 * Copy of the 30 emulated entity slots of 32 bytes each (960 bytes from address 49920), taken
	 * at the end of getSAT. Byte 0 of a slot is its type, and setEntityPosition treats type 1 as
	 * the player start.
	 */
	private final int[] entityData = new int[960];
	/**
	 * ROM address of the 4-byte record that each entity slot was loaded from, as recorded by
	 * getSAT. 0 means no source, and the entity edit methods then treat the slot as empty.
	 */
	private int[] entitySources;
	/**
	 * For each of the 64 sprite attribute entries, the byte offset (slot * 32) of the entity slot
	 * that wrote it; getEntityIndex divides this by 32.
	 */
	private int[] entityPointers;
	/**
	 * Slot of the first tentacle piece found by getSAT, or Integer.MIN_VALUE when there is none.
	 * The tentacle covers eight slots starting here.
	 */
	private int entityOctopusTentacle;
	/**
	 * Bank that holds the entity data. getSAT resets it to 0 and takes the first bank the loader
	 * switches in, falling back to 2.
	 */
	private int entitiesBank;

	/**
	 * True during moveTo. getSAT, isCompressed, isValid and relocateDataInRange check it so that
	 * they don't read half-moved data.
	 */
	private boolean moving;

	/**
	 * True during moveEntityData. It blocks getSAT, nested entity moves and moveTo.
	 */
	private boolean movingEntityData;
	/**
	 * Guards writePointers against being entered again through the relocation calls it makes
	 * itself.
	 */
	private boolean writingPointers;
	
	/**
	 * Listeners are notified newest first, because addChangeListener inserts at the head of the
	 * list.
	 */
	private final LinkedList<ChangeListener> listeners = new LinkedList<>();

	public Level(int level)
	{
		this.level = level;
	}

	/**
	 * Copies only the level index and the bonus level. The caches and the getSAT results start
	 * empty and are rebuilt on demand.
	 */
	protected Level(Level l)
	{
		this(l.level);

		bonusLevel = l.bonusLevel;
	}

	/**
	 * Builds the castle grid cache from the ROM tables. The layout pointer holds one row entry per
	 * vertical screen, and each entry leads to a row of screen pointers; a cell is valid when its
	 * entry is at least 0x8000.
	 */
	protected boolean[][] getValidScreens()
	{
		if (validScreens != null)
			return validScreens;

		int maxH = getMaxHorizontalScreenNumber() + 1;
		int maxV = getMaxVerticalScreenNumber() + 1;

		validScreens = new boolean[maxV][maxH];

		// The column loop stops before maxH - 1, so it covers getMaxHorizontalScreenNumber()
		// columns. convertToScrollability stores the castle column count itself in that field by
		// adding 1 at the end.
		for (int v = 0; v < maxV; ++v)
			for (int h = 0; h < maxH - 1; ++h)
			{
				int address = getLayoutPointer() + v * 0x2;
				// Row entries end where the second table at getLayoutPointer2() begins. Rows past
				// that point stay invalid, so column entries are never read as rows.
				if (address >= getLayoutPointer2())
					continue;

				address = READ_WORD(address);

				// A row entry outside the banked window 0x8000-0xBFFF marks a row that doesn't
				// exist, and all of its cells stay false.
				if (address < 0x8000 || address >= 0xC000)
					continue;

				if (READ_WORD(address + h * 0x2) >= 0x8000)
					validScreens[v][h] = true;
			}

		return validScreens;
	}

	/**
	 * Returns false for cells beyond the cached grid as well as for empty cells, so callers can
	 * probe past the last row or column.
	 */
	public boolean isValidScreen(int h, int v)
	{
		boolean[][] valid = getValidScreens();

		if (v >= valid.length || h >= valid[v].length || !valid[v][h])
			return false;

		return true;
	}

	/**
	 * Must be called after anything rewrites the pointer tables; otherwise isValidScreen keeps
	 * answering from the old grid.
	 */
	public void updateValidScreens()
	{
		validScreens = null;
	}

	/**
	 * Debug dump. It walks the row table at the layout pointer and prints each row's screen
	 * addresses, marking the screen at (h, v) with underscores. It then prints the flat list from
	 * getScreenAddresses in the same way.
	 */
	public void printPointers(int h, int v)
	{
		int address = getScreenAddress(h, v);
		int i = 0;

		while (true)
		{
			int pointer = READ_WORD(getLayoutPointer() + i * 0x2);
			if (pointer < 0x8000 || pointer >= 0xC000)
				break;

			int j = 0;

			while (true)
			{
				pointer += j * 0x2;
				int next = READ_WORD(pointer);
				if (next < 0x8000 || next >= 0xC000)
					break;

				System.out.print(Integer.toHexString(RESOLVE_ADDRESS(
					getLayoutPointer() + i * 0x2)).toUpperCase() +
					" -> " + Integer.toHexString(RESOLVE_ADDRESS(pointer)).toUpperCase() + " ->");

				for (int k = 0; true; ++k)
				{
					int screen = READ_WORD(pointer + k * 0x2);
					if (screen < 0x8000 || screen >= 0xC000)
						break;

					System.out.print(" ");
					if (screen == address)
						System.out.print("_");
					System.out.print(Integer.toHexString(RESOLVE_ADDRESS(screen)).toUpperCase());
					if (screen == address)
						System.out.print("_");
				}

				System.out.println();

				++j;
			}

			++i;
		}

		System.out.println();

		for (int screen : getScreenAddresses())
		{
			System.out.print(" ");
			if (screen == address)
				System.out.print("_");
			System.out.print(Integer.toHexString(RESOLVE_ADDRESS(screen)));
			if (screen == address)
				System.out.print("_");
		}

		System.out.println();
	}

	/**
	 * Debug hex dump of the level's bank. It starts at the lowest of the meta-tileset, first
	 * screen and layout table addresses, and labels the layout table, the entity pointer table,
	 * the meta-tileset and each screen start as it reaches them.
	 */
	public void printLevelData()
	{
		IntHashSet addresses = new IntHashSet();
		int maxAddress = 0;
		int minAddress = 0x10000;

		for (int address : getScreenAddresses())
		{
			if (address > maxAddress)
				maxAddress = address;
			if (address < minAddress)
				minAddress = address;
			addresses.add(address);
		}

		// ended: a line break was just printed; the other flags are set once their section has been printed
		boolean ended = true;
		boolean blockSets = !JalbeNixDataModel.hasMetaTilesetsPerLevel();
		boolean layoutPointers = false;
		boolean entityPointers = !isEntitiesLevelBank();
		int sc = 0;
		int cp = -1;

		// The loop stops at the end of the 16 KB window, where (c + 1) & 0x3FFF wraps to 0. It
		// also stops once the last screen's 195 bytes are printed and every section has been
		// reached.
		for (int c = Math.min(blockSets ? 0x10000 : getMetaTilesetPointer(),
			Math.min(minAddress, getLayoutPointer()));
			((c + 1) & 0x3FFF) > (c & 0x3FFF) &&
			(!ended || c < maxAddress + SIZE_SCREEN || !layoutPointers || !blockSets || !entityPointers); ++c)
		{
			if (c == getLayoutPointer())
			{
				int i = 0;

				if (!ended)
				{
					System.out.println();
					System.out.println();
				}

				System.out.println(Integer.toHexString(c) + ":");

				// Prints table words until one leaves the banked window or the entity pointer
				// table begins, advancing c past the table.
				for (int pointer; (pointer = READ_WORD(c)) >= 0x8000 &&
					pointer < 0xC000 && c != getEntityDataAddress(); c += 2)
				{
					System.out.print(" " + Integer.toHexString(pointer));

					if (++i >= 8)
					{
						i = 0;
						System.out.println();
					}
				}

				System.out.println();
				System.out.println();

				ended = true;
				layoutPointers = true;
				sc = 0;
			}

			if (isEntitiesLevelBank() && c == getEntityDataAddress())
			{
				int i = 0;

				if (!ended)
				{
					System.out.println();
					System.out.println();
				}

				System.out.println(Integer.toHexString(c) + " Entities:");

				for (int s = getEntityScreenAddresses().length, k = 0; k < s; ++k, c += 2)
				{
					System.out.print(" " + Integer.toHexString(READ_WORD(c)));

					if (++i >= 8)
					{
						i = 0;
						System.out.println();
					}
				}

				System.out.println();
				System.out.println();

				ended = true;
				entityPointers = true;
				sc = 0;
			}

			if (JalbeNixDataModel.hasMetaTilesetsPerLevel() && c == getMetaTilesetPointer())
			{
				if (!ended)
				{
					System.out.println();
					System.out.println();
				}

				System.out.println(Integer.toHexString(c) + " Metatileset:");

				sc = 0;
				// Counts down the bytes left in the section so that a blank line separates it from
				// the next one: 2560 for the meta-tileset and 195 for a screen.
				cp = 2560;
				blockSets = true;
			}
			else if (addresses.contains(c))
			{
				if (!ended)
				{
					System.out.println();
					System.out.println();
				}

				System.out.println(Integer.toHexString(c) + ":");

				sc = 0;
				cp = SIZE_SCREEN;
			}

			ended = false;

			System.out.print(" ");
			System.out.print(String.format("%02X", READ_BYTE(c)));

			if (--cp == 0)
			{
				System.out.println();
				System.out.println();
				ended = true;
				sc = 0;
			}

			// Wraps the hex output every 16 bytes.
			if (++sc >= 16)
			{
				sc = 0;
				System.out.println();
			}
		}

		System.out.println();
	}

	/**
	 * Debug print of one screen's entity list. It walks the headers the way calcEntityScreenSize
	 * does (5-byte, 2-byte and length-prefixed records), then prints the 4-byte entries counted by
	 * the final byte, and then the entity pointer table with this screen marked.
	 */
	public void printEntityData(int h, int v)
	{
		int addr = resolveEntityScreenAddress(h, v);
		int c = addr;
		int b = RomManager.StaticAccess.readByte(c);

		String data = "$" + Integer.toHexString(resolveEntityScreenAddressPointer(h, v)).toUpperCase() +
			" -> $" + Integer.toHexString(c).toUpperCase() + ": $" + Integer.toHexString(b).toUpperCase();

		while ((b & 0x80) != 0)
		{
			// Bit 0 or bit 2 marks a 5-byte record and bit 1 a 2-byte record; any other header is
			// followed by its own length byte.
			if ((b & 0x5) != 0)
			{
				for (int i = 0; i < 4; ++i)
					data += " $" + Integer.toHexString(RomManager.StaticAccess.readByte(c + 1 + i)).toUpperCase();

				b = RomManager.StaticAccess.readByte(c += 5);
				data += "\t$" + Integer.toHexString(b).toUpperCase();
			}
			else if ((b & 0x2) != 0)
			{
				data += " $" + Integer.toHexString(RomManager.StaticAccess.readByte(c + 1));
				b = RomManager.StaticAccess.readByte(c += 2);
				data += "\t$" + Integer.toHexString(b).toUpperCase();
			}
			else
			{
				b = RomManager.StaticAccess.readByte(++c);
				++c;
				data += " $" + Integer.toHexString(b).toUpperCase();

				for (int i = 0; i < b; ++i)
					data += " $" + Integer.toHexString(RomManager.StaticAccess.readByte(c + i)).toUpperCase();

				b = RomManager.StaticAccess.readByte(c += b);
				data += "\t$" + Integer.toHexString(b).toUpperCase();
			}
		}

		for (int i = 0; i < b; ++i)
			for (int j = 0; j < 4; ++j)
				data += " $" + Integer.toHexString(RomManager.StaticAccess.readByte(c + 1 + i * 4 + j)).toUpperCase();

		System.out.println(data);

		final int[] addresses = getEntityScreenAddresses();
		System.out.print(addresses.length);
		for (int i = 0; i < addresses.length; ++i)
		{
			System.out.print(" ");
			if (addresses[i] == addr)
				System.out.print("_");
			System.out.print(Integer.toHexString(addresses[i]));
			if (addresses[i] == addr)
				System.out.print("_");
		}

		System.out.println();
	}

	/**
	 * Checks whether the level may be converted to the scrollability value 'to'. Castle (128) is
	 * refused for levels with a bonus level, for level index 16 and for levels with flag 4. 129
	 * and 40 need more than two screens and 72 needs 5 to 20 screens. 8, 4 and 1 are always
	 * allowed, and any other value is refused.
	 */
	public boolean canConvertToScrollability(int to)
	{
		if (bonusLevel != null && to == 128)
			return false;
		if (level == 16 && to == 128)
			return false;

		if (to == 128)
		{
			if ((getScrollability() & 4) == 0)
				return true;
			return false;
		}
		else if (to == 129)
		{
			if (calcScreenCount() > 2)
				return true;
			return false;
		}
		else if (to == 72)
		{
			// For 72, calcScreenCount is the row length plus four extra screens, so a level needs
			// at least five screens. The upper bound is 5 * 4 = 20.
			if (calcScreenCount() > 4 && calcScreenCount() <= 5 * 4)
				return true;
			return false;
		}
		else if (to == 40)
		{
			if (calcScreenCount() > 2)
				return true;
			return false;
		}
		else if (to == 8)
			return true;
		else if (to == 4)
			return true;
		else if (to == 1)
			return true;

		return false;
	}

	/**
	 * Writes fixed byte sequences into four ROM ranges and then chains to applyRespawnHacks. The
	 * bytes don't depend on level data, so every level shares the result. convertToScrollability
	 * and removeScreen call this on each change.
	 */
	public static void applyScrollabilityHacks()
	{
		// Patch only if none of the affected ranges has been modified yet
		if (RomManager.StaticAccess.isChanged(0x661B, 0x6621) || RomManager.StaticAccess.isChanged(0x6648, 0x6650)
			|| RomManager.StaticAccess.isChanged(0x6665, 0x6667) || RomManager.StaticAccess.isChanged(0x669B, 0x66D6))
			return;

		{
			final int start = 0x661B;

			RomManager.StaticAccess.writeByte(start, 0x3A);
			RomManager.StaticAccess.writeByte(start + 1, 0x80);
			RomManager.StaticAccess.writeByte(start + 2, 0xC0);
			RomManager.StaticAccess.writeByte(start + 3, 0xCB);
			RomManager.StaticAccess.writeByte(start + 4, 0x47);
			RomManager.StaticAccess.writeByte(start + 5, 0x28);
		}

		{
			final int start = 0x6648;

			RomManager.StaticAccess.writeByte(start, 0xCB);
			RomManager.StaticAccess.writeByte(start + 1, 0x57);
			RomManager.StaticAccess.writeByte(start + 2, 0x0);
			RomManager.StaticAccess.writeByte(start + 3, 0x0);
			RomManager.StaticAccess.writeByte(start + 4, 0x3A);
			RomManager.StaticAccess.writeByte(start + 5, 0xB6);
			RomManager.StaticAccess.writeByte(start + 6, 0xC0);
			RomManager.StaticAccess.writeByte(start + 7, 0x20);
		}

		{
			final int start = 0x6665;

			RomManager.StaticAccess.writeByte(start, 0x0);
			RomManager.StaticAccess.writeByte(start + 1, 0x0);
		}

		{
			final int start = 0x669B;

			RomManager.StaticAccess.writeByte(start, 0x21);
			RomManager.StaticAccess.writeByte(start + 1, 0x8D);
			RomManager.StaticAccess.writeByte(start + 2, 0xC0);
			RomManager.StaticAccess.writeByte(start + 3, 0x38);
			RomManager.StaticAccess.writeByte(start + 4, 0x33);
			RomManager.StaticAccess.writeByte(start + 5, 0x07);
			RomManager.StaticAccess.writeByte(start + 6, 0x3A);
			RomManager.StaticAccess.writeByte(start + 7, 0xA0);
			RomManager.StaticAccess.writeByte(start + 8, 0xC0);
			RomManager.StaticAccess.writeByte(start + 9, 0x3C);
			RomManager.StaticAccess.writeByte(start + 10, 0x5F);
			RomManager.StaticAccess.writeByte(start + 11, 0x38);
			RomManager.StaticAccess.writeByte(start + 12, 0x3);
			RomManager.StaticAccess.writeByte(start + 13, 0xAF);
			RomManager.StaticAccess.writeByte(start + 14, 0x18);
			RomManager.StaticAccess.writeByte(start + 15, 0x07);
			RomManager.StaticAccess.writeByte(start + 16, 0x3A);
			RomManager.StaticAccess.writeByte(start + 17, 0xB6);
			RomManager.StaticAccess.writeByte(start + 18, 0xC0);
			RomManager.StaticAccess.writeByte(start + 19, 0x0F);
			RomManager.StaticAccess.writeByte(start + 20, 0x0F);
			RomManager.StaticAccess.writeByte(start + 21, 0xE6);
			RomManager.StaticAccess.writeByte(start + 22, 0x3F);
			RomManager.StaticAccess.writeByte(start + 23, 0x32);
			RomManager.StaticAccess.writeByte(start + 24, 0xB6);
			RomManager.StaticAccess.writeByte(start + 25, 0xC0);
			RomManager.StaticAccess.writeByte(start + 26, 0x83);
			RomManager.StaticAccess.writeByte(start + 27, 0x77);
			RomManager.StaticAccess.writeByte(start + 28, 0x3A);
			RomManager.StaticAccess.writeByte(start + 29, 0xB0);
			RomManager.StaticAccess.writeByte(start + 30, 0xC0);
			RomManager.StaticAccess.writeByte(start + 31, 0x32);
			RomManager.StaticAccess.writeByte(start + 32, 0x91);
			RomManager.StaticAccess.writeByte(start + 33, 0xC0);
			RomManager.StaticAccess.writeByte(start + 34, 0x00);
			RomManager.StaticAccess.writeByte(start + 35, 0x00);
			RomManager.StaticAccess.writeByte(start + 36, 0x00);
			RomManager.StaticAccess.writeByte(start + 37, 0x00);
			RomManager.StaticAccess.writeByte(start + 38, 0x00);
			RomManager.StaticAccess.writeByte(start + 39, 0x00);
			RomManager.StaticAccess.writeByte(start + 40, 0xCB);
			RomManager.StaticAccess.writeByte(start + 41, 0xFE);
			RomManager.StaticAccess.writeByte(start + 42, 0x3E);
			RomManager.StaticAccess.writeByte(start + 43, 0x10);
			RomManager.StaticAccess.writeByte(start + 44, 0x32);
			RomManager.StaticAccess.writeByte(start + 45, 0xA6);
			RomManager.StaticAccess.writeByte(start + 46, 0xC0);
			RomManager.StaticAccess.writeByte(start + 47, 0xCD);
			RomManager.StaticAccess.writeByte(start + 48, 0x73);
			RomManager.StaticAccess.writeByte(start + 49, 0x6A);
			RomManager.StaticAccess.writeByte(start + 50, 0x3E);
			RomManager.StaticAccess.writeByte(start + 51, 0x82);
			RomManager.StaticAccess.writeByte(start + 52, 0x32);
			RomManager.StaticAccess.writeByte(start + 53, 0xFF);
			RomManager.StaticAccess.writeByte(start + 54, 0xFF);
			RomManager.StaticAccess.writeByte(start + 55, 0xC9);
			RomManager.StaticAccess.writeByte(start + 56, 0x34);
			RomManager.StaticAccess.writeByte(start + 57, 0x18);
			RomManager.StaticAccess.writeByte(start + 58, 0xED);
		}
		// Reached only after the guard above has passed. setLayout and setMetaTile call
		// applyRespawnHacks directly, so it can also run without this patch.
		applyRespawnHacks();
	}

	/**
	 * The same guarded pattern for two more ranges. The single byte at 0x6D11 lies outside both
	 * guarded ranges and is written on every call that passes the guard.
	 */
	private static void applyRespawnHacks()
	{
		// Patch only if none of the affected ranges has been modified yet
		if (RomManager.StaticAccess.isChanged(0x6C88, 0x6C92) || RomManager.StaticAccess.isChanged(0x6CBD, 0x6CD1))
			return;

		RomManager.StaticAccess.writeByte(0x6D11, 0xA8);

		{
			final int start = 0x6C88;

			RomManager.StaticAccess.writeByte(start, 0xCB);
			RomManager.StaticAccess.writeByte(start + 1, 0x57);
			RomManager.StaticAccess.writeByte(start + 2, 0xC2);
			RomManager.StaticAccess.writeByte(start + 3, 0x26);
			RomManager.StaticAccess.writeByte(start + 4, 0x6D);
			RomManager.StaticAccess.writeByte(start + 5, 0x0);
			RomManager.StaticAccess.writeByte(start + 6, 0x0);
			RomManager.StaticAccess.writeByte(start + 7, 0x0);
			RomManager.StaticAccess.writeByte(start + 8, 0xFE);
			RomManager.StaticAccess.writeByte(start + 9, 0x80);
			RomManager.StaticAccess.writeByte(start + 10, 0xC2);
		}

		{
			final int start = 0x6CBD;

			RomManager.StaticAccess.writeByte(start, 0x3A);
			RomManager.StaticAccess.writeByte(start + 1, 0x80);
			RomManager.StaticAccess.writeByte(start + 2, 0xC0);
			RomManager.StaticAccess.writeByte(start + 3, 0xE6);
			RomManager.StaticAccess.writeByte(start + 4, 0x60);
			RomManager.StaticAccess.writeByte(start + 5, 0xC2);
			RomManager.StaticAccess.writeByte(start + 6, 0xD4);
			RomManager.StaticAccess.writeByte(start + 7, 0x6C);
			RomManager.StaticAccess.writeByte(start + 8, 0x3A);
			RomManager.StaticAccess.writeByte(start + 9, 0x23);
			RomManager.StaticAccess.writeByte(start + 10, 0xC0);
			RomManager.StaticAccess.writeByte(start + 11, 0x21);
			RomManager.StaticAccess.writeByte(start + 12, 0x1E);
			RomManager.StaticAccess.writeByte(start + 13, 0x0E);
			RomManager.StaticAccess.writeByte(start + 14, 0x4F);
			RomManager.StaticAccess.writeByte(start + 15, 0x06);
			RomManager.StaticAccess.writeByte(start + 16, 0x00);
			RomManager.StaticAccess.writeByte(start + 17, 0x09);
			RomManager.StaticAccess.writeByte(start + 18, 0x7E);
			RomManager.StaticAccess.writeByte(start + 19, 0xB7);
			RomManager.StaticAccess.writeByte(start + 20, 0xC2);
			RomManager.StaticAccess.writeByte(start + 21, 0x26);
			RomManager.StaticAccess.writeByte(start + 22, 0x6D);
		}
	}

	/**
	 * Unguarded: writes one byte each time a layout or a meta-tile is edited.
	 */
	private static void applyFallIntoWaterHack()
	{
		RomManager.StaticAccess.writeByte(0x3900, 0xC3);
	}

	/**
	 * Public entry point. The flag tells the private overload whether the level has already been
	 * relocated, so the second pass never relocates again.
	 */
	public void convertToScrollability(int to, int h, int v)
	{
		convertToScrollability(to, h, v, false);
	}
    
    

    /**
     * Converts the level in place, in this order: reserves space (relocating once if needed),
     * wipes the old pointer tables, reorders or remaps screens and entity screens for the new
     * shape, writes the new descriptor dimensions and tables, points the per-level routine tables
     * at routines chosen for the new flags, and validates the result, throwing if it is invalid.
     * The two counts matter only for castle targets and, for 129, as the column height; other
     * targets derive their dimensions from the screen count.
     */
    private void convertToScrollability(int scrollability, int horizontalScreenCount, int verticalScreenCount, boolean relocated) {
        if (!canConvertToScrollability(scrollability)) {
            return;
        }

        int[] screenAddresses = getScreenAddresses();
        int[] bonusScreenAddresses = ((bonusLevel == null) ? null : bonusLevel.getScreenAddresses());
        int[][] newScreenLayout = null;
        int[][][] entityScreenAssignment = null;

        
        // Tag -3 marks a structural change, so a later change event for it also drops the
        // valid-screen cache in fireChangeOccurred.
        TransactionManager.getInstance().addTransactionObject(this, -3);
        if (bonusLevel != null) {
            TransactionManager.getInstance().addTransactionObject(bonusLevel, -3);
        }
        
        // castle layouts are limited in size, excess screens are moved to the other axis
        if (scrollability == 128) {
            final int MAX_SCREEN_COUNT_VERTICAL = (JalbeNixDataModel.isCastleBreakablesDisabled() ? 16 : 6);
            final int MAX_SCREEN_COUNT_HORIZONTAL = (JalbeNixDataModel.isCastleBreakablesDisabled() ? 16 : 8);

            // Example with breakables enabled: v = 9 and h = 3 become h = min(8, 3 + 3) = 6 and v
            // = 6. The second check then has nothing left to clamp.
            if (verticalScreenCount > MAX_SCREEN_COUNT_VERTICAL) {
                horizontalScreenCount = Math.min(MAX_SCREEN_COUNT_HORIZONTAL, horizontalScreenCount + (verticalScreenCount - MAX_SCREEN_COUNT_VERTICAL));
                verticalScreenCount = MAX_SCREEN_COUNT_VERTICAL;
            }
            if (horizontalScreenCount > MAX_SCREEN_COUNT_HORIZONTAL) {
                verticalScreenCount = Math.min(MAX_SCREEN_COUNT_VERTICAL, verticalScreenCount + (horizontalScreenCount - MAX_SCREEN_COUNT_HORIZONTAL));
                horizontalScreenCount = MAX_SCREEN_COUNT_HORIZONTAL;
            }
        }
        
        // relocate the level first if the new layout does not fit into the free space
        if (!relocated) {
            // 'required' estimates the extra bytes the bank must hold. For castles this is the
            // grid pointers plus a fresh copy of all entity lists, since
            // mapEntityScreensToCastleLayout writes them anew. For every target it adds the growth
            // of the layout pointer table and 195 for each screen that the bigger table would
            // cover and writePointers would then move.
            int required = 0;
            
            if (scrollability == 128) {
                int required2 = (verticalScreenCount + horizontalScreenCount * verticalScreenCount) * 2;
                for (int address : getEntityScreenAddresses()) {
                    required2 += getEntityScreenData(address).length;
                }
                
                required += required2;
            }
            
            int newScreenPointersSize = calcPointersSize(scrollability, horizontalScreenCount, verticalScreenCount, null);
            required += (newScreenPointersSize - calcPointersSize());

            
            for (int address : screenAddresses) {
                if (address >= getLayoutPointer() && address < getLayoutPointer() + newScreenPointersSize) {
                    required += 195;
                }
            }
            
            // If no single block of that size is free in the bank, the level is moved with
            // 'required' extra bytes and the conversion starts over with relocated = true.
            if (required > 0 && KiddEd.findFreeBlock(required, getBank()) < 0) {
                relocate(required);
                convertToScrollability(scrollability, horizontalScreenCount, verticalScreenCount, true);
                return;
            }
        }
        

        // Fills the valid-screen cache from the current tables before clearPointers wipes them.
        // The castle branch below reads the old grid through isValidScreen.
        getValidScreens();

        applyScrollabilityHacks();

        // screenAddresses was captured above because this overwrites every slot read by
        // getScreenAddresses with 0xFFFF.
        clearPointers();

        // Entity screens are reversed exactly when one of the old and new values is 4 (left
        // scrolling). This matches the reversal of screenAddresses further down.
        boolean invertedChange = ((scrollability == 4) ^ (getScrollability() == 4));
        if (invertedChange) {
            invertEntityScreens();
        }
        
        // Leaving castle mode drops the prefix entries of the castle entity table.
        if (getScrollability() == 128 && scrollability != 128) {
            removeUnusedCastleLayoutEntities();
        }
        
        
        if (scrollability == 128) {
            // A castle source already has calcEntityDataIndex(1, 0) prefix entries before its
            // screens. Both this offset and the screen count must be taken from the old
            // descriptor, before the setMax calls below change it.
            int entityOffset = ((getScrollability() == 128) ? calcEntityDataIndex(1, 0) : 0);
            int requiredScreenPointers = calcScreenCount() + entityOffset;
            int oldHorizontalLength = getMaxHorizontalScreenNumber() + 1;

            setMaxHorizontalScreenNumber(horizontalScreenCount - 1);
            setMaxVerticalScreenNumber(verticalScreenCount - 1);
            newScreenLayout = new int[verticalScreenCount][horizontalScreenCount];
            for (int i = 0; i < newScreenLayout.length; i++) {
                Arrays.fill(newScreenLayout[i], -1);
            }

            // counter gives each cell of the new grid the index of an old screen in
            // getScreenPointers order, which is also the entity screen order; cells left at -1
            // stay empty. getScrollability() still returns the old value at this point.
            int counter = 0;
            if (getScrollability() == 128) {
                for (int y = 0; y < verticalScreenCount; y++) {
                    for (int x = 0; x < horizontalScreenCount; x++) {
                        if (isValidScreen(x, y)) {
                            newScreenLayout[y][x] = counter++;
                        }
                    }
                }
            } else if (getScrollability() == 129) {
                for (int y = 0; y < verticalScreenCount; y++) {
                    newScreenLayout[y][0] = counter++;
                }
                for (int x = 1; x < horizontalScreenCount; x++) {
                    newScreenLayout[verticalScreenCount - 1][x] = counter++;
                }

                setStartVerticalScreenNumber(getStartVerticalScreenNumber() - 1);
            } else if (getScrollability() == 72) {
                // The old row is spread over separatorY rows, filled column by column. The four
                // extra screens go into the next row at evenly spaced columns; for example, h = 8
                // gives a step of 7 / 4 + 1 = 2 and columns 0, 2, 4 and 6.
                final int separatorY = Math.max(1, oldHorizontalLength / horizontalScreenCount);
                
                for (int x = 0; x < horizontalScreenCount; x++) {
                    for (int y = 0; y < separatorY; y++) {
                        newScreenLayout[y][x] = counter++;
                    }
                }

                if (separatorY < newScreenLayout.length) {
                    for (int x = 0; x < horizontalScreenCount; x += ((horizontalScreenCount - 1) / 4) + 1) {
                        newScreenLayout[separatorY][x] = counter++;
                    }
                }
            } else if (getScrollability() == 40) {
                // Old 40 levels: the main row fills row 0, and row 1 takes up to min(v, h) of the
                // following screens.
                for (int x = 0; x < horizontalScreenCount; x++) {
                    newScreenLayout[0][x] = counter++;
                }
                for (int x = 0; x < (2 + (verticalScreenCount - 2)) && x < horizontalScreenCount; x++) {
                    newScreenLayout[1][x] = counter++;
                }
            } else if (getScrollability() == 1) {
                // Old vertical levels fill the grid column by column. The counter check keeps the
                // indexes within the old screen count.
                for (int x = 0; x < horizontalScreenCount && counter < screenAddresses.length; x++) {
                    for (int y = 0; y < verticalScreenCount && counter < screenAddresses.length; y++) {
                        newScreenLayout[y][x] = counter++;
                    }
                }
            } else {
                for (int y = 0; y < verticalScreenCount && counter < screenAddresses.length; y++) {
                    for (int x = 0; x < horizontalScreenCount && counter < screenAddresses.length; x++) {
                        newScreenLayout[y][x] = counter++;
                    }
                }
            }

            // Entity data is read now, while the old entity table still exists, and is written
            // back by mapEntityScreensToCastleLayout after the layout has been rewritten.
            entityScreenAssignment = new int[verticalScreenCount][horizontalScreenCount][];
            for (int y = 0; y < entityScreenAssignment.length; y++) {
                for (int x = 0; x < entityScreenAssignment[y].length; x++) {
                    if (newScreenLayout[y][x] >= 0) {
                        entityScreenAssignment[y][x] = getEntityScreenData(resolveEntityScreenAddress(newScreenLayout[y][x] + entityOffset));
                    }
                }
            }
            
            
            // Frees the old entity lists and their pointer entries with 0xFF so that the remapped
            // copy can reuse the space.
            for (int i = 0; i < requiredScreenPointers; i++) {
                int address = resolveEntityScreenAddress(i);
                int size = calcEntityScreenSize(address);
                
                if (size > 0) {
                    RomManager.StaticAccess.fill(address, address + size, 255);
                }
            }
            RomManager.StaticAccess.fill(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + requiredScreenPointers * 2, 255);
            
            
            // Castle descriptors store counts rather than maximum indexes: max horizontal becomes
            // h, and max vertical becomes v unless v is 1, in which case it stays 0.
            if (getMaxVerticalScreenNumber() > 0) {
                setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() + 1);
            }
            setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() + 1);
        } else if (scrollability == 129){
            if (verticalScreenCount > screenAddresses.length) {
                verticalScreenCount = screenAddresses.length;
            }
            setStartVerticalScreenNumber(1);
            setMaxVerticalScreenNumber(verticalScreenCount - 1);
            setMaxHorizontalScreenNumber(screenAddresses.length - verticalScreenCount);
        } else if (scrollability == 72) {
            setMaxVerticalScreenNumber(1);
            setMaxHorizontalScreenNumber(screenAddresses.length - 5);
            setStartVerticalScreenNumber(0);            
        } else if (scrollability == 40) {
            setMaxVerticalScreenNumber(1);
            setMaxHorizontalScreenNumber(screenAddresses.length - 3);
            setStartVerticalScreenNumber(0);
        } else if (scrollability == 8) {
            setMaxVerticalScreenNumber(0);
            setMaxHorizontalScreenNumber(screenAddresses.length - 1);
            setStartVerticalScreenNumber(0);
        } else if (scrollability == 4) {
            setMaxVerticalScreenNumber(0);
            setMaxHorizontalScreenNumber(255);
            setStartVerticalScreenNumber(0);
        } else if (scrollability == 1) {
            setMaxVerticalScreenNumber(screenAddresses.length - 1);
            setMaxHorizontalScreenNumber(0);
            setStartVerticalScreenNumber(0);
        }

        // Reverses the screen order for a change to or from left scrolling and mirrors the 1-based
        // start column: with 5 screens and start column 2, the new start is 5 - 2 + 1 = 4.
        if ((scrollability == 4) ^ (getScrollability() == 4)) {
            setStartHorizontalScreenNumber(screenAddresses.length - getStartHorizontalScreenNumber() + 1);

            for (int i = 0; i < (screenAddresses.length - 1 - i); i++) {
                int tmp = screenAddresses[i];
                screenAddresses[i] = screenAddresses[(screenAddresses.length - 1 - i)];
                screenAddresses[(screenAddresses.length - 1 - i)] = tmp;
            }
        }

        // A level that is one screen wide loses flag 8.
        if (getMaxHorizontalScreenNumber() == 0) {
            scrollability &= ~8;
        }

        setScrollability(scrollability);

        // Bonus screens are appended after the main ones, because writePointers takes the last
        // bonusLevel.calcScreenCount() entries as the bonus level's.
        if (bonusScreenAddresses != null) {
            int[] tmp = new int[screenAddresses.length + bonusScreenAddresses.length];
            System.arraycopy(screenAddresses, 0, tmp, 0, screenAddresses.length);
            for (int i = 0; i < bonusScreenAddresses.length; i++) {
                tmp[screenAddresses.length + i] = bonusScreenAddresses[i];
            }
            screenAddresses = tmp;
        }
        writePointers(screenAddresses, newScreenLayout);
        
        // Acts only for castle targets (see canSetStartScreen). revalidate is false because the
        // entity screens are remapped just below.
        setStartScreen(getStartHorizontalScreenNumber() - 1, getStartVerticalScreenNumber(), false);
        
        
        if (entityScreenAssignment != null) {
            mapEntityScreensToCastleLayout(entityScreenAssignment);
        }

        // Points the per-level routine tables at the routines that match the new flags, and stores
        // bit 6 as a 0 or 1 fall-into-water flag.
        RomManager.StaticAccess.writeWord(JalbeNixAddresses.ADDRESS_LEVEL_UPDATE_ENTITY_ALEX + level * 2, getScrollabilityLevelUpdateEntityAlexAddress(scrollability));
        RomManager.StaticAccess.writeWord(JalbeNixAddresses.ADDRESS_UPDATE_SCROLL_FLAGS + level * 2, getScrollabilityUpdateScrollFlagsAddress(scrollability));
        RomManager.StaticAccess.writeWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_ENTITIES + level * 2, getScrollabilityUpdateLevelEntitiesAddress(scrollability));
        RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_FALL_INTO_WATER_FLAG + level, (scrollability & 0x40) >> 6);

        if (!isValid()) {
            throw new IllegalStateException("Level became invalid by converting its scrollability.");
        }
    }
    
    /**
     * Chooses by precedence: flag 1 first, then exactly 4, then flag 0x40, then exactly 128, else
     * the default. For example, 129 has flag 1 and gets 16220, not the castle value.
     */
    private static int getScrollabilityLevelUpdateEntityAlexAddress(int scrollability) {
        if ((scrollability & 1) != 0) {
            return 16220;
        }

        if (scrollability == 4) {
            return 16237;
        }

        if ((scrollability & 0x40) != 0) {
            return 16337;
        }

        if (scrollability == 128) {
            return 16421;
        }

        return 16245;
    }

    /**
     * Precedence: flag 0x20, then flag 0x40, then exactly 128, else the default. For example, 72
     * (0x48) gets 25913.
     */
    private static int getScrollabilityUpdateScrollFlagsAddress(int scrollability) {
        if ((scrollability & 0x20) != 0) {
            return 25979;
        }

        if ((scrollability & 0x40) != 0) {
            return 25913;
        }

        if (scrollability == 128) {
            return 25725;
        }

        return 25698;
    }
    
    /**
     * Castle gets its own routine. Every other value gets 28488 (0x6F48), the value that
     * calcEntityIndex, removeEntityScreen and swapEntityScreens test for.
     */
    private static int getScrollabilityUpdateLevelEntitiesAddress(int scrollability) {
        if (scrollability == 128) {
            return 28804;
        }
        
        return 28488;
    }
    
    
    /**
     * A screen may be removed when it lies inside the grid, the level isn't a castle, the screen
     * is in row 0 for levels with flag 0x20 or 0x40, and it isn't the start screen. 129 levels
     * additionally need the screen to be in the left column above the bottom row, or max
     * horizontal to exceed 1. All other levels need more than two screens.
     */
    public boolean canRemoveScreen(int x, int y) {
        if (x > getMaxHorizontalScreenNumber() || y > getMaxVerticalScreenNumber()) {
            return false;
        }
        
        if (getScrollability() == 128) {
            return false;
        }
        
        if ((getScrollability() & 0x60) != 0 && y != 0) {
            return false;
        }
        
        if (isStartScreen(x, y)) {
            return false;
        }
        
        if (getScrollability() == 129) {
            return ((x == 0 && y < getMaxVerticalScreenNumber()) || (getMaxHorizontalScreenNumber() > 1));
        }
        
        return (calcScreenCount() > 2);
    }
    
    /**
     * Removes the screen at (x, y) from the screen list and frees its layout if nothing else uses
     * it. It also removes the screen's entity screen, shrinks the descriptor dimension that held
     * it and rewrites the pointer table. Finally it frees the bytes that the shorter table no
     * longer covers.
     */
    public boolean removeScreen(int x, int y) {
        if (!canRemoveScreen(x, y)) {
            return false;
        }
        
        
        int[] addresses = getScreenAddresses();
        
        if (bonusLevel != null) {
            int[] tmp = bonusLevel.getScreenAddresses();
            int[] tmp2 = new int[addresses.length + tmp.length];
            System.arraycopy(addresses, 0, tmp2, 0, addresses.length);
            for (int i = 0; i < tmp.length; i++) {
                tmp2[addresses.length + i] = tmp[i];
            }
            addresses = tmp2;
        }
        
        
        final int address = getScreenAddress(x, y);
        final int screenReferences = countScreenReferences(address);
        
        int[] tmp = new int[addresses.length - 1];
        int t = 0;
        boolean isRemoved = false;
        
        for (int i = 0; i < addresses.length; i++) {
            // When the address is shared, only the entry at index x + y is removed. A second
            // matching entry makes the method return false before anything has been written.
            if (address == addresses[i] && (screenReferences == 1 || i == x + y)) {
                if (isRemoved) {
                    return false;
                }
                
                isRemoved = true;
            } else {
                tmp[t++] = addresses[i];
            }
        }
        
        
        // Size of the old table including the bonus pointers (or 4 extra bytes for a compressed 40
        // level). It is kept so the tail can be freed after the table shrinks.
        int requiredPointers = calcPointersSize();
        if (getScrollability() == 40 && isCompressed()) {
            requiredPointers += 4;
        } else if (bonusLevel != null) {
            requiredPointers += bonusLevel.calcScreenCount() * 2;
        }
        final int screenSize = calcScreenSize(address);

        
        TransactionManager.getInstance().addTransactionObject(this, -1);
        
        // Shared layouts stay in place; only a layout used by a single pointer is freed with 0xFF.
        if (screenReferences == 1) {
            RomManager.StaticAccess.fill(RESOLVE_ADDRESS(address), RESOLVE_ADDRESS(address + screenSize), 255);
        }
        removeEntityScreen(x, y);

        
        // Vertical levels lose a left-column screen by shortening the column. Left-scrolling
        // levels move the start column. All others shorten the row and drop flag 8 when one column
        // remains.
        if ((getScrollability() & 1) != 0 && x == 0 && y < getMaxVerticalScreenNumber()) {
            setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() - 1);
        } else if (getScrollability() == 4) {
            setStartHorizontalScreenNumber(getStartHorizontalScreenNumber() - 1);
        } else {
            setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() - 1);
            if (getMaxHorizontalScreenNumber() == 0) {
                setScrollability(getScrollability() & ~8);
            }
        }

        
        setPointers(tmp);

        
        int sizeAfter = calcPointersSize();
        if (bonusLevel != null) {
            sizeAfter += bonusLevel.calcScreenCount() * 2;
        }
        // Example: a table shrinking from 20 to 18 bytes frees the last 2 bytes after the layout
        // pointer.
        if (sizeAfter < requiredPointers) {
            int start = RESOLVE_ADDRESS(getLayoutPointer());
            RomManager.StaticAccess.fill(start + sizeAfter, start + requiredPointers, 255);
        }

        applyScrollabilityHacks();

        if (!isValid()) {
            throw new IllegalStateException("Removing this screen invalidated the level");
        }
        
        return true;
    }
    
    /**
     * Castles never accept new screens. Levels with flag 0x20 or 0x40 accept them only in row 0,
     * and 0x40 levels only up to max horizontal 15. Left-scrolling levels accept any position; all
     * others accept any position except the start screen.
     */
    public boolean canAddScreen(int x, int y) {
        if (getScrollability() == 128) {
            return false;
        }
        
        if ((getScrollability() & 0x60) != 0 && y != 0) {
            return false;
        }
        
        if ((getScrollability() & 0x40) != 0) {
            return (getMaxHorizontalScreenNumber() < 15);
        }

        if (getScrollability() == 4) {
            return true;
        }
        
        if (isStartScreen(x, y)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Adds the bonus screens to the requirement and starts the retry counter at 1.
     */
    public boolean ensureEntityScreens(int requiredAmount) {
        if (bonusLevel != null) {
            return ensureEntityScreens(requiredAmount + bonusLevel.calcScreenCount(), 1);
        } else {
            return ensureEntityScreens(requiredAmount, 1);
        }
    }
    
    /**
     * Makes the entity pointer table hold requiredAmount entries. Returns false when enough
     * entries exist already, or when the screen count leaves no room for the shift. Otherwise it
     * moves the table if the slots needed are occupied, moves the bonus level's entries up by the
     * missing amount and returns true. Each relocation retries, and the fourth recursion throws.
     */
    public boolean ensureEntityScreens(int requiredAmount, int recursions) {
        if (recursions >= 4) {
            throw new IllegalStateException("Failed to allocate enough screens for the bonus levels.");
        }
        
        
        try {
            // Called only for its side effects on the entity fields, such as entitiesBank; any
            // failure is ignored.
            getSAT(getStartHorizontalScreenNumber() - 1, ((getScrollability() == 129) ? (getStartVerticalScreenNumber() - 1) : getStartVerticalScreenNumber()));
        } catch (Exception e) {
        }
        
        
        final int oldEntityScreensCount = getNumberOfEntityScreens();
        
        int usedEntityScreens = oldEntityScreensCount;
        try {
            // Slots past the current count still count as used while each one points at a 0 byte
            // (an empty entity list) at most one byte away from the previous slot's list. The
            // first exception or mismatch ends the scan.
            for (int i = usedEntityScreens; i < requiredAmount; i++) {
                if (RomManager.StaticAccess.readByte(resolveEntityScreenAddress(i)) == 0 && Math.abs(resolveEntityScreenAddress(i) - resolveEntityScreenAddress(i - 1)) <= 1) {
                    usedEntityScreens = i;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
        }
        if (usedEntityScreens >= requiredAmount) {
            return false;
        }
        

        
        // Without a bonus level there are no bonus pointers to shift.
        final int newEntityScreensCount = (bonusLevel != null) ? bonusLevel.calcScreenCount() : 0;
        // Index of the first bonus entry in the table. The shift below requires that it does not
        // fall inside the main level's screens.
        final int offset = (usedEntityScreens - newEntityScreensCount);
        
        if (offset < calcScreenCount()) {
            return false;
        }

        // the pointer table has to move if any of the additional slots is in use
        boolean relocateScreenPointers = false;
        // Any word other than 0xFFFF in the slots to be added means the table can't grow in place.
        for (int i = usedEntityScreens; i < requiredAmount; i++) {
            if (RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(i)) != 65535) {
                relocateScreenPointers = true;
                break;
            }
        }

        
        final int oldEntityScreenAddressesPtr = RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank());
        final int newEntityScreenAddressesPtr;
        
        if (relocateScreenPointers) {
            // A new table needs requiredAmount * 2 bytes in the entity bank. On failure, the
            // entity data is moved, or failing that the whole level, and the method retries.
            newEntityScreenAddressesPtr = KiddEd.findFreeBlock(requiredAmount * 2, getEntitiesBank());
            if (newEntityScreenAddressesPtr < 0) {
                final boolean relocationSuccessful;
                
                if (relocateEntityData()) {
                    relocationSuccessful = true;
                } else if (getEntitiesBank() != getBank() && !JalbeNixEditorModel.moveEntityData()) {
                    relocationSuccessful = false;
                } else {
                    relocationSuccessful = relocate();
                }

                if (relocationSuccessful) {
                    return ensureEntityScreens(requiredAmount, recursions + 1);
                } else {
                    throw new IllegalStateException("Failed to allocate enough screens for the bonus levels.");
                }
            }

            RomManager.StaticAccess.copyBytes(oldEntityScreenAddressesPtr, newEntityScreenAddressesPtr, usedEntityScreens * 2);
            // Table entries and the table pointer are stored as banked addresses, 0x8000 | (offset
            // & 0x3FFF).
            setEntityDataAddress(0x8000 | (newEntityScreenAddressesPtr & 0x3FFF));
            RomManager.StaticAccess.fill(oldEntityScreenAddressesPtr, oldEntityScreenAddressesPtr + usedEntityScreens * 2, 255);
        } else {
            newEntityScreenAddressesPtr = oldEntityScreenAddressesPtr;
        }
        
        
        // Copies from the highest bonus entry down, so each source is read before a lower entry's
        // write can overwrite it. For example, with offset 10, two bonus entries and a gap of 1,
        // entry 11 moves to 12 before entry 10 moves to 11.
        for (int i = newEntityScreensCount - 1; i >= 0; i--) {
            RomManager.StaticAccess.writeWord(newEntityScreenAddressesPtr + (offset + i + (requiredAmount - usedEntityScreens)) * 2, RomManager.StaticAccess.readWord(newEntityScreenAddressesPtr + (offset + i) * 2));
        }
        
        
        return true;
    }
    
    /**
     * Adds an empty screen: a zeroed 192-byte layout and an entity list of a single 0 byte,
     * meaning no entities.
     */
    public boolean addScreen(int x, int y) {
        return addScreen(x, y, null, null);
    }
    public boolean addScreen(int x, int y, int[] addresses, int[] data) {
        if (addresses == null) {
            addresses = new int[192];
        }
        if (data == null) {
            data = new int[1];
        }

        return addScreen(x, y, addresses, data, 1);
    }




	/**
	 * Inserts a new screen before the one at (h, v). It validates the entity list and moves entity
	 * screens and the first layout out of the bytes the grown pointer table needs. It then
	 * allocates space for the layout, the entity list and, when needed, a moved entity table,
	 * writes them, inserts the entity pointer and the screen pointer, and grows the descriptor.
	 * When space can't be found in place, it relocates the level and retries, giving up on the
	 * fourth attempt.
	 */
	private boolean addScreen(int h, int v, int[] layout, int[] entities, int attempt) {
		if (attempt < 4 && layout.length == 192 && canAddScreen(h, v)) {
			if (getScrollability() == 1) {
				h = 0;
			}
			// validate the entity data of the new screen
			int pos = 0;
			// Same walk as calcEntityScreenSize: unknown header bits are rejected, each 2-byte
			// record counts 8, and that total plus the trailing entity count must stay within 10.
			int header = entities[pos++];
			int extraCount = 0;
			for (; (header & 0x80) != 0; header = entities[pos++]) {
				if ((header & ~0x8f) != 0) {
					return false;
				}
				if ((header & 5) != 0) {
					pos += 4;
				} else if ((header & 2) != 0) {
					pos++;
					extraCount += 8;
					if (extraCount > 10) {
						return false;
					}
				} else if (pos < entities.length) {
					pos += entities[pos] + 1;
				}
				if (pos >= entities.length) {
					return false;
				}
			}
			if (extraCount + header > 10) {
				return false;
			}
			// Bonus pointers live in the same table unless the level is compressed.
			int pointersSize = calcPointersSize();
			if (bonusLevel != null && !isCompressed()) {
				pointersSize += 2 * bonusLevel.calcScreenCount();
			}
			int lowestScreen = 65536;
			int[] screenAddresses = getScreenAddresses();
			if (bonusLevel != null) {
				int[] bonusScreenAddresses = bonusLevel.getScreenAddresses();
				int[] merged = new int[screenAddresses.length + bonusScreenAddresses.length];
				System.arraycopy(screenAddresses, 0, merged, 0, screenAddresses.length);
				for (int j = 0; j < bonusScreenAddresses.length; j++) {
					merged[screenAddresses.length + j] = bonusScreenAddresses[j];
				}
				screenAddresses = merged;
			}
			// Lowest screen at or above the table start; if the table grows into it, that screen
			// has to move.
			for (int screenAddress : screenAddresses) {
				if (screenAddress < lowestScreen && screenAddress >= getLayoutPointer()) {
					lowestScreen = screenAddress;
				}
			}
			// move entity screens out of the way of the growing pointer table
			int[] entityScreenAddresses = getEntityScreenAddresses();
			for (int j = 0; j < entityScreenAddresses.length; j++) {
				// An entity list that lies inside the table's future extent (the current size plus
				// 2 bytes for the new pointer) is copied elsewhere.
				if (entityScreenAddresses[j] >= RESOLVE_ADDRESS(getLayoutPointer())
						&& entityScreenAddresses[j] < RESOLVE_ADDRESS(getLayoutPointer() + pointersSize + 2)) {
					// The code treats 0xFF bytes as free space. Free bytes in the table range are
					// therefore set to 0 during the search so that findFreeBlock can't return the
					// range being reserved, and they are set back to 0xFF afterwards.
					HashSet<Integer> protectedBytes = new HashSet<>();
					for (int k = 0; k < pointersSize + 2; k++) {
						int address = RomManager.RESOLVE_ADDRESS(getLayoutPointer() + k, getBank());
						if (RomManager.StaticAccess.readByte(address) == 255) {
							RomManager.StaticAccess.writeByte(address, 0);
							protectedBytes.add(address);
						}
					}
					int entityScreenSize = calcEntityScreenSize(entityScreenAddresses[j]);
					int freeBlock = KiddEd.findFreeBlock(entityScreenSize, getEntitiesBank());
					if (freeBlock < 0) {
						return false;
					}
					for (Integer address : protectedBytes) {
						RomManager.StaticAccess.writeByte(address, 255);
					}
					RomManager.StaticAccess.copyBytes(entityScreenAddresses[j], freeBlock, entityScreenSize);
					// The old copy is zeroed rather than set to 0xFF, so it stays reserved for the
					// growing table.
					RomManager.StaticAccess.fill(entityScreenAddresses[j],
							entityScreenAddresses[j] + entityScreenSize, 0);
					int pointer = resolveEntityScreenAddressPointer(j);
					RomManager.StaticAccess.writeByte(pointer, freeBlock & 0xff);
					RomManager.StaticAccess.writeByte(pointer + 1, 0x80 | freeBlock >> 8 & 0x3f);
				}
			}
			// 195 when the lowest screen starts in the two bytes just past the current table,
			// because the new pointer would overwrite its start.
			int movedLayoutSize = lowestScreen >= getLayoutPointer() + pointersSize
					&& lowestScreen < getLayoutPointer() + pointersSize + 2 ? 195 : 0;
			// The in-place path is taken when a screen must move or when the two bytes after the
			// table are 0. Any other content there leads to relocate() and a retry.
			if (lowestScreen < 49152 && (movedLayoutSize != 0 || READ_WORD(getLayoutPointer() + pointersSize) == 0)) {
				int numberOfEntityScreens = getNumberOfEntityScreens();
				int savedPointer = -1;
				// With a bonus level whose entries follow the main ones, the slot after the main
				// level's entity screens is set to 0xFFFF for the size check below. It is restored
				// if the allocation fails.
				if (bonusLevel != null) {
					int screenCount = calcScreenCount();
					if (screenCount < getNumberOfEntityScreens() - bonusLevel.calcScreenCount()) {
						numberOfEntityScreens = screenCount;
						savedPointer = RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(numberOfEntityScreens));
						RomManager.StaticAccess.writeWord(resolveEntityScreenAddressPointer(numberOfEntityScreens),
								65535);
					}
				}
				// If the slot after the last entity screen is in use, the whole table must move
				// and needs one more entry, (n + 1) * 2 bytes. Otherwise the free slot is set to 0
				// during the search so it isn't handed out, and it is set back to 0xFFFF
				// afterwards.
				int entityTableSize = RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(numberOfEntityScreens))
						!= 65535 ? (numberOfEntityScreens + 1) * 2 : 0;
				if (entityTableSize == 0) {
					RomManager.StaticAccess.writeWord(resolveEntityScreenAddressPointer(numberOfEntityScreens), 0);
				}
				HashSet<Integer> protectedBytes = new HashSet<>();
				for (int j = 0; j < 2; j++) {
					if (READ_BYTE(getLayoutPointer() + pointersSize + j) == 255) {
						protectedBytes.add(RESOLVE_ADDRESS(getLayoutPointer() + pointersSize + j));
						RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(getLayoutPointer() + pointersSize + j), 0);
					}
				}
				// blocks: layout, entities, moved layout, entity table
				int[] blocks;
				// Four sizes: the 195-byte layout, the entity list, the moved first screen (0 if
				// none) and the moved entity table (0 if none). When entity data is in another
				// bank, the entity list and the table are searched for in that bank.
				if (isEntitiesLevelBank()) {
					blocks = KiddEd.findFreeBlocks(new int[] { 195, entities.length, movedLayoutSize, entityTableSize }, getBank());
				} else {
					int[] sizes = new int[4];
					sizes[0] = 195;
					sizes[2] = movedLayoutSize;
					blocks = KiddEd.findFreeBlocks(sizes, getBank());
					if (blocks != null) {
						int[] entityBlocks = KiddEd.findFreeBlocks(new int[] { entities.length, entityTableSize }, getEntitiesBank());
						if (entityBlocks != null) {
							blocks[1] = entityBlocks[0];
							blocks[3] = entityBlocks[1];
						} else {
							blocks = null;
						}
					}
				}
				for (Integer address : protectedBytes) {
					RomManager.StaticAccess.writeByte(address, 255);
				}
				if (entityTableSize == 0) {
					RomManager.StaticAccess.writeWord(resolveEntityScreenAddressPointer(numberOfEntityScreens), 65535);
				}
				if (blocks == null) {
					if (savedPointer >= 0) {
						RomManager.StaticAccess.writeWord(resolveEntityScreenAddressPointer(numberOfEntityScreens), savedPointer);
					}
					if (!relocate()) {
						return false;
					}
					return addScreen(h, v, layout, entities, attempt + 1);
				}
				TransactionManager.getInstance().addTransactionObject(this, -1);
				if (movedLayoutSize > 0) {
					moveScreenLayout(lowestScreen, blocks[2]);
				}
				int[] oldScreens = getScreenAddresses();
				if (bonusLevel != null) {
					int[] bonusScreens = bonusLevel.getScreenAddresses();
					int[] merged = new int[oldScreens.length + bonusScreens.length];
					System.arraycopy(oldScreens, 0, merged, 0, oldScreens.length);
					for (int j = 0; j < bonusScreens.length; j++) {
						merged[oldScreens.length + j] = bonusScreens[j];
					}
					oldScreens = merged;
				}
				// The new pointer goes before the current screen at (h, v), so that screen and all
				// later ones shift up one place. A shared address matches only at index h + v, and
				// a second match aborts with false.
				int screenAddress = getScreenAddress(h, v);
				int references = countScreenReferences(screenAddress);
				int[] pointers = new int[oldScreens.length + 1];
				int index = 0;
				for (int j = 0; j < oldScreens.length; j++) {
					if (screenAddress == oldScreens[j] && (references == 1 || j == h + v)) {
						if (j != index) {
							return false;
						}
						pointers[index++] = 0x8000 | blocks[0] & 0x3fff;
					}
					pointers[index++] = oldScreens[j];
				}
				// write the layout in two runs followed by a terminator
				RomManager.StaticAccess.writeByte(blocks[0]++, 254);
				RomManager.StaticAccess.copyToROM(layout, 0, blocks[0], MAX_RUN_LENGTH);
				blocks[0] += MAX_RUN_LENGTH;
				// For a 192-byte layout this is 0x80 | 66 = 0xC2. Together with 0xFE, the 126
				// bytes and the final 0, the screen takes 195 bytes.
				RomManager.StaticAccess.writeByte(blocks[0]++, 0x80 | layout.length - MAX_RUN_LENGTH);
				RomManager.StaticAccess.copyToROM(layout, MAX_RUN_LENGTH, blocks[0], layout.length - MAX_RUN_LENGTH);
				blocks[0] += layout.length - MAX_RUN_LENGTH;
				RomManager.StaticAccess.writeByte(blocks[0]++, 0);
				RomManager.StaticAccess.writeBytes(entities, blocks[1]);
				// The table is copied to its new block and the old copy freed before the shift
				// below, so the shift then works in the new table.
				if (entityTableSize > 0) {
					RomManager.StaticAccess.copyBytes(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(),
							getEntitiesBank()), blocks[3], numberOfEntityScreens * 2);
					RomManager.StaticAccess.fill(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()),
							RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank())
									+ numberOfEntityScreens * 2, 255);
					setEntityDataAddress(0x8000 | blocks[3] & 0x3fff);
				}
				// shift the entity screen pointers to make room for the new one
				int source = resolveEntityScreenAddressPointer(numberOfEntityScreens);
				int target = source + 2;
				// Entries from the last one down to this screen's entity index move up one slot,
				// two bytes at a time from the top, so nothing is overwritten before it is read.
				// The two writes after the loop put the new list's address into the freed slot.
				for (int j = numberOfEntityScreens - 1; j >= calcEntityIndex(h, v); j--) {
					target--;
					source--;
					RomManager.StaticAccess.writeByte(target, RomManager.StaticAccess.readByte(source));
					target--;
					source--;
					RomManager.StaticAccess.writeByte(target, RomManager.StaticAccess.readByte(source));
				}
				target--;
				RomManager.StaticAccess.writeByte(target, 0x80 | blocks[1] >> 8 & 0x3f);
				target--;
				RomManager.StaticAccess.writeByte(target, blocks[1] & 0xff);
				// Vertical levels grow the column, except 129 levels, where only left-column
				// positions above the bottom do. Left-scrolling levels move the start column. All
				// others widen the row and gain flag 8 unless flag 8 or 0x80 is already set.
				if ((getScrollability() & 1) != 0 && ((getScrollability() & 0x80) == 0
						|| h == 0 && v < getMaxVerticalScreenNumber())) {
					setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() + 1);
				} else if (getScrollability() == 4) {
					setStartHorizontalScreenNumber(getStartHorizontalScreenNumber() + 1);
				} else {
					setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() + 1);
					if (getMaxHorizontalScreenNumber() > 0 && (getScrollability() & 0x88) == 0) {
						setScrollability(getScrollability() | 8);
					}
				}
				// The grown pointer list is written last, after the descriptor already has the new
				// size that writePointers reads.
				setPointers(pointers);
				return true;
			}
			if (!relocate()) {
				return false;
			}
			return addScreen(h, v, layout, entities, attempt + 1);
		}
		return false;
	}

	/**
	 * Uses the decoder's size callback and discards the layout itself.
	 */
	public int calcScreenSize(int address) {
		int[] size = new int[1];
		getLayout(address, size);
		return size[0];
	}

	public int[] getLayout(int address) {
		return getLayout(address, null);
	}

	/**
	 * Decodes one screen by running the game's decoder in the emulator. The low 32 KB of ROM and
	 * the level's bank are loaded into a 64 KB image, HL is set to the screen address and DE to
	 * 55040, and the 192 result bytes are copied from 55040. The listener records the start on
	 * port 55040 and the size on port 55231, throws on port 55232, and reloads the banked window
	 * on port 65535.
	 */
	private int[] getLayout(int address, int[] screenSizePointer) {
		if (address < 32768) {
			throw new IllegalArgumentException(new StringBuilder("Screen Address must be greater or equal to $8000: $")
					.append(Integer.toHexString(address)).toString());
		}
		if (address >= 49152) {
			throw new IllegalArgumentException(new StringBuilder("Screen Address must not be located in RAM. $")
					.append(Integer.toHexString(address)).toString());
		}
		int[] memory = new int[65536];
		RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
		RomManager.StaticAccess.loadBank2(memory, getBank());
		Z80 cpu = Z80Factory.create(memory);
		int[] screenStart = new int[1];
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int port, int value, int cycles) {
				if (port == 55040) {
					screenStart[0] = cpu.getHL() - 1;
				} else if (port == 55231 && screenSizePointer != null) {
					// Example: a start recorded as 0x8000 and HL = 0x80C1 at the size event give
					// 0x80C1 + 1 - 0x8000 + 1 = 195.
					screenSizePointer[0] = cpu.getHL() + 1 - screenStart[0] + 1;
				} else {
					if (port == 55232) {
						if (Level.this instanceof BonusLevel) {
							throw new ArrayIndexOutOfBoundsException(new StringBuilder("The layout is too long in screen ")
									.append(Integer.toHexString(screenStart[0])).append(" of the bonuslevel.")
									.toString());
						}
						throw new ArrayIndexOutOfBoundsException(new StringBuilder("The layout is too long in screen ")
								.append(Integer.toHexString(screenStart[0])).append(" of level ")
								.append(Level.this.level + 1).append(".").toString());
					}
					if (port == 65535) {
						RomManager.StaticAccess.loadBank2(memory, value);
					}
				}
			}
		});
		cpu.setHL(address);
		cpu.setDE(55040);
		cpu.execute(27631);
		int[] result = new int[192];
		System.arraycopy(memory, 55040, result, 0, result.length);
		return result;
	}

	public int getScreenSize(int h, int v) {
		int[] size = new int[1];
		getLayout(h, v, size);
		return size[0];
	}

	public int[] getLayout(int h, int v) {
		return getLayout(h, v, null);
	}

	/**
	 * Screens in the bottom row, other than in the start column, are read from row 0 when neither
	 * flag 0x20 nor 0x40 is set. Rows after the first in UP_DOWN levels, and castle rows other
	 * than the start row, are decoded by a second routine that finds the screen itself. All others
	 * go through getScreenAddress.
	 */
	public int[] getLayout(int h, int v, int[] screenSizePointer) {
		if (v == getMaxVerticalScreenNumber() && h != getStartHorizontalScreenNumber() - 1
				&& (getScrollability() & 0x60) == 0) {
			v = 0;
		}
		if (v > 0 && ((getScrollability() & 0x40) != 0
				|| getScrollability() == 128 && v != getStartVerticalScreenNumber())) {
			int[] memory = new int[65536];
			RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
			RomManager.StaticAccess.loadBank2(memory, getBank());
			Z80 cpu = Z80Factory.create(memory);
			int[] screenStart = new int[1];
			int entityIndex = calcEntityIndex(h, v);
			cpu.addOutputListener(new OutputListener() {
				@Override
				public void outputAvailable(int port, int value, int cycles) {
					if (port == 55040) {
						screenStart[0] = cpu.getHL() - 1;
					} else if (port == 55231 && screenSizePointer != null) {
						screenSizePointer[0] = cpu.getHL() + 1 - screenStart[0] + 1;
					} else {
						if (port == 55232) {
							if (Level.this instanceof BonusLevel) {
								throw new ArrayIndexOutOfBoundsException(new StringBuilder("The layout is too long in screen ")
										.append(entityIndex).append(" of the bonuslevel.").toString());
							}
							throw new ArrayIndexOutOfBoundsException(new StringBuilder("The layout is too long in screen ")
									.append(entityIndex).append(" of level ").append(Level.this.level + 1).append(".")
									.toString());
						}
						if (port == 65535) {
							RomManager.StaticAccess.loadBank2(memory, value);
						}
					}
				}
			});
			// Seeds the cells that the second routine reads: v - 1, h, the bank, and the two bytes
			// at descriptor offsets 3 and 4 (the second layout pointer).
			memory[49348] = v - 1;
			memory[49334] = h;
			memory[49281] = getBank();
			memory[49320] = RomManager.StaticAccess.readByte(getAddress() + 3);
			memory[49321] = RomManager.StaticAccess.readByte(getAddress() + 4);
			try {
				cpu.execute(27425);
			} catch (Exception e) {
				e.printStackTrace();
				// For a castle, an overflow is handled by rewriting the pointer tables from the
				// current screen list. The partly decoded buffer is still returned.
				if (e instanceof ArrayIndexOutOfBoundsException && getScrollability() == 128) {
					setPointers(getScreenAddresses());
					System.out.println("Pointers fixed.");
				}
			}
			int[] result = new int[192];
			System.arraycopy(memory, 55040, result, 0, result.length);
			return result;
		}
		return getLayout(getScreenAddress(h, v), screenSizePointer);
	}

	public boolean hasOctopusTentacle() {
		if (entityOctopusTentacle >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the game's entity loader and entity update routines for screen (h, v). Returns the
	 * 256-byte sprite table and a list of (sprite index, value) pairs. As side effects it records,
	 * for each slot, the ROM address its data came from (entitySources), the tentacle slot, the
	 * entity bank, the sprite-to-slot map (entityPointers) and a copy of all slots (entityData).
	 * Throws while the level or its entity data is moving.
	 */
	public int[][] getSAT(int h, int v) {
		if (!isMoving() && !isMovingEntityData() && !JalbeNixDataModel.isMovingEntityData()) {
			int[] memory = new int[65536];
			RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
			RomManager.StaticAccess.loadBank2(memory, 2);
			// 0 means no bank seen yet: the first bank switched in during loading becomes the
			// entity bank.
			entitiesBank = 0;
			// Seeds the cells that the loader reads: level + 1, the entity table pointer, the
			// entity data index, for castles a byte from 26202, the bank, the entity routine
			// address and the screen number.
			memory[49187] = level + 1;
			memory[49249] = getEntityDataAddress() & 0xff;
			memory[49250] = getEntityDataAddress() >> 8;
			memory[49253] = calcEntityDataIndex(h, v);
			if (getScrollability() == 128) {
				memory[49263] = RomManager.StaticAccess.readByte(26202);
			}
			memory[49281] = getBank();
			memory[49289] = getAddressUpdateLevelEntities() & 0xff;
			memory[49290] = getAddressUpdateLevelEntities() >> 8;
			memory[49293] = calcScreenNumber(h, v);
			Z80 cpu = Z80Factory.create(memory);
			entitySources = new int[30];
			entityOctopusTentacle = Integer.MIN_VALUE;
			// record where each entity slot was loaded from
			cpu.addOutputListener(new OutputListener() {
				@Override
				public void outputAvailable(int port, int value, int cycles) {
					if (port == 65533) {
						System.err.println("Bank 0 mapping is forbidden because it's unsupported by the Everdrive!");
						cpu.reset();
					} else if (port == 65534) {
						RomManager.StaticAccess.loadBank1(memory, value);
					} else if (port == 65535) {
						RomManager.StaticAccess.loadBank2(memory, value);
						if (Level.this.entitiesBank == 0) {
							Level.this.entitiesBank = memory[65535];
						}
					} else if (port >= 49920 && port < 49920 + Level.this.entityData.length && (port & 0x1f) == 0
							&& Level.this.entitySources[(cpu.getIX() - 49920) / 32] == 0) {
						// Handles a write to the first byte of one of the 30 slots from 49920, for
						// a slot not yet seen. If HL lies in the banked window, HL's ROM address
						// becomes the slot's source. Otherwise a value of 36 (0x24, the type
						// addEntity treats as tentacle) marks the tentacle slot, and its source is
						// taken from the alternate HL.
						if (cpu.getHL() >= 32768 && cpu.getHL() < 49152) {
							Level.this.entitiesBank = memory[65535];
							Level.this.entitySources[(cpu.getIX() - 49920) / 32] = RomManager.RESOLVE_ADDRESS(cpu.getHL(),
									Level.this.entitiesBank);
						} else if (value == 36 && Level.this.entityOctopusTentacle < 0) {
							Level.this.entitiesBank = memory[65535];
							Level.this.entityOctopusTentacle = (cpu.getIX() - 49920) / 32;
							Level.this.entitySources[(cpu.getIX() - 49920) / 32] = RomManager.RESOLVE_ADDRESS(cpu.getHLex(),
									Level.this.entitiesBank);
						}
					}
				}
			});
			// Runs the loader whose address is stored at 2706.
			cpu.execute(RomManager.StaticAccess.readWord(2706));
			// No bank switch was seen, so this falls back to bank 2, the bank getEntitiesBank uses
			// when entities aren't in the level bank.
			if (entitiesBank == 0) {
				entitiesBank = 2;
			}
			memory[49401] = 0;
			memory[49402] = 195;
			memory[49400] = entitySources.length;
			// The first listener stays registered, so bank switches and slot sources keep being
			// tracked during the update runs.
			entityPointers = new int[64];
			// map the sprite attribute table entries to their entity slots
			cpu.addOutputListener(new OutputListener() {
				@Override
				public void outputAvailable(int port, int value, int cycles) {
					if (port == 65535) {
						RomManager.StaticAccess.loadBank2(memory, value);
					} else if (port >= 50944 && port < 51008 && value != 208) {
						// Writes to the 64 bytes from 50944 are sprite entries; the offset of the
						// writing slot is kept unless the value is 208. Writes to the next 64
						// bytes throw and are reported as a sprite table overflow.
						Level.this.entityPointers[port & 0x3f] = cpu.getIX() - 49920;
					} else if (port >= 51008 && port < 51072) {
						throw new ArrayIndexOutOfBoundsException(new StringBuilder("The SAT has overflown in Screen ")
								.append(memory[49293]).append(" of Level ").append(Level.this.level + 1).append(".")
								.toString());
					}
				}
			});
			// If the first update run returns true, the byte at 1230 is patched to 201 and the
			// update runs again. Bytes 9 and 10 of every slot are then cleared before a third run.
			if (cpu.execute(JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES)) {
				memory[1230] = 201;
				cpu.execute(JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES);
				for (int j = 0; j < entitySources.length; j++) {
					memory[49920 + j * 32 + 9] = 0;
					memory[49920 + j * 32 + 10] = 0;
				}
				cpu.execute(JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES);
			}
			// On the start screen the player is placed in slot 0 with type 1 and the start
			// position from the level tables (slot offsets 12 and 14), and the start vehicle is
			// applied. getEntityData and setEntityPosition identify the player by slot 0 and type
			// 1 in the same way.
			if (isStartScreen(h, v)) {
				Arrays.fill(memory, 10682, 10690, 0);
				if (getAddressStartVehicle() > 0) {
					if (RomManager.StaticAccess.readByte(getAddressStartVehicle()) == 1) {
						memory[49233] = 1;
					} else if (RomManager.StaticAccess.readByte(getAddressStartVehicle()) != 0) {
						memory[49236] = 9;
					}
				}
				memory[10607] = 201;
				memory[49920] = 1;
				memory[49932] = RomManager.StaticAccess.readByte(getAddressStartPositionHpos());
				memory[49934] = RomManager.StaticAccess.readByte(getAddressStartPositionVpos());
			}
			cpu.execute(JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES);
			System.arraycopy(memory, 49920, entityData, 0, entityData.length);
			int[] sat = new int[256];
			System.arraycopy(memory, 50944, sat, 0, sat.length);
			// At most 31 sprite records of 3 bytes each. The first two bytes form a word that
			// becomes a sprite index as (word - 51200) / 4, so 0xC808 gives 2; the third byte is
			// the value.
			int count = Math.min(memory[55456], 31);
			int[] sprites = new int[count * 2];
			for (int j = 0; j < count; j++) {
				sprites[j * 2] = ((memory[55457 + j * 3 + 1] << 8 | memory[55457 + j * 3]) - 51200) / 4;
				sprites[j * 2 + 1] = memory[55457 + j * 3 + 2];
			}
			return new int[][] { sat, sprites };
		}
		throw new IllegalStateException("Cannot get SAT while moving");
	}



    /**
     * Overwrites one screen's layout bytes in place, first giving the screen its own copy if it is
     * shared. Only uncompressed screens, whose first byte is 0xFE, are written; for others the
     * method returns true without writing. Compressed levels return false.
     */
    public boolean setLayout(int horizontalScreen, int verticalScreen, int[] layout) {
        if (layout.length < 0 || layout.length > 192) {
            throw new IllegalArgumentException("Illegal layout size: " + layout.length);
        }

        if (isCompressed()) {
            return false;
        }

        if (countScreenReferences(getScreenAddress(horizontalScreen, verticalScreen)) > 1) {
            if (!copyScreen(horizontalScreen, verticalScreen)) {
                return false;
            }
        }

        int address = RESOLVE_ADDRESS(getScreenAddress(horizontalScreen, verticalScreen));
        if (RomManager.StaticAccess.readByte(address) != 0xfe) {
            return true;
        }
        address++;

        TransactionManager.getInstance().addTransactionObject(this, -1);
        for (int index = 0; index < layout.length; index++) {
            int value = layout[index];
            // Skips the second packet header after 126 layout bytes, so index 126 lands just after
            // it.
            if (index == 0x7e)
                address++;

            RomManager.StaticAccess.writeByte(address++, value);
        }

        applyRespawnHacks();
        applyFallIntoWaterHack();
        return true;
    }

    /**
     * Same as setLayout for a single byte. offset counts layout bytes, and offsets from 126 on
     * skip the second header; for example, offset 130 is written at screen start + 1 + 130 + 1.
     */
    public boolean setMetaTile(int horizontalScreen, int verticalScreen, int offset, int metaTile) {
        if (isCompressed()) {
            return false;
        }

        if (countScreenReferences(getScreenAddress(horizontalScreen, verticalScreen)) > 1) {
            if (!copyScreen(horizontalScreen, verticalScreen)) {
                return false;
            }
        }

        int address = RESOLVE_ADDRESS(getScreenAddress(horizontalScreen, verticalScreen));
        if (RomManager.StaticAccess.readByte(address) != 0xfe) {
            return true;
        }
        address++;

        address += offset;
        if (offset >= 0x7e) {
            address++;
        }

        // Only a real change is recorded, tagged with the offset.
        if (RomManager.StaticAccess.readByte(address) != metaTile) {
            TransactionManager.getInstance().addTransactionObject(this, offset);
            RomManager.StaticAccess.writeByte(address, metaTile);
        }

        applyRespawnHacks();
        applyFallIntoWaterHack();
        return true;
    }

    /**
     * Re-encodes every hidden tile after the start row changed from the given old value. It visits
     * all screens of the current shape: valid cells for castles, the left column (plus the top row
     * for 129) for vertical levels, rows limited to 4 or 2 screens for flags 0x40 and 0x20, and
     * the full grid otherwise.
     */
    private void updateHiddenTilesStartVerticalScreenNumber(int startVerticalScreenNumber) {
        int horizontalCount = getMaxHorizontalScreenNumber() + 1;
        int verticalCount = getMaxVerticalScreenNumber() + 1;

        if ((getScrollability() & 4) != 0) {
            horizontalCount = getStartHorizontalScreenNumber();
        }
        if (getScrollability() == 1) {
            horizontalCount = 1;
        }
        if (getScrollability() == 128) {
            int validVertical = 0;
            int validHorizontal = 1;
            // First finds how many rows and columns hold valid screens, then visits those cells.
            for (int column=0; column < getValidScreens().length; column++) {
                for (int row = validHorizontal - 1; row < getValidScreens()[column].length; row++) {
                    if (isValidScreen(row, column)) {
                        if (column + 1 > validVertical) {
                            validVertical = column + 1;
                        }
                        if (row + 1 > validHorizontal) {
                            validHorizontal = row + 1;
                        }
                    }
                }
            }
            for (int column = 0; column < validVertical; column++) {
                for (int row = 0; row < validHorizontal; row++) {
                    if (isValidScreen(row, column)) {
                        updateHiddenTilesStartVerticalScreenNumber(row, column, startVerticalScreenNumber);
                    }
                }
            }
            return;
        }
        if ((getScrollability() & 1) != 0) {
            if ((getScrollability() & 0x80) != 0) {
                for (int index = 0; index < horizontalCount; index++) {
                    updateHiddenTilesStartVerticalScreenNumber(index, 0, startVerticalScreenNumber);
                }
            }
            for (int index = 0; index < verticalCount; index++) {
                if ((getScrollability() & 0x80) != 0 && index == 0) {
                    continue;
                }
                updateHiddenTilesStartVerticalScreenNumber(0, index, startVerticalScreenNumber);
            }
            return;
        }
        for (int verticalIndex = 0; verticalIndex < verticalCount; verticalIndex++) {
            if ((getScrollability() & 0x40) != 0 && verticalIndex > 0) {
                horizontalCount = 4;
            }
            else if ((getScrollability() & 0x20) != 0 && verticalIndex > 0) {
                horizontalCount = 2;
            }
            for (int horizontalIndex = 0; horizontalIndex < horizontalCount; horizontalIndex++) {
                updateHiddenTilesStartVerticalScreenNumber(horizontalIndex, verticalIndex, startVerticalScreenNumber);
            }
        }
    }

    /**
     * Stored rows are relative to the start row. Each tile's absolute row is rebuilt with the old
     * start, then setHiddenTilePosition encodes it again with the new start, which is already in
     * the descriptor. Example: stored row 3 on screen row 2 with old start 1 gives 3 + 2 = 5; with
     * new start 0, (5 - 4) % 14 = 1 is stored.
     */
    private void updateHiddenTilesStartVerticalScreenNumber(int horizontalScreen, int verticalScreen, int startVerticalScreenNumber) {
        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);

        if (hiddenTilesAddress < 0) {
            return;
        }

        int hiddenTileCount = RomManager.StaticAccess.readByte(hiddenTilesAddress);
        for (int index = 0; index < hiddenTileCount; index++) {
            // Entries are 3 bytes: a word 0xC800 + 4 * (row * 32 + column), followed by a data
            // byte.
            int tilePosition = (RomManager.StaticAccess.readWord(hiddenTilesAddress + 1 + (3 * index)) - 0xc800) / 4;
            int tileRow = tilePosition / 32;

            int newRow;
            if ((getScrollability() == 129) && horizontalScreen > 0) {
                newRow = tileRow + ((getMaxVerticalScreenNumber() - startVerticalScreenNumber + 1) * 2);
            }
            else {
                newRow = tileRow + ((verticalScreen - startVerticalScreenNumber) * 2);
            }
            // Negative rows wrap around by 14.
            if (newRow < 0) {
                newRow += 14;
            }

            setHiddenTilePosition(horizontalScreen, verticalScreen, index, tilePosition % 16, newRow);
        }
    }

    /**
     * Walks the screen's record headers and takes the first length-prefixed record (bits 0 to 2
     * clear) as the hidden tile block. Returns the address of its count byte, one past the length
     * byte, or -1 when there is no such block or a header is invalid.
     */
    private int findHiddenTiles(int horizontalScreen, int verticalScreen) {
        int screenAddress = resolveEntityScreenAddress(horizontalScreen, verticalScreen);

        int entityByte = RomManager.StaticAccess.readByte(screenAddress++);
        while ((entityByte & 0x80) != 0) {
            if ((entityByte & ~0x8f) != 0) {
                return -1;
            }
            if ((entityByte & 5) != 0) {
                screenAddress += 4;
            } else if ((entityByte & 2) != 0) {
                screenAddress += 1;
            } else {
                // hidden tiles
                return screenAddress + 1;
            }
            entityByte = RomManager.StaticAccess.readByte(screenAddress++);
        }
        return -1;
    }

    /**
     * Only screens whose number has bit 7 set take hidden tiles, with at most 31 per screen. Bit 7
     * is set for every screen except the start screen, and for all castle screens.
     */
    public boolean canAddHiddenTile(int horizontalScreen, int verticalScreen) {
        if ((calcScreenNumber(horizontalScreen, verticalScreen) & 0x80) == 0) {
            return false;
        }

        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);
        if (hiddenTilesAddress >= 0 && (RomManager.StaticAccess.readByte(hiddenTilesAddress) + 1) > 31) {
            return false;
        }

        return true;
    }

    public int addHiddenTile(int horizontalScreen, int verticalScreen, int column, int row, int data) {
        return addHiddenTile(horizontalScreen, verticalScreen, column, row, data, 1);
    }

    /**
     * Adds a hidden tile at (column, row) with a data byte and returns its index, which is the old
     * count, or -1 on failure. A screen without a block gets a new 6-byte block at its start
     * (0x88, length 4, count 1, one entry). Otherwise one 3-byte entry is appended to the block
     * and its length and count bytes are raised. The list moves to a free block when the bytes
     * after it aren't all 0xFF.
     */
    private int addHiddenTile(int horizontalScreen, int verticalScreen, int column, int row, int data, int attempt) {
        if (attempt >= 4) {
            return -1;
        }

        if (!canAddHiddenTile(horizontalScreen, verticalScreen)) {
            return -1;
        }

        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);
        boolean hasHiddenTiles = hiddenTilesAddress >= 0;

        int screenAddress = resolveEntityScreenAddress(horizontalScreen, verticalScreen);
        int entitySize = calcEntityScreenSize(screenAddress);

        int endAddress = screenAddress + entitySize;

        int hiddenTileCount = hasHiddenTiles ? RomManager.StaticAccess.readByte(hiddenTilesAddress) : 0;
        int entryLength = hasHiddenTiles ? 3 : 6;

        int originalAddress = screenAddress;
        boolean moved = false;

        // Any non-0xFF byte among the next entryLength bytes forces a move to a block of size +
        // entryLength in the same bank (ROM offset / 0x4000).
        for (int index = 0; index < entryLength; index++) {
            if (RomManager.StaticAccess.readByte(endAddress + index) == 0xff)
                continue;

            int freeBlock = KiddEd.findFreeBlock(entitySize + entryLength, screenAddress / 0x4000);
            if (freeBlock < 0) {
                if (relocateEntityData() || (isEntitiesLevelBank() || JalbeNixEditorModel.moveEntityData()) && relocate()) {
                    return addHiddenTile(horizontalScreen, verticalScreen, column, row, data, attempt + 1);
                }

                return -1;
            }

            // The old copy is freed only when no other screen points at it.
            if (countEntityScreenReferences(screenAddress) == 1) {
                moved = true;
            }

            endAddress = freeBlock + entitySize;
            screenAddress = freeBlock;
            break;
        }

        // If the space still isn't free, the count is returned without any change.
        if (RomManager.StaticAccess.readByte(endAddress) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 1) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 2) != 0xff
                || !hasHiddenTiles && (RomManager.StaticAccess.readByte(endAddress + 3) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 4) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 5) != 0xff)) {
            return hiddenTileCount;
        }

        TransactionManager.getInstance().addTransactionObject(this, hiddenTileCount);

        if (screenAddress != originalAddress) {
            RomManager.StaticAccess.copyBytes(originalAddress, screenAddress, entitySize);
            if (moved) {
                RomManager.StaticAccess.fill(originalAddress, originalAddress + entitySize, 0xff);
            }
        }
        int pointerAddress = resolveEntityScreenAddressPointer(horizontalScreen, verticalScreen);
        RomManager.StaticAccess.writeByte(pointerAddress, screenAddress & 0xff);
        RomManager.StaticAccess.writeByte(pointerAddress + 1, 0x80 | ((screenAddress >> 8) & 0x3f));

        int cursor;
        if (!hasHiddenTiles) {
            // Shifts the whole list up 6 bytes and writes, in front of it, the new block's header,
            // its length 4 (the count byte plus one entry) and count 1.
            RomManager.StaticAccess.copyBytes(screenAddress, screenAddress + 6, entitySize);
            cursor = screenAddress;
            RomManager.StaticAccess.writeByte(cursor++, 0x88);
            RomManager.StaticAccess.writeByte(cursor++, 0x04);
            RomManager.StaticAccess.writeByte(cursor++, 0x01);
        }
        else {
            hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);
            // Raises the length byte by 3 and the count by 1, then shifts the later bytes up 3 to
            // open a slot after the existing entries.
            RomManager.StaticAccess.addToByte(hiddenTilesAddress - 1, 3);
            RomManager.StaticAccess.incByte(hiddenTilesAddress);
            cursor = hiddenTilesAddress + 1 + 3 * hiddenTileCount;
            RomManager.StaticAccess.copyBytes(cursor, cursor + 3, endAddress - cursor);
        }

        int newRow;
        // The row is stored relative to the start row, modulo 14. For example, row 5 on screen row
        // 1 with start row 0 gives (5 - 2) % 14 = 3, and column 2 then gives 0xC800 + 4 * (3 * 32
        // + 2) = 0xC988. For 129, screens right of column 0 use the last row.
        if ((getScrollability() == 129)) {
            newRow = (row - (((horizontalScreen > 0) ? getMaxVerticalScreenNumber() : verticalScreen) - getStartVerticalScreenNumber() + 1) * 2) % 14;
        }
        else {
            newRow = (row - (verticalScreen - getStartVerticalScreenNumber()) * 2) % 14;
        }
        if (newRow < 0) {
            newRow += 14;
        }

        int tileValue = 0xc800 + 4 * (newRow * 32 + column);
        RomManager.StaticAccess.writeByte(cursor++, tileValue & 0xff);
        RomManager.StaticAccess.writeByte(cursor++, (tileValue >> 8));
        RomManager.StaticAccess.writeByte(cursor++, data);

        return hiddenTileCount;
    }

    /**
     * Removes entry 'index'. With more than one entry, the length drops by 3 and the count by 1,
     * later bytes move down 3, and 3 bytes of 0xFF close the end. With a single entry, the whole
     * 6-byte block (header, length, count, entry) is cut out and 6 bytes of 0xFF close the end.
     */
    public boolean removeHiddenTile(int horizontalScreen, int verticalScreen, int index) {
        if ((calcScreenNumber(horizontalScreen, verticalScreen) & 0x80) == 0) {
            return false;
        }

        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);

        if (hiddenTilesAddress < 0 || index >= RomManager.StaticAccess.readByte(hiddenTilesAddress)) {
            return false;
        }

        int screenAddress = resolveEntityScreenAddress(horizontalScreen, verticalScreen);
        int endAddress = screenAddress + calcEntityScreenSize(screenAddress);

        int hiddenTileCount = RomManager.StaticAccess.readByte(hiddenTilesAddress);

        // Steps back to the length byte; the single-entry branch steps back once more, to the
        // header.
        hiddenTilesAddress--;

        TransactionManager.getInstance().addTransactionObject(this, index);

        if (hiddenTileCount > 1) {
            RomManager.StaticAccess.addToByte(hiddenTilesAddress++, -3);
            RomManager.StaticAccess.decByte(hiddenTilesAddress++);

            int entryAddress = hiddenTilesAddress + (index * 3);
            RomManager.StaticAccess.copyBytes(entryAddress + 3, entryAddress, endAddress - (entryAddress + 3));

            RomManager.StaticAccess.fill(endAddress - 3, endAddress, 0xff);
        } else {
            // last entry: drop the whole hidden tiles block
            hiddenTilesAddress--;

            RomManager.StaticAccess.copyBytes(hiddenTilesAddress + 6, hiddenTilesAddress, endAddress - (hiddenTilesAddress + 6));
            RomManager.StaticAccess.fill(endAddress - 6, endAddress, 0xff);
        }
        return true;
    }

    /**
     * Rewrites only the position word of an entry and keeps its data byte. The row encoding is the
     * same as in addHiddenTile.
     */
    private boolean setHiddenTilePosition(int horizontalScreen, int verticalScreen, int index, int column, int row) {
        if ((calcScreenNumber(horizontalScreen, verticalScreen) & 0x80) == 0) {
            return false;
        }

        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);

        if (hiddenTilesAddress < 0 || index >= RomManager.StaticAccess.readByte(hiddenTilesAddress++)) {
            return false;
        }

        int entryAddress = hiddenTilesAddress + index * 3;

        int newRow;
        if ((getScrollability() == 129)) {
            newRow = (row - (((horizontalScreen > 0) ? getMaxVerticalScreenNumber() : verticalScreen) - getStartVerticalScreenNumber() + 1) * 2) % 14;
        }
        else {
            newRow = (row - (verticalScreen - getStartVerticalScreenNumber()) * 2) % 14;
        }
        if (newRow < 0) {
            newRow += 14;
        }

        int tileValue = 0xc800 + 4 * (newRow * 32 + column);
        RomManager.StaticAccess.writeByte(entryAddress, tileValue & 0xff);
        RomManager.StaticAccess.writeByte(entryAddress + 1, (tileValue >> 8));

        return true;
    }

    /**
     * Checks the record headers of the screen's entity list. It rejects unknown header bits, an
     * existing (b & 5) == 4 record when slot 5 is requested, a third top-A record, and 2-byte
     * records reaching a total of 10. For slot 6, the 8-per-record total plus the entity count
     * must also stay below 10.
     */
    public boolean canAddEntity(int horizontalScreen, int verticalScreen, int slot) {
        if ((calcScreenNumber(horizontalScreen, verticalScreen) & 0x80) == 0 && !(this instanceof BonusLevel)) {
            return false;
        }

        int screenAddress = resolveEntityScreenAddress(horizontalScreen, verticalScreen);

        int entityByte = RomManager.StaticAccess.readByte(screenAddress++);

        int spentSize = 0;
        int topACount = 0;
        while ((entityByte & 0x80) != 0) {
            if ((entityByte & ~0x8f) != 0) {
                return false;
            }
            if ((entityByte & 5) != 0) {
                if (slot == 5 && (entityByte & 5) == 4)
                    return false;
                if ((entityByte & 5) == 1 && ++topACount > 2) {
                    //max 2 top A entities
                    return false;
                }
                screenAddress += 4;
            } else if ((entityByte & 2) != 0) {
                screenAddress++;
                if ((spentSize += 8) >= 10)
                    return false;
            } else {
                screenAddress += RomManager.StaticAccess.readByte(screenAddress) + 1;
            }
            entityByte = RomManager.StaticAccess.readByte(screenAddress++);
        }

        if (slot == 6 && spentSize + entityByte >= 10)
            return false;
        return true;
    }

    public int addEntity(int horizontalScreen, int verticalScreen, int slot, int entityType, int entityX, int entityY, int entityData) {
        return addEntity(horizontalScreen, verticalScreen, slot, entityType, entityX, entityY, entityData, 1);
    }

    /**
     * Adds an entity record for 'slot' and returns the slot, 6 plus the list's size count for slot
     * 6, or -1. The list is moved to a free block when it is shared or lacks 5 free bytes after it
     * (4 for slot 6). Type 0x24 prepends a 2-byte record. Slot 5 and the top-priority slot prepend
     * 5-byte records, and the next slot inserts one after the first top-A record. Other slots
     * append a 4-byte entry and raise the count.
     */
    private int addEntity(int horizontalScreen, int verticalScreen, int slot, int entityType, int entityX, int entityY, int entityData, int attempt) {
        if (attempt >= 4) {
            return -1;
        }
        if (!canAddEntity(horizontalScreen, verticalScreen, slot)) {
            return -1;
        }

        int screenAddress = resolveEntityScreenAddress(horizontalScreen, verticalScreen);
        int address = screenAddress;

        int entityByte = RomManager.StaticAccess.readByte(address++);

        int spentSize = 0;
        int topACount = 0;
        while ((entityByte & 0x80) != 0) {
            if ((entityByte & ~0x8f) != 0) {
                return -1;
            }
            if ((entityByte & 5) != 0) {
                if (slot == 5 && (entityByte & 5) == 4)
                    return -1;
                if ((entityByte & 5) == 1 && ++topACount > 2) {
                    //max 2 top A entities
                    return -1;
                }
                address += 4;
            } else if ((entityByte & 2) != 0) {
                address++;
                if ((spentSize += 8) >= 10)
                    return -1;
            } else {
                address += RomManager.StaticAccess.readByte(address) + 1;
            }
            entityByte = RomManager.StaticAccess.readByte(address++);
        }

        // Example: a list with one 2-byte record and 1 entity gives 8 + 1 = 9; type 0x24 would add
        // 7 more.
        int totalSize = spentSize + entityByte;
        if (entityType == 0x24) {
            totalSize += 7;
        }
        if (slot == 6 && totalSize >= 10)
            return -1;

        // address now points just past the count byte, so the count is at address - 1 and the list
        // ends 4 bytes per entity later.
        int entityAddress = address - 1;
        int endAddress = address + 4 * entityByte;
        int entitySize = endAddress - screenAddress;

        int originalAddress = screenAddress;

        int freeBlock;

        boolean moved = false;
        if (countEntityScreenReferences(screenAddress) == 1) {
            moved = true;
        }
        // A shared list is always copied, so the other screens keep the old one.
        if (!moved || RomManager.StaticAccess.readByte(endAddress) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 1) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 2) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 3) != 0xff
                || slot != 6 && RomManager.StaticAccess.readByte(endAddress + 4) != 0xff) {
            if ((freeBlock = KiddEd.findFreeBlock(entitySize + (slot != 6 ? 5 : 4), screenAddress / 0x4000)) < 0) {
                if (relocateEntityData() || (isEntitiesLevelBank() || JalbeNixEditorModel.moveEntityData()) && relocate()) {
                    return addEntity(horizontalScreen, verticalScreen, slot, entityType, entityX, entityY, entityData, attempt + 1);
                }
                return -1;
            }
            entityAddress += freeBlock - screenAddress;
            endAddress = freeBlock + entitySize;
            screenAddress = freeBlock;
        }

        if (RomManager.StaticAccess.readByte(endAddress) == 0xff
                && RomManager.StaticAccess.readByte(endAddress + 1) == 0xff
                && RomManager.StaticAccess.readByte(endAddress + 2) == 0xff
                && RomManager.StaticAccess.readByte(endAddress + 3) == 0xff
                && (slot == 6 || RomManager.StaticAccess.readByte(endAddress + 4) == 0xff)) {
            TransactionManager.getInstance().addTransactionObject(this, entityByte);
            if (screenAddress != originalAddress) {
                RomManager.StaticAccess.copyBytes(originalAddress, screenAddress, entitySize);
                if (moved) {
                    RomManager.StaticAccess.fill(originalAddress, originalAddress + entitySize, 0xff);
                }
            }
            address = resolveEntityScreenAddressPointer(horizontalScreen, verticalScreen);
            RomManager.StaticAccess.writeByte(address, screenAddress & 0xff);
            RomManager.StaticAccess.writeByte(address + 1, 0x80 | ((screenAddress >> 8) & 0x3f));

            int position = endAddress;
            if (entityType == 0x24) {
                // Type 0x24 gets only its 2-byte record (0x82 and the data byte); type, x and y
                // are not written.
                RomManager.StaticAccess.copyBytes(screenAddress, screenAddress + 2, entitySize);
                int headerPosition = screenAddress;
                RomManager.StaticAccess.writeByte(headerPosition++, 0x82);
                RomManager.StaticAccess.writeByte(headerPosition++, entityData);
                return slot;
            }
            if (slot == 5) {
                RomManager.StaticAccess.copyBytes(screenAddress, screenAddress + 5, entitySize);
                position = screenAddress;
                RomManager.StaticAccess.writeByte(position++, 0x84);
            } else if (slot == getTopPrioritySlot()) {
                RomManager.StaticAccess.copyBytes(screenAddress, screenAddress + 5, entitySize);
                position = screenAddress;
                RomManager.StaticAccess.writeByte(position++, 0x81);
            } else if (slot == getTopPrioritySlot() + 1) {
                if (topACount < 1)
                    throw new IllegalArgumentException("Cannot add entity with Top B priority if there is no entity with Top A priority.");

                //need to add after top priority a entity
                int scanPosition = screenAddress;
                int firstByte = RomManager.StaticAccess.readByte(scanPosition++);

                while ((firstByte & 0x80) != 0) {
                    if ((firstByte & 5) != 0) {
                        scanPosition += 4;
                        if ((firstByte & 1) != 0)
                            break;
                    } else if ((firstByte & 2) != 0) {
                        scanPosition++;
                    } else {
                        scanPosition += RomManager.StaticAccess.readByte(scanPosition) + 1;
                    }
                    firstByte = RomManager.StaticAccess.readByte(scanPosition++);
                }
                //now scanPosition points to where the entry is added
                int insertAddress = scanPosition;
                RomManager.StaticAccess.copyBytes(insertAddress, insertAddress + 5, entitySize);
                position = insertAddress;
                RomManager.StaticAccess.writeByte(position++, 0x81);
            } else {
                // Plain entries raise the count byte and go at the end of the list.
                RomManager.StaticAccess.incByte(entityAddress);
            }

            RomManager.StaticAccess.writeByte(position++, entityType);
            RomManager.StaticAccess.writeByte(position++, entityX);
            RomManager.StaticAccess.writeByte(position++, entityY);
            RomManager.StaticAccess.writeByte(position++, entityData);
        }
        if (slot != 6) {
            return slot;
        }
        // Example: adding to slot 6 in a list with count 2 and no 2-byte records returns 8.
        return 6 + totalSize;
    }

    /**
     * Throws when no entity pointer references the address, so callers must pass addresses taken
     * from the table.
     */
    private int countEntityScreenReferences(int address) {
        int count = 0;
        int screenPointersTable[] = getEntityScreenAddresses();
        for (int index = 0; index < screenPointersTable.length; index++) {
            if (address == screenPointersTable[index]) {
                count++;
            }
        }
        if (count <= 0) {
            throw new IllegalArgumentException("Invalid screen address!: " + Integer.toHexString(address).toUpperCase());
        }
        return count;
    }

    /**
     * Slot 0 (the player) is always valid; other slots need a source recorded by getSAT.
     */
    public boolean isEntityValid(int entity) {
        return entity == 0 || (entity >= 0 && entitySources[entity] > 0);
    }

    /**
     * Maps a sprite entry to its slot, and the eight tentacle slots collapse to the first. For
     * example, tentacle slot 10 and a sprite from offset 384 (slot 12) give 10.
     */
    public int getEntityIndex(int entity) {
        int index = entityPointers[entity & 63] / 32;
        if (index < entityOctopusTentacle || index >= entityOctopusTentacle + 8)
            return index;
        return entityOctopusTentacle;
    }


	/**
	 * Returns the four values type, vertical, horizontal and data. Slot 0 reads the start tables;
	 * the tentacle slot reads the tentacle table at 0x7102, indexed by the tentacle's byte, with
	 * its entry plus 2; other slots read the record bytes. An invalid slot gives zeros.
	 */
	public int[] getEntityData(int index) {
		int[] data = new int[4];
		if(!isEntityValid(index)) return data;
		if (index == 0x0) {
			data[0] = 1;
			data[1] = RomManager.StaticAccess.readByte(getAddressStartPositionVpos()); // vertical player position
			data[2] = RomManager.StaticAccess.readByte(getAddressStartPositionHpos()); // horizontal player position
			if(getAddressStartVehicle() > 0) data[3] = RomManager.StaticAccess.readByte(getAddressStartVehicle());
		} else if (entitySources[index] > 0x0) {
			if (index == entityOctopusTentacle) {
				data[0] = 0x24;
				int tentacleData = RomManager.StaticAccess.readWord(0x7102 + (RomManager.StaticAccess.readByte(entitySources[index]) - 1) * 2) + 2;
				data[1] = RomManager.StaticAccess.readByte(tentacleData + 1);
				data[2] = RomManager.StaticAccess.readByte(tentacleData + 2);
				data[3] = RomManager.StaticAccess.readByte(entitySources[index]);
			} else RomManager.StaticAccess.readBytes(data, entitySources[index]);
		}
		return data;
	}

	public int[] getEntityScreenData(int horizontalScreen, int verticalScreen) {
		return getEntityScreenData(resolveEntityScreenAddress(horizontalScreen, verticalScreen));
	}

	public int[] getEntityScreenData(int screenAddress) {
		return RomManager.StaticAccess.readBytes(new int[calcEntityScreenSize(screenAddress)], screenAddress);
	}

	/**
	 * Writes back values in the layout getEntityData returns, and records a transaction only when
	 * something differs.
	 */
	public void setEntityData(int index, int[] entityData) {
		if (index == 0x0) {
			// are there changes?
			if (RomManager.StaticAccess.readByte(getAddressStartPositionHpos()) != entityData[2]
					|| RomManager.StaticAccess.readByte(getAddressStartPositionVpos()) != entityData[1]
					|| (getAddressStartVehicle() > 0 && RomManager.StaticAccess.readByte(getAddressStartVehicle()) != entityData[3])) {
				TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
				RomManager.StaticAccess.writeByte(getAddressStartPositionHpos(), entityData[2]); // horizontal player position
				RomManager.StaticAccess.writeByte(getAddressStartPositionVpos(), entityData[1]); // vertical player position
				if(getAddressStartVehicle() > 0) RomManager.StaticAccess.writeByte(getAddressStartVehicle(), entityData[3]);
			}
		} else if (entitySources[index] > 0x0) {
			if (index == entityOctopusTentacle) {
				int entityNumber = RomManager.StaticAccess.readByte(entitySources[index]);
				int tentacleData = RomManager.StaticAccess.readWord(0x7102 + (entityNumber - 1) * 2);
				if (entityNumber != entityData[3] || RomManager.StaticAccess.readByte(tentacleData + 1) != entityData[1]
						|| RomManager.StaticAccess.readByte(tentacleData + 2) != entityData[2]) {
					TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
					RomManager.StaticAccess.writeByte(entitySources[index], entityData[3]);
					setEntityPosition(index, entityData[1], entityData[2]);
				}
			} else {
				boolean change = false;
				for (int i = 0; i < entityData.length && !change; i++)
					change = RomManager.StaticAccess.readByte(entitySources[index] + i) != entityData[i];
				if (change) {
					TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
					RomManager.StaticAccess.writeBytes(entityData, entitySources[index]);
				}
			}
		}
	}

	/**
	 * If both slots are loaded, swaps their 4-byte records. If the target slot is empty, removes
	 * the entity and adds it again at newIndex, throwing if that add fails. The tentacle slot and
	 * empty source slots are ignored.
	 */
	public void setEntitySlot(int horizontalScreen, int verticalScreen, int index, int newIndex) {
		if (index == entityOctopusTentacle || entitySources[index] == 0) return;
		if (index != newIndex) {
			if (entitySources[newIndex] > 0x0) {
				TransactionManager.getInstance().addTransactionObject(this, newIndex);
				int[] entity = RomManager.StaticAccess.readBytes(new int[4], entitySources[newIndex]);
				RomManager.StaticAccess.copyBytes(entitySources[index], entitySources[newIndex], entity.length);
				RomManager.StaticAccess.writeBytes(entity, entitySources[index]);
			} else {
				int[] entityData = getEntityData(index);
				removeEntity(index);
				if (addEntity(horizontalScreen, verticalScreen, newIndex, entityData[0], entityData[1], entityData[2], entityData[3]) < 0)
					throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Removes a slot's entry by shifting the rest of the screen's list down and filling the freed
	 * tail with 0xFF. The record format depends on the slot.
	 */
	public void removeEntity(int index) {

		if(entitySources[index] == 0) return;

		if (index == entityOctopusTentacle) {

			// remove tentacle
			if (RomManager.StaticAccess.readByte(entitySources[index] -1) == 0x82) {
				int size = calcEntityScreenSize(entitySources[index] + 1);
				TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
				RomManager.StaticAccess.copyBytes(entitySources[index] + 1, entitySources[index] - 1, size);
				RomManager.StaticAccess.fill(entitySources[index] -1 + size, entitySources[index] -1 + size + 2, 0xff);
			}
		} else if (index == 0x05) {
			// A 0x84 header just before the source marks the 5-byte slot-5 record.
			if (RomManager.StaticAccess.readByte(entitySources[index] -1) == 0x84) {
				int size = calcEntityScreenSize(entitySources[index] + 4);
				TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
				RomManager.StaticAccess.copyBytes(entitySources[index] + 4, entitySources[index] - 1, size);
				RomManager.StaticAccess.fill(entitySources[index] -1 + size, entitySources[index] -1 + size + 5, 0xff);
			}
		} else if (index >= (READ_WORD(0x7010) - 0xc300) / 0x20) {
			// shift the rest of the screen data over the removed 5-byte entity
			int address = entitySources[index] -1;
			int size = calcEntityScreenSize(address);
			int end = address + size;
			TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
			RomManager.StaticAccess.copyBytes(address + 5, address, size - 5);
			RomManager.StaticAccess.fill(end - 5, end, 0xff);
		} else {
			// find start of list
			int address = (0x06 == entityOctopusTentacle) ? entitySources[0x0e] : entitySources[0x06];
			address--;

			// Slots without a source give -1 here, so the loop moves on through slot 7 and up
			// until a source is found or index is passed.
			for (int i = 7; address < 0x8000 && i <= index; i++)
				address = (entitySources[i]) - 1;

			// number of entities in the list
			int value = RomManager.StaticAccess.readByte(address);
			// Position of the entry in the list. The count byte is at 'address' and entry k starts
			// at address + 1 + 4k, so (4k + 2) / 4 = k.
			int bit = (entitySources[index] - address + 1) / 4;
			if (entitySources[index] > address) {
				// remove entity
				TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
				if (bit < value -1) RomManager.StaticAccess.copyBytes(entitySources[index] + 4, entitySources[index], (value -1 - bit) * 4);
				RomManager.StaticAccess.fill(entitySources[index] + (value -1 -bit) * 4, entitySources[index] + (value -bit) *4, 0xff);
				// decrease the entity count
				RomManager.StaticAccess.decByte(address);
			}
		}
	}

	/**
	 * Removes the entity pointer slot of a deleted screen. Its list is freed if only this slot
	 * uses it, the following slots shift down by one, and 0xFFFF is written into the last slot (or
	 * slot 0's pointer when bonus entries follow). Nothing happens unless the entity routine is
	 * 0x6F48.
	 */
	private void removeEntityScreen(int horizontalScreen, int verticalScreen) {

		int entity = calcEntityIndex(horizontalScreen, verticalScreen);
		int number = getNumberOfEntityScreens();
		// check if update level entities is correct!
		if (getAddressUpdateLevelEntities() != 0x6f48) return;

		int value = 0xffff;
		// bonus screen removed?
		if (bonusLevel != null) {
			int s = calcScreenCount();
			if (s < getNumberOfEntityScreens() - bonusLevel.calcScreenCount()) {
				// reduce number of entity screens by bonus screens
				number = s;
				value = RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(0x0));
			}
		}

		int address = resolveEntityScreenAddress(horizontalScreen, verticalScreen);

		int ref = countEntityScreenReferences(address);
		if (ref == 1) RomManager.StaticAccess.fill(address, address + calcEntityScreenSize(address), 0xff);

		address = resolveEntityScreenAddressPointer(entity);
		int i = address + 2;
		for (int j = entity; j < number -1; j++) {
			RomManager.StaticAccess.writeByte(address++, RomManager.StaticAccess.readByte(i++));
			RomManager.StaticAccess.writeByte(address++, RomManager.StaticAccess.readByte(i++));
		}

		RomManager.StaticAccess.writeWord(address, value);
	}

	/**
	 * Writes a new castle entity table into one free block: 'number' prefix entries, then one
	 * entry per grid cell in row order, followed by the lists. Empty cells point at the previous
	 * list. Example: number 2 and a 2x2 grid with lists of 5, none, 3 and 4 bytes need 4 + 7 + 2 +
	 * 5 + 6 = 24 bytes. The lists start at block + 12; the prefix entries and the empty cell point
	 * at block + 12, the others at + 17 and + 20.
	 */
	private void mapEntityScreensToCastleLayout(int[][][] screens) {

		// tabulka indexov pre jednotlivé horizontálne screeny
		int number = calcEntityDataIndex(0x1, 0);
		int size = 0x2 * number;
		// vypočítame maximálnu potrebnú veľkosť tabuľky
		for (int i = 0; i < screens.length; i++)
			for (int j = 0; j < screens[i].length; j++) {
				if (screens[i][j] != null) size += 2 + screens[i][j].length;
				else size += 2;
			}

		int bankId = getEntitiesBank();

		// neexistuje dache dostatočne veľké voľné miesto už na
		// konkrétnej banke, v tom prípade neriskujem a vyskočím
		int block = KiddEd.findFreeBlock(size, bankId);
		if(block < 0) throw new IllegalStateException("Not enough space to map entity screens to castle layout.");

		int dstSrc = block;
		int address = block + (screens.length * screens[0].length + number) * 2;
		while(number-- > 0) {
			RomManager.StaticAccess.writeWord(dstSrc, 0x8000 | address & 0x3fff);
			dstSrc += 2;
		}

		int previous = address;
		for (int i = 0; i < screens.length; i++)
			for (int j = 0; j < screens[i].length; j++)
				if (screens[i][j] != null) {
					RomManager.StaticAccess.writeWord(dstSrc, 0x8000 | address & 0x3fff);
					dstSrc += 2;
					RomManager.StaticAccess.writeBytes(screens[i][j], address);
					previous = address;
					address += screens[i][j].length;
				}
				else {
					RomManager.StaticAccess.writeWord(dstSrc, 0x8000 | previous & 0x3fff);
					dstSrc += 2;
				}

		setEntityDataAddress(0x8000 | block & 0x3fff);
	}

	/**
	 * Undoes the castle prefix. The first entry's list is erased (first byte 0xFF) when no more
	 * than 'count' entries use it, the prefix entries become 0xFFFF, and the table pointer moves
	 * past them.
	 */
	private void removeUnusedCastleLayoutEntities() {

		int count = calcEntityDataIndex(0x1, 0);
		int address = getEntityDataAddress();

		int screenAddress = RomManager.RESOLVE_ADDRESS(READ_WORD(address), getEntitiesBank());
		if (countEntityScreenReferences(screenAddress) <= count)
			RomManager.StaticAccess.writeByte(RomManager.RESOLVE_ADDRESS(screenAddress, getEntitiesBank()), 0xff);

		while(count-- > 0) {
			RomManager.StaticAccess.writeWord(RomManager.RESOLVE_ADDRESS(address, getEntitiesBank()), 0xffff);
			address += 2;
		}

		setEntityDataAddress(0x8000 | address & 0x3fff);
	}

	public boolean canSetStartScreen() {
		if(getScrollability() != 0x80) return false;
		return true;
	}

	public void setStartScreen(int hVal, int vVal) {
		setStartScreen(hVal, vVal, true);
	}

	/**
	 * Moves the castle start screen to (hVal, vVal); the descriptor stores the start column
	 * 1-based. With revalidate, the entity lists of all valid cells are read again using the old
	 * prefix count, erased, and written back as a fresh table. Hidden tiles are re-encoded when
	 * the start row changed.
	 */
	private void setStartScreen(int hVal, int vVal, boolean revalidate) {

		if(!canSetStartScreen()) return;
		TransactionManager.getInstance().addTransactionObject(this, -0x03);

		int previousVertical = getStartVerticalScreenNumber();
		int number = calcEntityDataIndex(0x1, 0);

		setStartHorizontalScreenNumber(hVal +1);
		setStartVerticalScreenNumber(vVal);

		// spočítam berem validné vertikálne screeny
		int w = 0, h = 1;
		for (int i = 0; i < getValidScreens().length; i++)
			for (int j = h - 1; j < getValidScreens()[i].length; j++) {
				if (isValidScreen(j, i)) {
					if (i + 1 > w) w = i + 1;
					if (j + 1 > h) h = j + 1;
				}
			}

		// Max vertical becomes the larger of the valid row count and this screen index.
		int screen = vVal * getMaxHorizontalScreenNumber() + hVal;
		setMaxVerticalScreenNumber(Math.max(w, screen));

		if (revalidate) {

			int[][][] screens = new int[w][h][];

			// vypočítam validovaný levelEntities
			for (int i = 0; i < screens.length; i++)
				for (int j = 0; j < screens[i].length; j++)
					if (isValidScreen(j, i)) {
						screen = i *h +j;
						screens[i][j] = getEntityScreenData(resolveEntityScreenAddress(number + screen));
					}

			// vymažeme pôvodné entity screeny
			int orig = calcScreenCount() + number;
			for (int i = 0; i < orig; i++) {
				int address = resolveEntityScreenAddress(i);
				int size = calcEntityScreenSize(address);
				if(size > 0) RomManager.StaticAccess.fill(address, address + size, 0xff);
			}
			RomManager.StaticAccess.fill(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + orig * 2, 0xff);

			// a zapíšem validné obrazovky do editora hradov
			mapEntityScreensToCastleLayout(screens);
		}

		// update hidden tiles
		if(vVal != previousVertical) updateHiddenTilesStartVerticalScreenNumber(previousVertical);

		updateValidScreens();
	}

	/**
	 * Reverses the order of the first calcScreenCount() entity pointers, plus the bonus level's
	 * extra screens when this is a BonusLevel, by swapping from both ends.
	 */
	private void invertEntityScreens() {

		// check if update level entities is correct!
		if (getAddressUpdateLevelEntities() != 0x6f48) return;

		int screens = calcScreenCount();
		// invertujeme aj bonus level
		if (this instanceof BonusLevel) screens += calcScreenNumber(getStartHorizontalScreenNumber() -1, 0);

		for (int i = 0; i < screens -1 -i; i++)
			swapEntityScreens(i, screens -1-i);
	}

	/**
	 * Swaps two 2-byte table entries byte by byte.
	 */
	private void swapEntityScreens(int ind1, int ind2) {

		// check if update level entities is correct!
		if (getAddressUpdateLevelEntities() != 0x6f48) return;

		int addr1 = resolveEntityScreenAddressPointer(ind1);
		int addr2 = resolveEntityScreenAddressPointer(ind2);
		int value = RomManager.StaticAccess.readByte(addr1);
		RomManager.StaticAccess.writeByte(addr1, RomManager.StaticAccess.readByte(addr2));
		RomManager.StaticAccess.writeByte(addr2, value);
		value = RomManager.StaticAccess.readByte(addr1 +1);
		RomManager.StaticAccess.writeByte(addr1 +1, RomManager.StaticAccess.readByte(addr2 +1));
		RomManager.StaticAccess.writeByte(addr2 +1, value);
	}

	/**
	 * Returns the size in bytes of the entity screen data starting at the given
	 * address, or 0 if the data is not valid.
	 */
	protected static int calcEntityScreenSize(int address) {
		int index = address;
		int value = RomManager.StaticAccess.readByte(index++);
		int d = 0;
		// Walks the record headers while bit 7 is set. Example: 0x81 t x y d, then count 3 and 12
		// entry bytes, gives 1 + 4 + 1 + 12 = 18.
		for (; (value & 0x80) != 0; value = RomManager.StaticAccess.readByte(index++)) {
			if ((value & ~0x8f) != 0) return 0;
			// 5 bytes
			if ((value & 0x5) != 0) {
				index += 4;
			}
			// 2 bytes
			else if ((value & 0x2) != 0) {
				index++;
				d += 8;
				if (d > 10) return 0;
			} else index += RomManager.StaticAccess.readByte(index) +1;
		}
		// 4 bytes per entity
		index += value << 2;
		// at most 10 entities
		if (d + value > 10) return 0;
		return index - address;
	}

	/**
	 * The word at 0x7010 in bank 1 is a slot address. 0xC300 is 49920, the slot base that getSAT
	 * uses, and slots are 0x20 bytes, so 0xC3A0 gives slot 5.
	 */
	public static int getTopPrioritySlot() {
		return (RomManager.getInstance().READ_WORD(0x7010, 1) - 0xc300) / 0x20;
	}

	/**
	 * Castle tables have calcEntityDataIndex(1, 0) prefix entries before the screens. With a bonus
	 * level, its own count is returned instead; it covers both levels and must not be smaller.
	 */
	protected int getNumberOfEntityScreens() {
		int size = getScrollability() == 0x80 ? calcEntityDataIndex(0x1, 0) : 0;
		size += calcScreenCount();
		if(bonusLevel != null) {
			int screens = bonusLevel.getNumberOfEntityScreens();
			if(screens < size) throw new IllegalStateException("The number of entity screens with the bonus level must be greater or equal to the number of entity screens without it.");
			return screens;
		} else return size;
	}

	/**
	 * A failing entry ends the list early; only a failure at entry 0 is rethrown.
	 */
	protected int[] getEntityScreenAddresses() {
		int[] addresses = new int[getNumberOfEntityScreens()];
		for (int i = 0; i < addresses.length; i++) {
			try {addresses[i] = resolveEntityScreenAddress(i);}
			catch (Exception e) {if (i <= 0 && e instanceof RuntimeException) throw (RuntimeException) e;
				return Arrays.copyOf(addresses, i);}
		}
		return addresses;
	}
	
	// aktuelle Leveldaten
	
	/**
	 * löscht alle nicht mehr benutzen Level Screens
	 */
	private void clearLayout() {
		/*
		 * screenPointers kann Offsets enthalten, deshalb werden diese in einem "Arbeitsarray" gespeichert
		 */
		HashSet<Integer> usedScreenAddresses = new HashSet<Integer>();
		// Frees everything the layout occupies before moveTo writes a new copy: every screen, its
		// pointer slots, and row entries that only led to freed screens. The gap between the
		// pointer table and the first screen is then freed with 0xFF, after other data in it is
		// relocated. This happens only if the gap holds nothing but freed bytes, the meta-tileset
		// and whole screens; otherwise the gap is left as it was.
		int[] screenPointers = getScreenPointers();
		
		if (getScrollability() == 0x81) {
			// Screen 0 wird durch Level Pointer und nicht über Screen Pointer angesprochen
			int[] tmp = new int[screenPointers.length + 1];
			System.arraycopy(screenPointers, 0, tmp, 1, screenPointers.length);
			screenPointers = tmp;
			screenPointers[0] = READ_WORD(getLayoutPointer());
		}
		
		if (bonusLevel != null && !isCompressed()) {
			int[] bonusScreenpointers = bonusLevel.getScreenPointers();
			
			int[] s = screenPointers;
			screenPointers = new int[s.length + bonusScreenpointers.length];
			System.arraycopy(s, 0, screenPointers, 0, s.length);
			System.arraycopy(bonusScreenpointers, 0, screenPointers, s.length, bonusScreenpointers.length);
		}
		
		// kleinste Screen Address bestimmen
		int minScreenAddress = 0x10000;
		
		int[] entityScreenAddresses = getEntityScreenAddresses();
		
		// alle vom Level belegten Screens löschen
		for (int i = 0; i < screenPointers.length; i++) {
			// zeigt auf Screen Offset?
			if (screenPointers[i] < 0) {
				continue;
			}
			
			int screenAddress = READ_WORD(screenPointers[i]);
			
			if (screenAddress < 0x8000 || screenAddress >= 0xc000) {
				continue;
			}
			
			if (screenAddress < minScreenAddress && screenAddress > getLayoutPointer()) {
				minScreenAddress = screenAddress;
			}
			
			// Screen Address eintragen
			usedScreenAddresses.add(screenAddress);
			// Screen Size berechnen
			int size = calcScreenSize(screenAddress);
			
			// Wenn der naechste Screen direkt hinter diesem Screen beginnt, gehört ein weiteres Byte dazu
			if (i + 1 < screenPointers.length && screenPointers[i + 1] >= 0 && READ_WORD(screenPointers[i + 1]) == screenAddress + size + 1) {
				size++;
			}
			
			// Entity Daten, die im Screen liegen, vorher verschieben
			for (int sa : entityScreenAddresses) {
				if (sa >= RESOLVE_ADDRESS(screenAddress) && sa < RESOLVE_ADDRESS(screenAddress) + size) {
					relocateEntityData();
				}
			}
			
			// Screen Size freigeben
			RomManager.StaticAccess.fill(RESOLVE_ADDRESS(screenAddress), RESOLVE_ADDRESS(screenAddress) + size, 0xff);
			
			// Pointer freigeben
			for (int ii = i; ii < screenPointers.length; ii++) {
				if (screenPointers[ii] >= 0) {
					if (READ_WORD(screenPointers[ii]) == screenAddress) {
						RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(screenPointers[ii]), 0xffff);
					}
				}
			}
		}
		
		// Layout Pointer suchen, welche exklusiv auf Screen Daten zeigen, die gelöscht wurden
		for (int p = getLayoutPointer(); READ_WORD(p) >= 0x8000 && READ_WORD(p) < 0xc000; p += 2) {
			boolean free = true;
			// For each row entry, checks its screen entries up to the remaining screen count.
			// Entries that lead to freed screens become 0xFFFF, and the row entry is freed only if
			// none of its entries leads to a live screen within the level's dimensions.
			lplines: for (int i = 0; i < screenPointers.length - (p - getLayoutPointer()) / 2; i++) {
				int addr = READ_WORD(p) + i * 2;
				if (isEntitiesLevelBank() && addr >= getEntityDataAddress() && addr < getEntityDataAddress() + entityScreenAddresses.length * 2) {
					// Layout überschneidet sich mit Entity Level Data - keine freien Leveldaten
					break lplines;
				}
				
				if (usedScreenAddresses.contains(READ_WORD(addr))) {
					// Pointer auf gelöschten Screen freigeben
					RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(addr), 0xffff);
				} else if (READ_WORD(addr) == 0xffff) {
					// unbenutzt
				} else if (READ_WORD(addr) >= 0x8000 && READ_WORD(addr) < 0xc000) {
					if (i <= getMaxHorizontalScreenNumber() || i <= getMaxVerticalScreenNumber()) {
						// Pointer zeigt woanders hin - gültiger Pointer
						free = false;
					} else {
						break lplines;
					}
				} else {
					// Pointer zeigt irgendwo hin - Loop verlassen
					break lplines;
				}
				
			}
			if (free) {
				// Layout Pointer freigeben
				RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(p), 0xffff);
			}
		}
		
		// benutzte Meta Tileset merken
		boolean metaTileset = JalbeNixDataModel.hasMetaTilesetsPerLevel() && getMetaTilesetPointer() >= getLayoutPointer() + screenPointers.length * 2 && getMetaTilesetPointer() < minScreenAddress;
		
		// Relocate unused Screen Layout into Freespace
		if (minScreenAddress < 0x10000 && minScreenAddress > getLayoutPointer() + screenPointers.length * 2) {
			// Screen Layout verschieben
			HashSet<Integer> freedAddresses = new HashSet<Integer>();
			
			// First pass: free 0xFF bytes in the gap are turned into 0 and recorded, so
			// relocateDataInRange can't place moved data there. A 0xFF byte followed by 0xC1 at
			// +0x80 and 0 at +0xC2 begins a screen in the 127 + 65 packet form, and that screen is
			// skipped whole.
			for (int addr = getLayoutPointer() + screenPointers.length * 2; addr < minScreenAddress; addr++) {
				if (metaTileset && addr == getMetaTilesetPointer()) {
					addr += JalbeNixMetaTileset.getSize();
				}
				
				if ((READ_WORD(addr - 2) == 0xffff || READ_WORD(addr - 2) == 0x0000) && usedScreenAddresses.contains(READ_WORD(addr))) {
					// Pointer auf gelöschten Screen freigeben
					RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(addr), 0xffff);
				}
				
				if (READ_BYTE(addr) == 0xff) {
					if (READ_BYTE(addr + 0x80) == 0xc1 && READ_BYTE(addr + 0x80 + 0x42) == 0x00) {
						addr += 0x80 + 0x42;
					} else {
						RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(addr), 0x00);
						
						// alle Adressen markieren und dannach schauen, ob die folgenden Offsets alle leer sind
						freedAddresses.add(addr);
					}
				}
			}
			
			JalbeNixEditorModel.relocateDataInRange(RESOLVE_ADDRESS(getLayoutPointer() + screenPointers.length * 2), RESOLVE_ADDRESS(minScreenAddress), freedAddresses);
			
			// danach Zeiger entfernen, die auf 0x0000 zeigen
			for (int addr = getLayoutPointer() + screenPointers.length * 2; (addr + 1) < minScreenAddress && ((READ_WORD(addr) >= 0x8000 && READ_WORD(addr) < 0xc000) || (READ_WORD(addr) == 0x0000)); addr += 2) {
				if (READ_WORD(addr) > 0) {
					if (READ_WORD(READ_WORD(addr)) == 0xffff) {
						RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(addr), 0x0000);
						freedAddresses.add(addr);
						freedAddresses.add(addr + 1);
					}
				}
			}
			
			// mit 0xff füllen
			for (int addr = getLayoutPointer() + screenPointers.length * 2; addr < minScreenAddress; addr++) {
				if (metaTileset && addr == getMetaTilesetPointer()) {
					addr += JalbeNixMetaTileset.getSize();
				}
				// A byte that is still neither 0 nor 0xFF is live data, so the gap is given up and
				// only the recorded bytes are set back to 0xFF.
				if (READ_BYTE(addr) != 0x00 && READ_BYTE(addr) != 0xff) {
					for (Integer i : freedAddresses) {
						RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(i), 0xff);
					}
					
					return;
				}
			}
			
			if (metaTileset) {
				RomManager.StaticAccess.fill(RESOLVE_ADDRESS(getLayoutPointer() + screenPointers.length * 2), RESOLVE_ADDRESS(getMetaTilesetPointer()), 0xff);
				RomManager.StaticAccess.fill(RESOLVE_ADDRESS(getMetaTilesetPointer() + JalbeNixMetaTileset.getSize()), RESOLVE_ADDRESS(minScreenAddress), 0xff);
			} else {
				RomManager.StaticAccess.fill(RESOLVE_ADDRESS(getLayoutPointer() + screenPointers.length * 2), RESOLVE_ADDRESS(minScreenAddress), 0xff);
			}
			
			for (Integer i : freedAddresses) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(i), 0xff);
			}
			
		}
	}
	
	
	/**
	 * verschiebt layout data
	 */
	public boolean relocate() {
		return relocate(0);
	}
	
	/**
	 * Finds a free block anywhere for the level plus 'size' extra bytes, capped at one 16 KB bank,
	 * and moves the level there.
	 */
	public boolean relocate(int size) {
		int free = KiddEd.findFreeBlock(Math.min(0x4000, calcRequiredSize() + size));
		if (free < 0) {
			return false;
		}
		
		return moveTo(free, size);
	}
	
	/**
	 * Kopiert einen Bildschirm, verschiebt aber nicht den ganzen Level. Setzt den neuen Bildschirm automatisch
	 */
	public boolean copyScreen(int hpos, int vpos) {
		// Gives (hpos, vpos) its own copy of a shared layout in the same bank. Without space, it
		// relocates the level instead and returns that result. This also separates shared layouts,
		// because moveTo writes one copy per screen position (see decompressLayout).
		int source = getScreenAddress(hpos, vpos);
		int offset = calcScreenSize(source);
		int address = KiddEd.findFreeBlock(offset, getBank());
		
		if (address < 0) {
			return relocate();
		}
		
		RomManager.StaticAccess.copyBytes(RESOLVE_ADDRESS(source), address, offset);
		
		setScreenAddress(hpos, vpos, 0x8000 | (address & 0x3fff));
		
		return true;
	}
	
	/**
	 * is true while relocating
	 */
	public boolean isMoving() {
		return moving;
	}
	
	public boolean isMovingEntityData() {
		return movingEntityData;
	}
	
	/**
	 * Wenn sich 2 oder 3 Screen Layouts überlappen, werden alle Screens hinter dem ersten Layout verschoben
	 */
	public void relocateOverlappingScreenLayouts() {
		for (int screenAddress : getScreenAddresses()) {
			if (screenAddress + 0x80 + 0x42 + 0x80 + 0x42 >= 0xc000) {
				continue;
			}
			
			// Looks for a packet terminator at +0xC2, followed by a 65-byte packet header (0xC1)
			// at +0x142 and its terminator at +0x184. A screen showing this pattern is moved to
			// its own block.
			if (READ_BYTE(screenAddress + 0x80 + 0x42) == 0x00 && READ_BYTE(screenAddress + 0x80 + 0x42 + 0x80) == 0xc1 && READ_BYTE(screenAddress + 0x80 + 0x42 + 0x80 + 0x42) == 0x00) {
				relocateScreenLayout(screenAddress);
			}
		}
	}
	
	/**
	 * verschiebt alle Screens, die noch als komprimierte Screens gespeichert sind in ein neues Layout Format
	 */
	public void rewriteLayout() {
		// Converts screens in the 127 + 65 packet form (0xFF at the start, 0xC1 at +0x80, 0 at
		// +0xC2) to the 126 + 66 form that setLayout expects. The header becomes 0xFE, the 127th
		// data byte moves to +0x80 over the old header, and 0xC2 is written at +0x7F.
		for (int screenAddress : getScreenAddresses()) {
			if (READ_BYTE(screenAddress) == 0xff && READ_BYTE(screenAddress + 0x80) == 0xc1 && READ_BYTE(screenAddress + 0x80 + 0x42) == 0x00) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddress), 0xfe);
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddress + 0x80), READ_BYTE(screenAddress + 0x80 - 1));
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddress + 0x80 - 1), 0xc0 | ((0x80 + 2) & 0xff));
			}
		}
	}
	
	/**
	 * verschiebt ein Level an einen bestimmten Ort
	 */
	public boolean moveTo(final int address) {
		return moveTo(address, 0);
	}
	
	/**
	 * Moves the level to ROM offset 'address'. It checks that the target is free, reserves it with
	 * 0 and decompresses all screens into 195-byte copies. It then frees the old layout with
	 * clearLayout and writes [pointer table][screens][bonus screens] at the start, followed by the
	 * entity data and, at the end of the block, the meta-tileset. A change in entity data size
	 * throws. Returns false when already moving, when the level is empty, or when the block would
	 * cross a 16 KB bank.
	 */
	public boolean moveTo(final int address, int extraSpace) {
		final int size = calcRequiredSize();
		if (isMoving() || isMovingEntityData() || size <= 0 || (address & 0x3fff) + size + extraSpace > 0x4000) {
			return false;
		}
		
		for (int i = 0; i < size; i++) {
			if (RomManager.StaticAccess.readByte(address + i) != 0xff) {
				throw new RuntimeException("moveTo: " + Integer.toHexString(address + i) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(address + i)));
			}
		}
		
		// Filling with 0 keeps findFreeBlock from handing out the target while clearLayout and the
		// entity move run.
		RomManager.StaticAccess.fill(address, address + size + extraSpace, 0x00);
		
		try {
			moving = true;
			
			if (bonusLevel == null && JalbeNixEditorModel.isBonusLevelCompressed()) {
				JalbeNixEditorModel.relocateBonusLevel();
			}
			
			int entityPages = calcEntityDataSize();
			
			int[][] layout = decompressLayout();
			int[] newLayoutData = layout[0];
			int[] newLayoutPointers = layout[1];
			
			// neue Daten schreiben
			int newLayoutPointer = 0x8000 | (address & 0x3fff);
			
			Object bonusScreenPointer = null;
			// ScreenAdressen der neuen Daten
			int layoutDataStartAddr = address + calcPointersSize();
			
			if (bonusLevel != null) {
				// compact layout data
				int[][] bonusLayout = bonusLevel.decompressLayout();
				// freie Daten löschen
				clearLayout();
				int[] bonusPointers = bonusLayout[1];
				// Platz für die Pointer des Bonuslevels
				layoutDataStartAddr += bonusPointers.length * 2;
				// Layout Daten des Bonuslevels hinter die Leveldaten schreiben
				RomManager.StaticAccess.writeBytes(bonusLayout[0], layoutDataStartAddr + newLayoutData.length);
				int[] total = new int[newLayoutPointers.length + bonusPointers.length];
				System.arraycopy(newLayoutPointers, 0, total, 0, newLayoutPointers.length);
				for (int i = 0; i < bonusPointers.length; i++) {
					total[newLayoutPointers.length + i] = bonusPointers[i] + newLayoutData.length;
				}
				newLayoutPointers = total;
			} else {
				clearLayout();
			}
			
			// Layout Pointer generieren
			for (int i = 0; i < newLayoutPointers.length; i++) {
				// decompressLayout returns 0x8000 | offset; adding the data start's offset within
				// the bank gives banked pointers. Example: a data start at ROM 0x1C012 turns
				// offsets 0 and 195 into 0x8012 and 0x80D5.
				newLayoutPointers[i] += layoutDataStartAddr & 0x3fff; // max 0x4000
			}
			
			RomManager.StaticAccess.writeBytes(newLayoutData, layoutDataStartAddr);
			setLayoutPointer(newLayoutPointer);
			// ROM offset / 0x4000 is the bank number, so 0x1C000 is bank 7.
			setBank(address / 0x4000 /* block */);
			writePointers(newLayoutPointers);
			
			JalbeNixEditorModel.moveMetaTileset(level, address + size - JalbeNixMetaTileset.getSize());
			
			// Größe der Entity Daten muss gleich bleiben
			if (calcEntityDataSize() != entityPages) {
				throw new IllegalStateException("Size of entity data changed from " + entityPages + " to " + calcEntityDataSize() + " while moving level " + (level + 1) + " to " + Integer.toHexString(address) + ".");
			}
			
			// Entity data goes directly before the meta-tileset at the end of the block.
			if (JalbeNixDataModel.hasEntitiesInLevelBank()) moveEntityData(address + size - (calcEntityDataSize() + JalbeNixMetaTileset.getSize()));
			
			// Unused extra space is returned to the free pool with 0xFF.
			if (extraSpace > 0 && RomManager.StaticAccess.readByte(address + size) == 0x00) {
				// freien Bereich mit 0xff überschreiben
				RomManager.StaticAccess.fill(address + size, address + size + extraSpace, 0xff);
			}
			
			return true;
		} finally {
			moving = false;
		}
	}
	
	/**
	 * verschiebt nur die Entity Data
	 */
	protected boolean moveEntityData(int address) {
		// Rewrites all entity lists at 'address' as [table of n pointers][lists]. The lists are
		// read first, then the old lists and table are erased with 0xFF. For each list, the target
		// must hold one repeated byte value over the list's length before it is written.
		// Unreadable lists become a single 0 byte (no entities). Returns the result of
		// JalbeNixEditorModel.moveEntityData().
		if (isMovingEntityData()) {
			return false;
		}
		
		try {
			movingEntityData = true;
			
			int entityDataPages = getNumberOfEntityScreens();
			
			int entityDataAddress = address + entityDataPages * 2;
			
			// Daten sammeln, loeschen und eintragen
			int[][] entityDataXY = new int[entityDataPages][];
			for (int i = 0; i < entityDataXY.length; i++) {
				try {
					int ead = resolveEntityScreenAddress(i);
					int c = calcEntityScreenSize(ead);
					if (c > 0) {
						entityDataXY[i] = RomManager.StaticAccess.readBytes(new int[c], ead);
					} else {
						entityDataXY[i] = new int[1];
					}
				} catch (Exception e) {
					entityDataXY[i] = new int[1];
				}
			}
			
			for (int i = 0; i < entityDataXY.length; i++) {
				try {
					int ead = resolveEntityScreenAddress(i);
					int c = calcEntityScreenSize(ead);
					if (c > 0) {
						RomManager.StaticAccess.fill(ead, ead + c, 0xff);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Entity Screen Address Pointers
			RomManager.StaticAccess.fill(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + entityDataPages * 2, 0xff);
			
			int ff = RomManager.StaticAccess.readByte(entityDataAddress);
			for (int i = 0; i < entityDataXY.length; i++) {
				for (int o = 0; o < entityDataXY[i].length; o++) {
					if (RomManager.StaticAccess.readByte(entityDataAddress + o) != ff) {
						throw new IllegalArgumentException("moveEntityData: " + Integer.toHexString(entityDataAddress + o) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(entityDataAddress + o)) + " expected: " + Integer.toHexString(ff));
					}
				}
				
				// Neue Daten schreiben
				RomManager.StaticAccess.writeBytes(entityDataXY[i], entityDataAddress);
				
				// Screen Address Pointer
				RomManager.StaticAccess.writeByte(address + 2 * i, entityDataAddress & 0xff);
				RomManager.StaticAccess.writeByte(address + 2 * i + 1, (0x80 | (entityDataAddress >> 8) & 0x3f)); // max 0x4000 group offset
				
				entityDataAddress += entityDataXY[i].length;
			}
			
			setEntityDataAddress(0x8000 | (address & 0x3fff));
			entitiesBank = address / 0x4000;
			
			return JalbeNixEditorModel.moveEntityData();
		} finally {
			movingEntityData = false;
		}
	}
	
	/**
	 * relocate all screens that are located in the given address range are relocated as well the entity data moves to another location, if it is
	 * before the end of the range
	 */
	public void relocateDataInRange(final int startAddress, final int endAddress, HashSet<Integer> freedAddresses) {
		if (!isMoving()) {
			int[] screenAddresses = getScreenAddresses();
			// Screens in the range are moved; their old bytes are zeroed and added to
			// freedAddresses.
			for (int i = 0; i < screenAddresses.length; i++) {
				if (RESOLVE_ADDRESS(screenAddresses[i]) >= startAddress && RESOLVE_ADDRESS(screenAddresses[i]) < endAddress) {
					int size = calcScreenSize(screenAddresses[i]);
					boolean moved = relocateScreenLayout(screenAddresses[i]);
					
					if (moved) {
						for (int c = 0; c < size; c++) {
							RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(screenAddresses[i] + c), 0);
							freedAddresses.add(screenAddresses[i] + c);
						}
					}
				}
			}
		}
		
		if (!isMovingEntityData()) {
			int[] entityScreenAddresses = getEntityScreenAddresses();
			int entityDataAddress = RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank());
			// Entity data moves if its table overlaps the range or any list starts in it. The
			// sizes are taken first because the lists are erased by the move.
			boolean found = entityDataAddress + entityScreenAddresses.length * 2 > startAddress && entityDataAddress < endAddress;
			
			if (!found) {
				for (int entityScreenAddress : entityScreenAddresses) {
					if (entityScreenAddress >= startAddress && entityScreenAddress < endAddress) {
						found = true;
						break;
					}
				}
			}
			
			if (found) {
				// Groessen vor dem Verschieben speichern
				int[] sizes = new int[entityScreenAddresses.length];
				for (int i = 0; i < sizes.length; i++) {
					sizes[i] = calcEntityScreenSize(entityScreenAddresses[i]);
				}
				boolean moved = relocateEntityData();
				if (moved) {
					for (int i = 0; i < entityScreenAddresses.length * 2; i++) {
						freedAddresses.add(entityDataAddress + i);
					}
					RomManager.StaticAccess.fill(entityDataAddress, entityDataAddress + entityScreenAddresses.length * 2, 0);
					for (int i = 0; i < entityScreenAddresses.length; i++) {
						RomManager.StaticAccess.fill(entityScreenAddresses[i], entityScreenAddresses[i] + sizes[i], 0);
						for (int c = 0; c < sizes[i]; c++) {
							freedAddresses.add(entityScreenAddresses[i] + c);
						}
					}
				}
			}
		}
	}
	
	/**
	 * verschiebt nur die Entity Data
	 */
	public boolean relocateEntityData() {
		// Searches in the level bank, even when entity data lives in another bank.
		int size = calcEntityDataSize();
		
		int entityDataAddress = KiddEd.findFreeBlock(size, getBank());
		
		if (entityDataAddress < 0) {
			return false;
		}
		
		return moveEntityData(entityDataAddress);
	}
	
	/**
	 * verschiebt das Meta Tileset in einen freien Block
	 */
	public boolean relocateMetaTileset() {
		int entityDataAddress = KiddEd.findFreeBlock(JalbeNixMetaTileset.getSize(), getBank());
		
		if (entityDataAddress < 0) {
			return false;
		}
		
		return JalbeNixEditorModel.moveMetaTileset(level, entityDataAddress);
	}
	
	/**
	 * Setzt die Position einer Entität
	 */
	public void setEntityPosition(int entitySlot, int vpos, int hpos) {
		if (entitySlot < 0 || !isEntityValid(entitySlot)) {
			return;
		}
		
		// Type 1 in the slot copy marks the player, whose position lives in the start tables.
		if (entityData[entitySlot * 32] == 0x01) {
			// start position
			if (RomManager.StaticAccess.readByte(getAddressStartPositionHpos()) != (hpos & 0xff) || RomManager.StaticAccess.readByte(getAddressStartPositionVpos()) != (vpos & 0xff)) {
				RomManager.StaticAccess.writeByte(getAddressStartPositionHpos(), hpos & 0xff);
				RomManager.StaticAccess.writeByte(getAddressStartPositionVpos(), vpos & 0xff);
			}
		} else {
			if (entitySources[entitySlot] > 0) {
				if (entitySlot == entityOctopusTentacle) {
					int entityDataAddress2 = RomManager.StaticAccess.readWord(28930 + (RomManager.StaticAccess.readByte(entitySources[entitySlot]) - 1) * 2) + 2;
					
					if (RomManager.StaticAccess.readByte(entityDataAddress2 + 1) != (vpos & 0xff) || RomManager.StaticAccess.readByte(entityDataAddress2 + 2) != (hpos & 0xff)) {
						// The tentacle's eight pieces share the row and step 8 across: hpos 100
						// gives 100, 108, and so on up to 156.
						for (int i = 0; i < 8; i++) {
							RomManager.StaticAccess.writeByte(entityDataAddress2 + 4 * i + 1, vpos & 0xff);
							RomManager.StaticAccess.writeByte(entityDataAddress2 + 4 * i + 2, (hpos + 8 * i) & 0xff);
						}
					}
				} else {
					if (RomManager.StaticAccess.readByte(entitySources[entitySlot] + 1) != (vpos & 0xff) || RomManager.StaticAccess.readByte(entitySources[entitySlot] + 2) != (hpos & 0xff)) {
						RomManager.StaticAccess.writeByte(entitySources[entitySlot] + 1, vpos & 0xff);
						RomManager.StaticAccess.writeByte(entitySources[entitySlot] + 2, hpos & 0xff);
					}
				}
			}
		}
	}
	
	/**
	 * registriert die Entität als Transaktionsobjekt
	 */
	public void startMovingEntity(int entitySlot) {
		// 192 is 0xC0, the same tag setEntityData uses, so dragging an entity and editing it share
		// one tag per slot.
		TransactionManager.getInstance().addTransactionObject(this, 192 + entitySlot);
	}
	
	/**
	 * calculates the start address of the entity level data
	 */
	private int resolveEntityScreenAddressPointer(int entityDataIndex) {
		// ROM address of table entry n: two bytes per entry, resolved in the entity bank.
		return RomManager.RESOLVE_ADDRESS(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank());
	}
	
	private int resolveEntityScreenAddressPointer(int hpos, int vpos) {
		return resolveEntityScreenAddressPointer(calcEntityIndex(hpos, vpos));
	}
	
	/**
	 * Reads entry n and returns the ROM address of its list. Entries outside the banked window
	 * throw; getEntityScreenAddresses uses this to find the end of the table.
	 */
	private int resolveEntityScreenAddress(int entityDataIndex) {
		if (entityDataIndex < 0) {
			throw new IllegalArgumentException("entityDataIndex must not be negative: " + entityDataIndex);
		}
		
		int entityScreenAddress = RomManager.getInstance().READ_WORD(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank());
		
		if (entityScreenAddress < 0x8000) {
			throw new IllegalArgumentException("Entity Screen Address (" + entityDataIndex + ") at $" + Integer.toHexString(RomManager.RESOLVE_ADDRESS(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank())) + " must be greater or equal to $8000: $" + Integer.toHexString(entityScreenAddress));
		} else if (entityScreenAddress >= 0xC000) {
			throw new IllegalArgumentException("Entity Screen Address (" + entityDataIndex + ") at $" + Integer.toHexString(RomManager.RESOLVE_ADDRESS(getEntityDataAddress() + entityDataIndex * 2, getEntitiesBank())) + " must not be located in RAM. $" + Integer.toHexString(entityScreenAddress));
		}
		return RomManager.RESOLVE_ADDRESS(entityScreenAddress, getEntitiesBank());
	}

	private int resolveEntityScreenAddress(int screenX, int screenY) {
		return resolveEntityScreenAddress(calcEntityIndex(screenX, screenY));
	}

	/**
	 * Example: max vertical 2, start row 0, max horizontal 3 and start column 1 give 2 + 0 * 3 + 1
	 * - 1 = 2 for cell (1, 0), which is the castle prefix count.
	 */
	protected int calcEntityDataIndex(int screenX, int screenY) {
		return getMaxVerticalScreenNumber()
		        + (screenY - this.getStartVerticalScreenNumber())
		        * (this.getMaxHorizontalScreenNumber()) + screenX
		        - this.getStartHorizontalScreenNumber();
	}

	/**
	 * Compares with the start row (minus 1 for 129) and with the 1-based start column.
	 */
	private boolean isStartScreen(int screenX, int screenY) {
		if (this.getScrollability() == 129)
			if (screenY != this.getStartVerticalScreenNumber() - 1)
				return false;
			else;
		else if (screenY != this.getStartVerticalScreenNumber())
			return false;
		if (screenX == this.getStartHorizontalScreenNumber() - 1)
			return true;
		else
			return false;
	}

	/**
	 * With the non-castle entity routine 0x6F48 the index is the screen number without bit 7;
	 * otherwise it is calcEntityDataIndex + 1.
	 */
	public int calcEntityIndex(int screenX, int screenY) {
		if (this.getAddressUpdateLevelEntities() == 0x6F48) {
			return this.calcScreenNumber(screenX, screenY) & 0x7F;
		} else
			return this.calcEntityDataIndex(screenX, screenY) + 1;
	}

	/**
	 * Numbers screens in the order getScreenPointers lists them, and sets bit 7 for every screen
	 * except the start screen (and for all castle screens). Example for 129 with max vertical 3:
	 * (2, 0) gives 2 + 3 = 5, stored as 0x85.
	 */
	protected int calcScreenNumber(int screenX, int screenY) {
		int screenNumber = screenX + screenY;

		if (this.getScrollability() == 129 && screenX > 0) {
			screenNumber += this.getMaxVerticalScreenNumber() - screenY;
		}
		if ((this.getScrollability() & 64) != 0) { // UP_DOWN
			screenNumber += screenY * (this.getMaxHorizontalScreenNumber());
		}
		if ((this.getScrollability() & 32) != 0 && screenY > 0) { // RIGHT_LEFT
			screenNumber = this.getMaxHorizontalScreenNumber() + 1 + screenX;
		}

		if (!isStartScreen(screenX, screenY)
		        || this.getScrollability() == 128) { // Castle
			screenNumber |= 0x80;
		}
		return screenNumber;
	}

	protected int calcPointersSize() {
		return this.calcPointersSize(this.getScrollability(),
		        this.getMaxHorizontalScreenNumber() + 1,
		        this.getMaxVerticalScreenNumber() + 1);
	}

	protected int calcPointersSize(int scrollability, int horizontalScreenNum,
	        int verticalScreenNum) {
		return calcPointersSize(scrollability, horizontalScreenNum,
		        verticalScreenNum, getValidScreens());
	}

	/**
	 * Byte size of the layout pointer tables for a shape. Castle: v row entries, h column entries,
	 * the grid stored twice (by row and by column) and one extra entry, so v = 2 and h = 3 give 24
	 * + 12 = 36; a given valid-screen grid supplies the bounds. 129: (h + v) * 2 + 4. Flags 0x40
	 * and 0x20 reserve extra row entries. Others: two bytes per screen plus one row entry.
	 */
	private int calcPointersSize(int scrollability, int horizontalScreenNum,
	        int verticalScreenNum, boolean[][] validScreens) {
		if (scrollability == 128) {
			if (validScreens != null) {
				verticalScreenNum = 0;
				horizontalScreenNum = 1;
				for (int i = 0; i < validScreens.length; i++)
					for (int j = 0; j < validScreens[i].length; j++)
						if (validScreens[i][j]) {
							if (i + 1 > verticalScreenNum)
								verticalScreenNum = i + 1;
							if (j + 1 > horizontalScreenNum)
								horizontalScreenNum = j + 1;
						}
			}

			return verticalScreenNum * horizontalScreenNum * 2 * 2 + (verticalScreenNum + horizontalScreenNum + 1) * 2;
		} else if (scrollability == 129) {
			return (horizontalScreenNum + verticalScreenNum) * 2 + 4;
		} else if ((scrollability & 64) != 0) {
			return (horizontalScreenNum + 4) * 2 + (verticalScreenNum + 4) * 2;
		} else if ((scrollability & 32) != 0) {
			return (horizontalScreenNum + 2) * 2 + (verticalScreenNum + 1) * 2;
		} else
			return calcScreenCount(scrollability, horizontalScreenNum,
			        verticalScreenNum) * 2 + 2;
	}

	/**
	 * Moves one layout to a free block in the level bank.
	 */
	private boolean relocateScreenLayout(int address) {
		int newAddress = KiddEd.findFreeBlock(calcScreenSize(address),
		        this.getBank());
		if (newAddress < 0)
			return false;
		return moveScreenLayout(address, newAddress);
	}

	/**
	 * Copies a layout to newAddress, frees the old bytes with 0xFF and repoints every pointer slot
	 * that held the old address. The target may overlap the old bytes, because the data is read
	 * before they are freed; any other non-0xFF byte aborts.
	 */
	private boolean moveScreenLayout(int address, int newAddress) {
		int size = this.calcScreenSize(address);
		for (int j = 0; j < size; j++) {
			if (RomManager.StaticAccess.readByte(newAddress + j) != 0xFF
			        && (newAddress + j < RESOLVE_ADDRESS(address) || newAddress
			                + j >= RESOLVE_ADDRESS(address) + size)) {
				System.err.println("moveScreenLayout: "
				        + Integer.toHexString(newAddress + j) + " isn't free: "
				        + Integer.toHexString(RomManager.StaticAccess.readByte(newAddress
				                + j)));
				return false;
			}
		}

		int[] d = RomManager.StaticAccess.readBytes(new int[size], RESOLVE_ADDRESS(address));
		RomManager.StaticAccess.fill(RESOLVE_ADDRESS(address), RESOLVE_ADDRESS(address) + size, 0xFF);
		RomManager.StaticAccess.writeBytes(d, newAddress);

		int[] pointers = this.getScreenPointers();
		for (int i = 0; i < pointers.length; i++)
			if (pointers[i] >= 0 && READ_WORD(pointers[i]) == address) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(pointers[i]), newAddress
				        & 0xFF);
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(pointers[i] + 1),
				        (newAddress >> 8 & 0x3F) | 0x80);
			}
		return true;
	}

	/**
	 * Replaces the tables with new ones built from the given screen list.
	 */
	private void setPointers(int[] pointers) {
		clearPointers();
		writePointers(pointers);
	}

	/**
	 * Erases the current tables. Every pointer slot of a live screen becomes 0xFFFF, and row
	 * entries that lead only to freed slots are freed. Finally, the range from the layout pointer
	 * to just past the highest pointer slot is filled with 0xFF.
	 */
	private void clearPointers() {
		HashSet<Integer> set = new HashSet<Integer>();
		int[] pointers = this.getScreenPointers();

		if (getScrollability() == 129) {
			int[] p2 = new int[pointers.length + 1];
			System.arraycopy(pointers, 0, p2, 1, pointers.length);
			pointers = p2;
			pointers[0] = READ_WORD(getLayoutPointer());
		}

		if (bonusLevel != null && !this.isCompressed()) {
			int[] p2 = bonusLevel.getScreenPointers();
			int[] p3 = pointers;
			pointers = new int[pointers.length + p2.length];
			System.arraycopy(p3, 0, pointers, 0, p3.length);
			System.arraycopy(p2, 0, pointers, p3.length, p2.length);
		}

		for (int i = 0; i < pointers.length; i++) {
			if (pointers[i] >= 0) {
				int address2 = READ_WORD(pointers[i]);
				if (address2 >= 0x8000 && address2 < 0xC000) {
					set.add(address2);
					for (int j = i; j < pointers.length; j++)
						if (pointers[j] >= 0 && READ_WORD(pointers[j]) == address2) {
							RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(pointers[j]),
							        0xFFFF);
						}
				}
			}
		}
		for (int i = getLayoutPointer(); READ_WORD(i) >= 0x8000
		        && READ_WORD(i) < 0xC000; i += 2) {
			boolean b = true;
			for (int j = 0; j < pointers.length
			        - (i - getLayoutPointer()) / 2; j++) {
				int address = READ_WORD(i) + j * 2;

				if (set.contains(READ_WORD(address)))
					RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(address), 0xFFFF);
				else if (READ_WORD(address) != 0xFFFF) {
					b = false;
					if (READ_WORD(address) < 0x8000
					        || READ_WORD(address) >= 0xC000)
						break;
				}

			}
			if (b)
				RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(i), 0xFFFF);
		}

		int maxPointer = 0;
		for (int i : pointers)
			if (i > maxPointer)
				maxPointer = i;

		RomManager.StaticAccess.fill(RESOLVE_ADDRESS(this.getLayoutPointer()),
		        RESOLVE_ADDRESS(maxPointer + 2), 0xFF);
	}

	private void writePointers(int[] pointers) {
		writePointers(pointers, null);
	}

	/**
	 * Writes the layout pointer tables for the current descriptor from a flat screen list (main
	 * level screens, then bonus screens). With castlePointerMatrix, each grid cell names an index
	 * into that list; without it, the cached valid-screen grid decides. Screens lying in the
	 * table's range are moved out first, and the table itself moves when its range holds other
	 * data.
	 */
	private void writePointers(int[] pointers, int[][] castlePointerMatrix) {
		try {
			if (writingPointers)
				throw new IllegalStateException(
				        "writePointers failed because an attempt to write pointers has already been started before.");
			writingPointers = true;
			boolean[][] vs = (castlePointerMatrix == null) ? this.getValidScreens()
			        : null;

			int maxHorizontalIndex = (castlePointerMatrix == null) ? this.getMaxHorizontalScreenNumber() + 1
			        : castlePointerMatrix[0].length;
			int maxVerticalIndex = (castlePointerMatrix == null) ? this.getMaxVerticalScreenNumber() + 1
			        : castlePointerMatrix.length;
			if ((this.getScrollability() & 0x4) != 0)
				maxHorizontalIndex = this.getStartHorizontalScreenNumber();
			if (this.getScrollability() == 1)
				maxHorizontalIndex = 1;
			int pointersSize = this.calcPointersSize(this.getScrollability(),
			        maxHorizontalIndex, maxVerticalIndex, vs);
			// When the table end falls in this fixed window and the bonus level is compressed, the
			// bonus level is moved first.
			if (this.getLayoutPointer() + pointersSize > 0x8ae2
			        && this.getLayoutPointer() + pointersSize <= 0x8ae8) {
				if (JalbeNixEditorModel.isBonusLevelCompressed())
					if (JalbeNixEditorModel.relocateBonusLevel() == false)
						throw new IllegalStateException(
						        "writePointers failed because Bonus Level couldn't be relocated");
			}

			if (bonusLevel != null) {
				pointersSize += 2 * bonusLevel.calcScreenCount();
			}

			HashSet<Integer> set = new HashSet<Integer>();
			// Free bytes of the table range are set to 0 during the moves, so no screen is moved
			// into it; they are set back to 0xFF afterwards.
			for (int i = 0; i < pointersSize
			        && this.READ_BYTE(getLayoutPointer() + i) == 0xFF; i++) {
				RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(getLayoutPointer() + i), 0);
				set.add(RESOLVE_ADDRESS(getLayoutPointer() + i));
			}

			int minPointer = 0x10000;
			for (int pointer : pointers) {
				if (pointer >= this.getLayoutPointer()
				        && pointer < minPointer)
					minPointer = pointer;
				if (pointer >= this.getLayoutPointer()
				        && pointer < this.getLayoutPointer() + pointersSize) {
					int size = this.calcScreenSize(pointer);
					int freeBlock = KiddEd.findFreeBlock(size,
					        this.getBank());
					if (freeBlock < 0)
						break;
					if (!moveScreenLayout(pointer, freeBlock))
						break;
					for (int i = 0; i < pointers.length; i++) {
						if (pointers[i] == pointer)
							pointers[i] = 0x8000 | (freeBlock & 0x3FFF);
					}

					RomManager.StaticAccess.fill(RESOLVE_ADDRESS(pointer),
					        RESOLVE_ADDRESS(pointer) + size, 0);
					for (int i = 0; i < size; i++) {
						set.add(RESOLVE_ADDRESS(pointer) + i);
					}
				}
			}
			// Zero bytes just below the lowest screen, down to the table start, are freed back to
			// 0xFF.
			if (minPointer < 0xC000) {
				for (int i = minPointer - 1; i >= this.getLayoutPointer()
				        && this.READ_BYTE(i) == 0; i--)
					RomManager.StaticAccess.writeByte(RESOLVE_ADDRESS(i), 0xFF);
			}

			for (Integer i : set)
				RomManager.StaticAccess.writeByte(i, 0xFF);

			// The range must hold a single repeated byte value. If it doesn't, the table moves to
			// a free block; if that fails or the new range also differs, the write throws.
			int ff = this.READ_BYTE(getLayoutPointer());
			for (int i = 0; i < pointersSize; i++)
				if (this.READ_BYTE(getLayoutPointer() + i) != ff) {
					int newLayoutPointer = KiddEd.findFreeBlock(pointersSize,
					        this.getBank());
					if (newLayoutPointer >= 0)
						this.setLayoutPointer(0x8000 | (newLayoutPointer & 0x3FFF));
					break;
				}

			for (int i = 0; i < pointersSize; i++)
				if (this.READ_BYTE(getLayoutPointer() + i) != ff)
					throw new IllegalStateException(
					        "writePointers failed because there was other data in the pointers range.");

			// Entries are built as bytes in layoutTable at offsets from the table start, and
			// stored as the low byte followed by 0x80 | ((offset + layoutTop) >> 8).
			int layoutTop = getLayoutPointer() & 0x3FFF;
			int[] layoutTable = new int[pointersSize];
			// index of the next table entry
			int pointer = 0;
			// index of the next screen pointer in pointers
			int pointer2 = 0;
			// index of the next data entry
			int pointer1;
			int layoutPointer2;
			if (this.getScrollability() == 128) { // Castle
				int initialPointer = -1;
				if (castlePointerMatrix != null) {
					maxVerticalIndex = castlePointerMatrix.length;
					maxHorizontalIndex = castlePointerMatrix[0].length;
				} else {
					maxVerticalIndex = 0;
					maxHorizontalIndex = 1;
					if (vs != null)
						for (int i = 0; i < vs.length; i++)
							for (int j = 0; j < vs[i].length; j++)
								if (vs[i][j]) {
									if (i + 1 > maxVerticalIndex)
										maxVerticalIndex = i + 1;
									if (j + 1 > maxHorizontalIndex)
										maxHorizontalIndex = j + 1;
								}
					if (maxVerticalIndex <= 0 || maxHorizontalIndex <= 0)
						throw new IllegalStateException("Failed to write pointers for castle layout because there are no valid screens.");
				}
				// Castle table order: v row entries, then h column entries (layoutPointer2 points
				// at these), then each row's screens, then each column's screens copied from the
				// rows, then one copy of the first screen.
				pointer1 = maxVerticalIndex * 2;
				int dataPointer = (maxHorizontalIndex + maxVerticalIndex) * 2;

				layoutPointer2 = 0x8000 | (pointer1 + layoutTop);

				int extraPointerStart = -1;
				for (int x = 0; x < maxVerticalIndex; x++) {
					layoutTable[pointer++] = (dataPointer + layoutTop) & 0xFF;
					layoutTable[pointer++] = 0x80 | ((dataPointer + layoutTop) & 0x3FFF) >> 8;
					for (int y = 0; y < maxHorizontalIndex; y++) {
						if (castlePointerMatrix != null
						        && castlePointerMatrix[x][y] >= 0)
							initialPointer = castlePointerMatrix[x][y];
						else if (vs != null && vs[x][y]) {
							initialPointer++;
						}
						// Cells without an explicit index continue from the previous one, clamped
						// to the end of the list.
						if (initialPointer >= pointers.length)
							initialPointer = pointers.length - 1;
						int p = pointers[Math.max(initialPointer, 0)];
						layoutTable[dataPointer++] = p & 0xFF;
						layoutTable[dataPointer++] = 0x80 | (p & 0x3FFF) >> 8;
					}
					// Space for the bonus pointers is left directly after the first row.
					if (x == 0 && bonusLevel != null) {
						extraPointerStart = dataPointer;
						dataPointer += bonusLevel.calcScreenCount() * 2;
					}
				}
				for (int y = 0; y < maxHorizontalIndex; y++) {
					layoutTable[pointer1++] = (dataPointer + layoutTop) & 0xFF;
					layoutTable[pointer1++] = 0x80 | ((dataPointer + layoutTop) & 0x3FFF) >> 8;
					for (int x = 0; x < maxVerticalIndex; x++) {
						int pointer3 = ((layoutTable[x * 2] | layoutTable[x * 2 + 1] << 8)
						        + 2 * y & 0x3FFF) - layoutTop;
						layoutTable[dataPointer] = layoutTable[pointer3];
						dataPointer++;
						layoutTable[dataPointer] = 0x80 | layoutTable[pointer3 + 1];
						dataPointer++;
					}
				}

				int pointer3 = ((layoutTable[0] | (layoutTable[1] << 8)) & 0x3FFF)
				        - layoutTop;
				layoutTable[dataPointer] = layoutTable[pointer3];
				dataPointer++;
				layoutTable[dataPointer] = 0x80 | layoutTable[pointer3 + 1];
				dataPointer++;

				// bonus level pointers go into the space reserved after the first row
				if (extraPointerStart >= 0) {
					pointer = pointer1;
					pointer1 = extraPointerStart;

				}
			} else {
				// Vertical levels: one entry at the table start leads to the left column. 129
				// levels first add a top row and move layoutPointer2 to a second entry; the column
				// under it starts with a copy of the first top-row screen.
				if ((this.getScrollability() & 0x1) != 0) {
					pointer1 = 2;
					if ((this.getScrollability() & 128) != 0) {
						pointer1 += 2;
					}
					layoutPointer2 = 0x8000 | (pointer + layoutTop);
					layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
					layoutTable[pointer++] = 0x80
					        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;

					if ((this.getScrollability() & 128) != 0) {
						for (int x = 0; x < maxHorizontalIndex; x++) {
							int p = x > 0 ? maxVerticalIndex + x - 1
							        : pointer2++;
							int ptr = pointers[p];
							layoutTable[pointer1++] = ptr & 0xFF;
							layoutTable[pointer1++] = 0x80 | (ptr & 0x3FFF) >> 8;
						}
						layoutPointer2 = 0x8000 | (pointer + layoutTop);
						layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
						layoutTable[pointer++] = 0x80
						        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;
						layoutTable[pointer1++] = layoutTable[4];
						layoutTable[pointer1++] = layoutTable[5];
					}
					for (int y = 0; y < maxVerticalIndex; y++) {
						if ((this.getScrollability() & 128) == 0 || y != 0) {
							int ptr = pointers[pointer2++];
							layoutTable[pointer1++] = ptr & 0xFF;
							layoutTable[pointer1++] = 0x80 | (ptr & 0x3FFF) >> 8;
						}
					}
				} else {
					// Row levels: v row entries, each leading to its row's screens. UP_DOWN rows
					// after the first add four entries around the row start and limit the row to 4
					// screens; RIGHT_LEFT rows add one entry and are limited to 2. layoutPointer2
					// ends at the last such group.
					pointer1 = maxVerticalIndex * 2;
					if ((this.getScrollability() & 64) != 0) { // UpDown
						pointer1 += 8;
					} else if ((this.getScrollability() & 32) != 0) { // RightLeft
						pointer1 += 2;
					}
					layoutPointer2 = 0x8000 | (pointer + layoutTop);
					for (int y = 0; y < maxVerticalIndex; y++) {
						layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
						layoutTable[pointer++] = 0x80
						        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;
						if ((this.getScrollability() & 64) != 0 && y > 0) { // UpDown
							layoutPointer2 = 0x8000 | (pointer + layoutTop);
							layoutTable[pointer++] = ((pointer1 - 2) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 - 2) + layoutTop) & 0x3FFF) >> 8;
							layoutTable[pointer++] = (pointer1 + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | ((pointer1 + layoutTop) & 0x3FFF) >> 8;
							layoutTable[pointer++] = ((pointer1 + 2) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 + 2) + layoutTop) & 0x3FFF) >> 8;
							layoutTable[pointer++] = ((pointer1 + 4) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 + 4) + layoutTop) & 0x3FFF) >> 8;
							maxHorizontalIndex = 4;
						} else if ((this.getScrollability() & 32) != 0 && y > 0) { // RightLeft
							layoutPointer2 = 0x8000 | (pointer + layoutTop);
							layoutTable[pointer++] = ((pointer1 - 2) + layoutTop) & 0xFF;
							layoutTable[pointer++] = 0x80
							        | (((pointer1 - 2) + layoutTop) & 0x3FFF) >> 8;
							maxHorizontalIndex = 2;
						}
						for (int x = 0; x < maxHorizontalIndex; x++) {
							int ptr = pointers[pointer2++];
							layoutTable[pointer1++] = ptr & 0xFF;
							layoutTable[pointer1++] = 0x80 | (ptr & 0x3FFF) >> 8;
						}
					}
				}
			}
			this.setLayoutPointer2(layoutPointer2);

			if (bonusLevel != null) {
				// The bonus level gets the same layout pointer. Its start and max horizontal
				// numbers are set to the entry index where its pointers begin, counted from the
				// end of the row entries.
				int bonusFirstPointer = (pointer1 - pointer) / 2;
				for (int i = 0; i < bonusLevel.calcScreenCount(); i++) {
					if (pointers.length - bonusLevel.calcScreenCount() + i < 0)
						break;
					int x = pointers[pointers.length
					        - bonusLevel.calcScreenCount() + i];
					layoutTable[pointer1++] = x & 0xFF;
					layoutTable[pointer1++] = 0x80 | (x & 0x3FFF) >> 8;
				}
				bonusLevel.setMaxHorizontalScreenNumber(bonusFirstPointer + bonusLevel.calcScreenCount() - 1);
				bonusLevel.setStartHorizontalScreenNumber(bonusFirstPointer + 1);
				bonusLevel.setLayoutPointer(this.getLayoutPointer());
				JalbeNixEditorModel.fixBonusLevelEntities();
			}

			// Writes only up to the first 0x0000 entry. Every real entry has 0x80 in its high
			// byte, so the first unused slot ends the table.
			int i = 0;
			while (i * 2< layoutTable.length && (layoutTable[i * 2] != 0 || layoutTable[i * 2 + 1] != 0)) {
				i++;
			}
			RomManager.StaticAccess.copyToROM(layoutTable, 0, RESOLVE_ADDRESS(this.getLayoutPointer()),
			        i * 2);
		} finally {
			// The cache is dropped even when writing fails, because the tables may be half
			// written.
			writingPointers = false;
			this.updateValidScreens();
		}
	}

	public int calcRequiredSize() {
		return this.calcDecompressedSize() + calcEntityDataSize()
		        + JalbeNixMetaTileset.getSize();
	}

	/**
	 * 195 bytes per screen plus the table, and 197 per bonus screen (its layout plus a table
	 * entry).
	 */
	private int calcDecompressedSize() {
		int r = this.calcScreenCount() * 195 + this.calcPointersSize();
		if (bonusLevel != null)
			r += bonusLevel.calcScreenCount() * 197;
		return r;
	}

	/**
	 * Each list counts at least 1 byte plus its 2-byte table entry; an entry that can't be read
	 * counts 3.
	 */
	private int calcEntityDataSize() {
		int size = 0;

		int numberOfEntityScreens = getNumberOfEntityScreens();
		for (int i = 0; i < numberOfEntityScreens; i++) {
			try {
				size += Math.max(1, calcEntityScreenSize(this.resolveEntityScreenAddress(i))) + 2;
			} catch (Exception e) {
				size += 3;
			}
		}
		return size;
	}

	/**
	 * Returns the banked address of the pointer slot for (x, y), or -1 when a table entry leaves
	 * the window. Vertical levels find the column through layoutPointer2, and 129 maps every
	 * screen right of column 0 to the top row. All others find the row through the layout pointer.
	 */
	protected int getScreenPointer(int screenX, int screenY) {
		if (getScrollability() == 129 && screenX > 0)
			screenY = 0;
		if ((this.getScrollability() & 1) != 0 && (screenY != 0 || screenX == 0)) {
			int address = this.getLayoutPointer2();
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address = READ_WORD(address + screenX * 2);
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address += screenY * 2;
			return address;
		} else {
			int address = this.getLayoutPointer();
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address = READ_WORD(address + screenY * 2);
			if (address < 0x8000 || address >= 0xC000)
				return -1;
			address += screenX * 2;
			return address;
		}
	}

	protected int getScreenAddress(int screenX, int screenY) {
		return READ_WORD(getScreenPointer(screenX, screenY));
	}

	/**
	 * Castle screens appear in both the row and the column table, so both copies are updated.
	 */
	private void setScreenAddress(int screenX, int screenY, int address) {
		if (this.getScrollability() == 128) {
			int add = this.getLayoutPointer2();
			if (add < 0x8000 || add >= 0xC000)
				return;
			add = READ_WORD(add + screenX * 2);
			if (add < 0x8000 || add >= 0xC000)
				return;
			RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(add + screenY * 2), address);
			add = getLayoutPointer();
			if (add < 0x8000 || add >= 0xC000)
				return;
			add = READ_WORD(add + screenY * 2);
			if (add < 0x8000 || add >= 0xC000)
				return;
			RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(add + screenX * 2), address);
		} else {
			RomManager.StaticAccess.writeWord(RESOLVE_ADDRESS(this.getScreenPointer(screenX, screenY)),
			        address);
		}
	}
	
	
	
	
	
	
	/**
	 * Returns the number of the same screen address found in the level.
	 * HINT: Implement a faster algorithm if required.
	 */
	private int countScreenReferences(int screenAddress) {
		int[] screenAddresses = getScreenAddresses();
		int counter = 0;
		for (int i = 0; i < screenAddresses.length; i++) {
			if (screenAddress == screenAddresses[i])
				counter++;
		}
		if (counter <= 0)
			throw new IllegalArgumentException("Invalid screen address!: "+Integer.toHexString(screenAddress).toUpperCase());
		
		return counter;
	}
	
	/**
	 * Reuses the pointer array, replacing each slot address with the screen address stored in it.
	 */
	protected int[] getScreenAddresses() {
		int[] screenAddresses = getScreenPointers();
		for (int i = 0; i < screenAddresses.length; i++) {
			screenAddresses[i] = READ_WORD(screenAddresses[i]);
		}
		return screenAddresses;
	}
	
	/**
	 * Lists pointer slot addresses in screen-number order: valid cells row by row for castles, the
	 * left column and then the top row for vertical levels, and rows otherwise.
	 */
	protected int[] getScreenPointers() {
		int[] result = new int[calcScreenCount()];
		int counter = 0;
		
		int maxHorizontalNumber = getMaxHorizontalScreenNumber()+1;
		int maxVerticalNumber = getMaxVerticalScreenNumber()+1;
		
		// Scrollability flags: 0x01 vertical, 0x04 left, 0x20/0x40 reduced rows, 0x80 view box.
		if ((getScrollability() & 0x04) != 0)
			maxHorizontalNumber = getStartHorizontalScreenNumber();
		
		if (getScrollability() == 1)
			maxHorizontalNumber = 0;
		
		if (getScrollability() == 0x80) {
			for (int y = 0; y < getValidScreens().length; y++) {
				for (int x = 0; x < getValidScreens()[y].length; x++) {
					if (isValidScreen(x, y))
						result[counter++] = getScreenPointer(x, y);
				}
			}
		}
		else
		if ((getScrollability() & 0x01) != 0) {
			// Look for screens on the left side.
			for (int y = 0; y < maxVerticalNumber; y++) {
				result[counter++] = getScreenPointer(0, y);
			}
			// Look for top screens.
			for (int x = 1; x < maxHorizontalNumber; x++) {
				result[counter++] = getScreenPointer(x, 0);
			}
		}
		else
		for (int y = 0; y < maxVerticalNumber; y++) {
			if ((getScrollability() & 0x40) != 0 && y > 0)
				maxHorizontalNumber = 4;
			else
			if ((getScrollability() & 0x20) != 0 && y > 0)
				maxHorizontalNumber = 2;
			for (int x = 0; x < maxHorizontalNumber; x++) {
				result[counter++] = getScreenPointer(x, y);
			}
		}
		
		return result;
	}
	
	/**
	 * The number of all stored screens (== size of the screen pointers).
	 */
	public int calcScreenCount() {
		return calcScreenCount(getScrollability(), getMaxHorizontalScreenNumber()+1, getMaxVerticalScreenNumber()+1);
	}
	
	/**
	 * Examples: 129 with 4 columns and 3 rows counts 4 + 3 - 1 = 6, and UP_DOWN with 6 columns
	 * counts 6 + 4 = 10. With flag 4, the start column number replaces the column count.
	 */
	protected int calcScreenCount(int scrollability, int maxHorizontalScreenNumber, int maxVerticalScreenNumber) {
		int result = 0;
		
		if ((scrollability & 0x04) != 0)
			maxHorizontalScreenNumber = getStartHorizontalScreenNumber();
		
		if (scrollability == 0x80) {
			for (int y = 0; y < getValidScreens().length; y++) {
				for (int x = 0; x < getValidScreens()[y].length; x++) {
					if (isValidScreen(x, y))
						result++;
				}
			}
		}
		else
		if (scrollability == 0x81)
			result = maxHorizontalScreenNumber + maxVerticalScreenNumber-1;
		else
		if ((scrollability & 0x01) != 0)
			result = maxVerticalScreenNumber;
		else
		if ((scrollability & 0x40) != 0)
			result = maxHorizontalScreenNumber + 4;
		else
		if ((scrollability & 0x20) != 0)
			result = maxHorizontalScreenNumber + 2;
		else
			result = (maxHorizontalScreenNumber * maxVerticalScreenNumber);
		
		return result;
	}
	
	public void setBonusLevel(BonusLevel bonusLevel) {
		this.bonusLevel = bonusLevel;
	}
	
	/**
	 * This function shows you whether the level is valid:<br>
	 * - The number of entity screens must be equal or greater than the number of screens.<br>
	 * - Screen addresses must be greater or equal to $8000 and must not be in a RAM location.<br>
	 * - Compressed blocks must contain at least one non empty block and must not exceed the internal buffer.<br>
	 * - All entity screens must contain one valid entity.
	 */
	public boolean isValid() {
		// While data is moving, the checks are skipped and true is returned.
		if (!isMoving() && !isMovingEntityData())
		try {
			int[] screenAddresses = getScreenAddresses();
			int[] entityScreenAddresses = getEntityScreenAddresses();
			
			// The number of entity screens must be equal or greater than the number of screens.
			if (entityScreenAddresses.length < screenAddresses.length)
				throw new IllegalArgumentException("The number of entity screens ("+entityScreenAddresses.length+") is less than the number of screens ("+screenAddresses.length+").");
			
			// Check correct screen addresses...
			for (int screenAddress : screenAddresses) {
				if (screenAddress < 0x8000)
					throw new IllegalArgumentException("Screen Address must be greater or equal to $8000: $"+Integer.toHexString(screenAddress));
				if (screenAddress >= 0xC000)
					throw new IllegalArgumentException("Screen Address must not be located in RAM. $"+Integer.toHexString(screenAddress));
				
				int address = RESOLVE_ADDRESS(screenAddress);
				int screenSize = 0;
				// Walks the run-length packets: a byte with bit 7 set means 'length' literal bytes
				// follow, otherwise one value byte. The walk ends at a 0 byte and may not pass 192
				// bytes. Example: 0xFE, 126 bytes, 0xC2, 66 bytes and 0 sum to exactly 192.
				do {
					if (RomManager.StaticAccess.readByte(address) <= 0) {
						if (screenSize == 0)
							if (this instanceof BonusLevel)
								throw new ArrayIndexOutOfBoundsException("The layout is empty in screen "+Integer.toHexString(screenAddress)+" of the bonuslevel.");
							else
								throw new ArrayIndexOutOfBoundsException("The layout is empty in screen "+Integer.toHexString(screenAddress)+" of level "+level+".");
						break;
					}
					
					int length = RomManager.StaticAccess.readByte(address) & 0x7F;
					screenSize += length;
					
					// Raw packets (bit 7 set) are followed by their bytes, runs by a single value.
					if ((RomManager.StaticAccess.readByte(address) & 0x80) != 0)
						address += length;
					else
						address++;
					address++;
					
					if (screenSize > 192) {
						if (this instanceof BonusLevel)
							throw new ArrayIndexOutOfBoundsException("The layout is too long in screen "+Integer.toHexString(screenAddress)+" of the bonuslevel.");
						else throw new ArrayIndexOutOfBoundsException("The layout is too long in screen "+Integer.toHexString(screenAddress)+" of level "+level+".");
					}
				} while (screenSize <= 192);
			}
			
			// Check view box
			if (getScrollability() == 0x80) {
				updateValidScreens();
				boolean noValidScreens = true;
				for (int y = 0; y < getValidScreens().length && noValidScreens; y++)
					for (int x = 0; x < getValidScreens()[y].length && noValidScreens; x++)
						if (getValidScreens()[y][x])
							noValidScreens = false;
				
				if (noValidScreens)
					return false;
			}
			
			// Check data for each entity screen
			for (int screenAddress : entityScreenAddresses)
				if (calcEntityScreenSize(screenAddress) <= 0)
					return false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * The level is stored in bank 6 and the raw size of the start screen is less than 195.
	 */
	public boolean isCompressed() {
		// Levels in bank 6 whose start screen decodes from fewer than 195 bytes count as
		// compressed; uncompressed screens take exactly 195 bytes.
		if (getBank() == 0x06 && !isMoving()) {
			final int lx = getStartHorizontalScreenNumber()-1;
			int ly = getStartVerticalScreenNumber();
			if (getScrollability() == 0x81)
				ly--;
			
			// Check raw screen size of the start screen.
			if (getScreenSize(lx, ly) < 195)
				return true;
		}
		return false;
	}
	
	/**
	 * Decompresses the whole layout.
	 */
	protected int[][] decompressLayout() {
		// Decodes every screen position into its own 195-byte uncompressed copy and returns {data,
		// pointers}. The pointers are 0x8000 | offset within the data, in getScreenPointers order,
		// so a shared screen gets one copy per position.
		int maxHorizontalNumber = getMaxHorizontalScreenNumber() + 1;
		int maxVerticalNumber = getMaxVerticalScreenNumber() + 1;
		
		if ((getScrollability() & 0x04) != 0)
			maxHorizontalNumber = getStartHorizontalScreenNumber();
		if (getScrollability() == 1)
			maxHorizontalNumber = 1;
		
		int screenCount = calcScreenCount(getScrollability(), maxHorizontalNumber, maxVerticalNumber);
		
		// We need exactly the RAW block size.
		int[] screenData = new int[screenCount * 195];
		int[] screenAddresses = new int[screenCount];
		int dataPointer = 0;
		int screenCounter = 0;
		
		// Special case for view box levels.
		if (getScrollability() == 0x80) {
			int validScreensColumns = 0;
			int validScreensRows = 1;
			
			// Find the bounds of the valid screens.
			for (int y = 0; y < getValidScreens().length; y++) {
				for (int x = validScreensRows-1; x < getValidScreens()[y].length; x++) {
					if (isValidScreen(x, y)) {
						if (y+1 > validScreensColumns)
							validScreensColumns = y+1;
						if (x+1 > validScreensRows)
							validScreensRows = x+1;
					}
				}
			}
			
			// Copy the valid screens...
			for (int y = 0; y < validScreensColumns; y++) {
				for (int x = 0; x < validScreensRows; x++) {
					if (isValidScreen(x, y)) {
						screenAddresses[screenCounter++] = 0x8000 | (dataPointer & 0x3FFF);
						int[] screenLayout = getLayout(x, y);
						
						// Write uncompressed data
						screenData[dataPointer++] = 0xFE;
						System.arraycopy(screenLayout, 0, screenData, dataPointer, MAX_RUN_LENGTH);
						dataPointer += MAX_RUN_LENGTH;
						// Write the remaining bytes as a second raw packet
						screenData[dataPointer++] = 0x80 | (screenLayout.length-MAX_RUN_LENGTH);
						System.arraycopy(screenLayout, MAX_RUN_LENGTH, screenData, dataPointer, (screenLayout.length-MAX_RUN_LENGTH));
						dataPointer += screenLayout.length-MAX_RUN_LENGTH;
						screenData[dataPointer++] = 0; // Finish block.
					}
				}
			}
		}
		else
		if ((getScrollability() & 0x01) != 0) {
			// Check top screens...
			if ((getScrollability() & 0x80) != 0) {
				for (int x = 0; x < maxHorizontalNumber; x++) {
					int screenCounterPointer = (x > 0)?(maxVerticalNumber+x-1):(screenCounter++);
					screenAddresses[screenCounterPointer] = 0x8000 | (dataPointer & 0x3FFF);
					int[] screenLayout = getLayout(x, 0);
					
					// Write uncompressed data
					screenData[dataPointer++] = 0xFE;
					System.arraycopy(screenLayout, 0, screenData, dataPointer, MAX_RUN_LENGTH);
					dataPointer += MAX_RUN_LENGTH;
					// Write the remaining bytes as a second raw packet
					screenData[dataPointer++] = 0x80 | (screenLayout.length-MAX_RUN_LENGTH);
					System.arraycopy(screenLayout, MAX_RUN_LENGTH, screenData, dataPointer, (screenLayout.length-MAX_RUN_LENGTH));
					dataPointer += screenLayout.length-MAX_RUN_LENGTH;
					screenData[dataPointer++] = 0; // Finish block.
				}
			}
			
			// Check screens on the left side.
			for (int y = 0; y < maxVerticalNumber; y++) {
				if ((getScrollability() & 0x80) == 0 || y != 0) {
					screenAddresses[screenCounter++] = 0x8000 | (dataPointer & 0x3FFF);
					int[] screenLayout = getLayout(0, y);
					
					// Write uncompressed data
					screenData[dataPointer++] = 0xFE;
					System.arraycopy(screenLayout, 0, screenData, dataPointer, MAX_RUN_LENGTH);
					dataPointer += MAX_RUN_LENGTH;
					// Write the remaining bytes as a second raw packet
					screenData[dataPointer++] = 0x80 | (screenLayout.length-MAX_RUN_LENGTH);
					System.arraycopy(screenLayout, MAX_RUN_LENGTH, screenData, dataPointer, (screenLayout.length-MAX_RUN_LENGTH));
					dataPointer += screenLayout.length-MAX_RUN_LENGTH;
					screenData[dataPointer++] = 0; // Finish block.
				}
			}
		}
		else
			for (int y = 0; y < maxVerticalNumber; y++) {
				if ((getScrollability() & 0x40) != 0 && y > 0)
					maxHorizontalNumber = 4;
				else
				if ((getScrollability() & 0x20) != 0 && y > 0)
					maxHorizontalNumber = 2;
				for (int x = 0; x < maxHorizontalNumber; x++) {
					screenAddresses[screenCounter++] = 0x8000 | (dataPointer & 0x3FFF);
					int[] screenLayout = getLayout(x, y);
					
					// Write uncompressed data
					screenData[dataPointer++] = 0xFE;
					System.arraycopy(screenLayout, 0, screenData, dataPointer, MAX_RUN_LENGTH);
					dataPointer += MAX_RUN_LENGTH;
					// Write the remaining bytes as a second raw packet
					screenData[dataPointer++] = 0x80 | (screenLayout.length-MAX_RUN_LENGTH);
					System.arraycopy(screenLayout, MAX_RUN_LENGTH, screenData, dataPointer, (screenLayout.length-MAX_RUN_LENGTH));
					dataPointer += screenLayout.length-MAX_RUN_LENGTH;
					screenData[dataPointer++] = 0; // Finish block.
				}
			}
		
		return new int[][]{screenData, screenAddresses};
	}
	
	public boolean isEntitiesLevelBank() {
		if (getEntitiesBank() == getBank())
			return true;
		else
			return false;
	}
	
	/**
	 * Entity lists are in bank 2 unless per-level entity banks are enabled. In that case, a bank
	 * that differs from the level bank triggers getSAT on the start screen to find the bank again,
	 * and failures are ignored.
	 */
	protected int getEntitiesBank() {
		if (!JalbeNixDataModel.hasEntitiesInLevelBank()) {
			// All entities from all levels are stored in the second bank.
			entitiesBank = 0x02;
		}
		// Otherwise the entities are stored directly in the level bank (same as layout).
		else {
			if (entitiesBank != getBank())
				try {
					// Search for entities...
					int hStartScreenNumber = getStartHorizontalScreenNumber()-1;
					int vStartScreenNumber = getScrollability() == 0x81? getStartVerticalScreenNumber()-1 : getStartVerticalScreenNumber();
					getSAT(hStartScreenNumber, vStartScreenNumber);
				}
				catch (Exception ex) { /* Ignore it...just return default value... */ }
		}
		return entitiesBank;
	}
	
	/**
	 * Descriptor address, read from the level's entry in the descriptor pointer table.
	 */
	protected int getAddress() {
		return RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_LEVEL_DESCS + level*2);
	}
	
	public int getBankAddress() {
		return getAddress();
	}
	
	/**
	 * setBank always sets bit 7 of this byte; the bank number is the low 7 bits.
	 */
	public int getBank() {
		return RomManager.StaticAccess.readByte(getBankAddress()) & 0x7F;
	}
	
	public int getLayoutPointer() {
		return RomManager.StaticAccess.readWord(getAddress()+1);
	}
	
	public int getLayoutPointer2() {
		return RomManager.StaticAccess.readWord(getAddress()+3);
	}
	
	public int getStartHorizontalScreenNumber() {
		return RomManager.StaticAccess.readByte(getAddress()+5);
	}
	
	public int getStartVerticalScreenNumber() {
		return RomManager.StaticAccess.readByte(getAddress()+6);
	}
	
	public int getMaxHorizontalScreenNumber() {
		return RomManager.StaticAccess.readByte(getAddress()+7);
	}
	
	public int getMaxVerticalScreenNumber() {
		return RomManager.StaticAccess.readByte(getAddress()+8);
	}
	
	public int getScrollability() {
		return RomManager.StaticAccess.readByte(getAddress()+9);
	}
	
	public int getMetaTilesetPointerAddress() {
		return getAddress() + 0x0A;
	}
	
	public int getMetaTilesetPointer() {
		return RomManager.StaticAccess.readWord(getMetaTilesetPointerAddress());
	}
	
	public int getShopEntranceHpos() {
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_LEVEL_SHOP_ENTRANCE_DATA + 3*level);
	}
	
	public int getShopEntranceNameTablePos() {
		return RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_LEVEL_SHOP_ENTRANCE_DATA + 3*level+1)-0xC800;
	}
	
	public int getUpdateColorsCodeAddress() {
		return RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS + 2*level);
	}
	
	public int getUpdateLevelTilesCodeAddress() {
		return RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES + 2*level);
	}
	
	public int getShopDataAddress() {
		return RomManager.StaticAccess.readWord(JalbeNixAddresses.ADDRESS_LEVEL_SHOP_DATA + 2*level);
	}
	
	public int getSoundControlValue() {
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_LEVEL_SOUND_CONTROL_VALUES+level);
	}
	
	private final int getAddressUpdateLevelEntities() {
		return RomManager.getInstance().READ_WORD(JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_ENTITIES+2*level, 2);
	}
	
	protected int getAddressStartVehicle() {
		return JalbeNixAddresses.ADDRESS_LEVEL_START_VEHICLES+level;
	}
	
	protected int getAddressStartPositionHpos() {
		return JalbeNixAddresses.ADDRESS_LEVEL_START_POSITIONS+2*level;
	}
	
	protected int getAddressStartPositionVpos() {
		return JalbeNixAddresses.ADDRESS_LEVEL_START_POSITIONS+2*level+1;
	}
	
	private final int getEntityDataAddress() {
		return RomManager.getInstance().READ_WORD(JalbeNixAddresses.ADDRESS_ENTITY_DATA_POINTERS+2*level, 2);
	}
	
	private void setEntityDataAddress(int address) {
		RomManager.StaticAccess.writeWord(JalbeNixAddresses.ADDRESS_ENTITY_DATA_POINTERS+2*level, address);
	}
	
	public void setShopEntrancePos(int vPos, int scrolledPixel) {
		// Only positions from 24 pixels on are written. The record is three bytes: the pixel
		// position rounded down to 8, then the name table address, low byte first. For example,
		// vPos 16 with scrolledPixel 40 stores 40 and 0xC800+2*0x40+(5-2)*2 = 0xC886.
		if (scrolledPixel >= 24) {
			// Already existing doors...
			int address = JalbeNixAddresses.ADDRESS_LEVEL_SHOP_ENTRANCE_DATA + 3*level;
			int nameTableAddress = 0xC800 + (vPos/8)*0x40 + (scrolledPixel/8 - 2)*2;
			if (RomManager.StaticAccess.readByte(address) != (scrolledPixel & 0xF8) || RomManager.StaticAccess.readByte(address+1) != (nameTableAddress & 0xFF) || RomManager.StaticAccess.readByte(address+2) != (nameTableAddress >> 8)) {
				RomManager.StaticAccess.writeByte(address, scrolledPixel & 0xF8);
				RomManager.StaticAccess.writeByte(address+1, nameTableAddress & 0xFF);
				RomManager.StaticAccess.writeByte(address+2, nameTableAddress >> 8);
				
			}
		}
	}
	
	public void setJarEntrancePos(int vPos, int scrolledPixel) {
		int address = JalbeNixAddresses.ADDRESS_LEVEL_SHOP_ENTRANCE_DATA + 3*level;
		// Here there is no minimum, no rounding and no two-column shift. For example, vPos 16 with
		// scrolledPixel 40 gives 0xC800+0x80+10 = 0xC88A.
		int nameTableAddress = 0xC800 + (vPos/8)*0x40 + (scrolledPixel/8)*2;
		if (RomManager.StaticAccess.readByte(address) != (scrolledPixel & 0xFF) || RomManager.StaticAccess.readByte(address+1) != (nameTableAddress & 0xFF) || RomManager.StaticAccess.readByte(address+2) != (nameTableAddress >> 8)) {
			RomManager.StaticAccess.writeByte(address, scrolledPixel & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, nameTableAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+2, nameTableAddress >> 8);
			
		}
	}
	
	public void setUpdateColorsCodeAddress(int updateColorsCodeAddress) {
		int address = JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS + 2*level;
		if (RomManager.StaticAccess.readByte(address) != (updateColorsCodeAddress & 0xFF) || RomManager.StaticAccess.readByte(address+1) != (updateColorsCodeAddress >> 8)) {
			TransactionManager.getInstance().addTransactionObject(this, -5);
			
			RomManager.StaticAccess.writeByte(address, updateColorsCodeAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, updateColorsCodeAddress >> 8);
		}
	}
	
	public void setUpdateLevelTilesCodeAddress(int updateLevelTilesCodeAddress) {
		int address = JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES + 2*level;
		if (RomManager.StaticAccess.readByte(address) != (updateLevelTilesCodeAddress & 0xFF) || RomManager.StaticAccess.readByte(address+1) != (updateLevelTilesCodeAddress >> 8)) {
			TransactionManager.getInstance().addTransactionObject(this, -4);
			
			RomManager.StaticAccess.writeByte(address, updateLevelTilesCodeAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, updateLevelTilesCodeAddress >> 8);
		}
	}
	
	/**
	 * Also writes a second pointer stored 0x22 bytes earlier in the same table.
	 */
	public void setShopDataAddresses(int shopDataAddress, int freezeShopDataAddress) {
		int address = JalbeNixAddresses.ADDRESS_LEVEL_SHOP_DATA + 2*level;
		if (RomManager.StaticAccess.readByte(address) != (shopDataAddress & 0xFF) ||
				RomManager.StaticAccess.readByte(address+1) != (shopDataAddress >> 8) ||
				RomManager.StaticAccess.readByte(address-0x22) != (freezeShopDataAddress & 0xFF) ||
				RomManager.StaticAccess.readByte(address-0x22+1) != (freezeShopDataAddress >> 8)) {
			TransactionManager.getInstance().addTransactionObject(this, -5);
			
			RomManager.StaticAccess.writeByte(address, shopDataAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, shopDataAddress >> 8);
			RomManager.StaticAccess.writeByte(address-0x22, freezeShopDataAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address-0x22+1, freezeShopDataAddress >> 8);
		}
	}

	/**
	 * Stored with bit 7 set. Comparing against value | 0x80 means an unchanged value records
	 * nothing.
	 */
	public void setSoundControlValue(int value) {
		if (RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_LEVEL_SOUND_CONTROL_VALUES+level) != (value | 0x80)) {
			TransactionManager.getInstance().addTransactionObject(this, -5);
			RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_LEVEL_SOUND_CONTROL_VALUES+level, value | 0x80);
		}
	}

	protected void setBank(int bank) {
		RomManager.StaticAccess.writeByte(getBankAddress(), bank | 0x80);
	}
	
	protected void setLayoutPointer(int layoutPointer) {
		RomManager.StaticAccess.writeByte(getAddress()+1, (layoutPointer & 0xFF));
		RomManager.StaticAccess.writeByte(getAddress()+2, (layoutPointer >> 8));
	}
	
	protected void setLayoutPointer2(int layoutPointer2) {
		RomManager.StaticAccess.writeByte(getAddress()+3, (layoutPointer2 & 0xFF));
		RomManager.StaticAccess.writeByte(getAddress()+4, (layoutPointer2 >> 8));
	}
	
	protected void setStartHorizontalScreenNumber(int startHorizontalScreenNumber) {
		RomManager.StaticAccess.writeByte(getAddress()+5, startHorizontalScreenNumber);
	}
	
	protected void setStartVerticalScreenNumber(int startVerticalScreenNumber) {
		RomManager.StaticAccess.writeByte(getAddress()+6, startVerticalScreenNumber);
	}
	
	protected void setMaxHorizontalScreenNumber(int maxHorizontalScreenNumber) {
		RomManager.StaticAccess.writeByte(getAddress()+7, maxHorizontalScreenNumber);
	}
	
	protected void setMaxVerticalScreenNumber(int maxVerticalScreenNumber) {
		RomManager.StaticAccess.writeByte(getAddress()+8, maxVerticalScreenNumber);
	}
	
	protected void setScrollability(int scrollability) {
		RomManager.StaticAccess.writeByte(getAddress()+9, scrollability);
	}

	/**
	 * Converts a banked address of this level into a ROM offset.
	 */
	protected final int RESOLVE_ADDRESS(int directAddress) {
		return RomManager.RESOLVE_ADDRESS(directAddress, getBank());
	}
	
	private final int READ_BYTE(int directAddress) {
		return RomManager.getInstance().READ_BYTE(directAddress, getBank());
	}
	
	protected final int READ_WORD(int directAddress) {
		return RomManager.getInstance().READ_WORD(directAddress, getBank());
	}
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeLevel");
	}
	
	/**
	 * Iterates over a copy, so listeners may add or remove themselves during notification.
	 */
	@Override
	public final void fireChangeOccurred(Change change) {
		if (change.getData(this) == -3)
			updateValidScreens();
		
		for (ChangeListener listener : new LinkedList<ChangeListener>(listeners))
			listener.changeOccurred(change);
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Calls isCompressed and isValid, so printing a level runs the decoder and may print stack
	 * traces.
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Address: ").append(Integer.toHexString(getAddress()).toUpperCase()).append("\n");
		strBuilder.append("Bank: ").append(Integer.toHexString(getBank()).toUpperCase()).append("\n");
		strBuilder.append("Layout Pointer: ").append(Integer.toHexString(getLayoutPointer()).toUpperCase()).append(" (").append(Integer.toHexString(RESOLVE_ADDRESS(getLayoutPointer()))).append(")\n");
		strBuilder.append("Layout Pointer2: ").append(Integer.toHexString(getLayoutPointer2()).toUpperCase()).append(" (").append(Integer.toHexString(RESOLVE_ADDRESS(getLayoutPointer2()))).append(")\n");
		strBuilder.append("Start Horizontal Screen Number: ").append(getStartHorizontalScreenNumber()).append("\n");
		strBuilder.append("Start Vertical Screen Number: ").append(getStartVerticalScreenNumber()).append("\n");
		strBuilder.append("Max Horizontal Screen Number: ").append(getMaxHorizontalScreenNumber()).append("\n");
		strBuilder.append("Max Vertical Screen Number: ").append(getMaxVerticalScreenNumber()).append("\n");
		strBuilder.append("Scrollability: ").append(Integer.toHexString(getScrollability()).toUpperCase()).append("\n");
		strBuilder.append("Metatiles: ").append(Integer.toHexString(getMetaTilesetPointer()).toUpperCase()).append("\n");
		strBuilder.append("Compressed?: ").append(isCompressed()).append("\n");
		strBuilder.append("Valid?: ").append(isValid());
		return strBuilder.toString();
	}
}
