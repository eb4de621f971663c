package data;

import changes.Changable;

import editors.KiddEd;

import java.util.Arrays;

import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;

import rom.RomManager;

import transactions.TransactionManager;

public class Level implements Changable {
    
    protected final int level;
    
    private BonusLevel bonusLevel;

    private void convertToScrollability(int scrollability, int horizontalScreenCount, int verticalScreenCount, boolean relocated) {
        if (!canConvertToScrollability(scrollability)) {
            return;
        }

        int[] screenAddresses = getScreenAddresses();
        int[] bonusScreenAddresses = ((bonusLevel == null) ? null : bonusLevel.getScreenAddresses());
        int[][] newScreenLayout = null;
        int[][][] entityScreenAssignment = null;

        
        // Both levels are registered before any ROM write in this method.
        TransactionManager.getInstance().addTransactionObject(this, -3);
        if (bonusLevel != null) {
            TransactionManager.getInstance().addTransactionObject(bonusLevel, -3);
        }
        
        // castle layouts are limited in size, excess screens are moved to the other axis
        if (scrollability == 128) {
            final int MAX_SCREEN_COUNT_VERTICAL = (JalbeNixDataModel.isCastleBreakablesDisabled() ? 16 : 6);
            final int MAX_SCREEN_COUNT_HORIZONTAL = (JalbeNixDataModel.isCastleBreakablesDisabled() ? 16 : 8);

            if (verticalScreenCount > MAX_SCREEN_COUNT_VERTICAL) {
                // Excess screens spill onto the other axis and are dropped beyond both caps. With
                // caps 6 and 8, a 3x9 request (h x v) becomes 6 horizontal by 6 vertical.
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
            int required = 0;
            
            if (scrollability == 128) {
                // Castle pointers take 2 bytes per cell plus 2 per row. For 4x3 that is (3 + 12) *
                // 2 = 30 bytes, plus all existing entity screen data.
                int required2 = (verticalScreenCount + horizontalScreenCount * verticalScreenCount) * 2;
                for (int address : getEntityScreenAddresses()) {
                    required2 += getEntityScreenData(address).length;
                }
                
                required += required2;
            }
            
            int newScreenPointersSize = calcPointersSize(scrollability, horizontalScreenCount, verticalScreenCount, null);
            required += (newScreenPointersSize - calcPointersSize());

            
            for (int address : screenAddresses) {
                // Each screen lying where the new pointer table would sit adds 195 bytes to the
                // space needed.
                if (address >= getLayoutPointer() && address < getLayoutPointer() + newScreenPointersSize) {
                    required += 195;
                }
            }
            
            // Relocation only happens when more space is needed and the bank has no free block of
            // that size.
            if (required > 0 && KiddEd.findFreeBlock(required, getBank()) < 0) {
                relocate(required);
                // Recursing with relocated = true skips the space check, so at most one relocation
                // happens per conversion.
                convertToScrollability(scrollability, horizontalScreenCount, verticalScreenCount, true);
                return;
            }
        }
        

        getValidScreens();

        applyScrollabilityHacks();

        clearPointers();

        // getScrollability() still returns the old mode until setScrollability below, so the same
        // XOR later on agrees with this one. It is true only when exactly one of the old and new
        // modes is 4.
        boolean invertedChange = ((scrollability == 4) ^ (getScrollability() == 4));
        if (invertedChange) {
            invertEntityScreens();
        }
        
        if (getScrollability() == 128 && scrollability != 128) {
            removeUnusedCastleLayoutEntities();
        }
        
        
        if (scrollability == 128) {
            int entityOffset = ((getScrollability() == 128) ? calcEntityDataIndex(1, 0) : 0);
            int requiredScreenPointers = calcScreenCount() + entityOffset;
            // This is read before setMaxHorizontalScreenNumber overwrites it.
            int oldHorizontalLength = getMaxHorizontalScreenNumber() + 1;

            setMaxHorizontalScreenNumber(horizontalScreenCount - 1);
            setMaxVerticalScreenNumber(verticalScreenCount - 1);
            // A cell holding -1 is empty.
            newScreenLayout = new int[verticalScreenCount][horizontalScreenCount];
            for (int i = 0; i < newScreenLayout.length; i++) {
                Arrays.fill(newScreenLayout[i], -1);
            }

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
                // With an old length of 12 and 4 new columns, 3 rows are filled column by column.
                // The row after them takes screens at a stride of ((h - 1) / 4) + 1, which for h =
                // 8 gives x = 0, 2, 4, 6.
                final int seperatorY = Math.max(1, oldHorizontalLength / horizontalScreenCount);
                
                for (int x = 0; x < horizontalScreenCount; x++) {
                    for (int y = 0; y < seperatorY; y++) {
                        newScreenLayout[y][x] = counter++;
                    }
                }

                if (seperatorY < newScreenLayout.length) {
                    for (int x = 0; x < horizontalScreenCount; x += ((horizontalScreenCount - 1) / 4) + 1) {
                        newScreenLayout[seperatorY][x] = counter++;
                    }
                }
            } else if (getScrollability() == 40) {
                for (int x = 0; x < horizontalScreenCount; x++) {
                    newScreenLayout[0][x] = counter++;
                }
                // The bound 2 + (verticalScreenCount - 2) equals verticalScreenCount, capped by
                // the width.
                for (int x = 0; x < (2 + (verticalScreenCount - 2)) && x < horizontalScreenCount; x++) {
                    newScreenLayout[1][x] = counter++;
                }
            } else if (getScrollability() == 1) {
                // Filling stops once every existing screen is placed, and the remaining cells stay
                // -1.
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

            // Entity data for each new cell is captured here, before the loop below fills the old
            // entity screens and their pointer table with 255. Swapping these steps would read
            // erased data.
            entityScreenAssignment = new int[verticalScreenCount][horizontalScreenCount][];
            for (int y = 0; y < entityScreenAssignment.length; y++) {
                for (int x = 0; x < entityScreenAssignment[y].length; x++) {
                    if (newScreenLayout[y][x] >= 0) {
                        entityScreenAssignment[y][x] = getEntityScreenData(resolveEntityScreenAddress(newScreenLayout[y][x] + entityOffset));
                    }
                }
            }
            
            
            for (int i = 0; i < requiredScreenPointers; i++) {
                int address = resolveEntityScreenAddress(i);
                int size = calcEntityScreenSize(address);
                
                if (size > 0) {
                    RomManager.StaticAccess.fill(address, address + size, 255);
                }
            }
            RomManager.StaticAccess.fill(RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + requiredScreenPointers * 2, 255);
            
            
            // The maxima were set to count - 1 above. Vertical is raised only when there is more
            // than one row.
            if (getMaxVerticalScreenNumber() > 0) {
                setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() + 1);
            }
            setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() + 1);
        } else if (scrollability == 129){
            // Screens that don't fit the column go to the bottom row. With 10 screens and 4 rows,
            // the max vertical is 3 and the max horizontal is 6.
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

        if ((scrollability == 4) ^ (getScrollability() == 4)) {
            // The start column is mirrored and is 1-based (setStartScreen subtracts 1). With 10
            // screens, start 3 becomes 8.
            setStartHorizontalScreenNumber(screenAddresses.length - getStartHorizontalScreenNumber() + 1);

            for (int i = 0; i < (screenAddresses.length - 1 - i); i++) {
                int tmp = screenAddresses[i];
                screenAddresses[i] = screenAddresses[(screenAddresses.length - 1 - i)];
                screenAddresses[(screenAddresses.length - 1 - i)] = tmp;
            }
        }

        // With a single column, bit 8 is cleared from the mode.
        if (getMaxHorizontalScreenNumber() == 0) {
            scrollability &= ~8;
        }

        setScrollability(scrollability);

        // Bonus screen pointers are written after the main level's pointers.
        if (bonusScreenAddresses != null) {
            int[] tmp = new int[screenAddresses.length + bonusScreenAddresses.length];
            System.arraycopy(screenAddresses, 0, tmp, 0, screenAddresses.length);
            for (int i = 0; i < bonusScreenAddresses.length; i++) {
                tmp[screenAddresses.length + i] = bonusScreenAddresses[i];
            }
            screenAddresses = tmp;
        }
        writePointers(screenAddresses, newScreenLayout);
        
        setStartScreen(getStartHorizontalScreenNumber() - 1, getStartVerticalScreenNumber(), false);
        
        
        if (entityScreenAssignment != null) {
            mapEntityScreensToCastleLayout(entityScreenAssignment);
        }

        // These are per-level tables with words at level * 2 and a byte at level. The byte stores
        // bit 6 of the mode as 0 or 1.
        RomManager.StaticAccess.writeWord(16186 + level * 2, getScrollabilityLevelUpdateEntityAlexAddress(scrollability));
        RomManager.StaticAccess.writeWord(3338 + level * 2, getScrollabilityUpdateScrollFlagsAddress(scrollability));
        RomManager.StaticAccess.writeWord(3406 + level * 2, getScrollabilityUpdateLevelEntitiesAddress(scrollability));
        RomManager.StaticAccess.writeByte(14596 + level, (scrollability & 0x40) >> 6);

        // The check runs after all writes and throws if the result is inconsistent.
        if (!isValid()) {
            throw new IllegalStateException("Level became invalid by converting its scrollability.");
        }
    }
    
    private static int getScrollabilityLevelUpdateEntityAlexAddress(int scrollability) {
        // Order matters here. Mode 129 has bit 1 set, so it takes this branch rather than the
        // castle one.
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

    private static int getScrollabilityUpdateScrollFlagsAddress(int scrollability) {
        // Bit 0x20 wins over 0x40, and 128 has neither bit set.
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
    
    private static int getScrollabilityUpdateLevelEntitiesAddress(int scrollability) {
        if (scrollability == 128) {
            return 28804;
        }
        
        return 28488;
    }
    
    
    /**
     * Castle levels never allow removal. Modes with bit 0x20 or 0x40 allow it only in row 0, and
     * the start screen can never be removed. Mode 129 allows a column cell above the bottom row,
     * or any cell while more than two columns remain. Otherwise at least 2 screens must stay.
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
            // A screen address shared by several cells only drops the entry at index x + y. If two
            // entries still match, this returns false before anything has been written.
            if (address == addresses[i] && (screenReferences == 1 || i == x + y)) {
                if (isRemoved) {
                    return false;
                }
                
                isRemoved = true;
            } else {
                tmp[t++] = addresses[i];
            }
        }
        
        
        // The pointer table size is measured before removal and includes the bonus pointers, so
        // the bytes freed at its end can be blanked afterwards.
        int requiredPointers = calcPointersSize();
        if (getScrollability() == 40 && isCompressed()) {
            requiredPointers += 4;
        } else if (bonusLevel != null) {
            requiredPointers += bonusLevel.calcScreenCount() * 2;
        }
        final int screenSize = calcScreenSize(address);

        
        TransactionManager.getInstance().addTransactionObject(this, -1);
        
        // Screen data is erased only when no other cell references it.
        if (screenReferences == 1) {
            RomManager.StaticAccess.fill(RESOLVE_ADDRESS(address), RESOLVE_ADDRESS(address + screenSize), 255);
        }
        removeEntityScreen(x, y);

        
        // Removing a column cell in a bit-1 mode shrinks the height. Mode 4 counts from the far
        // end, so it moves the start instead.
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
        // The shrunken tail of the pointer table is filled with 255.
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
    
    public boolean ensureEntityScreens(int requiredAmount) {
        if (bonusLevel != null) {
            // Entity screens for the bonus level are counted on top of the requested amount.
            return ensureEntityScreens(requiredAmount + bonusLevel.calcScreenCount(), 1);
        } else {
            return ensureEntityScreens(requiredAmount, 1);
        }
    }
    
    public boolean ensureEntityScreens(int requiredAmount, int recursions) {
        // Every successful relocation retries through recursion, and this stops after three
        // retries.
        if (recursions >= 4) {
            throw new IllegalStateException("Failed to allocate enough screens for the bonus levels.");
        }
        
        
        try {
            getSAT(getStartHorizontalScreenNumber() - 1, ((getScrollability() == 129) ? (getStartVerticalScreenNumber() - 1) : getStartVerticalScreenNumber()));
        } catch (Exception e) {
        }
        
        
        final int oldEntityScreensCount = getNumberOfEntityScreens();
        
        int usedEntityScreens = oldEntityScreensCount;
        try {
            // This extends the used count over following slots whose first byte is 0 and whose
            // address lies within 1 of the previous slot. Any exception ends the scan.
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
        

        
        // This needs a bonus level, because bonusLevel is dereferenced here.
        final int newEntityScreensCount = bonusLevel.calcScreenCount();
        final int offset = (usedEntityScreens - newEntityScreensCount);
        
        // The bonus pointers start at offset, and they must not start inside the main level's own
        // screens.
        if (offset < calcScreenCount()) {
            return false;
        }

        // the pointer table has to move if any of the additional slots is in use
        boolean relocateScreenPointers = false;
        // A slot is free only while its pointer reads 65535, the value left by the 255 fills.
        for (int i = usedEntityScreens; i < requiredAmount; i++) {
            if (RomManager.StaticAccess.readWord(resolveEntityScreenAddressPointer(i)) != 65535) {
                relocateScreenPointers = true;
                break;
            }
        }

        
        final int oldEntityScreenAddressesPtr = RomManager.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank());
        final int newEntityScreenAddressesPtr;
        
        if (relocateScreenPointers) {
            // A negative result means no room. The fallbacks are, in order: move the entity data,
            // fail if the banks differ and moving fails, otherwise relocate the level. Each of
            // these then retries one level deeper.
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
            // This keeps the low 14 bits under 0x8000. For example, 0x1A345 becomes 0xA345.
            setEntityDataAddress(0x8000 | (newEntityScreenAddressesPtr & 0x3FFF));
            RomManager.StaticAccess.fill(oldEntityScreenAddressesPtr, oldEntityScreenAddressesPtr + usedEntityScreens * 2, 255);
        } else {
            newEntityScreenAddressesPtr = oldEntityScreenAddressesPtr;
        }
        
        
        // Bonus pointers are shifted up by (requiredAmount - usedEntityScreens) slots, copying
        // from the last one down so that overlapping slots are read before they are overwritten.
        for (int i = newEntityScreensCount - 1; i >= 0; i--) {
            RomManager.StaticAccess.writeWord(newEntityScreenAddressesPtr + (offset + i + (requiredAmount - usedEntityScreens)) * 2, RomManager.StaticAccess.readWord(newEntityScreenAddressesPtr + (offset + i) * 2));
        }
        
        
        return true;
    }
    
    public boolean addScreen(int x, int y) {
        return addScreen(x, y, null, null);
    }
    public boolean addScreen(int x, int y, int[] addresses, int[] data) {
        if (addresses == null) {
            // Without caller data, a 192-entry address array and a one-element data array are
            // passed on.
            addresses = new int[192];
        }
        if (data == null) {
            data = new int[1];
        }

        return addScreen(x, y, addresses, data, 1);
    }
}
