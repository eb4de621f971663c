/*
 * Lets a text field take only a decimal number, with an optional leading minus when signed, no
 * longer than the widest value of size bytes. Every text change fires the field's action event at
 * once, and setText counts as one change through the replacing flag. getValue and setValue go
 * through a size-byte mask, so values wrap to the field's width. On losing focus the text is
 * rewritten to the stored value.
 */
package widgets;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A field for a decimal value of size bytes, signed or not. getValue returns the value's
 * size-byte pattern, so -1 in a signed 1-byte field reads as 0xFF. Every change of the text,
 * also one made by setText, calls actionPerformed at once.
 */
@SuppressWarnings("serial")
public class IntegerTextField extends JTextField {
	private final int size;
	private final boolean signed;

	public IntegerTextField(int size, int value, boolean signed) {
		this.size = size;
		this.signed = signed;
		setColumns(getMaxLength());
		setDocument(new PlainDocument() {
			private boolean replacing;

			@Override
			public void replace(int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
				// setText replaces the whole text: the listeners hear it once, after the insert.
				replacing = true;
				try {
					super.replace(offset, length, text, attributes);
				} finally {
					replacing = false;
				}
				actionPerformed();
			}

			@Override
			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				// A minus is kept only as the first character of text inserted at offset 0 in a
				// signed field; a minus anywhere else is dropped.
				if (isSigned() && offset == 0 && text.startsWith("-")) {
					text = "-" + text.substring(1).replaceAll("[^0-9]", "");
				} else {
					text = text.replaceAll("[^0-9]", "");
				}
				// Text past the widest value's character count is cut off, so with size 1 unsigned
				// the limit is 3 characters.
				text = text.substring(0, Math.max(0, Math.min(text.length(), getMaxLength() - getLength())));
				if (!text.isEmpty()) {
					super.insertString(offset, text, attributes);
					if (!replacing) {
						actionPerformed();
					}
				}
			}

			@Override
			public void remove(int offset, int length) throws BadLocationException {
				super.remove(offset, length);
				if (!replacing && length > 0) {
					actionPerformed();
				}
			}
		});
		setValue(value);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Shows the value as it will be stored, e.g. 300 in a 1-byte field becomes 44.
				if (isEnabled()) {
					setText(getValueString());
				}
			}
		});
	}

	private int getMask() {
		// Size 1 gives 0xFF and size 2 gives 0xFFFF; from size 4 on all bits are kept, since a
		// shift by 32 would wrap to a shift by 0.
		return size >= 4 ? -1 : (1 << size * 8) - 1;
	}

	public int getValue() {
		try {
			// Parsing as a long lets unsigned 32-bit text such as "4294967295" through before the
			// mask; empty text or a lone "-" gives 0.
			return (int) Long.parseLong(getText()) & getMask();
		} catch (NumberFormatException exception) {
			return 0;
		}
	}

	public void setValue(int value) {
		setText(toString(value));
	}

	protected String getValueString() {
		return toString(getValue());
	}

	private String toString(int value) {
		value &= getMask();
		// A signed value is shown from its size-byte pattern, so 0xFF in 1 byte shows -1.
		if (signed && size < 4 && (value & 1 << size * 8 - 1) != 0) {
			// For 0xFF in one byte, bit 7 is set, so 255 - 256 shows -1.
			value -= 1 << size * 8;
		}
		// An unsigned 4-byte value is printed unsigned, so 0xFFFFFFFF shows 4294967295.
		return signed ? Integer.toString(value) : Integer.toUnsignedString(value);
	}

	protected int getMaxLength() {
		// The length of the widest text: "-128" gives 4 for signed size 1, and "65535" gives 5 for
		// unsigned size 2.
		return Long.toString(signed ? -(1L << size * 8 - 1) : (1L << size * 8) - 1).length();
	}

	public boolean isSigned() {
		return signed;
	}

	/**
	 * Tells the action listeners that the text changed.
	 */
	protected void actionPerformed() {
		fireActionPerformed();
	}
}
