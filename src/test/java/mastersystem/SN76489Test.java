/*
 * Checks the sound chip's tone, volume and noise registers by writing to it, rendering one frame
 * of samples at 44100 Hz and measuring the result: signChanges counts steps between positive and
 * non-positive samples, peak the largest magnitude.
 */
package mastersystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SN76489Test {
	private static short[] play(int... writes) {
		SN76489 psg = new SN76489(3579545, 60);
		psg.reset();
		for (int value : writes)
			psg.processInput(0x7F, value, 0);
		return psg.render(44100);
	}

	private static int signChanges(short[] samples) {
		int changes = 0;
		for (int i = 1; i < samples.length; i++)
			if (samples[i] > 0 != samples[i - 1] > 0)
				changes++;
		return changes;
	}

	private static int peak(short[] samples) {
		int peak = 0;
		for (short sample : samples)
			peak = Math.max(peak, Math.abs(sample));
		return peak;
	}

	@Test
	void toneRegisterSetsThePitch() {
		// Period 0x0FE: 3579545 / (32 * 254) = 440 Hz, 7.3 periods in a 60th of a second
		short[] samples = play(0x8E, 0x0F, 0x90);

		// A square wave changes sign twice per period, so 7.3 periods give about 14.6 changes,
		// accepted as 14 plus or minus 1.
		assertEquals(14, signChanges(samples), 1);
	}

	@Test
	void volumeRegisterAttenuatesAndSilences() {
		int loud = peak(play(0x8E, 0x0F, 0x90));
		int quieter = peak(play(0x8E, 0x0F, 0x93));

		// Three attenuation steps must roughly halve the peak, a ratio between 1.9 and 2.1; full
		// attenuation gives silence.
		assertTrue(quieter < loud / 1.9 && quieter > loud / 2.1, loud + " " + quieter);
		assertEquals(0, peak(play(0x8E, 0x0F, 0x9F)));
	}

	@Test
	void noiseRegisterMakesNoise() {
		short[] white = play(0xE4, 0xF0);
		short[] silent = play(0xE4, 0xFF);

		// About 116 shifts of the noise register in a frame at the highest rate
		assertTrue(signChanges(white) > 30, "white noise");
		assertEquals(0, peak(silent));
	}
}
