package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile layers of a map. A .j11 file is text like the other data files (UTF-16LE, BOM, CR LF):
 * line 1 the layer count, then per layer a line "columns,rows,image" ("-" = not drawn) and
 * rows lines of columns tile numbers. Tile n > 0 is the 16x16 cell n-1 of the layer's image.
 */
public final class TileMap
{
	// tile images by path; Sprite looks here when its own image is missing
	public static Hashtable fallbackImages = new Hashtable();
	private int viewWidth;
	private int viewHeight;
	private int tileWidth;
	private int tileHeight;
	private short[][][] layers;
	private Image[] images;

	public TileMap(int viewW, int viewH, int tileW, int tileH)
	{
		viewWidth = viewW;
		viewHeight = viewH;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	// layer k of the file is stored as layer layerOrder[k]; a missing file or image throws
	public final void load(String path, int[] layerOrder)
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream(path);
			if(stream == null)
				throw new RuntimeException("no map " + path);
			DataInputStream in = new DataInputStream(stream);
			in.skip(2L);
			int count = Integer.parseInt(Tools.readFields(in, null)[0]);
			layers = new short[count][][];
			images = new Image[count];
			for(int k = 0; k < count; k++)
			{
				String[] header = Tools.readFields(in, new char[] { ',' });
				int layer = layerOrder[k];
				layers[layer] = new short[Integer.parseInt(header[1])][];
				for(int row = 0; row < layers[layer].length; row++)
				{
					String[] fields = Tools.readFields(in, new char[] { ',' });
					layers[layer][row] = new short[Integer.parseInt(header[0])];
					for(int col = 0; col < layers[layer][row].length; col++)
						layers[layer][row][col] = Short.parseShort(fields[col]);
				}
				if(!header[2].equals("-"))
				{
					if(!fallbackImages.containsKey(header[2]))
						fallbackImages.put(header[2], Image.createImage(header[2]));
					images[layer] = (Image)fallbackImages.get(header[2]);
				}
			}
			in.close();
		}
		catch(java.io.IOException e)
		{
			throw new RuntimeException(path + ": " + e);
		}
	}

	public final int getRowCount(int layer)
	{
		return layers[layer].length;
	}

	public final int getColCount(int layer)
	{
		return layers[layer][0].length;
	}

	public final int getTile(int layer, int row, int col)
	{
		return layers[layer][row][col];
	}

	// the layers under the units
	public final void draw(Graphics g, int camX, int camY)
	{
		for(int layer = 0; layer < 3; layer++)
			drawLayer(g, layer, 0, 0, camX, camY, viewWidth, viewHeight);
	}

	// draws the part of a layer seen from (camX, camY) into the w x h screen box at (x, y)
	public final void drawLayer(Graphics g, int layer, int x, int y, int camX, int camY, int w, int h)
	{
		Image image = images[layer];
		if(image == null)
			return;
		int cells = image.getWidth() / tileWidth;
		g.setClip(x, y, w, h);
		int lastRow = Math.min((camY + h - 1) / tileHeight, getRowCount(layer) - 1);
		int lastCol = Math.min((camX + w - 1) / tileWidth, getColCount(layer) - 1);
		for(int row = camY / tileHeight; row <= lastRow; row++)
			for(int col = camX / tileWidth; col <= lastCol; col++)
			{
				int tile = layers[layer][row][col] - 1;
				if(tile >= 0)
					g.drawRegion(image, tile % cells * tileWidth, tile / cells * tileHeight, tileWidth, tileHeight, 0,
							x + col * tileWidth - camX, y + row * tileHeight - camY, Graphics.TOP | Graphics.LEFT);
			}
	}

	public final void dispose()
	{
		layers = null;
		images = null;
		fallbackImages.clear();
	}
}
