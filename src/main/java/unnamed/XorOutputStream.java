/*
 * Wraps another output stream and XORs every byte with a one-byte key before passing it on;
 * applying the same XOR again restores the data. close and flush go straight to the wrapped
 * stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class XorOutputStream
  extends OutputStream
{
  private byte                key = 0;
  private OutputStream out = null;
  
  // -----------------------------------------------------------------------

  public XorOutputStream(OutputStream output, byte key) {
    this.out = output;
    this.key = key;
  }
  
  public final void close()
    throws IOException
  {
    out.close();
  }
  
  public final void flush()
    throws IOException
  {
    out.flush();
  }
  
  public final void write(byte[] array)
    throws IOException
  {
    if (array != null)
    {
      for (int i = 0; i < array.length; i++)
      {
        out.write(array[i] ^ key);
      }
    }
    else
    {
      out.write(array);
    }
  }
  

  public final void write(byte[] array, int off, int len)
    throws IOException
  {
    if (array != null)
    {
      // Sends bytes one at a time, from off to off + len - 1.
      for (int i = 0; i < len; i++)
      {
        out.write(array[(off + i)] ^ key);
      }
    }
    else
    {
      out.write(array, off, len);
    }
  }
  
  public final void write(int value)
    throws IOException
  {
    // Only the low eight bits reach the stream, so the key's sign extension to int does not change
    // the written byte.
    out.write(value ^ key);
  }
}
