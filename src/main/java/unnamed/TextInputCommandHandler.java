package unnamed;

import com.peldetra.Application;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The text box's commands. OK hands valid text to the edited item, or shows the hint when the
 * text has characters the field does not allow. OK and Back return to the game canvas.
 */
final class TextInputCommandHandler implements javax.microedition.lcdui.CommandListener {

	public final void commandAction(Command command, Displayable displayable) {
		if (command == TextInputScreen.getOkCommand()) {
			final String text = TextInputScreen.getField().getString();
			if (!TextInputScreen.isValid(text)) {
				Application.display.setCurrent(new Alert(null, TextInputScreen.getHint(), null, AlertType.WARNING), Globals.gameCanvas);
				return;
			}
			TextInputScreen.getEditedItem().setText(text);
		}
		Application.display.setCurrent(Globals.gameCanvas);
	}
}
