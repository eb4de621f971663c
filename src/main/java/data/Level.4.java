package data;

import changes.Changable;

import editors.KiddEd;
import jalbenix.JalbeNixEditorModel;

import rom.RomManager;

import transactions.TransactionManager;

public class Level implements Changable {

    private int[] entitySources;
    private int[] entityPointers;

    private int entityOctopusTentacle;

    public boolean setLayout(int horizontalScreen, int verticalScreen, int[] layout) {
        // A layout holds at most 192 bytes.
        if (layout.length < 0 || layout.length > 192) {
            throw new IllegalArgumentException("Illegal layout size: " + layout.length);
        }

        if (isCompressed()) {
            return false;
        }

        // A screen shared by several references is copied first, so the edit changes only this
        // one.
        if (countScreenReferences(getScreenAddress(horizontalScreen, verticalScreen)) > 1) {
            if (!copyScreen(horizontalScreen, verticalScreen)) {
                return false;
            }
        }

        int address = RESOLVE_ADDRESS(getScreenAddress(horizontalScreen, verticalScreen));
        // Only screens starting with 0xfe are written. Others count as done with no change.
        if (RomManager.StaticAccess.readByte(address) != 0xfe) {
            return true;
        }
        address++;

        // -1 records the whole layout; setMetaTile records just the offset.
        TransactionManager.getInstance().addTransactionObject(this, -1);
        for (int index = 0; index < layout.length; index++) {
            int value = layout[index];
            // The byte after the first 126 layout bytes is skipped, so index 0x7e lands at offset
            // 0x7f.
            if (index == 0x7e)
                address++;

            RomManager.StaticAccess.writeByte(address++, value);
        }

        applyRespawnHacks();
        applyFallIntoWaterHack();
        return true;
    }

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
        // Same skip as in setLayout: offsets from 0x7e on move one byte further.
        if (offset >= 0x7e) {
            address++;
        }

        // The transaction and write happen only on a change, but the hacks always run.
        if (RomManager.StaticAccess.readByte(address) != metaTile) {
            TransactionManager.getInstance().addTransactionObject(this, offset);
            RomManager.StaticAccess.writeByte(address, metaTile);
        }

        applyRespawnHacks();
        applyFallIntoWaterHack();
        return true;
    }

    private void updateHiddenTilesStartVerticalScreenNumber(int startVerticalScreenNumber) {
        int horizontalCount = getMaxHorizontalScreenNumber() + 1;
        int verticalCount = getMaxVerticalScreenNumber() + 1;

        if ((getScrollability() & 4) != 0) {
            horizontalCount = getStartHorizontalScreenNumber();
        }
        // Scrollability 1 is a single column of screens. With bit 2 set, the width is the start
        // horizontal screen number.
        if (getScrollability() == 1) {
            horizontalCount = 1;
        }
        // Scrollability 128 visits the valid screens within the box that bounds them.
        if (getScrollability() == 128) {
            int validVertical = 0;
            int validHorizontal = 1;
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
            // With 0x80 the first row is also covered. The column loop then skips index 0 so
            // screen (0, 0) is visited once.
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
            // After the first row, bit 0x40 limits rows to 4 screens and bit 0x20 to 2.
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

    private void updateHiddenTilesStartVerticalScreenNumber(int horizontalScreen, int verticalScreen, int startVerticalScreenNumber) {
        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);

        if (hiddenTilesAddress < 0) {
            return;
        }

        int hiddenTileCount = RomManager.StaticAccess.readByte(hiddenTilesAddress);
        for (int index = 0; index < hiddenTileCount; index++) {
            // Reverses the stored encoding: (word - 0xc800) / 4 is the cell index and / 32 its
            // row. 0xcd94 gives 357, which is row 11.
            int tilePosition = (RomManager.StaticAccess.readWord(hiddenTilesAddress + 1 + (3 * index)) - 0xc800) / 4;
            int tileRow = tilePosition / 32;

            int newRow;
            // With scrollability 129, screens right of column 0 use the last vertical screen as
            // their row base. Others count from their own vertical screen. A negative row wraps
            // once by adding 14.
            if ((getScrollability() == 129) && horizontalScreen > 0) {
                newRow = tileRow + ((getMaxVerticalScreenNumber() - startVerticalScreenNumber + 1) * 2);
            }
            else {
                newRow = tileRow + ((verticalScreen - startVerticalScreenNumber) * 2);
            }
            if (newRow < 0) {
                newRow += 14;
            }

            setHiddenTilePosition(horizontalScreen, verticalScreen, index, tilePosition % 16, newRow);
        }
    }

    /**
     * Walks this screen's records while the header byte has bit 7 set. A bit outside 0x8f ends the
     * walk with -1. Bit 0 or 2 means 4 data bytes and bit 1 means one data byte. Anything else is
     * the hidden tile block, returned as the address of its count byte.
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

    public boolean canAddHiddenTile(int horizontalScreen, int verticalScreen) {
        // Screens without bit 7 in their screen number take no hidden tiles.
        if ((calcScreenNumber(horizontalScreen, verticalScreen) & 0x80) == 0) {
            return false;
        }

        int hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);
        // A block holds at most 31 tiles.
        if (hiddenTilesAddress >= 0 && (RomManager.StaticAccess.readByte(hiddenTilesAddress) + 1) > 31) {
            return false;
        }

        return true;
    }

    public int addHiddenTile(int horizontalScreen, int verticalScreen, int column, int row, int data) {
        return addHiddenTile(horizontalScreen, verticalScreen, column, row, data, 1);
    }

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

        // The record needs 3 free bytes (6 for a new block), and 0xff marks a free byte. The first
        // byte that is not free sends the record to a free block in the same 0x4000 bank.
        for (int index = 0; index < entryLength; index++) {
            if (RomManager.StaticAccess.readByte(endAddress + index) == 0xff)
                continue;

            int freeBlock = KiddEd.findFreeBlock(entitySize + entryLength, screenAddress / 0x4000);
            if (freeBlock < 0) {
                // Makes room by relocation and retries. Attempt counts from 1 and stops at 4, so
                // at most three retries.
                if (relocateEntityData() || (isEntitiesLevelBank() || JalbeNixEditorModel.moveEntityData()) && relocate()) {
                    return addHiddenTile(horizontalScreen, verticalScreen, column, row, data, attempt + 1);
                }

                return -1;
            }

            // Old bytes are blanked only when this screen is the single user. Data shared with
            // other screens stays in place.
            if (countEntityScreenReferences(screenAddress) == 1) {
                moved = true;
            }

            endAddress = freeBlock + entitySize;
            screenAddress = freeBlock;
            break;
        }

        // If the bytes are still not free after relocation, the count is returned without any
        // write.
        if (RomManager.StaticAccess.readByte(endAddress) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 1) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 2) != 0xff
                || !hasHiddenTiles && (RomManager.StaticAccess.readByte(endAddress + 3) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 4) != 0xff
                || RomManager.StaticAccess.readByte(endAddress + 5) != 0xff)) {
            return hiddenTileCount;
        }

        TransactionManager.getInstance().addTransactionObject(this, hiddenTileCount);

        // Copy comes before the pointer update and the insert, which both work on the new
        // location.
        if (screenAddress != originalAddress) {
            RomManager.StaticAccess.copyBytes(originalAddress, screenAddress, entitySize);
            if (moved) {
                RomManager.StaticAccess.fill(originalAddress, originalAddress + entitySize, 0xff);
            }
        }
        int pointerAddress = resolveEntityScreenAddressPointer(horizontalScreen, verticalScreen);
        RomManager.StaticAccess.writeByte(pointerAddress, screenAddress & 0xff);
        // Pointer keeps only the offset inside the 0x4000 bank, with bit 15 set. Address 0x1a345
        // becomes 0x45 and then 0x80 | 0x23 = 0xa3.
        RomManager.StaticAccess.writeByte(pointerAddress + 1, 0x80 | ((screenAddress >> 8) & 0x3f));

        int cursor;
        if (!hasHiddenTiles) {
            // A new block goes in front of the existing records, so they shift right by 6. The 6
            // bytes are header 0x88, length 4, count 1 and the 3-byte entry.
            RomManager.StaticAccess.copyBytes(screenAddress, screenAddress + 6, entitySize);
            cursor = screenAddress;
            RomManager.StaticAccess.writeByte(cursor++, 0x88);
            RomManager.StaticAccess.writeByte(cursor++, 0x04);
            RomManager.StaticAccess.writeByte(cursor++, 0x01);
        }
        else {
            hiddenTilesAddress = findHiddenTiles(horizontalScreen, verticalScreen);
            // The byte before the count is the block length: the count byte plus 3 per entry, so 4
            // for one tile. It grows by 3 and the count by 1. The tail then shifts 3 bytes to open
            // a slot after the last entry.
            RomManager.StaticAccess.addToByte(hiddenTilesAddress - 1, 3);
            RomManager.StaticAccess.incByte(hiddenTilesAddress);
            cursor = hiddenTilesAddress + 1 + 3 * hiddenTileCount;
            RomManager.StaticAccess.copyBytes(cursor, cursor + 3, endAddress - cursor);
        }

        int newRow;
        if ((getScrollability() == 129)) {
            // Rows move by 2 per vertical screen counted from the start screen, wrapping at 14.
            // Java's % keeps the sign, so row 1 on screen 3 with start 1 gives -3, which becomes
            // 11 below.
            newRow = (row - (((horizontalScreen > 0) ? getMaxVerticalScreenNumber() : verticalScreen) - getStartVerticalScreenNumber() + 1) * 2) % 14;
        }
        else {
            newRow = (row - (verticalScreen - getStartVerticalScreenNumber()) * 2) % 14;
        }
        if (newRow < 0) {
            newRow += 14;
        }

        // Stored position is 0xc800 plus 4 per cell and 32 cells per row, written low byte first.
        // Row 11, column 5 gives 0xc800 + 4 * 357 = 0xcd94, stored as 0x94, 0xcd.
        int tileValue = 0xc800 + 4 * (newRow * 32 + column);
        RomManager.StaticAccess.writeByte(cursor++, tileValue & 0xff);
        RomManager.StaticAccess.writeByte(cursor++, (tileValue >> 8));
        RomManager.StaticAccess.writeByte(cursor++, data);

        return hiddenTileCount;
    }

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

        // Steps back from the count to the length byte.
        hiddenTilesAddress--;

        TransactionManager.getInstance().addTransactionObject(this, index);

        if (hiddenTileCount > 1) {
            RomManager.StaticAccess.addToByte(hiddenTilesAddress++, -3);
            RomManager.StaticAccess.decByte(hiddenTilesAddress++);

            int entryAddress = hiddenTilesAddress + (index * 3);
            // Closes the 3-byte gap and pads the freed tail with 0xff so the record keeps its
            // size.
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
                // Two records with (byte & 5) == 1 are allowed. Slot 5 is refused once a record
                // with (byte & 5) == 4 exists.
                if ((entityByte & 5) == 1 && ++topACount > 2) {
                    //max 2 top A entities
                    return false;
                }
                screenAddress += 4;
            } else if ((entityByte & 2) != 0) {
                screenAddress++;
                // Each one-byte record adds 8, so a second one reaches 16 and fails.
                if ((spentSize += 8) >= 10)
                    return false;
            } else {
                // Skips the hidden tile block using its length byte.
                screenAddress += RomManager.StaticAccess.readByte(screenAddress) + 1;
            }
            entityByte = RomManager.StaticAccess.readByte(screenAddress++);
        }

        // The byte that ends the walk counts the trailing 4-byte entries. For slot 6 it adds to
        // the spent size, with a limit below 10.
        if (slot == 6 && spentSize + entityByte >= 10)
            return false;
        return true;
    }

    public int addEntity(int horizontalScreen, int verticalScreen, int slot, int entityType, int entityX, int entityY, int entityData) {
        return addEntity(horizontalScreen, verticalScreen, slot, entityType, entityX, entityY, entityData, 1);
    }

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

        int totalSize = spentSize + entityByte;
        // Type 0x24 counts 7 toward the slot 6 limit.
        if (entityType == 0x24) {
            totalSize += 7;
        }
        if (slot == 6 && totalSize >= 10)
            return -1;

        int entityAddress = address - 1;
        // The trailing list holds entityByte entries of 4 bytes, so the record ends after them.
        int endAddress = address + 4 * entityByte;
        int entitySize = endAddress - screenAddress;

        int originalAddress = screenAddress;

        int freeBlock;

        boolean moved = false;
        if (countEntityScreenReferences(screenAddress) == 1) {
            moved = true;
        }
        // Relocation happens when the record is shared or lacks 5 free bytes after it (4 for slot
        // 6, which appends to the trailing list).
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
            // Moves the count byte address by the same offset as the record.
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
            // Type 0x24 becomes a 2-byte record 0x82 plus data at the front. It returns before the
            // 4-byte write below.
            if (entityType == 0x24) {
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
                // Top B must follow a Top A entry, so one Top A must already exist.
                if (topACount < 1)
                    throw new IllegalArgumentException("Cannot add entity with Top B priority if there is no entity with Top A priority.");

                //need to add after top priority a entity
                int scanPosition = screenAddress;
                int firstByte = RomManager.StaticAccess.readByte(scanPosition++);

                // Stops just after the first record with bit 0 set, the first Top A entry.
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
                // Grows the trailing list count; the entry itself is written at the old end.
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
        // Slot 6 returns 6 plus the size it now uses.
        return 6 + totalSize;
    }

    private int countEntityScreenReferences(int address) {
        int count = 0;
        int screenPointersTalbe[] = getEntityScreenAddresses();
        for (int index = 0; index < screenPointersTalbe.length; index++) {
            if (address == screenPointersTalbe[index]) {
                count++;
            }
        }
        // Every address passed in must appear in the pointer table.
        if (count <= 0) {
            throw new IllegalArgumentException("Invalid screen address!: " + Integer.toHexString(address).toUpperCase());
        }
        return count;
    }

    public boolean isEntityValid(int entity) {
        // 0 is always valid and negatives never are.
        return entity == 0 || (entity >= 0 && entitySources[entity] > 0);
    }

    public int getEntityIndex(int entity) {
        int index = entityPointers[entity & 63] / 32;
        // The 8 indices from entityOctopusTentacle on all map to it. With it at 10, index 14 gives
        // 10.
        if (index < entityOctopusTentacle || index >= entityOctopusTentacle + 8)
            return index;
        return entityOctopusTentacle;
    }

}
