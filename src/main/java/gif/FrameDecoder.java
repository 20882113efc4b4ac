/*
 * Frame-by-frame decoding contract that GifDecoder implements: each advance call decodes one more
 * frame into the array that getPixels returns.
 */
package gif;

import java.io.IOException;

public abstract interface FrameDecoder
{
  public abstract int[] getPixels();
  
  public abstract boolean advance()
    throws IOException, GifException;
  
  public abstract GifHeaderInfo getHeader();
  
  public abstract void cancel();
  
  public abstract void close();
  
  public abstract int getFrameIndex();
  
  public abstract boolean hasNext();
}
