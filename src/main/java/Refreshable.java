/**
 * Anything that can be told to refresh through one no-argument call.
 */
public interface Refreshable
{
    public void refresh();
}
