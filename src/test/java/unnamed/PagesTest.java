package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class PagesTest {

	@Test
	public void playerHelpAndCreditsOpenFromMoreAndBackReturnsThere() throws Exception {
		Emulator.startToMainMenu();
		Emulator.tap(120, 200);
		int[] y = {102, 158, 214};
		int[] page = {Emulator.PLAYER, Emulator.ABOUT, Emulator.CREDITS};
		for (int i = 0; i < y.length; i++) {
			Emulator.tap(120, y[i]);
			Emulator.waitForMode(page[i]);
			Emulator.tap(36, 284);
			Emulator.waitForMode(Emulator.MORE);
		}
		// Credits: the title and the version stay before the credits text.
		Vector items = (Vector) Emulator.field(Emulator.field(Globals.appScreen, "creditsMenu"), "items");
		assertEquals(new TextBlock(Engine.labels[BubbleGame.titleTextId] + Globals.appScreen.getVersionName() + " ^"
				+ Engine.labels[Resources.statusLabel]).toString(), ((ScrollBar) items.elementAt(0)).text.toString());
		// Player: each line, icons included, is measured as wide as it is laid out alone, so centring holds.
		items = (Vector) Emulator.field(Emulator.field(Globals.appScreen, "playerMenu"), "items");
		TextBlock text = ((ScrollBar) items.elementAt(0)).text;
		String all = text.toString();
		for (int i = 0; i < text.lines.length; i++) {
			TextBlock alone = new TextBlock(all.substring(text.lines[i][0], text.lines[i][1] + 1),
					Globals.assets.medalsBinPath, Globals.assets.medalsPngPath);
			assertEquals(all, alone.lines[0][2], text.lines[i][2]);
		}
	}
}
