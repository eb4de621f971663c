/*
 * Checks the numeric text fields. HexTextField parses its text and fires its listener on each
 * setText, BCDTextField keeps decimal digits as nibbles, and IntegerTextField reads signed text as
 * byte values.
 */
package widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextFieldsTest {

	@Test
	void hexFieldParsesAndTellsEveryChangeAtOnce() {
		List<Integer> heard = new ArrayList<>();
		// A one-element array lets the listener reach the field, since a lambda cannot read a
		// local variable that its own initializer is still assigning.
		HexTextField[] field = new HexTextField[1];
		field[0] = new HexTextField(1, 0x1A, e -> {
			assertSame(field[0], e.getSource());
			heard.add(field[0].getValue());
		});
		assertEquals("1A", field[0].getText());
		assertEquals(List.of(), heard);

		// The up/down loops of the editors set the text and read the result straight away.
		field[0].setText(Integer.toHexString(0x2b));
		assertEquals(List.of(0x2B), heard);
		// Not a hex digit, and more than two digits, are dropped.
		field[0].setText("g1ff");
		assertEquals(0x1F, field[0].getValue());
		field[0].setText("");
		assertEquals(0, field[0].getValue());
		assertEquals(List.of(0x2B, 0x1F, 0), heard);
	}

	@Test
	void bcdFieldKeepsDecimalDigitsAsNibbles() {
		// Three bytes give six digits, with the leading zero kept because the last argument is
		// true.
		HexTextField score = new BCDTextField(3, 0x012345, true);
		assertEquals("012345", score.getText());
		score.setText("9a87");
		assertEquals(0x987, score.getValue());
		assertEquals("5", new BCDTextField(1, 0x05, false).getText());
	}

	@Test
	void integerFieldReadsSignedValuesAsTheirBytes() {
		List<Integer> heard = new ArrayList<>();
		IntegerTextField field = new IntegerTextField(1, 0xFF, true);
		field.addActionListener(e -> heard.add(field.getValue()));
		assertEquals("-1", field.getText());

		field.setText("-12");
		// Minus 12 is stored as its byte, 256 - 12 = 0xF4.
		assertEquals(0xF4, field.getValue());
		assertEquals(List.of(0xF4), heard);
		// 300 does not fit a byte: its low byte is kept.
		field.setText("300");
		assertEquals(44, field.getValue());

		IntegerTextField unsigned = new IntegerTextField(2, 0, false);
		unsigned.setText("-5");
		// An unsigned field drops the minus sign, so only the digits remain.
		assertEquals("5", unsigned.getText());
	}
}
