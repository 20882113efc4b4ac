package gif;

import java.io.IOException;
import java.io.InputStream;

public class FrameHeader
{
  private byte[] localColorTable;
  private byte[] graphicControlBlock;
  private byte[] imageDescriptor = new byte[9];
  private int lzwMinCodeSize;
  
  FrameHeader()
  {
    graphicControlBlock = new byte[4];
  }
  
  private boolean readFully(InputStream paramInputStream, byte[] paramArrayOfByte)
    throws IOException
  {
    return readFullyLength(paramInputStream, paramArrayOfByte, paramArrayOfByte.length);
  }
  
  static boolean readFullyLength(InputStream paramInputStream, byte[] paramArrayOfByte, int paramInt)
    throws IOException
  {
    int j = 0;
    for (;;)
    {
      int i = paramInputStream.read(paramArrayOfByte, j, paramInt - j);
      if (i >= 0)
      {
        j += i;
        if (j < paramInt) {
          continue;
        }
      }
      return j == paramInt;
    }
  }
  
  // skip may pass over fewer bytes than asked, as a buffered stream does at the end of its buffer
  private static void skipFully(InputStream paramInputStream, int paramInt)
    throws IOException
  {
    while (paramInt > 0)
    {
      long l = paramInputStream.skip(paramInt);
      if (l <= 0L)
      {
        if (paramInputStream.read() < 0) {
          return;
        }
        l = 1L;
      }
      paramInt -= (int)l;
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
    return 2 << (imageDescriptor[8] & 0x7);
  }
  
  public final int getDisposalMethod()
  {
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
  
  public void skipApplicationExtension(InputStream paramInputStream)
    throws IOException, GifException
  {
    int i = paramInputStream.read();
    if (i != 11) {
      throw new GifException(GifException.FailureReason.ILLEGAL_APPLICATION_EXTENSION_BLOCK_SIZE);
    }
    skipFully(paramInputStream, i);
    i = paramInputStream.read();
    while (i > 0)
    {
      skipFully(paramInputStream, i);
      i = paramInputStream.read();
    }
  }
  
  public void skipSubBlocks(InputStream paramInputStream)
    throws IOException
  {
    int i = paramInputStream.read();
    while (i > 0)
    {
      skipFully(paramInputStream, i);
      i = paramInputStream.read();
    }
  }
  
  public boolean readGraphicControl(InputStream paramInputStream)
    throws IOException, GifException
  {
    if (paramInputStream.read() != graphicControlBlock.length) {
      throw new GifException(GifException.FailureReason.ILLEGAL_GRAPHIC_CONTROL_BLOCK_SIZE);
    }
    if (!readFully(paramInputStream, graphicControlBlock)) {
      throw new GifException(GifException.FailureReason.ILLEGAL_GRAPHIC_CONTROL_BLOCK_SIZE);
    }
    if (paramInputStream.read() != 0) {
      return true;
    }
    return false;
  }
  
  public void readImageDescriptor(InputStream paramInputStream)
    throws IOException
  {
    if (!readFully(paramInputStream, imageDescriptor)) {
      throw new IOException();
    }
    if (hasLocalColorTable())
    {
      localColorTable = new byte[getLocalColorTableByteSize()];
      if (!readFully(paramInputStream, localColorTable)) {
        throw new IOException();
      }
    }
    lzwMinCodeSize = paramInputStream.read();
  }
  
  public void skipPlainText(InputStream paramInputStream)
    throws IOException, GifException
  {
    int i = paramInputStream.read();
    if (i != 12) {
      throw new GifException(GifException.FailureReason.ILLEGAL_PLANE_TEXT_BLOCK_SIZE);
    }
    skipFully(paramInputStream, i);
    i = paramInputStream.read();
    while (i > 0)
    {
      skipFully(paramInputStream, i);
      i = paramInputStream.read();
    }
  }
}
