/*
 * Holds an IPS patch as a list of records that can be read from a file or stream, built by
 * comparing a ROM with the original file, applied to a ROM, written out again or listed. Each
 * constructor fills the list through add, in file order or in ascending offset order. apply,
 * getAffectedLocations, calculateSize, writeToFile and toString all walk the same list in that
 * order.
 */
package patching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An IPS patch: "PATCH", records of a 3-byte offset, a 2-byte size and the data (size 0 for a run of
 * one value with a 2-byte count), then "EOF".
 */
public class IPS {
	/** "EOF" read as an offset ends the records. */
	private static final int EOF = 0x454F46;
	/** Shortest run of one value written as a run record. */
	private static final int MIN_RUN = 8;

	/** A record writes data at offset; a run is kept as a run record. */
	private record Record(int offset, int[] data, boolean run) {
	}

	/**
	 * apply writes records in this order, so where two overlap the later one wins.
	 */
	private final List<Record> records = new ArrayList<>();

	/**
	 * Reads an IPS file.
	 */
	public IPS(File file) throws IOException {
		this(new FileInputStream(file));
	}

	/**
	 * Reads an IPS patch from a stream and closes it. A null stream (a missing resource) is an
	 * IOException.
	 */
	public IPS(InputStream stream) throws IOException {
		if (stream == null)
			throw new IOException("IPS patch not found");
		try (DataInputStream in = new DataInputStream(stream)) {
			byte[] header = new byte[5];
			in.readFully(header);
			if (!"PATCH".equals(new String(header, "US-ASCII")))
				throw new IOException("Not an IPS patch");
			while (true) {
				// DataInputStream reads big-endian, so one byte and one short give the 3-byte
				// offset.
				int offset = in.readUnsignedByte() << 16 | in.readUnsignedShort();
				if (offset == EOF)
					break;
				int size = in.readUnsignedShort();
				if (size == 0) {
					// A run record is a 2-byte count and one value, expanded to a full array so
					// apply and the size methods treat it like data.
					int[] data = new int[in.readUnsignedShort()];
					Arrays.fill(data, in.readUnsignedByte());
					add(offset, data, true);
				} else {
					byte[] bytes = new byte[size];
					in.readFully(bytes);
					int[] data = new int[size];
					for (int i = 0; i < size; i++)
						data[i] = bytes[i] & 0xFF;
					add(offset, data, false);
				}
			}
		} catch (EOFException e) {
			throw new IOException("IPS patch truncated", e);
		}
	}

	/**
	 * Creates the patch from the original ROM file to rom. Bytes of rom past the end of the file
	 * are all part of the patch.
	 */
	public IPS(int[] rom, File originalRomFile) throws IOException {
		byte[] original = Files.readAllBytes(originalRomFile.toPath());
		int i = 0;
		while (i < rom.length) {
			// Equal bytes are skipped; bytes past the original's end always count as different.
			if (i < original.length && (original[i] & 0xFF) == rom[i]) {
				i++;
				continue;
			}
			int end = i + 1;
			// A run needs MIN_RUN equal bytes from here and is checked only when that many remain.
			if (i + MIN_RUN <= rom.length && isRun(rom, i)) {
				// A run of one value, as in an expanded ROM, becomes a run record.
				while (end < rom.length && rom[end] == rom[i] && end - i < 0xFFFF)
					end++;
				int[] data = new int[end - i];
				Arrays.fill(data, rom[i]);
				add(i, data, true);
			} else {
				// Collects differing bytes up to the next equal byte or run.
				while (end < rom.length && end - i < 0xFFFF
						&& (end >= original.length || (original[end] & 0xFF) != rom[end])
						&& !(end + MIN_RUN <= rom.length && isRun(rom, end)))
					end++;
				add(i, Arrays.copyOfRange(rom, i, end), false);
			}
			i = end;
		}
	}

	private static boolean isRun(int[] rom, int start) {
		// Compares the next MIN_RUN - 1 values with the first; callers ensure start + MIN_RUN is
		// within rom.
		for (int i = 1; i < MIN_RUN; i++)
			if (rom[start + i] != rom[start])
				return false;
		return true;
	}

	private void add(int offset, int[] data, boolean run) {
		records.add(new Record(offset, data, run));
	}

	/**
	 * Returns a patched copy of rom, grown where a record reaches past its end. rom is left as it
	 * is.
	 */
	public int[] apply(int[] rom) {
		int length = rom.length;
		// Grows to cover every record: a 0x40000 rom with 16 bytes at 0x7FFF0 gives a result of
		// 0x80000.
		for (Record r : records)
			length = Math.max(length, r.offset + r.data.length);
		// The grown part starts as zeros.
		int[] result = Arrays.copyOf(rom, length);
		for (Record r : records)
			System.arraycopy(r.data, 0, result, r.offset, r.data.length);
		return result;
	}

	/**
	 * Returns every ROM offset the patch writes, one per byte.
	 */
	public int[] getAffectedLocations() {
		int[] result = new int[calculateSize()];
		int n = 0;
		// Offsets follow record order, so an offset two records write appears twice.
		for (Record r : records)
			for (int i = 0; i < r.data.length; i++)
				result[n++] = r.offset + i;
		return result;
	}

	/**
	 * Returns the number of bytes the patch writes.
	 */
	public int calculateSize() {
		int size = 0;
		for (Record r : records)
			size += r.data.length;
		return size;
	}

	/**
	 * Writes the patch as an IPS file.
	 */
	public void writeToFile(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("PATCH");
			for (Record r : records) {
				// writeByte and writeShort keep the low 8 and 16 bits, giving the 3-byte
				// big-endian offset.
				out.writeByte(r.offset >> 16);
				out.writeShort(r.offset);
				if (r.run) {
					// Size 0 marks a run record, followed by its count and its one value.
					out.writeShort(0);
					out.writeShort(r.data.length);
					out.writeByte(r.data[0]);
				} else {
					out.writeShort(r.data.length);
					for (int value : r.data)
						out.writeByte(value);
				}
			}
			out.writeBytes("EOF");
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Record r : records) {
			// A run prints as "000150: 20 x FF", other records as their bytes in hex.
			result.append(String.format("%06X:", r.offset));
			if (r.run) {
				result.append(String.format(" %d x %02X", r.data.length, r.data[0]));
			} else {
				for (int value : r.data)
					result.append(String.format(" %02X", value));
			}
			result.append('\n');
		}
		return result.toString();
	}
}
