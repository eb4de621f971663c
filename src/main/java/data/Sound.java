/*
 * Reads, rewrites and relocates the game's sound data in a ROM image held by RomManager. It works
 * in two modes, told apart by isNativeEngine. In the game's own engine, sounds are recovered by
 * running its update routine in a Z80 emulator and recording PSG register writes. In a PSGlib
 * engine patched in from an IPS file, each sound has a small stub reached through a playSound jump
 * table, and that stub points at PSG data elsewhere in the ROM. Jump tables and pointer words are
 * found by scanning engine code in 0x984F..0xB305, and sound indices from 48 up skip three table
 * entries.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.KiddEd;
import editors.TextProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.CRC32;

import mastersystem.OutputListener;
import mastersystem.Z80;

import jalbenix.JalbeNixEditorModel;

import patching.IPS;

import psg.PSGTools;

import rom.RomManager;
import rom.RomManager.StaticAccess;

import transactions.TransactionManager;

import util.io.IOUtilities;

import vgm.VGMInterpreter;

/**
 * Implements Changable so edits can be recorded with TransactionManager and reported to
 * ChangeListeners.
 */
public class Sound implements Changable {
	/**
	 * Entry address of the engine's per-frame update routine; getPSGdata emulates one call of it
	 * per frame.
	 */
	private final int addressUpdateSound;
	/**
	 * Index of the 32-byte channel slot, counted from RAM_BANK_PSG, in which the last emulated
	 * sound started, or -1 until found. isSFX() reads it, so it is only meaningful right after a
	 * native getPSGdata call.
	 */
	private int metaChannel;
	/**
	 * Side output of getPSGdata in native mode: true when emulation stopped with the program
	 * counter at 0xC000.
	 */
	private boolean repeat;
	private final int RAM_EFFECT_PRIORITY = 0xC113;
	private final int RAM_BANK_PSG = 0xC118;
	private final int RAM_BANK_PSG_SFX = 0xC119;
	/**
	 * Lazily built by getPriorities. priorities maps a handleSoundRequest handler address to its
	 * priority level, and priorityAddresses maps each level back to one handler address. Setting
	 * them to null forces a rebuild from the current code.
	 */
	private HashMap<Integer, Integer> priorities, priorityAddresses;

	/**
	 * Registered listeners, newest first.
	 */
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Sound(int addressUpdateSound) {
		this.addressUpdateSound = addressUpdateSound;
	}

	/**
	 * Reads the game's address map with the switchable part resolved against bank 2 (getBank),
	 * where the engine code and jump tables live.
	 */
	private static final int READ_BYTE(int address) {
		return RomManager.getInstance().READ_BYTE(address, getBank());
	}

	private static final int READ_WORD(int address) {
		return RomManager.getInstance().READ_WORD(address, getBank());
	}

	/**
	 * Converts a CPU address plus bank number into a cartridge offset through RomManager.
	 */
	private static final int RESOLVE_ADDRESS(int address, int bank) {
		return RomManager.RESOLVE_ADDRESS1(address, bank);
	}

	/**
	 * The four pointer words used as stub end jumps start at 0x99D4 when the byte at 0x99D3 is
	 * 0xC9, otherwise at 0x9E08. The getters below read offsets 0, 2, 4 and 6 of that block.
	 */
	private static int getAddressPointers() {
		if (StaticAccess.readByte(0x99D3) == 0xC9)
			return 0x99D4;
		else
			return 0x9E08;
	}

	private static int getPointerRepeat() {
		return getAddressPointers();
	}

	private static int getPointerNoRepeat() {
		return getAddressPointers() + 2;
	}

	private static int getPointerSfx() {
		return getAddressPointers() + 4;
	}

	private static int getPointerSfxLoop() {
		return getAddressPointers() + 6;
	}

	/**
	 * Returns one sound's PSG byte stream, ended by a 0 byte. In native mode each register change
	 * becomes a latch byte 0x80|(register<<4)|low nibble, plus 0x40|upper bits when tone bits
	 * above the nibble changed; tone register 0 moving to 0x1A5 gives 0x85 0x5A. Each frame
	 * appends delay 0x38, and later idle frames bump it up to 0x3F. In PSGlib mode the stored
	 * bytes are copied as they are.
	 */
	private int[] getPSGdata(int nSound) {
		// Indices 48 and up map to the engine sound number three higher, which is used both for
		// the request byte and the jump table.
		if (nSound >= 48)
			nSound += 3;

		// Relies on consistent PSG lib implementation!
		int result[] = new int[0x4000];
		// Count of bytes written to result. It never exceeds result.length (0x4000), so longer
		// sounds are cut there.
		int resultIndex = 0;
		if (isNativeEngine()) {
			// Execute game code to get raw PSG data
			int registerIndex[] = { -1 };
			// Current register values: odd indices are 4-bit volumes, even ones tone or noise
			// values.
			final int registers[] = new int[8];
			// Values as of the end of the previous frame; a register is emitted only when it
			// differs from here.
			final int registerValues[] = new int[8];
			// Full 64 KB space for the emulator, filled with the first 32 KB of ROM plus the bank
			// loaded by loadBank2.
			final int memory[] = new int[65536];
			StaticAccess.copyFromROM(0, memory, 0, 32768);
			StaticAccess.loadBank2(memory, getBank());

			final Z80 cpu = Z80Factory.create(memory);

			// Clear the word at 0x9D06 before running the sound code
			memory[0x9D06] = 0x00;
			memory[0x9D07] = 0x00;
			// Every output reported by the emulated CPU lands here. Addresses in the channel RAM
			// area reveal the channel slot, port 0x7F writes are PSG commands, and a write to
			// 0xFFFF loads a new bank into memory.
			cpu.addOutputListener(new OutputListener() {
				@Override
				public void outputAvailable(int port,
						int value, int cycles) {

					if (port >= RAM_BANK_PSG
							&& port < RAM_BANK_PSG + 223) {

						// The first such write whose address equals DE marks the slot the
						// requested sound starts in; for example 0xC158 gives (0xC158-0xC118)/32 =
						// 2.
						if (metaChannel < 0
								&& port == cpu.getDE()) {
							// Found it!
							metaChannel = (port - RAM_BANK_PSG) / 32;

							// Install fix for music playback (SFX prioritisation)
							if (!isSFX()) {								
								// For music, a routine is placed at 0x4000 and the word at 0x9CEE
								// is redirected to it, with the old target kept as its final jump.
								// For SFX the word points straight at 0xC000. When execute stops
								// with PC at 0xC000, the sound is recorded as repeating.
								memory[0x4000] = 0xf5; // push af
								memory[0x4001] = 0xe5; // push hl
								memory[0x4002] = 0xdd; // push ix
								memory[0x4003] = 0xe5;
								memory[0x4004] = 0xe1; // pop hl
								memory[0x4005] = 0x7d; // ld a,l
								memory[0x4006] = 0xe1; // pop hl
								memory[0x4007] = 0x0f; // rrca
								memory[0x4008] = 0x0f; // rrca								
								memory[0x4009] = 0x0f; // rrca								
								memory[0x400a] = 0x0f; // rrca								
								memory[0x400b] = 0x0f; // rrca								
								memory[0x400c] = 0xe6; // and 00000111b
								memory[0x400d] = 0x07; 
								memory[0x400e] = 0xfe; // cp 3
								memory[0x400f] = 0x03; 
								memory[0x4010] = 0xda; // jp c,NoPriority
								memory[0x4011] = 0x00;
								memory[0x4012] = 0xc0;
								memory[0x4013] = 0xf1; // pop af
								memory[0x4014] = 0xc3; // jp {old}
								memory[0x4015] = memory[0x9cee];
								memory[0x4016] = memory[0x9cef];
								memory[0x9cee] = 0x00;
								memory[0x9cef] = 0x40;
							} else {
								memory[0x9cee] = 0x00;
								memory[0x9cef] = 0xc0;																																								
							}

						}
						
					} else if (port == 0x7f) {
						// Remember updated registers

						if ((value & 0x80) != 0) {
							// A byte with bit 7 set latches a register from bits 4-6 and carries
							// its low nibble; 0x9F selects register 1, a volume, with value 0xF.
							registerIndex[0] = (value & 0x70) >> 4;
							if ((registerIndex[0] & 1) != 0) {
								// "Latched" 4-bit
								// => Volume regs
								registers[registerIndex[0]] = value & 0x0F;
							} else {
								// Register 6 is noise. Setting 0x400 on each latch makes it differ
								// from the saved value, which is masked to 0x3FF at frame end, so
								// a noise write is emitted even when it repeats the old value.
								if (registerIndex[0] >> 1 == 3)
									// Noise
									registers[registerIndex[0]] = 0x400
											| (value & 0x0F);
								else
									// Freq0-2
									registers[registerIndex[0]] = (registers[registerIndex[0]] & 0x3F0) | (value & 0x0F);
							}
						} else {
							// A data byte without bit 7 updates the last latched register and is
							// ignored before any latch (index -1). For tone registers it supplies
							// bits 4-9.
							if (registerIndex[0] >= 0) {
								if ((registerIndex[0] & 1) != 0)
									// Volume
									registers[registerIndex[0]] = value & 0x0F;
								else {
									if (registerIndex[0] >> 1 == 3)
										// Noise
										registers[registerIndex[0]] = (registers[registerIndex[0]] & 0x400)
												| (value & 0x0F);
									else
										// Freq0-2
										registers[registerIndex[0]] = ((value & 0x3F) << 4)
												| (registers[registerIndex[0]] & 0x0F);
								}
							}
						}
					} else if (port == 0xffff) {
						StaticAccess.loadBank2(memory, value);
					}
				}

			});
			Arrays.fill(registerValues, -1);
			// Registers start equal to the saved values, so only writes made during emulation
			// count as changes.
			System.arraycopy(registerValues, 0, registers, 0,
					registerValues.length);
			metaChannel = -1;
			// Requests the sound by writing 0x80|(number+1) to 0xC110, e.g. 0x81 for sound 0,
			// before the first frame runs.
			memory[0xC110] = 0x80 | (nSound + 1);
			boolean finished = false;
			repeat = false;
			do {
				// Each execute call runs the update routine for one frame. A false result ends
				// recording.
				if (!cpu.execute(addressUpdateSound)) {
					finished = true;
					repeat = cpu.getPC() == 0xC000;
				}
				for (int i = 0; i < registerValues.length && resultIndex < result.length; i++)
					if (registerValues[i] != registers[i]) {
						// Register changed

						// Write current state into output array
						result[resultIndex++] = 0x80
								| (i << 4) | (registers[i] & 0x0F);

						// The second byte is only written for tone registers 0, 2 and 4, and only
						// when bits above the low nibble changed.
						if ((i & 1) == 0 && i >> 1 < 3 && (registerValues[i] & ~0x0F) != (registers[i] & ~0x0F) && resultIndex < result.length) {
							// High bits of tone frequency 0-2
							result[resultIndex++] = 0x40
									| (registers[i] >> 4);
						}
					}
				// Copy current state into saved state
				for (int i = 0; i < registers.length; i++) {
					registers[i] = registers[i] & 0x3ff;
					registerValues[i] = registers[i];
				}
				// We finish when all sound channels are
				// stopped
				boolean musicStopped = true;
				// A slot counts as playing while its first byte has bit 7 set and the bytes at
				// offsets 0xA and 0xB are not both zero. Recording stops once all seven slots are
				// idle.
				for (int i = 0; i < 7 && musicStopped; i++) {
					if ((memory[RAM_BANK_PSG + 32 * i] & 0x80) != 0
							&& (memory[RAM_BANK_PSG + 32 * i + 0xA]
									| memory[RAM_BANK_PSG + 32 * i + 0xB]) != 0)
						musicStopped = false;
				}
				// Write delay of one frame (60 Hz)
				if (resultIndex > 0 && (result[resultIndex - 1] & 0xF8) == 0x38
						&& (result[resultIndex - 1] & 0x7) < 7)
					result[resultIndex - 1]++;
				else if (resultIndex < result.length)
					result[resultIndex++] = 0x38;
				
				finished |= musicStopped;
				// A full buffer also stops recording; the end marker then overwrites the last
				// byte.
				finished |= resultIndex >= result.length;
			} while (!finished);
			// Write end marker
			if (resultIndex < result.length)
				result[resultIndex++] = 0;
			else
				result[result.length - 1] = 0;
			
		} else {			
			// A PSGlib stub starts with 0x3E and holds the data's bank at offset 1 and its CPU
			// address at offsets 6-7. Bytes are copied up to the 0 terminator, with two extra
			// bytes after each 0x08..0x37 reference byte.
			int addrz80 = READ_WORD(findJumpTablePlaySound() + 2 * nSound);
			if (READ_BYTE(addrz80) == 0x3E
					&& READ_WORD(addrz80 + 6) >= 0x4000) {

				int addrSource = RESOLVE_ADDRESS(READ_WORD(addrz80 + 6), READ_BYTE(addrz80 + 1));

				while (StaticAccess.readByte(addrSource) > 0) {
					// Is it a PSG command?
					if (StaticAccess.readByte(addrSource) < 0x38 && StaticAccess.readByte(addrSource) >= 0x08) {
						// Copy PSG command
						result[resultIndex++] = StaticAccess.readByte(addrSource++);
						result[resultIndex++] = StaticAccess.readByte(addrSource++);
					}
					result[resultIndex++] = StaticAccess.readByte(addrSource++);
				}
				result[resultIndex++] = 0x00;
			}
		}
		// Trims the buffer to the bytes actually written.
		int[] output = new int[resultIndex];
		System.arraycopy(result, 0, output, 0, resultIndex);
		return output;
	}

	/**
	 * Attempts to replace the sound engine used by the game with PSGlib.
	 * 
	 * @throws java.io.IOException
	 *             if the PSGlib patch file could not be read or sounds could
	 *             not be re-inserted due to lack of space.
	 */
	public void replaceNativeEngineByPSGlib() throws IOException {
		replaceNativeEngineByPSGlib(null);
	}

	/**
	 * Attempts to replace the sound engine used by the game with PSGlib.
	 * 
	 * @param compressedSoundData
	 *            decompressed data for all sounds
	 * @throws java.io.IOException
	 *             if the PSGlib patch file could not be read or sounds could
	 *             not be re-inserted due to lack of space.
	 */
	public void replaceNativeEngineByPSGlib(int[][] compressedSoundData) throws IOException {
		if (!isNativeEngine())
			return;

		// A null array means every sound is read from the ROM below. Given entries are kept, but
		// getPSGdata still runs for them because it sets metaChannel and repeat.
		if (compressedSoundData == null) {
			compressedSoundData = new int[getSoundCount()][];
		}
		boolean sfx[] = new boolean[compressedSoundData.length];
		boolean repeat[] = new boolean[compressedSoundData.length];
		int length[] = new int[compressedSoundData.length];
				
		File file = new File(new File(KiddEd.getHomeDirectory(), "PSGlib"), "PSGlibKiddEd.ips");
		CRC32 crc32 = new CRC32();
		// The patch file's CRC32 must equal a fixed value before anything is changed.
		crc32.update(IOUtilities.toByteArray(new FileInputStream(file)));
		if (crc32.getValue() != 3143863770L)
			throw new IOException(TextProvider.get("MessageErrorPSGlibWrongChecksum"));

		IPS ips = new IPS(file);				
		
		// Save/copy mood sound data
		for (int i = 0; i < compressedSoundData.length; i++) {
			// Remember SFX-ness
			if (compressedSoundData[i] == null)
				compressedSoundData[i] = getPSGdata(i);
			else
				getPSGdata(i);
			// isSFX() only works in native mode, so the SFX and repeat flags must be captured
			// here, before the patch switches engines.
			sfx[i] = isSFX();
			repeat[i] = this.repeat;

			length[i] = compressedSoundData[i].length;
		}
		
		// Make sure there is enough space for all sounds
		if (!KiddEd.ensureFreeBlocks(length))
			throw new IOException(TextProvider.get("MessageErrorNotEnoughSpace"));


		// Applied only after the space check has passed, so a lack of space leaves the ROM
		// unpatched.
		KiddEd.applyPatch(ips);

		// Re-insert sounds
		int addressBank2 = findJumpTablePlaySound();
		for (int i = 0; i < getSoundCount(); i++) {
			int patch[];
			// Each sound gets a stub in a free block. SFX stubs are 13 bytes and music stubs 11.
			// They differ at offset 3, which isSFX(int) tests together with the 0x0E byte at
			// offset 8. The final two bytes are the jump target taken from a repeat or non-repeat
			// pointer word, and the bank and address bytes stay 0 until replaceSound fills them.
			if (sfx[i]) {
				int pointsTo = READ_WORD(getPointerSfx());
				if (repeat[i])
					pointsTo = READ_WORD(getPointerSfxLoop());
				patch = new int[]{0x3e, 00, 0x32, 0x19, 0xc1, 0x21, 00, 00,
						0x0e, 00, 0xc3, pointsTo & 0xFF, pointsTo >> 8};
			} else {
				int pointsTo = READ_WORD(getPointerNoRepeat());
				if (repeat[i])
					pointsTo = READ_WORD(getPointerRepeat());
				patch = new int[]{0x3e, 00, 0x32, 0x18, 0xc1, 0x21, 00, 00,
						0xc3, pointsTo & 0xFF, pointsTo >> 8,};

			}

			int freeAddress = KiddEd.findFreeBlock(patch.length, 2);
			for (int j = 0; j < patch.length; j++)
				StaticAccess.writeByte(freeAddress + j, patch[j]);
			// Points this sound's playSound entry at its new stub.
			StaticAccess.writeByte(addressBank2 + 2 * i, freeAddress & 0xFF);
			StaticAccess.writeByte(addressBank2 + 2 * i + 1, freeAddress >> 8);
		}

		// Add sounds until all saved sounds have an entry again
		while (getSoundCount() < compressedSoundData.length)
			addSound();

		// Now re-insert saved music
		for (int i = 0; i < compressedSoundData.length; i++)
			replaceSound(i, compressedSoundData[i], true);

		// The cached priority maps describe the old code and are rebuilt on next use.
		priorities = null;
		priorityAddresses = null;
		
	}	

	/**
	 * Replaces the PSGlib sound engine by the one used in the original ROM.
	 */
	public void replacePSGlibByNativeEngine() {
		if (isNativeEngine())
			return;

		// For each sound, the data is freed first. The stub is then walked instruction by
		// instruction, skipping the operand bytes of the opcodes it knows, until it reaches a jump
		// into 0x8000..0xBFFF. The stub up to that jump's operand is then filled with 0xFF. Any
		// other byte stops the walk for that sound and prints a message to stderr.
		for (int i = 0; i < getSoundCount(); i++) {
			int nSound = i;
			if (nSound >= 48)
				nSound += 3;

			removeSound(nSound);
			int stubAddress = READ_WORD(findJumpTablePlaySound() + 2 * nSound);

			for (int j = 0; stubAddress + j < 0xC000; j++) {
				if (StaticAccess.readByte(stubAddress + j) == 0x3E
						|| StaticAccess.readByte(stubAddress + j) == 0x0E
						|| StaticAccess.readByte(stubAddress + j) == 0xC9)
					j += 1;
				else if (StaticAccess.readByte(stubAddress + j) == 0x32
						|| StaticAccess.readByte(stubAddress + j) == 0x21)
					j += 2;
				else if (StaticAccess.readByte(stubAddress + j) == 0xC3
						&& StaticAccess.readWord(stubAddress + j + 1) >= 0x8000
						&& StaticAccess.readWord(stubAddress + j + 1) < 0xC000) {
					StaticAccess.fill(stubAddress, stubAddress + j + 3, 255);
					break;
				} else {
					System.err
					.println("Failed to remove code because "
							+ Integer.toHexString(StaticAccess.readByte(stubAddress + j))
							+ " was encountered at "
							+ Integer.toHexString(stubAddress + j) + ".");
					break;
				}
			}
		}
		// Once the stubs are freed, assets in bank 2 are relocated and the engine area from 0x984F
		// is restored to its original bytes.
		JalbeNixEditorModel.relocateAssetsInBank(2);
		StaticAccess.restoreBytes(0x984F, 0xB305 - 0x984F);
		priorities = null;
	}

	/**
	 * Tells if the sound player in the current session supports tempo
	 * adjustment through a call to playSound with a negative number.
	 * 
	 * @return true if the current ROM includes the necessary subroutine,
	 *         otherwise false
	 */
	public boolean canAdjustTempo() {
		// If that call is present, it will be at this address
		if (StaticAccess.readByte(0x9852) == 0xCD
				&& StaticAccess.readWord(StaticAccess.readWord(0x9853) + 1) == 49434) {
			return true;
		}
		return false;
	}
        
        /**
         * Tells if this is the original PSGlib based sound engine that needs to
         * be updated with Kidd Ed support for sound stealing prevention.
         * @return true if it can be updated, otherwise false
         */
        public boolean canUpgradePSGlibEngine() {
            if (isNativeEngine())
                return false;
            // Returns true if any of these checks matches: no room to add sounds, no 0xCD at
            // 0x9852 or 0x9855, 0xC9 at 0x99D3, or 0xC3 at 0x9A96.
            if (!canAddSound()
                    || StaticAccess.readByte(0x9852) != 0xCD
                    || StaticAccess.readByte(0x9855) != 0xCD
                    || StaticAccess.readByte(0x99D3) == 0xC9
                    || StaticAccess.readByte(0x9a96) == 0xC3)
                return true;
            return false;
        }
        
        /**
         * Replaces the original PSGlib engine with one that supports preventing
         * sound stealing, while keeping as many features as possible including
         * priorized sounds (ones already present in hacks) and used codes after
         * sound stopped. The "repeat" toggles are kept as well.
         * 
         * @throws IOException if the patch file could not be read
         */
        public void upgradePSGlibEngine() throws IOException {
            if (isNativeEngine())
                return;
            
            // Store data in temp structures so that it can be re-inserted
            final int afterPlaySound[] = new int[getSoundCount()];
            final int uncompressedSoundData[][] = new int[getSoundCount()][];
            final int priority[] = new int[getSoundCount()];
            final boolean repeat[] = new boolean[getSoundCount()];
                        
            for (int i = 0; i < uncompressedSoundData.length; i++) {
                uncompressedSoundData[i] = getPSGdata(i);
                int pointer = getSoundStoppedCodeAddress(i);
                // Stop handlers inside the engine area are dropped (-1), since that code is
                // replaced; only handlers elsewhere are restored afterwards.
                if (pointer >= 0x984F && pointer < 0xB305)
                    afterPlaySound[i] = -1;
                else
                    afterPlaySound[i] = pointer;
                
                if (hasPriority(i))
                    priority[i] = getPriority(i);
                else
                    priority[i] = -1;                
                
                repeat[i] = isRepeat(i);                
                
            }
            
            // Switch and re-insert
            replacePSGlibByNativeEngine();
            // Passing the saved data makes the switch back reinsert it rather than read each sound
            // again.
            replaceNativeEngineByPSGlib(uncompressedSoundData);
            for (int i = 0; i < uncompressedSoundData.length; i++) {
                int pointer = afterPlaySound[i];
                if (pointer >= 0)
                    setSoundStoppedCodeAddress(i, pointer);
                if (priority[i] >= 0)
                    setPriority(i, priority[i]);
                
                // Restore the repeat toggle
                setRepeat(i, repeat[i]);
            }
        }

	public boolean isNativeEngine() {
		// PSGlib is assumed only when both the bytes from 0x984F and the byte at 0x99D3 are marked
		// as changed from the original ROM.
		if (StaticAccess.isChanged(0x984F, 0x9856)
				&& StaticAccess.isChanged(0x99D3))
			return false;
		return true;
	}

	public boolean isAdjustTempo() {
		// The word at 0x9853 points at a routine whose first byte is the switch: 0x21 means on and
		// 0xC9 means off. Targets at 0xC000 or above count as off.
		int address = READ_WORD(0x9853);
		if (address < 0xC000 && READ_BYTE(address) == 0x21)
			return true;
		return false;
	}

	public void setAdjustTempo(boolean activate) {
		StaticAccess.writeByte(READ_WORD(0x9853), activate ? 0x21 : 0xC9);
	}

	/**
	 * Frees at least requiredBytes in a bank by moving the first sound stored there whose PSG
	 * stream is that long. It returns the cartridge address that sound occupied, read before
	 * replaceSound moves it, or -1 when nothing qualifies or the engine is native.
	 */
	public int makeSpace(int requiredBytes, int bank) {
		if (isNativeEngine())
			return -1;
		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int soundCount = getSoundCount();
		for (int i = 0; i < soundCount; i++) {
			int nSound = i;
			int jumpTableIndex = nSound;
			if (nSound >= 48)
				jumpTableIndex += 3;

			int z80Addr = READ_WORD(addrJumpTblPlaySound
					+ 2 * jumpTableIndex);

			// Only stubs that start with 0x3E and whose bank byte equals the requested bank are
			// considered.
			if (READ_BYTE(z80Addr) != 0x3E || READ_BYTE(z80Addr + 1) != bank)
				continue;

			int[] uncompressed = getPSGdata(nSound);

			if (uncompressed.length >= requiredBytes) {

				int addressSound = RESOLVE_ADDRESS(READ_WORD(z80Addr + 6),
						READ_BYTE(z80Addr + 1));

				replaceSound(i, uncompressed, true);
				return addressSound;
			}
		}
		return -1;
	}

	/**
	 * Relocates any sounds that are currently stored in the requested bank.
	 * 
	 * @param bank
	 *            the bank to relocate from
	 */
	public void relocateSoundsInBank(int bank) {
		if (isNativeEngine())
			return;
		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int soundCount = getSoundCount();
		// Each matching sound is reinserted through replaceSound, which frees the old bytes and
		// writes the data to a newly found block.
		for (int i = 0; i < soundCount; i++) {
			int nSound = i;
			int jumpTableIndex = nSound;
			if (nSound >= 48)
				jumpTableIndex += 3;

			int z80Addr = READ_WORD(addrJumpTblPlaySound + 2
					* jumpTableIndex);

			if (READ_BYTE(z80Addr) != 0x3E || READ_BYTE(z80Addr + 1) != bank)
				continue;

			int[] uncompressed = getPSGdata(nSound);

			replaceSound(i, uncompressed, true);
		}
	}

	/**
	 * Relocates any sounds that are currently stored in the requested region.
	 * 
	 * @param start
	 *            index of first byte to relocate
	 * @param end
	 *            index of byte after last to relocate (exclusive)
	 */
	public void relocateSoundsInRange(int start, int end) {
		if (isNativeEngine())
			return;
		// Only the banks of the first and last byte are compared; for example start 0x28000 and
		// end 0x2C000 both give bank 10.
		int bankFirst = start / 0x4000;
		int bankLast = (end - 1) / 0x4000;
		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int soundCount = getSoundCount();
		for (int i = 0; i < soundCount; i++) {
			int nSound = i;
			int jumpTableIndex = nSound;
			if (nSound >= 48)
				jumpTableIndex += 3;

			int z80Addr = READ_WORD(addrJumpTblPlaySound
					+ 2 * jumpTableIndex);

			int bank = READ_BYTE(z80Addr + 1);

			if (READ_BYTE(z80Addr) != 0x3E
					|| (bank != bankFirst && bank != bankLast))
				continue;

			int[] uncompressed = getPSGdata(nSound);

			int addr = StaticAccess.readWord(z80Addr + 6);
			int addrSound = RESOLVE_ADDRESS(addr, bank);

			// Overlap test: a sound is skipped when its data ends before start or begins at or
			// after end.
			if (addrSound + uncompressed.length < start || addrSound >= end)
				continue;

			replaceSound(i, uncompressed, true);
		}
	}

	/**
	 * Debug listing per sound: its request number (0x80|engine number+1), its cartridge range and
	 * size, or "invalid".
	 */
	public void printSounds() {
		if (isNativeEngine()) {
			System.out.println("Native");
			return;
		}

		int addrJumpTblPlaySound = findJumpTablePlaySound();

		for (int i = 0; i < getSoundCount(); i++) {
			int z80Addr = READ_WORD(addrJumpTblPlaySound + 2 * i);
			if (z80Addr > 0 && READ_BYTE(z80Addr) == 0x3E
					&& READ_WORD(z80Addr + 6) >= 0x4000) {
				int cartAddr = RESOLVE_ADDRESS(READ_WORD(z80Addr + 6),
						READ_BYTE(z80Addr + 1));

				if (!isSoundValid(i))
					System.out.println("\t"
							+ String.format(
									"%02X ",
									0x80 | (i >= 48 ? i + 3 + 1 : i + 1))
									+ Integer.toHexString(cartAddr) + " invalid");
				else {
					int soundSize = getSoundSizeAt(cartAddr);

					System.out
					.println("\t"
							+ String
							.format("%02X ", 0x80 | (i >= 48 ? i + 3 + 1
									: i + 1))
									+ Integer.toHexString(cartAddr)
									+ "-"
									+ Integer.toHexString(cartAddr
											+ soundSize) + " (" + soundSize
											+ " Bytes)");
				}
			}
		}
	}

	/**
	 * gets the size of the desired sound.
	 * 
	 * @param nSound
	 *            the number of the desired sound
	 * @return the size of the sound or -1 if the size couldn't be found
	 */
	public int getSoundSize(int nSound) {
		if (isNativeEngine())
			return -1;
		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int z80Addr = READ_WORD(addrJumpTblPlaySound + 2 * nSound);
		if (z80Addr > 0 && READ_BYTE(z80Addr) == 0x3E
				&& READ_WORD(z80Addr + 6) >= 0x4000) {
			int cartAddr = RESOLVE_ADDRESS(READ_WORD(z80Addr + 6),
					READ_BYTE(z80Addr + 1));

			return getSoundSizeAt(cartAddr);
		}
		return -1;
	}

	/**
	 * Walks from cartAddr to the 0 terminator, counting two extra bytes after each 0x08..0x37
	 * reference byte, and includes the terminator; bytes 0x85 0x38 0x00 give 3.
	 */
	private int getSoundSizeAt(int cartAddr) {
		if (isNativeEngine())
			return -1;

		int offset = cartAddr;
		while (StaticAccess.readByte(offset) > 0) {
			if (StaticAccess.readByte(offset) < 0x38 && StaticAccess.readByte(offset) >= 0x08)
				offset += 2;
			offset++;
		}
		offset++;

		return offset - cartAddr;

	}

	public boolean isSoundCompressed(int nSound) {
		if (isNativeEngine())
			return false;
		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int z80Addr = READ_WORD(addrJumpTblPlaySound + 2 * nSound);
		if (z80Addr > 0 && READ_BYTE(z80Addr) == 0x3E
				&& READ_WORD(z80Addr + 6) >= 0x4000) {
			int cartAddr = RESOLVE_ADDRESS(READ_WORD(z80Addr + 6),
					READ_BYTE(z80Addr + 1));

			return isSoundCompressedAt(cartAddr);
		}
		return false;
	}

	/**
	 * A sound counts as compressed as soon as a 0x08..0x37 reference byte appears before the
	 * terminator.
	 */
	private boolean isSoundCompressedAt(int cartAddr) {
		if (isNativeEngine())
			return false;

		int offset = cartAddr;
		while (StaticAccess.readByte(offset) > 0) {
			if (StaticAccess.readByte(offset) < 0x38 && StaticAccess.readByte(offset) >= 0x08)
				return true;
			offset++;
		}
		return false;

	}

	/**
	 * Native sounds are always reported valid. Otherwise a sound is invalid when four or more 0xFF
	 * bytes follow each other (freed data is 0xFF), when its data runs past its starting bank, or
	 * when a reference, taken relative to the sound's start, leads into another bank.
	 */
	public boolean isSoundValid(int nSound) {
		if (isNativeEngine())
			return true;
		int addrJumpTblPlaySound = findJumpTablePlaySound();

		int z80Addr = READ_WORD(addrJumpTblPlaySound + 2 * nSound);
		if (z80Addr > 0 && READ_BYTE(z80Addr) == 0x3E
				&& READ_WORD(z80Addr + 6) >= 0x4000) {
			int cartAddr = RESOLVE_ADDRESS(READ_WORD(z80Addr + 6),
					READ_BYTE(z80Addr + 1));
			int offset = cartAddr;

			int bank = cartAddr / 0x4000;

			int sequentialDelays = 0;
			while (StaticAccess.readByte(offset) > 0) {
				if (StaticAccess.readByte(offset) == 255) {
					sequentialDelays++;

					if (sequentialDelays >= 4)
						return false;
				} else
					sequentialDelays = 0;

				if (offset / 0x4000 != bank)
					return false;

				if (StaticAccess.readByte(offset) < 0x38 && StaticAccess.readByte(offset) >= 0x08) {
					// References are relative to the start of the sound
					if ((cartAddr + StaticAccess.readWord(offset + 1)) / 0x4000 != bank)
						return false;
					offset += 2;
				}

				offset++;
			}
		}
		return true;
	}

	/**
	 * Fills the data, its reference operands and its terminator with 0xFF, so free-block searches
	 * can reuse them. It then sets the stub's first byte to 0xC9, so the stub no longer starts
	 * with 0x3E.
	 */
	public void removeSound(int nSound) {
		if (!isSoundValid(nSound))
			throw new IllegalArgumentException(
					"Cannot remove sound "
							+ Integer.toHexString(0x80 | ((nSound >= 48 ? nSound + 3
									: nSound) + 1))
									+ " because it is invalid.");
		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int z80Addr = READ_WORD(addrJumpTblPlaySound + 2 * nSound);
		if (z80Addr > 0 && READ_BYTE(z80Addr) == 0x3E
				&& READ_WORD(z80Addr + 6) >= 0x4000) {
			int offset = RESOLVE_ADDRESS(READ_WORD(z80Addr + 6),
					READ_BYTE(z80Addr + 1));
			while (StaticAccess.readByte(offset) > 0) {
				if (StaticAccess.readByte(offset) < 0x38 && StaticAccess.readByte(offset) >= 0x08) {
					StaticAccess.writeByte(offset, 0xff);
					offset++;
					StaticAccess.writeByte(offset, 0xff);
					offset++;
				}
				StaticAccess.writeByte(offset, 0xff);
				offset++;
			}
			StaticAccess.writeByte(offset, 0xff);
			StaticAccess.writeByte(z80Addr, 0xc9); // ret
		}
	}

	/**
	 * Looks for a compare byte 0xFE with an operand of at least 0x80, followed five bytes later by
	 * 0xD6 0x81. It returns the operand's address, the byte that getSoundCount reads and addSound
	 * increments.
	 */
	private static int findMaxSoundNumber() {
		for (int address = READ_WORD(0x9850); address < 0xB305; address++) {
			if (READ_BYTE(address) == 0xFE && READ_BYTE(address + 1) >= 0x80
					&& READ_BYTE(address + 5) == 0xd6
					&& READ_BYTE(address + 6) == 0x81) {
				return address + 1;
			}
		}
		throw new IllegalStateException(
				"Couldn't find max sound number");
	}

	/**
	 * The byte sequence FE 30 30 03 before the first 0xC9 of the handler blocks adding sounds.
	 */
	public boolean canAddSound() {
		if (isNativeEngine())
			return false;

		int address = READ_WORD(0x9850);

		while (address < 0xB305) {
			if (READ_BYTE(address) == 0xFE && READ_BYTE(address + 1) == 0x30
					&& READ_BYTE(address + 2) == 0x30
					&& READ_BYTE(address + 3) == 0x03)
				return false;

			if (READ_BYTE(address) == 0xC9) {
				// Okay, check is done
				break;
			}
			address++;
		}
		
		return true;
	}

	public void addSound() {
		if (!canAddSound())
			return;

		// Adding a sound copies each of the three jump tables into a block two bytes longer,
		// repoints the code at the copies and frees the old tables.
		int maxSoundNumber = findMaxSoundNumber();
		// For example, a count byte of 0xB6 gives 0xB6-0x81 = 53 table entries.
		int oldNumberOfJumpTableEntries = READ_BYTE(maxSoundNumber) - 0x81;

		int oldLength = 2 * oldNumberOfJumpTableEntries;

		// Prepare the play code for the new sound
		int addrDefaultStopped = READ_WORD(getPointerRepeat());
		// Music stub ending in the repeat pointer. Its first byte is set to 0xC9 before writing,
		// so the new sound stays silent until replaceSound writes 0x3E and a data address.
		int newLength = 11;

		final int newData[] = new int[newLength];
		newData[0] = 0x3e;
		newData[1] = 00;
		newData[2] = 0x32;
		newData[3] = 0x18;
		newData[4] = 0xC1;
		newData[5] = 0x21;
		newData[6] = 00;
		newData[7] = 00;
		newData[8] = 0xC3;
		newData[9] = addrDefaultStopped & 0xFF;
		newData[10] = addrDefaultStopped >> 8;

		// calculate how much space we need
		int lengths[] = {oldLength + 2, oldLength + 2, oldLength + 2, newData.length};

		// All four blocks are requested together; a null result leaves the ROM untouched.
		int addresses[] = KiddEd.findFreeBlocks(lengths, 2);

		if (addresses == null)
			return;

		int addrHandleSoundStopped[] = { findJumpTablePlaySoundAddr(),
					findJumpTableHandleSoundRequestAddr(),
					findJumpTableHandleSoundStoppedAddr() };

		// Record the change for undo
		TransactionManager.getInstance().addTransactionObject(this,
				oldNumberOfJumpTableEntries);

		// Increase number of entries
		StaticAccess.incByte(maxSoundNumber);

		// Now create entry in original player
		newData[0] = 0xC9;
		StaticAccess.writeBytes(newData, addresses[3]);			

		// Each table pointer in the code is rewritten into the 0x8000 window as 0x80|bits 8-13, so
		// block 0x0A123 becomes 0xA123. The old entries are then copied and the old block is
		// filled with 0xFF.
		for (int i = 0; i < 3; i++) {
			int oldAddr = READ_WORD(addrHandleSoundStopped[i]);

			StaticAccess.writeByte(addrHandleSoundStopped[i],
					addresses[i] & 0xFF);
			StaticAccess.writeByte(addrHandleSoundStopped[i] + 1,
					0x80 | ((addresses[i] >> 8) & 0x3F));

			StaticAccess.copyBytes(oldAddr, addresses[i],
					oldNumberOfJumpTableEntries * 2);
			// When the playSound table has at most 51 entries, its last three old entries stay in
			// place and are zeroed in the copy.
			if (i == 0 && oldNumberOfJumpTableEntries <= 51) {
				// Keep the last three entries at the old place and clear them
				// in the new table
				StaticAccess.fill(oldAddr, oldAddr
						+ oldNumberOfJumpTableEntries * 2 - 6, 0xFF);
				StaticAccess.fill(addresses[0] + oldNumberOfJumpTableEntries
						* 2 - 6, addresses[0]
								+ oldNumberOfJumpTableEntries * 2, 0);
			} else {
				StaticAccess.fill(oldAddr, oldAddr
						+ oldNumberOfJumpTableEntries * 2, 0xFF);				
			}
		}

		// The new playSound entry points at the new stub. The new handleSoundRequest and
		// handleSoundStopped entries reuse entry 0's handler, read through the already updated
		// table pointers.
		StaticAccess.writeByte(addresses[0] + oldNumberOfJumpTableEntries * 2,
				addresses[3] & 0xFF);
		StaticAccess.writeByte(addresses[0] + oldNumberOfJumpTableEntries * 2
				+ 1, 0x80 | ((addresses[3] >> 8) & 0x3F));			
		int addr = READ_WORD(findJumpTableHandleSoundRequest());
		StaticAccess.writeByte(addresses[1] + oldNumberOfJumpTableEntries * 2,
				addr & 0xFF);
		StaticAccess.writeByte(addresses[1] + oldNumberOfJumpTableEntries * 2
				+ 1, 0x80 | ((addr >> 8) & 0x3F));

		addr = READ_WORD(findJumpTableHandleSoundStopped());
		StaticAccess.writeByte(addresses[2] + oldNumberOfJumpTableEntries * 2,
				addr & 0xFF);
		StaticAccess.writeByte(addresses[2] + oldNumberOfJumpTableEntries * 2
				+ 1, 0x80 | ((addr >> 8) & 0x3F));
	}

	public int getSoundCount() {
		// Subtracts the three table entries skipped by the index mapping, so a count byte of 0xB6
		// yields 50 sounds.
		return (READ_BYTE(findMaxSoundNumber())) - 0x81 - 3;
	}

	/**
	 * Tells if the original data of a sound can be restored.
	 * 
	 * @param nSound
	 *            the sound number
	 * @return true when the sound can be restored, otherwise false
	 */
	public boolean canRestoreSound(int nSound) {
		if (isNativeEngine())
			return false;
		// The engine area is briefly restored to its original bytes to count the original sounds.
		// The finally block puts the current bytes back even if counting throws.
		int[] backup = new int[0xB305 - 0x984F];
		StaticAccess.readBytes(backup, 0x984F);
		StaticAccess.restoreBytes(0x984F, backup.length);			

		try {
			return (nSound < getSoundCount());
		} finally {
			StaticAccess.writeBytes(backup, 0x984F);
		}		

	}

	public void restoreSound(int nSound) {
		if (!canRestoreSound(nSound))
			return;
		
		final int oldData[];		

		// Temporarily restore the original engine data to read the original
		// sound, then put the current data back
		int[] tmp = new int[0xB305 - 0x984F];
		StaticAccess.readBytes(tmp, 0x984F);
		StaticAccess.restoreBytes(0x984F, tmp.length);			

		try {
			// The original data is read while the original engine bytes are in place, and is
			// reinserted only after the current bytes are back.
			oldData = getPSGdata(nSound);
		} finally {
			StaticAccess.writeBytes(tmp, 0x984F);
		}

		// Recorded as an undoable transaction, because fromNativeEngine is false.
		replaceSound(nSound, oldData, false);
	}

	public void exportSound(int nSound, File file) {
		try {
			// Writes the stored stream byte by byte, including any compressed references. I/O
			// errors are only printed.
			OutputStream output = new FileOutputStream(file);

			int[] uncompressed = getPSGdata(nSound);

			byte[] data = new byte[uncompressed.length];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) uncompressed[i];

			output.write(data);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean replaceSound(int nSound, File file) throws IOException {				
		if (isNativeEngine())
			throw new IOException(TextProvider.get("MessageErrorSoundOriginalEngine"));												

		int[] uncompressed;

		String name = file.getName().toLowerCase();
		if (name.endsWith(".vgm") || name.endsWith(".vgz")) {

			VGMInterpreter vgmInterpreter = new VGMInterpreter(file);
			// VGM and VGZ files are converted through VGMInterpreter, with 735 passed to
			// PSGTools.getPSGdata.
			uncompressed = PSGTools.getPSGdata(vgmInterpreter, 735);
			vgmInterpreter.close();
		} else {
			// Test if file is too large
			if (file.length() >= 0x8001)
				throw new IOException(TextProvider.get("MessageErrorInputDataTooLong"));				

			// Other files up to 0x8000 bytes are taken as raw PSG data, each byte widened to
			// 0..255.
			InputStream input = new FileInputStream(file);
			byte[] data = IOUtilities.toByteArray(input);
			uncompressed = new int[data.length];
			for (int i = 0; i < uncompressed.length; i++)
				uncompressed[i] = 0xFF & data[i];
		}

		// Streams over 0x4000 bytes are compressed first when enabled, since longer data is
		// rejected below.
		if (uncompressed.length > 0x4000 && KiddEd.shouldCompressPSG()) {
			uncompressed = PSGTools.compressPSG(uncompressed);
		}

		if (uncompressed.length <= 0)
			throw new IOException(TextProvider.get("MessageErrorInputDataEmpty"));

		if (uncompressed.length > 0x4000)
			throw new IOException(TextProvider.get("MessageErrorInputDataTooLong"));

		// The stream must end with the 0 terminator.
		if (uncompressed[uncompressed.length - 1] != 0)
			throw new IOException(TextProvider.get("MessageErrorInputDataInvalid"));			
		
		return replaceSound(nSound, uncompressed, false);
	}                        

	/**
	 * re-inserts the sound
	 * 
	 * @param nSound
	 *            sound number
	 * @param data
	 *            PSG-code for replacement
	 * @param fromNativeEngine
	 *            when true no transaction is recorded for the replacement
	 * @return true when the replacement worked successfully, otherwise false
	 */
	private boolean replaceSound(int nSound, int data[],
			boolean fromNativeEngine) {

		// Returns false for native mode or data over 0x4000 bytes, and throws for a missing
		// terminator or an invalid current sound.
		if (isNativeEngine() || data.length > 0x4000)
			return false;
		if (data.length > 0 && data[data.length - 1] != 0)
			throw new IllegalArgumentException("Sound to insert is invalid.");
		if (!isSoundValid(nSound))
			throw new IllegalArgumentException(
					"Cannot replace sound "
							+ Integer.toHexString(0x80 | ((nSound >= 48 ? nSound + 3
									: nSound) + 1))
									+ " because it is invalid.");

		// isSFX is asked before the shift because it applies the shift itself.
		boolean isSfx = isSFX(nSound);
		if (nSound >= 48)
			nSound += 3;

		int addrJumpTblPlaySound = findJumpTablePlaySound();
		int addrz80 = READ_WORD(addrJumpTblPlaySound + 2 * nSound);

		// Empty data silences the sound by turning the stub into a return (0xC9), with no
		// transaction recorded.
		if (data.length <= 0) {
			StaticAccess.writeByte(addrz80, 0xC9);
			return true;
		}

		int addr = KiddEd.findFreeBlock(data.length);

		// A negative address means no free block was found, so nothing is changed.
		if (addr >= 0) {
			if (!fromNativeEngine)
				TransactionManager.getInstance().addTransactionObject(this,
						nSound);

			removeSound(nSound);

			// Stores the bank and the window address; a block at 0x2A123 gives bank 10 and CPU
			// address 0x6123.
			StaticAccess.writeByte(addrz80, 0x3E);
			StaticAccess.writeByte(addrz80 + 1, addr / 0x4000);

			StaticAccess.writeByte(addrz80 + 6, addr & 0xFF);
			StaticAccess.writeByte(addrz80 + 6 + 1, 0x40 | ((addr >> 8) & 0x3F));

			// Implement music priorization
			if (isSfx) {
				// For SFX, a channel mask is built from the latch and data bytes and stored at
				// stub offset 9. The scan skips reference operands and ends once the mask reaches
				// 3.
				int channelsTaken = 0;
				
				int channel = -1;
				int volume[] = { 0xF, 0xF, 0xF, 0xF };
				for (int i = 0; i < data.length && channelsTaken != 3; i++) {
					// Channel check!				
					if (data[i] < 0x38 && data[i] >= 0x08) {								
						i += 2;						
					} else if ((data[i] & 0xC0) != 0) {
						if ((data[i] & 0x80) != 0) {													
							channel = (data[i] & 0x70) >> 4;							
						}												
						
						if (channel == 6 && (data[i] & 3) == 3)
							channelsTaken |= 1;
						else if (channel >= 0 && (channel & 1) != 0)
							// Volumes are A, B, C, N (0, 1, 2, 3)
							// Remember channel volumes
							volume[channel >> 1] = (data[i] &0xF);
							
						// Remember active channel
						if (channel >= 0 && volume[channel >> 1] < 0xF)
							channelsTaken |= Math.max(0, (channel >> 1) - 1);
						
					}
				}
				StaticAccess.writeByte(addrz80 + 9, channelsTaken);

				// Compact sound data!
				int newdata[] = new int[data.length];
				int j = 0;
				channel = -1;
				// Compaction merges delay bytes and keeps register bytes only for channels in the
				// mask. Delay bytes and the terminator have bits 6-7 clear, so they are always
				// kept.
				for (int i = 0; i < data.length; i++) {
					if (data[i] < 0x38 && data[i] >= 0x08) {
						// Already compressed data is kept as it is
						j = data.length;
						break;
					}

					// Merge consecutive frame delays
					if (j > 0 && (data[i] & 0xF8) == 0x38
							&& (newdata[j - 1] & 0xF8) == 0x38) {						
						// Delays are combined up to 8 frames; 0x3E (7 frames) after 0x3A (3
						// frames) gives 10, written as 0x3F and then 0x39 for the remaining 2.
						int nTimes = (((data[i] & 0x7)) + 1)
								+ ((newdata[j - 1] & 0x7) + 1);
						newdata[j - 1] = 0x38 + Math.min(0x7, nTimes - 1);

						// Let any remainder overflow into another delay
						nTimes -= (newdata[j - 1] & 0x7) + 1;
						if (nTimes > 0)
							newdata[j++] = 0x38 + nTimes - 1;
					} else {
						if ((data[i] & 0x80) != 0)
							channel = (data[i] & 0x70) >> 5;
						
						// Keep register data only for taken channels
						if ((data[i] & 0xC0) == 0
								|| (Math.max(0, channel - 1) & channelsTaken) != 0)
							newdata[j++] = data[i];
					}
				}

				if (j < newdata.length) {
					data = new int[j];
					System.arraycopy(newdata, 0, data, 0, data.length);
				}
			}				
			
			// The data is compressed on write when that option is on.
			StaticAccess.writeBytes(
					KiddEd.shouldCompressPSG() ? 
								PSGTools.compressPSG(data) : data, addr);						
			return true;
		}
		return false;
	}

	/**
	 * Reads the sound's entry in the handleSoundStopped table, using the same index shift as
	 * playSound.
	 */
	private int getSoundStoppedCodeAddress(int nSound) {
		if (nSound >= 48)
			nSound += 3;			
		return StaticAccess.readWord(findJumpTableHandleSoundStopped() + nSound * 2);
	}

	private void setSoundStoppedCodeAddress(int nSound, int address) {
		// Only ROM addresses below 0xC000 are accepted.
		if (address < 0 || address >= 0xc000)
			throw new IllegalArgumentException(
					"Address to call after sound stopped must be in ROM.");
		if (nSound >= 48)
			nSound += 3;			
		StaticAccess.writeWord(findJumpTableHandleSoundStopped() + nSound * 2, address);
	}

	private int findJumpTableHandleSoundRequestAddr() {
		if (isNativeEngine())
			throw new UnsupportedOperationException();

		for (int offset = READ_WORD(0x9850); offset < 0xB305; offset++) {
			// Looks for 0x21 with an operand of at least 0x8000 followed by 0xE7, and returns the
			// operand's address so callers can read or repoint the table.
			if (READ_BYTE(offset) == 0x21
					&& READ_WORD(offset + 1) >= 0x8000
					&& READ_BYTE(offset + 3) == 0xE7) {
				return offset + 1; // Address was at offset + 1
			}
		}

		throw new IllegalStateException(
				"Couldn't find jump table for handleSoundRequest");
	}

	private int findJumpTableHandleSoundRequest() {
		if (isNativeEngine())
			return 0x993D;			
		return READ_WORD (findJumpTableHandleSoundRequestAddr());
	}

	private int findJumpTablePlaySoundAddr() {
		if (isNativeEngine())
			throw new UnsupportedOperationException();

		// The search starts at the target of the first handleSoundRequest entry and looks for 0x21
		// with an operand of at least 0x8000 and the word 0x20 four bytes later.
		int offset2 = READ_WORD(findJumpTableHandleSoundRequest());
		for (int offset = offset2; offset < 0xB305; offset++) {
			if (READ_BYTE(offset) == 0x21
					&& READ_WORD(offset + 1) >= 0x8000
					&& READ_WORD(offset + 4) == 0x20) {
				return offset + 1; // Address was at offset + 1
			}
		}

		throw new IllegalStateException("Couldn't find jump table for playSound");
	}

	private int findJumpTablePlaySound() {
		return READ_WORD(findJumpTablePlaySoundAddr());		
	}

	private int findJumpTableHandleSoundStoppedAddr() {
		if (isNativeEngine())
			throw new UnsupportedOperationException();

		// Finds a conditional call (0xC4) into 0x8000 or above, then searches from its target with
		// the same pattern as playSound.
		for (int offset = 0x984F; offset < 0xB305; offset++) {
			if (READ_BYTE(offset) == 0xC4
					&& READ_WORD(offset + 1) >= 0x8000) {
				// Continue the search at the target of the conditional call
				for (offset = READ_WORD(offset + 1); offset < 0xB305; offset++) {
					if (READ_BYTE(offset) == 0x21
							&& READ_WORD(offset + 1) >= 0x8000
							&& READ_WORD(offset + 4) == 0x20) {
						return offset + 1;
					}
				}
			}
		}

		throw new IllegalStateException("Couldn't find jump table for handleSoundStopped");
	}

	private int findJumpTableHandleSoundStopped() {
		return READ_WORD(findJumpTableHandleSoundStoppedAddr());			
	}

	// Other

	private boolean isSFX() {
		// Reads the slot found by the last native getPSGdata; slots 4 to 6 count as SFX.
		if (!isNativeEngine())
			throw new UnsupportedOperationException();

		if (metaChannel > 3)
			return true;
		return false;
	}

        /**
         * Tells if a sound is a SFX.
         * 
         * @param nSound - sound number as index of "playSound"
         * @return true if it is a sound effect, otherwise false
         */
        public boolean isSFX(int nSound) {
		if (nSound >= 48)
			nSound += 3;
		
                if (isNativeEngine()) {
                    // Undoes the shift because getPSGdata applies it again, and then reads
                    // metaChannel.
                    getPSGdata(nSound >= 51 ? nSound - 3 : nSound);
                    return isSFX();
                }
                
		int addrz80 = READ_WORD(findJumpTablePlaySound() + 2 * nSound);
                // In PSGlib mode an SFX stub has 0x19 at offset 3 and 0x0E at offset 8, as
                // replaceNativeEngineByPSGlib writes it.
                if (StaticAccess.readByte(addrz80 + 8) != 0x0E || StaticAccess.readByte(addrz80 + 3) != 0x19)
                    return false;
                
                return true;                	
        }
        
	public boolean isRepeat(int nSound) {
		boolean isSfx = isSFX(nSound);
		if (nSound >= 48)
			nSound += 3;

		int addrz80 = READ_WORD(findJumpTablePlaySound() + 2 * nSound);

		// The end jump word is at offset 11 in SFX stubs and at offset 9 in music stubs. It counts
		// as repeating when it equals the loop or repeat pointer word.
		if (isSfx) {
			if (READ_WORD(addrz80 + 11) == READ_WORD(getPointerSfxLoop()))
				return true;
		} else {
			if (READ_WORD(addrz80 + 9) == READ_WORD(getPointerRepeat()))
				return true;
		}
		return false;
	}

	public void setRepeat(int nSound, boolean repeat) {
		if (isNativeEngine())
			throw new UnsupportedOperationException();

		boolean isSfx = isSFX(nSound);
		if (nSound >= 48)
			nSound += 3;

		int place;
		if (isSfx)
			place = repeat ? getPointerSfxLoop() : getPointerSfx();
		else
			place = repeat ? getPointerRepeat() : getPointerNoRepeat();

		// Copies the chosen pointer word into the stub's end jump, without recording a
		// transaction.
		int newAddr = READ_WORD(place);
		int addrz80 = READ_WORD(findJumpTablePlaySound() + 2 * nSound);
		if (isSfx)
			StaticAccess.writeWord(addrz80 + 11, newAddr);
		else
			StaticAccess.writeWord(addrz80 + 9, newAddr);				
	}

	public Integer[] getPriorities() {
		if (priorities == null) {
			priorities = new HashMap<Integer, Integer>();
                        priorityAddresses = new HashMap<Integer, Integer>();
			// Each handleSoundRequest handler is traced to its priority store. A 0x18 byte at
			// offset 1 or 2 is followed by its displacement plus 2; otherwise offset 2 is used. A
			// match needs 0x21 with RAM_EFFECT_PRIORITY there, or, in native mode, 0xBB.
			for (int i = 0; i < getSoundCount(); i++) {
				int z80Addr = READ_WORD(findJumpTableHandleSoundRequest() + 2 * i);			

				int addrEffectPriority = z80Addr + 1;
				if (StaticAccess.readByte(addrEffectPriority) != 0x18)
					addrEffectPriority++;
				if (StaticAccess.readByte(addrEffectPriority) == 0x18)
					addrEffectPriority += StaticAccess.readByte(addrEffectPriority + 1) + 2;
				else
					addrEffectPriority = z80Addr + 2;

				if (StaticAccess.readByte(z80Addr) == 0xBB && isNativeEngine())
					addrEffectPriority = z80Addr;

				if (StaticAccess.readByte(addrEffectPriority) == 0x21
						&& StaticAccess.readWord(addrEffectPriority + 1) == RAM_EFFECT_PRIORITY
						|| StaticAccess.readByte(addrEffectPriority) == 0xBB
						&& isNativeEngine()) {
					int nValue = 0;
					if (StaticAccess.readByte(z80Addr) == 0x3E)
						nValue = StaticAccess.readByte(z80Addr + 1);
					else if (StaticAccess.readByte(z80Addr) == 0x3A
							&& StaticAccess.readWord(z80Addr + 1) == RAM_EFFECT_PRIORITY
							|| addrEffectPriority == z80Addr)
						nValue = 0x90;
					else if (StaticAccess.readByte(z80Addr) == 0xAF) {
						nValue = 0x0;
					} else
						continue;

					// The level is the high nibble: 0x3E 0x50 gives 5, a load from
					// RAM_EFFECT_PRIORITY or the native form counts as 0x90 (level 9), and 0xAF
					// gives 0.
					nValue = nValue >> 4;
					priorities.put(z80Addr, nValue);
                                        // When several handlers share a level, priorityAddresses
                                        // keeps the last one found.
                                        priorityAddresses.put(nValue, z80Addr);
				}
			}		
		}
		// Returns the known levels in ascending order.
		ArrayList<Integer> keys = new ArrayList<Integer>(priorityAddresses.keySet());
		
		Collections.sort(keys);
		return keys.toArray(new Integer[keys.size()]);
	}
	
        public HashMap<Integer, Integer> getPriorityAddresses() {
            if (priorityAddresses == null)
                getPriorities();
            return priorityAddresses;
        }

	public boolean hasPriority(int nSound) {
		if (nSound >= 48)
			nSound += 3;

		getPriorities();
				
		// A sound has a priority when its handler address is one found by getPriorities.
		return priorities.containsKey(
				READ_WORD(findJumpTableHandleSoundRequest() + 2 * nSound));									
	}

	public int getPriority(int nSound) {
		if (nSound >= 48)
			nSound += 3;

		getPriorities();
				
		return priorities.get(READ_WORD(findJumpTableHandleSoundRequest() + 2 * nSound));					
	}

	public void setPriority(int nSound, int nPrio) {
		if (nSound >= 48)
			nSound += 3;
		
		int addrPrio = findJumpTableHandleSoundRequest() + 2 * nSound;
		
		// Unboxing throws NullPointerException when no handler is known for nPrio.
		int addrLoadPrio = getPriorityAddresses().get(nPrio);
		if (StaticAccess.readWord(addrPrio) == addrLoadPrio)
			return;		
		// The transaction is recorded before the entry is repointed at the handler for the
		// requested level.
		TransactionManager.getInstance().addTransactionObject(this, nSound);
		StaticAccess.writeWord(addrPrio, addrLoadPrio);
	}

	private static int getBank() {
		// Bank used by READ_BYTE and READ_WORD, and loaded into the emulator's memory.
		return 2;
	}

	// ChangeListener interface

	@Override
	public String getChangeName() {
		return TextProvider.get("ChangeSound");
	}

	@Override
	public void fireChangeOccurred(Change change) {
		// Iterates over a copy, so listeners may add or remove listeners while being notified.
		for (ChangeListener listener : new LinkedList<ChangeListener>(listeners)) {
			listener.changeOccurred(change);
		}

	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		// Duplicates are ignored, and new listeners are put first, so they are notified before
		// older ones.
		if (!listeners.contains(listener)) {
			listeners.addFirst(listener);
		}
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

}
