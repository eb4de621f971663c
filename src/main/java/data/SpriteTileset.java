package data;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import mastersystem.TMS9918A;

import jalbenix.JalbeNixAddresses;
import jalbenix.JalbeNixEditorModel;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Tile loads are read from loader code in the first 0x4000 bytes of ROM, starting at getAddress().
 * Each lookup walks that code from the start: the Nth CALL is data source N, and a closing JP
 * counts as one more source.
 */
public class SpriteTileset extends Tileset {

	private List<Tiles> tilesList = new ArrayList<Tiles>();
	
	public SpriteTileset(int address) {
		super(address, 0x1C000, 0x00000);
		
		final int numDataSources = countDataSources();
		for (int i = 0; i < numDataSources; i++) {
			final int capturedIndex = i;
			// One Tiles per data source. Each reads its length and destination from the loader
			// code on every call and rejects writes.
			tilesList.add(new Tiles(0, 0, 0x4000, 0, true) {

				@Override
				public int getLength() {
					int len = getTilesLength(capturedIndex);
					// When the next source has no destination to read (-1), its tiles are counted
					// as a continuation of this one.
					if (capturedIndex + 1 < numDataSources && getTilesDestination(capturedIndex + 1) < 0)
						len += getTilesLength(capturedIndex + 1);
					// Lengths are in tiles of 32 bytes: 16 tiles span 0x200 bytes.
					return len * 32;
				}

				@Override
				public int getDestination() {
					// Removes the 0x6000 that setTilesDestination adds, so a stored 0x6400 reads
					// as 0x0400.
					return getTilesDestination(capturedIndex) & 0x1FFF;
				}

				@Override
				protected int writeByte(int offset, int value) {
					throw new UnsupportedOperationException();
				}
				
				@Override
				protected int[] getVRAM(TMS9918A vdp) {
					throw new UnsupportedOperationException();
				}
				
			});
		}
	}
	
	@Override
	protected boolean contains(Tiles tiles) {
		return tilesList.contains(tiles);
	}

	@Override
	public Tiles getTilesAt(int vramAddress) {
		// This is still null when called from the Tileset constructor, because field initializers
		// run after super() returns.
		if (tilesList != null) {
			// Searches from the last source back, so a later load covering the same VRAM range
			// wins.
			ListIterator<Tiles> it = tilesList.listIterator(tilesList.size());
			while (it.hasPrevious()) {
				Tiles tiles = it.previous();
				if (vramAddress >= tiles.getDestination() && vramAddress < tiles.getDestination() + tiles.getLength())
					return tiles;
			}
		}
		return null;
	}

	// Determine if we can edit tiles at all
	public boolean canEditTiles(int callsToSkip) {
		int ramPointer = 0;
		int bank = JalbeNixEditorModel.getSourceOfSpriteTiles() / 0x4000;
		// Each branch corrects address so that, with the += 3, it moves by the instruction's
		// length. LD A,*, LD L,* and CP * take 1 off, and NOP takes 2 off. Reaching 0x4000 without
		// a decision means the code cannot be edited.
		for (int address = getAddress(); address < 0x4000; address += 3) {
			if (memory[address] == 0xC3) { // JP
				// A JP tail call is editable only in the item or sprite bank, and only when it
				// targets one of the three loaders. If it lands on a CALL, that CALL's target is
				// the one checked.
				if (bank != JalbeNixEditorModel.getSourceOfItemTiles()/0x4000 && bank != JalbeNixEditorModel.getSourceOfSpriteTiles()/0x4000) {
					return false;
				}
				int target = (memory[address+2] << 8) | memory[address+1];
				if (memory[target] == 0xCD) { // CALL
					target = (memory[target+2]<<8) | memory[target+1];
				}
				// These are the loaders that isTiles, isMirroredTiles and isInvisible test for.
				if (target != JalbeNixAddresses.ADDRESS_LOAD_TILES && target != JalbeNixAddresses.ADDRESS_LOAD_TILES_MIRRORED && target != JalbeNixAddresses.ADDRESS_WRITE_L_TO_VRAM) {
					return false;
				} else {
					return true;
				}
			} else if (memory[address] == 0x3E) { // LD A,*
				// A no longer holds a RAM byte, so a following CP/JR pair is left unresolved.
				ramPointer = 0;
				address -= 1;
			} else if (memory[address] == 0x32) { // LD (*),A
				// Only LD A,n directly before LD (FFFF),A counts as a bank switch, giving bank n
				// with bit 7 cleared. Any other store sets bank 0, so later calls fail the bank
				// check.
				if (memory[address-2] != 0x3E) { // LD A,* before LD (*),A
					bank = 0;
				} else if (memory[address+1] != 0xFF || memory[address+2] != 0xFF) { // Any address but LD (FFFF),A
					bank = 0;
				} else { // LD (FFFF),A
					bank = memory[address-1] & (byte) 0x7F;
				}
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				// Earlier calls are passed over without any check; only the call after callsToSkip
				// of them decides the result.
				if (callsToSkip != 0) {
					callsToSkip -= 1;
				} else if (bank != JalbeNixEditorModel.getSourceOfItemTiles()/0x4000 && bank != JalbeNixEditorModel.getSourceOfSpriteTiles()/0x4000) {
					return false;
				} else if (RomManager.StaticAccess.readWord(address+1) != JalbeNixAddresses.ADDRESS_LOAD_TILES && RomManager.StaticAccess.readWord(address+1) != JalbeNixAddresses.ADDRESS_LOAD_TILES_MIRRORED && RomManager.StaticAccess.readWord(address+1) != JalbeNixAddresses.ADDRESS_WRITE_L_TO_VRAM) {
					return false;
				} else {
					return true;
				}
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					// A taken jump gives address + offset; the -1 and the loop's +3 then land on
					// address + 2 + offset, the JR target.
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	// Parses the same loader code as canEditTiles
	private int getFunctionAddress(int callIndex) {
		int ramPointer = 0;
		for (int address = getAddress(); address < 0x4000; address += 3) {
			// The result is the operand address of the JP, or of the CALL it lands on. Any
			// callIndex still pending resolves to this tail call.
			if (memory[address] == 0xC3) { // JP
				int jumpTarget = (memory[address+2] << 8) | memory[address+1];
				if (memory[jumpTarget] == 0xCD) { // CALL
					address = jumpTarget; // This is the destination of the jump
				}
				return address+1;
			} else if (memory[address] == 0x3E) { // LD A,*
				ramPointer = 0;
				// Unlike canEditTiles, this skips LD A,* together with the 3-byte store after it,
				// so bank switches are not parsed here.
				address += 2;
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				if (callIndex == 0) {
					return address+1;
				} else {
					callIndex -= 1;
				}
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return -1; // Unknown structure
			}
		}
			
		return -1;
	}
	
	private int getSourceAddress(int callIndex) {
		int ramPointer = 0;
		for (int address = getAddress(); address < 0x4000; address += 3) {
			if (memory[address] == 0x21) { // LD HL,**
				// Parameters come before their CALL, so the first LD HL,** after callIndex CALLs
				// belongs to that call. Index 1 passes over the LD HL before the first CALL.
				if (callIndex == 0) return address+1;
			} else if (memory[address] == 0xC3) { // JP
				// Reaching the JP first means this source has no LD HL,** of its own.
				return -1;
			} else if (memory[address] == 0x3E) { // LD A,*
				ramPointer = 0;
				address += 2;
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				callIndex -= 1;
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return -1; // Unknown structure
			}
		}
			
		return -1;
	}
	public int getTilesSource(int index) {
		int sourceAddress = getSourceAddress(index);
		if (sourceAddress < 0) return -1;
		return RomManager.StaticAccess.readWord(sourceAddress);
	}
	
	public void setTilesSource(int index, int sourceWord) {
		// Only sources loaded by 0x145 or 0x2C5 have a source word that may change.
		if (!isTiles(index) && !isMirroredTiles(index)) return;
		int sourceAddress = getSourceAddress(index);
		if (sourceAddress < 0) return;
		writeWord(sourceAddress, sourceWord);
	}
	
	private int getDestinationAddress(int callIndex) {
		int ramPointer = 0;
		for (int address = getAddress(); address < 0x4000; address += 3) {
			if (memory[address] == 0x11) { // LD DE,**
				if (callIndex == 0) return address+1;
			} else if (memory[address] == 0xC3) { // JP
				return -1;
			} else if (memory[address] == 0x3E) { // LD A,*
				ramPointer = 0;
				address += 2;
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				callIndex -= 1;
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return -1; // Unknown structure
			}
		}
			
		return -1;
	}
	public int getTilesDestination(int index) {
		int destinationAddress = getDestinationAddress(index);
		if (destinationAddress < 0) return -1;
		return RomManager.StaticAccess.readWord(destinationAddress);
	}
	
	private int getLengthAddress(int callIndex) {
		int ramPointer = 0;
		for (int address = getAddress(); address < 0x4000; address += 3) {
			if (memory[address] == 0x01) { // LD BC,**
				if (callIndex == 0) return address+1;
			} else if (memory[address] == 0xC3) { // JP
				return -1;
			} else if (memory[address] == 0x3E) { // LD A,*
				ramPointer = 0;
				address += 2;
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				callIndex -= 1;
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return -1; // Unknown structure
			}
		}
			
		return -1;
	}
	public int getTilesLength(int index) {
		int lengthAddress = getLengthAddress(index);
		if (lengthAddress < 0) return -1;
		// BC holds a byte count, so 0x0200 reads as 16 tiles; any remainder below 32 bytes is
		// dropped.
		return RomManager.StaticAccess.readWord(lengthAddress)/32;
	}
	
	public void setTilesLength(int index, int length) {
		int lengthAddress = getLengthAddress(index);
		if (lengthAddress < 0) return;
		// This is the inverse of getTilesLength: 16 tiles store 0x0200.
		writeWord(lengthAddress, length*32);
	}
	
	private int getFunction(int index) {
		int functionAddress = getFunctionAddress(index);
		if (functionAddress < 0) return -1;
		return RomManager.StaticAccess.readWord(functionAddress);
	}
	
	public boolean canSetFunction(int index, int function) {
		// Matches setFunction, which refuses mirrored loading for source 0.
		if (index == 0 && function == JalbeNixAddresses.ADDRESS_LOAD_TILES_MIRRORED) return false;
		if (getFunctionAddress(index) < 0 || getSourceAddress(index) < 0 || getBaseAddress(index) < 0) return false;
		return true;
	}
	
	public void setFunction(int index, int function) {
		if (index == 0 && function == JalbeNixAddresses.ADDRESS_LOAD_TILES_MIRRORED) throw new IllegalArgumentException("Mirrored tiles must not be loaded before setting the VDP Address.");
		int functionAddress = getFunctionAddress(index);
		int sourceAddress = getSourceAddress(index);
		int baseAddress = getBaseAddress(index);
		if (functionAddress < 0 || sourceAddress < 0 || baseAddress < 0) return;
		if (function == JalbeNixAddresses.ADDRESS_WRITE_L_TO_VRAM) {
			// An invisible load clears only the low byte of the source word.
			writeByte(sourceAddress, 0);
		} else {
			// Otherwise the source is raised to at least the bank base and ORed with the base's
			// low five bits. With base 0x9234, source 0x9A40 becomes 0x9A54, and source 0x0000
			// becomes 0x9234.
			writeWord(sourceAddress, Math.max(baseAddress, getTilesSource(index) | (baseAddress&0x1F)));
		}
		writeWord(functionAddress, function);
	}
	
	private int getBaseAddress(int index) {
		boolean itemTiles = isItemTiles(index);
		boolean spriteTiles = isSpriteTiles(index);
		if (!itemTiles && !spriteTiles) return -1;
		// Maps the ROM offset into the 0x8000–0xBFFF window: 0x25A40 gives 0x8000 | 0x1A40 =
		// 0x9A40. The item bank is tested first, so it wins when both banks match.
		return 0x8000 | ((itemTiles ? JalbeNixEditorModel.getSourceOfItemTiles() : JalbeNixEditorModel.getSourceOfSpriteTiles()) & 0x3FFF);
	}
	
	public boolean isItemTiles(int index) {
		if (getBank(index) == JalbeNixEditorModel.getSourceOfItemTiles()/0x4000) return true;
		return false;
	}
	
	public boolean isSpriteTiles(int index) {
		if (getBank(index) == JalbeNixEditorModel.getSourceOfSpriteTiles()/0x4000) return true;
		return false;
	}
	
	private int getBank(int callIndex) {
		int ramPointer = 0;
		// This walk matches canEditTiles. It returns the bank in effect at the callIndex-th CALL,
		// or at the JP.
		int bank = JalbeNixEditorModel.getSourceOfSpriteTiles() / 0x4000;
		for (int address = getAddress(); address < 0x4000; address += 3) {
			if (memory[address] == 0xC3) { // JP
				return bank;
			} else if (memory[address] == 0x3E) { // LD A,*
				ramPointer = 0;
				address -= 1;
			} else if (memory[address] == 0x32) { // LD (*),A
				if (memory[address-2] != 0x3E) { // LD A,* before LD (*),A
					bank = 0;
				} else if (memory[address+1] != 0xFF || memory[address+2] != 0xFF) { // Any address but LD (FFFF),A
					bank = 0;
				} else { // LD (FFFF),A
					bank = memory[address-1] & (byte) 0x7F;
				}
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				if (callIndex == 0) {
					return bank;
				} else {
					callIndex -= 1;
				}
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return -1; // Unknown structure
			}
		}
			
		return -1;
	}
	
	public boolean isTiles(int index) {
		if (getFunction(index) == JalbeNixAddresses.ADDRESS_LOAD_TILES) return true;
		return false;
	}
	
	public boolean isMirroredTiles(int index) {
		if (getFunction(index) == JalbeNixAddresses.ADDRESS_LOAD_TILES_MIRRORED) return true;
		return false;
	}
	
	public boolean isInvisible(int index) {
		if (getFunction(index) == JalbeNixAddresses.ADDRESS_WRITE_L_TO_VRAM) return true;
		return false;
	}
	
	public int countDataSources() {
		int count = 0;
		int ramPointer = 0;
		for (int address = getAddress(); address < 0x4000; address += 3) {
			if (memory[address] == 0xC3) { // JP
				// A JP adds the tail call as the last source. An unknown opcode ends the count
				// without it, and running off the end gives 0.
				return count + 1;
			} else if (memory[address] == 0x3E) { // LD A,*
				ramPointer = 0;
				address += 2;
			} else if (memory[address] == 0x2E) { // LD L,*
				address -= 1;
			} else if (memory[address] == 0xCD) { // CALL
				count += 1;
			} else if (memory[address] == 0xFE) { // CP *
				address -= 1;
			} else if ((memory[address] == 0x20 || memory[address] == 0x30) && address >= 2 && memory[address-2] == 0xFE && ramPointer >= 0xC000 && ramPointer < 0xE000) { // JR NZ,* or JR NC,* after CP *
				if (memory[address] == 0x20 && memory[ramPointer] != memory[address-1]) { // JR NZ,*  &&  values are not equal
					address = address + memory[address+1]; // Relative jump
				} else if (memory[address] == 0x30 && memory[ramPointer] >= memory[address-1]) { // JR NC,*  &&  RAM value is greater than compare value
					address = address + memory[address+1]; // Relative jump
				}
				address -= 1;
			} else if (memory[address] == 0x3A) { // LD A,(*)
				ramPointer = (memory[address+2]<<8) | memory[address+1];
			} else if (memory[address] == 0x00) { // NOP
				address -= 2;
			} else if (memory[address] != 0x31 && (memory[address] & 0xCF) == 0x01) { // LD zz,** except LD SP,**
				// yay and continue
			} else {
				return count; // Unknown structure
			}
		}
		
		return 0;
	}

	@Override
	public boolean isSprite() {
		return true;
	}

	@Override
	public boolean canSetTilesDestination(Tiles tiles) {
		if (tiles != null && getDestinationAddress(tilesList.indexOf(tiles)) >= 0) return true;
		return false;
	}

	@Override
	public void setTilesDestination(Tiles tiles, int destination) {
		if (getDestinationAddress(tilesList.indexOf(tiles)) < 0) return;
		if (destination < 0) destination = 0;
		// Keeps the block inside 0x0000–0x17FF: a length of 0x200 set at 0x1700 moves to 0x1600.
		if (destination + tiles.getLength() > 0x1800) destination = 0x1800 - tiles.getLength();
		// The 0x6000 ORed in here is removed by the 0x1FFF mask in getDestination.
		writeWord(getDestinationAddress(tilesList.indexOf(tiles)), 0x6000 | destination);
	}
	
	protected void writeByte(int address, int value) {
		// An unchanged value records no transaction. The transaction is registered before the ROM
		// write, and the cached memory copy is kept equal to the ROM.
		if (RomManager.StaticAccess.readByte(address) != value) {
			TransactionManager.getInstance().addTransactionObject(this, -1);
			RomManager.getInstance().writeByte(address, value);
			memory[address] = value;
			memoryDirty = true;
		}
	}
	
	protected void writeWord(int address, int value) {
		if (RomManager.StaticAccess.readWord(address) != value) {
			TransactionManager.getInstance().addTransactionObject(this, -1);
			RomManager.getInstance().writeWord(address, value);
			// The low byte goes first, the same order in which the loader scan assembles words
			// from memory.
			memory[address] = value & 0xFF;
			memory[address+1] = value >> 8;
			memoryDirty = true;
		}
	}

}
