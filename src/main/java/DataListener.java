/**
 * Receives a download's progress counts, its data and a final onDone call.
 */
public interface DataListener
{
    public void onProgress(int downloadedBytes, int contentLength);

    public void onData(byte[] data);

    public void onDone();
}
