package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldetra.Application;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Send to a friend, from the More menu; phone book and SMS centre are the stubs/ stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {

	static final File OUTBOX = new File("target/social-outbox.txt");

	@BeforeClass
	public static void openMore() throws Exception {
		File contacts = new File("target/social-contacts.txt");
		FileWriter out = new FileWriter(contacts);
		out.write("Anna Lee;+15550100\nBoris;+15550101,+15550102\n");
		out.close();
		OUTBOX.delete();
		System.setProperty("pim.contacts", contacts.getPath());
		System.setProperty("sms.outbox", OUTBOX.getPath());
		Emulator.startToMainMenu();
		Emulator.tap(120, 200);
		Emulator.waitForMode(Emulator.MORE);
	}

	/** Opens send-to-a-friend from the More menu. */
	static void open() {
		Emulator.tap(120, 186);
		Emulator.waitForMode(Emulator.SOCIAL);
	}

	/** Taps the number field, types text in the phone's text box, presses OK; returns the warning shown, if any. */
	static String type(String text) {
		Emulator.tap(120, 131);
		Emulator.waitFor("the text box", new Emulator.Condition() {
			public boolean holds() { return Application.display.getCurrent() == TextInputScreen.getForm(); }
		});
		TextInputScreen.getField().setString(text);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.commandAction(TextInputScreen.getOkCommand(), TextInputScreen.getForm());
		Emulator.pause(300);
		String warning = null;
		if (display.getCurrent() instanceof Alert) {
			warning = ((Alert) display.getCurrent()).getString();
			display.commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
		}
		Emulator.waitFor("the game", new Emulator.Condition() {
			public boolean holds() { return Globals.gameCanvas.isShown() && !Application.paused; }
		});
		Emulator.pause(300);
		return warning;
	}

	static String field() throws Exception {
		return ((ScrollBarItem) Emulator.field(MenuScreen.getInstance(), "numberField")).getText();
	}

	/** Taps Send, waits for the answer, returns the text the form shows and taps its button (back to More). */
	static String send() throws Exception {
		Emulator.tap(120, 193);
		final String sending = new TextBlock(Resources.sendingText).toString();
		final Object form = MenuScreen.getMainMenu(MenuScreen.getInstance());
		final String[] shown = new String[1];
		Emulator.waitFor("the answer", new Emulator.Condition() {
			public boolean holds() {
				try {
					Object popup = Emulator.field(form, "overlay");
					shown[0] = popup == null ? null : Emulator.field(popup, "title").toString();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return shown[0] != null && !shown[0].equals(sending);
			}
		});
		Emulator.tap(120, 169);
		Emulator.waitForMode(Emulator.MORE);
		return shown[0];
	}

	static List<String> outbox() throws Exception {
		return OUTBOX.exists() ? Files.readAllLines(OUTBOX.toPath()) : new ArrayList<String>();
	}

	static String link() {
		return ConfigFile.loadUnicode("sms.ini", ':').getParam("WAP-Link");
	}

	/** The number box takes digits, '+', '#' and '*' and refuses anything else, keeping the number. */
	@Test
	public void numberFieldTakesOnlyPhoneCharacters() throws Exception {
		open();
		assertNull(type("*#+0123"));
		assertEquals("*#+0123", field());
		assertEquals(TextInputScreen.getHint(), type("12a"));
		assertEquals("*#+0123", field());
		Emulator.tap(36, 284);
		Emulator.waitForMode(Emulator.MORE);
	}

	/** A contact with one number fills the field; one with two lists them (names keyed as shown, lower-cased). */
	@Test
	public void pickedContactFillsTheNumberField() throws Exception {
		open();
		Emulator.tap(120, 162);
		Emulator.tap(120, 119);	// anna lee
		assertEquals("+15550100", field());
		Emulator.tap(120, 162);
		Emulator.tap(120, 147);	// boris, then his second number
		Emulator.tap(120, 147);
		assertEquals("+15550102", field());
		int before = outbox().size();
		send();
		assertEquals("+15550102\t" + link(), outbox().get(before));
	}

	@Test
	public void typedNumberGetsOneMessageWithTheLink() throws Exception {
		open();
		type("+15550199");
		int before = outbox().size();
		assertEquals(new TextBlock(Resources.textContinue).toString(), send());
		List<String> sent = outbox();
		assertEquals(before + 1, sent.size());
		assertEquals("+15550199\t" + link(), sent.get(before));
		assertTrue(SaveSerializer.lastSendSucceeded());
	}

	/** Runs after a message went out: a send that fails (no number) records nothing and says "not sent". */
	@Test
	public void withoutANumberTheFormSaysNotSent() throws Exception {
		open();
		type("");
		int before = outbox().size();
		assertEquals(new TextBlock(Resources.textNewGame).toString(), send());
		assertEquals(before, outbox().size());
		assertFalse(SaveSerializer.lastSendSucceeded());
	}
}
