package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the "send to a friend" SMS through WMA. Whether the last send went out is kept as the
 * first block of the "game" record.
 */
public final class SaveSerializer {

	private static boolean sent = false;

	public static void send(String number, String text) {
		MessageConnection connection = null;
		sent = false;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			sent = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	public static boolean lastSendSucceeded() {
		return sent;
	}

	public static void readState(DataInputStream input) throws IOException {
		sent = input.readBoolean();
	}

	public static void writeState(DataOutputStream output) throws IOException {
		output.writeBoolean(sent);
	}
}
