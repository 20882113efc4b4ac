/*
 * Read-only view of the screen header, used by GifDecoder and LzwDecoder.setFrame and implemented
 * by GifHeader.
 */
package gif;

public abstract interface GifHeaderInfo
{
  public abstract boolean hasGlobalColorTable();
  
  public abstract int getGlobalColorTableSize();
  
  public abstract int getBackgroundIndex();
  
  public abstract boolean isValidGif();
  
  public abstract int getHeight();
  
  public abstract int getWidth();
}
