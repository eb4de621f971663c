/*
 * Feeds the video chip control words, data bytes and status reads, and checks address wrap-around,
 * register writes, the read buffer and the frame interrupt flag.
 */
package mastersystem;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TMS9918ATest {

	private final TMS9918A vdp = new TMS9918A(262);

	private void control(int low, int high) {
		vdp.processInput(1, low, 0);
		vdp.processInput(1, high, 0);
	}

	@Test
	void controlWordsDataPortAndEvents() {
		List<String> events = new ArrayList<>();
		// The listener reads back the byte just stored at the reported address: port 3 for VRAM
		// writes, port 2 for CRAM writes.
		vdp.addOutputListener((port, value, cycles) -> events
				.add(port + " " + Integer.toHexString(value) + " " + (port == 3 ? vdp.getVRAM() : vdp.getCRAM())[value]));
		control(0xFE, 0x7F);// VRAM write at 0x3FFE
		for (int value = 0xA1; value <= 0xA3; value++) {
			vdp.processInput(0, value, 0);
		}
		control(0x20, 0x89);// register 9
		control(0x1F, 0xC0);// CRAM write at 31
		vdp.processInput(0, 0x3F, 0);
		vdp.processInput(0, 0x15, 0);
		vdp.processInput(1, 0x55, 0);
		vdp.readByte(1, 0);// a status read drops the half-written control word
		control(0x00, 0x40);
		vdp.processInput(0, 0x99, 0);
		// VRAM writes from 0x3FFE wrap to 0 after 0x3FFF and the CRAM write at 31 wraps to 0, so
		// 0xA3 and 0x15 both land at address 0.
		assertEquals(List.of("3 3ffe 161", "3 3fff 162", "3 0 163", "2 1f 63", "2 0 21", "3 0 153"), events);
		assertEquals(0x20, vdp.getVerticalScroll());
		vdp.getVRAM()[0x11] = 0x22;
		control(0x10, 0x00);// VRAM read at 0x0010 fills the read buffer
		vdp.getVRAM()[0x10] = 0x11;
		// The buffer was filled when the read address was set, before VRAM[0x10] changed, so the
		// first read gives 0 and the next gives 0x22 from 0x11.
		assertEquals(0x00, vdp.readByte(0, 0));
		assertEquals(0x22, vdp.readByte(0, 0));
	}

	@Test
	void statusReportsEachFrameInterruptOnce() {
		assertEquals(0, vdp.readByte(1, 191 * 228));
		assertEquals(0x80, vdp.readByte(1, 192 * 228));
		assertEquals(0, vdp.readByte(1, 193 * 228));
		assertEquals(0x80, vdp.readByte(1, (262 + 192) * 228));
	}
}
