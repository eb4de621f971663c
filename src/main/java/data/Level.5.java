package data;

import changes.Changable;

import editors.KiddEd;

import java.util.Arrays;

import rom.RomManager;

import transactions.TransactionManager;

public class Level implements Changable {

	private BonusLevel bonusLevel;
	/**
	 * 240 entities of 4 values each.
	 */
	private final int[] entityData = new int[240 * 4];
	private int[] entitySources;
	private int entityOctopusTentacle;

	public int[] getEntityData(int index) {
		int[] data = new int[4];
		// Invalid indexes yield an all-zero record.
		if(!isEntityValid(index)) return data;
		// Index 0 is the player start: type 1, vertical, horizontal and, when the level has one,
		// the vehicle.
		if (index == 0x0) {
			data[0] = 1;
			data[1] = RomManager.StaticAccess.readByte(getAddressStartPositionVpos()); // vertical player position
			data[2] = RomManager.StaticAccess.readByte(getAddressStartPositionHpos()); // horizontal player position
			if(getAddressStartVehicle() > 0) data[3] = RomManager.StaticAccess.readByte(getAddressStartVehicle());
		} else if (entitySources[index] > 0x0) {
			if (index == entityOctopusTentacle) {
				data[0] = 0x24;
				// Tentacle position comes from a word table at 0x7102 indexed by the one-based
				// entity number.
				int tentacleData = RomManager.StaticAccess.readWord(0x7102 + (RomManager.StaticAccess.readByte(entitySources[index]) - 1) * 2) + 2;
				data[1] = RomManager.StaticAccess.readByte(tentacleData + 1);
				data[2] = RomManager.StaticAccess.readByte(tentacleData + 2);
				data[3] = RomManager.StaticAccess.readByte(entitySources[index]);
			} else RomManager.StaticAccess.readBytes(data, entitySources[index]);
		}
		return data;
	}

	public int[] getEntityScreenData(int screen, int slot) {
		return getEntityScreenData(resolveEntityScreenAddress(screen, slot));
	}

	public int[] getEntityScreenData(int screenAddress) {
		return RomManager.StaticAccess.readBytes(new int[calcEntityScreenSize(screenAddress)], screenAddress);
	}

	public void setEntityData(int index, int[] entityData) {
		if (index == 0x0) {
			// are there changes?
			if (RomManager.StaticAccess.readByte(getAddressStartPositionHpos()) != entityData[2]
					|| RomManager.StaticAccess.readByte(getAddressStartPositionVpos()) != entityData[1]
					|| (getAddressStartVehicle() > 0 && RomManager.StaticAccess.readByte(getAddressStartVehicle()) != entityData[3])) {
				// Register before writing so the transaction keeps the old bytes; nothing is
				// registered when the data is unchanged.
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

	public void setEntitySlot(int screen, int slot, int index, int newIndex) {
		if (index == entityOctopusTentacle || entitySources[index] == 0) return;
		if (index != newIndex) {
			if (entitySources[newIndex] > 0x0) {
				// Occupied target: the two 4-byte records are swapped in place, keyed by newIndex
				// rather than 0xc0+index.
				TransactionManager.getInstance().addTransactionObject(this, newIndex);
				int[] entity = RomManager.StaticAccess.readBytes(new int[4], entitySources[newIndex]);
				RomManager.StaticAccess.copyBytes(entitySources[index], entitySources[newIndex], entity.length);
				RomManager.StaticAccess.writeBytes(entity, entitySources[index]);
			} else {
				int[] entityData = getEntityData(index);
				removeEntity(index);
				// Empty target: the entity is moved by removing and re-adding it; failure to add
				// throws after the removal.
				if (addEntity(screen, slot, newIndex, entityData[0], entityData[1], entityData[2], entityData[3]) < 0)
					throw new IllegalArgumentException();
			}
		}
	}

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
			// Same for a 0x84 record, which is 5 bytes long starting one byte before the source.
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

			for (int i = 7; address < 0x8000 && i <= index; i++)
				address = (entitySources[i]) - 1;

			// number of entities in the list
			int value = RomManager.StaticAccess.readByte(address);
			// Slot in the list: the first entity at address+1 gives (2)/4=0, the next at address+5
			// gives 6/4=1.
			int bit = (entitySources[index] - address + 1) / 4;
			if (entitySources[index] > address) {
				// remove entity
				TransactionManager.getInstance().addTransactionObject(this, 0xc0 + index);
				// Later entities move down 4 bytes and the freed last record becomes 0xff before
				// the count drops.
				if (bit < value -1) RomManager.StaticAccess.copyBytes(entitySources[index] + 4, entitySources[index], (value -1 - bit) * 4);
				RomManager.StaticAccess.fill(entitySources[index] + (value -1 -bit) * 4, entitySources[index] + (value -bit) *4, 0xff);
				// decrease the entity count
				RomManager.StaticAccess.decByte(address);
			}
		}
	}

	private void removeEntityScreen(int screen, int slot) {

		int entity = calcEntityIndex(screen, slot);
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

		int address = resolveEntityScreenAddress(screen, slot);

		int ref = countEntityScreenReferences(address);
		// Screen data shared by other pointers is kept; only a single reference is wiped.
		if (ref == 1) RomManager.StaticAccess.fill(address, address + calcEntityScreenSize(address), 0xff);

		address = resolveEntityScreenAddressPointer(entity);
		int i = address + 2;
		// Shift later 2-byte pointers left over the removed one, then end the table with 0xffff,
		// or with the first pointer when bonus screens follow.
		for (int j = entity; j < number -1; j++) {
			RomManager.StaticAccess.writeByte(address++, RomManager.StaticAccess.readByte(i++));
			RomManager.StaticAccess.writeByte(address++, RomManager.StaticAccess.readByte(i++));
		}

		RomManager.StaticAccess.writeWord(address, value);
	}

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
		// Checked before any write, so a failure leaves the ROM unchanged.
		if(block < 0) throw new IllegalStateException("Not enough space to map entity screens to castle layout.");

		int dstSrc = block;
		// Table order: number leading pointers, all to the first screen data, then one pointer per
		// grid cell; empty cells reuse the previous pointer.
		int address = block + (screens.length * screens[0].length + number) * 2;
		while(number-- > 0) {
			// Pointers are bank-relative in the 0x8000 window, e.g. 0x1C123 becomes 0x8123.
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

	private void removeUnusedCastleLayoutEntities() {

		int count = calcEntityDataIndex(0x1, 0);
		int address = getEntityDataAddress();

		int screenAddress = RomManager.RESOLVE_ADDRESS(READ_WORD(address), getEntitiesBank());
		// The first screen is blanked only when the leading pointers are its only references.
		if (countEntityScreenReferences(screenAddress) <= count)
			RomManager.StaticAccess.writeByte(RomManager.RESOLVE_ADDRESS(screenAddress, getEntitiesBank()), 0xff);

		while(count-- > 0) {
			RomManager.StaticAccess.writeWord(RomManager.RESOLVE_ADDRESS(address, getEntitiesBank()), 0xffff);
			address += 2;
		}

		// The entity data address moves past the cleared leading pointers.
		setEntityDataAddress(0x8000 | address & 0x3fff);
	}

	public boolean canSetStartScreen() {
		// Start screens can only be set when scrollability is 0x80.
		if(getScrollability() != 0x80) return false;
		return true;
	}

	public void setStartScreen(int hVal, int vVal) {
		setStartScreen(hVal, vVal, true);
	}

	private void setStartScreen(int hVal, int vVal, boolean revalidate) {

		if(!canSetStartScreen()) return;
		TransactionManager.getInstance().addTransactionObject(this, -0x03);

		int previousVertical = getStartVerticalScreenNumber();
		int number = calcEntityDataIndex(0x1, 0);

		// Horizontal start is stored one-based.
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

		int screen = vVal * getMaxHorizontalScreenNumber() + hVal;
		setMaxVerticalScreenNumber(Math.max(w, screen));

		if (revalidate) {

			// Valid screens are copied out before the old ones are filled with 0xff, since the
			// copy reads the same bytes.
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

	private void invertEntityScreens() {

		// check if update level entities is correct!
		if (getAddressUpdateLevelEntities() != 0x6f48) return;

		int screens = calcScreenCount();
		// invertujeme aj bonus level
		if (this instanceof BonusLevel) screens += calcScreenNumber(getStartHorizontalScreenNumber() -1, 0);

		// Pairs meet in the middle; for 5 screens it swaps 0/4 and 1/3 and leaves 2.
		for (int i = 0; i < screens -1 -i; i++)
			swapEntityScreens(i, screens -1-i);
	}

	private void swapEntityScreens(int ind1, int ind2) {

		// check if update level entities is correct!
		if (getAddressUpdateLevelEntities() != 0x6f48) return;

		int addr1 = resolveEntityScreenAddressPointer(ind1);
		int addr2 = resolveEntityScreenAddressPointer(ind2);
		// Swaps the two 2-byte pointer entries byte by byte.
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
		// Entity screen layout: header bytes with bit 0x80 set, then a count byte and 4 bytes per
		// entity; any header bit outside 0x8f makes the data invalid.
		int value = RomManager.StaticAccess.readByte(index++);
		int d = 0;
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

	public static int getTopPrioritySlot() {
		return (RomManager.getInstance().READ_WORD(0x7010, 1) - 0xc300) / 0x20;
	}

	protected int getNumberOfEntityScreens() {
		int size = getScrollability() == 0x80 ? calcEntityDataIndex(0x1, 0) : 0;
		size += calcScreenCount();
		if(bonusLevel != null) {
			int screens = bonusLevel.getNumberOfEntityScreens();
			// With a bonus level its count, which includes this level's screens, is returned.
			if(screens < size) throw new IllegalStateException("The number of entity screens with the bonus level must be greater or equal to the number of entity screens without it.");
			return screens;
		} else return size;
	}

	protected int[] getEntityScreenAddresses() {
		int[] addresses = new int[getNumberOfEntityScreens()];
		for (int i = 0; i < addresses.length; i++) {
			try {addresses[i] = resolveEntityScreenAddress(i);}
			catch (Exception e) {if (i <= 0 && e instanceof RuntimeException) throw (RuntimeException) e;
				return Arrays.copyOf(addresses, i);}
		}
		return addresses;
	}
}
