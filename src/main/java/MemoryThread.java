/**
 * Logs memory use every intervalMinutes (5), which gives 12 samples an hour and 864 over 72 hours,
 * then logs a final sample, also when interrupted early.
 */
public class MemoryThread extends WorkerThread {

	private static int intervalMinutes = 5;
	private static int sampleCount = 60 / intervalMinutes;

	public MemoryThread(){ super("MemoryThread"); }

	public void run(){
		try {
			// one memory log line every intervalMinutes, for 72 hours
			for(int i = 0; i < sampleCount*72; i++){
				DebugLog.logMemory("");
				Thread.sleep(intervalMinutes*1000*60);
			}
		} catch(InterruptedException ie) {}

		DebugLog.logMemory(" (last one)");

	}
}
