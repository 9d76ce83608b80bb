package CTOS;

/**
 * Byte order conversions for the buffers exchanged with the KMS2 service. Every value is
 * little-endian: the lowest byte comes first.
 */
public class Sub_lib
{
   public byte[] int32toUshortByteArray(int value)
   {
      return(new byte[] {(byte) value, (byte) (value >> 8)});
   }

   public byte[] int32toByteArray(int value)
   {
      return(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
   }

   public int byteArraytoInt32(byte[] src, int from)
   {
      return((src[from] & 0xFF) | ((src[from + 1] & 0xFF) << 8) | ((src[from + 2] & 0xFF) << 16) | ((src[from + 3] & 0xFF) << 24));
   }

   public short byteArraytoShort16(byte[] src, int from)
   {
      return((short) ((src[from] & 0xFF) | ((src[from + 1] & 0xFF) << 8)));
   }
}
