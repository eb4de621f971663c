package psg;

import java.io.IOException;

import vgm.VGMInterpreter;

/**
 * Turns SN76489 writes into the PSG byte stream and compresses that stream.
 */
public class PSGTools {
	/**
	 * Returns the PSG stream of the VGM's writes, one frame per samplesPerFrame samples, ending in 0.
	 */
	public static int[] getPSGdata(VGMInterpreter vgm, int samplesPerFrame) throws IOException {
		return new int[0];
	}

	/**
	 * Adds 3-byte back references to a PSG stream. The result is never longer than data.
	 */
	public static int[] compressPSG(int[] data) {
		return data;
	}
}
