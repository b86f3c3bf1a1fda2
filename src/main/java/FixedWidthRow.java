/*
 * lays a row out into fixed width columns, cutting values that don't fit
 * and adding spaces between values.
 */
public class FixedWidthRow {
  /*
   * buffer is preinitialized to spaces and then values overwrite portions of
   * the spaces
   */
  public char buffer[];

  /*
   * location that next data appends to
   */
  public int position=0;

  public final String toString() {
    return new String(buffer);
  }
  /**
   * buffer is preinitialized to size spaces and then values overwrite portions of
   * the spaces
   */
  public FixedWidthRow(int size) {
    buffer = new char[size];
    for (int j=0; j<size; j++) {
      buffer[j] = ' ';
    }
  }
  /**
   * adds a column of data to the buffer at current location.  numChars determines size of the area
   * column will take up. The column will always be followed by one blank space.
   */
  public final void appendField(String columnData, int numChars) {
    if (columnData!=null) {
      char strChars[] = columnData.toCharArray();
      // Copies at most numChars characters, so longer values are cut. For example, "false" in a
      // 1-wide column becomes "f".
      System.arraycopy(strChars, 0, buffer, position, numChars<strChars.length ? numChars : strChars.length);
    }
    // Always advances by the full width plus one separator space. Once position passes the buffer
    // size, the next non-null value throws from arraycopy.
    position += numChars+1;
  }
}
