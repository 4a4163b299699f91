package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ProfileTextBoxTest {

	/** The phone-number box, opened first, must not fix the name box's input type and size. */
	@Test
	public void theNameBoxTakesTextAfterTheNumberBox() {
		Emulator.startToMainMenu();
		TextItem item = new TextItem() {
			public String getText() { return ""; }
			public void setText(String text) { }
		};
		TextInputScreen.setup("", "", 18, (byte) 2);
		TextInputScreen.show(item);
		TextInputScreen.setup("", "", 12, (byte) 1);
		TextInputScreen.show(item);
		assertEquals(TextField.ANY, TextInputScreen.getField().getConstraints());
		assertEquals(12, TextInputScreen.getField().getMaxSize());
	}
}
