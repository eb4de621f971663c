/*
 * Runs short machine-code strings on the Z80 core over a plain 64 KB memory and checks flags,
 * results, cycle counts and what its output listeners receive. execute(address) runs until the
 * code returns as a called routine would, giving true, or stops on HALT, on PC reaching 0xC000 or
 * on reset(), giving false. Listeners hear of each memory write and port access before it takes
 * effect: ports above 0xFF are memory addresses, and a value of -1 marks an input, which setInput
 * answers. The last test runs the program's checksum routine on a seeded random image.
 */
package mastersystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import editors.KiddEd;
import rom.RomManager;

class Z80Test {

	private final int[] memory = new int[0x10000];
	private final Z80 cpu = new Z80(memory);
	private final List<String> reports = new ArrayList<>();

	private void load(int address, String hex) {
		// Bytes must be separated by single spaces; a double space gives an empty token that
		// parseInt rejects.
		String[] bytes = hex.trim().split(" ");
		for (int i = 0; i < bytes.length; i++) {
			memory[address + i] = Integer.parseInt(bytes[i], 16);
		}
	}

	/* Runs the code at 0x0100 with AF = 0, then PUSH AF; POP HL; RET, and gives AF */
	private int af(String code) {
		load(0x100, code + " F5 E1 C9");
		cpu.setAF(0);
		assertTrue(cpu.execute(0x100));
		// HL holds AF: A in the high byte, flags in the low, so 0x0593 for the CP case means A
		// stayed 0x05.
		return cpu.getHL();
	}

	@Test
	void arithmeticAndDaaSetTheFlags() {
		assertEquals(0x8094, af("3E 7F C6 01"), "ADD: sign, half carry, overflow");
		assertEquals(0x7F16, af("3E 80 D6 01"), "SUB: half borrow, overflow");
		assertEquals(0x0051, af("37 3E FF CE 00"), "ADC: zero, half carry, carry");
		assertEquals(0x0593, af("3E 05 FE 06"), "CP keeps A");
		assertEquals(0xFF92, af("AF 3D"), "DEC");
		assertEquals(0xFF93, af("3E 01 ED 44"), "NEG");
		assertEquals(0x0054, af("3E F0 E6 0F"), "AND: zero, half carry, parity");
		assertEquals(0x4214, af("3E 15 C6 27 27"), "DAA after ADD");
		assertEquals(0x2706, af("3E 42 D6 15 27"), "DAA after SUB");
		assertEquals(0x0055, af("3E 99 C6 01 27"), "DAA carry");
		assertEquals(0x0094, af("21 FF 7F 01 01 00 ED 4A 22 00 C1"), "ADC HL");
		// The 16-bit result is read back from 0xC100 low byte first.
		assertEquals(0x8000, memory[0xC100] | memory[0xC101] << 8);
		assertEquals(0x0093, af("21 00 00 11 01 00 37 ED 52 22 00 C1"), "SBC HL");
		assertEquals(0xFFFE, memory[0xC100] | memory[0xC101] << 8);
		assertEquals(0x0045, af("AF 21 00 80 01 00 80 09 22 00 C1"), "ADD HL keeps S, Z, P");
		assertEquals(0, memory[0xC100] | memory[0xC101] << 8);
	}

	@Test
	void rotatesShiftsAndBitOperations() {
		assertEquals(0x0301, af("3E 81 07"), "RLCA");
		assertEquals(0x8001, af("37 3E 01 1F"), "RRA");
		assertEquals(0xC084, af("3E 80 CB 2F"), "SRA");
		assertEquals(0x0045, af("3E 01 CB 3F"), "SRL");
		assertEquals(0x0001, af("37 21 00 C1 36 80 CB 16"), "RL (HL)");
		assertEquals(0x01, memory[0xC100]);
		assertEquals(0x1300, af("21 00 C1 36 34 3E 12 ED 6F"), "RLD");
		assertEquals(0x42, memory[0xC100]);
		assertEquals(0x8090, af("3E 80 CB 7F"), "BIT 7 set");
		assertEquals(0x0054, af("AF CB 47"), "BIT 0 clear");
		// SET 7 and RES 0 on (IX+5), RRC (IY+10), BIT 3 on (IX+5)
		assertEquals(0x0054, af("DD 21 00 C1 DD 36 05 0F DD CB 05 FE DD CB 05 86 FD 21 FB C0 FD CB 0A 0E DD CB 05 5E"));
		assertEquals(0x47, memory[0xC105]);
	}

	@Test
	void indexRegistersAndBlockInstructions() {
		// IX, IY with displacements, INC (IY-13), ADD IX,DE, PUSH IX, POP IY
		load(0x100, "DD 21 00 C1 FD 21 10 C1 3E 77 DD 77 03 FD 46 F3 FD 34 F3 11 01 00 DD 19 DD E5 FD E1 FD 7E 02 C9");
		assertTrue(cpu.execute(0x100));
		assertEquals(0xC101, cpu.getIX());
		assertEquals(0x78, cpu.getA());
		load(0x200, "11 22 33 44");
		load(0x100, "21 00 02 11 00 C1 01 04 00 ED B0 C9");
		assertTrue(cpu.execute(0x100));
		// LDIR copies the four bytes placed at 0x0200 and leaves HL and DE just past both blocks.
		assertArrayEquals(new int[] { 0x11, 0x22, 0x33, 0x44 }, Arrays.copyOfRange(memory, 0xC100, 0xC104));
		assertEquals(0x0204, cpu.getHL());
		assertEquals(0xC104, cpu.getDE());
		// CPIR stops on the match with Z, N and BC != 0
		load(0x100, "21 00 02 01 10 00 3E 33 ED B1 F5 D1 C9");
		assertTrue(cpu.execute(0x100));
		assertEquals(0x0203, cpu.getHL());
		assertEquals(0x3346, cpu.getDE());
		// OTIR and INIR report every port access and every store
		cpu.addOutputListener((port, value, cycles) -> {
			reports.add(Integer.toHexString(port) + " " + value);
			if (value < 0) {
				cpu.setInput(0x5A);
			}
		});
		load(0x100, "21 00 02 06 03 0E BE ED B3 21 00 C1 06 02 0E BF ED B2 C9");
		assertTrue(cpu.execute(0x100));
		// OTIR's values are the bytes 0x11, 0x22 and 0x33 from 0x0200, shown in decimal.
		assertEquals(List.of("be 17", "be 34", "be 51", "bf -1", "c100 90", "bf -1", "c101 90"), reports);
	}

	@Test
	void writesAndPortsAreReportedBeforeTheStore() {
		cpu.addOutputListener((port, value, cycles) -> {
			// memory[port] is read during the report and is still 0 for both writes, which shows
			// the report comes before the store.
			reports.add(Integer.toHexString(port) + " " + value + " " + Integer.toHexString(cpu.getPC())
					+ (port > 0xFF ? " " + memory[port] : ""));
			if (port == 0xDC) {
				cpu.setInput(0x3C);
			}
		});
		load(0x100, "3E 82 32 FF FF 21 34 12 22 94 C0 D3 BE DB DD 6F DB DC C9");
		assertTrue(cpu.execute(0x100));
		assertEquals(List.of("ffff 130 105 0", "c094 52 10b 0", "c095 18 10b 0", "be 130 10d", "dd -1 10f", "dc -1 112"),
				reports);
		assertEquals(0x82, memory[0xFFFF]);
		assertEquals(0x12FF, cpu.getHL(), "an unanswered IN reads 0xFF");
		assertEquals(0x3C, cpu.getA());
		// T-states between two OUTs: LD BC 10, LDIR 21+16, LD B 7, DJNZ 13+8, SET 0,(IX+0) 23, OUT 11
		List<Integer> cycles = new ArrayList<>();
		// A new core carries none of the listeners above; the third listener argument is the
		// running T-state count, so the first and last OUT differ by 10 + 21 + 16 + 7 + 13 + 8 +
		// 23 + 11 = 109.
		Z80 fresh = new Z80(memory);
		fresh.addOutputListener((port, value, t) -> cycles.add(t));
		load(0x100, "D3 00 01 02 00 ED B0 06 02 10 FE DD CB 00 C6 D3 00 C9");
		fresh.execute(0x100);
		assertEquals(109, cycles.get(cycles.size() - 1) - cycles.get(0));
	}

	@Test
	void executeReturnsLikeACallAndStopsOtherwise() {
		// DJNZ loop, CALL, RET NZ not taken, RET
		load(0x100, "06 03 AF 3C 10 FD CD 10 01 C9");
		load(0x110, "FE 03 C0 3E 09 C9");
		assertTrue(cpu.execute(0x100));
		assertEquals(9, cpu.getA());
		load(0x100, "ED 73 00 C1 C9");
		cpu.execute(0x100);
		// The byte this routine leaves at 0xC100 is compared at the end, after the HALT, PC and
		// reset stops.
		int stack = memory[0xC100];
		load(0x100, "00 76");
		assertFalse(cpu.execute(0x100), "HALT");
		assertEquals(0x102, cpu.getPC());
		load(0x100, "C3 00 C0");
		assertFalse(cpu.execute(0x100), "PC reaching 0xC000");
		assertEquals(0xC000, cpu.getPC());
		cpu.addOutputListener((port, value, cycles) -> {
			if (port == 0xFFFD) {
				// reset() from a listener stops execute with false before the write lands, so
				// 0xFFFD keeps 0.
				cpu.reset();
			}
		});
		load(0x100, "3E 01 32 FD FF C9");
		assertFalse(cpu.execute(0x100), "reset()");
		assertEquals(0, memory[0xFFFD]);
		load(0x100, "ED 73 00 C1 C9");
		cpu.execute(0x100);
		assertEquals(stack, memory[0xC100], "the stack is balanced after each kind of stop");
		load(0x100, "ED 00");
		// An opcode the core does not recognise throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> cpu.execute(0x100));
		RuntimeException thrown = new ArrayIndexOutOfBoundsException();
		cpu.addOutputListener((port, value, cycles) -> {
			throw thrown;
		});
		load(0x100, "32 00 C1 C9");
		// A listener's exception leaves execute as the same instance, not wrapped.
		assertSame(thrown, assertThrows(RuntimeException.class, () -> cpu.execute(0x100)));
	}

	@Test
	void retFromAListenerLeavesTheRunningRoutine() {
		cpu.addOutputListener((port, value, cycles) -> {
			if (port == 0xC100) {
				reports.add(Integer.toHexString(port));
				// ret() on the first LDIR store returns to the caller at once: the store never
				// happens, LDIR does not resume, and the caller sets A to 0x55.
				cpu.ret();
			} else if (port == 0xDFEF && cpu.getHL() >= 0x8000) {
				// as Shop does on a subroutine's push
				cpu.ret();
				// The first ret() leaves the subroutine and the second the frame execute started,
				// so execute returns true with A still 1.
				cpu.ret();
			}
		});
		// The subroutine's LDIR is left on its first store, without the store or a rewind
		load(0x100, "CD 10 01 3E 55 C9");
		load(0x110, "3E 01 21 00 02 11 00 C1 01 04 00 ED B0 3E 02 C9");
		assertTrue(cpu.execute(0x100));
		assertEquals(0x55, cpu.getA());
		assertEquals(0, memory[0xC100]);
		assertEquals(List.of("c100"), reports);
		load(0x100, "ED 73 00 C2 C9");
		cpu.execute(0x100);
		int stack = memory[0xC200];
		load(0x100, "CD 20 01 3E 55 C9");
		load(0x120, "3E 01 21 00 90 E5 3E 02 E1 C9");
		assertTrue(cpu.execute(0x100), "the second ret() leaves execute");
		assertEquals(1, cpu.getA());
		load(0x100, "ED 73 00 C2 C9");
		cpu.execute(0x100);
		assertEquals(stack, memory[0xC200]);
	}

	@Test
	void checksumResourceRunAsKiddEdRunsIt() throws Exception {
		int[] rom = new int[0x10000];
		// A fixed seed gives the same image on every run.
		Random random = new Random(3);
		for (int i = 0; i < rom.length; i++) {
			rom[i] = random.nextInt(256);
		}
		// Z80Factory patches these in the low 32 KB copy only
		rom[0x02EC] = rom[0x02ED] = rom[0x0341] = rom[0x0343] = 0x12;
		int sum = 0;
		for (int i = 0; i < rom.length; i++) {
			// The 16 header bytes at 0x7FF0-0x7FFF count as 0; the header is written only after
			// this sum.
			sum += i < 0x7FF0 || i >= 0x8000 ? rom[i] : 0;
		}
		for (int i = 0; i < 8; i++) {
			rom[0x7FF0 + i] = "TMR SEGA".charAt(i);
		}
		rom[0x7FFF] = 0x4E;// 64 KB
		RomManager.StaticAccess.setRom(new int[][] { rom, rom.clone() });
		Method method = KiddEd.class.getDeclaredMethod("calcSEGAchecksum");
		method.setAccessible(true);
		// invoke returns the boxed checksum; the expected sum is masked to 16 bits.
		assertEquals(sum & 0xFFFF, method.invoke(null));
		rom[0x7FF0] = 0;
		// With the header's first byte cleared the routine throws IOException, which reflection
		// wraps in InvocationTargetException.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> method.invoke(null));
		assertInstanceOf(IOException.class, e.getCause());
	}
}
