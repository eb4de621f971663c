/*
 * Models a bonus level stored as a small entry in a level table, leaning on its parent Level for
 * the storage location, entity bank, tileset, shop and color code. Structural edits are refused:
 * the can-checks return false and the matching changes throw UnsupportedOperationException. The
 * screen range is read from the entry, or, when the entry is injected, from a record its pointer
 * leads to. decompressLayout rebuilds the screens into one buffer with per-screen pointers. Moves
 * go to the parent, and an injected level is restored by uninject afterwards.
 */
package data;

import jalbenix.JalbeNixAddresses;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * A bonus level which depends on its parent level in several aspects, thus needing some extra care.
 */
public class BonusLevel extends Level {
	
	/**
	 * Supplies moving, entity data, size and most addresses.
	 */
	private final Level parentLevel;
	private final int addressLevelTable;
	
	// set while fallback layouts are read, forcing bank 0x86
	private boolean transitting;
	
	/**
	 * Registers itself with the parent, so a BonusLevel passed as parent throws here.
	 */
	public BonusLevel(Level parent, int addressLevelTable, int level) {
		super(level);
		this.addressLevelTable = addressLevelTable;
		this.parentLevel = parent;
		parent.setBonusLevel(this);
	}
	
	@Override
	protected int getAddress() {
		// For level 2 the entry starts 7 bytes further on unless its first byte is 0x21.
		if (level == 2 && RomManager.StaticAccess.readByte(addressLevelTable) != 0x21) {
			return addressLevelTable + 7;
		}
		return addressLevelTable;
	}
	
	@Override
	public boolean isValidScreen(int screenNumberLeft, int screenNumberTop) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean canConvertToScrollability(int scrollability) {
		return false;
	}
	
	@Override
	public void convertToScrollability(int to, int h, int v) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The can-methods return false where the matching operation throws, so callers should check
	 * first.
	 */
	@Override
	public boolean canRemoveScreen(int screenNumberLeft, int screenNumberTop) {
		return false;
	}
	
	@Override
	public boolean removeScreen(int screenNumberLeft, int screenNumberTop) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isValid() {
		// Returns true without any checks while the parent reports a move in progress.
		if (isMoving() || isMovingEntityData()) {
			return true;
		}
		int[] screenAddresses;
		try {
			screenAddresses = getScreenAddresses();
			int[] entityScreenAddresses = getEntityScreenAddresses();
			// Required entity screens are the entity index of the column before the start plus one
			// per screen address.
			int requiredEntityScreens = calcEntityIndex(getStartHorizontalScreenNumber() - 1, getStartVerticalScreenNumber()) + screenAddresses.length;
			if (entityScreenAddresses.length < requiredEntityScreens) {
				throw new IllegalArgumentException("The number of entity screens (" + entityScreenAddresses.length + ") is less than the number of screens (" + requiredEntityScreens + ").");
			}
		} catch (Exception exc) {
			// Any exception, the count check included, is logged and reported as invalid, so the
			// base check runs only when the counts fit.
			exc.printStackTrace();
			return false;
		}
		return super.isValid();
	}
	
	@Override
	public boolean canAddEntity(int horizontalScreen, int verticalScreen, int slot) {
		// Entities can be added only when the parent's scrollability is not 128 and the base
		// checks pass.
		if (parentLevel.getScrollability() != 128 && super.canAddEntity(horizontalScreen, verticalScreen, slot)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canAddScreen(int screenNumberLeft, int screenNumberTop) {
		return false;
	}
	
	@Override
	public boolean ensureEntityScreens(int requiredAmount, int recursions) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean addScreen(int startColumn, int startRow, int[] objectData, int[] entityData) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected int getNumberOfEntityScreens() {
		// calcScreenNumber for the column before the start reduces to the byte at 0x17e2; e.g.
		// 0x85 there, start 4, max 6 gives 0x05 + 4 = 9.
		return (calcScreenNumber(getStartHorizontalScreenNumber() - 1, 0) & 0x7f) + calcScreenCount();
	}
	
	@Override
	public boolean isMoving() {
		return parentLevel.isMoving();
	}
	
	@Override
	public boolean isMovingEntityData() {
		return parentLevel.isMovingEntityData();
	}
	
	@Override
	public boolean moveTo(int address, int extraSpace) {
		// An injected level is restored after the parent's move, whether or not the move
		// succeeded.
		if (isInjected()) {
			boolean successful = parentLevel.moveTo(address, extraSpace);
			uninject();
			return successful;
		} else {
			return parentLevel.moveTo(address, extraSpace);
		}
	}
	
	@Override
	protected boolean moveEntityData(int address) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean relocateEntityData() {
		return parentLevel.relocateEntityData();
	}
	
	@Override
	public int calcRequiredSize() {
		return parentLevel.calcRequiredSize();
	}
	
	@Override
	protected int calcScreenNumber(int screenNumberLeft, int screenNumberTop) {
		// Columns are numbered from the byte at 0x17e2 for the column before the start; with 10
		// stored and start 4, column 3 gives 10 and column 6 gives 13.
		return RomManager.StaticAccess.readByte(0x17e2) + screenNumberLeft - getStartHorizontalScreenNumber() + 1;
	}
	
	@Override
	protected int calcPointersSize(int scrollability, int horizontalScreenNum, int verticalScreenNum) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int calcScreenCount() {
		// Counts the column before the start through the maximum inclusive; start 4, max 6 gives
		// 4.
		return getMaxHorizontalScreenNumber() - (getStartHorizontalScreenNumber() - 1) + 1;
	}
	
	@Override
	protected int calcScreenCount(int scrollability, int maxHorizontalScreenNumber, int maxVerticalScreenNumber) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setBonusLevel(BonusLevel bonusLevel) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected int[][] decompressLayout() {
		int screenCount = calcScreenCount();
		// Each screen takes 195 entries: 192 layout values plus the three marker bytes written
		// below.
		int[] layoutData = new int[screenCount * 195];
		int[] screenPointers = new int[screenCount];
		int defaultPointer = 0;
		int index = 0;
		for (int screenNumber = getStartHorizontalScreenNumber() - 1; screenNumber <= getMaxHorizontalScreenNumber(); screenNumber++) {
			// Pointers combine 0x8000 with the buffer offset cut to 14 bits; the second screen
			// starts at 195, giving 0x80c3.
			screenPointers[index++] = 0x8000 | defaultPointer & 0x3fff;
			// If no layout can be read, this zero-filled default is used.
			int[] screenData = new int[192];
			try {
				screenData = getLayout(screenNumber, 0);
			} catch (Exception e) {
				if (level == 2) {
					// Cleared again even when the fallback fails, because that exception is caught
					// inside; an index past the three addresses fails the same way.
					transitting = true;
					try {
						// fallback layout addresses for the screens of level 2
						screenData = getLayout((new int[] {36091, 36154, 36221})[screenNumber - (getStartHorizontalScreenNumber() - 1)]);
					} catch (Exception e1) {
					}
					transitting = false;
				}
			}
			// Per screen: 0xfe, the first MAX_RUN_LENGTH values, 0x80 ORed with the count of the
			// rest, the rest, then 0x00.
			layoutData[defaultPointer++] = 0xfe;
			System.arraycopy(screenData, 0, layoutData, defaultPointer, MAX_RUN_LENGTH);
			defaultPointer += MAX_RUN_LENGTH;
			layoutData[defaultPointer++] = 0x80 | screenData.length - MAX_RUN_LENGTH;
			System.arraycopy(screenData, MAX_RUN_LENGTH, layoutData, defaultPointer, screenData.length - MAX_RUN_LENGTH);
			defaultPointer += screenData.length - MAX_RUN_LENGTH;
			layoutData[defaultPointer++] = 0x00;
		}
		return new int[][] {layoutData, screenPointers};
	}
	
	@Override
	protected int[] getScreenPointers() {
		int[] screenPointers = new int[calcScreenCount()];
		int index = 0;
		// Same column order as decompressLayout, so both pointer arrays line up index by index.
		for (int screenNumber = getStartHorizontalScreenNumber() - 1; screenNumber <= getMaxHorizontalScreenNumber(); screenNumber++) {
			screenPointers[index++] = getScreenPointer(screenNumber, 0);
		}
		return screenPointers;
	}
	
	/**
	 * Gibt zurück, ob die Levelsektion injiziert wurde.
	 * 
	 * @return <code>true</code>, wenn das Level injiziert wurde, <code>false</code> anderenfalls
	 */
	public boolean isInjected() {
		// An injected entry has the byte 205 at offset 6, and the word at offset 7 then points to
		// the record the getters use.
		return RomManager.StaticAccess.readByte(getAddress() + 6) == 205;
	}
	
	/**
	 * Setzt das Bonuslevel in den Ursprungszustand zurück.
	 */
	public void uninject() {
		// Copies three bytes from record offset 5 back over the marker and pointer, then fills the
		// record with 255.
		int address = RomManager.StaticAccess.readWord(getAddress() + 7);
		RomManager.StaticAccess.copyBytes(address + 5, getAddress() + 6, 3);
		RomManager.StaticAccess.fill(address, address + 9, 255);
	}
	
	@Override
	protected int getEntitiesBank() {
		return parentLevel.getEntitiesBank();
	}
	
	@Override
	public int getBankAddress() {
		if (isInjected()) {
			// An injected level's bank address is the record address plus one.
			return RomManager.StaticAccess.readWord(getAddress() + 7) + 1;
		} else {
			return parentLevel.getBankAddress();
		}
	}
	
	@Override
	public int getBank() {
		// transitting is set only during the fallback reads in decompressLayout.
		if (transitting) {
			return 0x86;
		} else {
			return super.getBank();
		}
	}
	
	@Override
	public int getLayoutPointer() {
		// Layout pointers are little-endian words at entry offsets 1 and 4.
		return RomManager.StaticAccess.readWord(getAddress() + 1);
	}
	
	@Override
	public int getLayoutPointer2() {
		return RomManager.StaticAccess.readWord(getAddress() + 4);
	}
	
	@Override
	public int getStartHorizontalScreenNumber() {
		if (isInjected()) {
			// Injected: the start is at record offset 7 and the maximum at offset 6; otherwise at
			// entry offsets 8 and 7.
			return RomManager.StaticAccess.readByte(RomManager.StaticAccess.readWord(getAddress() + 7) + 7);
		} else {
			return RomManager.StaticAccess.readByte(getAddress() + 8);
		}
	}
	
	@Override
	public int getStartVerticalScreenNumber() {
		return 0;
	}
	
	@Override
	public int getMaxHorizontalScreenNumber() {
		if (isInjected()) {
			return RomManager.StaticAccess.readByte(RomManager.StaticAccess.readWord(getAddress() + 7) + 6);
		} else {
			// An uninjected level 16 spans a single column, so the maximum equals the start.
			if (level == 16) {
				return getStartHorizontalScreenNumber();
			} else {
				return RomManager.StaticAccess.readByte(getAddress() + 7);
			}
		}
	}
	
	@Override
	public int getMaxVerticalScreenNumber() {
		return 0;
	}
	
	@Override
	public int getScrollability() {
		// All bonus levels share the scrollability byte at 0x17be.
		return RomManager.StaticAccess.readByte(0x17be);
	}
	
	@Override
	public int getMetaTilesetPointerAddress() {
		return parentLevel.getMetaTilesetPointerAddress();
	}
	
	@Override
	public int getShopEntranceHpos() {
		return parentLevel.getShopEntranceHpos();
	}
	
	@Override
	public int getShopEntranceNameTablePos() {
		return parentLevel.getShopEntranceNameTablePos();
	}
	
	@Override
	public int getUpdateColorsCodeAddress() {
		return parentLevel.getUpdateColorsCodeAddress();
	}
	
	@Override
	public int getUpdateLevelTilesCodeAddress() {
		return parentLevel.getUpdateLevelTilesCodeAddress();
	}
	
	@Override
	public int getShopDataAddress() {
		return parentLevel.getShopDataAddress();
	}
	
	@Override
	public int getSoundControlValue() {
		// Indexed by the parent's level plus one, shared with setSoundControlValue.
		return RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_LEVEL_SOUND_CONTROL_VALUES + parentLevel.level + 1);
	}
	
	@Override
	protected int getAddressStartPositionHpos() {
		// Level 16 has its own fixed start-position addresses.
		if (level == 16) {
			return 0x183e;
		} else {
			return 0x181b;
		}
	}
	
	@Override
	protected int getAddressStartPositionVpos() {
		if (level == 16) {
			return 0x1842;
		} else {
			return 0x181f;
		}
	}
	
	@Override
	protected int getAddressStartVehicle() {
		return -1;
	}
	
	@Override
	public void setShopEntrancePos(int vPos, int scrolledPixel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJarEntrancePos(int vPos, int scrolledPixel) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setUpdateColorsCodeAddress(int address) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUpdateLevelTilesCodeAddress(int address) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setShopDataAddresses(int shopDataAddress, int freezeShopDataAddress) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setSoundControlValue(int value) {
		// Writes only on a change, with bit 0x80 set; the transaction object is added before the
		// write.
		if (RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_LEVEL_SOUND_CONTROL_VALUES + parentLevel.level + 1) != (0x80 | value)) {
			TransactionManager.getInstance().addTransactionObject(this, -5);
			RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_LEVEL_SOUND_CONTROL_VALUES + parentLevel.level + 1, 0x80 | value);
		}
	}
	
	@Override
	protected void setBank(int bank) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void setLayoutPointer(int layoutPointer) {
		// Writes the low then the high byte at offsets 1-2 and again at 4-5, so both getters
		// return it; 0x9abc becomes 0xbc, 0x9a.
		RomManager.StaticAccess.writeByte(getAddress() + 1, layoutPointer & 255);
		RomManager.StaticAccess.writeByte(getAddress() + 2, layoutPointer >> 8);
		RomManager.StaticAccess.writeByte(getAddress() + 4, layoutPointer & 255);
		RomManager.StaticAccess.writeByte(getAddress() + 5, layoutPointer >> 8);
	}
	
	@Override
	protected void setLayoutPointer2(int layoutPointer2) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void setStartHorizontalScreenNumber(int screenNumberLeft) {
		// Computed from the old start before the write; e.g. start 3 gives -11.
		int offset = -8 - getStartHorizontalScreenNumber();
		// Same location that getStartHorizontalScreenNumber reads.
		int address = isInjected() ? RomManager.StaticAccess.readWord(getAddress() + 7) + 7 : getAddress() + 8;
		if (RomManager.StaticAccess.readByte(address) != screenNumberLeft) {
			TransactionManager.getInstance().addTransactionObject(this, offset);
			RomManager.StaticAccess.writeByte(address, screenNumberLeft);
			if (level == 16) {
				// Level 16 also stores the start plus one at 0x17a0.
				RomManager.StaticAccess.writeByte(0x17a0, screenNumberLeft + 1);
			}
		}
	}
	
	@Override
	protected void setStartVerticalScreenNumber(int screenNumberTop) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setMaxHorizontalScreenNumber(int screenNumberRight) {
		// Writes where getMaxHorizontalScreenNumber reads, with no transaction object and no check
		// for an unchanged value.
		RomManager.StaticAccess.writeByte(isInjected() ? RomManager.StaticAccess.readWord(getAddress() + 7) + 6 : getAddress() + 7, screenNumberRight);
	}
	
	@Override
	protected void setMaxVerticalScreenNumber(int screenNumberBottom) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void setScrollability(int scrollability) {
		throw new UnsupportedOperationException();
	}
	
}
