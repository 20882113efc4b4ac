package gif;

class ByteUtil
{
  public static int readShort(byte[] array)
  {
    return readShortAt(array, 0);
  }
  
  public static int readShortAt(byte[] paramArrayOfByte, int paramInt)
  {
    int i = 0;
    if (paramArrayOfByte.length > paramInt + 1) {
      i = (paramArrayOfByte[paramInt] & 0xFF) + ((paramArrayOfByte[(paramInt + 1)] & 0xFF) << 8);
    }
    return i;
  }
}
