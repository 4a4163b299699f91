package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts each message to config.ini's server_url, one at a time on a worker thread, and keeps the
 * reply bodies in arrival order. GameScreen.busy is true while a message waits or is in flight.
 * A failed request leaves a reply whose record has flags 7, the error state's flag.
 */
public final class Transport implements Runnable
{
	private static final Vector outbox = new Vector ();
	private static final Vector inbox = new Vector ();
	private static String url = null;
	private static int playerId = -1;
	// startSession and disconnect start a new session; a worker of an older one drops its
	// reply and ends
	private static int session = 0;
	private final int mySession;

	private Transport (int s)
	{
		mySession = s;
	}

	public static synchronized void send (byte[] data)
	{
		outbox.addElement (data);
		if (!GameScreen.busy) {
			GameScreen.busy = true;
			new Thread (new Transport (session)).start ();
		}
	}

	public static synchronized boolean hasMessage ()
	{
		return inbox.size () > 0;
	}

	public static synchronized byte[] readMessage ()
	{
		byte[] data = (byte[]) inbox.elementAt (0);
		inbox.removeElementAt (0);
		return data;
	}

	public static synchronized void startSession (int id)
	{
		disconnect ();
		playerId = id;
	}

	public static synchronized void disconnect ()
	{
		session ++;
		outbox.removeAllElements ();
		inbox.removeAllElements ();
		GameScreen.busy = false;
	}

	public void run ()
	{
		while (true) {
			byte[] data;
			synchronized (Transport.class) {
				if (mySession != session)
					return;
				if (outbox.size () == 0) {
					GameScreen.busy = false;
					return;
				}
				data = (byte[]) outbox.elementAt (0);
				outbox.removeElementAt (0);
			}
			byte[] reply = post (data);
			synchronized (Transport.class) {
				if (mySession != session)
					return;
				inbox.addElement (reply);
			}
		}
	}

	private static byte[] post (byte[] data)
	{
		HttpConnection c = null;
		ByteArrayOutputStream body = new ByteArrayOutputStream ();
		try {
			if (url == null)
				url = ConfigFile.load ("config.ini", '=').getParam ("server_url");
			c = (HttpConnection) Connector.open (url);
			c.setRequestMethod (HttpConnection.POST);
			c.setRequestProperty ("Content-Type", "application/octet-stream");
			c.setRequestProperty ("X-Player-Id", Integer.toString (playerId));
			OutputStream out = c.openOutputStream ();
			out.write (data);
			out.close ();
			if (c.getResponseCode () != HttpConnection.HTTP_OK)
				throw new Exception ("HTTP " + c.getResponseCode ());
			InputStream in = c.openInputStream ();
			byte[] buf = new byte[512];
			for (int n; (n = in.read (buf)) > 0; )
				body.write (buf, 0, n);
			in.close ();
			return body.toByteArray ();
		}
		catch (Exception ex) {
			ex.printStackTrace ();
			// reply 2 with a record: key -1, flags 7, then -1 for the four ints, both arrays and both strings
			DataOutputStream ds = new DataOutputStream (body);
			try {
				body.reset ();
				ds.writeInt (2);
				ds.writeInt (-1);
				ds.writeByte (7);
				for (int i = 0; i < 8; ++ i)
					ds.writeInt (-1);
			}
			catch (Exception ex2) {
			}
			return body.toByteArray ();
		}
		finally {
			try {
				if (c != null)
					c.close ();
			}
			catch (Exception ex) {
			}
		}
	}
}
