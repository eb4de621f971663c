package data;

import editor.Z80Factory;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

/**
 * Verbindet einen Zeitpunkt des Ablaufs des AlexKidd Enginecodes mit erzeugten Daten.
 */
public class AlexFrame {
	
	private final int[] vram;
	private final int destination;
	private final int length;
	
	/**
	 * Stellt einen Zeitpunkt dieses Codes dar.
	 * 
	 * @param address
	 *            Einsprunggadresse
	 * @param layoutData
	 *            Wert, der vor dem Ausführen in das Register A geladen wird
	 */
	public AlexFrame(final int address, final int layoutData) {
		super();
		// Full 64 KiB address space; the first 0xc000 bytes are copied from the start of the ROM
		// and the rest stay zero.
		final int[] ram = new int[0x10000];
		RomManager.StaticAccess.copyFromROM(0x0000, ram, 0x0, 0xc000);
		final Z80 cpu = Z80Factory.create(ram);
		final TMS9918A vdp = new TMS9918A(262);
		this.vram = vdp.getVRAM();
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int port, int value, int lastCycle) {
				// Writes to 0xffff switch bank 2 inside the emulated RAM. Ports 0x80 to 0xbf go to
				// the VDP with bit 0 as the selector. A negative value marks a read, and the VDP's
				// answer becomes the CPU input.
				if (port == 0xffff) {
					RomManager.StaticAccess.loadBank2(ram, value);
				} else if (port >> 6 == 2) {
					if (value < 0) {
						cpu.setInput(vdp.readByte(port & 1, lastCycle));
					} else {
						vdp.processInput(port & 1, value, lastCycle);
					}
				}
			}
		});
		this.destination = 0x2000;
		this.length = 0x160;
		// Puts the value into the high byte of AF, so 0x12 gives AF = 0x1200.
		cpu.setAF(layoutData << 8);
		cpu.execute(address);
	}
	
	/**
	 * Gibt die erste beschriebene Adresse des VRAMs zurück.
	 * 
	 * @return Adresse
	 */
	public int getDestination() {
		return destination;
	}
	
	/**
	 * Gibt die Länge des beschriebenen Bereichs des VRAMs zurück.
	 * 
	 * @return Länge
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * Gibt den VRAM nach der Bearbeitung zurück.
	 * 
	 * @return VRAM
	 */
	public int[] getVRAM() {
		return vram;
	}
	
	/**
	 * Gibt zurück, ob der angegebene Eintrag im beschriebenen Bereich des VRAMs liegt.
	 * 
	 * @return <code>true</code>, wenn der Eintrag enthalten ist
	 */
	public boolean contains(int screen) {
		// The address is 0x2000 plus screen times 32. Screen 3 gives 0x2060, which is inside.
		// Screen 11 gives 0x2160, which lies outside, since the range ends at 0x215f.
		int address = destination & 0x2000 | screen << 5;
		return address >= destination && address < destination + length;
	}
	
}
