/*
 * Holds one record decoded from a binary stream: a key, a flag byte, three player ids, a mode, two
 * optional byte arrays and two names. readFrom fills the fields in the exact order it reads them,
 * so the stream must follow that same layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataRecord {
    public int key;
    public byte flags;

    public int leftPlayerId;
    public int rightPlayerId;
    public int turnPlayerId;

    public int mode;

    public byte[] leftInbox;
    public byte[] rightInbox;

    public String leftName;
    public String rightName;

    public DataRecord() {
        // -1 and null mark fields that have not been read yet.
        key = -1;
        flags = (byte) -1;

        leftPlayerId = -1;
        rightPlayerId = -1;

        turnPlayerId = -1;

        mode = -1;

        leftInbox = null;
        rightInbox = null;

        leftName = null;
        rightName = null;
    }

    public final void readFrom(DataInputStream stream) throws IOException{
        int total;
        key = stream.readInt();
        flags = stream.readByte();

        leftPlayerId = stream.readInt();
        rightPlayerId = stream.readInt();
        turnPlayerId = stream.readInt();

        mode = stream.readInt();

        // A length of -1 stands for a null array, and any other length is followed by that many
        // bytes.
        if ((total = stream.readInt()) == -1) {
            leftInbox = null;
        }
        else {
            leftInbox = new byte[total];

            // read may return fewer bytes than asked, so the loop repeats until the array is full.
            // It fails with EOFException if the stream ends first.
            for (int i = 0; i < total; ) {
                int b = stream.read(this.leftInbox, i, total - i);
                if (b < 0)
                    throw new java.io.EOFException();
                i += b;
            }
        }

        if ((total = stream.readInt()) == -1) {
            rightInbox = null;
        }
        else {
            rightInbox = new byte[total];

            for (int i = 0; i < total; ) {
                int b = stream.read(this.rightInbox, i, total - i);
                if (b < 0)
                    throw new java.io.EOFException();
                i += b;
            }
        }

        // A string that cannot be read fails the whole record, as the fields above do.
        try {
            leftName = Globals.readString(stream);
            rightName = Globals.readString(stream);
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
