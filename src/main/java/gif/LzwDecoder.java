/*
 * Expands one frame's LZW image data from GIF sub-blocks and paints it straight into the canvas
 * array. setFrame must run before each decode: it copies the frame geometry, transparency and
 * colour table, resets the root codes and places the write position at the frame's top-left corner
 * on the canvas. decode then pulls codes bit by bit and grows the string table in prefixCodes and
 * suffixCodes. It writes each string's pixels row by row, following the interlaced row order when
 * the frame asks for it. When transparency is on, pixels of the transparent index leave the canvas
 * untouched.
 */
package gif;

import java.io.IOException;
import java.io.InputStream;

public class LzwDecoder
{
  /**
   * Current code width minus one: a minimum code size of 8 means codes are read 9 bits wide.
   */
  private int codeSize;
  private int endCode;
  private int clearCode;
  /**
   * Up to 4096 entries, the most that 12-bit codes can name; each entry is a prefix code plus one
   * final pixel.
   */
  private short[] prefixCodes = new short[4096];
  private byte[] suffixCodes = new byte[4096];
  private byte[] pixelStack = new byte[4096];
  /**
   * Holds one data sub-block, whose size byte is at most 255.
   */
  private byte[] blockBuffer = new byte[255];
  private int pixelIndex;
  private byte[] colorTable;
  private int imageWidth;
  private boolean interlaced;
  private int frameWidth;
  private int frameHeight;
  private int frameLeft;
  private int frameTop;
  private int row;
  private int column;
  private int rowIncrement;
  private int interlacePass;
  private boolean hasTransparency;
  private int transparentIndex;
  private FrameHeader frameHeader;
  
  private synchronized void writePixel(int[] pixels, int colorIndex)
  {
    if ((pixelIndex < pixels.length) && ((!hasTransparency) || (transparentIndex != colorIndex))) {
      pixels[pixelIndex] = (0xFF000000 | (colorTable[(colorIndex * 3)] & 0xFF) << 16 | (colorTable[(colorIndex * 3 + 1)] & 0xFF) << 8 | colorTable[(colorIndex * 3 + 2)] & 0xFF);
    }
    pixelIndex += 1;
    column += 1;
    if (column >= frameWidth)
    {
      if (interlaced)
      {
        row += rowIncrement;
        // Moves on to the next interlace pass when rows run out. For example, with a height of 3
        // the first pass steps to row 8, then row 4 is also past the end, so the third pass starts
        // at row 2 with a step of 4.
        while ((row >= frameHeight) && (interlacePass < 4))
        {
          int pass = interlacePass;
          rowIncrement = (8 >> pass);
          row = (4 >> pass);
          interlacePass = (pass + 1);
        }
      }
      else
      {
        row += 1;
      }
      column = 0;
      if (row >= 0) {
        // Maps the frame row back onto the canvas, so the next pixel lands at frameLeft on that
        // row.
        pixelIndex = (frameLeft + imageWidth * (frameTop + row));
      }
    }
  }
  
  public synchronized boolean decode(InputStream in, int[] pixels)
    throws IOException, GifException
  {
    if (codeSize > 8) {
      throw new GifException(GifException.FailureReason.ILLEGAL_BIT_CODE);
    }
    // With blockSize 0, the first pass reads a sub-block before any code is taken.
    int blockIndex = 256;
    int available = endCode + 1;
    int bitCount = 0;
    int datum = 0;
    int blockSize = 0;
    for (;;)
    {
      short oldCode = -1;
      try
      {
        for (;;)
        {
          // A code needs bits + 1 bits, so bytes are added at the high end of datum until bitCount
          // exceeds bits.
          int bits = codeSize;
          if (bits >= bitCount)
          {
            if (blockIndex < blockSize)
            {
              datum += (blockBuffer[blockIndex] & 0xFF) << bitCount;
              blockIndex++;
              bitCount += 8;
              continue;
            }
            blockSize = in.read();
            // the zero-length block ends the image data even without an end code
            if (blockSize == 0) {
              return true;
            }
            // -1 is the end of a cut file
            if ((blockSize < 0) || (!FrameHeader.readFullyLength(in, blockBuffer, blockSize))) {
              throw new IOException();
            }
            blockIndex = 0;
            datum += (blockBuffer[blockIndex] & 0xFF) << bitCount;
            blockIndex++;
            bitCount += 8;
            continue;
          }
          // Example: with codeSize 8 the mask is 511, and the lowest 9 bits form the code.
          short code = (short)((2 << bits) - 1 & datum);
          datum >>= bits + 1;
          bitCount -= bits + 1;
          if (code == endCode) {
            return in.read() == 0;
          }
          if (code == clearCode)
          {
            // Reset the code table and start over with a fresh previous code
            codeSize = frameHeader.getLzwMinCodeSize();
            available = endCode + 1;
            break;
          }
          // The first code after a clear is a root and is written without adding a table entry.
          if (oldCode == -1)
          {
            oldCode = (short)(code & 0xFF);
            writePixel(pixels, suffixCodes[code] & 0xFF);
            continue;
          }
          if (available != -1)
          {
            prefixCodes[available] = oldCode;
            if (code < available) {
              suffixCodes[available] = suffixCodes[code];
            } else {
              // KwKwK: the new string ends with the first pixel of the old one
              short first = oldCode;
              while (first > clearCode) {
                first = prefixCodes[first];
              }
              suffixCodes[available] = suffixCodes[first];
            }
            oldCode = code;
          }
          int top = 0;
          // Walks prefixes down to a root, stacking the last pixels first, so the stack is emptied
          // from the top to write the string in order.
          while (code > clearCode)
          {
            pixelStack[top] = suffixCodes[code];
            code = prefixCodes[code];
            top++;
          }
          pixelStack[top] = suffixCodes[code];
          if (available != -1)
          {
            if (code < available) {
              // code is now the root, so this sets the new entry's last pixel to the first pixel
              // of the current string.
              suffixCodes[available] = ((byte)(code & 0xFF));
            }
            available++;
          }
          // Unlike writePixel there is no bounds check here; an overrun ends in ILLEGAL_IMAGE_DATA_SIZE
          for (int k = top; k >= 0; k--)
          {
            int index = pixelStack[k] & 0xFF;
            if ((!hasTransparency) || (transparentIndex != index)) {
              pixels[pixelIndex] = (0xFF000000 | (colorTable[(index * 3)] & 0xFF) << 16 | (colorTable[(index * 3 + 1)] & 0xFF) << 8 | colorTable[(index * 3 + 2)] & 0xFF);
            }
            pixelIndex += 1;
            column += 1;
            if (column >= frameWidth)
            {
              if (interlaced)
              {
                row += rowIncrement;
                while ((row >= frameHeight) && (interlacePass < 4))
                {
                  int pass = interlacePass;
                  rowIncrement = (8 >> pass);
                  row = (4 >> pass);
                  interlacePass = (pass + 1);
                }
              }
              else
              {
                row += 1;
              }
              column = 0;
              if (row >= 0) {
                pixelIndex = (frameLeft + imageWidth * (frameTop + row));
              }
            }
          }
          // Example: with 9-bit codes the width grows once available reaches 512; beyond 12 bits,
          // no more entries are added.
          if (available >= 2 << codeSize)
          {
            if (codeSize < 11)
            {
              codeSize += 1;
              continue;
            }
            available = -1;
          }
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        throw new GifException(GifException.FailureReason.ILLEGAL_IMAGE_DATA_SIZE);
      }
    }
  }
  
  public synchronized void setFrame(GifHeaderInfo header, byte[] globalColorTable, FrameHeader frameHeader)
  {
    this.frameHeader = frameHeader;
    imageWidth = header.getWidth();
    header.getHeight();
    hasTransparency = frameHeader.hasTransparency();
    transparentIndex = (frameHeader.getTransparentIndex() & 0xFF);
    interlaced = frameHeader.isInterlaced();
    frameWidth = frameHeader.getWidth();
    frameHeight = frameHeader.getHeight();
    frameLeft = frameHeader.getLeft();
    frameTop = frameHeader.getTop();
    codeSize = frameHeader.getLzwMinCodeSize();
    int i = 0;
    // Seeds the roots, the clear code and the end code with their own values; for example,
    // codeSize 8 gives clearCode 256, endCode 257 and the first new entry at 258.
    while (i < (2 << codeSize - 1) + 2)
    {
      suffixCodes[i] = ((byte)i);
      i += 1;
    }
    clearCode = (2 << codeSize - 1);
    endCode = (clearCode + 1);
    column = 0;
    row = 0;
    pixelIndex = (frameHeader.getLeft() + header.getWidth() * frameHeader.getTop());
    rowIncrement = 8;
    interlacePass = 0;
    if (frameHeader.hasLocalColorTable()) {
      colorTable = frameHeader.getLocalColorTable();
    } else {
      colorTable = globalColorTable;
    }
  }
}
