/*
 * Converts between plain text and the four entities in ENTITY_NAMES. escape turns &, <, > and "
 * into entities. unescape reverses that, turns BR and P tags into line breaks and drops every
 * other tag. The static block builds both lookup tables and SPECIAL_CHARS from the two parallel
 * arrays, so an index in ENTITY_NAMES must match the same index in ENTITY_VALUES.
 */
import java.util.Properties;
import java.util.StringTokenizer;

public class HtmlEntities
{
    public static final String[] ENTITY_NAMES =
    {
        "amp", "lt", "gt", "quot"
    };

    public static final String[] ENTITY_VALUES =
    {
        "&", "<", ">", "\""
    };

    public static final String escape(String str)
    {
        StringBuffer buffer = new StringBuffer();
        // Delimiters come back as one-character tokens and map to entities; other one-character
        // tokens fall back to themselves, e.g. "a<b" becomes "a&lt;b".
        StringTokenizer tokenizer = new StringTokenizer(str, SPECIAL_CHARS, true);

        while (tokenizer.hasMoreTokens())
        {
            String c = tokenizer.nextToken();

            if (c.length() == 1)
            {
                buffer.append(charToEntity.getProperty(c, c));
            }
            else
            {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    public static final String unescape(String str)
    {
        StringTokenizer tokenizer = new StringTokenizer(str, "<>&;", true);
        StringBuffer buffer = new StringBuffer();
        String token;
        String nextToken;

        try
        {
            while (tokenizer.hasMoreTokens())
            {
                // The delimiters are passed again on each pass because reading a tag or entity
                // narrows them to ">" or ";".
                token = tokenizer.nextToken("<>&;");

                if (token.equals("<"))
                {
                    // Reads up to the closing ">", so "<br>" yields "br", which matches
                    // case-insensitively.
                    nextToken = tokenizer.nextToken(">");

                    if (nextToken.equalsIgnoreCase("BR"))
                    {
                        buffer.append("\n");
                    }

                    if (nextToken.equalsIgnoreCase("P"))
                    {
                        buffer.append("\n");
                    }

                    // Consumes the ">" delimiter itself, so it is not copied into the output.
                    tokenizer.nextToken();
                }
                else if (token.equals("&"))
                {
                    // A name that is not one of the four in ENTITY_NAMES is kept as written; the
                    // following token is the ";".
                    nextToken = tokenizer.nextToken(";");

                    buffer.append(entityToChar.getProperty(nextToken, "&" + nextToken + ";"));
                    tokenizer.nextToken();
                }
                else
                {
                    buffer.append(token);
                }
            }
        }
        catch (RuntimeException e)
        {
            DebugLog.logLine("un-HTML:" + e);
            buffer.append(Resources.getString(711));
        }

        return buffer.toString();
    }

    /**
     * These initialisers must stay above the static block, which appends to SPECIAL_CHARS and
     * fills both tables, because static initialisation runs in textual order.
     */
    public static String SPECIAL_CHARS = "";
    public static Properties entityToChar = new Properties();
    public static Properties charToEntity = new Properties();

    static
    {
        for (int i = 0; i < ENTITY_NAMES.length; i++)
        {
            entityToChar.put(ENTITY_NAMES[i], ENTITY_VALUES[i]);
            charToEntity.put(ENTITY_VALUES[i], "&" + ENTITY_NAMES[i] + ";");
            SPECIAL_CHARS += ENTITY_VALUES[i];
        }
    }
}
