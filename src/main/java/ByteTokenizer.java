/**
 * Reads delimited string fields from a byte array by moving a shared cursor pos. Each read scans
 * from pos to the next delimiter byte or the end of the data, decodes that span and leaves pos one
 * past the delimiter, so calls in a row walk the data field by field. The mode char picks the
 * decoding: 'U' goes through Resources.decodeRange, 'L' decodes as Latin-1 and any other mode uses
 * the platform default charset; a decode failure is logged and yields an empty string. readUntil
 * changes the delimiter for this read and all later ones, matchesAt tests text at pos without
 * moving it, and readRest takes everything left.
 */
public class ByteTokenizer
{
    public  char delimiter;
    public  byte[] data;
    public  int pos = 0;
    //---------------------------------------------------
    public final String nextToken()
    {
        return readField('A');
    }
    //---------------------------------------------------
    public final String readField(char mode)
    {
        
        int start = pos;
        while(pos < data.length && data[pos]!=delimiter)
            ++pos;
        return decode(start, pos++ - start, mode);
    }
    //---------------------------------------------------
    public final String readUntil(char mode, char delimiter)
    {
        this.delimiter = delimiter;
        return readField(mode);
    }
    //---------------------------------------------------
    private final String decode(int start, int len, char mode)
    {
        try
        {
            if(mode=='U')
                return Resources.decodeRange(data, start, len);
            if(mode=='L')
                return new String(data, start, len, "LATIN1");
            else
                return new String(data, start, len);
        }
        catch(Exception e)
        {
            DebugLog.logException(e);
            return "";
        }
    }
    //---------------------------------------------------
    public ByteTokenizer(byte[] data, char delimiter)
    {
        this.data = data;
        this.delimiter = delimiter;
    }
    //---------------------------------------------------
    public final boolean matchesAt(String text)
    {
        for(int i=0; i<text.length(); i++)
            if(pos+i >= data.length || text.charAt(i) != data[pos + i])
                return false;
        return true;
    }
    public final String readRest(char mode)
    {
        int start = pos;
        pos = data.length; // break loop
        return decode(start, data.length-start, mode);
    }
}
