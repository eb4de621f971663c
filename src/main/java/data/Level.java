package data;

import changes.Changable;
import changes.ChangeListener;
import java.util.LinkedList;

import jalbenix.JalbeNixDataModel;

import rom.RomManager;

import util.set.IntHashSet;

/**
 * Level data is read from ROM through the READ_ helpers and the fields below; the screen-validity
 * grid is a lazily built cache.
 */
public class Level implements Changable
{
	public static final int SIZE_DESCRIPTOR = 12;
	protected static final int MAX_RUN_LENGTH = 126;
	public static final int CASTLE_MAX_HEIGHT = 6;

	/**
	 * Byte length of one screen block; printLevelData ends a screen's hex dump after this many
	 * bytes.
	 */
	private static final int SIZE_SCREEN = 195;

	protected final int level;

	private BonusLevel bonusLevel;

	private boolean[][] validScreens;
	private final int[] entityData = new int[960];
	private int[] entitySources;
	private int[] entityPointers;
	private int entityOctopusTentacle;
	private int entitiesBank;

	private boolean moving;

	private boolean movingEntityData;
	private boolean writingPointers;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<>();

	public Level(int level)
	{
		this.level = level;
	}

	/**
	 * Copies only the level number and shares the same bonusLevel reference; validity cache,
	 * entity arrays and flags start empty.
	 */
	protected Level(Level l)
	{
		this(l.level);

		bonusLevel = l.bonusLevel;
	}

	/**
	 * Built once and cached until updateValidScreens clears it, so callers must invalidate after
	 * layout data changes.
	 */
	protected boolean[][] getValidScreens()
	{
		if (validScreens != null)
			return validScreens;

		int maxH = getMaxHorizontalScreenNumber() + 1;
		int maxV = getMaxVerticalScreenNumber() + 1;

		validScreens = new boolean[maxV][maxH];

		for (int v = 0; v < maxV; ++v)
			for (int h = 0; h < maxH - 1; ++h)
			{
				// Row v's pointer is the v-th word of the layout table; rows whose slot reaches
				// getLayoutPointer2() stay invalid.
				int address = getLayoutPointer() + v * 0x2;
				if (address >= getLayoutPointer2())
					continue;

				address = READ_WORD(address);

				// Only row pointers inside 0x8000 to 0xBFFF are followed; anything else leaves the
				// whole row invalid.
				if (address < 0x8000 || address >= 0xC000)
					continue;

				// A screen counts as valid when its entry word is 0x8000 or higher.
				if (READ_WORD(address + h * 0x2) >= 0x8000)
					validScreens[v][h] = true;
			}

		return validScreens;
	}

	public boolean isValidScreen(int h, int v)
	{
		boolean[][] valid = getValidScreens();

		// Indices past the grid return false instead of throwing.
		if (v >= valid.length || h >= valid[v].length || !valid[v][h])
			return false;

		return true;
	}

	/**
	 * Drops the cache; the next getValidScreens call rereads the layout from ROM.
	 */
	public void updateValidScreens()
	{
		validScreens = null;
	}

	/**
	 * Debug dump of the layout pointer chains; the screen at (h, v) is wrapped in underscores.
	 */
	public void printPointers(int h, int v)
	{
		int address = getScreenAddress(h, v);
		int i = 0;

		while (true)
		{
			int pointer = READ_WORD(getLayoutPointer() + i * 0x2);
			// Each walk stops at the first word outside 0x8000 to 0xBFFF.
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
	 * Debug hex dump of this level's screens, layout pointers, entity pointers and metatileset, in
	 * address order.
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
		// Bytes left in the current block; starting at -1 it only falls further negative, so no
		// block end is printed until a block begins.
		int cp = -1;

		// Starts at the lowest of the metatileset pointer (0x10000 when there is none per level),
		// the lowest screen address and the layout pointer.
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

				// Consumes the pointer words here and advances c past them, stopping early at the
				// entity data address.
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
				// A metatileset block is dumped as 2560 bytes before a break.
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

			// Sixteen bytes per dump line.
			if (++sc >= 16)
			{
				sc = 0;
				System.out.println();
			}
		}

		System.out.println();
	}

	/**
	 * Debug dump of one screen's entity record chain, followed by the entity screen address list
	 * with this screen marked.
	 */
	public void printEntityData(int h, int v)
	{
		int addr = resolveEntityScreenAddress(h, v);
		int c = addr;
		int b = RomManager.StaticAccess.readByte(c);

		String data = "$" + Integer.toHexString(resolveEntityScreenAddressPointer(h, v)).toUpperCase() +
			" -> $" + Integer.toHexString(c).toUpperCase() + ": $" + Integer.toHexString(b).toUpperCase();

		// A header byte with bit 7 set is followed by a payload and then another header.
		while ((b & 0x80) != 0)
		{
			// Bit 0 or bit 2 set: 4 payload bytes, next header at c + 5.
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
				// Otherwise the next byte is a length n; n bytes follow, so the next header is at
				// c + 2 + n.
				b = RomManager.StaticAccess.readByte(++c);
				++c;
				data += " $" + Integer.toHexString(b).toUpperCase();

				for (int i = 0; i < b; ++i)
					data += " $" + Integer.toHexString(RomManager.StaticAccess.readByte(c + i)).toUpperCase();

				b = RomManager.StaticAccess.readByte(c += b);
				data += "\t$" + Integer.toHexString(b).toUpperCase();
			}
		}

		// The closing header (bit 7 clear) counts 4-byte entries, e.g. 3 means 12 bytes.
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
	 * 129 and 40 need more than 2 screens, 72 needs 5 to 20, and 8, 4 and 1 are always allowed;
	 * any other value is refused.
	 */
	public boolean canConvertToScrollability(int to)
	{
		// 128 is refused for bonus levels and level 16, and otherwise only allowed while bit 2 of
		// the current scrollability is clear.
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
	 * Writes fixed byte patches into the ROM, then chains to the respawn patch.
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
		// Reached only when the guard above passed, so the respawn patch is skipped whenever any
		// scrollability range was already changed.
		applyRespawnHacks();
	}

	private static void applyRespawnHacks()
	{
		// Patch only if none of the affected ranges has been modified yet
		if (RomManager.StaticAccess.isChanged(0x6C88, 0x6C92) || RomManager.StaticAccess.isChanged(0x6CBD, 0x6CD1))
			return;

		// Lies outside both guarded ranges, so it is written only when those ranges are unchanged.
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
	 * Writes its byte with no isChanged check.
	 */
	private static void applyFallIntoWaterHack()
	{
		RomManager.StaticAccess.writeByte(0x3900, 0xC3);
	}

	public void convertToScrollability(int to, int h, int v)
	{
		convertToScrollability(to, h, v, false);
	}
}
