/*
 * Runs both as an applet and as a standalone program, and keeps the global startup state in static
 * fields. main stores command-line key=value pairs and calls init. init gathers parameters, loads
 * string resources once, records the screen size and applies parameters through applyParam. It
 * then opens the main window, shows a splash, or sets up a card layout that switches between the
 * login and buddy-list panels. Later changes arrive as task ids through refresh and through public
 * methods such as yieldCookie, getParam and al. Resources are opened from local files or relative
 * to codeBase, depending on standalone and localFileMode.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

public class Start extends Applet implements MouseListener, RefreshableById
{
    //---------------------------------------------------
    public static Start activeApplet = null;
    public static MainWindow frame = null;
    private static AppletContext appContext;
    
    /**
     * Set after the first init that loads its resources; later init calls skip resource loading
     * and image preloading, and they first run task 17.
     */
    private static boolean initialized = false;
    
    
    /**
     * init copies each of these names from the applet parameters, and applyInitParams passes each
     * one to applyParam; other keys are applied only when they arrive through yieldCookie.
     */
    private static String[] paramNames =
        {"debug", "dformat", "flags", "gvals", "host", "port", "authhost", "authport",
        "ahphost", "ahpport", "ahptochost", "ahptocport",
        "help-url", "base-url", "language", "uin", "bcol", "na",
        "preflight", "al", "rect"};
    
    
    /**
     * Shared cache keyed by file name: loadGif stores Images here and loadAudio stores AudioClips.
     */
    public  static Hashtable imageCache = new Hashtable();
    /**
     * Parameter values from the command line, the pf file, applet parameters or cookies; a later
     * value for a key overwrites the earlier one.
     */
    private static Properties paramValues = new Properties();
    
    public static String imageFolder = "image/";
    private static String defaultSuffix = "eOff";
    public  static URL codeBase = null;
    
    /**
     * Properties file named by the pf command-line argument, loaded in init when running
     * standalone.
     */
    private static String cmdFile = null;
    
    private    CardLayout cardLayout = new CardLayout();
    private    LoginPanel loginPanel;
    private    BuddyListPanel contactPanel;
    public  Image splashImage;
    
    public static String helpUrl = "http://web.icq.com/icqgo/";
    
    public static boolean standalone = false;
    /**
     * Together with standalone, makes openResource read local files instead of URLs relative to
     * codeBase.
     */
    public static boolean localFileMode = true;
    public static String pendingCookie = null;
    
    /**
     * Cleared after the first failure in playSound, so the error dialog appears only once.
     */
    public static boolean soundWorks = true;
    
    
    public Start()
    {
        super();
        
    }
    //---------------------------------------------------
    public static final String loadText(String file)
    {
        int val;
        String res = "";
        try
        {
            // Reads the page for the current language, drops every carriage-return byte (13),
            // decodes the rest as UTF-8 and strips a leading byte order mark; a read failure is
            // logged and leaves the result empty.
            InputStream in = openResource(pageName(file));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while((val = in.read()) != -1)
            {
                if(val==13) continue;
                out.write(val);
            }
            in.close();
            res = Resources.decodeUtf8(out.toByteArray());
            if(res.charAt(0) == 0xfeff)
                res = res.substring(1); //  cut BOM marker of UTF-8
        }
        catch(Exception e)
        {
            DebugLog.logException("readURL", e);
        }
        return res;
    }
    //---------------------------------------------------
    public final Image loadImage(String name)
    {
        // Standalone mode loads from imageFolder through the Toolkit as a path relative to the
        // working directory; applet mode fetches relative to codeBase; with neither, the result is
        // null.
        if(standalone)
        {
            String fname = imageFolder+name;
            return Toolkit.getDefaultToolkit().getImage(fname);
        }
        else if(activeApplet != null)
        {
            return activeApplet.getImage(codeBase, imageFolder+name);
        }
        return null;
    }
    //---------------------------------------------------
    public final void mouseExited(MouseEvent evt) 
    {
        setCursor(AppSettings.defaultCursor);
    }
    //---------------------------------------------------
    public final void mouseReleased(MouseEvent evt) 
    {
    }
    //---------------------------------------------------
    public final static void applyInitParams()
    {
        DebugLog.log('7', "--- Init params ---\n" + paramDump());
        String alias = paramValues.getProperty("preflight");
        // The preflight parameter, or a default built with defaultSuffix, is handed to TocClient
        // before any parameter is applied, and advanceKeySeedA runs only after all of them.
        TocClient.setKeySeeds(alias != null ? alias : "Tak"+defaultSuffix);
        
        for(int i=0; i<paramNames.length; i++)
        {
            // Applied in paramNames order with fromCookie false; names without a value are skipped
            // inside applyParam.
            applyParam(paramNames[i], false);
        }
        
        TocClient.advanceKeySeedA();
    }
    //---------------------------------------------------
    public final static void main(String arg[])
    {
        // Set before init so that init skips the applet-only steps, such as reading the code base
        // and the parameter tags.
        standalone = true;
        for(int i=0; i<arg.length; i++)
        {
            try
            {
                // Each argument is key=value; pf names a properties file that init loads later,
                // and every other key goes straight into paramValues. An argument that throws
                // shows an error dialog, and the loop goes on.
                String[] pair = Resources.splitChar(arg[i], '=');
                if(pair[0].equals("pf"))
                    cmdFile = pair[1];
                else
                    paramValues.put(pair[0], pair[1]);
            }
            catch(Exception ignor)
            {
                ErrorDialog.showError("Invalid param in cmd line");
            }
        }
        try
        {
			// The new instance becomes activeApplet inside init, so loadGif and loadImage work
			// through it even though it is never shown.
			new Start().init(); //  to init static elements
			frame= new MainWindow();
        }
        catch(RuntimeException e)
        {
            DebugLog.logException(e);
        }
    }
    //---------------------------------------------------
    public final void mouseEntered(MouseEvent evt) 
    {
        setCursor(AppSettings.handCursor);
    }
    //---------------------------------------------------
    public final String getParam(String name)
    {
        // Answers a fixed set of names with live state; any other name gives an empty string, and
        // every answer is logged.
        String result = "";
        if(name.equals("uin"))
            result = LoginPanel.getUserForLogin();
        else if(name.equals("online"))
            result = Session.online ? "1":"0";
        else if(name.equals("port"))
            result =  "" + FlapConnection.activePort;
        else if(name.equals("state"))
            result =  "" + Session.state;
        DebugLog.logLine("JS<<== getParam "+name+": " + result);
        return result;
    }
    //---------------------------------------------------
    public final AudioClip loadAudio(String name)
    {
        // Loads from the audio folder relative to codeBase; only clips that load are cached in
        // imageCache, under their bare name.
        AudioClip audio = getAudioClip(Start.codeBase, "audio/"+name);
        if(audio == null)
            DebugLog.logLine("Cannot load: "+name);
        else
            Start.imageCache.put(name, audio);
        return audio;
    }
    //---------------------------------------------------
    public final void showFrame()
    {
        // Creates the main window on first use; later calls make that same window visible, enabled
        // and brought to the front.
        if(frame == null)
            frame= new MainWindow();
        else
        {
			frame.setVisible(true);
			frame.setEnabled(true);
			frame.toFront();
            
        }
    }
    //---------------------------------------------------
    public final String envInfo()
    {
        // Diagnostic text with the build, the locale, the applet font and background, the recorded
        // screen size and the parent class, followed by every font name from the Toolkit.
        String res =
        "==== Env Info ====" +
        "\nBuild# " +
            AppSettings.getVersion() +
        "\nDefault locale: " +
            Locale.getDefault() +
        "\nDefault locale for user: " +
            Locale.getDefault().getDisplayName() +
        "\nDefault language: " +
            Locale.getDefault().getDisplayLanguage() +
        "\nApplet default font: " +
            getFont() +
        "\nApplet default bg color: " +
            getBackground() +
        "\nScreen size: " +
            AppSettings.windowWidth + "," + AppSettings.windowHeight +
        "\nApplet's parent class: " +
            getParent().getClass();
        
        String[]  fonts = Toolkit.getDefaultToolkit().getFontList();
        res = res + "\nFont list: ";
        for(int i=0; i<fonts.length; i++)
            res = res +" " + fonts[i];
        return res;
    }
    //---------------------------------------------------
    public final static String pageName(String name)
    {
        // E.g. "r-about" with language "en" becomes "r-about_en.htm".
        return name+"_"+AppSettings.language+".htm";
    }
    //---------------------------------------------------
    private final void initLayout()
    {
        // CardLayout shows one panel at a time, and switchPanel(false) starts on the login card.
        setLayout(cardLayout);
        loginPanel = LoginPanel.getInstance();
        add("c1",loginPanel);
        switchPanel(false);
        
        // Registers this instance for task ids 1, 17, 18, 19 and 26, which it handles in refresh.
        TaskRegistry.setTask(this, 1);
        TaskRegistry.setTask(this, 17);
        TaskRegistry.setTask(this, 18);
        TaskRegistry.setTask(this, 19);
        TaskRegistry.setTask(this, 26);
    }
    //---------------------------------------------------
    private final void switchPanel(boolean on)
    {
        setEnabled(true);
        // removeAll runs before the add, so only one card exists at a time and show simply selects
        // it; true shows the buddy list and runs task 16, false shows the login panel with its
        // password reset.
        removeAll();
       if(on)
        {
            contactPanel = BuddyListPanel.getInstance();
            add("c2",contactPanel);
            cardLayout.show(this,"c2");
            TaskRegistry.runTask(16);
        }
        else
        {
            loginPanel = LoginPanel.getInstance();
            add("c1",loginPanel);
            cardLayout.show(this,"c1");
            loginPanel.resetPassword();
        }
        // Lays out the panel that was just added.
        validate();
    }
    //---------------------------------------------------
    public final static void openHelp(int id)
    {
        // Appends the resource string for id to helpUrl, which the help-url parameter can replace.
        Start.openUrl(helpUrl+Resources.getString(id));
    }
    //---------------------------------------------------
    public final void al(String value)
    {
        DebugLog.logLine("AL==>> "+value);
        LoginPanel.setAutoLogin(value);
    }
    //---------------------------------------------------
    public final static InputStream openResource(String name) throws IOException
    {
        InputStream in;
        // Local files are used only when standalone and localFileMode are both set; otherwise name
        // is resolved against codeBase, and a relative name with a null codeBase throws
        // MalformedURLException.
        if(standalone && localFileMode)
            in = new FileInputStream(name);
        else
            in = new URL(codeBase, name).openStream();
        return in;
    }
    //---------------------------------------------------
    //  cookie string of "name=value;..." pairs applied as init params
    public final void yieldCookie(String cookie)
    {
        DebugLog.logLine("JS==>> cookie: "+cookie);
        // Task 24 runs before any cookie value is applied.
        TaskRegistry.runTask(24);
        try
        {
            String[] items = Resources.splitChar(cookie, ';');
            for(int i=0; i<items.length; i++)
            {
                String[] pair = Resources.splitChar(items[i], '=');
                // Only pairs with exactly two parts and a non-blank value are used; key and value
                // are trimmed, stored over any earlier value and applied at once with fromCookie
                // true.
                if(pair.length == 2 && !StringUtil.isBlank(pair[1]))
                {
                    pair[0] = pair[0].trim();
                    pair[1] = pair[1].trim();
                    paramValues.put(pair[0], pair[1]);
                    applyParam(pair[0], true);
                }
            }
        }
        catch(RuntimeException e)
        {
            DebugLog.logException(e);
        }
    }
    //---------------------------------------------------
    public final static void loadProperties(Properties aProp, String name, boolean replace)
    throws IOException
    {
        InputStream in = openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int val = 0;
        String badKeys = "";
        // Reads line by line, decodes each line as UTF-8, skips lines that start with '#' and
        // splits the rest at the first '=', so "a=b=c" gives key "a" and value "b=c". A line with
        // no '=', or one that starts with '=', is ignored.
        while(val!=-1)
        {
            out.reset();
            while((val = in.read())!='\n' && val != '\r' && val !=-1)
            {
                out.write(val);
            }
            if(out.size() > 0)
            {
                String str = Resources.decodeUtf8(out.toByteArray());
                if(str.charAt(0) == '#')
                    continue;
                int pos = str.indexOf('=');
            	try
                {
                    if(pos>0)
                    {
                        String key = str.substring(0,pos);
                        String aVal = str.substring(pos+1);
                        // With replace false, a key already present, from this file or from an
                        // earlier load into aProp, is noted as a duplicate, but the new value
                        // still wins.
                        if(!replace && aProp.get(key) != null)
                            badKeys += key + " ";
                        aProp.put(key, aVal);
                    }
                }
                catch(RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
        }
        in.close();
        if(badKeys.length() > 0)
        {
            DebugLog.logQa("Duplicate Keys", "Duplicates: " +badKeys);
        }
    }
    //---------------------------------------------------
    public final void reloadLanguage()
    {
        try
        {
            // replace is true, so overwriting the strings loaded before is not reported as
            // duplicates; StatusIcons.initTables and AppSettings.defineAllFlags then rerun, as
            // they do in init after the texts load.
            loadProperties(Resources.strings, pageName("r-texts"), true);
            
            StatusIcons.initTables();
            AppSettings.defineAllFlags();
        }
        catch(Exception e)
        {
            ErrorDialog.showError( "File is missing. Can't load this language.");
        }
    }
    //---------------------------------------------------
    public final static void openUrl(String name)
    {
        try
        {
            // Standalone mode starts an external browser process with the URL; applet mode asks
            // the applet context to show it in the target named AppSettings.appName, or shows a
            // message dialog when there is no context.
            if(standalone)
                Runtime.getRuntime().exec(new String[]{"iexplore", name});
            else
            {
                URL url = new URL(name);
                appContext = activeApplet.getAppletContext();
                if(appContext == null)
                {

                    String msg = Resources.getFormatted(840, new String[]{name})
                                    .replace('^', '\n');
                    new MessageDialog(Resources.getString(900), msg, null, null);

                    DebugLog.logLine("Can't get Applet Context");
                    return;
                }
                appContext.showDocument(url, AppSettings.appName);
            }
        }
        catch (Exception ein)
        {
            DebugLog.logException(ein);
        }
    }
    
    public final void paint(Graphics g)
    {
        // The splash is drawn only in applet mode when the in-page layout is off; a mouse press on
        // it opens the main window.
        if(!AppSettings.eventsEnabled && !standalone)
            g.drawImage(splashImage, 1,1,this );
    }
    //---------------------------------------------------
    public final void destroy()
    {
        // Only the active instance ends the session: requestStop when java2Detected is set and
        // logout otherwise; without the in-page layout, the separate main window is disposed as
        // well. Runtime errors are ignored so that teardown finishes.
        if(this == activeApplet && Session.current!=null)
        {
            try
            {
                if(AppSettings.java2Detected)
                    Session.current.requestStop();
                else
                    Session.current.logout(false);
                if(!AppSettings.eventsEnabled && frame!=null)
                    frame.dispose();
            }
            catch(RuntimeException ignor){}
        }
    }
    //---------------------------------------------------
    public final void jsTimerStop() //called from javascript
    {
        DebugLog.logLine("JS: timer terminates");
        TaskRegistry.runTask(23);
    }
    //---------------------------------------------------
    public static final void playSound(String str)
    {
        try
        {
            if(soundWorks)
                ConsoleLog.play(str);
        }
        catch(Exception e)
        {
            ErrorDialog.showError(Resources.getString(885));
            soundWorks = false; //  disable double alert on first
        }
    }
    //---------------------------------------------------
    public final void mouseClicked(MouseEvent evt) 
    {
    }
    //---------------------------------------------------
    public final void mousePressed(MouseEvent evt) 
    {
        // A press on the splash opens the main window or brings it back.
        showFrame();
    }
    //---------------------------------------------------
    public final static Image loadGif(String name) 
    {
        Image im = null;
        if(name == null)
            return null;
        String key = name;
        // ".gif" is added to names without a dot, so "logo" and "logo.gif" share one cache entry.
        if(key.indexOf(".") < 0)
            key = key + ".gif";
        try
        {
            im = (Image)imageCache.get(key);
            if(im != null)
                return im;
            // Only non-null images are cached, so a failed load is tried again on the next call; a
            // runtime error is logged and null is returned.
            im = activeApplet.loadImage(key);
            if(im == null)
            {
                DebugLog.logException("getGif",
                    new Exception("Got null gif for: "+key));
            }
            else
                imageCache.put(key, im);
        }
        catch(RuntimeException e)
        {
            DebugLog.logLine("getGif: "+e);
        }
        return im;
    }
    //---------------------------------------------------
    public final static String paramDump()
    {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        // Properties.list renders the stored parameters as text for the debug log.
        paramValues.list(out);
        return sw.toString();
    }
    //---------------------------------------------------
    public final void refresh(int id)
    {
        if(id == 1)
        {
            // Task 1 goes straight to the buddy list only when flag 12 is set or the session is an
            // alpha session; otherwise a DisclaimerDialog is shown.
            if(!AppSettings.flagValues[12]
                && !Session.alphaSession)
                new DisclaimerDialog(this);
            else
                switchPanel(true);
        }
        else if(id == 17)
        {
            switchPanel(false);
        }
        else if(id == 18)
        {
            switchPanel(true);
        }
        else if(id == 26)
        {
            // Task 26 reloads the language texts, resets the login panel, destroys any existing
            // buddy list and returns to the login card.
            reloadLanguage();
            LoginPanel.reset();
            if(BuddyListPanel.instance != null)
                BuddyListPanel.instance.destroy();
            switchPanel(false);
        }
    }
    //---------------------------------------------------
    public final void init()
    {
        // Runs on every init, including a repeated init of the applet and the standalone call from
        // main.
        Session.resetSessionState();
        DebugLog.enableQa();
        DebugLog.logLine("=============  Applet.init() =============");
        DebugLog.logLine("Build# "+AppSettings.getVersion());
        if(initialized)
        {
            // A repeated init first runs task 17, which refresh handles by switching to the login
            // card.
            TaskRegistry.runTask(17);
            DebugLog.logLine("=== re init() ===");
        }
        
        DebugLog.logLine("init(): "+ (activeApplet==this ? "same":"new") + " Start instance");
        // The previous active instance loses its panels before this one takes over.
        if(activeApplet!=null)
            activeApplet.removeAll();
        
        activeApplet = this;
        setBackground(Color.white);
        
        if(!Start.standalone)
            getGraphics().drawString("loading...", 10, 30);
        try
        {
            if(!Start.standalone)
            {
                // In applet mode the page's host becomes the default host for both connections,
                // and then every listed parameter tag that is present is copied into paramValues;
                // the host parameters applied later can override these defaults.
                appContext = getAppletContext();
                codeBase = getCodeBase();
                AhpMonitorThread.ahpHost = getCodeBase().getHost();
                FlapConnection.serverHost = getCodeBase().getHost();
                
                for(int i=0; i<paramNames.length; i++)
                {
                    String val = getParameter(paramNames[i]);
                    if(val != null)
                        paramValues.put(paramNames[i], val);
                }
            }
            else if(cmdFile != null)
                try(FileInputStream in = new FileInputStream(cmdFile))
                {
                    // Standalone with pf: the file is read in Properties format on top of the
                    // command-line values.
                    paramValues.load(in);
                }
        }
        catch(Exception e)
        {
            DebugLog.logException("init()", e);
        }
        
        if(!initialized)
        {
            try
            {
                // First init only: base resources load first, then the language parameter is
                // applied, then the texts for that language, because pageName needs
                // AppSettings.language. Any failure installs fallback strings for ids 900 and 102,
                // shows an error and returns before initialized is set.
                loadProperties(Resources.strings, "r-res.htm", false);
                applyParam("language", false);
                loadProperties(Resources.strings, pageName("r-texts"), false);
               
                StatusIcons.initTables();
                AppSettings.defineAllFlags();
            }
            catch(Exception e)
            {
                DebugLog.logLine("init: "+e);
                Resources.strings.put("900", "Error");
                Resources.strings.put("102", "OK");
                ErrorDialog.showError("File is missing. Can't start.");
                return;
            }
        }
        
        Dimension size = getToolkit().getScreenSize();
        AppSettings.windowWidth = size.width;
        AppSettings.windowHeight = size.height;
        
        // Standalone mode never uses the in-page layout.
        if(standalone)
            AppSettings.eventsEnabled = false;
        if(!initialized)
        {
            // Image preloading is started only once, on the first init.
            if(AppSettings.preloadImages)
                new ImagePreloader(this).start();
            initialized = true;
        }
        // Runs on every init, so values from parameters read again take effect.
        applyInitParams();
        // Without the in-page layout, the applet either opens the main window at once or shows a
        // splash that opens it on a mouse press.
        if(!AppSettings.eventsEnabled && !standalone)
        {
            if(AppSettings.showFrameOnStart)
                showFrame();
            else
            {
                splashImage = loadImage("start.gif");
                addMouseListener(this);
            }
        }
        // Second TocClient step; it runs after applyInitParams has run advanceKeySeedA.
        TocClient.advanceKeySeedB();
        
        if(AppSettings.eventsEnabled && !standalone)
            initLayout();
        
        try
        {
            String jver = System.getProperty("java.version");
            // Versions 1.2 and 1.3 set java2Detected, which destroy uses to choose requestStop
            // over logout; any exception here is ignored.
            if(jver.startsWith("1.2") || jver.startsWith("1.3"))
            {
                DebugLog.logLine("IS JAVA 2! version="+jver);
                AppSettings.java2Detected = true;
            }
            AppSettings.microsoftJvm =
                    (System.getProperty("java.vendor").toLowerCase().indexOf("microsoft") >= 0);
        }
        catch(Exception e) {}
    }
    //---------------------------------------------------
    private final static void applyParam(String key, boolean fromCookie)
    {
        try
        {
            // A key with no stored value is a no-op, so only parameters that were supplied change
            // a setting.
            String val = paramValues.getProperty(key);
            if(val == null)
                return;
            if(key.equals("host"))
                FlapConnection.serverHost = val;
            else if(key.equals("port"))
                AppSettings.parsePortParam(val, fromCookie);
            else if(key.equals("authhost"))
                Session.loginHost = val;
            else if(key.equals("authport"))
                Session.loginPort = Integer.parseInt(val);
            else if(key.equals("ahphost"))
                AhpMonitorThread.ahpHost = val;
            else if(key.equals("ahpport"))
                AhpMonitorThread.ahpPort = Integer.parseInt(val);
            else if(key.equals("ahptochost"))
                AhpMonitorThread.tocHost = val;
            else if(key.equals("ahptocport"))
                AhpMonitorThread.tocPort = Integer.parseInt(val);
            else if(key.equals("help-url"))
                helpUrl = val != null ? val : Resources.getString(1401);
            else if(key.equals("base-url"))
                codeBase = new URL(val);
            else if(key.equals("language"))
                AppSettings.language = val;
            else if(key.equals("uin"))
            {
                // The value "x" leaves the saved user unchanged.
                if(!val.equals("x"))
                    LoginPanel.setSavedUser(val);
            }
            else if(key.equals("al"))
            {
                LoginPanel.setAutoLogin(val);
            }
            else if(key.equals("rect"))
            {
                MainWindow.restoreBounds(val);
            }
            else if(key.equals("debug"))
                DebugLog.setLevels(val);
            else if(key.equals("dformat"))
            {
                // Applied only when the value starts with a digit: "2" sets format index 2, while
                // "a" is ignored.
                if(val!=null && Character.isDigit(val.charAt(0)))
                    TimeFormatter.setFormatIndex(Integer.parseInt(val));
            }
            else if(key.equals("flags"))
            {
                AppSettings.applyFlagChanges(val);
            }
            else if(key.equals("bcol"))
                AppSettings.loadColors(val);
            else if(key.equals("gvals"))
                AppSettings.loadIntArray(val);
            else if(key.equals("na"))
                IdleTimeoutDialog.loadTimeouts(val);
        }
        catch(Exception ex)
        {
            DebugLog.logException(ex);
        }
    }
    //---------------------------------------------------
}
