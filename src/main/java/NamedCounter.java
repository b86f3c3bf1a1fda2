/** A counter with a name. */
public class NamedCounter
{
    public String name;
    public int count;

    /**
     * Starts at zero; the name is stored as given.
     */
    public NamedCounter(String pName)
    {
        count = 0;
        name = pName;
    }
}
