/*
 * Stand-in for the SMS centre: the sms:// connection that MicroEmulator looks up as
 * org.microemu.cldc.sms.Connection. It must come before the microemu-jsr-120 jar on the
 * emulator's classpath. Each text message sent is appended, as "number<TAB>text", to the file
 * named by the system property sms.outbox (default sms-outbox.txt) and printed on stdout.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new TextMessage() {
			private String target = to;
			private String text;
			public String getAddress() { return target; }
			public void setAddress(String value) { target = value; }
			public Date getTimestamp() { return null; }
			public String getPayloadText() { return text; }
			public void setPayloadText(String value) { text = value; }
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("this SMS centre only sends");
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress();
		if (number == null || !number.startsWith("sms://") || number.length() <= 6) {
			throw new IllegalArgumentException("no number: " + number);
		}
		String line = number.substring(6) + "\t" + ((TextMessage) message).getPayloadText();
		FileWriter out = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
		try {
			out.write(line + "\n");
		} finally {
			out.close();
		}
		System.out.println("SMS sent: " + line);
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
