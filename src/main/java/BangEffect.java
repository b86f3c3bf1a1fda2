/*
 * Hidden effect armed on a component: keyPressed collects typed characters, and when their hash
 * matches one of two fixed values, activate paints stripes and starts a thread that flashes a
 * small numbered box at random places. A mouse press inside the current box, seen by mousePressed
 * on the event thread, sets the volatile found flag that ends the thread's loop. On a hit within
 * 99 boxes the thread paints more stripes and shows a growing message and a score, and the
 * component is repainted at the end either way.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** "Bang" special effect is triggered by typing a particular key sequence
 * on a component. User has to click in the random small square that appears
 * on the component.
 */
public class BangEffect extends MouseAdapter implements Runnable, KeyListener {
    public String typedBuffer = "";
    public Component component;
    public volatile boolean found = false;
    public Rectangle targetRect = new Rectangle();
    public int attempts = 0;
    

	public BangEffect(Component comp) {
	    this.component = comp;
	    comp.addKeyListener(this);
	}
	

    public final void keyReleased(KeyEvent e) {
    }

    public final void keyTyped(KeyEvent e) {
    }
    
    
    public final void keyPressed(KeyEvent e) {
        typedBuffer += e.getKeyChar();
        // The accumulated text is matched only by its hash, against two fixed values.
        switch (typedBuffer.hashCode()) {
        case 93086972:
        case 187722866:
            component.removeKeyListener(this);
            typedBuffer = "";
            activate();
            break;

        default:
            // After five characters without a match the listener removes itself, so an instance
            // can be armed at most once.
            if (typedBuffer.length() >= 5) {
                component.removeKeyListener(this);
                typedBuffer = "";
            }
            break;
        }
    }
    

    public final void activate () {
        // The mouse listener is added before the thread starts, so clicks count as soon as boxes
        // appear.
        component.addMouseListener(this);
        // Default background stripes
        paintStripes (component, Color.magenta, Color.blue);
        
        Graphics g = component.getGraphics();
        if (component instanceof ScrollableListPanel) { // FIXME do in derived class?
            ((ScrollableListPanel)component).drawItems(g);
        }
        else
            component.paint(g);
        g.dispose();
        
        // Blocks the calling thread for 1.5 s before the effect begins; when called from
        // keyPressed, that is the AWT event thread.
        try { Thread.sleep(1500); } catch (Exception ex) {}
        
        // Start the actual effect, which waits for a click from the user.
        new Thread(this).start();
    }


	public final void mousePressed(MouseEvent e) {
		if (targetRect.contains(e.getX(), e.getY())) {
		    found = true;
    		component.removeMouseListener (this);
		}
	}


    public final void paintStripes (
        Component comp, 
        Color c1, Color c2) // Paint stripes for aesthetic effect
    {
        Graphics  g = comp.getGraphics();
        Dimension d = comp.getSize();
        int offsetW = 19;
        int offsetH = 12;
        int x = 0;
        int y = 0;
        int width  = d.width;
        int height = d.height;
        boolean toggle = false;
        // Nested rectangles, each 19 px right, 12 down, 24 narrower and 18 shorter, in alternating
        // colors; a 100x60 component gets four, with heights 60, 42, 24 and 6.
        while (width > 0 && height > 0) {
            g.setColor(toggle ? c1 : c2);
            g.fillRect(x, y, width, height);
            toggle = ! toggle;
            x += offsetW; y += offsetH;
            width -= 24; height -= 18;
        }
        g.dispose();
    }


    /** Thread where the fun happens and response evaluated */
    public final void run() {   
        var g = component.getGraphics();
        var width = component.getSize().width;
        var height = component.getSize().height;
        
        int boxWidth = 25, boxHeight = 25;
        targetRect = new Rectangle (0, 0, boxWidth, boxHeight);
        int waitTime = 250;
        var boxColor = Color.green;
        var countColor = Color.red;
        
        g.setColor(countColor);
        g.setFont (new Font ("Serif", Font.PLAIN, 12));
        while (! found) {
            int newX = (int)(Math.random() * (width - boxWidth));
            int newY = (int)(Math.random() * (height - boxHeight));
            targetRect.setLocation(newX, newY);
            // The counter is checked before drawing, so at most 99 boxes appear, and a count of
            // 100 means there was no hit.
            if (++attempts >= 100)
                break;
            // Drawing twice in XOR mode with the same color restores the pixels, so the second set
            // of calls below erases the box.
            g.setXORMode(boxColor);
            g.drawRect(newX, newY, boxWidth, boxHeight);
            g.drawRect(newX + 1, newY + 1, boxWidth - 2, boxHeight - 2);
            g.drawString(""+attempts, newX + 3, newY + boxHeight - 3);
            // Each box stays 50 ms longer than the one before it: 300 ms, then 350 ms, and so on.
            int delay = (waitTime += 50);
            try { Thread.sleep(delay); } catch (Exception ex) {};
            g.setXORMode(boxColor);
            g.drawRect(newX, newY, boxWidth, boxHeight);
            g.drawRect(newX + 1, newY + 1, boxWidth - 2, boxHeight - 2);
            g.drawString(""+attempts, newX + 3, newY + boxHeight - 3);
            // Moving the target off-screen while no box is shown makes clicks between boxes miss.
            targetRect.setLocation(-boxWidth, -boxHeight);
            try { Thread.sleep(100 + (int)(Math.random() * 300.0)); } catch (Exception ex1) {}
        }

        if (attempts < 100) {
            paintStripes (component, Color.gray, Color.orange);
            showText ("Bangggggg. " + attempts + "'th Try.", true);
            paintStripes (component, Color.cyan, Color.green);
            // The score falls with the cube of the last delay: a 400x300 component hit on the
            // first box (300 ms) scores 1000000*300*400/300/300/300 = 4444. The long literal comes
            // first, so the product does not overflow int.
            long score = 1000000L * height * width / waitTime / waitTime / waitTime;
            showText (score + " points", true);
        }

        g.dispose();
        component.repaint();
    }


    public final void showText(String msg, boolean clear)
    {
        var graphics = component.getGraphics();
        var bkgrndCol = component.getBackground();
        var width = component.getSize().width;
        var height = component.getSize().height;
        // Up to 41 steps with a larger font and a lower line each time; it stops once the text
        // nearly fills the width or nears the bottom, and that last string is not erased.
        for (var i = 0; i <= 40; i++) {
            graphics.setFont(new Font("Serif", Font.PLAIN, 10 + 2 * i));
            var stringWidth = graphics.getFontMetrics().stringWidth(msg);
            var x = (width - stringWidth) / 2;
            var y = 35 + i * 9;
            // Red rises by 10 per step and drops to 0 once it would pass 255, which happens from
            // step 21.
            var red = (5 + i) * 10; 
            graphics.setColor(new Color (red <= 255 ? red : 0, (5 + i) * 3, (5 + i) * 5));
            graphics.drawString(msg, x, y);
            try { Thread.sleep(220); } catch (Exception ex) {}
            if (stringWidth >= width - 20 || y >= height - 22)
                break;
            if (clear) {
                graphics.setColor(bkgrndCol);
                graphics.drawString(msg, x, y);
            }
        }

        // Leave the final text visible for a moment
        try { Thread.sleep(1500); } catch (Exception ex) {}
        graphics.dispose();
    }
}
