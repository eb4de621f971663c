/*
 * Interprets Z80 code in the shared memory array. execute pushes a stop address and then calls
 * step until a return lifts SP past that address, a stop condition occurs, or a listener ends the
 * run. step reads the prefixes and the opcode, adds the T-states from the table, and dispatches on
 * the opcode's top two bits to the block handlers. These handlers share the decoded fields, the
 * index prefix and the flag helpers. Every memory write, OUT and IN passes through report, which
 * is also where ret() and reset() from a listener take effect, by throwing the shared Abort.
 */
package mastersystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Z80 that runs the game's routines on the caller's 64 KB memory array. It executes the
 * documented instruction set with the CB, DD, ED, FD, DDCB and FDCB prefixes and counts T-states.
 * No interrupts are raised. An undefined ED opcode throws IllegalArgumentException.
 * <p>
 * Listeners get every memory write as (address, byte, T-states) before the byte is stored, OUT as
 * (port, byte, T-states) and IN as (port, -1, T-states); the byte an IN loads is the one passed to
 * setInput during that report, 0xFF if nobody answers. During a report the registers are live and
 * getPC() is the address of the next instruction. Reads are not reported.
 * <p>
 * The stack starts at 0xDFF4. execute(address) runs the routine like a CALL: it pushes 0xC000 as
 * the return address, at 0xDFF2 on a balanced stack (this store is not reported), so the routine's own calls and pushes
 * start at 0xDFF1 and those of its subroutines at 0xDFEF, the byte Shop watches before it returns
 * twice. The run goes on until one of these happens:
 * <ul>
 * <li>a return (RET, RET cc, RETI, RETN or ret() from a listener) lifts SP above that return
 * address: execute returns true;</li>
 * <li>a HALT, reset() from a listener, or PC reaching 0xC000 (say through the pushed return
 * address without a return instruction): execute returns false and getPC() tells where it
 * stopped.</li>
 * </ul>
 * ret() and reset() from a listener end the running instruction at once, without the store that
 * was being reported. Registers, memory and the stack carry over from one call to the next;
 * reset() sets PC to 0 and SP back to 0xDFF4. An exception thrown by a listener leaves execute
 * unchanged.
 */
public class Z80 {

	private static final int STACK = 0xDFF4;
	private static final int STOP = 0xC000;
	/**
	 * Bit masks of the flags in F.
	 */
	private static final int CF = 0x01, NF = 0x02, PF = 0x04, HF = 0x10, ZF = 0x40, SF = 0x80;
	/**
	 * The flag tested by condition(y) for y / 2 = 0..3: Z, C, P/V, S.
	 */
	private static final int[] CONDITIONS = { ZF, CF, PF, SF };
	private static final int RUNNING = 0, RETURNED = 1, STOPPED = 2;
	/* Sign, zero and parity flags of each byte */
	private static final int[] SZP = new int[256];
	/* T-states of the unprefixed opcodes; taken branches (JR too) add theirs when taken */
	private static final int[] CYCLES = new int[256];
	/**
	 * T-states for opcodes 0x00-0x3F here and 0xC0-0xFF below. The prefix entries CB, DD, ED and
	 * FD are 0 because their handlers add their own costs.
	 */
	private static final int[] CYCLES_0 = { 4, 10, 7, 6, 4, 4, 7, 4, 4, 11, 7, 6, 4, 4, 7, 4,
			8, 10, 7, 6, 4, 4, 7, 4, 7, 11, 7, 6, 4, 4, 7, 4,
			7, 10, 16, 6, 4, 4, 7, 4, 7, 11, 16, 6, 4, 4, 7, 4,
			7, 10, 13, 6, 11, 11, 10, 4, 7, 11, 13, 6, 4, 4, 7, 4 };
	private static final int[] CYCLES_3 = { 5, 10, 10, 10, 10, 11, 7, 11, 5, 10, 10, 0, 10, 17, 7, 11,
			5, 10, 10, 11, 10, 11, 7, 11, 5, 4, 10, 11, 10, 0, 7, 11,
			5, 10, 10, 19, 10, 11, 7, 11, 5, 4, 10, 4, 10, 0, 7, 11,
			5, 10, 10, 4, 10, 11, 7, 11, 5, 6, 10, 4, 10, 0, 7, 11 };

	static {
		for (int v = 0; v < 256; v++) {
			// PF is set for an even number of one bits; for example, 0x03 gets PF and 0x01 does
			// not. ZF is set only for 0.
			SZP[v] = (v & SF) | (v == 0 ? ZF : 0) | (Integer.bitCount(v) % 2 == 0 ? PF : 0);
			// For opcodes 0x40-0xBF the cost is 7 when the operand is (HL) (z 6) or, below 0x80,
			// when the target is (HL) (y 6); HALT 0x76 stays at 4. For example, 0x7E and 0x77 cost
			// 7 and 0x47 costs 4.
			CYCLES[v] = v < 0x40 ? CYCLES_0[v] : v >= 0xC0 ? CYCLES_3[v - 0xC0]
					: v != 0x76 && ((v & 7) == 6 || (v < 0x80 && (v & 0x38) == 0x30)) ? 7 : 4;
		}
	}

	/** Ends the running instruction after ret() or reset() from a listener */
	private static final class Abort extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Abort() {
			// The exception has no message, no cause, no suppression and no stack trace, so the
			// one shared instance is cheap to throw on every abort.
			super(null, null, false, false);
		}
	}

	private static final Abort ABORT = new Abort();

	private final int[] memory;
	private OutputListener[] listeners = new OutputListener[0];
	private int a, f, b, c, d, e, h, l, ix, iy, sp = STACK, pc, i, r, im;
	private int af2, bc2, de2, hl2;
	private boolean iff1, iff2;
	private int cycles;
	private int input;
	/* SP after the return address pushed by execute */
	private int frame;
	private int state = STOPPED;
	/**
	 * Set by ret() or reset() during a report. report throws once all listeners have run, and step
	 * clears the flag at the start of each instruction.
	 */
	private boolean aborted;
	/* 0 for HL, 1 for IX, 2 for IY in the running instruction */
	private int prefix;

	public Z80(int[] memory) {
		this.memory = memory;
	}

	public boolean execute(int address) {
		// The stop address is stored straight into memory, bypassing write, so no listener sees
		// it. frame then marks the SP level that a return must rise above.
		sp = (sp - 2) & 0xFFFF;
		memory[sp] = STOP & 0xFF;
		memory[sp + 1] = STOP >> 8;
		frame = sp;
		pc = address;
		state = RUNNING;
		while (state == RUNNING) {
			// Checked before each instruction, so reaching 0xC000 by a jump, or by popping the
			// pushed address without a return instruction, ends the run.
			if (pc == STOP) {
				state = STOPPED;
			} else {
				try {
					step();
				} catch (Abort abort) {
					// ret() or reset() ended the instruction
				}
			}
		}
		return state == RETURNED;
	}

	public void ret() {
		// The pop happens at once, inside the listener. The flag makes report throw after the
		// remaining listeners, so the store or input being reported is skipped.
		aborted = true;
		doRet();
	}

	public void reset() {
		aborted = true;
		state = STOPPED;
		pc = 0;
		sp = STACK;
	}

	public void setInput(int value) {
		// This only matters during an IN report; in() sets the value back to 0xFF before each
		// report.
		input = value & 0xFF;
	}

	public void addOutputListener(OutputListener listener) {
		// A new array is built each time, so a report loop that is running over the old array is
		// not affected.
		listeners = Arrays.copyOf(listeners, listeners.length + 1);
		listeners[listeners.length - 1] = listener;
	}

	public void removeOutputListener(OutputListener listener) {
		List<OutputListener> list = new ArrayList<>(Arrays.asList(listeners));
		list.remove(listener);
		listeners = list.toArray(new OutputListener[0]);
	}

	public int getPC() {
		return pc;
	}

	public int getA() {
		return a;
	}

	public int getHL() {
		return h << 8 | l;
	}

	public int getDE() {
		return d << 8 | e;
	}

	public int getIX() {
		return ix;
	}

	public int getHLex() {
		return hl2;
	}

	public void setAF(int value) {
		a = (value >> 8) & 0xFF;
		f = value & 0xFF;
	}

	public void setBC(int value) {
		b = (value >> 8) & 0xFF;
		c = value & 0xFF;
	}

	public void setDE(int value) {
		d = (value >> 8) & 0xFF;
		e = value & 0xFF;
	}

	public void setHL(int value) {
		h = (value >> 8) & 0xFF;
		l = value & 0xFF;
	}

	public void setIX(int value) {
		ix = value & 0xFFFF;
	}

	private void report(int port, int value) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(port, value, cycles);
		}
		// This runs after every listener has seen the access. Throwing here skips the rest of the
		// caller, for example the store in write.
		if (aborted) {
			throw ABORT;
		}
	}

	private void write(int address, int value) {
		// Listeners run before the store, so during the report memory still holds the old byte.
		report(address, value);
		memory[address] = value;
	}

	private void write16(int address, int value) {
		write(address, value & 0xFF);
		// The high byte goes to address + 1, wrapping at 0xFFFF. An abort during the first report
		// skips both stores.
		write((address + 1) & 0xFFFF, value >> 8);
	}

	private int read16(int address) {
		return memory[address] | memory[(address + 1) & 0xFFFF] << 8;
	}

	private int in(int port) {
		// 0xFF is what an IN loads when no listener answers.
		input = 0xFF;
		report(port & 0xFF, -1);
		return input;
	}

	private int fetch() {
		int value = memory[pc];
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int fetchWord() {
		int low = fetch();
		return fetch() << 8 | low;
	}

	/* An opcode fetch, which steps the refresh register */
	private int fetchOp() {
		// Bit 7 of R is kept and only the low seven bits count: 0x7F becomes 0x00 and 0xFF becomes
		// 0x80.
		r = (r & 0x80) | ((r + 1) & 0x7F);
		return fetch();
	}

	private void push(int value) {
		write((sp - 1) & 0xFFFF, value >> 8);
		write((sp - 2) & 0xFFFF, value & 0xFF);
		// SP moves only after both writes, so an aborted push leaves SP where it was.
		sp = (sp - 2) & 0xFFFF;
	}

	private int pop() {
		int value = read16(sp);
		sp = (sp + 2) & 0xFFFF;
		return value;
	}

	private void doRet() {
		pc = pop();
		// For example, with frame 0xDFF2, popping the pushed 0xC000 leaves SP at 0xDFF4 and ends
		// the run, while nested returns leave SP at or below frame. The state test keeps a STOPPED
		// run from becoming RETURNED.
		if (state == RUNNING && sp > frame) {
			state = RETURNED;
		}
	}

	private void jr(boolean condition) {
		// The displacement is signed and counts from the byte after the instruction, so 0xFE (-2)
		// jumps back onto the JR itself. A taken JR costs 7 + 5 = 12.
		int displacement = (byte) fetch();
		if (condition) {
			pc = (pc + displacement) & 0xFFFF;
			cycles += 5;
		}
	}

	private boolean condition(int y) {
		// y 0..7 mean NZ, Z, NC, C, PO, PE, P, M: the condition holds when the flag is set exactly
		// when y is odd.
		return ((f & CONDITIONS[y >> 1]) != 0) == ((y & 1) != 0);
	}

	private int hl() {
		return prefix == 0 ? h << 8 | l : prefix == 1 ? ix : iy;
	}

	private void hl(int value) {
		value &= 0xFFFF;
		if (prefix == 0) {
			setHL(value);
		} else if (prefix == 1) {
			ix = value;
		} else {
			iy = value;
		}
	}

	/* The address of (HL), or of (IX+d)/(IY+d) with the displacement fetched */
	private int ea() {
		if (prefix == 0) {
			return hl();
		}
		// A DD or FD displacement costs 8 extra T-states. For example, IX 0x1000 with d 0xFE gives
		// 0x0FFE.
		cycles += 8;
		int displacement = (byte) fetch();
		return (hl() + displacement) & 0xFFFF;
	}

	/* Register r of B, C, D, E, H, L, -, A; H and L stand for the index register's halves */
	private int get(int r) {
		switch (r) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return hl() >> 8;
		case 5: return hl() & 0xFF;
		default: return a;
		}
	}

	private void set(int r, int value) {
		switch (r) {
		case 0: b = value; break;
		case 1: c = value; break;
		case 2: d = value; break;
		case 3: e = value; break;
		// Routing through hl() makes H and L here mean the high and low halves of IX or IY under a
		// prefix.
		case 4: hl(value << 8 | hl() & 0xFF); break;
		case 5: hl(hl() & 0xFF00 | value); break;
		default: a = value;
		}
	}

	/* Register pair p of BC, DE, HL, SP */
	private int pair(int p) {
		return p == 0 ? b << 8 | c : p == 1 ? d << 8 | e : p == 2 ? hl() : sp;
	}

	private void pair(int p, int value) {
		value &= 0xFFFF;
		if (p == 0) {
			setBC(value);
		} else if (p == 1) {
			setDE(value);
		} else if (p == 2) {
			hl(value);
		} else {
			sp = value;
		}
	}

	private void step() {
		aborted = false;
		prefix = 0;
		int op = fetchOp();
		// When several DD or FD bytes come in a row, the last one wins; each costs 4 T-states and
		// steps R.
		while (op == 0xDD || op == 0xFD) {
			prefix = op == 0xDD ? 1 : 2;
			cycles += 4;
			op = fetchOp();
		}
		cycles += CYCLES[op];
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1;
		// The top two bits pick the block: 0 for miscellaneous ops, 1 for LD r,r' and HALT, 2 for
		// arithmetic with A, 3 for branches, the stack and the prefixes.
		switch (op >> 6) {
		case 0: executeBlock0(op, y, z, p); break;
		case 1:
			if (op == 0x76) {
				// HALT ends the run with PC on the byte after the HALT.
				state = STOPPED;
			} else if (y == 6) {
				int address = ea();
				// Clearing the prefix after ea makes LD (IX+d),H store the real H rather than the
				// high byte of IX.
				prefix = 0;
				write(address, get(z));
			} else if (z == 6) {
				int value = memory[ea()];
				// Likewise, LD H,(IX+d) loads the real H.
				prefix = 0;
				set(y, value);
			} else {
				set(y, get(z));
			}
			break;
		// y selects the operation and the operand is a register or the byte at (HL) or (IX+d).
		case 2: alu(y, z == 6 ? memory[ea()] : get(z)); break;
		default: executeBlock3(op, y, z, p);
		}
	}

	private void executeBlock0(int op, int y, int z, int p) {
		switch (z) {
		case 0:
			if (y == 1) {
				// EX AF,AF' swaps A and F as one word with the shadow pair.
				int t = a << 8 | f;
				setAF(af2);
				af2 = t;
			} else if (y == 2) {
				// DJNZ decrements B without touching any flags.
				b = (b - 1) & 0xFF;
				jr(b != 0);
			} else if (y >= 3) {
				// y 3 is JR; y 4-7 are JR NZ, Z, NC and C, tested through condition(y - 4).
				jr(y == 3 || condition(y - 4));
			}
			break;
		case 1:
			if ((y & 1) == 0) {
				pair(p, fetchWord());
			} else {
				int v1 = hl(), v2 = pair(p), result = v1 + v2;
				// Bit 12 of the XOR gives the half carry out of bit 11, and bit 16 of the sum
				// gives the carry; S, Z and P are kept. For example, 0x0FFF + 1 sets HF, and
				// 0xFFFF + 1 gives 0 with CF set.
				f = (f & (SF | ZF | PF)) | (((v1 ^ v2 ^ result) >> 8) & HF) | (result >> 16);
				hl(result);
			}
			break;
		case 2:
			// p 0 uses (BC), p 1 uses (DE), and p 2 and 3 use an address operand. 0x22 and 0x2A
			// move HL (or IX/IY), while 0x32 and 0x3A move A.
			int address = p == 0 ? b << 8 | c : p == 1 ? d << 8 | e : fetchWord();
			if (op == 0x22) {
				write16(address, hl());
			} else if (op == 0x2A) {
				hl(read16(address));
			} else if ((y & 1) == 0) {
				write(address, a);
			} else {
				a = memory[address];
			}
			break;
		// INC rr and DEC rr change no flags and wrap through pair's mask.
		case 3: pair(p, pair(p) + ((y & 1) == 0 ? 1 : -1)); break;
		case 4:
		case 5:
		case 6:
			if (y == 6) {
				int target = ea();
				if (z == 6) {
					write(target, fetch());
					// LD (IX+d),n costs 10 + 4 + 8 - 3 = 19 T-states.
					cycles -= prefix == 0 ? 0 : 3;
				} else {
					// (HL) is read before the write, so INC (HL) costs 11 T-states and INC (IX+d)
					// costs 11 + 4 + 8 = 23.
					write(target, z == 4 ? inc(memory[target]) : dec(memory[target]));
				}
			} else {
				set(y, z == 4 ? inc(get(y)) : z == 5 ? dec(get(y)) : fetch());
			}
			break;
		default: executeAccumulatorOp(y);
		}
	}

	private void executeAccumulatorOp(int y) {
		int carry;
		switch (y) {
		case 0: // RLCA
			a = ((a << 1) | (a >> 7)) & 0xFF;
			// RLCA copies bit 7 into both bit 0 and the carry.
			f = (f & (SF | ZF | PF)) | (a & CF);
			break;
		case 1: // RRCA
			carry = a & 1;
			a = (a >> 1) | (carry << 7);
			f = (f & (SF | ZF | PF)) | carry;
			break;
		case 2: // RLA
			carry = a >> 7;
			a = ((a << 1) | (f & CF)) & 0xFF;
			f = (f & (SF | ZF | PF)) | carry;
			break;
		case 3: // RRA
			carry = a & 1;
			a = (a >> 1) | ((f & CF) << 7);
			f = (f & (SF | ZF | PF)) | carry;
			break;
		case 4: // DAA
			int correction = 0;
			carry = f & CF;
			if ((f & HF) != 0 || (a & 0x0F) > 9) {
				correction = 6;
			}
			if (carry != 0 || a > 0x99) {
				correction |= 0x60;
				carry = CF;
			}
			// For example, A 0x9A after an addition: the low nibble is over 9, so 6 is added; A is
			// over 0x99, so 0x60 is added and the carry is set. The result is 0x00 with CF and HF
			// set.
			int result = (f & NF) != 0 ? a - correction : a + correction;
			f = SZP[result & 0xFF] | (f & NF) | carry | ((a ^ result) & HF);
			a = result & 0xFF;
			break;
		case 5: // CPL
			a ^= 0xFF;
			f |= HF | NF;
			break;
		case 6: // SCF
			f = (f & (SF | ZF | PF)) | CF;
			break;
		default: // CCF
			// CCF moves the old carry into H and inverts the carry.
			f = (f & (SF | ZF | PF)) | ((f & CF) != 0 ? HF : CF);
		}
	}

	private void executeBlock3(int op, int y, int z, int p) {
		int value;
		switch (z) {
		case 0:
			if (condition(y)) {
				// A taken RET cc costs 5 + 6 = 11 T-states.
				cycles += 6;
				doRet();
			}
			break;
		case 1:
			if ((y & 1) == 0) {
				value = pop();
				if (p == 3) {
					setAF(value);
				} else {
					pair(p, value);
				}
			} else if (p == 0) {
				// For odd y, p 0 is RET, p 1 is EXX, p 2 is JP (HL) or (IX)/(IY), and p 3 is LD
				// SP,HL.
				doRet();
			} else if (p == 1) {
				int t = b << 8 | c;
				setBC(bc2);
				bc2 = t;
				t = d << 8 | e;
				setDE(de2);
				de2 = t;
				t = getHL();
				setHL(hl2);
				hl2 = t;
			} else if (p == 2) {
				pc = hl();
			} else {
				sp = hl();
			}
			break;
		case 2:
			value = fetchWord();
			if (condition(y)) {
				pc = value;
			}
			break;
		case 3:
			switch (y) {
			case 0: pc = fetchWord(); break;
			case 1: executeCB(); break;
			// OUT (n),A reports port n with A.
			case 2: report(fetch(), a); break;
			case 3: a = in(fetch()); break;
			case 4:
				// The old stack word is read before the write, and the register changes last, so
				// an abort leaves HL, IX or IY unchanged.
				value = read16(sp);
				write16(sp, hl());
				hl(value);
				break;
			case 5:
				// EX DE,HL always swaps the real HL, even after DD or FD.
				prefix = 0;
				value = getHL();
				setHL(getDE());
				setDE(value);
				break;
			// y 6 is DI and y 7 is EI.
			default: iff1 = iff2 = y == 7;
			}
			break;
		case 4:
			value = fetchWord();
			if (condition(y)) {
				// A taken CALL cc costs 10 + 7 = 17 T-states.
				cycles += 7;
				push(pc);
				pc = value;
			}
			break;
		case 5:
			if ((y & 1) == 0) {
				// PUSH AF puts A in the high byte.
				push(p == 3 ? a << 8 | f : pair(p));
			} else if (p == 0) {
				value = fetchWord();
				push(pc);
				pc = value;
			} else {
				// Only ED reaches this branch, because step consumes DD and FD bytes. Clearing the
				// prefix makes ED instructions ignore a DD or FD before them.
				prefix = 0;
				executeED(fetchOp());
			}
			break;
		case 6: alu(y, fetch()); break;
		default:
			push(pc);
			// RST jumps to y times 8; for example, 0xFF goes to 0x38.
			pc = y << 3;
		}
	}

	private void alu(int operation, int value) {
		switch (operation) {
		case 0: add(value, 0); break;
		case 1: add(value, f & CF); break;
		case 2: a = sub(value, 0); break;
		case 3: a = sub(value, f & CF); break;
		// AND sets H, while XOR and OR clear it; all three clear C and N.
		case 4: a &= value; f = SZP[a] | HF; break;
		case 5: a ^= value; f = SZP[a]; break;
		case 6: a |= value; f = SZP[a]; break;
		// CP sets the flags of A minus the value and leaves A unchanged.
		default: sub(value, 0);
		}
	}

	private void add(int value, int carry) {
		int result = a + value + carry;
		// Overflow occurs when both operands share a sign that the result lacks; for example, 0x7F
		// + 0x01 = 0x80 sets PF. The carry is bit 8 of a sum that is at most 0x1FF.
		f = (result & SF) | ((result & 0xFF) == 0 ? ZF : 0) | ((a ^ value ^ result) & HF)
				| (((a ^ ~value) & (a ^ result) & 0x80) != 0 ? PF : 0) | (result >> 8);
		a = result & 0xFF;
	}

	/* A minus value, with the flags set; A itself is left unchanged */
	private int sub(int value, int carry) {
		int result = a - value - carry;
		f = (result & SF) | ((result & 0xFF) == 0 ? ZF : 0) | ((a ^ value ^ result) & HF)
				| (((a ^ value) & (a ^ result) & 0x80) != 0 ? PF : 0) | NF | ((result >> 8) & CF);
		return result & 0xFF;
	}

	private int inc(int value) {
		int result = (value + 1) & 0xFF;
		// H is set when the low nibble wraps to 0, and P/V only at 0x7F to 0x80. C is kept.
		f = (f & CF) | (result & SF) | (result == 0 ? ZF : 0) | ((result & 0x0F) == 0 ? HF : 0)
				| (result == 0x80 ? PF : 0);
		return result;
	}

	private int dec(int value) {
		int result = (value - 1) & 0xFF;
		f = (f & CF) | (result & SF) | (result == 0 ? ZF : 0) | ((result & 0x0F) == 0x0F ? HF : 0)
				| (result == 0x7F ? PF : 0) | NF;
		return result;
	}

	private void executeCB() {
		int address, op;
		if (prefix == 0) {
			op = fetchOp();
			address = hl();
			// On top of CB's 0 in CYCLES: 8 T-states for a register, 12 for BIT (HL) and 15 for
			// other (HL) forms. For example, RLC B totals 8.
			cycles += (op & 7) != 6 ? 8 : (op & 0xC0) == 0x40 ? 12 : 15;
		} else {
			address = ea();
			op = fetch();
			// In DDCB and FDCB the displacement precedes the opcode, and the opcode is read
			// without stepping R. The total is 4 + 8 + 11 = 23 T-states, or 20 for BIT.
			cycles += (op & 0xC0) == 0x40 ? 8 : 11;
		}
		int z = op & 7;
		// With an index prefix, the operation always works on memory, whatever z is.
		int value = prefix != 0 || z == 6 ? memory[address] : get(z);
		int y = (op >> 3) & 7, bit = 1 << y;
		switch (op >> 6) {
		case 0: value = shift(y, value); break;
		case 1:
			// BIT sets Z and P/V when the bit is clear, and S only when bit 7 is tested and set.
			// Nothing is stored.
			f = (f & CF) | HF | ((value & bit) == 0 ? ZF | PF : 0) | (value & bit & SF);
			return;
		case 2: value &= ~bit; break;
		default: value |= bit;
		}
		if (prefix != 0 || z == 6) {
			write(address, value);
		} else {
			set(z, value);
		}
	}

	/* Rotates and shifts of the CB group: RLC, RRC, RL, RR, SLA, SRA, SLL, SRL */
	private int shift(int y, int value) {
		// Even y shifts left and takes the carry from bit 7; odd y shifts right and takes it from
		// bit 0.
		int carry = y % 2 == 0 ? value >> 7 : value & 1;
		switch (y) {
		case 0: value = value << 1 | carry; break;
		case 1: value = value >> 1 | carry << 7; break;
		case 2: value = value << 1 | (f & CF); break;
		case 3: value = value >> 1 | (f & CF) << 7; break;
		case 4: value <<= 1; break;
		// SRA keeps bit 7, so the sign is preserved.
		case 5: value = value >> 1 | (value & 0x80); break;
		// SLL shifts a 1 into bit 0.
		case 6: value = value << 1 | 1; break;
		default: value >>= 1;
		}
		value &= 0xFF;
		// All flags are replaced, so H and N end up cleared.
		f = SZP[value] | carry;
		return value;
	}

	private void executeED(int op) {
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, value;
		// ED costs 0 in CYCLES, so these additions are the totals; for example, IN r,(C) costs 12.
		if (op >= 0x40 && op < 0x80) {
			switch (z) {
			case 0:
				cycles += 12;
				value = in(c);
				f = (f & CF) | SZP[value];
				// y 6 is IN (C), which only sets the flags.
				if (y != 6) {
					set(y, value);
				}
				break;
			case 1:
				cycles += 12;
				// With y 6, the output value is 0.
				report(c, y == 6 ? 0 : get(y));
				break;
			case 2:
				cycles += 15;
				int v1 = hl(), v2 = pair(p), carry = f & CF;
				int result = (y & 1) == 0 ? v1 - v2 - carry : v1 + v2 + carry;
				int overflow = (y & 1) == 0 ? (v1 ^ v2) & (v1 ^ result) : (v1 ^ ~v2) & (v1 ^ result);
				// For 16-bit ADC and SBC, S comes from bit 15, Z from all 16 bits, H from bit 11
				// and C from bit 16. A negative SBC result gives C 1.
				f = ((result >> 8) & SF) | ((result & 0xFFFF) == 0 ? ZF : 0) | (((v1 ^ v2 ^ result) >> 8) & HF)
						| ((overflow & 0x8000) != 0 ? PF : 0) | ((y & 1) == 0 ? NF : 0) | ((result >> 16) & CF);
				hl(result);
				break;
			case 3:
				cycles += 20;
				value = fetchWord();
				if ((y & 1) == 0) {
					write16(value, pair(p));
				} else {
					pair(p, read16(value));
				}
				break;
			case 4:
				cycles += 8;
				value = a;
				a = 0;
				// NEG computes 0 - A: 0x01 becomes 0xFF with CF set, and 0x80 stays 0x80 with P/V
				// set.
				a = sub(value, 0);
				break;
			case 5:
				cycles += 14;
				// RETN and RETI share this code.
				iff1 = iff2;
				doRet();
				break;
			case 6:
				cycles += 8;
				// y & 3 of 0 or 1 gives IM 0, 2 gives IM 1, and 3 gives IM 2.
				im = (y & 3) == 0 ? 0 : (y & 3) - 1;
				break;
			default:
				cycles += y < 4 ? 9 : y < 6 ? 18 : 8;
				executeSpecial(y);
			}
		} else if (op >= 0xA0 && op < 0xC0 && y >= 4 && z < 4) {
			// A block instruction costs 16 T-states, or 21 when it repeats.
			cycles += 16;
			executeBlockInstruction(y, z);
		} else {
			// When no DD or FD came before, pc - 2 points back at the ED byte.
			throw new IllegalArgumentException("Undefined opcode ED " + Integer.toHexString(op) + " at "
					+ Integer.toHexString((pc - 2) & 0xFFFF));
		}
	}

	/* LD I,A; LD R,A; LD A,I; LD A,R; RRD; RLD */
	private void executeSpecial(int y) {
		int value;
		switch (y) {
		case 0: i = a; break;
		case 1: r = a; break;
		case 2:
		case 3:
			a = y == 2 ? i : r;
			// P/V takes a copy of IFF2.
			f = (f & CF) | (a & SF) | (a == 0 ? ZF : 0) | (iff2 ? PF : 0);
			break;
		case 4:
			value = memory[getHL()];
			// For example, A 0x12 and (HL) 0x34 give (HL) 0x23 and A 0x14. The write comes before
			// A changes, so an abort leaves A as it was.
			write(getHL(), (a << 4 | value >> 4) & 0xFF);
			a = (a & 0xF0) | (value & 0x0F);
			f = (f & CF) | SZP[a];
			break;
		case 5:
			value = memory[getHL()];
			// For example, A 0x12 and (HL) 0x34 give (HL) 0x42 and A 0x13.
			write(getHL(), (value << 4 | a & 0x0F) & 0xFF);
			a = (a & 0xF0) | (value >> 4);
			f = (f & CF) | SZP[a];
			break;
		default:
		}
	}

	/* LDI, CPI, INI, OUTI and their decrementing (y 5) and repeating (y 6, 7) forms */
	private void executeBlockInstruction(int y, int z) {
		// y 4 and 6 step HL (and DE) up; y 5 and 7 step them down.
		int step = (y & 1) == 0 ? 1 : -1, hl = getHL();
		boolean repeat;
		if (z == 0) {
			// The copy comes before any register changes, so an abort leaves HL, DE and BC as they
			// were.
			write(getDE(), memory[hl]);
			setDE(getDE() + step);
			// BC 0 wraps to 0xFFFF, so LDIR with BC 0 moves 65536 bytes.
			setBC((b << 8 | c) - 1);
			f = (f & (SF | ZF | CF)) | ((b | c) != 0 ? PF : 0);
			repeat = (b | c) != 0;
		} else if (z == 1) {
			int value = memory[hl], result = a - value;
			setBC((b << 8 | c) - 1);
			f = (f & CF) | NF | (result & SF) | ((result & 0xFF) == 0 ? ZF : 0) | ((a ^ value ^ result) & HF)
					| ((b | c) != 0 ? PF : 0);
			// CPIR and CPDR stop on a match or when BC reaches 0.
			repeat = (b | c) != 0 && (result & 0xFF) != 0;
		} else {
			if (z == 2) {
				write(hl, in(c));
			} else {
				b = (b - 1) & 0xFF;
				// OUTI decrements B before the output, whereas INI decrements it after the store.
				report(c, memory[hl]);
			}
			b = z == 2 ? (b - 1) & 0xFF : b;
			f = (f & CF) | NF | (b == 0 ? ZF : 0);
			repeat = b != 0;
		}
		setHL(hl + step);
		if (y >= 6 && repeat) {
			// Moving PC back two bytes re-executes the ED pair, so stop checks and listeners run
			// between iterations.
			pc = (pc - 2) & 0xFFFF;
			cycles += 5;
		}
	}
}
