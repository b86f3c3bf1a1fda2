/*
 * Round-trips values through PacketWriter and PacketReader. Readers are little-endian by default
 * and big-endian when the second constructor argument is true. readShortLength reads network order
 * even in a little-endian reader. The record cursor is tested too: skipTo jumps to a record's end,
 * readDelimited consumes its terminator, and reading past the data throws.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * PacketReader reads back what PacketWriter writes, in the same byte order, on values whose bytes
 * all differ and carry the high bit (issue 3); and the record cursor DbRelay's search results use.
 */
public class PacketReaderTest {

    @Test(timeout = 5000)
    public void littleEndianFieldsReadBackAsWritten() {
        PacketWriter pw = new PacketWriter();
        pw.writeShortLittleEndian((short) 0x80FF);
        pw.writeIntLittleEndian(0x89ABCDEF);
        pw.writeIntLittleEndian(10002);
        pw.writeString("Bob");
        pw.writeStringField((short) 320, "Zo\u00eb");
        pw.writeByte((byte) 0xF0);
        byte[] b = pw.toByteArray();
        // A first byte of 0xFF shows the low byte is written first: 0x80FF goes out as FF 80.
        assertEquals((byte) 0xFF, b[0]);
        PacketReader r = new PacketReader(b);
        assertEquals((short) 0x80FF, r.readShort());
        assertEquals(0x89ABCDEF, r.readInt());
        assertEquals(10002, r.readInt());
        assertEquals("Bob", r.readString());
        assertEquals(320, r.readShort());
        // The expected length and text come from the string's platform-default bytes. The field
        // reads back as tag 320, then that byte count plus 3, then the string.
        String multiByte = new String("Zo\u00eb".getBytes());
        assertEquals(multiByte.getBytes().length + 3, r.readShort());
        assertEquals(multiByte, r.readString());
        assertEquals((byte) 0xF0, r.readByte());
        // The position equals the array length, so every written byte was read.
        assertEquals(b.length, r.position);
    }

    @Test(timeout = 5000)
    public void bigEndianReaderAndTheSmsLengthReadNetworkOrder() {
        PacketWriter pw = new PacketWriter();
        pw.writeIntBigEndian(0x89ABCDEF);
        pw.writeShortBigEndian((short) 0xC1D2);
        pw.writeShortLittleEndian((short) 0x0102);
        PacketReader big = new PacketReader(pw.toByteArray(), true);
        assertEquals(0x89ABCDEF, big.readInt());
        assertEquals((short) 0xC1D2, big.readShort());
        // The big-endian reader sees the little-endian bytes 02 01 as 0x0201.
        assertEquals((short) 0x0201, big.readShort());
        PacketReader little = new PacketReader(pw.toByteArray());
        little.skip(4);
        // After skipping the 4-byte int, readShortLength reads C1 D2 in network order although
        // this reader is little-endian.
        assertEquals((short) 0xC1D2, little.readShortLength());
        assertEquals((short) 0x0102, little.readShort());
    }

    @Test(timeout = 5000)
    public void recordLengthPlusOffsetEndsTheRecordAndDelimitedTextEatsItsTerminator() {
        PacketWriter pw = new PacketWriter();
        pw.writeShortLittleEndian((short) 5);
        pw.writeIntLittleEndian(7);
        pw.writeByte((byte) 1);
        pw.writeIntLittleEndian(-1);
        byte[] text = "hi\0rest".getBytes();
        for (byte x : text) pw.writeByte(x);
        PacketReader r = new PacketReader(pw.toByteArray());
        // The length 5 is added to position 2, giving 7. The record holds an int (4 bytes) and a
        // byte (1), so skipTo(7) skips the unread byte.
        int end = r.readShort() + r.getPosition();
        assertEquals(7, r.readInt());
        r.skipTo(end);
        assertEquals(-1, r.readInt());
        assertEquals("hi", r.readDelimited((byte) 0, 'A'));
        // The first call consumed the zero terminator, so this read starts at "rest" and stops at
        // the end of the data.
        assertEquals("rest", r.readDelimited((byte) 0, 'U'));
        // Reading past the end throws ArrayIndexOutOfBoundsException instead of returning a
        // default.
        try {
            r.readByte();
            fail("read past the end");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
