/*
 * Checked exception for malformed GIF data; its only detail is the public reason field, set from
 * FailureReason by the header, block and LZW parsers.
 */
package gif;

public class GifException
  extends Exception
{
  public FailureReason reason;
  
  public GifException(FailureReason reason)
  {
    this.reason = reason;
  }
  
  public static enum FailureReason
  {
    NOT_GIF_FILE,  UNKNOWN_BLOCK,  UNKNOWN_LABEL,  ILLEGAL_APPLICATION_EXTENSION_BLOCK_SIZE,  ILLEGAL_PLANE_TEXT_BLOCK_SIZE,  ILLEGAL_GRAPHIC_CONTROL_BLOCK_SIZE,  ILLEGAL_BIT_CODE,  ILLEGAL_IMAGE_DATA_SIZE;
    
    private FailureReason() {}
  }
}
