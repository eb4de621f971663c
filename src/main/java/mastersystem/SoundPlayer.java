/*
 * Turns each frame of the SN76489's output into sound and uses it to pace the emulation.
 * setSoundEnabled(true) starts the frame clock and tries to open a 16-bit mono line. finishFrame
 * then either hands the frame to that line, which blocks the caller while the line's buffer is
 * full, or, with no line, advances the clock by the frame's length and sleeps until the frame is
 * due. setPSG must be called before the first finishFrame.
 */
package mastersystem;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the frames of an SN76489 through javax.sound.sampled in real time. Without an audio line
 * the frames are rendered and dropped at the same pace.
 */
public class SoundPlayer {
	private final int sampleRate;
	private final int bufferMillis;
	private SN76489 psg;
	private SourceDataLine line;
	/** When the next frame is due, in System.nanoTime() */
	private long frameTime;

	public SoundPlayer(int sampleRate, int bufferMillis) {
		this.sampleRate = sampleRate;
		this.bufferMillis = bufferMillis;
	}

	public void setPSG(SN76489 psg) {
		this.psg = psg;
	}

	/**
	 * Opens the audio line when enabled and plays out and closes it when disabled.
	 */
	public void setSoundEnabled(boolean enabled) {
		if (enabled) {
			frameTime = System.nanoTime();
			AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
			try {
				line = AudioSystem.getSourceDataLine(format);
				// The buffer size is in bytes, two per 16-bit sample; for example, 44100 Hz and
				// 100 ms give 4410 samples, or 8820 bytes.
				line.open(format, sampleRate * bufferMillis / 1000 * 2);
				line.start();
			} catch (LineUnavailableException | IllegalArgumentException e) {
				// Any failure to open the line leaves playback on the sleeping path in
				// finishFrame.
				line = null;
			}
		} else if (line != null) {
			// drain blocks until the queued samples have been played, so turning sound off does
			// not cut the tail.
			line.drain();
			line.close();
			line = null;
		}
	}

	/**
	 * Renders one frame and plays it. Writing to the line blocks while its buffer is full; without
	 * a line, this waits until the frame is due.
	 */
	public void finishFrame() {
		short[] samples = psg.render(sampleRate);
		if (line != null) {
			byte[] bytes = new byte[samples.length * 2];
			for (int i = 0; i < samples.length; i++) {
				// The low byte comes first, to match the format's bigEndian false.
				bytes[2 * i] = (byte) samples[i];
				bytes[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			line.write(bytes, 0, bytes.length);
		} else {
			// For example, 735 samples at 44100 Hz add 16666666 ns. When the clock has fallen
			// behind, there is no sleep and the clock is not reset, so the following frames run
			// without pause until it catches up.
			frameTime += samples.length * 1000000000L / sampleRate;
			long wait = frameTime - System.nanoTime();
			if (wait > 0) {
				try {
					// The wait is split into whole milliseconds and leftover nanoseconds; an
					// interrupt is recorded again on the thread rather than lost.
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
