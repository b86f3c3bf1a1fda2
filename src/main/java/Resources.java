import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** The Resources class manages localized resources (string
    files).  It takes care of various utility methods for
    processing strings (like breaking on a comma and decoding
    UTF-8).

    <p>Supported string variables substitutions are '$1', '$2',
    '$3' and $4' which are replace by the 1st to 4th argument to
    the method. */
public class Resources
{
    public static Properties strings = new Properties();
    public static boolean utf8Valid = false;
    public static boolean utf8Confirmed = false;
    public static boolean asciiOnly = false;

    /** @return false if a character has bits outside low ASCII set */
    public static final boolean isAscii(String str)
    {
        char[] s = str.toCharArray();

        for (int i = 0; i < s.length; i++)
        {
            // Any bit above the low seven fails the check, so 'é' (233) returns false.
            if ((s[i] & ~127) != 0)
            {
                return false;
            }
        }

        return true;
    }

    /** @return number of lines in a block of text */
    public static final int countLines(String src)
    {
        int n = 0;

        for (int i = 0; i < src.length(); i++ )
        {
            if (src.charAt(i) == '\n')
            {
                n++;
            }
        }

        // Newlines plus one, so "" counts as 1 line and "a\n" as 2.
        return n + 1;
    }

    /** @return "$KEY can't be loaded" if $key_name is unknown */
    public static final String getString(String key)
    {
        return strings.getProperty(key, key + " can't be loaded");
    }

    /** @return "STRINGID can't be loaded" if number is unknown */
    public static final String getString(int number)
    {
        // The key is the decimal text of the number; 348 looks up "348".
        return strings.getProperty(number + "", number + " can't be loaded");
    }

    /** @return string by number with 'subst1' substituted
     * for "$1" string variable */
    public static final String getString(int resourceNum, String subst1)
    {
        return getFormatted(resourceNum, new String[]{ subst1 });

    }

    /** @return string by number with the entries of 'os' substituted
        for the "$1" to "$4" string variables
        note: correct construction of 'os' array is the responsibility of the caller.
    */
    public static final String getFormatted(int id, String[] os)
    {
        String replaceTemplate = strings.getProperty(id + "");

        if (replaceTemplate == null)
        {
            String errstr = id + " can't be loaded";

            if (os != null)
            {
                // An empty os array throws ArrayIndexOutOfBoundsException here.
                errstr = errstr + os[0];
            }

            return errstr;
        }

        // From here on os is read, so it must not be null once a template exists.
        int length = replaceTemplate.length();
        // initial capacity assumes the first argument replaces a 2-character "$n"
        StringBuffer stringbuf = new StringBuffer(os.length == 0 ? length : length + os[0].length() - 2);

        for (int pos = 0; pos < length; pos++)
        {
            char ch = replaceTemplate.charAt(pos);

            if (ch == '$')
            {
                // A template must not end in a lone '$', because this reads past the end.
                ch = replaceTemplate.charAt(++pos);
                switch (ch)
                {
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                        int index = ch - '1';
                        // Placeholders past os.length expand to nothing: "$1 of $2" with {"3"}
                        // gives "3 of ". "$$" gives "$", and "$x" stays as "$x".
                        if (index < os.length)
                        {
                            stringbuf.append(os[index]);
                        }
                        break;
                    case '$':
                        stringbuf.append('$');
                        break;
                    default:
                        stringbuf.append('$').append(ch);
                        break;
                }
            }
            else
            {
                stringbuf.append(ch);
            }
        }

        return stringbuf.toString();
    }

    /** @return text from byte array, decoded as UTF-8 if the bytes
     *  are valid UTF-8, otherwise with the platform default encoding
     */
    public static final String decodeBytes(byte[] src)
    {
        // decodeUtf8 sets the static flags as a side effect, so it must run before they are read.
        // They always reflect the most recent decode by any caller.
        String utf8String = decodeUtf8(src);

        if (utf8Valid)
        {
            return utf8String;
        }

        return new String(src);
    }

    /** @return comma-separated values of the named resource */
    public static final String[] splitCommas(String src)
    {
        // src is a resource key, not the text itself.
        return splitTokens(src, ",");
    }

    /** @return array of tokens (in string form) within resource by name */
    public static final String[] splitTokens(String resource, String delims)
    {
        try
        {
            // An unknown key splits its "can't be loaded" text; a runtime failure returns {"107"}.
            StringTokenizer st = new StringTokenizer(getString(resource), delims, false);

            int ntok = st.countTokens();
            String[] splits = new String[ntok];

            for (int i = 0; i < splits.length; i++)
            {
                splits[i] = st.nextToken();
            }

            return splits;
        }
        catch (RuntimeException err)
        {
            DebugLog.logException(err);
            return new String[]{ "107" };
        }
    }

    /** @return decoded string from a byte-slice, using UTF-8 encoding */
    public static final String decodeRange(byte[] source, int start, int length)
    {
        // start + length must lie within source, or arraycopy throws.
        byte[] chopped = new byte[length];
        System.arraycopy(source, start, chopped, 0, length);
        return decodeUtf8(chopped);
    }

    /** @return tokens split along character */
    public static final String[] splitChar(String string, char sep)
    {
        Vector result = new Vector();
        int lastSep = 0;

        // A trailing separator adds no empty token, but leading or doubled ones do: "a,,b," gives
        // {"a", "", "b"}. An empty string gives an empty array.
        while (lastSep < string.length())
        {
            int nextSep = string.indexOf(sep, lastSep);

            if (nextSep == -1)
            {
                nextSep = string.length();
            }

            result.addElement(string.substring(lastSep, nextSep));
            lastSep = nextSep + 1;
        }

        String[] arr = new String[result.size()];
        result.copyInto(arr);
        return arr;
    }

    /** Converts a byte array containing UTF-8 data to a string */
    public static final String decodeUtf8(byte[] b)
    {
        // Each byte yields at most one char, so b.length is enough room.
        char string[] = new char[b.length];
        int  strLen = 0;
        int  i = 0;
        int  validChars = 0;
        utf8Valid = true;
        asciiOnly = true;

        while (i < b.length)
        {
            byte c = b[i++];

            // Bytes promote to int before masking, so sign extension doesn't affect these tests.
            if ((c & 0x80) == 0)
            {
                // Single-byte character.
                // -- Just copy the byte over the string.
                string[strLen++] = (char)c;
            }
            else
            {
                // Multi-byte character
                asciiOnly = false;
                int ch = 0;

                try
                {
                    byte c1 = b[i];

                    // Only 2- and 3-byte sequences decode. C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                    // Stray continuation bytes and 4-byte lead bytes each become '?'.
                    if (((c & 0xE0) == 192) && ((c1 & 0xC0) == 128))
                    {
                        // 2-byte character
                        ch = ((c & 0x1F) << 6) |
                                (c1 & 0x3F);
                        i++;
                    }
                    else if (((c & 0xF0) == 224) &&
                            ((c1 & 0xC0) == 128) &&
                            ((b[i + 1] & 0xC0) == 128))
                    {
                        // 3-byte character
                        ch = ((c & 0xF) << 12) |
                                ((c1 & 0x3F) << 6) |
                                (b[i + 1] & 0x3F);
                        i += 2;
                    }
                }
                catch (ArrayIndexOutOfBoundsException exception)
                {
                    // falls through with ch == 0
                }

                // A sequence that decodes to 0, such as C0 80, is treated as invalid too.
                if (ch == 0)
                {
                    utf8Valid = false;
                    // UTF decoding error.
                    // -- put a suitable replacement char
                    string[strLen++] = '?';
                }
                else
                {
                    // valid.
                    ++validChars;
                    string[strLen++] = (char)ch;
                }
            }
        }

        // confirmed UTF-8 needs at least two decoded multi-byte characters
        utf8Confirmed = utf8Valid && (validChars >= 2);
        // Fewer chars than bytes are returned when multi-byte sequences were decoded.
        return new String(string, 0, strLen);
    }

    /** @return false if a string contains an extra character outside
     * of the numeric [0-9] set */
    public static final boolean isDigits(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns
            // true.
            if (!Character.isDigit(s.charAt(i)))
            {
                return false;
            }
        }

        return true;
    }

    /** @return vector of splits (in byte form) separated by the
     * given delimiter byte */
    public static final Vector splitBytes(byte[] src, int index, byte delim)
    {
        Vector v = new Vector();

        // Doubled delimiters give empty arrays, but a trailing one does not: {1,0,0,2} with
        // delimiter 0 gives {1}, {}, {2}.
        while (index < src.length)
        {
            // split array start index
            int start = index;

            // find end of next segment
            while (index < src.length && src[index] != delim)
            {
                ++index;
            }

            int n = index - start;
            ++index;
            byte[] val = new byte[n];
            System.arraycopy(src, start, val, 0, n);
            v.addElement(val);
        }

        return v;
    }

    /** @return array of comma-delimited integers from the resource named 'src' */
    public static final int[] parseIntList(String src)
    {
        try
        {
            StringTokenizer st = new StringTokenizer(getString(src), ",", false);
            // Any bad token returns {107}. This includes an unknown key's "can't be loaded" text
            // and a space-padded number such as " 2" in "1, 2".
            int[] arr = new int[st.countTokens()];

            for (int i = 0; i < arr.length; i++)
            {
                arr[i] = Integer.parseInt(st.nextToken());
            }

            return arr;
        }
        catch (RuntimeException err)
        {
            return new int[]{ 107 };
        }
    }

    /** builds a substring from index zero and up to a character limiter */
    public static final String truncate(String s, int maxsize)
    {
        if (s.length() <= maxsize)
        {
            return s;
        }
        else
        {
            return s.substring(0, maxsize);
        }
    }

    /**
    * This method checks if a string
    * contains a "@"
    *
    * @param s The String to check if it contains the "@"
    *
    * @return True if the String contains the "@" otherwise false
    *
    */
    public static final boolean containsAt(String s)
    {
        if (s.indexOf('@') < 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /** @param s The String to check for chars
     *  @param c The char to count
     *  @return The number of times the char occurs in the string */
    public static final int countChar(String s, char c)
    {
        int charCount = 0;
        for (int k = 0; k < s.length(); k++)
        {
            if (s.charAt(k) == c)
            {
                charCount = charCount + 1;
            }
        }
        return charCount;
    }
}
