/*
 * Wraps Transport with one static method per outgoing packet type and a reader for incoming
 * messages. Each send method writes a 4-byte type code and then its fields as big-endian values
 * into a fresh ByteArrayOutputStream, then hands the bytes to Transport.send. The codes run from 2
 * to 11, one per method, and most packets carry a game key and a player id. Exceptions are printed
 * and swallowed, so a caller is not told that a packet failed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class PacketSender
{
	public static void startSession (
		int		playerId)
	{
		Transport.startSession (playerId);
	}
	/**
	 * Returns null when Transport reports no waiting message, so callers must check before using
	 * the result.
	 */
	public static byte[] takeMessage ()
	{
		byte[]	packedData = null;
		if (Transport.hasMessage ()) {
			packedData = Transport.readMessage ();
		}
		return packedData;
	}

	// send packets to server
	public static void sendHello (
		int		id,
		int		version,
		String	tag)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (2);	// hello

			ds.writeInt (id);
			ds.writeInt (version);
			Globals.writeString (ds, tag);

			// Closing the DataOutputStream flushes it into the buffer; closing a
			// ByteArrayOutputStream has no effect, so toByteArray still returns the whole packet.
			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendPoll (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (3);	// move

			// The packet is 12 bytes: type code, game key and player id.
			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendData (
		int		gameKey,
		int		playerId,
		byte[]	data)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (4);	// data

			ds.writeInt (gameKey);
			ds.writeInt (playerId);
			// The length prefix tells the reader where the payload ends; 10 bytes of data give a
			// 26-byte packet. A null array throws inside the try, is printed, and nothing is sent.
			ds.writeInt (data.length);
			ds.write (data);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendFetch (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			// Codes 5 to 10 share the poll packet's 12-byte layout and differ only in this first
			// int.
			ds.writeInt (5);

			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendEndTurn (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (6);

			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendLeave (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (7);

			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendWon (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (8);

			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendLost (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (9);

			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	public static void sendTie (
		int		gameKey,
		int		playerId)
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (10);

			ds.writeInt (gameKey);
			ds.writeInt (playerId);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
	/**
	 * The version query carries only its 4-byte type code.
	 */
	public static void sendVersionQuery ()
	{
		ByteArrayOutputStream	s = new ByteArrayOutputStream ();
		DataOutputStream		ds = new DataOutputStream (s);

		try {
			ds.writeInt (11);

			ds.close ();
			s.close ();

			Transport.send (s.toByteArray ());
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}
}
