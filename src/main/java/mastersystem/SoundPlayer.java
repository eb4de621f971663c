package mastersystem;

/**
 * Plays the frames of an SN76489 through javax.sound.sampled in real time.
 */
public class SoundPlayer {
	public SoundPlayer(int sampleRate, int bufferMillis) {
	}

	public void setPSG(SN76489 psg) {
	}

	public void setSoundEnabled(boolean enabled) {
	}

	/**
	 * Renders one frame and plays it, blocking to keep real time.
	 */
	public void finishFrame() {
	}
}
