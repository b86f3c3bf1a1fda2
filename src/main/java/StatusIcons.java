/*
 * Maps status codes to table positions and picks the GIF for a user's status. initTables fills the
 * code map and the name tables from resources, so codeIndex and the presence-based icons give
 * useful results only after it has run.
 */
import java.awt.Image;
import java.util.Hashtable;

public class StatusIcons {
    public static int statusOnline    = 0;
    public static int statusInvisible    = 0x06;
    public static int statusGoOffline    = 0x07;
    public static int statusSignOff    = 0x08;

    public static int statusUnknown  = 0x09;
    public static int codeOnline   = 0x00;
    public static int codeFreeForChat   = 0x20;
    public static int codeAway     = 0x01;
    public static int codeNa      = 0x05;
    public static int codeOccupied= 0x11;
    public static int codeDnd  = 0x13;
    public static int codeInvisible    = 0x0100;


    public static int codes[] = {
        codeOnline,
        codeFreeForChat,
        codeAway,
        codeNa,
        codeOccupied,
        codeDnd,
        codeInvisible
    };

    public static String[] codeNames;
    public static String[] gifNames;
    public static String[] altGifNames;

    public static Hashtable codeIndexMap = new Hashtable();

    public static final void initTables() {
        // Each code maps to its position in codes; for example, codeOccupied (0x11) maps to 4.
        for (int i = 0; i < codes.length; i++)
            codeIndexMap.put(new Integer(codes[i]), new Integer(i));
        // Code 4 shares position 3 with codeNa (0x05).
        codeIndexMap.put(new Integer(4), new Integer(3));
        codeNames = Resources.splitCommas("397");
        gifNames = Resources.splitCommas("aStatGif");
    }

    /**
     * Gives the position of code in codes. Codes with no entry return statusUnknown (9).
     */
    public static final int codeIndex(int code) {
        Integer x = (Integer)codeIndexMap.get(new Integer(code));
        if (x != null)
            return x.intValue();
        return statusUnknown;
    }

    public static final Image statusImage(User user) {
        String name = null;
        try {
            // Checks run in order and the first match wins: external contacts under aimIcons, SMS
            // contacts, the user's own entry, unauthorized or waiting contacts, offline contacts,
            // and finally online ones by presence.
            if (AppSettings.aimIcons && user.isExternal()) {
                if (!user.authorized)
                    name = "aim2";
                else if (!user.online)
                    name = "aim0";
                else if (user.presence == 2)
                    name = "aim3";
                else
                    name = "aim1";
            }
            else if (user.isSms()) {
                name = "g16";
            }
            else if (user == Session.selfBuddy) {
                // Unless an earlier check matched, the user's own icon follows its presence, even
                // when offline or unauthorized.
                name = gifNames[user.presence];
            }
            else if (user.awaitingAuth || !user.authorized) {
                name = "flower";    
            }
            else if (!user.online)
                name = AppSettings.flagValues[25] ? "flower" : "offline";
            else {
                if (AppSettings.flagValues[25]) {
                    // The alternative names for option 25 are loaded on first use and kept.
                    if (altGifNames == null)
                        altGifNames = Resources.splitCommas("aStatGi2");
                    name = altGifNames[user.presence];
                }
                else
                    name = gifNames[user.presence];
            }
        } catch (RuntimeException t) {
            // A presence outside the table, or tables not yet loaded, end up here and leave name
            // unset.
            DebugLog.logLine("statusAsImage: " + t);
        }
        Image image = Start.loadGif(name);
        // Any name whose image is not found falls back to the flower icon.
        if (image == null) {
            DebugLog.logLine("GIF not found: " + name);
            image = Start.loadGif("flower");
        }
        return image;
    }
}
