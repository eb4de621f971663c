/*
 * Opens a VGM file, unpacking it through gzip when its first two bytes are the gzip magic, checks
 * the "Vgm " signature and skips forward to the start of the command data. next() then reads one
 * command at a time. It returns each SN76489 data byte as 0..255 and each wait as a negative
 * sample count, so callers can tell the two apart by sign alone. It passes over every other
 * command by skipping its operands, and returns END both for the end command and when the bytes
 * run out.
 */
package vgm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a .vgm file, or a gzip-compressed .vgz file, and hands on its SN76489 writes and the waits
 * between them. Writes to other chips and the Game Gear stereo byte are skipped.
 */
public class VGMInterpreter {
	/** Returned by next() at the end of the data. */
	public static final int END = Integer.MIN_VALUE;

	private final DataInputStream in;

	public VGMInterpreter(File file) throws IOException {
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		try {
			// A gzip stream starts with 0x1F 0x8B.
			stream.mark(2);
			// The two bytes are combined low byte first, so 0x1F then 0x8B gives 0x8B1F.
			int magic = stream.read() | stream.read() << 8;
			stream.reset();
			if (magic == 0x8B1F)
				stream = new GZIPInputStream(stream);
			in = new DataInputStream(stream);
			byte[] header = new byte[0x40];
			// A file shorter than the 0x40-byte header is rejected as well as one with the wrong
			// signature.
			if (in.readNBytes(header, 0, header.length) < header.length || header[0] != 'V' || header[1] != 'g' || header[2] != 'm' || header[3] != ' ')
				throw new IOException("Not a VGM file");
			// From version 1.50 the word at 0x34 is the data offset relative to 0x34; 0 means 0x40.
			int dataOffset = (header[0x34] & 0xFF | (header[0x35] & 0xFF) << 8 | (header[0x36] & 0xFF) << 16
					| (header[0x37] & 0xFF) << 24);
			// The 0x40 header bytes are already consumed, so only the rest is skipped: a stored
			// 0x0C points at 0x40 and skips 0, while 0x4C points at 0x80 and skips 0x40.
			in.skipNBytes(dataOffset == 0 ? 0 : dataOffset + 0x34 - 0x40);
		} catch (IOException e) {
			// No caller gets the object when construction fails, so the stream, possibly wrapped
			// in gzip, is closed here.
			stream.close();
			throw e;
		}
	}

	/**
	 * Returns the next SN76489 write (0-255), a wait as the negative number of 44100 Hz samples, or
	 * END.
	 */
	public int next() throws IOException {
		try {
			while (true) {
				int command = in.readUnsignedByte();
				if (command == 0x50)
					return in.readUnsignedByte();
				if (command == 0x61)
					return -(in.readUnsignedByte() | in.readUnsignedByte() << 8);
				if (command == 0x62)
					return -735;
				if (command == 0x63)
					return -882;
				if (command == 0x66)
					return END;
				// 0x7n waits n + 1 samples, so 0x70..0x7F give 1..16.
				if (command >> 4 == 7)
					return -((command & 0xF) + 1);
				// 0x81..0x8F return a wait of n and drop the write; 0x80 waits nothing and falls
				// through to be skipped with no operands.
				if (command >> 4 == 8 && (command & 0xF) > 0)
					return -(command & 0xF);
				if (command == 0x67) {
					// Data block: 0x66, type, 32-bit size, data
					in.skipNBytes(2);
					// The size is little-endian and is widened to an unsigned long, so a size with
					// the top bit set still skips forward.
					in.skipNBytes(Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL);
				} else {
					in.skipNBytes(operandLength(command));
				}
			}
		} catch (EOFException e) {
			// A stream that stops mid-command ends the same way as the end command.
			return END;
		}
	}

	/**
	 * The number of operand bytes of a command that is skipped.
	 */
	private static int operandLength(int command) {
		// 0x30..0x3F and 0x4F take one operand byte, while 0x40..0x4E take two.
		if (command >= 0x30 && command <= 0x4F)
			return command >= 0x40 && command < 0x4F ? 2 : 1;
		if (command >= 0x51 && command <= 0x5F || command >= 0xA0 && command <= 0xBF)
			return 2;
		if (command >= 0xC0 && command <= 0xDF)
			return 3;
		if (command >= 0xE0)
			return 4;
		switch (command) {
		case 0x68:
			return 11;
		case 0x90: case 0x91: case 0x95:
			return 4;
		case 0x92:
			return 5;
		case 0x93:
			return 10;
		case 0x94:
			return 1;
		default:
			// A command not listed is taken to have no operands, so reading resumes at the next
			// byte.
			return 0;
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
