/*
 * Callback that receives a command number together with the frame it concerns.
 */
import java.awt.Frame;

public interface FrameHandler
{
    public void handle(int command, Frame frame);
}
