/*
 * Stand-in for the emulator that KiddEd's "Run in emulator" starts. The real emulator is another program
 * the user chooses; this one only reads the ROM file it is handed and prints the ROM's size and its
 * "TMR SEGA" header, so that the menu can be run where no emulator is installed.
 *
 * Build:  javac -d target/emulator stubs/Emulator.java && jar cfe target/Emulator.jar Emulator -C target/emulator .
 * Then choose target/Emulator.jar under File > Run in emulator > Select emulator...
 */
import java.nio.file.Files;
import java.nio.file.Paths;

public class Emulator {

	public static void main(String[] args) throws Exception {
		byte[] rom = Files.readAllBytes(Paths.get(args[0]));
		System.out.println("ROM " + args[0] + ": " + rom.length + " bytes");
		// Only this offset is read, so ROMs under 0x8000 bytes print "No header", though the SMS
		// layout also places headers at 0x1FF0 or 0x3FF0.
		int header = 0x7FF0;
		if (rom.length < header + 16) {
			System.out.println("No header");
			return;
		}
		StringBuilder bytes = new StringBuilder();
		for (int i = header; i < header + 16; i++) {
			bytes.append(String.format("%02X ", rom[i] & 0xFF));
		}
		System.out.println("Header: " + bytes.toString().trim());
		System.out.println("Signature: " + new String(rom, header, 8, "US-ASCII"));
		System.out.println(String.format("Checksum: %04X, product: %02X%02X, version: %X, region: %X, size code: %X",
				(rom[header + 10] & 0xFF) | (rom[header + 11] & 0xFF) << 8, rom[header + 13] & 0xFF, rom[header + 12] & 0xFF,
				rom[header + 14] & 0x0F, (rom[header + 15] & 0xF0) >> 4, rom[header + 15] & 0x0F));
	}
}
