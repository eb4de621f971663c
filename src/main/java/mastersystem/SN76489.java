/*
 * Emulates the SN76489. processInput decodes latch and data bytes into per-channel period and
 * volume registers. render steps the counters at clock / 16 and averages the four channel outputs
 * into each sample. State such as phase, the counters and the shift register carries over between
 * render calls, so the waveforms stay continuous across frames. reset restores the starting
 * register values.
 */
package mastersystem;

import java.util.Arrays;

/**
 * The SN76489 sound chip: three tone channels and a noise channel, rendered to samples a frame at a
 * time.
 */
public class SN76489 {
	/** Output of one channel at volume 0; four channels stay within 16 bits. */
	private static final int MAX_AMPLITUDE = 8000;

	private final int clock;
	private final int framesPerSecond;
	/** Amplitude by volume register; each step is 2 dB quieter and 15 is off. */
	private final int[] amplitudes = new int[16];
	/** Tone periods 0-2 and noise control 3 */
	private final int[] periods = new int[4];
	private final int[] volumes = new int[4];
	private final int[] counters = new int[4];
	private final boolean[] outputs = new boolean[4];
	private int latched;
	private int shiftRegister;
	/** Part of a tick (clock / 16) carried over to the next sample, in 1 / sample rate */
	private long phase;

	public SN76489(int clock, int framesPerSecond) {
		this.clock = clock;
		this.framesPerSecond = framesPerSecond;
		for (int i = 0; i < 15; i++)
			amplitudes[i] = (int) (MAX_AMPLITUDE * Math.pow(10, -i / 10.0));
		reset();
	}

	public void reset() {
		Arrays.fill(periods, 0);
		Arrays.fill(volumes, 0xF);
		Arrays.fill(counters, 0);
		Arrays.fill(outputs, false);
		latched = 0;
		shiftRegister = 0x8000;
	}

	/**
	 * A write of value to the chip's port. A frame's writes come from one run of the sound driver
	 * before the frame is rendered, so they take effect at once and the cycle is not needed.
	 */
	public void processInput(int port, int value, int cycles) {
		if ((value & 0x80) != 0)
			latched = (value >> 4) & 7;
		// latched holds channel*2 + type. For example, byte 0x9F latches 1, which is channel 0's
		// volume, and sets that volume to 15.
		int channel = latched >> 1;
		if ((latched & 1) != 0)
			volumes[channel] = value & 0xF;
		else if (channel == 3) {
			periods[3] = value & 7;
			// Any write to the noise control restarts the shift register.
			shiftRegister = 0x8000;
		} else if ((value & 0x80) != 0)
			periods[channel] = (periods[channel] & 0x3F0) | (value & 0xF);
		else
			periods[channel] = (periods[channel] & 0xF) | (value & 0x3F) << 4;
	}

	/**
	 * Renders one frame at sampleRate as signed 16-bit samples.
	 */
	public short[] render(int sampleRate) {
		short[] samples = new short[sampleRate / framesPerSecond];
		for (int s = 0; s < samples.length; s++) {
			int sum = 0;
			int ticks = 0;
			// Adds clock / 16 per sample and ticks once for each whole sampleRate crossed. For
			// example, clock 3579545 adds 223721, which is about 5 ticks per sample at 44100. The
			// remainder stays in phase.
			for (phase += clock / 16; phase >= sampleRate; phase -= sampleRate) {
				tick();
				ticks++;
				for (int channel = 0; channel < 4; channel++)
					sum += outputs[channel] ? amplitudes[volumes[channel]] : -amplitudes[volumes[channel]];
			}
			samples[s] = (short) (sum / ticks);
		}
		return samples;
	}

	/**
	 * One step of the counters at the chip clock divided by 16.
	 */
	private void tick() {
		for (int channel = 0; channel < 3; channel++) {
			// When the counter runs out it reloads the period and toggles the square wave.
			if (--counters[channel] <= 0) {
				counters[channel] = periods[channel];
				// Periods 0 and 1 hold the output high.
				outputs[channel] = periods[channel] <= 1 || !outputs[channel];
				// In noise mode 3 the shift register is clocked by channel 2's rising edge instead
				// of the noise counter.
				if (channel == 2 && (periods[3] & 3) == 3 && outputs[2])
					shiftNoise();
			}
		}
		if ((periods[3] & 3) != 3 && --counters[3] <= 0) {
			// The noise shifts on every second count of 0x10, 0x20 or 0x40.
			counters[3] = 0x20 << (periods[3] & 3);
			shiftNoise();
		}
	}

	/**
	 * Shifts the noise register; white noise feeds back bits 0 and 3, periodic noise bit 0.
	 */
	private void shiftNoise() {
		int feedback = (periods[3] & 4) != 0 ? (shiftRegister ^ shiftRegister >> 3) & 1 : shiftRegister & 1;
		shiftRegister = shiftRegister >> 1 | feedback << 15;
		outputs[3] = (shiftRegister & 1) != 0;
	}
}
