/*
 * Holds a PNG resource's raw bytes so its palette can be rewritten in place before the image is
 * decoded. The constructor reads the resource and moves offset to the PLTE chunk. convertToGray
 * rewrites each palette entry and recomputes that chunk's CRC through updateCrc, and createImage
 * decodes the modified bytes. convertToGray must come before createImage for the change to show.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImage {

    public static final int[] game_pal = {4400409, 9524541, 14596445, 16643782};
    private byte[] data;
    private static int[] crc_table;
    private int offset;

    public PngImage(String resource, byte colorSheme) {
		this.data = readResource(resource);
		this.offset = 0;

		// locate the PLTE chunk
		while (this.offset + 7 < this.data.length) {
			// offset stops at the chunk's length field, four bytes before the chunk type.
			if (this.data[this.offset + 4] == 80
					&& this.data[this.offset + 5] == 76
					&& this.data[this.offset + 6] == 84
					&& this.data[this.offset + 7] == 69) {
				break;
			}
			++this.offset;
		}
	}

    /**
     * Resolves the path through String's class, so it should be absolute; any failure throws
     * IllegalArgumentException naming the path and the cause.
     */
    private static byte[] readResource(String path) {
		InputStream input = null;
		try {
			input = path.getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			while ((read = input.read()) >= 0) {
				out.write(read);
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalArgumentException(path + " " + e);
		} finally {
			Tools.close(input);
		}
	}

    /**
     * Decodes the current bytes, including any palette change.
     */
    public final Image createImage() {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Big-endian: bytes 00 00 00 0C give 12. Returns -1 when fewer than four bytes remain.
     */
    private static int readInt(byte[] src, int offset) {
        if (src.length - offset < 4) {
            return -1;
        }
        return ((src[offset ] & 255) << 24)
                | ((src[offset + 1 ] & 255) << 16)
                | ((src[offset + 2] & 255) << 8)
                | (src[ offset + 3 ] & 255);
    }

    /**
     * offset points at a chunk's length field. The CRC covers the four type bytes plus the data,
     * so a 12-byte palette gives 16 bytes; the result is written big-endian right after the data.
     * The table uses the standard CRC-32 polynomial and is built once, on first use.
     */
    private static void updateCrc(byte[] src, int offset) {
        int o = offset + readInt(src, offset);
        int length = (o + 8) - offset - 4;
        offset += 4;
        int crc = -1;

        if (crc_table == null) {
            crc_table = new int[256];

            for (int n = 0; n < 256; n++) {
                int c = n;
                int k = 8;

                while (--k >= 0) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crc_table[n] = c;
            }
        }

        for (int i = offset; i < offset + length; i++) {
            crc = crc_table[(crc ^ src[i]) & 0xFF] ^ (crc >>> 8);
        }
        crc = ~crc;
        int idx = (o + 8);
        if (idx + 4 <= src.length) {
            src[idx] = (byte) (crc >>> 24);
            src[idx + 1] = (byte) (crc >> 16);
            src[idx + 2] = (byte) (crc >> 8);
            src[idx + 3] = (byte) (crc);
        }
    }

    /**
     * Type 1 averages the brightest and darkest channel, and type 2 takes a 30/59/11 weighted sum;
     * r=200, g=100, b=50 gives 125 and 124. Any other type turns every entry black. The entry
     * count is the chunk length divided by three.
     */
    public final void convertToGray(int type) {
        int paletteStart = offset;
        int n = readInt(data, paletteStart) / 3;
        paletteStart += 8;
        int r;
        int g;
        int b;
        int v;

        for (int i = 0; i < n; i++) {
            r = (data[paletteStart + i * 3] & 255);
            g = (data[paletteStart + i * 3 + 1] & 255);
            b = (data[paletteStart + i * 3 + 2] & 255);
            v = 0;

            switch (type) {
                case 1:
                    v = (maxOf(r, g, b) + minOf(r, g, b)) / 2;
                    break;
                case 2:
                    v = (r * 30 + g * 59 + b * 11) / 100;
                    break;
                default:
                    break;
            }
            data[paletteStart + i * 3] = (byte) v;
            data[paletteStart + i * 3 + 1] = (byte) v;
            data[paletteStart + i * 3 + 2] = (byte) v;
        }
        // Update CRC
        updateCrc(data, offset);
    }

    private static int maxOf(int a, int b, int c) {
        int v = a > b ? a : b;
        if (v < c) v = c;
        return v;
    }

    private static int minOf(int a, int b, int c) {
        int v = a > b ? b : a;
        if (v > c) v = c;
        return v;
    }
}
