/*
 * Stand-in for the game server of online play (a game's server is not rebuilt): a small HTTP
 * server that answers PacketSender's messages the way GameScreen.handleResponse reads them.
 * Each POST body is one message (int type, then its fields); each reply is int type followed by
 * the session record (key, flags, left id, right id, id to move, mode, left inbox, right inbox,
 * left name, right name), or int 11 + the protocol version 29 for the version query.
 * Start: java -cp <test classes> GameServer [port]   (default 8765, on 127.0.0.1)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

	static final int JOIN_KEY = 200;

	/** One game between two players: the first to join is left and moves first. */
	static class Session {
		int key, left, right = -1, step, mode;
		byte flags;
		byte[] leftInbox, rightInbox;
		String leftName, rightName;
	}

	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private Session waiting;
	private int nextKey = 1000;
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new GameServer().start(port);
		System.out.println("Game server stand-in listening on 127.0.0.1:" + port);
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] reply;
		try (InputStream in = exchange.getRequestBody()) {
			reply = answer(new DataInputStream(in));
		} catch (Exception e) {
			e.printStackTrace();
			reply = new byte[0];
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	synchronized byte[] answer(DataInputStream in) throws IOException {
		int type = in.readInt();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(type);
		if (type == 11) {
			out.writeInt(29);
			return bytes.toByteArray();
		}
		int key = in.readInt();
		int id = in.readInt();
		Session s = type == 4 && key == JOIN_KEY ? join(id, in) : sessions.get(key);
		if (s == null) {
			throw new IOException("no session " + key);
		}
		boolean left = id == s.left;
		if (type == 4 && key != JOIN_KEY) {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if (left) {
				s.rightInbox = data;
			} else {
				s.leftInbox = data;
			}
		} else if (type == 6) {
			s.step = left ? s.right : s.left;
		} else if (type == 7) {
			// The one who leaves loses: the other wins by forfeit (a game not yet paired just ends).
			if (waiting == s) {
				waiting = null;
			}
			s.flags = (byte) (s.flags == 1 ? 3 : 2);
		} else if (type >= 8 && type <= 10 && s.flags == 1) {
			// 8 won, 9 lost, 10 tie, said by the sender: 4 left ahead, 5 right ahead, 6 tie.
			s.flags = (byte) (type == 10 ? 6 : (type == 8) == left ? 4 : 5);
		}
		write(out, s);
		if (type == 5) {
			if (left) {
				s.leftInbox = null;
			} else {
				s.rightInbox = null;
			}
		}
		return bytes.toByteArray();
	}

	private Session join(int id, DataInputStream in) throws IOException {
		in.readInt();
		String name = in.readUTF();
		if (waiting != null && waiting.left != id) {
			Session s = waiting;
			waiting = null;
			s.right = id;
			s.rightName = name;
			s.flags = 1;
			return s;
		}
		if (waiting == null) {
			waiting = new Session();
			waiting.key = nextKey++;
			sessions.put(waiting.key, waiting);
		}
		waiting.left = id;
		waiting.step = id;
		waiting.leftName = name;
		return waiting;
	}

	private static void write(DataOutputStream out, Session s) throws IOException {
		out.writeInt(s.key);
		out.writeByte(s.flags);
		out.writeInt(s.left);
		out.writeInt(s.right);
		out.writeInt(s.step);
		out.writeInt(s.mode);
		writeBytes(out, s.leftInbox);
		writeBytes(out, s.rightInbox);
		writeString(out, s.leftName);
		writeString(out, s.rightName);
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
	}

	private static void writeString(DataOutputStream out, String text) throws IOException {
		out.writeInt(text == null ? -1 : text.length());
		if (text != null) {
			out.writeChars(text);
		}
	}
}
