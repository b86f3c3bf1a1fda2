import java.util.Vector;

/**
 * Usage counters of one session. A new one is made at every session start; the first exists from
 * class load, so code running before any login finds one. report() sends them to the server, which
 * confirms with DB reply 799 after login and 798 at logout.
 */
public class Statistics {
	public static Statistics instance = new Statistics();

	public int dialogCount, removalCount;
	public int incomingCount, outgoingCount;
	public int onlineUserCount, onlineNormalCount, offlineUserCount, offlineNormalCount;
	public int requestCount, groupCount, onlineCount, offlineCount, pdiCount;
	public int newBuddyCount, denyCount, newBuddyRequests;
	public int chatCount, acceptCount, rejectCount, closeCount;
	public int urlCount, imCount, contactsCount;
	public int searchOpened, searchSubmitted, searchHelpOpened;
	public int nameSearches, criteriaSearches, ageSearches, codeSearches, exactMatchSearches;
	public int emailSearches, uinSearches;
	public int helpCount, altHelpCount, resultsHelpCount, profileViewCount;
	public int loginCount;
	public boolean sentFlag, rvousFlag, badRvousFlag, nonAsciiFlag, dirty;

	public int lastErrorCode;
	public short unsupportedCode, unsupportedCodeAlt;
	public short connectAttempt;
	public int loginMillis;
	public String snapshot;

	public int lastStatus = -1;
	public int statusChanges;
	public int peakWindows;
	private Vector windows = new Vector();

	public Statistics() {
		instance = this;
	}

	/**
	 * The contact-list counts of the moment, taken once the server list has been read.
	 */
	public static String takeSnapshot() {
		Statistics s = instance;
		return "groups=" + s.groupCount + ",online=" + s.onlineCount + ",offline=" + s.offlineCount + ",pdi=" + s.pdiCount;
	}

	/**
	 * Called after each status sent; a status differing from the last one counts as a change.
	 */
	public static void recordStatus(int code) {
		Statistics s = instance;
		if (s == null) return;
		if (code != s.lastStatus) s.statusChanges++;
		s.lastStatus = code;
	}

	public void countLogin(MainWindow w) {
		loginCount++;
	}

	public void addWindow(BaseDialog w) {
		if (!windows.contains(w)) windows.addElement(w);
		if (windows.size() > peakWindows) peakWindows = windows.size();
	}

	public void removeWindow(BaseDialog w) {
		windows.removeElement(w);
	}

	/**
	 * Sends every counter through the DB relay as subtype 799 while online (after login) and 798
	 * otherwise (at logout). The "<<<" labels only name the values in the log; they are not sent.
	 */
	public void report() {
		Object[] data = {
			"<<<loginMillis", loginMillis, "<<<connectAttempt", connectAttempt,
			"<<<snapshot", snapshot == null ? "" : snapshot, "<<<lastErrorCode", lastErrorCode,
			"<<<unsupported", unsupportedCode, unsupportedCodeAlt,
			"<<<status", lastStatus, statusChanges, "<<<logins", loginCount,
			"<<<windows", peakWindows, dialogCount, removalCount, chatCount,
			"<<<messages", incomingCount, outgoingCount,
			"<<<users", onlineUserCount, onlineNormalCount, offlineUserCount, offlineNormalCount,
			"<<<list", groupCount, onlineCount, offlineCount, pdiCount,
			"<<<buddies", requestCount, newBuddyCount, newBuddyRequests, denyCount,
			"<<<auth", acceptCount, rejectCount, closeCount,
			"<<<events", urlCount, imCount, contactsCount,
			"<<<search", searchOpened, searchSubmitted, searchHelpOpened, nameSearches, criteriaSearches,
			ageSearches, codeSearches, exactMatchSearches, emailSearches, uinSearches,
			"<<<help", helpCount, altHelpCount, resultsHelpCount, profileViewCount,
			"<<<flags", sentFlag, rvousFlag, badRvousFlag, nonAsciiFlag, dirty
		};
		DbRelay.instance.sendSubtype((short) (Session.online ? 799 : 798), data, null);
	}
}
