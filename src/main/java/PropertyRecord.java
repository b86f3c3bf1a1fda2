/*
 * Holds a name and a set of string properties; toString prints the name, a colon, then the
 * properties.
 */
import java.util.Properties;

public class PropertyRecord
{
    public String name;
    public Properties properties;

    public PropertyRecord()
    {
        properties = new Properties();
    }

    public final String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    public final String toString()
    {
        return name + ":" + properties;
    }
}
