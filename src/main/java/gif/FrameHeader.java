/*
 * Parses the per-frame parts of a GIF stream: the graphic control block, the image descriptor with
 * its optional local colour table and LZW minimum code size, and the extensions that are skipped.
 * GifDecoder reuses one instance for every frame. It calls readGraphicControl and the skip methods
 * as it meets extension labels, and readImageDescriptor when an image begins. LzwDecoder.setFrame
 * then reads the geometry, transparency and colour table through the getters. Values from a
 * graphic control block stay in effect until another one is read.
 */
package gif;

import java.io.IOException;
import java.io.InputStream;

public class FrameHeader
{
  private byte[] localColorTable;
  /**
   * Four bytes after the size byte: packed flags with disposal in bits 2-4 and transparency in bit
   * 0, then two bytes this class doesn't read, then the transparent index.
   */
  private byte[] graphicControlBlock;
  /**
   * Left, top, width and height as little-endian pairs at offsets 0, 2, 4 and 6, then a packed
   * byte: bit 7 flags a local table, bit 6 interlacing, and the low three bits give the table
   * size.
   */
  private byte[] imageDescriptor = new byte[9];
  private int lzwMinCodeSize;
  
  FrameHeader()
  {
    graphicControlBlock = new byte[4];
  }
  
  private boolean readFully(InputStream in, byte[] buffer)
    throws IOException
  {
    return readFullyLength(in, buffer, buffer.length);
  }
  
  /**
   * Keeps reading until length bytes are in buffer and returns false if the stream ends first; a
   * length of 0 returns true without consuming anything.
   */
  static boolean readFullyLength(InputStream in, byte[] buffer, int length)
    throws IOException
  {
    int j = 0;
    for (;;)
    {
      int i = in.read(buffer, j, length - j);
      if (i >= 0)
      {
        j += i;
        if (j < length) {
          continue;
        }
      }
      return j == length;
    }
  }
  
  // skip may pass over fewer bytes than asked, as a buffered stream does at the end of its buffer
  private static void skipFully(InputStream in, int count)
    throws IOException
  {
    while (count > 0)
    {
      long l = in.skip(count);
      if (l <= 0L)
      {
        if (in.read() < 0) {
          return;
        }
        l = 1L;
      }
      count -= (int)l;
    }
  }
  
  public final byte[] getLocalColorTable()
  {
    return localColorTable;
  }
  
  public final int getLocalColorTableByteSize()
  {
    return getLocalColorTableSize() * 3;
  }
  
  public final int getLocalColorTableSize()
  {
    // The low three bits n give 2 << n entries; for example, n = 7 gives 256 entries, or 768
    // bytes.
    return 2 << (imageDescriptor[8] & 0x7);
  }
  
  public final int getDisposalMethod()
  {
    // Example: a packed byte 0x09 gives disposal 2 and has the transparency bit set.
    return graphicControlBlock[0] >> 2 & 0x7;
  }
  
  public final int getHeight()
  {
    return ByteUtil.readShortAt(imageDescriptor, 6);
  }
  
  public final int getLeft()
  {
    return ByteUtil.readShortAt(imageDescriptor, 0);
  }
  
  public final int getLzwMinCodeSize()
  {
    return lzwMinCodeSize;
  }
  
  public final int getTop()
  {
    return ByteUtil.readShortAt(imageDescriptor, 2);
  }
  
  public final byte getTransparentIndex()
  {
    return graphicControlBlock[3];
  }
  
  public final int getWidth()
  {
    return ByteUtil.readShortAt(imageDescriptor, 4);
  }
  
  public final boolean hasLocalColorTable()
  {
    if ((imageDescriptor[8] >> 7 & 0x1) == 1) {
      return true;
    }
    return false;
  }
  
  public final boolean isInterlaced()
  {
    if ((imageDescriptor[8] >> 6 & 0x1) == 1) {
      return true;
    }
    return false;
  }
  
  public final boolean hasTransparency()
  {
    if ((graphicControlBlock[0] & 0x1) == 1) {
      return true;
    }
    return false;
  }
  
  public void skipApplicationExtension(InputStream in)
    throws IOException, GifException
  {
    int i = in.read();
    if (i != 11) {
      throw new GifException(GifException.FailureReason.ILLEGAL_APPLICATION_EXTENSION_BLOCK_SIZE);
    }
    skipFully(in, i);
    i = in.read();
    while (i > 0)
    {
      skipFully(in, i);
      i = in.read();
    }
  }
  
  public void skipSubBlocks(InputStream in)
    throws IOException
  {
    int i = in.read();
    while (i > 0)
    {
      skipFully(in, i);
      i = in.read();
    }
  }
  
  public boolean readGraphicControl(InputStream in)
    throws IOException, GifException
  {
    if (in.read() != graphicControlBlock.length) {
      throw new GifException(GifException.FailureReason.ILLEGAL_GRAPHIC_CONTROL_BLOCK_SIZE);
    }
    if (!readFully(in, graphicControlBlock)) {
      throw new GifException(GifException.FailureReason.ILLEGAL_GRAPHIC_CONTROL_BLOCK_SIZE);
    }
    // Returns true when the byte after the block isn't the zero terminator, including -1 at the
    // end of the stream; GifDecoder ignores this result.
    if (in.read() != 0) {
      return true;
    }
    return false;
  }
  
  public void readImageDescriptor(InputStream in)
    throws IOException
  {
    GifHeader.readFully(in, imageDescriptor);
    if (hasLocalColorTable())
    {
      localColorTable = new byte[getLocalColorTableByteSize()];
      GifHeader.readFully(in, localColorTable);
    }
    lzwMinCodeSize = in.read();
  }
  
  public void skipPlainText(InputStream in)
    throws IOException, GifException
  {
    int i = in.read();
    if (i != 12) {
      throw new GifException(GifException.FailureReason.ILLEGAL_PLANE_TEXT_BLOCK_SIZE);
    }
    skipFully(in, i);
    i = in.read();
    while (i > 0)
    {
      skipFully(in, i);
      i = in.read();
    }
  }
}
