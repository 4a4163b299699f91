package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataRecord {
    public int key;
    public byte flags;

    public int minValue;
    public int maxValue;
    public int step;

    public int mode;

    public byte[] imageData;
    public byte[] auxData;

    public String title;
    public String description;

    /**
     * -1 and null mark a record that has not been read.
     */
    public DataRecord() {
        key = -1;
        flags = (byte) -1;

        minValue = -1;
        maxValue = -1;

        step = -1;

        mode = -1;

        imageData = null;
        auxData = null;

        title = null;
        description = null;
    }

    /**
     * Fields are read in stream order, and the writer must use the same order.
     */
    public final void readFrom(DataInputStream stream) throws IOException{
        int total;
        key = stream.readInt();
        flags = stream.readByte();

        minValue = stream.readInt();
        maxValue = stream.readInt();
        step = stream.readInt();

        mode = stream.readInt();

        // A length of -1 means absent (null). A length of 0 gives an empty array.
        if ((total = stream.readInt()) == -1) {
            imageData = null;
        }
        else {
            imageData = new byte[total];

            // read may return fewer bytes than asked, so it repeats until the array is full.
            for (int i = 0; i < total; ) {
                int b = stream.read(this.imageData, i, total - i);
                if (b < 0)
                    throw new java.io.EOFException();
                i += b;
            }
        }

        if ((total = stream.readInt()) == -1) {
            auxData = null;
        }
        else {
            auxData = new byte[total];

            for (int i = 0; i < total; ) {
                int b = stream.read(this.auxData, i, total - i);
                if (b < 0)
                    throw new java.io.EOFException();
                i += b;
            }
        }

        // A string that cannot be read fails the whole record, as the fields above do.
        try {
            title = Globals.readString(stream);
            description = Globals.readString(stream);
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
