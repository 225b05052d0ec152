/*
 * Static helpers for a game drawn on a 320 by 240 screen: clipped drawing of fills, gradients and
 * image regions, resource and image loading, integer distance and random numbers, and parsers for
 * tables stored as UTF-16 little-endian text. Each path-taking parser skips a two-byte mark, reads
 * a header line of counts, then reads rows through readFields or readShortFields, which both pull
 * characters through readShort. Those parsers print the error and return what they built so far
 * instead of throwing. Every drawing helper sets its own clip first, so none depends on the clip
 * another leaves behind.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tools {
  /**
   * Two screen rows of one ARGB colour, reused by fillScreen while the requested colour and alpha
   * match its first pixel.
   */
  private static int[] screenFill;
  private static Random random;

  // alpha 255 paints the screen solid; any other non-zero alpha blends translucent strips over it
  public static void fillScreen(Graphics g, int x, int y, int width, int height, int color, int alpha) {
   if (alpha == 255) {
    g.setClip(0, 0, 320, 240);
    g.setColor(color);
    g.fillRect(0, 0, 320, 240);
   } else if (alpha != 0) {
    if (screenFill == null || color != (screenFill[0] & 16777215) || alpha != screenFill[0] >>> 24) {
     screenFill = new int[640];
     // Alpha moves to the top byte: alpha 128 with colour 0x102030 gives pixels 0x80102030.
     color = (alpha <<= 24) & -16777216 | color;

     for (int i = 0; i < screenFill.length; ++i) {
      screenFill[i] = color;
     }
    }

    for (int i = 0; i <= 120; ++i) {
     g.setClip(0, 0, 320, 240);
     // Blends a two-pixel-high strip at y = 2i, so 121 calls cover the screen.
     g.drawRGB(screenFill, 0, 320, 0, 0 + (i << 1), 320, 2, true);
    }

   }
  }

  public static byte[] readResource(String path) {
   InputStream in = null;
   try {
    in = path.getClass().getResourceAsStream(path);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads byte by byte until read returns -1; a missing resource gives a null stream, so the
    // read fails and the catch returns null.
    for (int b = in.read(); b >= 0; b = in.read()) {
     out.write(b);
    }
    return out.toByteArray();
   } catch (Exception e) {
    System.out.println(new StringBuffer().append("Wrong in Tools.java :: readDataFromJar(), st wrong with the file : ").append(path).toString());
    return null;
   } finally {
    close(in);
   }

  }

  public static Image loadImage(String path) {
    Image image = null;
    try {
      // Returns null after printing the cause if createImage throws.
      image = Image.createImage(path);
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Wrong in Tools.java :: loadImage(), ").append(e).append(" with the file : ").append(path).toString());
    }
    return image;
  }

  // integer approximation of the Euclidean distance, computed as sqrt(100 * d^2) / 10
  public static int distance(int x1, int y1, int x2, int y2) {
   int dx = Math.abs(x2 - x1);
   int dy = Math.abs(y2 - y1);
   if (dx == 0 && dy == 0) {
    return 0;
   } else if (dx == 0) {
    return dy;
   } else if (dy == 0) {
    return dx;
   } else {
    // Scaled by 100 so the root carries one decimal digit: dx 3 and dy 4 give 2500.
    int target = (power(dx, 2) + power(dy, 2)) * 100;

    int high;
    // Triples high until its square reaches the target, 81 for 2500, so the root lies between high
    // / 3 and high.
    for (high = 1; high * high < target; high *= 3) {
     ;
    }

    int low = high / 3;

    // Keeps low squared at or below the target and high squared above it, ending with low as the
    // integer root, 50 for 2500.
    while (high - low > 1) {
     int mid;
     if ((mid = (high + low) / 2) * mid > target) {
      high = mid;
     } else {
      low = mid;
     }
    }

    // Here high - 1 equals low, so 50 becomes 5.
    return (high - 1) / 10;
   }
  }

  public static void drawGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int steps, int height, boolean direction) {
   int startRed = startColor >> 16;
   int startGreen = startColor >> 8 & 255;
   int startBlue = startColor & 255;
   int endRed = endColor >> 16;
   int endGreen = endColor >> 8 & 255;
   int endBlue = endColor & 255;
   // the direction argument is ignored; the gradient is always drawn column by column
   boolean horizontal = true;

   for (int step = 0; step < steps; ++step) {
    if (horizontal) {
     // Each column steps linearly from start toward end over width: red 0 to 200 over width 100
     // gives 100 at step 50.
     g.setColor(startRed + step * (endRed - startRed) / width & 8388607, startGreen + step * (endGreen - startGreen) / width & 8388607, startBlue + step * (endBlue - startBlue) / width & 8388607);
     g.setClip(x + step - 1, y, 3, height + 1);
     g.drawLine(x + step, y + 1, x + step, y + 1 + height);
    } else {
     g.setColor(startRed + step * (endRed - startRed) / height & 8388607, startGreen + step * (endGreen - startGreen) / height & 8388607, startBlue + step * (endBlue - startBlue) / height & 8388607);
     g.setClip(x, y + step - 1, width + 1, 3);
     g.drawLine(x + 1, y + step, x + 1 + width, y + step);
    }
   }

  }

  public static void drawTiledImage(Graphics g, Image image, int x, int y, int current, int total, int w, int h) {
    if (image == null) return;
    int clipHeight = 0, column = 0;
    int rows = image.getHeight() / 20;
    int imageWidth = image.getWidth();
    int top = y;
    // Height shown in each 20-pixel row, in proportion current / total: 3 of 4 shows 15 pixels;
    // total must not be zero.
    clipHeight = current * 20 / total;

    for (column = 0; column < 1; column++) {
      for (int row = 0; row < rows; row++) {
        g.setClip(x + column * 20, top + row * 20, imageWidth, clipHeight);
        // Anchor 20 is TOP | LEFT; the whole image is drawn each time and only the clipped band of
        // one row shows.
        g.drawImage(image, x, y, 20);
      }
    }
  }

  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
   // Strict comparisons, so rectangles that only share an edge do not intersect: x 0 width 10
   // against x 10 gives false.
   return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
  }

  private static int power(int base, int exponent) {
   if (base == 2) {
    return 1 << exponent;
   } else {
    int result = base;
    if (exponent == 0) {
     return 1;
    } else {
     // Starts from base and multiplies exponent - 1 more times: power(10, 3) gives 1000.
     for (int i = 0; i < exponent - 1; ++i) {
      result *= base;
     }

     return result;
    }
   }
  }

  public static String[][] readStringTable(String path) {
   String[][] table = null;
   char[] separators = {',', '\t'};

   DataInputStream in = null;
   try {
    in = new DataInputStream("v".getClass().getResourceAsStream(path));
    // skip the UTF-16 byte order mark
    in.skip(2L);
    int count = Integer.parseInt(readFields(in, separators)[0]);
    table = new String[count][];

    for (int row = 0; row < count; ++row) {
     table[row] = readFields(in, separators);
    }

    return table;
   } catch (Exception e) {
    e.printStackTrace();
    // Null if the failure came before the header was read, otherwise the array with unread rows
    // left null.
    return table;
   } finally {
    close(in);
   }
  }

  public static String[] readFields(DataInputStream in, char[] separators) throws IOException {
   Vector fields = new Vector();
   StringBuffer field = new StringBuffer();

   char c;
   // The loop ends only at a carriage return; the end of the stream throws EOFException out of
   // readShort instead.
   nextChar:
   while ((c = (char) readShort(in)) != '\r') {
    if (separators != null) {
     for (int i = 0; i < separators.length; ++i) {
      // Each comma or tab closes the current field, so empty fields are kept: a,,b gives a, an
      // empty string, then b.
      if (c == separators[i]) {
       fields.addElement(field.toString());
       field.delete(0, field.length());
       continue nextChar;
      }
     }
    }

    field.append(c);
   }

   fields.addElement(field.toString());
   if (c == '\r') {
    // Skips the line feed code unit after the carriage return, so the next call starts on the next
    // line.
    in.skip(2L);
   }

   String[] result = new String[fields.size()];

   for (int i = 0; i < result.length; ++i) {
    result[i] = (String) fields.elementAt(i);
   }

   return result;
  }

  public static short[] readShortTable(String path) {
   short[] values = null;
   char[] separators = {',', '\t'};

   DataInputStream in = null;
   try {
    in = new DataInputStream("v".getClass().getResourceAsStream(path));
    in.skip(2L);
    short[] header = readShortFields(in, separators);
    short rows = header[0];
    short columns = header[1];
    // The header holds row and column counts; values are then read as one flat run of rows *
    // columns numbers.
    values = new short[rows * columns];
    StringBuffer field = new StringBuffer();

    for (int i = 0; i < rows * columns; ++i) {
     char c;
     while ((c = (char) readShort(in)) != 13 && c != 44 && c != 9 && c != 10) {
      field.append(c);
     }

     // A value that ended on a carriage return leaves the line feed unread, so the next read finds
     // an empty field and reads once more: 1,2 CR LF 3 gives 1, 2, 3.
     if (field.length() == 0) {
      while ((c = (char) readShort(in)) != 13 && c != 44 && c != 9 && c != 10) {
       field.append(c);
      }
     }

     values[i] = Short.parseShort(field.toString());
     field = new StringBuffer();
    }

    return values;
   } catch (Exception e) {
    e.printStackTrace();
    return values;
   } finally {
    close(in);
   }
  }

  public static short[][] readShortGrid(String path) {
   short[][] grid = null;
   // The colon is also a separator here, and each row keeps its own length.
   char[] separators = {',', '\t', ':'};

   DataInputStream in = null;
   try {
    in = new DataInputStream("v".getClass().getResourceAsStream(path));
    in.skip(2L);
    int count = Integer.parseInt(readFields(in, separators)[0]);
    grid = new short[count][];

    for (int row = 0; row < count; ++row) {
     grid[row] = readShortFields(in, separators);
    }

    return grid;
   } catch (Exception e) {
    e.printStackTrace();
    return grid;
   } finally {
    close(in);
   }
  }

  private static short[] readShortFields(DataInputStream in, char[] separators) throws IOException {
   ObjectList fields = new ObjectList();
   StringBuffer field = new StringBuffer();

   char c;
   nextChar:
   while ((c = (char) readShort(in)) != '\r') {
    if (separators != null) {
     for (int i = 0; i < separators.length; ++i) {
      if (c == separators[i]) {
       fields.add(field.toString());
       field.delete(0, field.length());
       continue nextChar;
      }
     }
    }

    field.append(c);
   }

   fields.add(field.toString());
   if (c == '\r') {
    in.skip(2L);
   }

   short[] result = new short[fields.size()];

   for (int i = 0; i < result.length; ++i) {
    // An empty or non-numeric field throws NumberFormatException to the caller.
    result[i] = Short.parseShort((String) fields.get(i));
   }

   return result;
  }

  public static String[] readStringGrid(String path) {
   String[] cells = null;
   char[] separators = {',', '\t'};

   DataInputStream in = null;
   try {
    in = new DataInputStream("v".getClass().getResourceAsStream(path));
    in.skip(2L);
    String[] header = readFields(in, separators);
    int rows = Integer.parseInt(header[0]);
    int columns = Integer.parseInt(header[1]);
    cells = new String[rows * columns];

    for (int row = 0; row < rows; ++row) {
     String[] fields = readFields(in, separators);

     for (int column = 0; column < columns; ++column) {
      // Row-major: with 3 columns, row 2 column 1 lands at index 7; extra fields in a row are
      // dropped.
      cells[row * columns + column] = fields[column];
     }
    }

    return cells;
   } catch (Exception e) {
    e.printStackTrace();
    return cells;
   } finally {
    close(in);
   }
  }

  public static int randomRange(int min, int max) {
   // The unsigned shift makes the value non-negative, and modulo the range size gives min through
   // max inclusive: 5 and 7 give 5, 6 or 7.
   return (random.nextInt() >>> 1) % (max - min + 1) + min;
  }

  static void close(InputStream in) {
   try {
    // Any exception, including one from a null stream, is swallowed.
    in.close();
   } catch (Exception e) {
   }
  }

  // reads one little-endian UTF-16 code unit
  private static short readShort(DataInputStream in) throws IOException {
   int low = in.read();
   int high = in.read();
   // Either byte at end of stream ends the read with EOFException.
   if (low != -1 && high != -1) {
    return (short) (low & 255 | high << 8);
   } else {
    throw new EOFException();
   }
  }

  public static byte[] toDigits(int value) {
   byte[] digits = new byte[Integer.toString(value).length()];

   for (int place = digits.length; place > 0; --place) {
    int divisor = power(10, place - 1);
    // Peels digits from the highest place down: 407 gives 4, 0, then 7.
    digits[digits.length - place] = (byte) (value / divisor);
    value %= divisor;
   }

   return digits;
  }

  public static void drawText(Graphics g, String text, int x, int y, int anchor) {
   g.setClip(0, 0, 320, 240);
   // Drawn two pixels below y, with the clip reset to the full screen first.
   g.drawString(text, x, y + 2, anchor);
  }

  public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
   g.setClip(x, y, width, height);
   // Shifting the image by the source offset lands that region at x, y, and the clip hides the
   // rest: source x 16 with width 16 shows image columns 16 to 31.
   g.drawImage(image, x - srcX, y - srcY, 20);
  }

  public static void drawImageRect(Graphics g, Image image, int x, int y, short[] rect) {
   drawImageRegion(g, image, x, y, rect[0], rect[1], rect[2], rect[3]);
  }

  public static void drawImage(Graphics g, Image image, int x, int y) {
   drawImageRegion(g, image, x, y, 0, 0, image.getWidth(), image.getHeight());
  }

  static {
   // Seeded from the clock when the class loads, so randomRange gives different values from run to
   // run.
   random = new Random(System.currentTimeMillis());
  }
}
