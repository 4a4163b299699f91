package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online play (job 6): the MIDlet, started from the main menu, against the game server stand-in
 * started here on a free loopback port; the other player speaks the wire format directly.
 */
public class OnlineTest {

	static String server;

	@BeforeClass
	public static void start() throws Exception {
		int port = freePort();
		server = "http://127.0.0.1:" + port + "/";
		Class.forName("GameServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port});
		Emulator.startToMainMenu();
		ProfileScreen.playerIds[0] = 11;
		ProfileScreen.playerNames[0] = "Ann";
		ProfileScreen.payloads[0] = profile("Ann");
		// Ann has seen the in-game hints, so none stops a shot.
		java.util.Arrays.fill(BubbleGame.hintsShown, true);
	}

	@Test
	public void playsTurnsWithAnotherPlayerUntilHeLeaves() throws Exception {
		useServer(server);
		int wins = GameScreen.winCount;
		Emulator.tap(120, 88);
		waitForState(14);
		// Bob joins: paired with Ann, who moves first.
		DataRecord r = record(post(4, 200, 22, profile("Bob")));
		assertEquals("Ann", r.leftName);
		int key = r.key;
		// Ann, first to join, posts the board (command 1).
		assertEquals(1, fetch(key)[3]);
		waitForState(26);
		assertEquals("Bob", GameScreen.opponentName);
		Emulator.key(Emulator.FIRE);
		// Ann's move log: command 2, its length, then a shot (1) and its aim.
		byte[] log = fetch(key);
		assertEquals(2, log[3]);
		assertEquals(1, log[8]);
		// Bob's turn runs out (log entry 0); he hands the turn back and Ann replays it.
		post(4, key, 22, new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 0});
		post(6, key, 22, null);
		waitForState(26);
		// Bob leaves: Ann's next reply gives her the win by forfeit.
		post(7, key, 22, null);
		Emulator.key(Emulator.FIRE);
		waitForState(2);
		assertEquals(3, GameScreen.saveData.flags);
		assertEquals(wins + 1, GameScreen.winCount);
		Emulator.tap(120, 160);
		Emulator.waitForMode(Emulator.MAIN_MENU);
	}

	@Test
	public void aFailedRequestShowsTheErrorAndLeavesNoReplyForTheNextGame() throws Exception {
		useServer("http://127.0.0.1:" + freePort() + "/");
		Emulator.tap(120, 88);
		waitForState(4);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMode(Emulator.MAIN_MENU);
		// A late reply (the failure's flags 7) is still queued when the next online game starts.
		PacketSender.sendVersionQuery();
		Emulator.waitFor("the late reply", new Emulator.Condition() {
			public boolean holds() { return Transport.hasMessage(); }
		});
		useServer(server);
		Emulator.tap(120, 88);
		waitForState(14);
		assertEquals(0, GameScreen.saveData.flags);
		// Ann leaves before anyone joins.
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMode(Emulator.MAIN_MENU);
	}

	@Test
	public void aServerOfAnotherVersionShowsItsCode() throws Exception {
		int port = freePort();
		com.sun.net.httpserver.HttpServer http =
				com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 8);
			new DataOutputStream(exchange.getResponseBody()).write(new byte[] {0, 0, 0, 11, 0, 0, 0, 27});
			exchange.close();
		});
		http.start();
		useServer("http://127.0.0.1:" + port + "/");
		Emulator.tap(120, 88);
		waitForState(9);
		Field text = GameScreen.class.getDeclaredField("versionErrorText");
		text.setAccessible(true);
		Emulator.pause(300);
		assertEquals(" 27 / 29", text.get(null).toString());
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMode(Emulator.MAIN_MENU);
		http.stop(0);
	}

	static void waitForState(final int state) {
		Emulator.waitFor("online state " + state, new Emulator.Condition() {
			public boolean holds() { return Globals.gamePlay.game.mode == state; }
		});
	}

	static void useServer(String url) throws Exception {
		Field f = Transport.class.getDeclaredField("url");
		f.setAccessible(true);
		f.set(null, url);
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static byte[] profile(String name) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF(name);
		o.writeInt(0);
		o.writeInt(0);
		return b.toByteArray();
	}

	/** Bob's side of the wire: type, session key, his id, then the data if any. */
	static DataInputStream post(int type, int key, int id, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(type);
		o.writeInt(key);
		o.writeInt(id);
		if (data != null) {
			o.writeInt(data.length);
			o.write(data);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.toByteArray());
		DataInputStream in = new DataInputStream(c.getInputStream());
		assertEquals(type, in.readInt());
		return in;
	}

	static DataRecord record(DataInputStream in) throws IOException {
		DataRecord r = new DataRecord();
		r.readFrom(in);
		return r;
	}

	/** Bob polls until Ann has posted to his inbox, then fetches it. */
	static byte[] fetch(int key) throws IOException {
		long end = System.currentTimeMillis() + 20000;
		while (record(post(3, key, 22, null)).rightInbox == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("nothing posted to Bob");
			}
			Emulator.pause(50);
		}
		return record(post(5, key, 22, null)).rightInbox;
	}
}
