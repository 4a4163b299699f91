/*
 * Checks that the main menu's website entry makes the MIDlet call platformRequest with the
 * WAP-Games value from sms.ini. A dynamic proxy replaces MicroEmulator's platform through
 * MIDletBridge: it records the platformRequest argument and passes every other call on to the real
 * platform.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class WebsiteTest {

	@Test
	public void theWebsiteEntryAsksThePlatformToOpenWapGames() {
		Emulator.startToMainMenu();
		final MicroEmulator platform = MIDletBridge.getMicroEmulator();
		final String[] asked = new String[1];
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// FALSE tells the MIDlet it need not exit first, and the real platform never
				// receives the request.
				if (method.getName().equals("platformRequest")) {
					asked[0] = (String) args[0];
					return Boolean.FALSE;
				}
				return method.invoke(platform, args);
			}
		}));
		Emulator.tap(120, 172);	// play online, play vs phone, profile, the website ("more games"), more
		Emulator.waitFor("the platform request", new Emulator.Condition() {
			public boolean holds() { return asked[0] != null; }
		});
		assertEquals(ConfigFile.loadUnicode("sms.ini", ':').getParam("WAP-Games"), asked[0]);
	}
}
