package mastersystem;

/**
 * The SN76489 sound chip: three tone channels and a noise channel, rendered to samples.
 */
public class SN76489 {
	public SN76489(int clock, int framesPerSecond) {
	}

	public void reset() {
	}

	/**
	 * A write of value to the chip's port at the given cycle of the frame.
	 */
	public void processInput(int port, int value, int cycles) {
	}
}
