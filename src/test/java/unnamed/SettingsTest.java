package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void aChangedSettingIsSavedAndLoadedAtANewStart() {
		Emulator.startToMainMenu();
		Emulator.tap(120, 200);
		Emulator.tap(120, 130);
		Emulator.waitForMode(Emulator.OPTIONS);
		assertTrue(GameConfig.vibrationOn);
		Emulator.tap(120, 147);	// vibration off
		Emulator.tap(36, 284);	// back saves the "game" record
		Emulator.waitForMode(Emulator.MORE);
		GameConfig.vibrationOn = true;	// as a fresh start has it
		Emulator.restartToMainMenu();
		assertFalse(GameConfig.vibrationOn);
	}

	/** The "game" record: SaveSerializer's block first; any key, negative too; the end passes as -1. */
	@Test
	public void decryptReadsWhatXorWrote() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new XorOutputStream(bytes, (byte) -100));
		SaveSerializer.writeState(out);
		out.writeLong(-2L);
		DataInputStream in = new DataInputStream(new DecryptInputStream(new ByteArrayInputStream(bytes.toByteArray()), (byte) -100));
		SaveSerializer.readState(in);
		assertEquals(-2L, in.readLong());
		assertEquals(-1, in.read());
	}
}
