/**
 * Reads a packet built like PacketWriter's: numbers are little-endian unless the reader was made
 * big-endian (the AHP tunnel header). readShortLength is always big-endian (the SMS reply). Reading
 * past the end throws ArrayIndexOutOfBoundsException.
 */
public class PacketReader
{
    public int position;
    private byte[] data;
    private boolean bigEndian;

    public PacketReader(byte[] data)
    {
        this(data, false);
    }

    public PacketReader(byte[] data, boolean bigEndian)
    {
        this.data = data;
        this.bigEndian = bigEndian;
        position = 0;
    }

    public final byte readByte()
    {
        return data[position++];
    }

    public final short readShort()
    {
        int b0 = data[position++] & 255;
        int b1 = data[position++] & 255;
        return (short)(bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0);
    }

    public final int readInt()
    {
        int value = 0;
        for (int i = 0; i < 4; i++)
        {
            int b = data[position++] & 255;
            value = bigEndian ? (value << 8) | b : value | (b << (8 * i));
        }
        return value;
    }

    /**
     * A 16-bit length in network order, whatever the reader's byte order.
     */
    public final short readShortLength()
    {
        int hi = data[position++] & 255;
        int lo = data[position++] & 255;
        return (short)((hi << 8) | lo);
    }

    /**
     * The current offset; nothing is consumed. Added to a record length just read, it gives the
     * record's end for skipTo.
     */
    public final int getPosition()
    {
        return position;
    }

    public final void skipTo(int pos)
    {
        position = pos;
    }

    public final void skip(int n)
    {
        position += n;
    }

    public final byte[] readBytes(int n)
    {
        byte[] result = new byte[n];
        System.arraycopy(data, position, result, 0, n);
        position += n;
        return result;
    }

    /**
     * len bytes in the platform charset; with nulTerminated a final NUL byte is dropped.
     */
    public final String readFixedString(int len, boolean nulTerminated)
    {
        byte[] bytes = readBytes(len);
        if (nulTerminated && len > 0 && bytes[len - 1] == 0)
        {
            len--;
        }
        return new String(bytes, 0, len);
    }

    /**
     * The mirror of PacketWriter.writeString: a 16-bit length that counts the NUL, then the bytes.
     */
    public final String readString()
    {
        return readFixedString(readShort() & 0xFFFF, true);
    }

    /**
     * Reads up to terminator, or to the end of the data, and consumes the terminator. mode 'U' is
     * UTF-8, 'L' LATIN1, '*' UTF-8 when valid and platform otherwise, anything else the platform
     * charset.
     */
    public final String readDelimited(byte terminator, char mode)
    {
        int start = position;
        while (position < data.length && data[position] != terminator)
        {
            position++;
        }
        int len = position - start;
        if (position < data.length)
        {
            position++;
        }

        try
        {
            if (mode == 'U')
                return Resources.decodeRange(data, start, len);
            if (mode == 'L')
                return new String(data, start, len, "LATIN1");
            if (mode == '*')
            {
                byte[] bytes = new byte[len];
                System.arraycopy(data, start, bytes, 0, len);
                return Resources.decodeBytes(bytes);
            }
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
            return "";
        }
        return new String(data, start, len);
    }
}
