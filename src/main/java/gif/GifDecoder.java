/*
 * Decodes a GIF stream one frame at a time onto a single canvas of ARGB ints, sized screen width
 * times height. The constructor reads the screen header and the global colour table, fills the
 * canvas with the background colour and reads one block byte ahead. Each advance call then walks
 * blocks from that byte, handing extensions to the shared FrameHeader and an image to LzwDecoder,
 * until one image is drawn or the trailer is reached. Each frame's disposal is applied at the
 * start of the next image, using the canvas copy kept in previousPixels.
 */
package gif;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class GifDecoder
  implements FrameDecoder
{
  private InputStream input;
  private GifHeaderInfo header;
  private FrameHeader frameHeader;
  private byte[] globalColorTable;
  private int[] pixels;
  private int[] previousPixels;
  private LzwDecoder lzwDecoder;
  private int nextBlock;
  private boolean hasMore;
  private int frameIndex = -1;
  private int disposal;
  
  public GifDecoder(InputStream in)
    throws IOException, GifException
  {
    input = in;
    GifHeaderInfo gifHeader = new GifHeader(in);
    if (!gifHeader.isValidGif()) {
      throw new GifException(GifException.FailureReason.NOT_GIF_FILE);
    }
    pixels = new int[gifHeader.getWidth() * gifHeader.getHeight()];
    previousPixels = new int[pixels.length];
    byte[] colorTable;
    if (gifHeader.hasGlobalColorTable())
    {
      colorTable = new byte[gifHeader.getGlobalColorTableSize() * 3];
      GifHeader.readFully(in, colorTable);
      int background = readColor(colorTable, gifHeader.getBackgroundIndex());
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = background;
      }
    }
    else
    {
      colorTable = null;
    }
    header = gifHeader;
    globalColorTable = colorTable;
    nextBlock = input.read();
    // 59 is the trailer byte that ends the stream
    hasMore = nextBlock != 59;
    if (hasMore)
    {
      // Created only when a frame may follow; with an immediate trailer, advance returns false
      // without touching either object.
      frameHeader = new FrameHeader();
      lzwDecoder = new LzwDecoder();
    }
  }
  
  public static int readColor(byte[] colorTable, int index)
  {
    // Packs the three bytes at index * 3 into opaque ARGB; for example, 0x12, 0x34, 0x56 gives
    // 0xFF123456.
    return (colorTable[(index * 3)] & 0xFF) << 16 | 0xFF000000 | (colorTable[(index * 3 + 1)] & 0xFF) << 8 | colorTable[(index * 3 + 2)] & 0xFF;
  }
  
  public int[] getPixels()
  {
    // Returns the canvas itself, which each advance call redraws in place.
    return pixels;
  }
  
  public synchronized boolean advance()
    throws IOException, GifException
  {
    boolean frameDecoded = false;
    do
    {
      // A stream end reads here as -1 and falls through to UNKNOWN_BLOCK.
      switch (nextBlock)
      {
      case 33: 
        switch (input.read())
        {
        case 1: 
          frameHeader.skipPlainText(input);
          break;
        case 249: 
          frameHeader.readGraphicControl(input);
          break;
        case 254: 
          frameHeader.skipSubBlocks(input);
          break;
        case 255: 
          frameHeader.skipApplicationExtension(input);
          break;
        default: 
          throw new GifException(GifException.FailureReason.UNKNOWN_LABEL);
        }
        break;
      case 44: 
        // The last frame's disposal applies before this frame is drawn: 2 clears its area to the
        // background colour, 3 brings back the canvas as it was before it.
        if (disposal == 2)
        {
          int i = header.getBackgroundIndex();
          int background = globalColorTable == null ? 0 : readColor(globalColorTable, i);
          int w = header.getWidth();
          // frameHeader still holds the previous frame's geometry, because this frame's descriptor
          // is read only after disposal.
          int left = Math.min(frameHeader.getLeft(), w);
          int right = Math.min(frameHeader.getLeft() + frameHeader.getWidth(), w);
          int bottom = Math.min(frameHeader.getTop() + frameHeader.getHeight(), header.getHeight());
          for (int y = frameHeader.getTop(); y < bottom; y++) {
            Arrays.fill(pixels, y * w + left, y * w + right, background);
          }
        }
        else if (disposal == 3)
        {
          System.arraycopy(previousPixels, 0, pixels, 0, pixels.length);
        }
        // Snapshot of the canvas before this frame is drawn, restored later if this frame's
        // disposal turns out to be 3.
        System.arraycopy(pixels, 0, previousPixels, 0, previousPixels.length);
        frameHeader.readImageDescriptor(input);
        lzwDecoder.setFrame(header, globalColorTable, frameHeader);
        lzwDecoder.decode(input, pixels);
        disposal = frameHeader.getDisposalMethod();
        frameIndex += 1;
        frameDecoded = true;
        break;
      case 59: 
        hasMore = false;
        return frameDecoded;
      default: 
        throw new GifException(GifException.FailureReason.UNKNOWN_BLOCK);
      }
      // After a frame this reads one block ahead, so hasNext stays true until a later advance
      // reaches the trailer and returns false.
      nextBlock = input.read();
    } while (!frameDecoded);
    return frameDecoded;
  }
  
  public GifHeaderInfo getHeader()
  {
    return header;
  }
  
  public void cancel() {}
  
  public void close()
  {
    try
    {
      input.close();
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public int getFrameIndex()
  {
    // Starts at -1 and becomes 0 after the first decoded frame.
    return frameIndex;
  }
  
  public boolean hasNext()
  {
    return hasMore;
  }
}
