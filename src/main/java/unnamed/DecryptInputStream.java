package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what XorOutputStream writes: each byte is XORed with the key. End of stream (-1) passes
 * unchanged.
 */
public final class DecryptInputStream
  extends InputStream
{
  private byte        key = 0;
  private InputStream in = null;

  public DecryptInputStream(InputStream input, byte key) {
    this.in = input;
    this.key = key;
  }

  public final int read()
    throws IOException
  {
    int value = in.read();
    return (value == -1) ? -1 : (value ^ key) & 0xFF;
  }

  public final int available()
    throws IOException
  {
    return in.available();
  }

  public final void close()
    throws IOException
  {
    in.close();
  }
}
