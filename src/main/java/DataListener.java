/**
 * Receives the tunnel's progress reports (a stage and its status), its data and a final onDone call.
 */
public interface DataListener
{
    public void onProgress(int stage, int status);

    public void onData(byte[] data);

    public void onDone();
}
