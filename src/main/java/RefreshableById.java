/** Something that implements this interface supports the refresh(int) call. */
public interface RefreshableById
{
    /**
     * Implementers may check the id to ignore calls meant for other tasks.
     */
    public void refresh(int id);
}
