/*
 * Key listener for a chat window: Alt+S or Ctrl+Enter sends the message and Escape closes the
 * window, and each of these consumes the key.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class OwnerKeyAdapter extends KeyAdapter {

	public final ChatWindow owner;
	
    public OwnerKeyAdapter(ChatWindow owner) { this.owner = owner; }

    public final void keyPressed(KeyEvent evt){
            int keyCode = evt.getKeyCode();
            if ((keyCode == KeyEvent.VK_S && evt.isAltDown()) ||
                (keyCode == KeyEvent.VK_ENTER && evt.isControlDown()) ){
                    owner.sendMessage();
                    evt.consume();
            }
            else if (keyCode == KeyEvent.VK_ESCAPE){
                // Escape hides the chat window.
                owner.close();
                evt.consume();
            }
            // Runs after every key press, handled or not.
            IdleTimeoutDialog.touch();
    }

}
