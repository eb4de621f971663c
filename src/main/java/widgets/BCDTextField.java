/*
 * Edits a BCD value as plain hex digits but accepts only 0-9, so the typed decimal digits are read
 * back through HexTextField.getValue.
 */
package widgets;

import java.awt.event.ActionListener;

/**
 * A field for a binary-coded decimal value: each digit typed is one nibble of the value, so the
 * text "0125" is the value 0x0125. With leadingZeros false the value is shown without them.
 */
@SuppressWarnings("serial")
public class BCDTextField extends HexTextField {
	private final boolean leadingZeros;

	public BCDTextField(int size, int value, boolean leadingZeros) {
		this(size, value, leadingZeros, null);
	}

	public BCDTextField(int size, int value, boolean leadingZeros, ActionListener listener) {
		super(size, value, null);
		this.leadingZeros = leadingZeros;
		// The super constructor already called this override while leadingZeros was still false,
		// so the value is shown again with the real setting; the listener is attached afterwards,
		// so neither call notifies it.
		setValue(value);
		this.listener = listener;
	}

	@Override
	protected String filter(String text) {
		return text.replaceAll("[^0-9]", "");
	}

	@Override
	public void setValue(int value) {
		// With size 2 and value 0x125 this gives "0125"; without leading zeros it gives "125".
		setText(leadingZeros ? String.format("%0" + (size * 2) + "X", value) : Integer.toHexString(value));
	}
}
