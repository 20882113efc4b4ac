/*
 * Reads unsigned little-endian 16-bit values from GIF header bytes, giving 0 when fewer than two
 * bytes remain from the offset.
 */
package gif;

class ByteUtil
{
  public static int readShort(byte[] array)
  {
    return readShortAt(array, 0);
  }
  
  public static int readShortAt(byte[] array, int offset)
  {
    int i = 0;
    if (array.length > offset + 1) {
      // Example: bytes 0x34, 0x12 give 0x1234.
      i = (array[offset] & 0xFF) + ((array[(offset + 1)] & 0xFF) << 8);
    }
    return i;
  }
}
