/*
 * A single callback through which the Z80 and TMS9918A emulations push memory writes, port I/O and
 * VDP events to registered listeners.
 */
package mastersystem;

/**
 * Receives what the emulated chips report. The Z80 reports memory writes as (16-bit address, byte,
 * T-states), OUT as (8-bit port, byte, T-states) and IN as (8-bit port, -1, T-states). The
 * TMS9918A reports event 3 for a VRAM data write (value = VRAM address) and event 2 for a CRAM
 * write (value = colour index).
 */
public interface OutputListener {

	void outputAvailable(int port, int value, int cycles);
}
