/*
 * Reads the 13-byte screen header at the start of a GIF stream into separate arrays in stream
 * order, so the constructor must run before the global colour table is read. GifDecoder checks
 * isValidGif and then uses the size, background and colour-table getters.
 */
package gif;

import java.io.IOException;
import java.io.InputStream;

public class GifHeader
  implements GifHeaderInfo
{
  private final byte[] signature;
  private final byte[] version;
  private final byte[] widthBytes;
  private final byte[] heightBytes;
  private final byte[] packedFields;
  private final byte[] backgroundIndex;
  private final byte[] pixelAspect;
  
  GifHeader(InputStream in)
    throws IOException
  {
    signature = new byte[3];
    version = new byte[3];
    widthBytes = new byte[2];
    heightBytes = new byte[2];
    packedFields = new byte[1];
    backgroundIndex = new byte[1];
    pixelAspect = new byte[1];
    readFully(in, signature);
    readFully(in, version);
    readFully(in, widthBytes);
    readFully(in, heightBytes);
    readFully(in, packedFields);
    readFully(in, backgroundIndex);
    readFully(in, pixelAspect);
  }
  
  /**
   * Turns a short read into an IOException, whereas FrameHeader.readFullyLength reports it by
   * returning false.
   */
  static void readFully(InputStream in, byte[] buffer)
    throws IOException
  {
    if (!FrameHeader.readFullyLength(in, buffer, buffer.length)) {
      throw new IOException();
    }
  }
  
  public final boolean hasGlobalColorTable()
  {
    if ((packedFields[0] >> 7 & 0x1) == 1) {
      return true;
    }
    return false;
  }
  
  public final int getGlobalColorTableSize()
  {
    return 2 << (packedFields[0] & 0x7);
  }
  
  public final int getBackgroundIndex()
  {
    return backgroundIndex[0] & 0xFF;
  }
  
  public final boolean isValidGif()
  {
    // Only the three signature bytes are checked; the version and aspect bytes are read but not
    // used.
    return (signature[0] == 71) && (signature[1] == 73) && (signature[2] == 70);
  }
  
  public final int getHeight()
  {
    return ByteUtil.readShort(heightBytes);
  }
  
  public final int getWidth()
  {
    return ByteUtil.readShort(widthBytes);
  }
}
