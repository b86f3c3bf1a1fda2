/*
 * Unit tests of the static text and byte helpers, with no applet or server. They cover $-slot
 * templates and int lists in Resources, field splitting, UTF-8 decoding flags, Base64 in two
 * alphabets, HTML and XML entities, flat tag parsing, the little-endian PacketWriter and
 * ByteTokenizer. Resources keeps strings and the decode flags in static fields, so the tests add
 * keys in the 9000 range, and each flag assertion reads what the decode just before it set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The text, encoding and packet rules that the protocol and the dialogs rest on.
 */
public class TextAndPacketTest {

    @Test
    public void formattedTemplatesFillDollarSlots() {
        Resources.strings.put("9001", "$1 of $2 costs $$3, $x");
        // $1 takes "3" and $2 takes "7". $$3 yields a literal "$3", and $x stays as is, since no
        // digit follows the $.
        assertEquals("3 of 7 costs $3, $x", Resources.getFormatted(9001, new String[] { "3", "7" }));
        assertEquals("9002 can't be loaded", Resources.getString(9002));
        // A missing key yields "<id> can't be loaded". Its argument is simply appended, since the
        // text has no $1 slot.
        assertEquals("9002 can't be loadedA", Resources.getString(9002, "A"));
        Resources.strings.put("9003", "1,2,30");
        assertArrayEquals(new int[] { 1, 2, 30 }, Resources.parseIntList("9003"));
        Resources.strings.put("9004", "1, 2");
        // With a space after the comma, the list is not parsed as {1, 2}; the expected result is
        // the single value 107.
        assertArrayEquals(new int[] { 107 }, Resources.parseIntList("9004"));
    }

    @Test
    public void splittingKeepsInnerEmptyFieldsButNotTrailing() {
        // "a,,b," gives a, "", b: the inner empty field is kept and the trailing one dropped. An
        // empty input gives no fields.
        assertArrayEquals(new String[] { "a", "", "b" }, Resources.splitChar("a,,b,", ','));
        assertEquals(0, Resources.splitChar("", ',').length);
        // {1, 0, 0, 2} split on 0 gives [1], [], [2].
        java.util.Vector v = Resources.splitBytes(new byte[] { 1, 0, 0, 2 }, 0, (byte) 0);
        assertEquals(3, v.size());
        assertEquals(0, ((byte[]) v.elementAt(1)).length);
    }

    @Test
    public void utf8DecodingMarksInvalidInput() throws Exception {
        assertEquals("\u00e9t\u00e9", Resources.decodeUtf8("\u00e9t\u00e9".getBytes("UTF-8")));
        assertTrue(Resources.utf8Valid && Resources.utf8Confirmed && !Resources.asciiOnly);
        // C0 80 is an overlong UTF-8 form, which is invalid. It decodes to '?' after the 'a' and
        // clears utf8Valid.
        assertEquals("a?", Resources.decodeUtf8(new byte[] { 'a', (byte) 0xC0, (byte) 0x80 }).substring(0, 2));
        assertFalse(Resources.utf8Valid);
        assertEquals("abc", Resources.decodeUtf8("abc".getBytes()));
        assertTrue(Resources.asciiOnly);
    }

    @Test
    public void base64RoundTripsAndRefusesBadInput() {
        byte[] data = { 0, 1, 2, (byte) 0xff, 'A' };
        String enc = Base64Codec.encode(data);
        // 00 01 02 gives "AAEC". The last two bytes FF 41 fill only 16 bits, so they give "/0E"
        // plus one '='.
        assertEquals("AAEC/0E=", enc);
        assertArrayEquals(data, Base64Codec.decodeWithAlphabet(enc.toCharArray()));
        assertArrayEquals(new byte[] { 'A' }, Base64Codec.decodeWithAlphabet("QQ==".toCharArray()));
        try {
            Base64Codec.decodeWithAlphabet("QQ".toCharArray());
            fail("unpadded input must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // Eight characters decode to 4 bytes here. Two characters alone are refused, just as
        // unpadded "QQ" is in the standard alphabet.
        byte[] safe = Base64Codec.decodeUrlSafe("BBBBBB@@".toCharArray());
        assertEquals(4, safe.length);
        try {
            Base64Codec.decodeUrlSafe("BB".toCharArray());
            fail("unpadded input must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // Encoding again after the refused url-safe decode must still use the standard alphabet,
        // so a failed decode must not leave the alphabet switched.
        assertEquals("a refused url-safe decode leaves the standard alphabet", "AAEC/0E=", Base64Codec.encode(data));
    }

    @Test
    public void htmlAndXmlEntitiesBothWays() {
        assertEquals("a&lt;b&amp;c&quot;", HtmlEntities.escape("a<b&c\""));
        // <br> becomes a newline and &lt; becomes <, while other tags such as <b> are dropped.
        assertEquals("x\ny<z", HtmlEntities.unescape("x<br>y&lt;z<b>"));
        // Entities it does not know, such as "&D;" and "&nbsp;", pass through unchanged.
        assertEquals("R&D; &nbsp;", HtmlEntities.unescape("R&D; &nbsp;"));
        assertEquals("a&lt;b", XmlUtil.escapeXml("a<b"));
        // A carriage return becomes a newline, &#39; is left as is, and null gives an empty
        // string.
        assertEquals("<&\n&#39;", XmlUtil.unescapeXml("&lt;&amp;\r&#39;"));
        assertEquals("", XmlUtil.unescapeXml(null));
    }

    @Test
    public void flatTagParsingTakesRootAndFirstTextOfEachTag() {
        // The whitespace-only first <status> is skipped and the first non-blank one, "ok", is
        // kept.
        PropertyRecord r = XmlUtil.parseTags("<reply><id>7</id><status> </status><status>ok</status></reply>");
        assertEquals("reply", r.name);
        assertEquals("7", r.getProperty("id"));
        assertEquals("ok", r.getProperty("status"));
        // Input cut off mid-tag still yields the tags closed before the cut.
        PropertyRecord cut = XmlUtil.parseTags("<a><b>1</b><c");
        assertEquals("1", cut.getProperty("b"));
    }

    @Test
    public void packetFieldsAreLittleEndianExceptTheNamedOnes() {
        PacketWriter pw = new PacketWriter();
        pw.writeShortField((short) 0x0102, (short) -2);
        pw.writeStringField((short) 5, "abc");
        pw.writeIntBigEndian(0x01020304);
        pw.writeByteField((short) 9, (byte) 7);
        // Short field: tag 02 01, length 02 00, value FE FF. String field: tag 05 00, field length
        // 06 00, string length 04 00 for "abc" plus its NUL. The big-endian int has no tag. Byte
        // field: tag 09 00, length 01 00, value 07.
        assertArrayEquals(new byte[] { 2, 1, 2, 0, (byte) 0xfe, (byte) 0xff,
            5, 0, 6, 0, 4, 0, 'a', 'b', 'c', 0,
            1, 2, 3, 4,
            9, 0, 1, 0, 7 }, pw.toByteArray());
    }

    @Test
    public void byteTokenizerReadsFieldsAndRest() {
        // matchesAt tests the bytes at the current position. readRest returns the whole remainder,
        // colons included, and at the end nothing matches.
        ByteTokenizer t = new ByteTokenizer("IM:123:hi:there".getBytes(), ':');
        assertTrue(t.matchesAt("IM:"));
        assertEquals("IM", t.nextToken());
        assertEquals("123", t.readField('U'));
        assertEquals("hi:there", t.readRest('L'));
        assertFalse(t.matchesAt("x"));
    }
}
