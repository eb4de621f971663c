package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;
import editors.TextProvider;
import java.util.LinkedList;

import jalbenix.JalbeNixDataModel;

import rom.RomManager;

import transactions.TransactionManager;

public class Level implements Changable {
	
	protected final int level;
	
	private BonusLevel bonusLevel;
	
	private boolean[][] validScreens;
	
	private int entitiesBank;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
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
		// An address that does not occur throws, so a returned count is always at least 1.
		if (counter <= 0)
			throw new IllegalArgumentException("Invalid screen address!: "+Integer.toHexString(screenAddress).toUpperCase());
		
		return counter;
	}
	
	protected int[] getScreenAddresses() {
		// The array from getScreenPointers is overwritten in place with the word each pointer
		// holds in the level's bank.
		int[] screenAddresses = getScreenPointers();
		for (int i = 0; i < screenAddresses.length; i++) {
			screenAddresses[i] = READ_WORD(screenAddresses[i]);
		}
		return screenAddresses;
	}
	
	protected int[] getScreenPointers() {
		int[] result = new int[calcScreenCount()];
		int counter = 0;
		
		int maxHorizontalNumber = getMaxHorizontalScreenNumber()+1;
		int maxVerticalNumber = getMaxVerticalScreenNumber()+1;
		
		// Scrollability flags: 0x01 vertical, 0x04 left, 0x20/0x40 reduced rows, 0x80 view box.
		if ((getScrollability() & 0x04) != 0)
			maxHorizontalNumber = getStartHorizontalScreenNumber();
		
		// A value of exactly 1 means a single column, so the top-row loop adds nothing.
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
			// The first row spans the full width. Later rows hold 4 screens with 0x40 or 2 with
			// 0x20, and 0x40 wins when both are set.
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
	
	protected int calcScreenCount(int scrollability, int maxHorizontalScreenNumber, int maxVerticalScreenNumber) {
		int result = 0;
		
		if ((scrollability & 0x04) != 0)
			maxHorizontalScreenNumber = getStartHorizontalScreenNumber();
		
		// Order matters here: 0x81 also has bit 0 set, so it must be tested before the plain
		// vertical case. For example, 0x81 with width 3 and height 4 counts 3+4-1 = 6 screens.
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
		// Levels being moved skip every check and count as valid.
		if (!isMoving() && !isMovingEntityData())
		try {
			int[] screenAddresses = getScreenAddresses();
			int[] entityScreenAddresses = getEntityScreenAddresses();
			
			// The number of entity screens must be equal or greater than the number of screens.
			if (entityScreenAddresses.length < screenAddresses.length)
				throw new IllegalArgumentException("The number of entity screens ("+entityScreenAddresses.length+") is less than the number of screens ("+screenAddresses.length+").");
			
			// Check correct screen addresses...
			for (int screenAddress : screenAddresses) {
				// Screen addresses must lie in the banked window 0x8000..0xBFFF.
				if (screenAddress < 0x8000)
					throw new IllegalArgumentException("Screen Address must be greater or equal to $8000: $"+Integer.toHexString(screenAddress));
				if (screenAddress >= 0xC000)
					throw new IllegalArgumentException("Screen Address must not be located in RAM. $"+Integer.toHexString(screenAddress));
				
				// Block format: each header byte gives a length in its low 7 bits, and a header of
				// zero or below ends the block. With bit 7 set, that many literal bytes follow.
				// Otherwise one value byte follows and is repeated. For example, 0x85 advances 6
				// bytes and 0x05 advances 2; both add 5 to screenSize.
				int address = RESOLVE_ADDRESS(screenAddress);
				int screenSize = 0;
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
					
					// A screen holds at most 192 decoded bytes. Going past that throws, so the
					// loop only ends normally through the terminator.
					if (screenSize > 192) {
						if (this instanceof BonusLevel)
							throw new ArrayIndexOutOfBoundsException("The layout is too long in screen "+Integer.toHexString(screenAddress)+" of the bonuslevel.");
						else throw new ArrayIndexOutOfBoundsException("The layout is too long in screen "+Integer.toHexString(screenAddress)+" of level "+level+".");
					}
				} while (screenSize <= 192);
			}
			
			// Check view box
			if (getScrollability() == 0x80) {
				// The grid is rebuilt before it is scanned. A view box without a single valid
				// screen is invalid.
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
		if (getBank() == 0x06 && !isMoving()) {
			// One is subtracted from the start horizontal number, and for 0x81 also from the
			// vertical one, to get the start screen's grid position.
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
						// Each address is the screen's offset in screenData, mapped into the
						// 0x8000 window and wrapped at 16 KiB. The first screen gets 0x8000, the
						// second 0x80C3 after 195 bytes.
						screenAddresses[screenCounter++] = 0x8000 | (dataPointer & 0x3FFF);
						int[] screenLayout = getLayout(x, y);
						
						// Write uncompressed data
						screenData[dataPointer++] = 0xFE;
						System.arraycopy(screenLayout, 0, screenData, dataPointer, 126);
						dataPointer += 126;
						// Write the remaining bytes as a second raw packet
						screenData[dataPointer++] = 0x80 | (screenLayout.length-126);
						System.arraycopy(screenLayout, 126, screenData, dataPointer, (screenLayout.length-126));
						dataPointer += screenLayout.length-126;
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
					// With 0x81 the top row and the left column share screen (0,0), which takes
					// slot 0. Top screens with x>0 go after the left column, at
					// maxVerticalNumber+x-1. For example, with 3 wide and 4 high the left column
					// fills slots 0..3 and top screens x=1,2 fill slots 4 and 5, six in all.
					int screenCounterPointer = (x > 0)?(maxVerticalNumber+x-1):(screenCounter++);
					screenAddresses[screenCounterPointer] = 0x8000 | (dataPointer & 0x3FFF);
					int[] screenLayout = getLayout(x, 0);
					
					// Write uncompressed data
					screenData[dataPointer++] = 0xFE;
					System.arraycopy(screenLayout, 0, screenData, dataPointer, 126);
					dataPointer += 126;
					// Write the remaining bytes as a second raw packet
					screenData[dataPointer++] = 0x80 | (screenLayout.length-126);
					System.arraycopy(screenLayout, 126, screenData, dataPointer, (screenLayout.length-126));
					dataPointer += screenLayout.length-126;
					screenData[dataPointer++] = 0; // Finish block.
				}
			}
			
			// Check screens on the left side.
			for (int y = 0; y < maxVerticalNumber; y++) {
				// Screen (0,0) was already written by the top-row loop when bit 0x80 is set.
				if ((getScrollability() & 0x80) == 0 || y != 0) {
					screenAddresses[screenCounter++] = 0x8000 | (dataPointer & 0x3FFF);
					int[] screenLayout = getLayout(0, y);
					
					// Write uncompressed data
					screenData[dataPointer++] = 0xFE;
					System.arraycopy(screenLayout, 0, screenData, dataPointer, 126);
					dataPointer += 126;
					// Write the remaining bytes as a second raw packet
					screenData[dataPointer++] = 0x80 | (screenLayout.length-126);
					System.arraycopy(screenLayout, 126, screenData, dataPointer, (screenLayout.length-126));
					dataPointer += screenLayout.length-126;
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
					System.arraycopy(screenLayout, 0, screenData, dataPointer, 126);
					dataPointer += 126;
					// Write the remaining bytes as a second raw packet
					screenData[dataPointer++] = 0x80 | (screenLayout.length-126);
					System.arraycopy(screenLayout, 126, screenData, dataPointer, (screenLayout.length-126));
					dataPointer += screenLayout.length-126;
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
	
	protected int getEntitiesBank() {
		if (!JalbeNixDataModel.hasEntitiesInLevelBank()) {
			// All entities from all levels are stored in the second bank.
			entitiesBank = 0x02;
		}
		// Otherwise the entities are stored directly in the level bank (same as layout).
		else {
			// The search runs only while the cached bank differs from the level bank.
			if (entitiesBank != getBank())
				try {
					// Search for entities...
					int hStartScreenNumber = getStartHorizontalScreenNumber()-1;
					int vStartScreenNumber = getScrollability() == 0x81? getStartVerticalScreenNumber()-1 : getStartVerticalScreenNumber();
					// The return value is unused; only entitiesBank is read afterwards. If the
					// call throws, the previously cached value is returned.
					getSAT(hStartScreenNumber, vStartScreenNumber);
				}
				catch (Exception ex) { /* Ignore it...just return default value... */ }
		}
		return entitiesBank;
	}
	
	protected int getAddress() {
		// One word per level points to its header. Header bytes: +0 bank (bit 7 set), +1 and +3
		// layout pointers, +5/+6 start screen, +7/+8 maximum screen numbers, +9 scrollability,
		// +0x0A metatileset pointer.
		return RomManager.StaticAccess.readWord(0x66D6 + level*2);
	}
	
	public int getBankAddress() {
		return getAddress();
	}
	
	public int getBank() {
		// Bit 7 of the stored byte is masked off. setBank sets it again, so bank 6 is stored as
		// 0x86.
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
		return RomManager.StaticAccess.readByte(0x0D70 + 3*level);
	}
	
	public int getShopEntranceNameTablePos() {
		// The stored word is a name table address; subtracting the 0xC800 base leaves the offset.
		return RomManager.StaticAccess.readWord(0x0D70 + 3*level+1)-0xC800;
	}
	
	public int getUpdateColorsCodeAddress() {
		return RomManager.StaticAccess.readWord(0x0D2C + 2*level);
	}
	
	public int getUpdateLevelTilesCodeAddress() {
		return RomManager.StaticAccess.readWord(0x156D + 2*level);
	}
	
	public int getShopDataAddress() {
		return RomManager.StaticAccess.readWord(0x1FAB + 2*level);
	}
	
	public int getSoundControlValue() {
		return RomManager.StaticAccess.readByte(0x0DC5+level);
	}
	
	private final int getAddressUpdateLevelEntities() {
		// Read through bank 2, not the level's own bank.
		return RomManager.getInstance().READ_WORD(0x0D4E+2*level, 2);
	}
	
	protected int getAddressStartVehicle() {
		return 0x0E1F+level;
	}
	
	protected int getAddressStartPositionHpos() {
		return 0x0DA3+2*level;
	}
	
	protected int getAddressStartPositionVpos() {
		return 0x0DA3+2*level+1;
	}
	
	private final int getEntityDataAddress() {
		// Read through bank 2, not the level's own bank.
		return RomManager.getInstance().READ_WORD(0xB505+2*level, 2);
	}
	
	private void setEntityDataAddress(int address) {
		RomManager.StaticAccess.writeWord(0xB505+2*level, address);
	}
	
	public void setShopEntrancePos(int hPos, int scrolledPixel) {
		// Only positions from 24 pixels on are written. The record is three bytes: the pixel
		// position rounded down to 8, then the name table address, low byte first. For example,
		// hPos 16 with scrolledPixel 40 stores 40 and 0xC800+2*0x40+(5-2)*2 = 0xC886.
		if (scrolledPixel >= 24) {
			// Already existing doors...
			int address = 0x0D70 + 3*level;
			int ppuAddress = 0xC800 + (hPos/8)*0x40 + (scrolledPixel/8 - 2)*2;
			if (RomManager.StaticAccess.readByte(address) != (scrolledPixel & 0xF8) || RomManager.StaticAccess.readByte(address+1) != (ppuAddress & 0xFF) || RomManager.StaticAccess.readByte(address+2) != (ppuAddress >> 8)) {
				RomManager.StaticAccess.writeByte(address, scrolledPixel & 0xF8);
				RomManager.StaticAccess.writeByte(address+1, ppuAddress & 0xFF);
				RomManager.StaticAccess.writeByte(address+2, ppuAddress >> 8);
				
			}
		}
	}
	
	public void setJarEntrancePos(int hPos, int scrolledPixel) {
		int address = 0x0D70 + 3*level;
		// Here there is no minimum, no rounding and no two-column shift. For example, hPos 16 with
		// scrolledPixel 40 gives 0xC800+0x80+10 = 0xC88A.
		int ppuAddress = 0xC800 + (hPos/8)*0x40 + (scrolledPixel/8)*2;
		if (RomManager.StaticAccess.readByte(address) != (scrolledPixel & 0xFF) || RomManager.StaticAccess.readByte(address+1) != (ppuAddress & 0xFF) || RomManager.StaticAccess.readByte(address+2) != (ppuAddress >> 8)) {
			RomManager.StaticAccess.writeByte(address, scrolledPixel & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, ppuAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+2, ppuAddress >> 8);
			
		}
	}
	
	public void setUpdateColorsCodeAddress(int updateColorsCodeAddress) {
		int address = 0x0D2C + 2*level;
		if (RomManager.StaticAccess.readByte(address) != (updateColorsCodeAddress & 0xFF) || RomManager.StaticAccess.readByte(address+1) != (updateColorsCodeAddress >> 8)) {
			// The transaction is registered before the bytes change, and only when they would
			// change, so writing an equal value leaves no entry.
			TransactionManager.getInstance().addTransactionObject(this, -5);
			
			RomManager.StaticAccess.writeByte(address, updateColorsCodeAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, updateColorsCodeAddress >> 8);
		}
	}
	
	public void setUpdateLevelTilesCodeAddress(int updateLevelTilesCodeAddress) {
		int address = 0x156D + 2*level;
		if (RomManager.StaticAccess.readByte(address) != (updateLevelTilesCodeAddress & 0xFF) || RomManager.StaticAccess.readByte(address+1) != (updateLevelTilesCodeAddress >> 8)) {
			TransactionManager.getInstance().addTransactionObject(this, -4);
			
			RomManager.StaticAccess.writeByte(address, updateLevelTilesCodeAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, updateLevelTilesCodeAddress >> 8);
		}
	}
	
	public void setShopDataAddresses(int shopDataAddress, int freezeshopDataAddress) {
		// The freeze shop table lies 0x22 bytes before the shop table, at 0x1F89+2*level. Both
		// words are rewritten if either one differs.
		int address = 0x1FAB + 2*level;
		if (RomManager.StaticAccess.readByte(address) != (shopDataAddress & 0xFF) ||
				RomManager.StaticAccess.readByte(address+1) != (shopDataAddress >> 8) ||
				RomManager.StaticAccess.readByte(address-0x22) != (freezeshopDataAddress & 0xFF) ||
				RomManager.StaticAccess.readByte(address-0x22+1) != (freezeshopDataAddress >> 8)) {
			TransactionManager.getInstance().addTransactionObject(this, -5);
			
			RomManager.StaticAccess.writeByte(address, shopDataAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address+1, shopDataAddress >> 8);
			RomManager.StaticAccess.writeByte(address-0x22, freezeshopDataAddress & 0xFF);
			RomManager.StaticAccess.writeByte(address-0x22+1, freezeshopDataAddress >> 8);
		}
	}

	public void setSoundControlValue(int value) {
		// Bit 7 is always set on the stored value and is included in the comparison. Passing the
		// value with or without it therefore writes the same byte.
		if (RomManager.StaticAccess.readByte(0x0DC5+level) != (value | 0x80)) {
			TransactionManager.getInstance().addTransactionObject(this, -5);
			RomManager.StaticAccess.writeByte(0x0DC5+level, value | 0x80);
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
	
	@Override
	public final void fireChangeOccurred(Change change) {
		// Data -3 rebuilds the valid-screen grid before any listener runs.
		if (change.getData(this) == -3)
			updateValidScreens();
		
		// Listeners are notified from a copy, so they may add or remove themselves while being
		// notified.
		for (ChangeListener listener : new LinkedList<ChangeListener>(listeners))
			listener.changeOccurred(change);
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		// Duplicates are ignored, and the most recently added listener is notified first.
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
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
		// This runs the full validity scan, which reads every screen and may print stack traces.
		strBuilder.append("Valid?: ").append(isValid());
		return strBuilder.toString();
	}

}
