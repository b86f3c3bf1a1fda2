import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

/**
 * Application settings.
 */
public class AppSettings {

/**
 * Version of the program.
 */
public static short versionMajor   = 30;
public static short versionMinor   = 2;
public static short versionBuild   = 321;
public static String language   = "en";
public static String appName   = "Webbie";

public static boolean probePorts = true;

/*
 * The port connected to when not probing; 11111 is the HTTP tunnel.
 */
public static int port = 0;

public static boolean reservedD3=false;
public static boolean defaultEnabled = true;

/**
 * Hide offline: bit 1 of the saved prefs value
 */
public static boolean hideOffline=false;

/**
 * Groups: bit 2 of the saved prefs value
 */
public static boolean showGroups = false;
public static boolean eventsEnabled = true;
public static boolean soundsEnabled = true;
public static boolean debugEnabled = false;
public static boolean lowLevelLog = false;
public static boolean idleFlag = false;
public static boolean lockedFlag = false;
public static boolean mouseFlag = false;
public static boolean hiddenUntilLogin = true;
public static boolean hideFlag = true;
public static boolean compactFlag = true;
public static boolean yFlag = true;
public static boolean reservedO=false;
public static boolean reservedQ=false;
public static boolean reservedR=false;
public static boolean reservedS=true;
public static boolean reservedT=false;
public static boolean reservedU=false;
public static int defaultTimeout = 6;
public static int jacoPref = 0;

/**
 * Switches with no param letter: the start, the session and the windows read them.
 */
public static boolean goOnline = true;
public static boolean preloadImages = true;
public static boolean showFrameOnStart = false;
public static boolean java2Detected = false;
public static boolean microsoftJvm = false;
public static boolean smsOnly = false;
public static boolean silentMode = false;
public static boolean limitedMode = false;
public static boolean noClientInfo = false;
public static boolean preakness = false;
public static boolean showExternal = false;
public static boolean aimIcons = false;
public static boolean hasAlphaSession = false;
public static boolean jacoMode = false;
public static boolean jacoActive = false;
public static int lastMCode = 0;
public static boolean showStatusChanges = false;
public static boolean autoClose = false;
public static boolean showErrorDetails = false;
public static boolean simpleMode = false;
public static boolean useMenuBar = true;
public static boolean nameSearchEnabled = true;
public static boolean fixedAllowed = true;
public static boolean showStatus = false;
public static boolean groupHotkeys = false;
public static boolean hideSmsNote = false;
public static boolean lookupEnabled = true;
public static boolean noDefaultButtonFont = false;

/**
 * Default window size
 */
public static int windowWidth = 800;
public static int windowHeight = 600;

public static Color colorPrimary = Color.blue;
public static Color colorAlert = Color.red;
public static Color colorText = Color.black;
public static Color colorNavy = new Color(0,0,128);
public static Color colorPurple = new Color(128, 0,128);

public static Color colorPurple2 = new Color(128,0,128);
public static Color colorBlue2 = Color.blue;
public static Color colorGreenish = new Color(0,140,70);
public static Color colorBlack2 = Color.black;
public static Color colorBlack3 = Color.black;
public static Color colorMaroon = new Color(140,16,0);
public static Color colorGray = Color.lightGray;
public static Color colorLightGray2 = new Color(221,221,221);
public static Color colorLightBg = new Color(236,236,236);
public static Color colorWhite = Color.white;
public static Color colorWhite2 = Color.white;
public static Color colorGray2 = Color.lightGray;
public static Color colorCyan = Color.cyan;
public static Color colorNavy2 = new Color(10,36,106);
public static Color colorGray3 = Color.lightGray;
public static Color colorLavender = new Color(183,183,255);
public static Color colorPink = new Color(255,180,200);
public static Color colorGreenBright = new Color(50,250,100);
public static Font fontBody =  new Font("Helvetica", Font.PLAIN, 12);
public static Font fontBold =  new Font("Helvetica", Font.BOLD, 12);
public static Font fontPlain2 = new Font("Helvetica", Font.PLAIN, 12);

/**
 * font used by buttons made with createButton
 */
public static Font buttonFont= new Font("Helvetica", Font.PLAIN, 12);
public static Font labelFont = new Font("Helvetica", Font.BOLD, 12);
public static Font titleFont = new Font("Helvetica", Font.BOLD, 14);
public static Font fontPlain4 = new Font("Helvetica", Font.PLAIN, 12);
public static Font fontBold12b = new Font("Helvetica", Font.BOLD, 12);


public static Font fontBold13 = new Font("Helvetica", Font.BOLD, 13);
public static Font fontTimes = new Font("Times new Roman", Font.BOLD, 12);
public static Font fontSans = new Font("SansSerif", Font.BOLD, 12);
public static Font fontSmall = new Font("Helvetica", Font.PLAIN, 10);
public static Font fontMono = new Font("Monospaced", Font.PLAIN, 12);
public static Font fontCourier = new Font("Courier", Font.PLAIN, 10);
public static Font fontSans14 = new Font("SansSerif", Font.PLAIN, 14);
public static Font fontSans12 = new Font("SansSerif", Font.PLAIN, 12);
public static Font fontSmall2 = new Font("Helvetica", Font.PLAIN, 10);
public static Font fontPlain5 = new Font("Helvetica", Font.PLAIN, 12);
public static Font fontSmall3 = new Font("Helvetica", Font.PLAIN, 10);

/**
 * Standard cursors used on buttons
 */
public static final Cursor  defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
public static final Cursor  handCursor = new Cursor(Cursor.HAND_CURSOR);

///////////////////////////////////
// SMS length limits: ASCII text, other text
public static int smsLengthLimits[] = new int[] {160, 70 };
///////////////////////////////////

//////////////////////////////////////////////////////////
// Information about settings which can be turned on/off
public static boolean[] flagValues  = new boolean[51];
public static boolean[] flagDefaults = new boolean[51];
/**
 * Bits 1 and 2 of the saved value hold hideOffline and showGroups, so no mask may use them. A mask of 0
 * keeps a flag out of the saved value.
 */
public static int[] flagMasks = new int[51];
public static int[] flagLevels = new int[51];
public static String[] flagNames = new String[51];
public static int[] flagOrder = new int[51];
public static int flagCount = 0;

/**
 * Parse the port param: a number, optionally preceded by a letter.
 */
public static final void  parsePortParam( String value, boolean fromCookie) {

  // an optional leading h (HTTP tunnel) or s (that port alone) precedes the numeric value
  if (fromCookie && FlapConnection.ports[0]>0) return;
  // The value is digits with at most one leading letter. An empty string throws from charAt, and
  // non-digits after the letter throw from parseInt; neither is caught here.
  char lastChar = '-';
  // Any leading non-digit is removed. Only 'h' and 's' act on it, so "-5" is read as 5.
  if (!Character.isDigit(value.charAt(0))) {
    lastChar = value.charAt(0);
    value = value.substring(1);
  }
  // ports[0] always keeps the parsed number, even when 'h' then replaces port. For example,
  // "h5" leaves ports[0]=5 and port=11111.
  FlapConnection.ports[0] = port = Integer.parseInt(value);
  if (lastChar=='h') {
    probePorts = false;
    port = 11111;
  }
  else if (lastChar=='s') {
    probePorts = false;
  }
}

public static final Button createButton(String text) {
  Button b = new Button(text);
  b.setFont(buttonFont);
  return b;
}
/**
 * fId must be 0 to 50. A second definition of the same id throws. flagOrder records ids in the
 * order they were defined.
 */
public static final void defineFlag(int fId,boolean havePref, int mask, String fName, int level) throws Exception {
  if (flagNames[fId]!=null) { throw new Exception("Flag repeats twice: "+fId); }
  flagValues[fId]=havePref;
  flagDefaults[fId]=havePref;
  flagMasks[fId]=mask;
  flagLevels[fId] = level;
  flagNames[fId]=fName;
  flagOrder[flagCount++]=fId;
}
/**
 * Flags with mask 0 keep their current value.
 */
public static final void resetFlags() {
  for(int j=0; j<51; j++) {
    // only flags with a mask are restored to their defaults
    if (flagMasks[j]!=0) { flagValues[j] = flagDefaults[j]; }
  }
  hideOffline = false;
  showGroups = false;
}
/**
 * Load the flag values from a string
 */
public static final void loadPrefs(String prefList) {
  // The fields are flag bits, time format index, status, reconnect ('1' or not), idle period in
  // minutes, and the SMS key. A short or malformed list stops at the failing field and is only
  // logged. Fields read before it keep their new values.
  try {
    String fields[] = Resources.splitChar(prefList,',');
    int flagValue = Integer.parseInt(fields[0]);
    for(int j=0; j<51; j++) {
      // only flags with a mask are read from the saved value
      if (flagMasks[j]!=0) { flagValues[j] = (flagValue&flagMasks[j])!=0; }
    }
    hideOffline = (flagValue & 1)!=0;
    showGroups = (flagValue & 2)!=0;
    // At least one of flags 4 and 5 stays on. When both are off, 4 is turned on.
    if (!(flagValues[4] || flagValues[5])) flagValues[4]=true;

    TimeFormatter.setFormatIndex(Integer.parseInt(fields[1]));
    int statusConstant = Integer.parseInt(fields[2]);
    // A status past the settable ones falls back to StatusIcons.statusOnline.
    if (statusConstant<StatusIcons.statusOnline || statusConstant>StatusIcons.statusInvisible) { statusConstant = StatusIcons.statusOnline; }
    if (reservedO) { statusConstant = StatusIcons.statusOnline; }
    Session.selfBuddy.presence =Session.statusCode = statusConstant;
    Session.reconnecting = fields[3].charAt(0)=='1';
    // The saved minutes apply only while the current period is at least one minute.
    if (IdleTimeoutDialog.periodMillis>=60000L) {
      IdleTimeoutDialog.setPeriodMinutes(Integer.parseInt(fields[4]));
    }
    SmsTargetDialog.lastCountryCode = fields[5];

  } catch (RuntimeException ex) {
    DebugLog.logLine("Failed to set prefs: "+ex);
  }
}
/**
 * Gather flags settings into a comma separated string
 */
public static final String savePrefs() {
  // For example, flags 1, 3 and 4 on plus hideOffline give 8+512+2048+1 = 2569.
  int flagValue = 0;
  for (int j=0; j<51; j++) {
    if (flagValues[j]) { flagValue |= flagMasks[j]; }
  }
  if (hideOffline) flagValue |= 1;
  if (showGroups) flagValue |= 2;
  // This runs after flagValue is built, so it changes the in-memory flag, not the returned string.
  // loadPrefs applies the same rule on reading.
  if (!(flagValues[4] || flagValues[5])) flagValues[4]=true;

  // From idle state 2 up, the status from before going idle is saved instead of the current one.
  int awayState = IdleTimeoutDialog.state>=2
    ? IdleTimeoutDialog.savedStatus
    : Session.statusCode;
  String rc = Integer.toString(flagValue);
  rc = rc +","+ TimeFormatter.formatIndex;
  rc = rc + ","+  awayState;
  rc = rc + ","+ (Session.reconnecting ? 1 : 0);
  // Minutes are truncated; 90000 ms is saved as 1.
  rc = rc + ","+ (IdleTimeoutDialog.periodMillis/60000L);
  // loadPrefs reads only up to the next comma, so a lastCountryCode holding a comma is cut on reload.
  rc = rc + ","+ SmsTargetDialog.lastCountryCode;
  return rc;
}

public static final String getVersion() {
  // With the defaults this gives "30.2.321".
  return versionMajor+"."+versionMinor+"."+versionBuild;
}

/**
 * stores the user's Jaco preference.
 */
public static final void setJacoPref(String pref) {
  try { jacoPref = Integer.parseInt(pref); }
  catch (NumberFormatException ex) { DebugLog.logException("setJacoPref",ex); }
}
/**
 * user defined SMS length limits, comma separated; blank entries are skipped
 */
public static final void loadIntArray(String list) {
  // smsLengthLimits has two entries, so a third field throws and is only logged. A blank field keeps its
  // default; ",90" keeps 160 and sets 70 to 90.
  try {
    String fields[] = Resources.splitChar(list,',');
    for(int j=0; j<fields.length; j++) {
      if (!StringUtil.isBlank(fields[j])) smsLengthLimits[j] =Integer.parseInt(fields[j]);
    }
  } catch (RuntimeException ex) { DebugLog.logException(ex);}
}


/**
 * user defined colors, comma separated; each entry also sets the colors after it
 */
public static final void loadColors(String list) {
  // With entries at 0 and 2, colorGray and colorLightGray2 take entry 0 and the rest take entry 2.
  // Entries past index 5 are parsed but not used. A value Color.decode rejects is only logged.
  try {
    String fields[] = Resources.splitChar(list,',');
    Color colors[] = new Color[fields.length];
    for(int j=0; j<colors.length; j++) {
      if (!StringUtil.isBlank(fields[j])) {
        colors[j] = Color.decode(fields[j]);
        switch (j) {
          case 0: colorGray = colors[j];
          case 1: colorLightGray2 = colors[j];
          case 2: colorLightBg = colors[j];
          case 3: colorWhite = colors[j];
          case 4: colorPink = colors[j];
          case 5: colorGreenBright = colors[j];
                  break;
        }
      }
    }
  } catch (RuntimeException ex) { DebugLog.logException(ex);}
}

/**
 * True when the port is 11111, the HTTP tunnel ('h' in the port param, or the HTTP choice).
 */
public static final boolean isHttpTunnel() {
  if (port != 11111) return false;
  return true;
}
/**
 * Define all flags with their defaults, masks, labels and levels
 */
public static final void defineAllFlags() {
  // flagNames is not cleared, so a second call stops at the first defineFlag with the duplicate
  // exception, which the catch logs.
  flagCount = 0;
  try {
  defineFlag(1,true,8, Resources.getString(171),1);
  defineFlag(11,false,8192,Resources.getString(406),1);
  defineFlag(2,false,256,Resources.getString(176),1);
  defineFlag(3,true,512,Resources.getString(177),1);
  defineFlag(4,true,2048,Resources.getString(178),1);
  defineFlag(5,false,4096,Resources.getString(179),1);
  defineFlag(15,false,2097152,Resources.getString(401),2);
  defineFlag(6,false,32768,Resources.getString(402),2);
  defineFlag(7,false,65536,Resources.getString(403),2);
  defineFlag(9,false,64,Resources.getString(174),2);
  defineFlag(8,false,131072,Resources.getString(404),2);
  defineFlag(10,false,262144,Resources.getString(405),2);
  defineFlag(12,false,1024,Resources.getString(407),2);
  defineFlag(31,false,4194304,Resources.getString(408),2);
  defineFlag(13, true,16, "", 0);
  defineFlag(14,false,4, "", 0);
  defineFlag(20,   false,   0, "Filter",4);
  defineFlag(23,   false,   0, "Show Caps in CL", 4);
  defineFlag(24,   false,   0, "Show SMS# in CL", 4);
  defineFlag(16,   false,  0, "Show max info",4);
  defineFlag(37,   true,   0, "Show about in User Info",4);
  defineFlag(42,   true,   0, "Show interests in User Info",4);
  defineFlag(32,   true,   0, "Activate 'Alert When Online'",4);
  defineFlag(17,   true,   0, "Delete offline messages",4);
  defineFlag(18,   false,   0, "Show Ignored Users",4);
  defineFlag(22,   true,   0, "Allow login without CL",4);
  defineFlag(25,   false,   0, "Use gray flowers in the CL", 0);
  defineFlag(26,   true,   0, "Can put myself in CL", 4);
  defineFlag(27,   true,   0, "Retrieve SMS from DB", 0);
  defineFlag(29,   false,   0, "Use AudioStream to play sounds", 4);
  defineFlag(30,   false,   0, "W for WA, N for NIL",4);
  defineFlag(33,   false,   0, "Expose IP",4);
  defineFlag(34,   false,   0, "Send FLAPON b4 rcv thread",4);
  defineFlag(38,   false,   0, "Enable reminders",4);
  defineFlag(46,   false,   0, "Enable forwarding",4);
  defineFlag(39,   false,   0, "MD5",4);
  defineFlag(36,   true,   0, "Show Birthday", 0);
  defineFlag(41,   true,   0, "Transmit Birthday", 0);
  defineFlag(40,   false,   0, "Set 'Server Relay' cap",4);
  defineFlag(43,   false,   0, "Send rvous_cancel",4);
  defineFlag(44,   false,   0, "Groups Re-order",4);
  defineFlag(45,   true,   0, "Allow repeated SMS",4);
  defineFlag(47,   false,   0, "XML of SMS in 3 lines",4);
  defineFlag(48,   true,   0, "Save SMS in ICQLite format",4);
  defineFlag(49,   true,   0, "Enable email login", 0);
  defineFlag(50, true,   0, "Show 'ICQ or Email'", 0);
  }catch (Exception ex) {DebugLog.logException("flags",ex); }
}

/**
 * Dump the settings and their related info to the debug log
 */
public static final void dumpFlags() {
 // Each row uses 3+2+2+51 = 58 of its 70 columns. The boolean column holds one character, so it
 // shows "t" or "f".
 StringBuffer report = new StringBuffer("Flags:");
  FixedWidthRow header;
  for (int j=0; j<51; j++) {
    if (flagNames[j]==null) continue;
    header = new FixedWidthRow(70);
    header.appendField(""+ j ,2);
    header.appendField(""+flagValues[j],1);
    header.appendField(""+flagLevels[j],1);
    header.appendField(flagNames[j],50);
    report.append("\n"+header);
  }
  DebugLog.logLine(report.toString());
}

/**
 * Apply a list of +X / -X pairs turning settings on or off
 */
public static final void applyFlagChanges(String settings) {
  boolean flag;
  int oId;
  // A trailing odd character is ignored. The first pair not starting with '+' or '-' ends the
  // scan, and an unknown letter is skipped. For example, "+u-e" turns sounds on and events off.
  for (int j=0; j+1<settings.length(); j+=2) {
    char sign = settings.charAt(j);
    if (sign!='+' && sign!='-') break;
    flag=sign=='+';
    sign = settings.charAt(j+1);
    switch (sign) {
    case 'f': flagValues[20] = flag; break;
    case 'y': yFlag = flag; break;
    case 'u': soundsEnabled = flag; break;
    case 'l': lowLevelLog = flag; break;
    case 'e': eventsEnabled = flag; break;
    case 'h': hideFlag = flag; break;
    case 't': AhpMonitorThread.overrideAhpHost = flag; break;
    case 'i': idleFlag = flag; break;
    case 'w': flagValues[46] = flag; break;
    case 'm': mouseFlag = flag; break;
    // 'F' takes a two-digit flag id after it, so "+F07" sets flag 7. The digits are always
    // skipped, even without QA. Fewer than two digits or non-digits throw uncaught.
    case 'F': 
      if (DebugLog.isQaEnabled()) {
        oId = Integer.parseInt(settings.substring(j+2,j+4));
        flagValues[oId] = flag;
      }
      j+=2;
      break;
    case 'c': compactFlag = flag; break;
    case 'B': flagValues[50] = flag; break;
    case 'A': flagValues[49] = flag; break;
    case 'x': flagValues[22] = flag; break;
    case 'b': flagValues[36] = flag; break;
    case 'r': flagValues[38] = flag; break;
    case '3': flagValues[23] = flag; break;
    case '4': flagValues[40] = flag; break;
    case '5': flagValues[39] = flag; break;
    case '6': flagValues[44] = flag; break;
    case 'C': flagValues[27] = flag; break;
    case 'L': lockedFlag = flag; break;
    }
  }
}
}
