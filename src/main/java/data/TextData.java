/*
 * Reads, renders and rewrites the game messages stored in a ROM image. It does this by running the
 * game's own Z80 text routines in an emulator and recording which ROM byte each screen cell came
 * from. Regular messages are found through a pointer table whose base and bank are stored in ROM,
 * while the three special IDs are located through fixed addresses or through instruction operands
 * captured during emulation. Rendering with getVRAM fills the shared fields vram,
 * characterSources, the scroll state and the captured operand addresses. getText, isCharacter,
 * setCharacter, setText and the naming of each new TextHandle read those fields, so a text must be
 * rendered before these calls. The raw-text methods convert between a backslash command syntax and
 * the ROM byte format, and saving may defragment, shift or relocate the whole text block before
 * registering a transaction.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.KiddEd;
import editors.TextProvider;

import jalbenix.JalbeNixAddresses;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Regular message IDs are below 0x100; the three constants above that range select separate
 * rendering and storage paths in getVRAM, resolvePointer, getSize, getRawText and setRawText.
 */
public class TextData implements Changable {
    private static final int MESSAGE_ID_JANKEN_MATCH_ALEX_NAME = 0x100;
    private static final int MESSAGE_ID_GAME_OVER = 0x101;
    private static final int MESSAGE_ID_ENDING_SEQUENCE = 0x102;
    /**
     * Entry address of the emulated routine for regular messages; only the regular path of getVRAM
     * executes it.
     */
    private final int address;
    /**
     * vram holds the last rendered VDP memory. characterSources has one entry per name-table cell,
     * holding the absolute ROM offset of the byte written there, or 0 for RAM or unwritten cells.
     * Its length tells the kind of screen: 768 for regular texts and the name, 767 for game over,
     * 896 for the ending.
     */
    private int[] vram, characterSources;
    /**
     * Set by the regular rendering path: wasValid when the table pointer lay in 0x8000–0xbfff,
     * wasDuplicate when it equalled the previous valid render's pointer. getTextHandles uses them
     * to stop scanning and to skip IDs that share a text.
     */
    private boolean wasValid, wasDuplicate;
    /**
     * sourceEndingSequenceAddress, sourceBank and sourceBankINT are ROM offsets of instruction
     * operands captured while the ending routine runs. setEndingSequenceAddress patches them, so
     * the ending must have been rendered first; sourceBank is -1 until a match is found.
     */
    private int previousPointer, verticalScroll, maxTextScroll, sourceEndingSequenceAddress, sourceBank, sourceBankINT;
    private int money; // amount of money shown in the ending sequence
    private boolean canScrollDown, showsTopLine;
    private Vector<TextHandle> textHandles;
    /**
     * Live view of the leading run of textHandles whose IDs are below 0x100; it relies on
     * getTextHandles adding every regular handle before the special ones.
     */
    private final List<TextHandle> REGULAR_TEXT_HANDLES = new AbstractList<TextHandle>() {
        private int size = -1;

        @Override
        public TextHandle get(int index) {
            // Bounds are checked against the regular count, so indexes that reach the special
            // handles are rejected even though textHandles holds them.
            if (index >= size()) throw new ArrayIndexOutOfBoundsException(index);
            return textHandles.get(index);
        }

        @Override
        public int size() {
            // The count is computed on first use and then kept, which matches textHandles being
            // built only once.
            if (size < 0) {
                size = 0;
                for (TextHandle th : textHandles) if (th.getMessageID() < MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) size++;
            }
            return size;
        }
    };
    /**
     * Registered listeners, newest first; fireChangeOccurred notifies them in this order.
     */
    private final LinkedList<ChangeListener> listeners = new LinkedList<>();

    public TextData(int address) {
        this.address = address;

    }

    /**
     * Copies only the routine address; all render state is rebuilt on the next getVRAM call.
     */
    protected TextData(TextData t) {
        this(t.address);
    }

    /**
     * A null handle picks the first handle. MaKaiTextHandle sets money to 0 and every other handle
     * sets 10000, which the ending path writes into RAM before running its routine.
     */
    public int[] getVRAM(TextHandle textHandle, int startLineSkip) {
        if (textHandle == null) textHandle = getTextHandles().firstElement();
        if (textHandle instanceof MaKaiTextHandle) money = 0;
        else money = 10000;
        return getVRAM(textHandle.messageID, startLineSkip);
    }

    private int[] getVRAM(final int messageID) {
        return getVRAM(messageID, 0);
    }

    /**
     * Builds a fresh 64 KiB address space from the first three 16 KiB ROM banks, patches a few
     * bytes and runs the relevant game routine on a Z80 with an attached VDP, then returns the
     * VDP's VRAM. Listeners load banks on writes to 0xffff and 0xfffe, forward ports to the VDP
     * and record the ROM origin of each name-table write in characterSources.
     */
    private int[] getVRAM(final int messageID, final int startLineSkip) {

        final int[] memory = new int[0x10000];
        RomManager.StaticAccess.copyFromROM(0, memory, 0, 3 * 0x4000);
        // The character listener masks this byte with 0x3f, so 0x82 means bank 2, matching the
        // bank already copied into 0x8000–0xbfff.
        memory[0xffff] = 0x82;
        // Only the low byte of the ID fits in this cell, so 0x100–0x102 become 0–2 here; those IDs
        // take their own branches below.
        memory[0xc011] = messageID & 0xff;
        // 0xc9 (Z80 RET) at these entry points makes calls to them return immediately.
        memory[0x0311] = 0xc9;
        memory[0x7e3f] = 0xc9;
        final Z80 z80 = Z80Factory.create(memory);
        final TMS9918A vdp = new TMS9918A(262);
        final int[] vram = vdp.getVRAM();
        // Reset on every run, so a failed regular render reports invalid and the first captured
        // bank operand lands in sourceBank.
        wasValid = false;
        sourceBank = -1;

        z80.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int address, int data, int cycles) {
                if (address == 0xffff) { // bank 2
                    RomManager.StaticAccess.loadBank2(memory, data);
                    // The bank write is taken to come from a three-byte store with opcode 0x32. If
                    // the two bytes before it are 0x3e followed by the current A, the address of
                    // that immediate operand is kept so the ending's bank can later be rewritten
                    // in ROM. The first match goes to sourceBank and any later one to
                    // sourceBankINT.
                    int potentialBankChange = z80.getPC() - 3;
                    if (RomManager.StaticAccess.readByte(potentialBankChange) == 0x32) {
                        potentialBankChange -= 2;
                        if (RomManager.StaticAccess.readByte(potentialBankChange) == 0x3e && RomManager.StaticAccess.readByte(potentialBankChange + 1) == z80.getA()) {
                            if (sourceBank < 0) sourceBank = potentialBankChange + 1;
                            else sourceBankINT = potentialBankChange + 1;
                        }
                    }
                } else if (address == 0xfffe) { // bank 1
                    RomManager.StaticAccess.loadBank1(memory, data);
                } else if ((address >> 6) == 2) { // vdp
                    if (data < 0) z80.setInput(vdp.readByte(address & 1, cycles));
                    else vdp.processInput(address & 1, data, cycles);
                }
            }
        });
        OutputListener characterListener = new OutputListener() {
            @Override
            public void outputAvailable(int address, int data, int cycles) {
                // Even 14-bit addresses from 0x3800 upward are treated as name-table writes of two
                // bytes per cell, so the cell index is half the offset; for example, 0x3846 gives
                // cell 0x23.
                if (address == 0x03 &&
                        (data & 0x3fff) >= 0x3800 &&
                        (data & 1) == 0) { // write to the name table

                    int index = ((data & 0x3fff) - 0x3800) / 2;
                    if (index < characterSources.length) {
                        // HL is taken as the source of the written byte. In 0x8000–0xbfff it is
                        // mapped through the current bank byte: bank byte 0x85 with HL 0xa010
                        // gives 5*0x4000 + 0x2010 = 0x16010. Below 0x8000 it is used as is, and
                        // RAM addresses record 0.
                        if (z80.getHL() >= 0x8000 && z80.getHL() < 0xc000) {
                            characterSources[index] = (memory[0xffff] & 0x3f) * 0x4000 + (z80.getHL() & 0x3fff);
                        } else if (z80.getHL() < 0x8000)
                            characterSources[index] = z80.getHL();
                        else characterSources[index] = 0x0000;
                    }
                }
            }
        };

        verticalScroll = 0;
        maxTextScroll = 0;
        canScrollDown = false;
        // Only a render from the top line may rename handles, since names are built from the first
        // visible characters.
        this.showsTopLine = startLineSkip == 0;
        if (messageID == MESSAGE_ID_ENDING_SEQUENCE) { // "Ending sequence"

            // IX, the byte at IX|0x1a and 0xd800 are preset before running 0x1735. resolvePointer
            // uses the same presets, so both reach the same ending pointer for the same money.
            z80.setIX(0xc6c0);
            memory[z80.getIX() | 0x001a] = 2;
            memory[0xd800] = 1;
            memory[0x09d9] = 0xc9; // prevent clearing VRAM
            memory[JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES] = 0xc9;
            memory[0x9df3] = 0xc9;

            // Money is stored as three packed-BCD bytes of two digits each, lowest first, with the
            // last decimal digit dropped. For 10000: money/10 = 1000 gives 0x00, money/1000 = 10
            // gives 0x10, and money/100000 = 0 gives 0x00.
            memory[0xc030] = (((money / 10) % 100) / 10 << 4) + (((money / 10) % 100) % 10);
            memory[0xc031] = (((money / 1000) % 100) / 10 << 4) + (((money / 1000) % 100) % 10);
            memory[0xc032] = (((money / 100000) % 100) / 10 << 4) + (((money / 100000) % 100) % 10);
            OutputListener endingSequenceListener = new OutputListener() {
                @Override
                public void outputAvailable(int address, int data, int cycles) {
                    // If the instruction ending at PC is a 0x22 store of HL into 0xc094, the code
                    // looks for the word operand of a 0x21 load of the same HL value. It checks
                    // right before the store and, failing that, five bytes further back, and keeps
                    // the operand's address for setEndingSequenceAddress.
                    if (address == 0xc094) { // write to the ending sequence pointer
                        int potentialAddressOfEndingSequence = z80.getPC() - 3;
                        if (RomManager.StaticAccess.readByte(potentialAddressOfEndingSequence) == 0x22) { // ld (...), hl
                            potentialAddressOfEndingSequence -= 3;
                            if (RomManager.StaticAccess.readByte(potentialAddressOfEndingSequence) == 0x21 && RomManager.StaticAccess.readWord(potentialAddressOfEndingSequence + 1) == z80.getHL())
                                sourceEndingSequenceAddress = potentialAddressOfEndingSequence + 1;
                            else {
                                potentialAddressOfEndingSequence -= 5;
                                if (RomManager.StaticAccess.readByte(potentialAddressOfEndingSequence) == 0x21 && RomManager.StaticAccess.readWord(potentialAddressOfEndingSequence + 1) == z80.getHL())
                                    sourceEndingSequenceAddress = potentialAddressOfEndingSequence + 1;
                            }
                        }
                    }
                }
            };

            z80.addOutputListener(endingSequenceListener);
            // The listener is attached only around this setup call, so writes made while lines are
            // drawn later are not examined.
            z80.execute(0x1735);
            z80.removeOutputListener(endingSequenceListener);

            // The ending uses a 28-row by 32-column circular buffer (896 cells), which is rotated
            // by the scroll afterwards.
            characterSources = new int[28 * 32];
            canScrollDown = true;
            maxTextScroll = Math.max(0, countEndingSequenceLines() - 24); // max text scroll: countEndingSequenceLines() - 24

            // Each call to 0x16a6 writes one line, at most 912 calls plus 36 more for each skipped
            // line. The character listener is attached only after the skipped lines, so cells
            // reused by scrolling keep the sources of the lines written last.
            for (int i = 0; i < 912 + startLineSkip * 36; i++) {
                if (i == startLineSkip * 36)
                    vdp.addOutputListener(characterListener);
                z80.execute(0x16a6); // write line
                // A zero high byte at 0xc095 stops drawing and marks that no further scrolling is
                // possible.
                if (memory[0xc095] == 0x00) {
                    canScrollDown = false;
                    break;
                }
            }
            verticalScroll = vdp.getVerticalScroll();
            // Rotates the buffer so row 0 is the top visible row: with verticalScroll 16, output
            // row r comes from buffer row (r + 2) % 28.
            int[] cs = new int[characterSources.length];
            for (int i = 0; i < cs.length; i++) {
                cs[i] = characterSources[(i / 32 + verticalScroll / 8) % 28 * 32 + i % 32];
            }
            characterSources = cs;

            this.vram = vram;
            return vram;
        } else vdp.addOutputListener(characterListener);

        if (messageID == MESSAGE_ID_GAME_OVER) { // "Game over".

            memory[0x02f6] = 0xc9;// prevent wait
            memory[0x0311] = 0xc9;// skip key input
            // patch out parts of the game over routine
            memory[0x6dce] = 0x00;
            memory[0x6dcf] = 0x00;
            memory[0x6dd0] = 0x00;
            memory[0x6e1d] = 0x00;
            memory[0x6e1e] = 0x00;
            memory[0x6e1f] = 0x00;
            memory[0x6e25] = 0xc3; // jp
            memory[0x6e34] = 0x00;
            memory[0x6e35] = 0x00;
            memory[0x6e36] = 0x00;
            memory[0x6e3e] = 0xc3; // jp

            // The RAM bytes that hold the BCD money for the ending are given the fixed values 1, 3
            // and 5 for this screen.
            memory[0xc030] = 1;
            memory[0xc031] = 3;
            memory[0xc032] = 5;
            // 767 entries, one short of 32*24, so the extra space checks in isCharacter, which run
            // only for exactly 768 entries, do not apply here.
            characterSources = new int[767];

            z80.execute(0x6dc9);
            this.vram = vram;
            return vram;
        }
        if (messageID == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) { // Alex's name in "Rock-paper-scissors"
            characterSources = new int[512 + 256];
            // The name is drawn by calling 0x0030 with BC, DE and HL preset; HL equals the fixed
            // pointer that getPointer returns for this ID.
            z80.setBC(0x0800);
            z80.setDE(0x7908);
            z80.setHL(0x76A3);
            z80.execute(0x0030); // set address && write text

            this.vram = vram;
            return vram;
        }
        // Regular messages run the routine at address, and the result is only accepted when the
        // table pointer lies in the bank-2 window.
        z80.execute(address);
        int pointer = getPointer(messageID);
        if (pointer >= 0x8000 && pointer < 0xc000) {
            // The little-endian word at 0xc038 is compared with the previous valid render's word.
            // previousPointer persists between calls, so duplicate detection depends on IDs being
            // rendered in ascending order, as getTextHandles does.
            wasDuplicate = ((memory[0xc039] << 8) | memory[0xc038]) == previousPointer;
            previousPointer = (memory[0xc039] << 8) | memory[0xc038];
            characterSources = new int[512 + 256];

            // Lines are drawn with 0x7f29 and 0x7dd4 until the top three bits of the byte at
            // 0xc07e are all clear.
            while ((memory[0xc07e] & 0xe0) != 0) {
                z80.execute(0x7f29); // write line
                z80.execute(0x7dd4);
            }
            wasValid = true;
            this.vram = vram;
            return vram;
        }
        // For an invalid ID, the earlier VRAM is returned and characterSources is left as it was,
        // with wasValid false.
        return this.vram;
    }

    /**
     * The table base is a 16-bit CPU address stored at 0x7efa, resolved with the bank byte at
     * 0x7ef2; setAddressOfPointers and setBank write the same two places.
     */
    private static int getAddressOfPointers() {
        return RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(0x7efa), getBank());
    }

    private static void setAddressOfPointers(int address) {
        RomManager.StaticAccess.writeWord(0x7efa, address);
    }

    protected int resolvePointer(TextHandle textHandle) {
        return resolvePointer(textHandle.getMessageID());
    }

    /**
     * For the ending, runs the setup routine 0x1735 without a VDP and resolves the pointer it
     * leaves in 0xc094–0xc095 with the bank byte at 0xffff. It uses the current money field, so
     * the result can differ between the two endings. Other IDs combine getPointer with
     * getBank(messageID).
     */
    private int resolvePointer(int messageID) {
        if (messageID == MESSAGE_ID_ENDING_SEQUENCE) {
            final int[] memory = new int[0x10000];
            RomManager.StaticAccess.copyFromROM(0, memory, 0, 3 * 0x4000);
            memory[0xffff] = 0x82;
            memory[0xc011] = messageID & 0xff;
            memory[0x0311] = 0xc9;
            final Z80 z80 = Z80Factory.create(memory);
            z80.addOutputListener(new OutputListener() {
                @Override
                public void outputAvailable(int address, int data, int cycles) {
                    if (address == 0xffff) { // bank 2
                        RomManager.StaticAccess.loadBank2(memory, data);
                    } else if (address == 0xfffe) { // bank 1
                        RomManager.StaticAccess.loadBank1(memory, data);
                    }
                }
            });
            z80.setIX(0xc6c0);
            memory[z80.getIX() | 0x001a] = 2;
            memory[0xd800] = 1;
            memory[0x013f] = 0xc9;
            memory[0x02f6] = 0xc9;// prevent wait
            memory[0x09d9] = 0xc9; // prevent clearing VRAM
            memory[JalbeNixAddresses.ADDRESS_UPDATE_ENTITIES] = 0xc9;
            memory[0x9df3] = 0xc9;
            memory[0xc023] = 0x11;
            memory[0xc030] = (((money / 10) % 100) / 10 << 4) + (((money / 10) % 100) % 10);
            memory[0xc031] = (((money / 1000) % 100) / 10 << 4) + (((money / 1000) % 100) % 10);
            memory[0xc032] = (((money / 100000) % 100) / 10 << 4) + (((money / 100000) % 100) % 10);

            z80.execute(0x1735);
            return RomManager.RESOLVE_ADDRESS((memory[0xc095] << 8) | memory[0xc094], memory[0xffff]);
        } else
            return RomManager.RESOLVE_ADDRESS(getPointer(messageID), getBank(messageID));
    }

    /**
     * The entry for ID n is the word at base + 2n, so ID 1 sits at base + 2. The two fixed special
     * pointers are below 0x8000 and are paired with bank 0 by getBank(messageID).
     */
    private static int getPointer(int messageID) {
        if (messageID == MESSAGE_ID_ENDING_SEQUENCE)
            throw new IllegalArgumentException("getPointer is not supported for the ending sequence text. Use resolvePointer instead.");
        if (messageID == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) return 0x76A3;
        if (messageID == MESSAGE_ID_GAME_OVER) return 0x6e8b;
        return RomManager.StaticAccess.readWord(getAddressOfPointers() + messageID * 2);
    }

    /**
     * Rewrites the entry for this ID and every following entry that held the same old value, so
     * IDs skipped as duplicates keep pointing at the same text after a move.
     */
    private static void setPointer(TextHandle textHandle, int address) {
        int index = getAddressOfPointers() + textHandle.getMessageID() * 2;
        int pointer = RomManager.StaticAccess.readWord(index);
        while (RomManager.StaticAccess.readWord(index) == pointer) {
            RomManager.StaticAccess.writeWord(index, address);
            index += 2;
        }
    }

    /**
     * Resolves the ending through emulation on each call and divides the absolute offset by 16
     * KiB.
     */
    public int getEndingSequenceBank() {
        return resolvePointer(MESSAGE_ID_ENDING_SEQUENCE) / 0x4000;
    }

    /**
     * Only the low six bits hold the bank; setBank sets bit 7 when writing.
     */
    public static int getBank() {
        return RomManager.StaticAccess.readByte(0x7ef2) & 0x0000003f;
    }

    private int getBank(int messageID) {
        if (messageID == MESSAGE_ID_ENDING_SEQUENCE) return getEndingSequenceBank();
        if (messageID >= MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) return 0;
        return getBank();
    }

    private static void setBank(int bank) {
        RomManager.StaticAccess.writeByte(0x7ef2, 0x80 | bank);
    }

    /**
     * The room available to a text is the distance to the nearest text that starts after it, or
     * 0x4000 if none does. For the text with the highest address, the room is its own size plus
     * the 0xff bytes after it, stopping at the bank's last byte. A slot that would cross a 16 KiB
     * boundary yields 0.
     */
    private int getMaxSize(TextHandle textHandle) {
        if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE) return getMaxSizeEndingSequence();
        int pointer = resolvePointer(textHandle);
        int size = 0x4000;
        boolean isLastText = true;
        for (TextHandle th : getRegularTextHandles()) {
            int distance = resolvePointer(th) - pointer;
            if (pointer < resolvePointer(th)) isLastText = false;
            if (distance > 0
                    && distance < size)
                size = distance;
        }
        if (isLastText) {
            int index = pointer + getSize(textHandle);
            // Java binds + before &, so this is ((index + 1) & 0x3fff). The test fails at a bank's
            // last byte: index 0x7fff gives 0 > 0x3fff, so the scan never leaves the bank.
            while (RomManager.StaticAccess.readByte(index) == 0xff && (index + 1 & 0x3fff) > (index & 0x3fff))
                index++;
            size = index - pointer;
        }
        // For example, pointer 0x7f00 with size 0x200 ends at 0x80ff, whose offset 0xff is below
        // 0x3f00, so 0 is returned.
        if ((pointer + size - 1 & 0x3fff) < (pointer & 0x3fff))
            return 0;
        return size;
    }

    /**
     * The ending's room is its own size including the 0xff end marker, plus any further 0xff
     * padding up to the bank end.
     */
    private int getMaxSizeEndingSequence() {
        int size = getAddressOfEndingSequence();
        int index = size + getSizeEndingSequence(size);
        while (RomManager.StaticAccess.readByte(index) == 0xff && (index + 1 & 0x3fff) > (index & 0x3fff)) index++;
        size = index - size;
        return size;
    }

    /**
     * The table covers IDs 1 up to the largest regular ID, two bytes each, whether or not the IDs
     * in between have handles.
     */
    private int calcPointersSize() {
        int maxID = 0;
        for (TextHandle th : getRegularTextHandles()) if (th.getMessageID() > maxID) maxID = th.getMessageID();
        return maxID * 2;
    }

    /**
     * Bytes needed for all regular texts plus their pointer table; relocate reserves 2 more bytes
     * in front of the table.
     */
    private int getSize() {
        int size = 0; // messages
        for (TextHandle th : getRegularTextHandles()) size += getSize(th);
        size += calcPointersSize();
        return size;
    }

    /**
     * Each run is a count byte (bit 7 set for a run of spaces), then a byte whose top three bits
     * give the direction, then either one space byte or count character bytes. A direction of 0
     * ends the text, and the size includes that two-byte end run.
     */
    protected int getSize(TextHandle textHandle) {
        if (textHandle.getMessageID() == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) return 8; // Alex's name in "Rock-paper-scissors"
        if (textHandle.getMessageID() == MESSAGE_ID_GAME_OVER)
            return 35; // "Game over".
        int pointer = resolvePointer(textHandle);
        if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE) return getSizeEndingSequence(pointer);
        int size = 0;
        int bank = pointer / 0x4000;
        int index = pointer;
        while (index / 0x4000 == bank) {
            int x = RomManager.StaticAccess.readByte(index++);
            int count = x & 0x7f;    // length
            int dir = RomManager.StaticAccess.readByte(index++) >> 5;    // direction
            if (dir == 0) break;
            if ((x & 0x80) != 0) {
                index++;  // space count
            } else
                index += count;
        }
        // y is the direction byte of the ending run; values 0x01–0x1f also stop the loop, but only
        // an exact 0 gives a size, otherwise 0 is returned.
        int y = RomManager.StaticAccess.readByte(index - 1);
        if (y != 0) return 0;
        size = index - pointer;
        return size;
    }

    /**
     * In the ending format, 0xff ends the text and 0x00 or 0xfe is a one-byte line break. Any
     * other value is a character count, followed by an indentation byte and that many characters.
     * The size includes the 0xff, so bytes 02 04 xx xx FE FF give 6.
     */
    private static int getSizeEndingSequence(int index) {
        int s = index;
        int bank = index / 0x4000;
        while (true) {
            if (index / 0x4000 != bank) throw new IllegalStateException("Could not find end of ending sequence.");
            int x = RomManager.StaticAccess.readByte(index++);
            switch (x) {
                case 0xff:
                    return index - s;
                case 0x00:
                case 0xfe:
                    break;
                default:
                    index++; // indentation
                    index += x; // characters
            }
        }
    }

    /**
     * Converts a regular message to editable text. A space run becomes a backslash, a direction
     * letter and its count, such as "\d3". A character run made only of 0xb0 bytes that does not
     * go right is written the same way. Other runs are decoded as byte - 0xb0 + ' ', so 0xd1
     * becomes 'A'. Special IDs other than the ending return null.
     */
    public String getRawText(TextHandle textHandle) {
        if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE) return getRawTextEndingSequence();
        if (textHandle.getMessageID() >= MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) return null;
        int pointer = resolvePointer(textHandle);
        int bank = pointer / 0x4000;
        StringBuilder text = new StringBuilder();
        int index = pointer;
        boolean direction = false;
        while (index / 0x4000 == bank) { // direction = true: horizontal, direction = false: vertical
            int x = RomManager.StaticAccess.readByte(index++);
            int count = x & 0x7f;    // length
            int dir = RomManager.StaticAccess.readByte(index++) >> 5;    // direction
            if (dir == 0) break;
                /*
                1 - right
                2, 3 - left
                4, 5 - down
                6, 7 - up
                 */
            if ((x & 0x80) != 0) {
                text.append('\\');
                switch (dir) {
                    case 1:
                        text.append('r');
                        break;
                    case 2:
                    case 3:
                        text.append('l');
                        break;
                    case 4:
                    case 5:
                        text.append('d');
                        break;
                    case 6:
                    case 7:
                        text.append('u');
                        break;
                }
                index++;  // space count
                text.append(count);
                direction = false;
            } else if (dir != 1 && isSpacesOnly(index, count)) {
                text.append('\\');
                switch (dir) {
                    case 1:
                        text.append('r');
                        break;
                    case 2:
                    case 3:
                        text.append('l');
                        break;
                    case 4:
                    case 5:
                        text.append('d');
                        break;
                    case 6:
                    case 7:
                        text.append('u');
                        break;
                }
                while (RomManager.StaticAccess.readByte(index) == 0xb0) index++; // skip space
                text.append(count);
                direction = false;
            } else {
                for (int i = 0; i < count; i++) {
                    int letter = RomManager.StaticAccess.readByte(index++);
                    if (letter < 0xb0)
                        throw new IllegalArgumentException("Illegal value encountered: " + Integer.toHexString(letter));
                    text.append((char) (letter - 0xb0 + ' '));
                }
            }
            // A newline follows each command and each character run, except a run that directly
            // follows a right or left space run; direction carries that state from the previous
            // run.
            if (!direction) text.append('\n');
            direction = (x & 0x80) != 0 && dir <= 3;
        }
        return text.toString();
    }

    /**
     * Each line-break byte becomes '\n', and an indentation byte b becomes b/2 - 1 leading spaces
     * (8 gives 3). Characters whose decoded value falls outside 0–0xff are dropped.
     */
    private String getRawTextEndingSequence() {
        int index = getAddressOfEndingSequence();
        int bank = index / 0x4000;
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            if (index / 0x4000 != bank) throw new IllegalStateException("Could not find end of ending sequence.");
            int count = RomManager.StaticAccess.readByte(index++);
            switch (count) {
                case 0xff:
                    return stringBuilder.toString();
                case 0x00:
                case 0xfe:
                    stringBuilder.append('\n');
                    break;
                default:
                    int indentation = RomManager.StaticAccess.readByte(index++) / 2 - 1;
                    for (int x = 0; x < indentation; x++)
                        stringBuilder.append(' ');
                    for (int x = 0; x < count; x++) {
                        int letter = RomManager.StaticAccess.readByte(index++) - 0xb0 + ' ';
                        if (letter >= 0 && letter < 0x100)
                            stringBuilder.append((char) letter);
                    }
            }
        }
    }

    private static boolean isSpacesOnly(int index, int count) {
        while (count-- > 0) {
            if (RomManager.StaticAccess.readByte(index++) != 0xb0) return false;
        }
        return true;
    }

    /**
     * Encodes raw text into runs, compares the result with ROM and writes it back only when it
     * differs, making room if it grew. Plain characters collect until a backslash or the end of
     * input. Each command is written as 0x80|count, dir << 5 and one space byte. Newlines are
     * ignored and characters below ' ' are dropped.
     */
    public void setRawText(TextHandle textHandle, String rawText) {
        if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE) {
            setRawTextEndingSequence(rawText);
            return;
        }
        if (textHandle.getMessageID() >= MESSAGE_ID_JANKEN_MATCH_ALEX_NAME)
            throw new IllegalArgumentException("Cannot set raw text of this message.");
        ArrayList<Integer> result = new ArrayList<>();
        int index = 0;
        String currentMessage = "";
        boolean direction = false;
        while (index < rawText.length()) {
            char character = rawText.charAt(index++);
            switch (character) {
                case '\\': // command
                    // After a right or left command, the first following character is emitted
                    // alone as a one-character run with direction byte 128 (direction 4). The rest
                    // follows as a normal run with direction byte 32 (direction 1).
                    if (direction && !currentMessage.isEmpty()) {
                        result.add(1);
                        result.add(128);
                        result.add((int) currentMessage.charAt(0) - ' ' + 0xb0);
                        currentMessage = currentMessage.substring(1);
                    }
                    if (!currentMessage.isEmpty()) {
                        result.add(currentMessage.length());
                        result.add(32);
                        for (int i = 0; i < currentMessage.length(); i++)
                            result.add((int) currentMessage.charAt(i) - ' ' + 0xb0);
                        currentMessage = "";
                    }
                    if (index >= rawText.length())
                        throw new IllegalArgumentException("Missing direction at position " + index + ".");
                    character = rawText.charAt(index++);
                    int dir;
                    switch (character) {
                        case 'r':
                            dir = 1; // right
                            break;
                        case 'l':
                            dir = 2; // left
                            break;
                        case 'd':
                            dir = 4; // down
                            break;
                        case 'u':
                            dir = 6; // up
                            break;
                        default:
                            throw new IllegalArgumentException("Illegal direction '" + character + "' at position " + index + ".");
                    }
                    int count = 0;
                    // Up to four digits are read, but any value above 127 is rejected because the
                    // count shares its byte with the space flag; "\r12" gives 0x8c, 0x20, 0xb0. A
                    // missing or zero count is rejected.
                    for (int i = 0; i < 4 && index < rawText.length(); i++) {
                        character = rawText.charAt(index);
                        if (!Character.isDigit(character)) break;
                        index++;
                        count = count * 10;
                        count += character - '0';
                        if (count > 127)
                            throw new IllegalArgumentException("Illegal count '" + character + "' at position " + index + ".");
                    }
                    if (count == 0) throw new IllegalArgumentException("Illegal count at position " + index + ".");
                    result.add(0x80 | count);
                    result.add(dir << 5);
                    result.add(0xb0); // space
                    direction = dir <= 3;
                    break;
                case '\n':
                    break;
                default:
                    if (character >= ' ')
                        currentMessage += character;
            }
        }
        if (direction && !currentMessage.isEmpty()) {
            result.add(1);
            result.add(128);
            result.add((int) currentMessage.charAt(0) - ' ' + 0xb0);
            currentMessage = currentMessage.substring(1);
        }
        if (!currentMessage.isEmpty()) {
            result.add(currentMessage.length());
            result.add(32);
            for (int i = 0; i < currentMessage.length(); i++)
                result.add((int) currentMessage.charAt(i) - ' ' + 0xb0);
            currentMessage = "";
        }
        // The two zero bytes form the end run that getSize looks for.
        result.add(0);
        result.add(0); // end marker + dummy
        // check if saving is necessary
        int index2 = resolvePointer(textHandle);
        boolean save = false;
        for (Integer i : result) {
            if (i != RomManager.StaticAccess.readByte(index2++)) {
                save = true;
                break;
            }
        }
        if (!save) return;
        // save
        if (result.size() > getMaxSize(textHandle)) {
            defrag();
            TreeSet<TextHandle> order = new TreeSet<>(new Comparator<TextHandle>() {
                @Override
                public int compare(TextHandle o1, TextHandle o2) {
                    return resolvePointer(o1) - resolvePointer(o2);
                }
            });
            order.addAll(getRegularTextHandles());
            TextHandle last = order.last();
            int diff = result.size() - getMaxSize(textHandle);
            int i = resolvePointer(last) + getSize(last);
            for (int x = 0; x < diff; x++) {
                if ((i & 0x3fff) < (i - 1 & 0x3fff) || RomManager.StaticAccess.readByte(i++) != 0xff) {
                    relocate(diff); // if there's not enough space at the end of the bank, relocate all
                    break;
                }
            }

            // The check is repeated because relocate may have moved every text, including last.
            i = resolvePointer(last) + getSize(last);
            for (int x = 0; x < diff; x++) {
                if ((i & 0x3fff) < (i - 1 & 0x3fff) || RomManager.StaticAccess.readByte(i++) != 0xff) {
                    throw new IllegalStateException("Not enough space.");
                } // abort
            }
            order.clear();
            order.addAll(getRegularTextHandles());
            index = resolvePointer(textHandle);
            for (TextHandle th : order.descendingSet()) {
                int p = resolvePointer(th);
                if (p <= index) break;
                moveText(th, p + diff);
            }
        }
        // The old bytes are set to 0xff before writing, so a shorter text leaves padding rather
        // than stale bytes; defrag then closes any gap.
        RomManager.StaticAccess.fill(index2 = resolvePointer(textHandle), index2 + getSize(textHandle), 0xff);
        index = resolvePointer(textHandle);
        for (Integer i : result) {
            RomManager.StaticAccess.writeByte(index++, i);
        }
        defrag();

        // Whole-text writes register with index -1; setCharacter and setText pass a cell index
        // instead.
        TransactionManager.getInstance().addTransactionObject(this, -1);
    }

    /**
     * Leading spaces on a line become its indentation, stored as (n+1)*2, and the other characters
     * form the line. Each '\n' writes the line followed by 0xfe, and 0xff ends the text. A line
     * holding only indentation becomes a one-space run indented one less: three spaces give 1, 6,
     * 0xb0, which reads back as two spaces plus the space itself.
     */
    private void setRawTextEndingSequence(String rawText) {
        ArrayList<Integer> result = new ArrayList<>();
        int index = 0;
        int indentation = 0;
        String currentMessage = "";
        boolean lineBreak = true;
        while (index < rawText.length()) {
            char character = rawText.charAt(index++);
            if (character == '\n') {
                if (!currentMessage.isEmpty()) {
                    result.add(currentMessage.length());
                    result.add((indentation + 1) * 2);
                    for (int i = 0; i < currentMessage.length(); i++)
                        result.add((int) currentMessage.charAt(i) - ' ' + 0xb0);
                    currentMessage = "";
                } else if (indentation != 0) {
                    result.add(1);
                    result.add((indentation - 1 + 1) * 2);
                    result.add(0xb0);
                }
                result.add(0xfe);
                lineBreak = true;
                indentation = 0;
            } else {
                // Only spaces right after a line break count as indentation. index is stepped back
                // and consecutive spaces counted, so "  AB" leaves indentation 2 and index at 'A'.
                if (character == ' ' && lineBreak) {
                    index--;
                    do {
                        indentation++;
                    } while (index + indentation < rawText.length() && rawText.charAt(index + indentation) == ' ');
                    index += indentation;
                } else {
                    // The message can always quote 20 characters, since the line already holds at
                    // least 255.
                    if (currentMessage.length() >= 0xff)
                        throw new IllegalArgumentException("The line starting with '" + currentMessage.substring(0, 20) + "' is too long.");
                    currentMessage += character;
                }
                lineBreak = false;
            }
        }
        if (!currentMessage.isEmpty()) {
            result.add(currentMessage.length());
            result.add((indentation + 1) * 2);
            for (int i = 0; i < currentMessage.length(); i++)
                result.add((int) currentMessage.charAt(i) - ' ' + 0xb0);
            currentMessage = "";
        }
        result.add(0xff); // end marker
        // check if saving is necessary
        index = getAddressOfEndingSequence();
        boolean save = false;
        for (Integer i : result) {
            if (i != RomManager.StaticAccess.readByte(index++)) {
                save = true;
                break;
            }
        }
        if (!save) return;
        // save
        int maxSize = getMaxSizeEndingSequence();
        int address = getAddressOfEndingSequence();
        int size = getSizeEndingSequence(address);
        RomManager.StaticAccess.fill(address, address + size, 0xff);
        if (result.size() > maxSize) {
            int addr = KiddEd.findFreeBlock(result.size());
            if (addr < 0) throw new IllegalStateException("Not enough space for ending sequence.");
            address = addr;
            setEndingSequenceAddress(addr);
        }
        index = address;
        for (Integer i : result) {
            RomManager.StaticAccess.writeByte(index++, i);
        }
        TransactionManager.getInstance().addTransactionObject(this, -1);
    }

    /**
     * Writes the new bank, with bit 7 set, into both captured immediate operands, and the bank-2
     * window address into the captured HL load. For example, 0x16010 gives bank byte 0x85 and word
     * 0xa010.
     */
    private void setEndingSequenceAddress(int absoluteAddress) {
        RomManager.StaticAccess.writeByte(sourceBank, 0x80 | absoluteAddress / 0x4000);
        RomManager.StaticAccess.writeByte(sourceBankINT, 0x80 | absoluteAddress / 0x4000);
        RomManager.StaticAccess.writeWord(sourceEndingSequenceAddress, 0x8000 | (absoluteAddress & 0x3fff));
    }

    /**
     * Packs the regular texts contiguously in address order, starting at the lowest one, moving
     * each down to the end of the previous; each size is read before the move.
     */
    private void defrag() {
        // sort all by address
        TreeSet<TextHandle> order = new TreeSet<>(new Comparator<TextHandle>() {
            @Override
            public int compare(TextHandle o1, TextHandle o2) {
                return resolvePointer(o1) - resolvePointer(o2);
            }
        });
        order.addAll(getRegularTextHandles());

        int startAddress = resolvePointer(order.first());
        for (TextHandle th : order) {
            int address = resolvePointer(th);
            int size = getSize(th);
            if (address != startAddress)
                moveText(th, startAddress);
            startAddress += size;
        }
    }

    /**
     * Renders the ending first so the operand addresses are captured. It then copies the ending
     * into a free block, fills the old bytes with 0xff and repoints the code.
     */
    public void relocateEndingSequence() {
        getVRAM(MESSAGE_ID_ENDING_SEQUENCE);
        int address = getAddressOfEndingSequence();
        int size = getSizeEndingSequence(address);
        int newAddress = KiddEd.findFreeBlock(size);
        if (newAddress < 0) throw new IllegalArgumentException("Couldn't find free space.");
        RomManager.StaticAccess.copyBytes(address, newAddress, size);
        RomManager.StaticAccess.fill(address, address + size, 0xff);
        setEndingSequenceAddress(newAddress);
    }

    private int getAddressOfEndingSequence() {
        return resolvePointer(MESSAGE_ID_ENDING_SEQUENCE);
    }

    public int getLastByteOfEndingSequence() {
        int address = getAddressOfEndingSequence();
        return address + getSizeEndingSequence(address) - 1;
    }

    public void relocate() {
        relocate(0);
    }

    /**
     * Moves the pointer table and all regular texts into one free block: 2 reserved bytes, then
     * the table from address + 2, then the texts in handle order. The old table is cleared before
     * the base and bank bytes change, because getAddressOfPointers returns the old table until
     * then.
     */
    private void relocate(int extraBytes) {
        int address = KiddEd.findFreeBlock(2 + getSize() + extraBytes);
        if (address < 0) throw new IllegalArgumentException("Couldn't find free space.");
        int q = address + 2;
        int o = q + calcPointersSize();
        // i starts far above any ID, so the first gap loop writes nothing. After that, each
        // missing ID between two handles gets the previous text's address: handles 3 and 6 make
        // IDs 4 and 5 point to text 3. This relies on regular handles being in ascending ID order.
        int i = 0b00111111111111111111111111111111;
        int l = 0;
        for (TextHandle th : getRegularTextHandles()) {
            int size = getSize(th);
            // moveText finds the bytes through the current table and updates it through
            // setPointer; that old table is cleared afterwards.
            moveText(th, o);
            // unused message IDs in between point to the previous text
            for (i++; i < th.getMessageID(); i++) {
                RomManager.StaticAccess.writeWord(q, 0x8000 | (l & 0x3fff));
                q += 2;
            }
            RomManager.StaticAccess.writeWord(q, 0x8000 | (o & 0x3fff));
            q += 2;
            l = o;
            i = th.getMessageID();
            o += size;
        }

        RomManager.StaticAccess.fill(getAddressOfPointers() + 2, getAddressOfPointers() + 2 + calcPointersSize(), 0xff); // clear previous pointers
        setAddressOfPointers(0x8000 | (address & 0x3fff));
        setBank(address / 0x4000);
    }

    public void printTexts() {
        for (TextHandle th : getTextHandles()) {
            System.out.println("\t" + Integer.toHexString(resolvePointer(th)) + " - " + Integer.toHexString(resolvePointer(th) + getSize(th)));
        }
    }

    /**
     * The whole text is copied into an array before its old range is filled with 0xff, so a
     * destination that overlaps the source still receives the original bytes. setPointer then
     * stores the bank-2 window form of the new address.
     */
    private void moveText(TextHandle textHandle, int address) {
        int size = getSize(textHandle);
        int o = resolvePointer(textHandle);

        int[] messageBytes = RomManager.StaticAccess.readBytes(new int[size], o);
        RomManager.StaticAccess.fill(o, o + size, 0xff);
        RomManager.StaticAccess.writeBytes(messageBytes, address);

        setPointer(textHandle, 0x8000 | (address & 0x3fff));
        TransactionManager.getInstance().addTransactionObject(this, -1);
    }

    public String getText() {
        return getText(characterSources.length);
    }

    /**
     * Appends each character cell in order, putting a newline before a character when
     * non-character cells separated it from earlier text. Once the text reaches limit characters,
     * "..." is added and the walk stops, so the result can exceed limit by three.
     */
    private String getText(int limit) {
        String text = "";
        boolean isAtLineStart = true;
        for (int i = 0; i < characterSources.length; i++) {
            if (isCharacter(i)) {
                if (!isAtLineStart) text += '\n';
                int letter = RomManager.StaticAccess.readByte(characterSources[i]) - 0xb0 + ' ';
                if (letter >= 0 && letter < 0x100)
                    text += (char) letter;
                isAtLineStart = true;
            } else if (!text.isEmpty() && !text.endsWith("\n")) isAtLineStart = false;
            if (text.length() >= limit) {
                text += "...";
                break;
            }
        }
        return text;
    }

    /**
     * Builds the handle list on first use and returns null when no handle has the ID. For 0x102
     * the first match is returned, not the MaKaiTextHandle that shares the ID.
     */
    public TextHandle getTextHandle(int messageID) {
        if (textHandles == null) getTextHandles();
        for (TextHandle th : textHandles) {
            if (th.messageID == messageID) return th;
        }
        return null;
    }

    public List<TextHandle> getRegularTextHandles() {
        if (textHandles == null) getTextHandles();
        return REGULAR_TEXT_HANDLES;
    }

    /**
     * Gets the list of all text handles
     *
     * @return the text handles
     */
    public Vector<TextHandle> getTextHandles() {
        // The list is built once by rendering IDs 1, 2, … until a render is invalid. Each handle
        // is created right after its own render, while characterSources still holds its text,
        // because the TextHandle constructor names itself from it. Changes to a returned Vector
        // don't affect the cached list.
        if (textHandles != null) return new Vector<>(textHandles);
        textHandles = new Vector<>();
        getVRAM(1);
        int i = 2;
        // wasValid and wasDuplicate describe ID i - 1, the one rendered in the previous step.
        while (wasValid) {
            if (!wasDuplicate)
                textHandles.add(new TextHandle(i - 1));
            getVRAM(i);
            i++;
        }
        getVRAM(MESSAGE_ID_JANKEN_MATCH_ALEX_NAME); // Alex name in Janken
        textHandles.add(new TextHandle(MESSAGE_ID_JANKEN_MATCH_ALEX_NAME));
        getVRAM(MESSAGE_ID_GAME_OVER); // Game over
        textHandles.add(new TextHandle(MESSAGE_ID_GAME_OVER));
        // The ending is rendered twice, with money 10000 and then 0, and a second handle is added
        // only if the captured pointer source differs between the runs. The second run's operands
        // stay in the source fields.
        money = 10000;
        getVRAM(MESSAGE_ID_ENDING_SEQUENCE); // Ending sequence
        int companySource = sourceEndingSequenceAddress;
        textHandles.add(new TextHandle(MESSAGE_ID_ENDING_SEQUENCE));
        money = 0;
        getVRAM(MESSAGE_ID_ENDING_SEQUENCE); // Ending sequence for Ma-Kai
        if (sourceEndingSequenceAddress != companySource) {
            textHandles.add(new MaKaiTextHandle());
        }

        return new Vector<>(textHandles);
    }

    public int getVerticalScroll() {
        return verticalScroll;
    }

    public boolean canScrollDown() {
        return canScrollDown;
    }

    public int getMaxTextScroll() {
        return maxTextScroll;
    }

    public boolean supportsControlCodes(TextHandle textHandle) {
        if (textHandle.getMessageID() < MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) return true;
        return false;
    }

    /**
     * Counts one line for every '\n', plus one more when that line held text: "AB\n\nC\n" gives 2
     * + 1 + 2 = 5. getVRAM subtracts the 24 visible rows from this.
     */
    private int countEndingSequenceLines() {
        int count = 0;
        String text = getRawTextEndingSequence();
        boolean isAtLineBreak = true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                if (!isAtLineBreak) count++;
                count++;
                isAtLineBreak = true;
            } else isAtLineBreak = false;
        }
        return count;
    }

    public boolean hasBlackBackground(TextHandle textHandle) {
        if (textHandle.messageID >= 0x0101) return true; // game over + ending sequence
        return false;
    }

    /**
     * A cell counts as a character when its ROM source is positive and differs from all four
     * neighbours, since equal neighbours mean one byte written to several cells. For 768-cell
     * screens, a space is also rejected when a horizontal neighbour has no source, or when the ROM
     * byte before it is below 0xb0, as for the space byte after a run's direction byte.
     */
    public boolean isCharacter(int index) {
        if (index < 0 || index >= characterSources.length) return false;
        if (index + 1 < characterSources.length && characterSources[index] == characterSources[index + 1])
            return false; // another character to the right?
        if (index - 1 >= 0 && characterSources[index] == characterSources[index - 1])
            return false; // another character to the left?
        if (index + 32 < characterSources.length && characterSources[index] == characterSources[index + 32])
            return false; // another character below?
        if (index >= 32 && characterSources[index] == characterSources[index - 32])
            return false; // another character above?
        if (characterSources.length == 32 * 24) {
            if (index - 1 >= 0 && characterSources[index - 1] == 0
                    && RomManager.StaticAccess.readByte(characterSources[index]) - 0xb0 + ' ' == ' ') return false;
            if (index + 1 < characterSources.length && characterSources[index + 1] == 0
                    && RomManager.StaticAccess.readByte(characterSources[index]) - 0xb0 + ' ' == ' ') return false;
            if (RomManager.StaticAccess.readByte(characterSources[index]) - 0xb0 + ' ' == ' '
                    && RomManager.StaticAccess.readByte(characterSources[index] - 1) < 0xb0) return false;
        }
        if (characterSources[index] > 0)
            return true;
        return false;
    }

    /**
     * Writes straight into ROM at the cell's source. The letter is upper-cased and only ' ' to '_'
     * are accepted, so 'a' becomes 0x41 - 0x20 + 0xb0 = 0xd1. The transaction is registered with
     * the cell index before the write.
     */
    public boolean setCharacter(int index, char c) {
        if (!isCharacter(index)) return false;
        c = Character.toUpperCase(c);
        if (c < ' ' || c > '_') return false;
        TransactionManager.getInstance().addTransactionObject(this, index);
        RomManager.StaticAccess.writeByte(characterSources[index], Character.toUpperCase(c) - ' ' + 0xb0);
        return true;
    }

    /**
     * Overwrites consecutive character cells with the encoded text, at most as many as the current
     * text holds. Slots that stayed 0 because the cells ran out are skipped.
     */
    public void setText(String text, int startAt) {
        String newText = "";
        for (char c : text.toCharArray()) {
            c = Character.toUpperCase(c);
            if (c >= ' ' && c <= '_') newText += (char) (c - ' ' + 0xb0);
        }
        text = newText;
        int l = text.length();
        String oldText = getText(l + startAt);
        l = Math.min(l, oldText.length());
        int firstIndex = startAt;
        // The loop runs only while firstIndex is negative, so a negative startAt is replaced by
        // the first character cell and any other value is kept.
        for (int i = 0; i < characterSources.length && firstIndex < 0; i++) {
            if (isCharacter(i)) firstIndex = i;
        }
        int[] charactersToChange = new int[l];
        int cursor = firstIndex;
        for (int i = 0; i < l && cursor < characterSources.length; i++) {
            while (cursor < characterSources.length && !isCharacter(cursor)) cursor++;
            if (cursor < characterSources.length) charactersToChange[i] = characterSources[cursor++];
        }
        TransactionManager.getInstance().addTransactionObject(this, firstIndex);
        for (int i = 0; i < charactersToChange.length; i++) {
            if (charactersToChange[i] > 0) {
                RomManager.StaticAccess.writeByte(charactersToChange[i], text.charAt(i));
            }
        }
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeText");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners)
            listener.changeOccurred(change);
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        if (!listeners.contains(listener))
            listeners.addFirst(listener);
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * An instance of this class represents a single text -- to make it more cool to say, a text handle.
     *
     */
    public class TextHandle {
        /**
         * Several handles can share 0x102, so the ID alone does not identify a handle.
         */
        private final int messageID;
        private String name;

        protected TextHandle(int messageID) {
            this.messageID = messageID;
            updateName();
        }

        public int getMessageID() {
            return messageID;
        }

        /**
         * The text part comes from the last render's first 30 characters, with lines trimmed and
         * joined by spaces, and is only refreshed when that render started at the top line.
         * Regular IDs are then prefixed with two hex digits, so ID 0x1a gives "1A: " plus the
         * text.
         */
        public void updateName() {
            if (showsTopLine) {
                String[] s = getText(30).split("\n");
                name = s[0].trim();
                for (int i = 1; i < s.length; i++)
                    name += " " + s[i].trim();
            }
            if (getMessageID() < MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) name = String.format("%02X: %s", getMessageID(), name);
        }

        public String toString() {
            return name;
        }
    }

    /**
     * The text handle for Ma-kai.
     *
     */
    public class MaKaiTextHandle extends TextHandle {

        /**
         * Shares the normal ending's ID; getVRAM recognises this type and renders it with money 0.
         */
        protected MaKaiTextHandle() {
            super(MESSAGE_ID_ENDING_SEQUENCE);
        }
    }
}
