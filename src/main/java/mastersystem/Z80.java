package mastersystem;

public class Z80 {

	private final int[] memory;

	public Z80(int[] memory) {
		this.memory = memory;
	}

	public boolean execute(int address) {
		return false;
	}

	public void ret() {
	}

	public void reset() {
	}

	public void setInput(int value) {
	}

	public void addOutputListener(OutputListener listener) {
	}

	public void removeOutputListener(OutputListener listener) {
	}

	public int getPC() {
		return 0;
	}

	public int getA() {
		return 0;
	}

	public int getHL() {
		return 0;
	}

	public int getDE() {
		return 0;
	}

	public int getIX() {
		return 0;
	}

	public int getHLex() {
		return 0;
	}

	public void setAF(int value) {
	}

	public void setBC(int value) {
	}

	public void setDE(int value) {
	}

	public void setHL(int value) {
	}

	public void setIX(int value) {
	}
}
