/*
 * Loads images and then audio in the background so later lookups find them ready. run works
 * through imageFiles in order, putting each result into Start.imageCache keyed by file name, and
 * afterwards, unless running standalone, loads the audio files through the application.
 */
import java.awt.Image;

public class ImagePreloader extends WorkerThread {

    private String[] audioFiles = {
        "af10.au",
        "af11.au",
        "af12.au",
        "af13.au",
        "af15.au",
        "af16.au",
        "af17.au",
        "af18.au",
        "af19.au",
        "af20.au"
    };

    // entries starting with '*' are pauses, the digit giving the seconds to wait
    private String[] imageFiles = {
        "*4",
        "rgflower.gif",
        "close.gif",
        "open.gif",
        "stat0.gif",
        "stat1.gif",
        "stat2.gif",
        "stat3.gif",
        "stat4.gif",
        "stat5.gif",
        "stat6.gif",
        "offline.gif",

        "flower.gif",
        "msg.gif",
        "msg-blink.gif",
        "contacttop.gif",
        "sms.gif",
        "smsevent.gif",
        "g16.gif",
        "*7",
        "bx-find.gif",
        "bx-settings.gif",
        "bx-help.gif",
        "error.gif",
        "info.gif",
        "chat.gif",
        "ico1.gif",
        "ico2.gif",
        "ico3.gif",
        "ico4.gif",
        "g13.gif",
        "add-contact.gif",
        "reason.gif",
        "confirm.gif",
        "prefs.gif",
        "rename.gif",
        "user-info.gif",
        "search.gif",
        "white.gif",
        "results.gif",
        "srch0.gif",
        "srch1.gif",
        "srch2.gif"
    };


    public final Start app;

    public ImagePreloader(Start app) {
        super("PreLoader");
        this.app = app;
    }

    public final void run() {
        // Lowest priority keeps this work from competing with the interface.
        setPriority(Thread.MIN_PRIORITY);

        int i = 0;
        try {
            for (i = 0; i < imageFiles.length; i++) {
                if (imageFiles[i].charAt(0) == '*') {
                    try {
                        // Only the one digit after '*' is read, so "*4" waits 4000 ms and a pause
                        // cannot exceed 9 seconds.
                        Thread.sleep(1000 * (imageFiles[i].charAt(1) - '0'));
                    } catch (Exception e) {}
                    continue;
                }
                // Without a code base no image can be fetched, so the remaining entries are
                // skipped rather than failing one by one.
                if (Start.codeBase == null) {
                    DebugLog.logLine("Can't preload image");
                    break;
                }
                Image image = null;
                image = app.loadImage(imageFiles[i]);
                if (image == null) {
                    DebugLog.logLine("Cannot load: " + imageFiles[i]);
                }
                // A failed load is logged but still stored under its name.
                Start.imageCache.put(imageFiles[i], image);
            }
            DebugLog.logLine("Finished loading images.");
        } catch (RuntimeException t) {
            // i names the entry that failed, and any later images are not loaded.
            DebugLog.logException("Can't load images. i=" + i, t);
        }
        if (Start.standalone)
            return;
        try {
            // A one-second gap separates the image and audio phases.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {}
        try {
            for (i = 0; i < audioFiles.length; i++) {
                app.loadAudio(audioFiles[i]);
            }
            DebugLog.logLine("Finished loading audio.");
        } catch (RuntimeException t) {
            DebugLog.logException("Can't load audio. i=" + i, t);
        }
        
    }
}
