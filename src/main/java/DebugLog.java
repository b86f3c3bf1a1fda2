/*
 * Collects diagnostic output in static state and sends each accepted line to an AWT log window, to
 * standard output, or to both. Every logging method ends in log, which drops everything until
 * loggingEnabled is set, filters by level against the levels string, and stamps each line with a
 * relative or wall-clock time. setLevels and enableQa choose the outputs. showLogWindow builds the
 * frame once and leaves it hidden until a debug command shows it or buildFontMenu attaches a menu
 * bar. runDebugCommand maps numeric codes to dumps of fonts, properties, memory, registered
 * objects and threads, and to test actions.
 */
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public
class DebugLog
{

	public static TextArea logArea = new TextArea( 36, 56 );
	private static Frame logFrame;
	/**
	 * Counts every line that log emits; the count only appears in the wall-clock prefix.
	 */
	private static int logCount = 0;
	public static boolean qaEnabled = false;
	public static boolean windowEnabled = false;
	public static boolean consoleEnabled = false;
	public static boolean loggingEnabled = false;
	private static Thread memoryThread = null;
	public static boolean relativeTime = true;
	/**
	 * Substrings checked by containsFilter; logMessage drops matching lines only while
	 * AppSettings.flagValues[20] is true.
	 */
	public static String[] filterStrings =
		{"_BUDDY2", "_CAPS2", " UB:", "STATUS_SENT"};

	/**
	 * Level chars that log accepts besides 'e' and 'a'. With the default value, level '2' lines
	 * from logMessage, dumpBytes and logForced are dropped until setLevels adds '2'.
	 */
	private static String levels = "NO";

	public static java.awt.Menu fontMenu;
	public static java.awt.Button clearButton;
	public static java.awt.Button selectAllButton;

	private static boolean inLogging = false;
	public static KeyListener keyListener = new ShortcutKeyListener();

	/**
	 * Next handle for registerObject; it only grows, so a removed handle is never reused, and
	 * dumpObjects scans from 0 up to this value.
	 */
	private static int sessionCount = 0;
	private static Hashtable sessionObjects = new Hashtable();

	/**
	 * Needs loggingEnabled, yet the trace never passes through log: it is printed to standard
	 * error and handed to logQa, so it only shows in a dialog when qaEnabled is also set.
	 */
	public final static void logException(String s, Exception e) {
		if (!loggingEnabled) {
			return;
		}

		if (inLogging)
			{
			return;
			}
		// Held for the length of the report, so a nested call made while this one runs returns at
		// once instead of reporting again.
		inLogging = true;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace();
		e.printStackTrace(pw);
		logQa( "Exception", "<<" + s + ">>" + sw.toString() );

		inLogging = false;
	}

	public final static void logMessage(String sLog) {
		// Set before filtering, so it is true even for lines that are then dropped; a line
		// starting with '<' gets TocClient.receivedCount in front, e.g. 42 and "<msg" give
		// "42<msg".
		TocClient.lineLogged = true;
		if (AppSettings.flagValues[20]) {
			if (containsFilter(sLog)) {
				return;
			}
		}
		if (sLog.length() > 0 && sLog.charAt(0) == '<') {
			sLog = TocClient.receivedCount + sLog;
		}
		log('2', sLog);
	}

	/**
	 * Needs logFrame to exist, so callers run showLogWindow first; the MenuActionListener is both
	 * the frame's menu bar and the listener of every font item, and all items share action command
	 * "777".
	 */
	private final static void buildFontMenu() {
		MenuActionListener menuBar = new MenuActionListener();
		menuBar.buildMenu( 1021 );
		DebugLog.fontMenu = new java.awt.Menu( "Fonts" );

		java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
		String[] fontList = tk.getFontList();
		for (int i = 0; i < fontList.length; i++) {
			java.awt.MenuItem mi = new java.awt.MenuItem( fontList[i] );
			mi.setActionCommand( "777" );
			mi.addActionListener( menuBar );
			DebugLog.fontMenu.add( mi );
		}
		menuBar.add( DebugLog.fontMenu );
		DebugLog.logFrame.setMenuBar(menuBar);

	}

	public final static void logQa(String title,
											 String message)
	{
		if (DebugLog.qaEnabled)
			{
			new MessageDialog(
				"For QA: " + title,
				message,
				null,
				"error",
				true,
				null);
			}
	}

	/**
	 * Lays out three rows with one COLWIDTH field per byte: positions, hex values and printable
	 * chars; e.g. byte 0x41 at offset 0 gives position 0 and char A, while 0x0A shows as '.'. The
	 * dump is logged at level '2' and also returned.
	 */
	public final static String dumpBytes(byte[] bytes, int offset, int len) {
       FixedWidthRow posRow, valRow, charRow;
int COLWIDTH = 3;
  int rowWidth = (COLWIDTH + 1) * len;
  posRow = new FixedWidthRow( rowWidth );
  valRow = new FixedWidthRow(rowWidth );
  charRow = new FixedWidthRow(rowWidth );

		for (int i = 0; i < len; i++) {
			 posRow.appendField( "" + (offset), COLWIDTH   );
			 valRow.appendField( Integer.toHexString( TocClient.unsignedByte( bytes[offset]  ) ) , COLWIDTH  );
			 // Java bytes are signed, so values from 0x80 up are negative and also print as '.'.
			 char ch = bytes[offset] >= 32 ? (char) bytes[offset] : '.';
			 charRow.appendField( "" + ch , COLWIDTH  );
			 offset++;
		}
        String str = "\n" + posRow  + "\n" + valRow + "\n" + charRow;
				  log('2', "bytes: " + str);
		return str;
	}

	/**
	 * Case-sensitive substring test against each entry: a line containing " UB:" matches, one with
	 * " ub:" does not.
	 */
	public final static boolean containsFilter(String line) {
		for (int i = 0; i < DebugLog.filterStrings.length; i++) {
			if (line.indexOf(DebugLog.filterStrings[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs code points 0 to 2559 in ten blocks of 256, each with a header such as "256 - 511" and
	 * then eight lines of 32 chars; the header is built before the inner loops advance ch.
	 */
	private final static void dumpChars() {
		int ch = 0;
		for (int rows = 0; rows < 10; rows++) {
			logLine( "" + ch + " - " + (ch + 255) );
			for (int offset = 0; offset < 8; offset++) {
				String content = "";
				for (int i = 0; i < 32; i++) {
					content += " " + (char) ch++;
				}
				logLine( content );
			}
		}
	}

	/**
	 * Stores the class name, tagged with Session.sessionNumber, under the current handle and
	 * returns that handle before incrementing, so the first call returns 0; unregisterObject takes
	 * the handle back.
	 */
	public final static int registerObject( Object o )
	{
		sessionObjects.put( new Integer( sessionCount ),
								 "(" + Session.sessionNumber + ") " + o.getClass().getName()  );
		return sessionCount++;
	}

	public final static String logMemory(String moreInfo)
	{
		// Divides by 1000, so K means thousands of bytes: total 64,000,000 and free 16,000,000
		// give "### Used: 48000K   Total: 64000K", with moreInfo added right after the last K.
		long freeInK = Runtime.getRuntime().freeMemory() / 1000, total =
			 Runtime.getRuntime().totalMemory() / 1000;
		String msg;
		msg = "### Used: " + (total - freeInK) + "K   " + "Total: " + total +
				"K" + moreInfo;
		logLine( msg );
		return msg;
	}

	public final static void dumpObjects() {
		String content = "\n======= Objects in mem (by sessions) =======";
		String val;
		for (int i = 0; i < sessionCount; i++) {
			val = (String) sessionObjects.get( new Integer( i ) );
			if (val != null) {
				content += "\n" + i + " = " + val;
			}
		}
		content += "\n--- JVM Threads ---";
		try {
			Thread curThread = Thread.currentThread();
			ThreadGroup parent = curThread.getThreadGroup();
			final int MAX = 100;
			Thread[] threads = new Thread[MAX];
			// Walks the current thread's group and its subgroups into a 100-slot array; enumerate
			// leaves out threads beyond that, so at most 100 are listed.
			int count = parent.enumerate( threads, true );
			for (int i = 0; i < count; i++) {
				content += "\n" + i + ": " + threads[i] +
							(threads[i].isAlive() ? " (alive)" : "");
			}
		}
		catch (Exception e) {
			content += "\n*THREADS* " + e;
		}
		logLine( content );
	}


	/**
	 * Level 'a' always passes the level test, but unlike 'e' it still needs consoleEnabled to
	 * reach standard output.
	 */
	public final static void logLine( String s ) {
		log( 'a', s );
	}

	public final static void log(final char level, final String s)
	{
		if (!loggingEnabled)
		{
			return;
		}

		// 'e' and 'a' pass whatever levels holds; any other level char must appear in levels.
		if ( level == 'e' || level == 'a' || levels.indexOf(level) >= 0 )
		{
			StringBuffer buff = new StringBuffer();
			if (DebugLog.relativeTime)
				{
				try
				   {
				   // Elapsed time since Session.sessionStartTime in tenths of a second: 12345 ms
				   // gives 12345/100 = 123, then 123/10.0 = 12.3, so the prefix is "(12.3) "; a
				   // NullPointerException here just leaves the prefix off.
				   buff.append( "(" +
						(System.currentTimeMillis() - Session.sessionStartTime) / 100 / 10.0 + ") " );
					}
					catch (NullPointerException e)
					{}
				}
			else
			{
			Date date = new Date();
			buff.append( new SimpleDateFormat( "HH:mm:ss.SS" ).format( date ) ).
				append( " (" ).append( logCount ).append( ") " );
			}
			// NUL chars are shown as '?'.
			buff.append( s.replace('\0', '?') );
			logCount++;
			if (windowEnabled)
			{
				synchronized( logArea )
					{
					// append("\n") changes buff itself, so when the console branch also runs it
					// prints the text with this newline included.
					logArea.append( buff.append( "\n" ).toString() );
					}
			}
			// Level 'e' reaches standard output even when consoleEnabled is false.
			if (consoleEnabled || level == 'e')
			{
				System.out.println( buff );
			}
		}
	}

	public final static String getLevels()
	{
		return levels;
	}

	/**
	 * 'c' turns on console output and 'w' the window, which is built but left hidden; neither
	 * turns on loggingEnabled. Any other chars become accepted levels, e.g. "w2" enables the
	 * window and lets level '2' through.
	 */
	public final static void setLevels(String currentLevels)
	{
		levels = currentLevels;
		consoleEnabled = levels.indexOf('c') >= 0;
		windowEnabled = levels.indexOf('w') >= 0;
		if (windowEnabled) {
			showLogWindow();
		}
	}

	public final static void runDebugCommand(int command)
	{
		switch (command) {
		case 10:
			{
			String content = "====== Fonts ======";

			java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
			String[] fontList = tk.getFontList();
			for (int i = 0; i < fontList.length; i++) {
				content += "\n" + fontList[i];
			}
			logLine( content );
			}
			break;

		case 11:
			dumpProperties();
			break;

		case 12:
			dumpSelectedProperties( false );
			break;

		case 13:
			logLine("====== Memory ======"
			 + "\nFree memory: " + Runtime.getRuntime().freeMemory()
			 + "\nTotal memory:" + Runtime.getRuntime().totalMemory() );
			break;

		case 14:
			dumpChars();
			break;

		case 15:
			logLine( "--- Init params ---\n" + Start.paramDump() );
			break;

		case 17:
			dumpSelectedProperties( true );
			break;

		case 18:
			logLine( "N/A. CODE IS IN REMARK!!");
			break;

		case 20:
			AppSettings.dumpFlags();
			break;

		case 21:
			Start.openUrl( Resources.getString( 1417,
				Session.selfBuddy.account ) );
			break;

		case 119:
			logLine(logMemory( "" ));
			System.gc();
			logLine( "Doing System.gc()" );
			break;

		case 120:
			// Samples memory four times on the calling thread, after a 0.7 s pause and then three
			// 1.5 s pauses (5.2 s in all); only the last sample ends with a newline.
			for (int i = 0; i < 4; i++) {
				try {
					Thread.sleep( i==0 ? 700 : 1500 );
				}
				catch (InterruptedException e) {}
				logMemory( i==3 ? "\n" : "" );
			}
			break;

		case 121:
			DebugLog.relativeTime = true;
			showLogWindow();
			buildFontMenu();
			DebugLog.logFrame.setVisible(false);
			DebugLog.logFrame.setVisible(true);
		break;

		case 122:
			DebugLog.relativeTime = false;
			showLogWindow();
			DebugLog.logFrame.setVisible(true);
		break;

		case 123:
			try {
				throw new ArithmeticException( "Testing exceptions (Kim)" );
			}
			catch (ArithmeticException e) {
				logException( "Generate Exception", e );
			}
			break;

		case 117:
			// Starts the thread at most once; memoryThread is not cleared here, so later 117
			// commands do nothing.
			if (DebugLog.memoryThread == null) {
				DebugLog.memoryThread = new MemoryThread();
				DebugLog.memoryThread.start();
				ErrorDialog.showError( "starting memory tracing" );
			}
			break;

		case 118:
			new DebugDialog();
			break;

		case 116:
			dumpObjects();
			break;

		case 124:
			try
			{
					// Feeds a fixed line to TocClient.instance.handleTocLine as if it had been
					// received; any exception it throws is discarded.
					TocClient.instance.handleTocLine("ERROR:964:10579:19".getBytes()  );
			}
			catch (Exception e)
			{
			}
			break;

		case 125:
			String content = "\n";
			Vector v = BuddyList.instance.buddies;
            for (int i=0; i < v.size(); i++) {
				User user = (User)v.elementAt(i);
				content += "\nicq#" + user.account  + " " + user.getDisplayName();
			}
			logLine( content );
			break;

		case 126:
			 new AddContactDialog(null);
			 break;
		}
	}

	/**
	 * Builds the frame only on the first call, then returns at once; the frame is packed and left
	 * hidden, so callers that want it on screen call setVisible(true) themselves.
	 */
	private final static void showLogWindow() {
		if (DebugLog.logFrame != null) {
			return;
		}
		// Records the area's current font before the Courier font from AppSettings replaces it.
		DebugLog.logArea.append(
				"b4: " + DebugLog.logArea.getFont() + "\n" );
		DebugLog.logArea.setFont(AppSettings.fontCourier);
		clearButton = new java.awt.Button( "Clear" );
		selectAllButton = new java.awt.Button( "Select All" );
		java.awt.Container south = new java.awt.Panel();
		south.add( clearButton );
		south.add( selectAllButton );
		DebugLog.logFrame = new java.awt.Frame( "Log " + LoginPanel.savedUser );
		DebugLog.logFrame.setSize( 400, 700 );
		DebugLog.logFrame.add( DebugLog.logArea,
									  java.awt.BorderLayout.CENTER  );
		DebugLog.logFrame.add( south, java.awt.BorderLayout.SOUTH  );
		DebugLog.logFrame.pack();
		DebugLog.logFrame.setVisible(false);
		clearButton.addActionListener(new ClearOrSelectListener());
		selectAllButton.addActionListener(new ClearOrSelectListener());
		logFrame.addWindowListener(new WindowCloseAdapter());
	}

	public static final boolean isQaEnabled() {
		return qaEnabled;
	}

	private final static void dumpProperties() {
		String content =
			 "======= All Properties =======\n";
		try {
			// Replacing commas puts each property on its own line, but it also splits any value
			// that itself contains a comma.
			logLine( content + System.getProperties().toString().replace(',', '\n') );
			logLine( Start.activeApplet.envInfo() );
		}
		catch (RuntimeException e) {
				logLine( content + "System.getProperties(): " + e);
				dumpSelectedProperties(false);
		}

	}

	public final static void unregisterObject(int handle)
	{
		sessionObjects.remove( new Integer( handle ));
	}

	/**
	 * Property names come from Resources.splitCommas of one of two keys, chosen by fullDump. Each
	 * read is guarded on its own, so one refused property does not stop the rest.
	 */
	private static final void dumpSelectedProperties(boolean fullDump)
	{
		String[] params = Resources.splitCommas(fullDump ? "1024" : "1022");
		String content = "\n======= Selected Properties =======";
		for (int i = 0; i < params.length; i++) {
			try
			{
				content += "\n" + params[i] + "=" + System.getProperty(params[i]) ;
			}
			catch (Exception e)
			{}
		}
		logLine( content);
        if (!fullDump && Start.activeApplet != null) {
		      logLine( Start.activeApplet.envInfo() );
        }
	}

	/**
	 * Does nothing unless qaEnabled is already set; then it forces console output when no output
	 * is on, turns on loggingEnabled and builds the hidden window.
	 */
	public static final void enableQa()
	{
		if (qaEnabled)
			{
			if (!(windowEnabled || consoleEnabled)) consoleEnabled = true;
				loggingEnabled = true;
				showLogWindow();
			}
	}

	/**
	 * @return a long read from bytes 5..12 of the MD5 digest of the given text, 0 on failure
	 */
	public static final long md5Long(String s)
	{
		long l = 0;
		try {
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			byte[] md5 = md.digest(s.getBytes());
			// readLong reads these eight bytes big-endian; s.getBytes uses the platform default
			// charset, so non-ASCII text can give a different value on another platform.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(md5, 5, 8));
			l = dis.readLong();
		} catch (Exception e) {
			logLine("" + e);
		}
		return l;
	}

	/**
	 * The line still needs loggingEnabled and '2' in levels to appear.
	 */
	public static final void logForced(String string)
	{
		TocClient.suppressSendLog = true;
		log( '2', string );
	}

	public static final void logException(Exception e)
	{
		// The empty description shows as "<<>>" before the trace.
		logException( "", e );
	}



}
