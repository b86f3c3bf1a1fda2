/*
 * Shows a read-only text dialog whose content is a resource string, with each '^' turned into a
 * newline, followed by the about page for the current language loaded through Start.loadText. The
 * constructor builds, packs, centers and shows the dialog, so openAboutDialog only has to create
 * it. Action 153 opens a URL taken from resources, and confirm disposes the dialog.
 */
import java.awt.BorderLayout;
import java.awt.TextArea;

public class AboutDialog extends ButtonDialog
{
    private static int[] buttonIds = {102, 153};
    
    public  static final void openAboutDialog()
    {
        new AboutDialog();
    }
    
    protected final void onConfirm(){ dispose();}
    
    private TextArea textArea;
    //---------------------------------------------------
    private AboutDialog()
    {
        super(Resources.getString(225), buttonIds, "confirm");
        String dlgText = Resources.getString(126, AppSettings.getVersion())
                    .replace('^', '\n')+  Start.loadText("r-about");
        textArea = new TextArea(dlgText, 15, 78, TextArea.SCROLLBARS_VERTICAL_ONLY);
        textArea.setEditable(false);
        textArea.setFont(AppSettings.fontBody);
        super.contentPanel.setLayout(new BorderLayout(4,4));
        super.contentPanel.add(textArea, BorderLayout.CENTER);
        pack();
        centerOnScreen();
        setVisible(true);
    }
    //---------------------------------------------------
    protected final void onAction(int cmd, String id)
    {
        switch(cmd)
        {
            case 153:
                Start.openUrl(Resources.getString(1413));
            break;
            
        }
    }
}
