/**
 * Rectangular area with a text label, belonging to a MessageListPanel.
 */
public class HitRegion {
  public int left, right, top, bottom;
  public String label;
  public final MessageListPanel owner;
  public HitRegion(MessageListPanel host, int l, int r, int t, int b, String txt) {
    owner = host;
    left = l;
    right = r;
    top =  t;
    bottom = b;
    label = txt;
  }
  public final boolean contains(int px, int py) {
    // Edges are outside. With left 0 and right 10, only x from 1 to 9 is inside.
    return left < px && px < right && top < py && py < bottom;
  }
}
