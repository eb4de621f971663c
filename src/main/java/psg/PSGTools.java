/*
 * Converts a VGM command stream into a frame-based PSG byte stream and shrinks such streams with
 * back references. getPSGdata keeps the pending value of each of eight registers; at every frame
 * boundary writeChanges emits only the registers that differ from the last written values, and a
 * wait byte follows. compressPSG first expands any references into plain bytes, then encodes them
 * again greedily, indexing each four-byte literal sequence it has written.
 */
package psg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vgm.VGMInterpreter;

/**
 * Turns SN76489 writes into the PSG byte stream and compresses that stream. The stream holds latch
 * bytes 0x80|reg<<4|low4, data bytes 0x40|high6 for tone registers, 0x38+n to end the frame and wait
 * n more frames, references 0x08-0x37 to a block of (value - 4) bytes at a 2-byte little-endian
 * offset from the start, and 0 at the end.
 */
public class PSGTools {
	/**
	 * Reference lengths a value byte can hold: 4 (0x08) to 0x33 (0x37).
	 */
	private static final int MIN_REFERENCE = 4;
	private static final int MAX_REFERENCE = 0x37 - 4;

	/**
	 * Returns the PSG stream of the VGM's writes, one frame per samplesPerFrame samples, ending in 0.
	 * Each frame holds the registers changed in it.
	 */
	public static int[] getPSGdata(VGMInterpreter vgm, int samplesPerFrame) throws IOException {
		// registers holds pending values (10-bit tones, 0x400 marking a noise write),
		// registerValues the last written ones; both start at -1, so a register never written is
		// never emitted.
		int[] registers = new int[8];
		int[] registerValues = new int[8];
		Arrays.fill(registers, -1);
		Arrays.fill(registerValues, -1);
		int registerIndex = -1;
		List<Integer> result = new ArrayList<>();
		long samples = 0;
		long frameEnd = samplesPerFrame;
		for (int command = vgm.next(); command != VGMInterpreter.END; command = vgm.next()) {
			if (command < 0) {
				// A negative command is a wait of -command samples; each frame boundary it crosses
				// closes a frame. Example: samplesPerFrame 735 and a wait of 1470 from 0 close two
				// frames.
				for (samples -= command; samples >= frameEnd; frameEnd += samplesPerFrame) {
					writeChanges(registers, registerValues, result);
					// Waits in a row merge up to 0x3F.
					int last = result.isEmpty() ? 0 : result.get(result.size() - 1);
					// Example: three frames in a row without changes give 0x38, then 0x39, then
					// 0x3A.
					if ((last & 0xF8) == 0x38 && last < 0x3F)
						result.set(result.size() - 1, last + 1);
					else
						result.add(0x38);
				}
			} else {
				boolean latch = (command & 0x80) != 0;
				if (latch)
					registerIndex = (command & 0x70) >> 4;
				else if (registerIndex < 0)
					continue;
				// Odd registers (volumes) take only 4 bits, as does the noise register.
				if ((registerIndex & 1) != 0)
					registers[registerIndex] = command & 0x0F;
				else if (registerIndex == 6)
					// A noise write restarts the noise, so it always counts as a change.
					registers[registerIndex] = 0x400 | (command & 0x0F);
				else if (latch)
					registers[registerIndex] = (registers[registerIndex] & 0x3F0) | (command & 0x0F);
				else
					registers[registerIndex] = ((command & 0x3F) << 4) | (registers[registerIndex] & 0x0F);
			}
		}
		writeChanges(registers, registerValues, result);
		result.add(0);
		return result.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Writes the registers that differ from registerValues, and then takes them over.
	 */
	private static void writeChanges(int[] registers, int[] registerValues, List<Integer> result) {
		for (int i = 0; i < registers.length; i++) {
			if (registers[i] != registerValues[i]) {
				result.add(0x80 | (i << 4) | (registers[i] & 0x0F));
				// Tone registers get a data byte when their upper six bits changed.
				if ((i & 1) == 0 && i < 6 && (registerValues[i] & ~0x0F) != (registers[i] & ~0x0F))
					result.add(0x40 | (registers[i] >> 4));
			}
			// Clears the noise flag, so the same noise value is written again only after a new
			// noise write sets 0x400.
			registers[i] &= 0x3FF;
			registerValues[i] = registers[i];
		}
	}

	/**
	 * Adds 3-byte back references to a PSG stream. References already in data are expanded first.
	 * The result is never longer than data.
	 */
	public static int[] compressPSG(int[] data) {
		int[] plain = new int[0];
		int length = 0;
		for (int i = 0; i < data.length; i++) {
			int blockStart = i, blockLength = 1;
			if (data[i] >= 0x08 && data[i] < 0x38) {
				// A reference's 2-byte offset points into data, and its bytes are copied from
				// there.
				blockStart = data[i + 1] | data[i + 2] << 8;
				blockLength = data[i] - 4;
				i += 2;
			}
			if (length + blockLength > plain.length)
				plain = Arrays.copyOf(plain, 2 * (length + blockLength));
			System.arraycopy(data, blockStart, plain, length, blockLength);
			length += blockLength;
		}

		int[] result = new int[length];
		// Marks positions in result that hold copied bytes; references point only at these, so a
		// reference never lands on another reference.
		boolean[] literal = new boolean[length];
		int resultLength = 0;
		// Positions in result where MIN_REFERENCE literal bytes start, by those bytes
		Map<Integer, List<Integer>> starts = new HashMap<>();
		for (int i = 0; i < length;) {
			int bestStart = -1, bestLength = 0;
			if (i + MIN_REFERENCE <= length)
				for (int start : starts.getOrDefault(key(plain, i), List.of())) {
					int n = 0;
					// A match stops at MAX_REFERENCE, at either end, at a non-literal byte, at a
					// mismatch or at a 0 byte, so the end mark is never taken into a reference.
					while (n < MAX_REFERENCE && i + n < length && start + n < resultLength && literal[start + n]
							&& result[start + n] == plain[i + n] && plain[i + n] != 0)
						n++;
					if (n > bestLength) {
						bestStart = start;
						bestLength = n;
					}
				}
			if (bestLength >= MIN_REFERENCE) {
				// Example: 10 matched bytes at result offset 0x0123 are written as 0x0E, 0x23,
				// 0x01.
				result[resultLength++] = bestLength + 4;
				result[resultLength++] = bestStart & 0xFF;
				result[resultLength++] = bestStart >> 8;
				i += bestLength;
			} else {
				literal[resultLength] = true;
				result[resultLength++] = plain[i++];
				// After each literal, the four bytes ending at it are indexed by their start
				// position.
				int start = resultLength - MIN_REFERENCE;
				// The offset word reaches 0xFFFF.
				if (start >= 0 && start <= 0xFFFF && literal[start])
					starts.computeIfAbsent(key(result, start), k -> new ArrayList<>()).add(start);
			}
		}
		// The input comes back unchanged unless the result is shorter.
		return resultLength < data.length ? Arrays.copyOf(result, resultLength) : data;
	}

	private static int key(int[] data, int start) {
		// Packs four values into one int; for byte values 0-255 different sequences give different
		// keys.
		return data[start] | data[start + 1] << 8 | data[start + 2] << 16 | data[start + 3] << 24;
	}
}
