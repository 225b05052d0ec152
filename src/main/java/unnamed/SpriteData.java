/*
 * Holds a named sprite's index table and raw pixel bytes.
 */
package unnamed;

public final class SpriteData {
  public String name;
  public short[] indices;
  public byte[] pixelData;
}
