/*
 * Converts one record list to and from a byte format of UTF-8 strings, each ending in a zero byte.
 * The first four strings are name, category, count and description, and the rest form three-string
 * entries, each starting with a numeric timestamp. parse also tracks the smallest and largest
 * timestamp, and pack writes the same layout back after trimming the entry list.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordList
{
  public String name;
  public String description = "";
  public int count;
  public String category;
  public int sourceId;
  public Vector entries;
  public boolean loaded;
  public long maxTimestamp;
  public long minTimestamp;

  public final boolean parse(byte[] data, int index)
    throws Exception
  {
    this.sourceId = index;
    this.entries = new Vector();
    int columnIndex = 0;
    String[] columns = null;
    int cursor = 0;
    // Bytes after the last zero byte are never read.
    for (int row = 0; row < data.length; row++)
      if (data[row] == 0) {
        byte[] element = new byte[row - cursor];
        System.arraycopy(data, cursor, element, 0, element.length);
        String value = new String(element, "UTF-8");

        if (columnIndex >= 4) {
          // after the header, fields come in triples, the first being a timestamp
          if (columnIndex % 3 == 0) {
            if (columns != null) {
              this.entries.addElement(columns);
            }
            columns = new String[3];
          }
          columns[(columnIndex % 3)] = value;

          if (columnIndex % 3 == 0) {
            long timestamp = Long.parseLong(columns[0]);
            if (timestamp > this.maxTimestamp)
              this.maxTimestamp = timestamp;
            // The empty check lets the first timestamp replace the initial zero minimum; neither
            // bound is reset between calls.
            if (timestamp < this.minTimestamp || this.entries.isEmpty())
              this.minTimestamp = timestamp;
          }
        }
        else if (columnIndex == 0) {
          this.name = value;
        } else if (columnIndex == 3) {
          // Jumping to 5, then incrementing, puts the first entry field at index 6, a multiple of
          // three, so indices 6, 7 and 8 fill slots 0, 1 and 2 and 9 starts the next entry.
          columnIndex = 5;
          this.description = value;
        } else if (columnIndex == 1) {
          this.category = value;
        } else if (columnIndex == 2) {
          this.count = Integer.parseInt(value);
        }
        cursor = row + 1;

        columnIndex++;
      }
    // The last entry is added here because no later timestamp triggers its add.
    if (columns != null) {
      this.entries.addElement(columns);
    }
    this.loaded = true;
    return true;
  }

  public final byte[] pack()
  {
    ByteArrayOutputStream output = null;
    try {
      output = new ByteArrayOutputStream();
      output.write(this.name.getBytes("UTF-8"));
      output.write(0);
      output.write(this.category.getBytes("UTF-8"));
      output.write(0);
      output.write(String.valueOf(this.count).getBytes("UTF-8"));
      output.write(0);
      output.write(this.description.getBytes("UTF-8"));
      output.write(0);

      // keep only the newest 22 entries
      while (this.entries.size() > 22) {
        this.entries.removeElementAt(0);
      }
      for (int row = 0; row < this.entries.size(); row++) {
        String[] columns = (String[])this.entries.elementAt(row);
        for (int column = 0; column < columns.length; column++) {
          output.write(columns[column].getBytes("UTF-8"));
          output.write(0);
        }
      }

      return output.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (output != null) {
        try {
			output.close();
		} catch (IOException e) {
		}
      }
    }
    // Reached only after an exception while writing.
    return null;
  }
}
