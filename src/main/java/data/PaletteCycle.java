/*
 * Bank-2 palette with four colors when the byte before its pointer is 0x21, and no colors
 * otherwise.
 */
package data;

import rom.RomManager;

public class PaletteCycle extends Palette {
	public PaletteCycle(int address) {
		super(address, 2);
	}

	@Override
	public int getSize() {
		return RomManager.StaticAccess.readByte(getAddress() - 1) == 0x21 ? 4 : 0;
	}
}
