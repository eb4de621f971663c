/*
 * Keeps a text field's document to at most size * 2 characters that pass filter, and reports each
 * text change to one listener. setText arrives as a replace, which removes and then inserts. The
 * replacing flag silences those inner steps, so the listener hears one event after the whole
 * change. Typing, pasting and deleting each notify on their own.
 */
package widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A field for a value of size bytes written as size * 2 hex digits. Its listener hears every
 * change of the text at once, also one made by setText, with the field as source.
 */
@SuppressWarnings("serial")
public class HexTextField extends JTextField {
	protected final int size;
	/**
	 * Package-private so BCDTextField can attach it after its own setValue, keeping the initial
	 * text silent.
	 */
	ActionListener listener;

	public HexTextField(int size, int value) {
		this(size, value, null);
	}

	public HexTextField(int size, int value, ActionListener listener) {
		super(size * 2);
		this.size = size;
		setDocument(new PlainDocument() {
			// True only while replace runs, so the remove and insert inside it do not notify.
			private boolean replacing;

			@Override
			public void replace(int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
				// setText replaces the whole text: the listener hears it once, after the insert.
				replacing = true;
				try {
					super.replace(offset, length, text, attributes);
				} finally {
					replacing = false;
				}
				fireChanged();
			}

			@Override
			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				text = filter(text);
				// Keeps only what fits: with size 1 and "A" already present, pasting "BCD" inserts
				// "B". The max with 0 keeps the end index from going negative if the text is
				// already at the limit.
				text = text.substring(0, Math.max(0, Math.min(text.length(), size * 2 - getLength())));
				if (!text.isEmpty()) {
					super.insertString(offset, text, attributes);
					if (!replacing) {
						fireChanged();
					}
				}
			}

			@Override
			public void remove(int offset, int length) throws BadLocationException {
				super.remove(offset, length);
				// A removal of zero characters changes nothing and is not reported.
				if (!replacing && length > 0) {
					fireChanged();
				}
			}
		});
		setValue(value);
		// Attached after setValue, so the initial text is not reported.
		this.listener = listener;
	}

	/**
	 * Keeps the characters this field accepts.
	 */
	protected String filter(String text) {
		return text.replaceAll("[^0-9a-fA-F]", "");
	}

	private void fireChanged() {
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
		}
	}

	/**
	 * Returns the text read as hex, 0 for an empty field.
	 */
	public int getValue() {
		String text = getText();
		// parseUnsignedInt lets eight digits such as "FFFFFFFF" be read, returning -1 as an int.
		return text.isEmpty() ? 0 : Integer.parseUnsignedInt(text, 16);
	}

	public void setValue(int value) {
		setText(String.format("%0" + (size * 2) + "X", value));
	}
}
