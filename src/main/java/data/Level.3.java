package data;

import changes.Changable;

import editor.Z80Factory;

import editors.KiddEd;

import java.util.Arrays;
import java.util.HashSet;

import mastersystem.OutputListener;
import mastersystem.Z80;

import jalbenix.JalbeNixDataModel;

import rom.RomManager;

import transactions.TransactionManager;

public class Level implements Changable {

	protected final int level;
	private BonusLevel bonusLevel;

	private final int[] entityData = new int[960];
	private int[] entitySources;
	private int[] entityPointers;
	private int entityOctopusTentacle;

	private int entitiesBank;

	private boolean addScreen(int h, int v, int[] layout, int[] entities, int attempt) {
		// Retries after relocate() stop at attempt 4, and the layout must hold exactly 192 values,
		// which the writer below splits into runs of 126 and 66.
		if (attempt < 4 && layout.length == 192 && canAddScreen(h, v)) {
			if (getScrollability() == 1) {
				h = 0;
			}
			// validate the entity data of the new screen
			int pos = 0;
			int header = entities[pos++];
			int extraCount = 0;
			// Headers with the high bit set continue the list. The first header below 0x80 ends it
			// and is itself counted toward the limit of 10.
			for (; (header & 0x80) != 0; header = entities[pos++]) {
				if ((header & ~0x8f) != 0) {
					return false;
				}
				// Bit 0 or 2 means four bytes follow. Bit 1 means one byte follows and adds 8 to
				// the count. Otherwise the next byte is a length. Example: one bit-1 header (count
				// 8) followed by a final header of 3 gives 11, which is rejected.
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
				// The next header must still lie inside the array, so data that reaches the end
				// without a header below 0x80 is rejected.
				if (pos >= entities.length) {
					return false;
				}
			}
			if (extraCount + header > 10) {
				return false;
			}
			int pointersSize = calcPointersSize();
			// For uncompressed levels the pointer table also holds the bonus screens, at 2 bytes
			// each.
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
			for (int screenAddress : screenAddresses) {
				// This finds the first layout at or above the table, which is the one the growing
				// table would overwrite.
				if (screenAddress < lowestScreen && screenAddress >= getLayoutPointer()) {
					lowestScreen = screenAddress;
				}
			}
			// move entity screens out of the way of the growing pointer table
			int[] entityScreenAddresses = getEntityScreenAddresses();
			for (int j = 0; j < entityScreenAddresses.length; j++) {
				// Entity screens inside the range the table will grow into, table size plus 2
				// bytes, are copied to a free block, and their old bytes are zeroed.
				if (entityScreenAddresses[j] >= RESOLVE_ADDRESS(getLayoutPointer())
						&& entityScreenAddresses[j] < RESOLVE_ADDRESS(getLayoutPointer() + pointersSize + 2)) {
					// Bytes of 255 in that range are zeroed during the search and set back to 255
					// afterwards.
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
					RomManager.StaticAccess.fill(entityScreenAddresses[j],
							entityScreenAddresses[j] + entityScreenSize, 0);
					int pointer = resolveEntityScreenAddressPointer(j);
					RomManager.StaticAccess.writeByte(pointer, freeBlock & 0xff);
					// Pointers are little-endian with 0x80 OR'd into bits 8-13. Example: block
					// 0x1A234 is written as 0x34, 0xA2.
					RomManager.StaticAccess.writeByte(pointer + 1, 0x80 | freeBlock >> 8 & 0x3f);
				}
			}
			// A screen starting in the 2 bytes right after the table must move, and it needs 195
			// bytes.
			int movedLayoutSize = lowestScreen >= getLayoutPointer() + pointersSize
					&& lowestScreen < getLayoutPointer() + pointersSize + 2 ? 195 : 0;
			// This path needs the lowest screen below 49152, and either a screen to move or a zero
			// word already after the table. Otherwise the level is relocated and the call retried.
			if (lowestScreen < 49152 && (movedLayoutSize != 0 || READ_WORD(getLayoutPointer() + pointersSize) == 0)) {
				int numberOfEntityScreens = getNumberOfEntityScreens();
				int savedPointer = -1;
				if (bonusLevel != null) {
					int screenCount = calcScreenCount();
					// When the level has fewer screens than its non-bonus entity screens, the
					// entity list is cut at screenCount with 65535. The old word is kept so a
					// failed search can restore it.
					if (screenCount < getNumberOfEntityScreens() - bonusLevel.calcScreenCount()) {
						numberOfEntityScreens = screenCount;
						savedPointer = RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(numberOfEntityScreens));
						RomManager.StaticAccess.writeWord(resolveEntityScreenAddressPointer(numberOfEntityScreens),
								65535);
					}
				}
				// The entity table is reallocated with one extra entry, unless 65535 already
				// follows its last entry. Example: 5 screens need 12 bytes.
				int entityTableSize = RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(numberOfEntityScreens))
						!= 65535 ? (numberOfEntityScreens + 1) * 2 : 0;
				// The terminator is zeroed only for the block search and is written back as 65535
				// after it.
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
				// Sizes are ordered layout, entities, moved layout, entity table. With separate
				// banks, the layout blocks come from the level bank and the entity blocks from the
				// entities bank.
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
				// On failure the cut entity pointer is restored before relocating and retrying.
				if (blocks == null) {
					if (savedPointer >= 0) {
						RomManager.StaticAccess.writeWord(resolveEntityScreenAddressPointer(numberOfEntityScreens), savedPointer);
					}
					if (!relocate()) {
						return false;
					}
					return addScreen(h, v, layout, entities, attempt + 1);
				}
				// The level is registered with the transaction manager before the layout and
				// pointer writes.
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
				int screenAddress = getScreenAddress(h, v);
				int references = countScreenReferences(screenAddress);
				int[] pointers = new int[oldScreens.length + 1];
				int index = 0;
				for (int j = 0; j < oldScreens.length; j++) {
					// The new pointer goes in front of the first matching address, or in front of
					// index h+v when several pointers share that screen. A match after an
					// insertion returns false.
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
				RomManager.StaticAccess.copyToROM(layout, 0, blocks[0], 126);
				blocks[0] += 126;
				RomManager.StaticAccess.writeByte(blocks[0]++, 0x80 | layout.length - 126);
				RomManager.StaticAccess.copyToROM(layout, 126, blocks[0], layout.length - 126);
				blocks[0] += layout.length - 126;
				RomManager.StaticAccess.writeByte(blocks[0]++, 0);
				RomManager.StaticAccess.writeBytes(entities, blocks[1]);
				if (entityTableSize > 0) {
					// The old table is copied to its new block, and its old bytes are filled with
					// 255.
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
				// The scrollability bits decide whether the vertical count, the start column or
				// the horizontal count grows.
				if ((getScrollability() & 1) != 0 && (getScrollability() & 0x80) == 0
						|| h == 0 && v < getMaxVerticalScreenNumber()) {
					setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() + 1);
				} else if (getScrollability() == 4) {
					setStartHorizontalScreenNumber(getStartHorizontalScreenNumber() + 1);
				} else {
					setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() + 1);
					// Bit 8 is set once more than one horizontal screen exists, unless bit 0x80 or
					// 0x08 is already set.
					if (getMaxHorizontalScreenNumber() > 0 && (getScrollability() & 0x88) == 0) {
						setScrollability(getScrollability() | 8);
					}
				}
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

	public int calcScreenSize(int address) {
		int[] size = new int[1];
		getLayout(address, size);
		return size[0];
	}

	public int[] getLayout(int address) {
		return getLayout(address, null);
	}

	/**
	 * The layout is decoded by running the ROM routine at 27631 in an emulated Z80, with HL at the
	 * screen and DE at 55040. The 192 values at 55040 are the result.
	 */
	private int[] getLayout(int address, int[] screenSizePointer) {
		// Only addresses in 0x8000-0xBFFF are accepted.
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
			public void outputAvailable(int port, int value, int data) {
				if (port == 55040) {
					screenStart[0] = cpu.getHL() - 1;
				} else if (port == 55231 && screenSizePointer != null) {
					// The size runs from the byte before the first output through HL+1, inclusive
					// of both ends.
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
					// A write to port 65535 switches the bank loaded into the second slot, as the
					// routine would.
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

	public int[] getLayout(int h, int v, int[] screenSizePointer) {
		// On the last row, screens outside the start column wrap to row 0 unless bit 0x20 or 0x40
		// is set.
		if (v == getMaxVerticalScreenNumber() && h != getStartHorizontalScreenNumber() - 1
				&& (getScrollability() & 0x60) == 0) {
			v = 0;
		}
		// These scroll modes decode through the routine at 27425, with v-1, h, the bank and two
		// header bytes preset in RAM.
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
				public void outputAvailable(int port, int value, int data) {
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
			memory[49348] = v - 1;
			memory[49334] = h;
			memory[49281] = getBank();
			memory[49320] = RomManager.StaticAccess.readByte(getAddress() + 3);
			memory[49321] = RomManager.StaticAccess.readByte(getAddress() + 4);
			// Emulation errors are printed, and whatever sits at 55040 is still returned. In mode
			// 128 an overflow also rewrites the pointers.
			try {
				cpu.execute(27425);
			} catch (Exception e) {
				e.printStackTrace();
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

	public int[][] getSAT(int h, int v) {
		// Emulation reads the entity data from ROM, so it is refused while that data is moving.
		if (!isMoving() && !isMovingEntityData() && !JalbeNixDataModel.isMovingEntityData()) {
			int[] memory = new int[65536];
			RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
			RomManager.StaticAccess.loadBank2(memory, 2);
			// Zero means no bank has been seen yet, and the first bank switch sets it. If none
			// happens, it defaults to 2 afterwards.
			entitiesBank = 0;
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
			// There are 30 slots of 32 bytes from 49920, the same 960 bytes as entityData.
			entitySources = new int[30];
			// This resets hasOctopusTentacle() to false until a slot is tagged below.
			entityOctopusTentacle = Integer.MIN_VALUE;
			// record where each entity slot was loaded from
			cpu.addOutputListener(new OutputListener() {
				@Override
				public void outputAvailable(int port, int value, int data) {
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
			cpu.execute(RomManager.StaticAccess.readWord(2706));
			if (entitiesBank == 0) {
				entitiesBank = 2;
			}
			memory[49401] = 0;
			memory[49402] = 195;
			memory[49400] = entitySources.length;
			// The 64 SAT entries start at 50944. A value of 208 is not mapped, and writes past
			// 51007 mean overflow.
			entityPointers = new int[64];
			// map the sprite attribute table entries to their entity slots
			cpu.addOutputListener(new OutputListener() {
				@Override
				public void outputAvailable(int port, int value, int data) {
					if (port == 65535) {
						RomManager.StaticAccess.loadBank2(memory, value);
					} else if (port >= 50944 && port < 51008 && value != 208) {
						Level.this.entityPointers[port & 0x3f] = cpu.getIX() - 49920;
					} else if (port >= 51008 && port < 51072) {
						throw new ArrayIndexOutOfBoundsException(new StringBuilder("The SAT has overflown in Screen ")
								.append(memory[49293]).append(" of Level ").append(Level.this.level + 1).append(".")
								.toString());
					}
				}
			});
			// When the first run returns true, memory 1230 is patched, the slots' bytes 9 and 10
			// are cleared, and the routine is run again.
			if (cpu.execute(9876)) {
				memory[1230] = 201;
				cpu.execute(9876);
				for (int j = 0; j < entitySources.length; j++) {
					memory[49920 + j * 32 + 9] = 0;
					memory[49920 + j * 32 + 10] = 0;
				}
				cpu.execute(9876);
			}
			// On the start screen, slot 0 is seeded with the start position and vehicle.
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
			cpu.execute(9876);
			System.arraycopy(memory, 49920, entityData, 0, entityData.length);
			int[] sat = new int[256];
			System.arraycopy(memory, 50944, sat, 0, sat.length);
			// There are at most 31 records of 3 bytes from 55457. Example: word 51208 gives sprite
			// index 2.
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
}
