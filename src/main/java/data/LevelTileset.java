package data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jalbenix.JalbeNixAddresses;
import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * The set of tiles used in a level.
 */
public class LevelTileset extends Tileset {
	private Tiles mainTileset;
	private Tiles[] additionalTilesets;

	/**
	 * Create a LevelTileset for the given level.
	 * @param level The index of the level.
	 * @param otherTilesets All other tilesets in the project.
	 * @param levelTilesets All tilesets loaded in this level.
	 */
	public LevelTileset(int level, Tiles[] otherTilesets, Tiles[] levelTilesets) {
		super(JalbeNixAddresses.ADDRESS_LOAD_LEVEL_TILESETS, level);
		updateAdditionalTilesets(otherTilesets, levelTilesets);
		updateLevelTilesImmediately();
	}
	
	/**
	 * Change the main tileset used in this level.
	 * @param newMainTileset The new main tiles.
	 */
	public void setMainTileset(Tiles newMainTileset) {
		if (newMainTileset != null) {
			// Without a current main tileset the new one is only recorded and no ROM bytes change.
			if (mainTileset != null) {
				if (newMainTileset != mainTileset) removeTilesListener(mainTileset);
	
				// Two bytes per level, little endian. 0xc480 & 0x3fff = 0x0480, so this entry
				// appears at 0x8480 in the window, which is where getMainTilesetAddress reads it
				// from bank 3.
				int codePointerTable = JalbeNixAddresses.ADDRESS_TILESET_POINTERS + (level * 2);
				// Maps the source into the 0x8000 window, for example source 0x1a234 gives 0xa234.
				int newPointer = 0x8000 | (newMainTileset.getSource() & 0x3fff);
				// Only write, and record a transaction, when the stored pointer differs, so
				// setting the current tileset again changes nothing.
				if (RomManager.StaticAccess.readByte(codePointerTable) != (newPointer & 0x00ff) || RomManager.StaticAccess.readByte(codePointerTable + 1) != (newPointer >> 8)) {
					// The main tileset is not yet correctly set. Change it to the new one.
					TransactionManager.getInstance().addTransactionObject(this, newMainTileset.getDestination() / 32);
					RomManager.StaticAccess.writeByte(codePointerTable, newPointer & 0x00ff);
					RomManager.StaticAccess.writeByte(codePointerTable+1, newPointer >> 8);
					memory[0x8000 | (codePointerTable&0x3fff)] = RomManager.StaticAccess.readByte(codePointerTable);
					memory[0x8000 | ((codePointerTable+1)&0x3fff)] = RomManager.StaticAccess.readByte(codePointerTable+1);
					// The old main tileset is cleared before it is replaced at the end of this
					// method. Tile indexes are byte offsets divided by 32.
					Arrays.fill(vram, mainTileset.getDestination(), mainTileset.getDestination() + mainTileset.getLength(), 0);
					Arrays.fill(tileSources, mainTileset.getDestination() / 32, (mainTileset.getDestination() + mainTileset.getLength()) / 32, Integer.MAX_VALUE);

					// Modify the VDU destination of the main tileset.
					int mainTilesetDestinationAddress = getPointerToMainTilesetDestination();
					if (mainTilesetDestinationAddress >= 0) {
						// The destination is stored with the 0x4000 bit set. getTilesDestination
						// masks it off again.
						RomManager.StaticAccess.writeWord(mainTilesetDestinationAddress, 0x4000 | newMainTileset.getDestination());
						memory[mainTilesetDestinationAddress] = RomManager.StaticAccess.readByte(mainTilesetDestinationAddress);
						memory[mainTilesetDestinationAddress+1] = RomManager.StaticAccess.readByte(mainTilesetDestinationAddress + 1);
					}
						
					memoryDirty = true;
				}
			}
			
			this.mainTileset = newMainTileset;
			addTilesListener(newMainTileset);
		}
	}

	/**
	 * Change an additional tileset to a new one.
	 * @param tilesetIndex The 0-based index of the tileset. The index from the editor, not the index as in the save file.
	 * @param tiles The new tileset to replace the old one with.
	 */
	public void setAdditionalTileset(int tilesetIndex, Tiles tiles) {
		if (tiles != null) {
			Tiles oldTiles = additionalTilesets[tilesetIndex];
			if (oldTiles != null) {
				if (tiles != oldTiles) removeTilesListener(oldTiles);
	
				// Layout from the LD HL operand: +0..+1 source word, +2 opcode of the next
				// instruction, +3..+4 its operand used as the destination, +5 CALL/JP or LD B
				// opcode, +6..+7 call target, or the count and RST 30h for uncompressed data.
				int compressionCallAddress = getPointersToAdditionalTilesetAddresses()[tilesetIndex]; 
				int romSource = 0x8000 | (tiles.getSource() & 0x3fff);
				if (RomManager.StaticAccess.readByte(compressionCallAddress) != (romSource & 0x00ff) || RomManager.StaticAccess.readByte(compressionCallAddress + 1) != (romSource >> 8)) {
					// Only patch the code when the data is compressed or the load code is already
					// a CALL or RST 30h sequence.
					if (tiles instanceof CompressedTiles || 
						RomManager.StaticAccess.readByte(compressionCallAddress + 5) == 0xcd || 
						RomManager.StaticAccess.readByte(compressionCallAddress + 7) == 0xf7) {
						// Only do this when the data is compressed or the tileset load method is custom.
						TransactionManager.getInstance().addTransactionObject(this, tiles.getDestination() / 32);

						RomManager.StaticAccess.writeByte(compressionCallAddress, romSource & 0x00ff);
						RomManager.StaticAccess.writeByte(compressionCallAddress + 1, romSource >> 8);
						RomManager.StaticAccess.writeWord(compressionCallAddress + 3, 0x4000 | tiles.getDestination());
						if (tiles instanceof CompressedTiles) {
							// Use the same load call for multiple tile sets when possible.
							RomManager.StaticAccess.writeByte(compressionCallAddress + 5, (tilesetIndex < additionalTilesets.length - 1 || (RomManager.StaticAccess.readByte(compressionCallAddress + 8) == 0x3a && RomManager.StaticAccess.readWord(compressionCallAddress + 9) == 0xc023)) ? 0xcd : 0xc3);
							if (JalbeNixEditorModel.isLevelMainTileset(tiles)) {
								RomManager.StaticAccess.writeWord(compressionCallAddress + 6, 0x106e); // Level Common/Main tileset compression.
							} else {
								RomManager.StaticAccess.writeWord(compressionCallAddress + 6, JalbeNixAddresses.ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI); // Other tileset compression.
							}
						} else {
							RomManager.StaticAccess.writeByte(compressionCallAddress + 5, 0x06); // ld b,xx
							RomManager.StaticAccess.writeByte(compressionCallAddress + 6, tiles.getLength());
							RomManager.StaticAccess.writeByte(compressionCallAddress + 7, 0xf7); // rst 30h
						}
						// Mirrors the eight patched bytes into memory so the level code runs with
						// them.
						RomManager.StaticAccess.copyFromROM(compressionCallAddress, memory, compressionCallAddress, 8);
						memoryDirty = true;
					}
				}
			}
			
			additionalTilesets[tilesetIndex] = tiles;
			addTilesListener(tiles);
		}
	}

	@Override
	public boolean canSetTilesDestination(Tiles tiles) {
		if (tiles == mainTileset) return getPointerToMainTilesetDestination() >= 0;
		else {
			for (int index = 0; index < additionalTilesets.length; index++) {
				if (tiles == additionalTilesets[index]) {
					return getPointersToAdditionalTilesetAddresses()[index] >= 0;
				}
			}
		}
		return false;
	}

	@Override
	public void setTilesDestination(Tiles tiles, int destination) {
		// Clamps into the 8192-byte VRAM, for example 1024 bytes asked at 7500 are placed at 7168.
		if (destination < 0) destination = 0;
        if (destination + tiles.getLength() > 8192) destination = 8192 - tiles.getLength();
		
		if (tiles == mainTileset) {
			int mainTilesetDestinationAddress = getPointerToMainTilesetDestination();
			if (mainTilesetDestinationAddress >= 0 && RomManager.StaticAccess.readWord(mainTilesetDestinationAddress) != (0x4000 | destination)) {
				TransactionManager.getInstance().addTransactionObject(this, 0);
				RomManager.StaticAccess.writeWord(mainTilesetDestinationAddress, 0x4000 | destination);
				memory[mainTilesetDestinationAddress] = RomManager.StaticAccess.readByte(mainTilesetDestinationAddress);
				memory[mainTilesetDestinationAddress+1] = RomManager.StaticAccess.readByte(mainTilesetDestinationAddress + 1);
				memoryDirty = true;
			}
		} else {
			for (int index = 0; index < additionalTilesets.length; index++) {
				if (tiles == additionalTilesets[index]) {
					int compressionCall = getPointersToAdditionalTilesetAddresses()[index]; 
					if (compressionCall >= 0 && RomManager.StaticAccess.readWord(compressionCall + 3) != (0x4000 | destination)) {
						TransactionManager.getInstance().addTransactionObject(this, 0);
						RomManager.StaticAccess.writeWord(compressionCall + 3, 0x4000 | destination);
						memory[compressionCall + 3] = RomManager.StaticAccess.readByte(compressionCall + 3);
						memory[compressionCall + 4] = RomManager.StaticAccess.readByte(compressionCall + 4);
						memoryDirty = true;
					}
				}
			}
		}
	}

	@Override
	public int getTilesDestination(Tiles tiles) {
		// For example, a stored word 0x4800 gives destination 0x0800. Without a known pointer the
		// base class answers.
		if (tiles != mainTileset) {
			for (int index = 0; index < additionalTilesets.length; index++) {
				if (tiles == additionalTilesets[index]) {
					int compressionCall = getPointersToAdditionalTilesetAddresses()[index]; 
					if (compressionCall >= 0) return RomManager.StaticAccess.readWord(compressionCall + 3) & 0x3fff;
				}
			}
		} else {
			int destinationPointer = getPointerToMainTilesetDestination(); 
			if (destinationPointer >= 0) return RomManager.StaticAccess.readWord(destinationPointer) & 0x3fff;
		}
		return super.getTilesDestination(tiles);
	}

	@Override
	public Tiles getTilesAt(int destination) {
       // Later additional tilesets take precedence where they overlap, and the main tileset comes
       // after all of them.
       for (int tilesIndex = additionalTilesets.length - 1; tilesIndex >= 0; tilesIndex--) {
       		Tiles tiles = additionalTilesets[tilesIndex];
       		if (tiles != null) {
       			int startDestination = getTilesDestination(tiles);
       			if (destination >= startDestination && destination < startDestination + tiles.getLength()) return tiles;
       		}
       }
       if (mainTileset != null) {
    	   int startDestination = getTilesDestination(mainTileset);
   			if (destination >= startDestination && destination < startDestination + mainTileset.getLength()) return mainTileset;
       }
       return super.getTilesAt(destination);
	}

	@Override
	public void updateMemory() {
		super.updateMemory();
		// Bank 3 is loaded into the 0x8000 window after the base update.
		RomManager.StaticAccess.loadBank2(memory, 3);
	}

	@Override
	public int[] getVRAM() {
		if (memoryDirty) {
			// The result is taken from super before the level code runs again.
			synchronized (this) {
				int[] result = super.getVRAM();
				updateLevelTilesImmediately();
				return result;
			}
		} else return super.getVRAM();
	}
	
	@Override
	public boolean contains(int index) {
		// Offset 0 always belongs to this tileset.
		if (index == 0) return true;
		return super.contains(index);
	}

	@Override
	protected boolean contains(Tiles tiles) {
		if (mainTileset == tiles) return true;
		for (Tiles t : additionalTilesets) {
			if (t == tiles) return true;
		}
		return super.contains(tiles);
	}

	/**
	 * Load the currently used tileset addresses. 
	 * Make sure all tileset objects belonging to these addresses are included.
	 * @param knownTilesets All tile sets in the ROM known to the Tiles list model.
	 * @param unusedTilesets All tile sets that are not present in the ROM file.
	 */
	public void updateAdditionalTilesets(Tiles[] knownTilesets, Tiles[] unusedTilesets) {
		int[] addresses = getAdditionalTilesetAddresses();
		// A fresh array holds only nulls, so setAdditionalTileset only records tiles here and
		// never writes to the ROM.
		additionalTilesets = new Tiles[addresses.length];
		for (int index = 0; index < addresses.length; index++) {
			boolean found = false;
			// Tilesets from the second array take precedence over the first when both have the
			// same source. An address with no match leaves a null entry.
			for (Tiles tiles : unusedTilesets) {
				if ((0x8000 | (tiles.getSource() & 0x3fff)) == addresses[index]) {
					setAdditionalTileset(index, tiles);
					found = true;
					break;
				}
			}
			if (!found) {
				for (Tiles tiles : knownTilesets) {
					if ((0x8000 | (tiles.getSource() & 0x3fff)) == addresses[index]) {
						setAdditionalTileset(index, tiles);
						found = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Load tiles typically used in this level.
	 */
	private void updateLevelTilesImmediately() {
		int loadCodeLengthAddress = JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES + (level * 2);
		int loadCodeLength = RomManager.StaticAccess.readWord(loadCodeLengthAddress);
		// Builds a one-entry queue: two zero bytes, the little-endian code length, then a zero
		// byte.
		memory[0xc220] = 1; // VDU Queue size
		memory[0xc221] = 0;
		memory[0xc222] = 0;
		memory[0xc223] = loadCodeLength & 0xff; 
		memory[0xc224] = loadCodeLength >> 8;
		memory[0xc225] = 0;
		cpu.execute(JalbeNixAddresses.ADDRESS_UPDATE_LEVEL_TILES);
		
		// Bank 3 is loaded into the window again once the code has run.
		RomManager.StaticAccess.loadBank2(memory, 3);
	}

	/**
	 * Load the address this level requires the main tileset to be at.
	 */
	public int getMainTilesetAddress() {
		int levelCommonPointerAddress = JalbeNixAddresses.ADDRESS_POINTERS_LEVEL_MAIN_TILESETS + (level * 2);
		return RomManager.StaticAccess.READ_WORD(levelCommonPointerAddress, 3);
	}

	/**
	 * @return True if this level has clear tiles. Does not say anything about them being removable.
	 */
	public boolean hasClearTiles() {
		return getPointerClearTiles() >= 0;
	}

	/**
	 * @return True if the clear tiles can be removed.
	 */
	public boolean canRemoveClearTiles() {
		int pointerClearTiles = getPointerClearTiles();
		return pointerClearTiles >= 0 && RomManager.StaticAccess.readByte(pointerClearTiles) == 0xcd;
	}
	
	/**
	 * Get the address of the tileset loader code of the clear tiles.
	 * @return The address of the code, or -1 if there are no clear tiles.
	 */
	private int getPointerClearTiles() {
		int tilesetCallTableAddress = RomManager.StaticAccess.READ_WORD(JalbeNixAddresses.ADDRESS_TABLE_LOAD_LEVEL_TILESETS + (level * 2), 3);
		boolean done = false;
		while (!done) {
			// The scan ends only at a JP nn. Any opcode not listed is treated as one byte long.
			switch (RomManager.StaticAccess.readByte(tilesetCallTableAddress++)) {
			case 0x01: // LD BC,
			case 0x11: // LD DE,
				tilesetCallTableAddress += 2;
				break;
			case 0x06: // LD B
			case 0x2e: // LD L
			case 0x3e: // LD A,
				tilesetCallTableAddress++;
				break;
			case 0x21: // LD HL,
				tilesetCallTableAddress += 2;
				break;
			case 0x3a: // LD A,(nn)
				tilesetCallTableAddress += 2;
				break;
			// No break: after setting done, the JP target goes through the CALL check below.
			case 0xc3: // JP nn
				done = true;
				// The jump target is checked like a call target.
			case 0xcd: // CALL nn
				if (RomManager.StaticAccess.readWord(tilesetCallTableAddress) == 0x105c) {
					// Return the address of the CALL nn instruction.
					return tilesetCallTableAddress - 1;
				} else tilesetCallTableAddress += 2;
				break;
			}
		}
		return -1;
	}

	/**
	 * Check if the code of this level loads a main tileset.
	 * @return True when the code is the location of a main tileset for this level. 
	 */
	public boolean hasMainTileset() {
		return getPointerToMainTilesetDestination() >= 0;
	}
	
	/**
	 * Check if the main tileset can be removed.
	 * @return True if this level has a main tileset and it can be removed.
	 */
	public boolean canRemoveMainTileset() {
		// Step back from the LD DE operand to its opcode. A level without a main tileset gives -2
		// and fails the test. Removal is allowed when a CALL follows the LD DE, or when the LD DE
		// is not the first instruction of the level code.
		int mainTilesetDestinationPointer = getPointerToMainTilesetDestination() - 1;
		return mainTilesetDestinationPointer >= 0 && (RomManager.StaticAccess.readByte(mainTilesetDestinationPointer + 3) == 0xcd
				|| mainTilesetDestinationPointer != RomManager.StaticAccess.READ_WORD(JalbeNixAddresses.ADDRESS_TABLE_LOAD_LEVEL_TILESETS + (level * 2), 3));
	}
	
	/**
	 * @return The source addresses of all additional tilesets.
	 */
	public int[] getAdditionalTilesetAddresses() {
		Integer[] compressionCallAddresses = getPointersToAdditionalTilesetAddresses();
		int[] result = new int[compressionCallAddresses.length];
		for (int index = 0; index < result.length; index++) {
			result[index] = RomManager.StaticAccess.READ_WORD(compressionCallAddresses[index], 3);
		}
		return result;
	}
	
	/**
	 * @return The pointer to the destination in the VDU of the main tileset.
	 */
	private int getPointerToMainTilesetDestination() {
		int tilesetCallTableAddress = RomManager.StaticAccess.READ_WORD(JalbeNixAddresses.ADDRESS_TABLE_LOAD_LEVEL_TILESETS + (level * 2), 3);
		int vduDestinationAddress = -1;
		boolean levelMatch = false;
		boolean atEnd = false;
		boolean done = false;
		while (!done) {
			switch (RomManager.StaticAccess.readByte(tilesetCallTableAddress++)) {
			case 0x01: // LD BC,nn
				tilesetCallTableAddress += 2;
				break;
			case 0x2e: // LD L
				atEnd = false;
			case 0x06: // LD B
				tilesetCallTableAddress++;
				break;
			case 0x11: // LD DE,nn
				vduDestinationAddress = tilesetCallTableAddress;
				tilesetCallTableAddress += 2;
				break;
			case 0x21: // LD HL,
				atEnd = false;
				tilesetCallTableAddress += 2;
				break;
			case 0x3a: // LD A,(nn)
				// Known scans of the level code can turn levelMatch on and off. The last LD A
				// before a CALL or RST 10h decides.
				levelMatch = (RomManager.StaticAccess.readWord(tilesetCallTableAddress) == 0xc023); // Player Level address.
				tilesetCallTableAddress += 2;
				break;
			case 0x3e: // LD A,
				// Level bytes in the code are 1-based, so level 0 matches the value 1.
				levelMatch = (RomManager.StaticAccess.readByte(tilesetCallTableAddress++) == (level + 1));
				break;
			case 0xc3: // JP nn
				done = true;
			case 0xcd: // CALL nn
				// With per-level tilesets, a call to 0x1067 counts as a match at the end even
				// without a level test.
				if (JalbeNixDataModel.hasLevelTilesetsPerLevel() && RomManager.StaticAccess.readWord(tilesetCallTableAddress) == 0x1067) { // Level-specific Tileset compression.
					levelMatch = true;
					atEnd = true;
				}
				if (vduDestinationAddress >= 0 && levelMatch && atEnd) {
					return vduDestinationAddress;
				}
				// Only a call to 0x0184 keeps the DE candidate. Any other call discards it.
				if (RomManager.StaticAccess.readWord(tilesetCallTableAddress) == JalbeNixAddresses.ADDRESS_WRITE_L_TO_VRAM) { // Tileset compression.
					tilesetCallTableAddress += 2;
				} else {
					vduDestinationAddress = -1;
					tilesetCallTableAddress += 2;
				}
				break;
			case 0xd7: // RST 10h
				if (!levelMatch) vduDestinationAddress = -1;
				atEnd = true;
				break;
			case 0xf7: // SETUP
				vduDestinationAddress = -1;
				break;
			}
		}
		// A candidate still valid when the JP ends the scan is accepted under the same rules as at
		// a call.
		if (levelMatch && atEnd && vduDestinationAddress >= 0) {
			return vduDestinationAddress;
		}
		return -1;
	}

	/**
	 * @return The pointers to the addresses of all additional tilesets.
	 */
	private Integer[] getPointersToAdditionalTilesetAddresses() {
		List<Integer> result = new ArrayList<Integer>();
		int tilesetCallTableAddress = RomManager.StaticAccess.READ_WORD(JalbeNixAddresses.ADDRESS_TABLE_LOAD_LEVEL_TILESETS + (level * 2), 3);
		int tilesetAddressPointer = -1;
		// Stops at a JP opcode without consuming it. Recorded pointers are LD HL operand
		// addresses, not opcode addresses.
		while (RomManager.StaticAccess.readByte(tilesetCallTableAddress) != 0xc3) { // JP nn
			switch (RomManager.StaticAccess.readByte(tilesetCallTableAddress++)) {
			case 0x06: // LD B
			case 0x2e: // LD L
			case 0x3e: // LD A,
				// One byte param
				tilesetCallTableAddress++;
				break;
			case 0x01: // LD BC,
			case 0x11: // LD DE,
			case 0x3a: // LD A,(nn)
				tilesetCallTableAddress += 2;
				break;
			case 0x21: // LD HL,
				// Could be the (sometimes visited) main tileset.
				tilesetAddressPointer = tilesetCallTableAddress; 
				tilesetCallTableAddress += 2;
				break;
			case 0xcd: // CALL
				// An LD HL only counts when the next CALL targets 0x0293 or 0x106e, the targets
				// written by setAdditionalTileset, or when an 0xf7 follows it. Any other CALL or
				// an RST 10h drops it.
				if (tilesetAddressPointer >= 0 && (RomManager.StaticAccess.readWord(tilesetCallTableAddress) == JalbeNixAddresses.ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI || RomManager.StaticAccess.readWord(tilesetCallTableAddress) == 0x106e)) {
					result.add(tilesetAddressPointer);
				}
				tilesetAddressPointer = -1;
				tilesetCallTableAddress += 2;
				break;
			case 0xd7: // RST 10h
				tilesetAddressPointer = -1;
				break;
			case 0xf7: // SETUP
				if (tilesetAddressPointer >= 0) {
					result.add(tilesetAddressPointer);
				}
				tilesetAddressPointer = -1;
				break;
			}
		}
		// An LD HL still pending at the JP is also counted as a tileset.
		if (tilesetAddressPointer >= 0) result.add(tilesetAddressPointer);
		
		return result.toArray(new Integer[result.size()]);
	}

	public void moveCodeTo(int newLocation) {
		int codeAddressEntry = getCodePointer();
		int oldLocation = RomManager.StaticAccess.readWord(codeAddressEntry);
		int lastInstruction = findEndOfCode();
		// findEndOfCode points just past the closing JP nn, so the JP is copied too. For example,
		// code at 0x1000 with its JP at 0x1010 gives 0x13 bytes.
		int size = lastInstruction - oldLocation;
		RomManager.StaticAccess.copyBytes(oldLocation, newLocation, size);
		RomManager.StaticAccess.writeWord(codeAddressEntry, newLocation);
		TransactionManager.getInstance().addTransactionObject(this, -1);
	}
	
	public int findEndOfCode() {
		int idx = RomManager.StaticAccess.readWord(getCodePointer());
		boolean done = false;
		// The scan is bounded by 0x105c. Any opcode not listed throws.
		while (!done && idx < 0x105c) {
			switch (RomManager.StaticAccess.readByte(idx)) {
			case 0x01:
			case 0x11:
			case 0x21:
			case 0x3a:
			case 0xcd: // CALL nn
				idx += 2;
				break;
			case 0xd7: // RST 10h
			case 0x00:
				break;
			case 0xc3: // JP nn
				done = true;
				idx += 2;
				break;
			case 0x06:
			case 0x2e:
			case 0x3e:
				idx++;
				break;
			case 0xf7: // SETUP
				break;
			default:
				throw(new IllegalStateException("Unknown instruction: " + Integer.toHexString(RomManager.StaticAccess.readByte(idx)) + " at " + Integer.toHexString(idx)));
			}
			idx++;
		}
		return idx;
	}

	private int getCodePointer() {
		// Entry 0 is skipped, so level 2 uses the entry at table + 6.
		return findCodePointerTable() + ((level + 1) * 2);
	}
	
	private static int findCodePointerTable() {
		int idx = JalbeNixAddresses.ADDRESS_LOAD_LEVEL_TILESETS;
		// Scans from 0x0e6c for an 0xc9 byte, or for an LD HL,nn followed by an 0xe7 byte. Only
		// 0x3a, 0x11, 0x21 and 0xcd get their two operand bytes skipped.
		while (RomManager.StaticAccess.readByte(idx) != 0xc9 && !(RomManager.StaticAccess.readByte(idx) == 0x21 && RomManager.StaticAccess.readByte(idx + 3) == 0xe7)) {
			switch (RomManager.StaticAccess.readByte(idx)) {
			case 0x3a:
			case 0x11:
			case 0x21:
			case 0xcd:
				idx += 2;
				break;
			}
			idx++;
		}
		// The word after the stopping opcode is returned as the table address.
		return RomManager.StaticAccess.readWord(idx + 1); // Address of pointer table.
	}
}
