/*
 * Models the video chip's two ports for the Z80's IN and OUT. processInput takes writes and
 * readByte takes reads, and both share one address counter, the two-byte control latch and the
 * read buffer. Data written through port 0 lands in VRAM or CRAM depending on the last control
 * code and is then passed to the listeners. The getters hand out the live arrays. A status read
 * reports the frame flag once for each frame that has passed since the previous status read.
 */
package mastersystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The Master System video chip as far as the editor needs it: 16 KB VRAM, 32 bytes of CRAM, the
 * registers, the data port (0) and the control port (1). Control words are sent low byte first;
 * the top two bits of the second byte select VRAM read (0, which fills the read buffer), VRAM
 * write (1), register write (2, register in the low four bits, value from the first byte) or CRAM
 * write (3). Data accesses step the address by one. After a VRAM data write, listeners get event
 * 3 with the VRAM address; after a CRAM write, event 2 with the colour index. Nothing else is
 * reported. The status frame flag is derived from the T-state count (228 per line, the frame
 * interrupt at line 192).
 */
public class TMS9918A {

	private static final int CYCLES_PER_LINE = 228;

	private final int linesPerFrame;
	private final int[] vram = new int[0x4000];
	private final int[] cram = new int[32];
	private final int[] registers = new int[16];
	private final List<OutputListener> listeners = new ArrayList<>();
	private int address;
	private int code;
	/**
	 * -1 means no first control byte is waiting. Any data or status access clears it, so the next
	 * control byte always starts a new word.
	 */
	private int latch = -1;
	private int readBuffer;
	private int lastStatusCycles;

	public TMS9918A(int linesPerFrame) {
		this.linesPerFrame = linesPerFrame;
	}

	public int[] getVRAM() {
		return vram;
	}

	public int[] getCRAM() {
		return cram;
	}

	public int getVerticalScroll() {
		return registers[9];
	}

	public void addOutputListener(OutputListener listener) {
		listeners.add(listener);
	}

	public int readByte(int port, int cycles) {
		latch = -1;
		if (port == 0) {
			int value = readBuffer;
			// Each read returns the buffered byte and refills the buffer from the current address,
			// so the data lags one byte behind the address.
			readBuffer = vram[address];
			address = (address + 1) & 0x3FFF;
			return value;
		}
		// Gives 0x80 only when a frame interrupt falls between the previous status read and this
		// one.
		int status = frames(cycles) > frames(lastStatusCycles) ? 0x80 : 0;
		lastStatusCycles = cycles;
		return status;
	}

	/* Frame interrupts raised up to the given T-state count */
	private int frames(int cycles) {
		return (cycles / CYCLES_PER_LINE + linesPerFrame - 192) / linesPerFrame;
	}

	public void processInput(int port, int value, int cycles) {
		if (port == 0) {
			latch = -1;
			// A data write also replaces the read buffer, so a following read returns the written
			// byte first.
			readBuffer = value;
			int written = address;
			address = (address + 1) & 0x3FFF;
			if (code == 3) {
				// Only the low five address bits pick the CRAM entry, so CRAM indices wrap every
				// 32 addresses.
				cram[written & 0x1F] = value;
				report(2, written & 0x1F, cycles);
			} else {
				vram[written] = value;
				report(3, written, cycles);
			}
		} else if (latch < 0) {
			latch = value;
			// The first byte already replaces the low byte of the address, before the second byte
			// arrives.
			address = (address & 0x3F00) | value;
		} else {
			code = value >> 6;
			address = ((value & 0x3F) << 8) | latch;
			latch = -1;
			if (code == 0) {
				// A read setup prefetches the first byte and steps the address, matching
				// readByte's one-byte lag.
				readBuffer = vram[address];
				address = (address + 1) & 0x3FFF;
			} else if (code == 2) {
				// The register value is the first byte of the word, which is now in the address's
				// low byte.
				registers[value & 0x0F] = address & 0xFF;
			}
		}
	}

	private void report(int event, int value, int cycles) {
		// Iterates over a copy, so listeners added or removed during a report take effect from the
		// next report.
		for (OutputListener listener : listeners.toArray(new OutputListener[0])) {
			listener.outputAvailable(event, value, cycles);
		}
	}
}
