/*
 * Builds the editor's data objects from the loaded ROM, partly from fixed tables and partly by
 * walking Z80 code. scanLoads lists the calls to known tile and name table loaders with the
 * register values set before each, helped by length, findRoutineStart, findBank and findOperand.
 * parseData rebuilds every array field in one pass and must run again whenever tables move, as
 * swapLevels does. It records in tilesPointers, tilesSources and palettePointers the ROM words
 * pointing at each object, so resizing, relocation and the decompressors can move data and rewrite
 * those words through repoint.
 */
package jalbenix;

import bralavel.GameDataModel;

import data.BonusLevel;
import data.CompressedNameTable;
import data.CompressedTiles;
import data.Demo;
import data.GameSettings;
import data.JankenMatch;
import data.Level;
import data.LevelPalette;
import data.LevelSpriteTileset;
import data.LevelTileset;
import data.NameTable;
import data.Palette;
import data.PaletteCycle;
import data.Physics;
import data.Riddle;
import data.Shop;
import data.Sound;
import data.Sprite;
import data.SpriteContainer;
import data.SpriteTileset;
import data.TextData;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import editors.KiddEd;

import hacks.Hack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jalbenix.data.JalbeNixMetaTileset;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Builds every data object of the game from the loaded ROM. The constructor reads nothing; the ROM
 * is loaded after it is created and parseData() builds everything. Where the code names no location
 * for an object, it is found by walking the game's own code from an address the code names: a load
 * is a CALL (or JP) to one of the named load routines, with the registers set by the LD
 * instructions before it and the bank paged by LD A,n / LD (0xFFFF),A.
 */
public class JalbeNixDataModel implements GameDataModel, JalbeNixAddresses {
	// The tile load routines the data classes name: 0x30 (RST 30h, Tiles), 0x105C (clear tiles),
	// 0x1067 (main tileset of the level in 0xC023) and 0x106E (level tileset compression),
	// LevelTileset.
	private static final List<Integer> TILE_ROUTINES = Arrays.asList(ADDRESS_LOAD_TILES, ADDRESS_LOAD_TILES_MIRRORED, ADDRESS_LOAD_ONE_BPP, ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI, 0x30, 0x105C, 0x1067, 0x106E);
	// The name table load routines NameTable recognises.
	private static final List<Integer> NAME_TABLE_ROUTINES = Arrays.asList(ADDRESS_LOAD_NAME_TABLE, ADDRESS_DECOMPRESS_NAME_TABLE, 0x2522);

	private static boolean movingEntityData;
	/**
	 * Static, so it holds for every instance; once enableLevelTilesetsPerLevel sets it, nothing in
	 * this class clears it.
	 */
	private static boolean levelTilesetsPerLevel;

	/**
	 * Each array starts empty, so the getters return an empty array rather than null before
	 * parseData. parseData then replaces these arrays with new ones instead of filling them.
	 */
	private Level[] levels = new Level[0];
	private LevelPalette[] levelPalettes = new LevelPalette[0];
	private Palette[] palettes = new Palette[0];
	private Palette[] nameTablePalettes = new Palette[0];
	private Tileset[] nameTableTilesets = new Tileset[0];
	private NameTable[] titleScreenNameTables = new NameTable[0];
	private NameTable[] nameTables = new NameTable[0];
	/**
	 * Unlike the other arrays, this one is null until parseData builds it.
	 */
	private Tiles[] tiles;
	private CompressedTiles[] levelMainTilesets = new CompressedTiles[0];
	private Tiles[] levelAdditionalTilesets = new Tiles[0];
	private Tileset[] levelTilesets = new Tileset[0];
	private LevelTileset[] tilesets = new LevelTileset[0];
	private SpriteTileset[] spriteTilesets = new SpriteTileset[0];
	private JalbeNixMetaTileset[] metaTilesets = new JalbeNixMetaTileset[0];
	private SpriteContainer[] sprites = new SpriteContainer[0];
	private CompressedTiles[] jankenMatchTiles = new CompressedTiles[0];
	private GameSettings initialValues;
	private Shop shop;
	private Sound sound;
	private Physics physics;
	private JankenMatch jankenMatch;
	private TitleScreen titleScreen;
	private Riddle riddle;
	private TextData textData;
	// The ROM words that point to each tile set, with the source they held.
	private final Map<Tiles, List<Integer>> tilesPointers = new HashMap<>();
	/**
	 * The source each Tiles held when its pointers were recorded or last rewritten; repoint
	 * compares the current source against it to tell whether the set has moved.
	 */
	private final Map<Tiles, Integer> tilesSources = new HashMap<>();
	// Palette pointer words (address, bank) of the palettes built here.
	private final Map<Palette, int[]> palettePointers = new HashMap<>();
	// The sprite tilesets by their loader code address.
	private final Map<Integer, SpriteTileset> spriteTilesetAddresses = new LinkedHashMap<>();

	/**
	 * Writes each of the four bitplanes as its own stream: every fourth byte of the tile data,
	 * starting at the plane's offset, in runs of at most 127 bytes each led by 0x80 | count, then
	 * a 0 byte ending the plane. For 256 bytes (8 tiles), each plane is one header 0xC0, 64 bytes
	 * and a 0, which is 66 bytes.
	 */
	private final CompressedTiles.TileDecompressor tileDecompressor = new CompressedTiles.TileDecompressor() {
		@Override
		public void decompress(CompressedTiles compressedTiles) {
			// Re-encodes the tiles as raw runs in a free block of their bank, the form edits
			// need. rewrite re-encodes only when the length differs, so the runs are written here.
			int[] vram = compressedTiles.getVRAM();
			int length = compressedTiles.getLength();
			// The bank is the source's 16K page, and the block is found before the old bytes are
			// overwritten.
			int address = KiddEd.findFreeBlock(compressedTiles.calcDecompressedSize(), compressedTiles.getSource() / 0x4000);
			// repoint writes only the offset within the paged slot into the pointer words, so a
			// block in another bank could not be reached; in that case nothing changes.
			if (address < 0 || address / 0x4000 != compressedTiles.getSource() / 0x4000) {
				return;
			}
			TransactionManager.getInstance().addTransactionObject(compressedTiles, -1);
			// The old compressed bytes are overwritten with 0xFF.
			RomManager.StaticAccess.fill(compressedTiles.getSource(), compressedTiles.getSource() + compressedTiles.getSize(), 0xFF);
			int k = address;
			for (int plane = 0; plane < 4; plane++) {
				for (int j = plane, n = 0; j < length; j += 4, n++) {
					// A header precedes every 127th byte of a plane and holds how many bytes
					// remain, at most 127. For 1024 bytes (256 per plane), the headers are 0xFF at
					// n 0 and 127, and 0x82 at n 254.
					if (n % 127 == 0) {
						RomManager.StaticAccess.writeByte(k++, 0x80 | Math.min(127, length / 4 - n));
					}
					// Planes at or above the set's bit depth are written as zero bytes, so the
					// stream always has four planes.
					RomManager.StaticAccess.writeByte(k++, plane < compressedTiles.getBPP() ? vram[compressedTiles.getDestination() + j] : 0);
				}
				RomManager.StaticAccess.writeByte(k++, 0);
			}
			compressedTiles.setSource(address);
			// Writes the new offset into every pointer word recorded for this set.
			updateTilesSource(compressedTiles);
		}
	};

	/**
	 * Stream 0 takes the first byte of every 2-byte entry of the table at 0x3800 in the VRAM copy,
	 * and stream 1 takes the second byte. Each stream is written as runs of up to 127 bytes, each
	 * run led by 0x80 | count, and ends with a 0.
	 */
	private final CompressedNameTable.NameTableDecompressor nameTableDecompressor = new CompressedNameTable.NameTableDecompressor() {
		@Override
		public void decompress(CompressedNameTable nameTable) {
			// Writes both streams as raw runs (tile bytes, then flag bytes) to a free block of the
			// table's bank and points the load code there.
			int[] vram = nameTable.getVRAM();
			int entries = nameTable.getLength() / 2;
			// The size is the entries, one header per 127 entries and two more bytes per stream.
			// For 768 entries this is 2 * (768 + 6 + 2) = 1552, exactly 768 bytes plus seven
			// headers and a 0 per stream.
			int address = KiddEd.findFreeBlock(2 * (entries + entries / 127 + 2), nameTable.getBank());
			if (address < 0) {
				return;
			}
			TransactionManager.getInstance().addTransactionObject(nameTable, -1);
			int k = address;
			for (int stream = 0; stream < 2; stream++) {
				for (int n = 0; n < entries; n++) {
					if (n % 127 == 0) {
						RomManager.StaticAccess.writeByte(k++, 0x80 | Math.min(127, entries - n));
					}
					RomManager.StaticAccess.writeByte(k++, vram[0x3800 + 2 * n + stream]);
				}
				RomManager.StaticAccess.writeByte(k++, 0);
			}
			nameTable.setSource(address);
		}
	};

	public JalbeNixDataModel() {
	}

	/**
	 * Rebuilds every object from the ROM as it stands now. Objects from an earlier call are not
	 * reused, so holders of the old arrays see stale objects until they call the getters again.
	 */
	@Override
	public void parseData() {
		// The pointer maps are cleared first, because every object built below is new and
		// registers its pointer words again.
		tilesPointers.clear();
		tilesSources.clear();
		palettePointers.clear();

		// Entries 0-16 are the game's levels; 17 and 18 are the two bonus levels built on levels 2
		// and 16.
		levels = new Level[19];
		levelPalettes = new LevelPalette[19];
		for (int i = 0; i < 17; i++) {
			levels[i] = new Level(i);
			levelPalettes[i] = new LevelPalette(i);
		}
		// The generic bonus level constant goes with the entry named "Bonus", the Cragg Lake one
		// with the entry named after level 16, whose start screen BonusLevel also writes at
		// 0x17A0, right after that table.
		levels[17] = new BonusLevel(levels[2], ADDRESS_BONUS_LEVEL_DATA, 2);
		levels[18] = new BonusLevel(levels[16], ADDRESS_CRAGG_LAKE_BONUS_LEVEL_DATA, 16);
		// The bonus levels share their parent's palette object, so an edit to one is an edit to
		// the other.
		levelPalettes[17] = levelPalettes[2];
		levelPalettes[18] = levelPalettes[16];
		for (int i = 0; i < 17; i++) {
			// Level palettes are reached through a word table read with bank 7; relocation reads
			// these words again to find where each palette is now.
			palettePointers.put(levelPalettes[i], new int[] {ADDRESS_LEVEL_PALETTES + i * 2, 7});
		}

		// Screen routines: each is found from the pointer operand of its palette load.
		int[] anchors = {ADDRESS_PALETTE_TITLE_SCREEN, ADDRESS_PALETTE_SHOP, ADDRESS_PALETTE_MAP, ADDRESS_PALETTE_HIROTTA_STONE};
		palettes = new Palette[24];
		System.arraycopy(levelPalettes, 0, palettes, 0, 17);
		List<List<int[]>> screenLoads = new ArrayList<>();
		// screenLoads keeps the order of the anchors: 0 title screen, 1 shop, 2 map, 3 Hirotta
		// stone. The tile lookups below use these indexes.
		for (int i = 0; i < anchors.length; i++) {
			int start = findRoutineStart(anchors[i]);
			// The palette is built at the anchor address, in the bank the routine pages before it,
			// or bank 2 when it pages none.
			palettes[17 + i] = new Palette(anchors[i], findBank(start, anchors[i]));
			palettePointers.put(palettes[17 + i], new int[] {anchors[i], findBank(start, anchors[i])});
			screenLoads.add(scanLoads(start, 2, false));
		}
		int titleScreenStart = findRoutineStart(ADDRESS_PALETTE_TITLE_SCREEN);
		// The search starts past the anchor's operand word, so the first LD HL after the title
		// palette load names the cycle; the anchor itself is the fallback.
		palettes[21] = new PaletteCycle(findOperand(ADDRESS_PALETTE_TITLE_SCREEN + 2, 0x21, ADDRESS_PALETTE_TITLE_SCREEN));
		int water = ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS;
		// water starts as the table address, which is also findOperand's fallback. The loop
		// therefore stops at the first level colour routine that holds an LD HL, and keeps the
		// table address when none does.
		for (int i = 0; i < 17 && water == ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS; i++) {
			water = findOperand(RomManager.StaticAccess.readWord(ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS + i * 2), 0x21, water);
		}
		palettes[22] = new PaletteCycle(water);
		// The invincibility colours are set by the code that the invincibility hack replaces at
		// 0x335F.
		palettes[23] = new PaletteCycle(findOperand(0x335F, 0x21, 0x335F));
		// These are the same Palette objects as palettes 17-20, in the order title screen, shop,
		// map, Hirotta stone, which nameTableTilesets follows.
		nameTablePalettes = Arrays.copyOfRange(palettes, 17, 21);

		// Level tilesets: the common loader at 0xE6C, then each level's code from the 0xE7D table.
		List<Tiles> all = new ArrayList<>();
		Tiles boxes = null;
		// Scanned in bank 3 up to the first RET; if several loads name the boxes, the last one is
		// kept.
		for (int[] load : scanLoads(ADDRESS_LOAD_LEVEL_TILESETS, 3, false)) {
			if (source(load) == ADDRESS_TILES_BOXES) {
				boxes = createTiles(load);
			}
		}
		Map<Integer, CompressedTiles> mainTilesets = new LinkedHashMap<>();
		Map<Integer, Tiles> additionalTilesets = new LinkedHashMap<>();
		for (int level = 0; level < 17; level++) {
			// The main tileset source is a bank 3 pointer word resolved to a flat address. Levels
			// with the same main tileset share one object under that key.
			int mainSource = RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.READ_WORD(ADDRESS_POINTERS_LEVEL_MAIN_TILESETS + level * 2, 3), 3);
			// Each level's code ends with a JP, so the scan stops there.
			for (int[] load : scanLoads(RomManager.StaticAccess.READ_WORD(ADDRESS_TABLE_LOAD_LEVEL_TILESETS + level * 2, 3), 3, true)) {
				if (load[1] == 0x1067 && !mainTilesets.containsKey(mainSource)) {
					// Built as a 0x106E-compressed set with DE as its destination, on the first
					// level that loads this source through 0x1067.
					CompressedTiles main = new CompressedTiles(0x106E, mainSource, load[4], false, tileDecompressor);
					mainTilesets.put(mainSource, main);
					addPointer(main, ADDRESS_TILESET_POINTERS + level * 2);
				} else if (load[1] != 0x1067 && load[1] != 0x105C && load[3] >= 0 && !additionalTilesets.containsKey(source(load))) {
					// Other loads that have their own LD HL, apart from the clear routine, become
					// additional tilesets, one object per source.
					additionalTilesets.put(source(load), createTiles(load));
				}
				// Every level loading the same source adds its own LD HL operand, so a move
				// rewrites all of them; addPointer skips duplicates.
				if (load[3] >= 0 && additionalTilesets.containsKey(source(load))) {
					addPointer(additionalTilesets.get(source(load)), load[2]);
				}
			}
			if (mainTilesets.containsKey(mainSource)) {
				// Levels after the first one sharing this main tileset add their pointer word
				// here.
				addPointer(mainTilesets.get(mainSource), ADDRESS_TILESET_POINTERS + level * 2);
			}
		}
		for (Integer source : mainTilesets.keySet()) {
			// A source loaded both as a main and as an additional tileset is kept only as a main
			// tileset.
			additionalTilesets.remove(source);
		}
		levelMainTilesets = mainTilesets.values().toArray(new CompressedTiles[0]);
		levelAdditionalTilesets = additionalTilesets.values().toArray(new Tiles[0]);

		// Sprite tilesets: the loader code named by the 0x1142 lists; the first bank the loaders
		// page, 7 (SpriteTileset's 0x1C000), holds the sprites and the other the items.
		spriteTilesetAddresses.clear();
		// With the map cleared, combineSpriteTilesets builds new SpriteTileset objects.
		combineSpriteTilesets();
		Tiles spriteTiles = null, itemTiles = null;
		for (int loader : spriteTilesetAddresses.keySet()) {
			for (int[] load : scanLoads(loader, 7, true)) {
				if (load[1] == ADDRESS_LOAD_TILES || load[1] == ADDRESS_LOAD_TILES_MIRRORED) {
					// Keeps the lowest source among the loaders' tile loads in bank 7 for sprites,
					// and the lowest outside bank 7 for items. These are built without addPointer,
					// so no pointer words are recorded for them and repoint never moves them.
					if (source(load) / 0x4000 == 7 && (spriteTiles == null || source(load) < spriteTiles.getSource())) {
						spriteTiles = new Tiles(load[1], source(load), load[4], load[5], true);
					} else if (source(load) / 0x4000 != 7 && (itemTiles == null || source(load) < itemTiles.getSource())) {
						itemTiles = new Tiles(load[1], source(load), load[4], load[5], true);
					}
				}
			}
		}

		// Alex: the frame table at 0x10000 (bank 4) lists pattern pointers, 24 bytes a pattern
		// from 0x10341 (Sprite.getAlexSpriteCharCode).
		int frames = Math.min(128, (RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(ADDRESS_ALEX_FRAME_DESCS), 4) - ADDRESS_ALEX_FRAME_DESCS) / 2);
		int alexPatterns = 0;
		// frames assumes the frame table ends where the first frame's data begins, capped at 128
		// words. A first pointer resolving 0xC0 bytes past the table gives 96 frames.
		for (int frame = 0; frame < frames; frame++) {
			int frameAddress = RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(ADDRESS_ALEX_FRAME_DESCS + frame * 2), 4);
			// Each frame is a count byte followed by that many pattern pointers. The highest
			// pattern index plus one is the pattern count, so a pointer 48 bytes past
			// ADDRESS_ALEX_TILES makes it at least 3.
			for (int i = 0; i < RomManager.StaticAccess.readByte(frameAddress); i++) {
				alexPatterns = Math.max(alexPatterns, (RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(frameAddress + 1 + i * 2), 4) - ADDRESS_ALEX_TILES) / 24 + 1);
			}
		}

		// The length counts 32 bytes of tile data for each 24-byte pattern; the set is written to
		// VRAM 0x6000.
		all.add(new Tiles(0, ADDRESS_ALEX_TILES, 0x6000, alexPatterns * 32, true));
		all.add(orNone(spriteTiles, true));
		all.add(orNone(itemTiles, true));
		all.add(boxes != null ? boxes : new Tiles(0, ADDRESS_TILES_BOXES, 0x4000, 0, false));
		// Liquids: the first tile load of the level tile update code the 0x156D table names (the
		// animation updater copies ROM 0-32K and bank 2 again after their edits).
		Tiles liquids = null;
		// Stops at the first level whose tile update code has a tile load with its own LD HL.
		for (int level = 0; level < 17 && liquids == null; level++) {
			liquids = firstTiles(scanLoads(RomManager.StaticAccess.readWord(ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES + level * 2), 2, false), 0);
		}
		all.add(orNone(liquids, false));
		// Digits, CloudAndCoinBag: no location (see the README).
		all.add(orNone(null, false));
		all.add(orNone(null, false));
		// From here the layout of tiles is fixed, and index arithmetic elsewhere relies on it. It
		// runs 0 Alex, 1 sprites, 2 items, 3 boxes, 4 liquids, 5-6 placeholders, then M main and A
		// additional tilesets. From 7 + M + A come AlexEating, TilesScore, the Hirotta stone, the
		// two shop sets, the map, the font and the title screen, then five Janken sets and the
		// petrified set.
		all.addAll(Arrays.asList(levelMainTilesets));
		all.addAll(Arrays.asList(levelAdditionalTilesets));
		// AlexEating, TilesScore: no location.
		all.add(orNone(null, true));
		all.add(orNone(null, false));
		// The Hirotta stone, then the shop's first and second tile loads, then the map, all taken
		// from the screen routines found above.
		all.add(orNone(firstTiles(screenLoads.get(3), 0), false));
		all.add(orNone(firstTiles(screenLoads.get(1), 0), false));
		all.add(orNone(firstTiles(screenLoads.get(1), 1), false));
		all.add(orNone(firstTiles(screenLoads.get(2), 0), false));
		// The routine holding 0x7EF2 supplies the font, its first 1bpp load; TextData gets the
		// same start.
		int textStart = findRoutineStart(0x7EF2);
		Tiles font = null;
		for (int[] load : scanLoads(textStart, 2, false)) {
			if (font == null && load[1] == ADDRESS_LOAD_ONE_BPP) {
				font = createTiles(load);
			}
		}
		all.add(orNone(font, false));
		all.add(orNone(firstTiles(screenLoads.get(0), 0), false));
		// The Janken match: the routine that loads Alex's name at 0x76A3 (TextData) names the table
		// and loads the shared tiles directly and each opponent's through the table's word at +2.
		jankenMatchTiles = new CompressedTiles[5];
		jankenMatch = null;
		// Looks for LD HL,0x76A3 in the first 32K, checking every byte offset, not only
		// instruction starts.
		int janken = findInstruction(0x21, 0x76A3), table = -1;
		if (janken >= 0) {
			// The table is the operand of the first LD HL, LD DE or LD IX of the routine that holds
			// four 16-byte entries whose word at +12 points to 32 decisions of 0 to 2.
			int start = findRoutineStart(janken);
			// Walks at most 0x400 instructions up to the routine's RET. A DD-prefixed instruction
			// has its operand one byte later, so LD IX,nn passes the same test as LD HL,nn.
			for (int pc = start, n = 0; n < 0x400 && table < 0 && RomManager.StaticAccess.readByte(pc) != 0xC9; pc += length(pc), n++) {
				int operand = RomManager.StaticAccess.readByte(pc) == 0xDD ? pc + 2 : pc + 1;
				// The byte before the operand is 0x21 for both LD HL and LD IX; LD DE is matched
				// by its opcode.
				if ((RomManager.StaticAccess.readByte(operand - 1) == 0x21 || RomManager.StaticAccess.readByte(pc) == 0x11) && isJankenMatchTable(RomManager.StaticAccess.readWord(operand))) {
					table = RomManager.StaticAccess.readWord(operand);
					jankenMatch = new JankenMatch(table);
				}
			}
			int[] shared = null, opponent = null;
			// The first RLE load with its own LD HL is the shared set. The first one without an LD
			// HL takes HL from the table at run time and serves as the opponents' loader.
			for (int[] load : scanLoads(start, 2, false)) {
				if (load[1] == ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI && load[3] >= 0 && shared == null) {
					shared = load;
				} else if (load[1] == ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI && load[3] < 0 && opponent == null) {
					opponent = load;
				}
			}
			if (jankenMatch != null && shared != null && opponent != null) {
				jankenMatchTiles[0] = new CompressedTiles(shared[1], source(shared), shared[4], true, tileDecompressor);
				addPointer(jankenMatchTiles[0], shared[2]);
				for (int i = 1; i < 5; i++) {
					// Each opponent's source is its table entry's word, resolved in the bank the
					// opponent load pages. The recorded pointer is that word's address, 16 bytes
					// per entry starting at +2.
					jankenMatchTiles[i] = new CompressedTiles(opponent[1], RomManager.RESOLVE_ADDRESS(jankenMatch.getTiles(i - 1), opponent[7]), opponent[4], true, tileDecompressor);
					addPointer(jankenMatchTiles[i], table + (i - 1) * 16 + 2);
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			// Empty sets stand in when the table is not found.
			jankenMatchTiles[i] = jankenMatchTiles[i] != null ? jankenMatchTiles[i] : new CompressedTiles(0, 0, 0x4000, true, null);
			all.add(jankenMatchTiles[i]);
		}
		all.add(createPetrifiedJankenTiles(true));
		tiles = all.toArray(new Tiles[0]);

		// The level tilesets take a 1-based level; the bonus levels use their parent's.
		levelTilesets = new Tileset[38];
		tilesets = new LevelTileset[17];
		for (int level = 0; level < 17; level++) {
			tilesets[level] = new LevelTileset(level + 1, tiles, levelAdditionalTilesets);
			// Looked up by the resolved bank 3 address; a level whose main tileset the scan did
			// not find gets null.
			tilesets[level].setMainTileset(mainTilesets.get(RomManager.RESOLVE_ADDRESS(tilesets[level].getMainTilesetAddress(), 3)));
			levelTilesets[level * 2] = tilesets[level];
			levelTilesets[level * 2 + 1] = new LevelSpriteTileset(level + 1);
		}
		// Each level has two entries, level tileset then sprite tileset. Entries 34-35 repeat
		// level 2's (4-5) and 36-37 repeat level 16's (32-33), for the bonus levels at 17 and 18.
		levelTilesets[34] = levelTilesets[4];
		levelTilesets[35] = levelTilesets[5];
		levelTilesets[36] = levelTilesets[32];
		levelTilesets[37] = levelTilesets[33];

		metaTilesets = new JalbeNixMetaTileset[17];
		for (int level = 0; level < 17; level++) {
			metaTilesets[level] = new JalbeNixMetaTileset(levels[level].getMetaTilesetPointerAddress(), levels[level].getBankAddress());
		}

		// Name tables: the title screen routine and the per-screen routine at 0x0866 (TitleScreen),
		// then the shop (and its exit), the map and the Hirotta stone routines.
		List<NameTable> titleTables = new ArrayList<>();
		titleTables.addAll(findNameTables(titleScreenStart));
		titleTables.addAll(findNameTables(0x0866));
		titleScreenNameTables = titleTables.toArray(new NameTable[0]);
		List<NameTable> shopTables = findNameTables(findRoutineStart(ADDRESS_PALETTE_SHOP));
		List<NameTable> mapTables = findNameTables(findRoutineStart(ADDRESS_PALETTE_MAP));
		List<NameTable> hirottaTables = findNameTables(findRoutineStart(ADDRESS_PALETTE_HIROTTA_STONE));
		List<NameTable> allTables = new ArrayList<>(titleTables);
		// Missing tables keep their slot as null, so the four screen tables always follow the
		// title tables in the order shop, shop exit, map, Hirotta stone.
		allTables.add(shopTables.isEmpty() ? null : shopTables.get(0));
		allTables.add(shopTables.size() < 2 ? null : shopTables.get(1));
		allTables.add(mapTables.isEmpty() ? null : mapTables.get(0));
		allTables.add(hirottaTables.isEmpty() ? null : hirottaTables.get(0));
		nameTables = allTables.toArray(new NameTable[0]);
		// This is the index of AlexEating in tiles. Offsets +7 (title screen), +3 (first shop
		// set), +5 (map) and +2 (Hirotta stone) follow the order of nameTablePalettes.
		int alexEating = 7 + levelMainTilesets.length + levelAdditionalTilesets.length;
		nameTableTilesets = new Tileset[] {new Tileset(tiles[alexEating + 7]), new Tileset(tiles[alexEating + 3]), new Tileset(tiles[alexEating + 5]), new Tileset(tiles[alexEating + 2])};

		// Sprites: the sprite descriptor pointers the game's code stores in entity slots
		// (LD (IX+7),n / LD (IX+8),n, the slot layout EntityPanel uses).
		HashMap<Integer, Sprite> shared = new HashMap<>();
		List<SpriteContainer> containers = new ArrayList<>();
		HashSet<Integer> seen = new HashSet<>();
		// Scans every flat address below 0xC000, or up to the ROM's end, for DD 36 07 nn DD 36 08
		// nn. It takes the low byte from +3 and the high byte from +7 and resolves the word in
		// bank 2.
		for (int address = 0; address + 8 < Math.min(0xC000, RomManager.StaticAccess.getRomLength()); address++) {
			if (RomManager.StaticAccess.readByte(address) == 0xDD && RomManager.StaticAccess.readByte(address + 1) == 0x36 && RomManager.StaticAccess.readByte(address + 2) == 0x07
					&& RomManager.StaticAccess.readByte(address + 4) == 0xDD && RomManager.StaticAccess.readByte(address + 5) == 0x36 && RomManager.StaticAccess.readByte(address + 6) == 0x08) {
				int descriptor = RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readByte(address + 3) | RomManager.StaticAccess.readByte(address + 7) << 8, 2);
				// seen keeps one container per descriptor; shared is handed to all of them, so
				// containers can share Sprite objects.
				if (seen.add(descriptor)) {
					containers.add(new SpriteContainer(descriptor, shared));
				}
			}
		}
		sprites = containers.toArray(new SpriteContainer[0]);

		initialValues = new GameSettings(ADDRESS_INITIAL_GAME_SETTINGS);
		shop = new Shop();
		sound = new Sound(ADDRESS_UPDATE_SOUND);
		physics = new Physics();
		titleScreen = new TitleScreen(findRoutineStart(0x079D));
		textData = new TextData(textStart);
		// The riddle: the ten bytes the last level's entity or colour code reads (LD HL,riddle
		// with a count of ten in B or BC), drawn with that level's meta tiles.
		riddle = null;
		for (int pointers : new int[] {ADDRESS_CODE_POINTERS_UPDATE_LEVEL_ENTITIES, ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS}) {
			// The word at offset 32 is the 17th entry, the last level's routine. The colour table
			// is tried only when the entity code yields no riddle.
			int start = RomManager.StaticAccess.readWord(pointers + 16 * 2), hl = -1;
			for (int pc = start, n = 0; n < 0x400 && riddle == null && RomManager.StaticAccess.readByte(pc) != 0xC9; pc += length(pc), n++) {
				int opcode = RomManager.StaticAccess.readByte(pc);
				if (opcode == 0x21) {
					// Not RAM.
					hl = RomManager.StaticAccess.readWord(pc + 1) < 0xC000 ? RomManager.StaticAccess.readWord(pc + 1) : -1;
				} else if (hl >= 0 && (opcode == 0x06 && RomManager.StaticAccess.readByte(pc + 1) == 10 || opcode == 0x01 && RomManager.StaticAccess.readWord(pc + 1) == 10)) {
					// Reached only for LD B,10 or LD BC,10 after an LD HL into ROM; the bank is
					// the one the routine pages before this instruction.
					riddle = new Riddle(RomManager.RESOLVE_ADDRESS(hl, findBank(start, pc)));
				}
			}
		}
	}

	/**
	 * The address of the first instruction in code space (0-0x7FFF) with the opcode and word
	 * operand, or -1.
	 */
	private static int findInstruction(int opcode, int word) {
		for (int address = 0; address + 2 < 0x8000; address++) {
			if (RomManager.StaticAccess.readByte(address) == opcode && RomManager.StaticAccess.readWord(address + 1) == word) {
				return address;
			}
		}
		return -1;
	}

	private static boolean isJankenMatchTable(int address) {
		// JankenMatch reads the table and its decisions as flat addresses.
		for (int i = 0; i < 4; i++) {
			// The table has four 16-byte entries. An entry that would reach past 0x8000 gets
			// 0x8000 as its decisions address, which the next test rejects; each of the 32
			// decision bytes must lie below 0x8000 and be 0, 1 or 2.
			int decisions = address + i * 16 + 16 <= 0x8000 ? RomManager.StaticAccess.readWord(address + i * 16 + 12) : 0x8000;
			for (int j = 0; j < 32; j++) {
				if (decisions + 32 > 0x8000 || RomManager.StaticAccess.readByte(decisions + j) > 2) {
					return false;
				}
			}
		}
		return true;
	}

	private static Tiles orNone(Tiles tiles, boolean sprite) {
		// An empty set stands in for tiles whose location cannot be found.
		return tiles != null ? tiles : new Tiles(0, 0, 0x4000, 0, sprite);
	}

	private Tiles firstTiles(List<int[]> loads, int index) {
		for (int[] load : loads) {
			// Picks the index-th qualifying load, counting from 0: one with its own LD HL that is
			// neither the clear routine nor the main tileset loader. Index 1 returns the second
			// such load.
			if (load[1] != 0x105C && load[1] != 0x1067 && load[3] >= 0 && index-- == 0) {
				return createTiles(load);
			}
		}
		return null;
	}

	private Tiles createTiles(int[] load) {
		Tiles tiles;
		// The class follows the routine. RLE loads and 0x106E give compressed sets; 1bpp loads
		// take BC as the length and pass A, raised to at least 1; the rest take BC, or B for RST
		// 30h, as the length.
		if (load[1] == ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI || load[1] == 0x106E) {
			tiles = new CompressedTiles(load[1], source(load), load[4], false, tileDecompressor);
		} else if (load[1] == ADDRESS_LOAD_ONE_BPP) {
			tiles = new Tiles(load[1], source(load), load[4], load[5], Math.max(1, load[6]), 1, false);
		} else {
			// RST 30h takes the count in B.
			tiles = new Tiles(load[1], source(load), load[4], load[1] == 0x30 ? load[5] >> 8 : load[5], false);
		}
		// Records the LD HL operand as the pointer word, so a moved set can be repointed.
		addPointer(tiles, load[2]);
		return tiles;
	}

	private void addPointer(Tiles tiles, int pointer) {
		// -1 means no LD HL came before the load, so there is no word to rewrite and the set is
		// not registered.
		if (pointer < 0) {
			return;
		}
		// Every call stores the current source; later calls only add new pointer addresses.
		tilesSources.put(tiles, tiles.getSource());
		List<Integer> pointers = tilesPointers.computeIfAbsent(tiles, k -> new ArrayList<>());
		if (!pointers.contains(pointer)) {
			pointers.add(pointer);
		}
	}

	private static int source(int[] load) {
		// HL below 0x8000 is already a flat address in the fixed ROM. Higher values lie in the
		// paged slot and are resolved with the bank active at the load, so 0x8123 in bank 7
		// becomes 0x1C123.
		return load[3] < 0x8000 ? load[3] : RomManager.RESOLVE_ADDRESS(load[3], load[7]);
	}

	private List<NameTable> findNameTables(int start) {
		// Each table is looked up by NameTable from the code after the previous load call.
		List<NameTable> result = new ArrayList<>();
		// A table whose code pages no bank of its own takes the bank operand of the one before.
		int from = start;
		for (int[] load : scanLoads(start, 2, false)) {
			if (NAME_TABLE_ROUTINES.contains(load[1])) {
				if (load[1] == ADDRESS_DECOMPRESS_NAME_TABLE) {
					result.add(new CompressedNameTable(from, load[1], nameTableDecompressor));
				} else {
					// load[8] is the address of the operand of the last LD A,n before a bank
					// write. If it lies at or after from, the write belongs to this table's code
					// and NameTable finds it itself; if no bank write was seen (-1), there is
					// nothing to pass.
					result.add(load[8] >= from || load[8] < 0 ? new NameTable(from, load[1]) : new NameTable(from, load[8], load[1]));
				}
				// The next table's code begins after this load's 3-byte CALL or JP.
				from = load[0] + 3;
			}
		}
		return result;
	}

	/**
	 * Length of the Z80 instruction at address, for walking code the way the data classes do.
	 */
	private static int length(int address) {
		int opcode = RomManager.StaticAccess.readByte(address);
		if (opcode == 0xDD || opcode == 0xFD) {
			int next = RomManager.StaticAccess.readByte(address + 1);
			// LD IX,nn, LD (nn),IX, LD IX,(nn), LD (IX+d),n and the DD CB d op bit operations take
			// four bytes. Other operations on (IX+d) take three, and the remaining prefixed ones
			// two.
			if (next == 0x21 || next == 0x22 || next == 0x2A || next == 0x36 || next == 0xCB) {
				return 4;
			}
			return (next & 0xC7) == 0x46 || (next & 0xF8) == 0x70 || (next & 0xC7) == 0x86 || next == 0x34 || next == 0x35 ? 3 : 2;
		}
		if (opcode == 0xED) {
			// ED 43, 4B, 53 and the like load or store a register pair at a 16-bit address and
			// take four bytes; every other ED instruction is taken as two.
			return (RomManager.StaticAccess.readByte(address + 1) & 0xC7) == 0x43 ? 4 : 2;
		}
		// Two bytes: the CB prefix, LD r,n, arithmetic with an immediate, DJNZ, JR, JR cc, OUT
		// (n),A and IN A,(n).
		if (opcode == 0xCB || (opcode & 0xC7) == 0x06 || (opcode & 0xC7) == 0xC6 || opcode == 0x10 || opcode == 0x18 || (opcode & 0xE7) == 0x20 || opcode == 0xD3 || opcode == 0xDB) {
			return 2;
		}
		// Three bytes: LD rr,nn, the 16-bit address loads and stores of HL and A, JP cc, CALL cc,
		// JP and CALL. Everything else counts as one byte.
		if ((opcode & 0xCF) == 0x01 || opcode == 0x22 || opcode == 0x2A || opcode == 0x32 || opcode == 0x3A || (opcode & 0xC7) == 0xC2 || (opcode & 0xC7) == 0xC4 || opcode == 0xC3 || opcode == 0xCD) {
			return 3;
		}
		return 1;
	}

	/**
	 * The start of the routine holding address: just after the closest RET before it.
	 */
	private static int findRoutineStart(int address) {
		int start = address;
		// Steps back one byte at a time to the nearest 0xC9 byte or to address 0, so a RET at
		// 0x1233 gives 0x1234.
		while (start > 0 && RomManager.StaticAccess.readByte(start - 1) != 0xC9) {
			start--;
		}
		return start;
	}

	/**
	 * The bank the code from start pages in with LD A,n / LD (0xFFFF),A before address, else 2,
	 * the bank slot 2 holds at power-on.
	 */
	private static int findBank(int start, int address) {
		int bank = 2;
		for (int pc = start; pc < address; pc += length(pc)) {
			// Needs LD A,n directly before LD (0xFFFF),A, that is the bytes 3E n 32 FF FF. The
			// last such pair before address wins, and n is masked to six bits, so 3E 45 gives bank
			// 5.
			if (RomManager.StaticAccess.readByte(pc) == 0x32 && RomManager.StaticAccess.readWord(pc + 1) == 0xFFFF && RomManager.StaticAccess.readByte(pc - 2) == 0x3E) {
				bank = RomManager.StaticAccess.readByte(pc - 1) & 0x3F;
			}
		}
		return bank;
	}

	/**
	 * The operand address of the first instruction with the opcode in the routine from address,
	 * or fallback.
	 */
	private static int findOperand(int address, int opcode, int fallback) {
		// Gives up after 0x400 instructions or at a RET; the result is the operand's address, not
		// its value.
		for (int pc = address, n = 0; n < 0x400 && RomManager.StaticAccess.readByte(pc) != 0xC9; pc += length(pc), n++) {
			if (RomManager.StaticAccess.readByte(pc) == opcode) {
				return pc + 1;
			}
		}
		return fallback;
	}

	/**
	 * Walks the code from address until RET, or also JP when untilJump, and returns each call
	 * (or jump) to a tile or name table load routine as {site, routine, HL operand address, HL,
	 * DE, BC, A, bank, address of the bank operand, address of the DE operand}.
	 */
	private static List<int[]> scanLoads(int address, int bank, boolean untilJump) {
		List<int[]> loads = new ArrayList<>();
		// An hl of -1 means no LD HL since the last recorded load. LD B and LD C update their
		// halves of bc, so LD B,8 after LD BC,0x1234 leaves 0x0834.
		int hlOperand = -1, hl = -1, de = 0, bc = 0, a = 0, bankOperand = -1, deOperand = -1;
		for (int pc = address, n = 0; n < 0x400 && pc < RomManager.StaticAccess.getRomLength(); pc += length(pc), n++) {
			int opcode = RomManager.StaticAccess.readByte(pc);
			int word = RomManager.StaticAccess.readWord(pc + 1) & 0xFFFF;
			if (opcode == 0x21) {
				hlOperand = pc + 1;
				hl = word;
			} else if (opcode == 0x11) {
				de = word;
				deOperand = pc + 1;
			} else if (opcode == 0x01) {
				bc = word;
			} else if (opcode == 0x06) {
				bc = (bc & 0xFF) | RomManager.StaticAccess.readByte(pc + 1) << 8;
			} else if (opcode == 0x0E) {
				bc = (bc & 0xFF00) | RomManager.StaticAccess.readByte(pc + 1);
			} else if (opcode == 0x3E) {
				a = RomManager.StaticAccess.readByte(pc + 1);
			} else if (opcode == 0x32 && word == 0xFFFF) {
				// bankOperand assumes LD A,n stands right before the bank write, and points at its
				// operand byte.
				bank = a & 0x3F;
				bankOperand = pc - 1;
			} else if (opcode == 0xF7 || ((opcode == 0xCD || opcode == 0xC3) && (TILE_ROUTINES.contains(word) || NAME_TABLE_ROUTINES.contains(word)))) {
				// RST 30h (0xF7) always counts as a load and is recorded as routine 0x30; a CALL
				// or JP counts only when it targets a listed routine.
				loads.add(new int[] {pc, opcode == 0xF7 ? 0x30 : word, hlOperand, hl, de, bc, a, bank, bankOperand, deOperand});
				// HL is forgotten after each load, so a later load without its own LD HL shows -1
				// for HL and its operand. Callers test this as load[3] >= 0 or load[2] >= 0.
				hlOperand = hl = -1;
			}
			// The break comes after recording, so a closing JP to a load routine is still listed.
			if (opcode == 0xC9 || untilJump && opcode == 0xC3) {
				break;
			}
		}
		return loads;
	}

	/**
	 * The petrified Janken tiles, written by the routine at 0x745C; the routine pages its own
	 * banks, so the set starts at ROM 0 and VRAM 0.
	 */
	public static Tiles createPetrifiedJankenTiles(final boolean rearrange) {
		return new PetrifiedJankenTiles(0x745C, 0, 0x4000, true, null, rearrange);
	}

	public static boolean hasMetaTilesetsPerLevel() {
		// Per-level meta tilesets need a change to the game's meta tile lookup at a location no
		// code names, so every level keeps its table in bank 5.
		return false;
	}

	public static boolean hasLevelTilesetsPerLevel() {
		return levelTilesetsPerLevel;
	}

	public static boolean hasEntitiesInLevelBank() {
		return false;
	}

	public static boolean isMovingEntityData() {
		return movingEntityData;
	}

	public static boolean isCastleBreakablesDisabled() {
		return false;
	}

	public Level[] getLevels() {
		return levels;
	}

	public LevelPalette[] getLevelPalettes() {
		return levelPalettes;
	}

	public Palette[] getPalettes() {
		return palettes;
	}

	public Palette[] getNameTablePalettes() {
		return nameTablePalettes;
	}

	public Tileset[] getNameTableTilesets() {
		return nameTableTilesets;
	}

	public NameTable[] getTitleScreenNameTables() {
		return titleScreenNameTables;
	}

	public NameTable[] getNameTables() {
		return nameTables;
	}

	@Override
	public Tiles[] getTiles() {
		return tiles;
	}

	public CompressedTiles[] getLevelMainTilesets() {
		return levelMainTilesets;
	}

	public Tiles[] getLevelAdditionalTilesets() {
		return levelAdditionalTilesets;
	}

	public Tileset[] getLevelTilesets() {
		return levelTilesets;
	}

	public LevelTileset[] getTilesets() {
		return tilesets;
	}

	public SpriteTileset[] getSpriteTilesets() {
		return spriteTilesets;
	}

	public JalbeNixMetaTileset[] getMetaTilesets() {
		return metaTilesets;
	}

	public SpriteContainer[] getSprites() {
		return sprites;
	}

	public CompressedTiles[] getJankenMatchTiles() {
		return jankenMatchTiles;
	}

	public GameSettings getInitialValues() {
		return initialValues;
	}

	public Shop getShop() {
		return shop;
	}

	public Sound getSound() {
		return sound;
	}

	public Physics getPhysics() {
		return physics;
	}

	public JankenMatch getJankenMatch() {
		return jankenMatch;
	}

	public TitleScreen getTitleScreen() {
		return titleScreen;
	}

	public Riddle getRiddle() {
		return riddle;
	}

	@Override
	public TextData getTextData() {
		return textData;
	}

	@Override
	public Hack[] getHacks() {
		return JalbeNixHacks.getHacks();
	}

	public int getLevelNumber(int index) {
		// Combo entries 17 and 18 are the bonus levels of levels 2 and 16.
		return index < 17 ? index : index == 17 ? 2 : 16;
	}

	public void resizeTitleScreenNameTable(int index, int width, int height) {
		titleScreenNameTables[index].setWidth(width);
		titleScreenNameTables[index].setHeight(height);
	}

	public void addAdditionalTileset() {
		addAdditionalTileset(tilesets[JalbeNixEditorModel.getSelectedLevelNumber()]);
	}

	public void addAdditionalTileset(LevelTileset tileset) {
		// Loads the first additional tileset again; the Tileset editor then picks the tiles.
		Tiles tiles = levelAdditionalTilesets[0];
		// The new block repeats that set's load. It is LD HL with the source as an offset in the
		// paged slot (0x8000 | offset), then LD DE with 0x4000 | destination, then either a CALL
		// to its decompressor or LD B,length followed by RST 30h. A source at 0x1C123 gives the
		// bytes 21 23 81.
		int source = 0x8000 | (tiles.getSource() & 0x3FFF), destination = 0x4000 | tiles.getDestination();
		int[] load = {0x21, source & 0xFF, source >> 8, 0x11, destination & 0xFF, destination >> 8, 0, 0, 0};
		if (tiles instanceof CompressedTiles) {
			// Compressed main tilesets use 0x106E; other compressed sets use the RLE loader.
			int routine = isLevelMainTileset(tiles) ? 0x106E : ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI;
			load[6] = 0xCD;
			load[7] = routine & 0xFF;
			load[8] = routine >> 8;
		} else {
			load[6] = 0x06;
			load[7] = tiles.getLength();
			load[8] = 0xF7;
		}
		writeLevelCode(tileset, load);
	}

	public void relocateMapTiles() {
		// Moves the map tiles to a free block of their bank.
		Tiles map = tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length + 5];
		// The map set sits 5 past AlexEating in tiles; an empty set is left alone.
		if (map.getLength() > 0) {
			int address = KiddEd.findFreeBlock(map.getSize(), map.getSource() / 0x4000);
			// Moves the set only when the free block is in the same bank and rewrite succeeds,
			// then rewrites the recorded pointer words.
			if (address >= 0 && address / 0x4000 == map.getSource() / 0x4000) {
				if (map.rewrite(address, map.getLength())) {
					repoint(map);
				}
			}
		}
	}

	public void combineSpriteTilesets() {
		// Rebuilds the list from the loader code each level names in the 0x1142 lists (CALL or
		// closing JP entries, LevelSpriteTileset), keeping the objects already built.
		List<SpriteTileset> result = new ArrayList<>();
		for (int level = 0; level < 17; level++) {
			// Each list entry is three bytes: a CALL or JP with a loader address, or a RET or 0x00
			// byte. A JP or RET ends a level's list, any other opcode stops it, and an address of
			// 0 is skipped.
			for (int ix = RomManager.StaticAccess.readWord(ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS + level * 2); ; ix += 3) {
				int opcode = RomManager.StaticAccess.readByte(ix);
				if (opcode != 0xCD && opcode != 0xC3 && opcode != 0xC9 && opcode != 0x00) {
					break;
				}
				int address = opcode == 0xC9 ? 0 : RomManager.StaticAccess.readWord(ix + 1);
				if (address != 0) {
					// computeIfAbsent reuses the object already built for a loader address, and a
					// loader shared by several levels is listed once.
					SpriteTileset spriteTileset = spriteTilesetAddresses.computeIfAbsent(address, SpriteTileset::new);
					if (!result.contains(spriteTileset)) {
						result.add(spriteTileset);
					}
				}
				if (opcode == 0xC3 || opcode == 0xC9) {
					break;
				}
			}
		}
		spriteTilesets = result.toArray(new SpriteTileset[0]);
	}

	public void enableLevelTilesetsPerLevel() {
		// From now on a CALL 0x1067 in a level's code counts as that level's main tileset load.
		levelTilesetsPerLevel = true;
	}

	public boolean canSwapLevels(int i, int j) {
		// The bonus levels hang on their parents through code that names them.
		List<Integer> parents = Arrays.asList(getLevelNumber(17), getLevelNumber(18));
		// The parents are levels 2 and 16, so canSwapLevels(3, 16) is false. Only levels 0-16 can
		// be swapped, and never with themselves.
		return i != j && i >= 0 && j >= 0 && i < 17 && j < 17 && !parents.contains(i) && !parents.contains(j);
	}

	public void swapLevels(int i, int j) {
		// Swaps every per-level table entry (17 entries each) the code names.
		int[][] tables = {{ADDRESS_LEVEL_DESCS, 2}, {ADDRESS_LEVEL_PALETTES, 2}, {ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS, 2},
				{ADDRESS_CODE_POINTERS_UPDATE_LEVEL_ENTITIES, 2}, {ADDRESS_LEVEL_SHOP_ENTRANCE_DATA, 3}, {ADDRESS_LEVEL_START_POSITIONS, 2},
				{ADDRESS_LEVEL_SOUND_CONTROL_VALUES, 1}, {ADDRESS_LEVEL_START_VEHICLES, 1}, {ADDRESS_LEVEL_QUESTIONMARK_BOX_INDEX, 1},
				{ADDRESS_TABLE_LOAD_LEVEL_TILESETS, 2}, {ADDRESS_CODE_POINTERS_LOAD_LEVEL_SPRITE_TILESETS, 2}, {ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES, 2},
				{ADDRESS_LEVEL_SHOP_WINDOW_NAME_TABLE_DESCS, 2}, {ADDRESS_LEVEL_SHOP_DATA, 2}, {ADDRESS_TILESET_POINTERS, 2}, {ADDRESS_ENTITY_DATA_POINTERS, 2}};
		for (int[] table : tables) {
			// Swaps entries i and j of each table; the second value is the entry size in bytes.
			RomManager.getInstance().swapTableEntries(table[0], i, j, table[1]);
		}
		// The built objects hold addresses read from these tables, so everything is rebuilt.
		parseData();
	}

	public boolean moveMetaTileset(int level, int address) {
		// Always false while hasMetaTilesetsPerLevel returns false.
		return hasMetaTilesetsPerLevel() && metaTilesets[level].moveTo(address);
	}

	public boolean moveMetaTilesets() {
		// Meta tilesets are edited in place; levels sharing a table share the edit.
		return true;
	}

	public boolean moveEntityData() {
		// Entity data in the level bank needs a change to the game's entity loader at a location
		// no code names.
		return hasEntitiesInLevelBank();
	}

	public void relocateDataInRange(int lower, int upper, HashSet<Integer> updated) {
		// Moves the palettes and compressed tiles starting inside [lower, upper) to free blocks of
		// the same bank.
		for (Map.Entry<Palette, int[]> entry : palettePointers.entrySet()) {
			// The current source is read back from the pointer word on every call and resolved in
			// the bank recorded for it.
			int source = RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(entry.getValue()[0]), entry.getValue()[1]);
			if (source >= lower && source < upper && entry.getKey().getSize() > 0) {
				int address = KiddEd.findFreeBlock(entry.getKey().getSize(), source / 0x4000);
				// A block counts only if it lies in the same bank and outside the range being
				// emptied; otherwise the palette stays where it is.
				if (address >= 0 && address / 0x4000 == source / 0x4000 && (address < lower || address >= upper)) {
					entry.getKey().moveTo(address, true);
				}
			}
		}
		// Only sets with recorded pointer words are candidates, since their moves must be written
		// back.
		for (Tiles tiles : tilesPointers.keySet()) {
			if (tiles instanceof CompressedTiles && tiles.getSource() >= lower && tiles.getSource() < upper) {
				CompressedTiles compressedTiles = (CompressedTiles) tiles;
				int address = KiddEd.findFreeBlock(compressedTiles.getSize(), compressedTiles.getSource() / 0x4000);
				// rewrite re-encodes the set into the block, and the pointer words are rewritten
				// only when it succeeds.
				if (address >= 0 && address / 0x4000 == compressedTiles.getSource() / 0x4000 && (address < lower || address >= upper) && compressedTiles.rewrite(address, compressedTiles.getLength())) {
					updateTilesSource(compressedTiles);
				}
			}
		}
	}

	public boolean isBonusLevelCompressed() {
		return false;
	}

	public boolean relocateBonusLevel() {
		return false;
	}

	public void fixBonusLevelEntities() {
	}

	public boolean isLevelMainTileset(Tiles tiles) {
		return Arrays.asList(levelMainTilesets).contains(tiles);
	}

	public boolean isAlexWalkingToShopInGround() {
		return false;
	}

	public void relocateAssetsInBank(int page) {
		// Moves the palettes and compressed tiles the editor changed inside the page to other
		// banks, so that restoring the page's original bytes keeps them.
		KiddEd.runWithBlockedBank(page, new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<Palette, int[]> entry : palettePointers.entrySet()) {
					int source = RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(entry.getValue()[0]), entry.getValue()[1]);
					int size = entry.getKey().getSize();
					// Moves only palettes in the page whose bytes isChanged reports. The block
					// must lie in the bank the pointer word is resolved with, the only bank that
					// word can reach.
					if (source / 0x4000 == page && size > 0 && RomManager.StaticAccess.isChanged(source, source + size)) {
						int address = KiddEd.findFreeBlock(size, entry.getValue()[1]);
						if (address >= 0 && address / 0x4000 == entry.getValue()[1]) {
							entry.getKey().moveTo(address, true);
						}
					}
				}
			}
		});
	}

	public boolean canAddClearTiles() {
		// A null tileset only checks whether three bytes, the size of CALL 0x105C, would fit; the
		// array's contents are ignored.
		return writeLevelCode(null, new int[3]);
	}

	public void addClearTiles(LevelTileset tileset) {
		writeLevelCode(tileset, new int[] {0xCD, 0x5C, 0x10});
	}

	public boolean canAddMainTileset() {
		// Six bytes, the size of the LD DE,0x4000 and CALL 0x1067 that addMainTileset inserts.
		return writeLevelCode(null, new int[6]);
	}

	public void addMainTileset(LevelTileset tileset) {
		// The main tileset of the level (0x8480 table) at VRAM 0, through the per-level loader.
		writeLevelCode(tileset, new int[] {0x11, 0x00, 0x40, 0xCD, 0x67, 0x10});
	}

	public boolean canAddAdditionalTileset() {
		// Nine bytes, the size of the block addAdditionalTileset builds from the first additional
		// tileset, so at least one must exist.
		return levelAdditionalTilesets.length > 0 && writeLevelCode(null, new int[9]);
	}

	public void removeAdditionalTileset(LevelTileset tileset, int sourceTileAddress) {
		// Clears the LD HL,source up to and including its load call.
		for (int[] load : scanLoads(levelCode(tileset), 3, true)) {
			// Matches the raw HL word, not the resolved source.
			if (load[3] == sourceTileAddress && load[2] >= 0 && load[1] != 0x1067 && load[1] != 0x105C) {
				// Clears from the LD HL opcode through the end of the load, which is one byte for
				// RST 30h and three for a CALL. An LD HL at 0x0F10 with a CALL at 0x0F16 clears up
				// to 0x0F19.
				clearLevelCode(tileset, load[2] - 1, load[0] + (load[1] == 0x30 ? 1 : 3));
			}
		}
	}

	public void removeClearTiles(LevelTileset tileset) {
		for (int[] load : scanLoads(levelCode(tileset), 3, true)) {
			if (load[1] == 0x105C) {
				clearLevelCode(tileset, load[0], load[0] + 3);
			}
		}
	}

	public void removeMainTileset(LevelTileset tileset) {
		// Clears the LD DE,destination and the CALL 0x1067 after it.
		for (int[] load : scanLoads(levelCode(tileset), 3, true)) {
			if (load[1] == 0x1067) {
				// load[9] is the LD DE operand, so this clears its opcode and 16-bit value (three
				// bytes), then the CALL.
				clearLevelCode(tileset, load[9] - 1, load[9] + 2);
				clearLevelCode(tileset, load[0], load[0] + 3);
			}
		}
	}

	private int levelCode(LevelTileset tileset) {
		// The tileset's position in tilesets is its level, and that level's word in the level
		// tileset code table is the code's address.
		return RomManager.StaticAccess.readWord(ADDRESS_TABLE_LOAD_LEVEL_TILESETS + Arrays.asList(tilesets).indexOf(tileset) * 2);
	}

	private void clearLevelCode(LevelTileset tileset, int from, int to) {
		// NOPs, which the level code scans of LevelTileset step over.
		TransactionManager.getInstance().addTransactionObject(tileset, 0);
		RomManager.StaticAccess.fill(from, to, 0x00);
		// The tileset then rereads its code and the additional tilesets that code loads.
		tileset.updateMemory();
		tileset.updateAdditionalTilesets(tiles, levelAdditionalTilesets);
	}

	/**
	 * Rewrites the level tileset codes packed, without NOPs, from the lowest one up to 0x105C,
	 * where LevelTileset.findEndOfCode stops, with code inserted before the closing JP of the
	 * tileset's level (a level sharing its code gets its own copy). Refuses, writing nothing, when
	 * the codes do not fill that range alone, one jumps into another, or the result does not fit;
	 * with no tileset it only tells whether code of that size fits.
	 */
	private boolean writeLevelCode(LevelTileset tileset, int[] code) {
		int level = Arrays.asList(tilesets).indexOf(tileset);
		int[] pointers = new int[17];
		// Keyed by code address in ascending order; levels sharing code share one entry.
		TreeMap<Integer, List<Integer>> blocks = new TreeMap<>();
		for (int l = 0; l < 17; l++) {
			pointers[l] = RomManager.StaticAccess.readWord(ADDRESS_TABLE_LOAD_LEVEL_TILESETS + l * 2);
			blocks.put(pointers[l], new ArrayList<>());
		}
		// end walks from the lowest code start across every code in turn.
		int start = blocks.firstKey(), end = start;
		for (Map.Entry<Integer, List<Integer>> block : blocks.entrySet()) {
			// Only NOPs may lie between two codes.
			for (; end < block.getKey(); end++) {
				if (RomManager.StaticAccess.readByte(end) != 0x00) {
					return false;
				}
			}
			// Reads one code up to and including its closing JP, collecting its bytes except NOP
			// instructions, so the codes are repacked without them.
			for (int opcode = -1; opcode != 0xC3; end += length(end)) {
				opcode = RomManager.StaticAccess.readByte(end);
				int target = RomManager.StaticAccess.readWord(end + 1);
				// Refuses when a code runs into 0x105C or a JP targets the packed range, because
				// moving the codes would break that jump. A jump leaving the range stays valid
				// after the move.
				if (end >= 0x105C || opcode == 0xC3 && target >= start && target < 0x105C) {
					return false;
				}
				for (int i = 0; opcode != 0x00 && i < length(end); i++) {
					block.getValue().add(RomManager.StaticAccess.readByte(end + i));
				}
			}
		}
		// The level's own copy, with the code before its JP; it replaces a block no other level uses.
		List<Integer> own = new ArrayList<>(level < 0 ? new ArrayList<>() : blocks.get(pointers[level]));
		for (int value : code) {
			// Each byte goes before the last three (the closing JP) and after the bytes inserted
			// before it. With own [A, JP] and code {x, y}, this gives [A, x, JP], then [A, x, y,
			// JP].
			own.add(Math.max(0, own.size() - 3), value);
		}
		// With no tileset, or with code that other levels also use, the old block stays and the
		// copy is added. Otherwise the level's old block is dropped.
		boolean shared = level < 0 || Arrays.stream(pointers).filter(pointer -> pointer == pointers[level]).count() > 1;
		if (!shared) {
			blocks.remove(pointers[level]);
		}
		// When only checking, the code's own size is added to the total of all the existing
		// blocks.
		int size = level < 0 ? code.length : own.size();
		for (List<Integer> bytes : blocks.values()) {
			size += bytes.size();
		}
		if (start + size > 0x105C || level < 0) {
			return start + size <= 0x105C;
		}
		TransactionManager.getInstance().addTransactionObject(tileset, 0);
		// The range is first set to NOPs. The blocks are then written back to back from start in
		// address order, with the level's copy last.
		RomManager.StaticAccess.fill(start, 0x105C, 0x00);
		Map<Integer, Integer> moved = new HashMap<>();
		int address = start;
		for (Map.Entry<Integer, List<Integer>> block : blocks.entrySet()) {
			moved.put(block.getKey(), address);
			for (int value : block.getValue()) {
				RomManager.StaticAccess.writeByte(address++, value);
			}
		}
		for (int i = 0; i < own.size(); i++) {
			RomManager.StaticAccess.writeByte(address + i, own.get(i));
		}
		for (int l = 0; l < 17; l++) {
			// Each level's table word gets its block's new address, and the edited level gets its
			// copy.
			RomManager.StaticAccess.writeWord(ADDRESS_TABLE_LOAD_LEVEL_TILESETS + l * 2, l == level ? address : moved.get(pointers[l]));
			tilesets[l].updateMemory();
		}
		tileset.updateAdditionalTilesets(tiles, levelAdditionalTilesets);
		return true;
	}

	public void swapDemoButtons() {
		new Demo(ADDRESS_DEMO_BANK, ADDRESS_DEMO_LEVELS, ADDRESS_DEMO_POINTERS, ADDRESS_DEMO_COUNT).swapButtons();
	}

	public void makeUpdateLevelColorsCodeAddressesConsistent() {
		// The invincibility flashing patch rewrites 0x10B0-0x10DD and fills 0x10DE-0x10F5 (what
		// its unapply restores), so a level whose colour code starts there is pointed at the same
		// code of another level outside that range.
		for (int i = 0; i < 17; i++) {
			int address = levels[i].getUpdateColorsCodeAddress();
			// The loop ends once the address leaves the range; a level with no identical routine
			// outside it keeps its address.
			for (int j = 0; j < 17 && address >= 0x10B0 && address < 0x10F6; j++) {
				int other = levels[j].getUpdateColorsCodeAddress();
				if ((other < 0x10B0 || other >= 0x10F6) && Arrays.equals(routine(address), routine(other))) {
					levels[i].setUpdateColorsCodeAddress(other);
					address = other;
				}
			}
		}
	}

	private static int[] routine(int address) {
		// The bytes from address up to and including the first RET.
		int end = address;
		// Stops after 0x400 instructions even without a RET; the array then also holds the byte at
		// end.
		for (int n = 0; n < 0x400 && RomManager.StaticAccess.readByte(end) != 0xC9; n++) {
			end += length(end);
		}
		return RomManager.StaticAccess.readBytes(new int[end + 1 - address], address);
	}

	@Override
	public void prepareSave() {
		JalbeNixHacks.updateHackInvincibilityFlashing();
	}

	@Override
	public boolean canAddTileToTileset(Tiles tile) {
		// Only compressed sets with pointer words can change size, because resizing moves them and
		// those words must follow.
		return tile instanceof CompressedTiles && tilesPointers.containsKey(tile);
	}

	@Override
	public void addTileToTileset(Tiles tile) {
		// One tile is 32 bytes.
		resize((CompressedTiles) tile, tile.getLength() + 32);
	}

	@Override
	public void removeTileFromTileset(Tiles tile) {
		// The last tile is never removed.
		if (tile.getLength() > 32) {
			resize((CompressedTiles) tile, tile.getLength() - 32);
		}
	}

	/**
	 * The room needed per plane is a quarter of the length, one extra header per further 127
	 * bytes, and one header and one terminator. For 1024 bytes this is 4 * (256 + 2 + 2) = 1040.
	 */
	private void resize(CompressedTiles compressedTiles, int length) {
		// Re-encodes the tiles with the new length into a free block of their bank.
		int address = KiddEd.findFreeBlock(4 * (length / 4 + (length - 1) / 4 / 127 + 2), compressedTiles.getSource() / 0x4000);
		if (address >= 0 && address / 0x4000 == compressedTiles.getSource() / 0x4000 && compressedTiles.rewrite(address, length)) {
			updateTilesSource(compressedTiles);
		}
	}

	@Override
	public int makeSpace(final int size, final int bank) {
		// Sound moves a sound of the bank elsewhere and returns the address it left.
		return sound.makeSpace(size, bank);
	}

	@Override
	public void updateTilesSource(CompressedTiles compressedTiles) {
		repoint(compressedTiles);
	}

	private void repoint(Tiles tiles) {
		// Points every recorded pointer word at the (moved) source.
		Integer old = tilesSources.get(tiles);
		// Nothing is written when the set has no recorded source or has not moved.
		if (old != null && old != tiles.getSource()) {
			for (int pointer : tilesPointers.get(tiles)) {
				// Only the offset in the paged slot is written, so 0x1C123 becomes 0x8123. The set
				// must therefore stay in its bank, as the callers in this class check.
				RomManager.StaticAccess.writeWord(pointer, 0x8000 | (tiles.getSource() & 0x3FFF));
			}
			tilesSources.put(tiles, tiles.getSource());
		}
	}

	@Override
	public void printResources() {
		for (int i = 0; i < tiles.length; i++) {
			// Debug listing on standard output; a missing name table prints as "-".
			System.out.println("Tiles " + i + ": " + Integer.toHexString(tiles[i].getSource()) + " " + tiles[i].getLength());
		}
		for (int i = 0; i < nameTables.length; i++) {
			System.out.println("Name table " + i + ": " + (nameTables[i] == null ? "-" : Integer.toHexString(nameTables[i].getSource())));
		}
		for (int i = 0; i < sprites.length; i++) {
			System.out.println("Sprite " + i + ": " + sprites[i]);
		}
		for (int address : spriteTilesetAddresses.keySet()) {
			System.out.println("Sprite tileset: " + Integer.toHexString(address));
		}
	}

	@Override
	public int getSpriteAttributeTableAddress() {
		// The sprite patterns sit at VRAM 0x2000: sprite tilesets start at tile 256 (Tileset) and
		// Alex frames are written there (AlexFrame).
		return 0x2000;
	}
}
