import java.io.ByteArrayOutputStream;

/**
 * Builds a packet in memory. TLV type and length are little-endian, while writeIntBigEndian and
 * writeEncodedString write big-endian.
 */
public class PacketWriter
{
    public ByteArrayOutputStream pktBuffer;

    public PacketWriter()
    {
        pktBuffer = new ByteArrayOutputStream();
    }

    public final byte[] toByteArray()
    {
        return pktBuffer.toByteArray();
    }

    /* makes following field:
     * TLV: i16, 1(!), i8
     */
    public final void writeByteField(short type, byte value)
    {
        writeShortLittleEndian(type);
        // The value length is one byte.
        writeShortLittleEndian((short)1);
        pktBuffer.write(value);
    }

    public final void writeIntBigEndian(int value)
    {
        // bits 24-31
        pktBuffer.write((value >>> 24) & 255);
        // bits 16-23
        pktBuffer.write((value >>> 16) & 255);
        // bits 8-15
        pktBuffer.write((value >>> 8) & 255);
        // bits 0-7
        pktBuffer.write(value & 255);
    }

    /* makes following field:
     * TLV: i16, 2, i16
     */
    public final void writeShortField(short type, short value)
    {
        writeShortLittleEndian(type);
        writeShortLittleEndian((short)2);
        writeShortLittleEndian(value);
    }

    /* makes following field:
     * TLV: i16, 4, i32
     */
    public final void writeIntField(short type, int value)
    {
        writeShortLittleEndian(type);
        writeShortLittleEndian((short)4);
        writeIntLittleEndian(value);
    }

    /* makes following field:
     * TLV: i16, i16(strlen + 3), i16(strlen + 1), null-terminated string
     */
    public final void writeStringField(short type, String value)
    {
        writeShortLittleEndian(type);
        // string length plus its length prefix and the null byte
        writeShortLittleEndian((short)(value.getBytes().length + 3));
        // The inner prefix (2 bytes), the encoded bytes and the null byte add up to their count + 3;
        // "abc" gives outer length 6 and inner length 4.
        writeString(value);
    }

    public final void writeString(String value)
    {
        byte[] bytes = value.getBytes();
        int length = bytes.length;

        // note: terminates string with null byte
        writeShortLittleEndian((short)(length + 1));
        // The prefix counts the bytes in the platform charset, not the characters.
        pktBuffer.write(bytes, 0, length);
        pktBuffer.write(0);
    }

    public final void writeEncodedString(String value, boolean utf8)
    {
        byte[] serverValue = TocClient.encodeBytes(value, utf8);
        int length = serverValue.length;

        // note: terminates string with null byte
        writeShortBigEndian((short)(length + 1));
        pktBuffer.write(serverValue, 0, length);
        pktBuffer.write(0);
    }

    public final void writeByte(byte val)
    {
        pktBuffer.write(val);
    }

    public final void writeIntLittleEndian(int val)
    {
        // bits 0-7
        pktBuffer.write(val & 255);
        // bits 8-15
        pktBuffer.write((val >>> 8) & 255);
        // bits 16-23
        pktBuffer.write((val >>> 16) & 255);
        // bits 24-31
        pktBuffer.write((val >>> 24) & 255);
    }

    public final void writeShortLittleEndian(short val)
    {
        // The short is sign-extended to an int, but masking keeps only its own bytes, so -2 writes
        // FE FF.
        pktBuffer.write(val & 255);
        pktBuffer.write((val >>> 8) & 255);
    }

    // helper method for field writing
    public final void writeShortBigEndian(short val)
    {
        // 0x1234 is written as 12 34.
        pktBuffer.write((val >>> 8) & 255);
        pktBuffer.write(val & 255);
    }
}
