/*
 * Loads a binary animation script from a resource, builds tables of coordinates, part groups and
 * frames, loads the images it names into a shared cache, and draws one sub of a frame as a set of
 * clipped image regions. readScript must run before loadImages, because it fills the static
 * imagePaths list that loadImages turns into the images array. Every query first turns a frame
 * code into an array index through searchFrame and resolveFrame. It then reads sub, part and
 * coordinate data through getSubProperty, getPartProperty and getOffset, which return -1 for
 * entries they do not know. Image paths and the image cache are static, so all instances share
 * them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private static final byte RESOURCE_NAME_LENGTH_OFFSET = 6;
	private static final byte RESOURCE_OFFSET = 9;
	private static final byte SUB_PROPERTY_X = 3;
	private static final byte SUB_PROPERTY_Y = 4;
	private static final byte SUB_PROPERTY_PART_GROUP = 5;
	private static final byte PROPERTY_SUB_COUNT = 4;
	private static final byte OFFSET_REFS_COUNT = 2;
	/**
	 * Flat list of (x, y) pairs read from the script: coordinate index i lives at coords[2i] and
	 * coords[2i+1], so a stored index is shifted left by one before lookup. Parts, subs, points
	 * and offsets store indices into this list rather than raw values.
	 */
	private short[] coords;
	/**
	 * Two coordinate indices: the first gives the anchor x and y that getOffset cases 1 and 2
	 * return, the second is read by cases 3 and 4.
	 */
	private short[] offsets;
	/**
	 * One row per part group, five shorts per part: flip bits, image index, then coordinate
	 * indices for source x/y, width/height and placement x/y inside the group. A group of 3 parts
	 * has a row of length 15.
	 */
	private short[][] parts;
	/**
	 * For each frame, slot 0 holds one header {flip bits, frame code, referenced frame code or
	 * -1}. Slots 1 and 2 are filled only when the reference is -1: slot 1 has one row per sub
	 * {flip bits, extra byte, position coordinate index, part group index}, and slot 2 has each
	 * sub's points as triples.
	 */
	private short[][][][] frames;
	/**
	 * Width and height of part group g at [2g] and [2g+1], computed at load time as the furthest
	 * right and bottom edge among its parts.
	 */
	private short[] extents;
	private static final byte RESOURCE_STRING = 0;
	private static final byte RESOURCE_COLOR = 1;
	private static final byte PART_PROPERTIES_COUNT = 5;
	private static final byte PART_PROPERTY_XREF = 2;
	private static final byte PART_PROPERTY_YREF = 3;
	private static final byte PART_PROPERTY_OFFSET_X = 4;
	private static final byte FRAME_PROPERTY_FLIP_BITS = 1;
	private static final byte FRAME_PROPERTY_CODE = 2;
	private static final byte SUB_PROPERTY_INDEX_TO_ANCHOR = 1;
	private static final short POINT_TYPE_X_OFFSET = 2;
	private static final short POINT_TYPE_Y_OFFSET = 3;
	private static final short POINT_TYPE_X_REF = 4;
	private static final short POINT_TYPE_Y_REF = 5;
	private static final byte TRANS_FLIPX_FLIPY = 3;
	private static final byte TRANS_MIRROR = 2;
	private static final byte TRANS_FLIPY = 1;
	private static final byte TRANS_NONE = 0;
	private String resourcePath;
	/**
	 * Static, so the most recent readScript replaces it for every instance and release clears it
	 * for all of them; index i matches the image index stored in parts.
	 */
	private static String[] imagePaths;
	/**
	 * Same order as imagePaths, so a part's image index selects its image directly.
	 */
	private Image[] images;
	/**
	 * Clip rectangle of the current draw call; draw sets it and then reads it back when testing
	 * and clipping each part.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	/**
	 * Shared by all instances and keyed by image path, so a second sprite naming the same path
	 * reuses the loaded image.
	 */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * Colour argument 0 means no suffix is added to the image paths.
	 */
	public Sprite(String resourcePath) {
		this.readScript(resourcePath, 0);
		this.loadImages();
	}

	/**
	 * Returns without touching the cache while imagePaths is null; otherwise ends with the whole
	 * cache empty, including images loaded for other sprites.
	 */
	public static void clearCache() {
		if (imagePaths == null) {
			return;
		}
		for (int i = 0; i < imagePaths.length; ++i) {
			Sprite.imageCache.remove(imagePaths[i]);
		}
		Sprite.imageCache.clear();
	}

	/**
	 * Removes from the cache only the images named in the shared path list, then nulls that list
	 * and this instance's tables; draw and the query methods need those tables, so they cannot be
	 * used on this instance afterwards.
	 */
	public final void release() {
		if (imagePaths != null) {
			for (int i = 0; i < Sprite.imagePaths.length; ++i) {
				Sprite.imageCache.remove(Sprite.imagePaths[i]);
			}
		}
		Sprite.imagePaths = null;
		this.extents = null;
		this.offsets = null;
		this.coords = null;
		this.parts = null;
		this.frames = null;
		this.images = null;
	}

	public final String getResourcePath() {
		return this.resourcePath;
	}

	/**
	 * Parses the script in one forward pass with a fixed section order: skipped header, image
	 * names, coordinates, two offsets, part groups, frames. Shorts come from readShort in
	 * little-endian order. A missing or unreadable script is printed and thrown on as
	 * IllegalArgumentException, so no sprite is built from partial tables.
	 */
	private void readScript(String resourcePath, int colorType) {
		this.resourcePath = resourcePath;
		String colorStr = "";
		// A non-zero colorType is appended after the .png extension as a decimal number, so 2
		// turns a.png into a.png2.
		if (colorType != RESOURCE_STRING) {
			colorStr = String.valueOf((int) colorType);
		}
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
			// The first nine bytes are not used.
			dis.skip(RESOURCE_OFFSET);
			final char[] charArray = resourcePath.toCharArray();
			int lastSlash = RESOURCE_STRING;
			// Finds the last '/' so that image names resolve in the script's own directory; for
			// /a/b.bin the prefix becomes /a/.
			for (int charIndex = charArray.length - RESOURCE_COLOR; charIndex >= RESOURCE_STRING; --charIndex) {
				if (charArray[charIndex] == '/') {
					lastSlash = charIndex;
					break;
				}
			}
			final String substring = resourcePath.substring(RESOURCE_STRING, lastSlash + RESOURCE_COLOR);
			// Each image entry is a length byte, six skipped bytes, then that many characters
			// stored as 16-bit values.
			final short imageCount = (short) dis.readUnsignedByte();
			Sprite.imagePaths = new String[imageCount];
			for (int i = RESOURCE_STRING; i < imageCount; ++i) {
				String s = "";
				final short nameLength = (short) dis.readUnsignedByte();
				dis.skip(RESOURCE_NAME_LENGTH_OFFSET);
				for (int j = RESOURCE_STRING; j < nameLength; ++j) {
					s = new StringBuffer().append(s).append((char) readShort(dis)).toString();
				}
				String imageName = s;
				// These three names are swapped for other names before the path is built, so they
				// share those images' files and cache entries.
				if (s.equals("sk_14_6")) {
					imageName = "sk_14_1";
				} else if (imageName.equals("sk_14_7")) {
					imageName = "sk_14_2";
				} else if (imageName.equals("sk_03_4")) {
					imageName = "sk_03_2";
				}
				final String pngPath = new StringBuffer().append(substring).append(imageName).append(".png").toString();
				Sprite.imagePaths[i] = new StringBuffer().append(pngPath).append(colorStr).toString();
			}
			// The stored count is in coordinate pairs, so 10 pairs allocate 20 shorts.
			this.coords = new short[readShort(dis) << PAIR_SHIFT];
			for (int k = RESOURCE_STRING; k < this.coords.length; ++k) {
				this.coords[k] = readShort(dis);
			}
			this.offsets = new short[OFFSET_REFS_COUNT];
			for (int l = RESOURCE_STRING; l < this.offsets.length; ++l) {
				this.offsets[l] = readShort(dis);
			}
			// Each part group starts with a one-byte part count, followed by five values per part:
			// two bytes, then three shorts.
			this.parts = new short[readShort(dis)][];
			for (int groupNo = RESOURCE_STRING; groupNo < this.parts.length; ++groupNo) {
				final short[][] parts = this.parts;
				final short groupParts = (short) dis.readUnsignedByte();
				parts[groupNo] = new short[groupParts * PART_PROPERTIES_COUNT];
				for (int partNo = RESOURCE_STRING; partNo < this.parts[groupNo].length / PART_PROPERTIES_COUNT; ++partNo) {
					this.parts[groupNo][partNo * PART_PROPERTIES_COUNT] = (short) dis.readUnsignedByte();
					this.parts[groupNo][partNo * PART_PROPERTIES_COUNT + RESOURCE_COLOR] = (short) dis.readUnsignedByte();
					this.parts[groupNo][partNo * PART_PROPERTIES_COUNT + PART_PROPERTY_XREF] = readShort(dis);
					this.parts[groupNo][partNo * PART_PROPERTIES_COUNT + PART_PROPERTY_YREF] = readShort(dis);
					this.parts[groupNo][partNo * PART_PROPERTIES_COUNT + PART_PROPERTY_OFFSET_X] = readShort(dis);
				}
			}
			// Extents are computed here rather than read. Parts at (4,2) with size 10x6 and at
			// (0,0) with size 8x12 give width 14 and height 12. Empty groups, and groups lying
			// wholly at negative coordinates, get 0.
			this.extents = new short[this.parts.length << PAIR_SHIFT];
			for (int groupNo = RESOURCE_STRING; groupNo < this.parts.length; ++groupNo) {
				short curw = 0;
				short curh = 0;
				for (int partNo = RESOURCE_STRING; partNo < this.getPartCount(groupNo); ++partNo) {
					final short x = this.getPartProperty(groupNo, partNo, (byte) 7);
					final short y = this.getPartProperty(groupNo, partNo, (byte) 8);
					final short w = this.getPartProperty(groupNo, partNo, (byte) 5);
					final short h = this.getPartProperty(groupNo, partNo, (byte) 6);
					if (x + w > curw) {
						curw = (short) (x + w);
					}
					if (y + h > curh) {
						curh = (short) (y + h);
					}
				}
				this.extents[groupNo << PAIR_SHIFT] = curw;
				this.extents[(groupNo << PAIR_SHIFT) + RESOURCE_COLOR] = curh;
			}
			// Each frame header is one byte and two shorts, then a sub count. The count is always
			// read but used only when the third value is -1; frames that reference another frame
			// get no sub or point data, and their slots 1 and 2 stay null.
			this.frames = new short[readShort(dis)][3][][];
			for (int frameNo = RESOURCE_STRING; frameNo < this.frames.length; ++frameNo) {
				this.frames[frameNo][RESOURCE_STRING] = new short[RESOURCE_COLOR][3];
				final short[] array = this.frames[frameNo][RESOURCE_STRING][RESOURCE_STRING];
				final short n10 = RESOURCE_STRING;
				array[n10] = (short) dis.readUnsignedByte();
				this.frames[frameNo][RESOURCE_STRING][RESOURCE_STRING][RESOURCE_COLOR] = readShort(dis);
				this.frames[frameNo][RESOURCE_STRING][RESOURCE_STRING][PART_PROPERTY_XREF] = readShort(dis);
				final boolean ownSubs = this.frames[frameNo][RESOURCE_STRING][RESOURCE_STRING][PART_PROPERTY_XREF] == -RESOURCE_COLOR;
				final short subCount = readShort(dis);
				if (!ownSubs) {
					continue;
				}
				this.frames[frameNo][RESOURCE_COLOR] = new short[subCount][PART_PROPERTY_OFFSET_X];
				this.frames[frameNo][PART_PROPERTY_XREF] = new short[subCount][];
	
				for (int subNo = RESOURCE_STRING; subNo < this.frames[frameNo][RESOURCE_COLOR].length; ++subNo) {
					// Sub fields arrive in stream order: flip byte, extra byte, point count byte,
					// position coordinate index, part group index. Each point then follows as one
					// byte and two coordinate indices.
					this.frames[frameNo][RESOURCE_COLOR][subNo][RESOURCE_STRING] = (short) dis.readUnsignedByte();
					this.frames[frameNo][RESOURCE_COLOR][subNo][RESOURCE_COLOR] = (short) dis.readUnsignedByte();
					this.frames[frameNo][PART_PROPERTY_XREF][subNo] = new short[(short) dis
							.readUnsignedByte()
							* 3];
					this.frames[frameNo][RESOURCE_COLOR][subNo][PART_PROPERTY_XREF] = readShort(dis);
					this.frames[frameNo][RESOURCE_COLOR][subNo][PART_PROPERTY_YREF] = readShort(dis);
					for (int pointNo = RESOURCE_STRING; pointNo < this.frames[frameNo][PART_PROPERTY_XREF][subNo].length / 3; ++pointNo) {
						this.frames[frameNo][PART_PROPERTY_XREF][subNo][pointNo * 3] = (short) dis.readUnsignedByte();
						this.frames[frameNo][PART_PROPERTY_XREF][subNo][pointNo * 3 + RESOURCE_COLOR] = readShort(dis);
						this.frames[frameNo][PART_PROPERTY_XREF][subNo][pointNo * 3 + PART_PROPERTY_XREF] = readShort(dis);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("MySprite::readScript:: ").append(resourcePath)
					.append(" fuck, call QZ, too").toString());
			throw new IllegalArgumentException(resourcePath);
		} finally {
			Tools.close(dis);
		}
	}

	/**
	 * Counts the subs of the frame the code finally resolves to, or returns -1 when the code is
	 * unknown.
	 */
	public final short getSubCount(int frameIndex) {
		final int resolvedFrame;
		if ((resolvedFrame = this.resolveFrame(frameIndex)) == -RESOURCE_COLOR) {
			return -RESOURCE_COLOR;
		}
		return this.getFrameProperty(resolvedFrame, PROPERTY_SUB_COUNT);
	}

	/**
	 * type selects the point within the sub. pointType 1 returns the point's byte, 2 and 3 its
	 * first coordinate relative to the anchor (coordinate (30,40) with anchor (10,50) gives 20 and
	 * -10), 4 and 5 its second coordinate unchanged. Other values, an unknown frame or a sub
	 * without a part group give -1.
	 */
	public final short getPointValue(int frameIndex, int subIndex, int type, byte pointType) {
		final int resolvedFrame;
		if ((resolvedFrame = this.resolveFrame(frameIndex)) == -RESOURCE_COLOR
				|| this.getSubProperty(resolvedFrame, subIndex, SUB_PROPERTY_PART_GROUP) == -RESOURCE_COLOR) {
			return -RESOURCE_COLOR;
		}
		switch (pointType) {
			case POINT_TYPE_X_OFFSET: {
				return (short) (this.coords[this.frames[resolvedFrame][PART_PROPERTY_XREF][subIndex][type * 3 + RESOURCE_COLOR] << PAIR_SHIFT]
						- this.getOffset(SUB_PROPERTY_INDEX_TO_ANCHOR));
			}
			case POINT_TYPE_Y_OFFSET: {
				return (short) (this.coords[(this.frames[resolvedFrame][PART_PROPERTY_XREF][subIndex][type * 3 + RESOURCE_COLOR] << PAIR_SHIFT)
						+ RESOURCE_COLOR]
						- this.getOffset((byte) OFFSET_REFS_COUNT));
			}
			case POINT_TYPE_X_REF: {
				return this.coords[this.frames[resolvedFrame][PART_PROPERTY_XREF][subIndex][type * 3 + PART_PROPERTY_XREF] << PAIR_SHIFT];
			}
			case POINT_TYPE_Y_REF: {
				return this.coords[(this.frames[resolvedFrame][PART_PROPERTY_XREF][subIndex][type * 3 + PART_PROPERTY_XREF] << PAIR_SHIFT)
						+ RESOURCE_COLOR];
			}
			case 1: {
				return this.frames[resolvedFrame][PART_PROPERTY_XREF][subIndex][type * 3];
			}
			default: {
				return -RESOURCE_COLOR;
			}
		}
	}

	/**
	 * Each point takes three shorts, so a point array of length 12 holds 4 points.
	 */
	public final short getPointCount(int frameIndex, int subIndex) {
		final int round;
		if ((round = this.resolveFrame(frameIndex)) == -RESOURCE_COLOR
				|| this.getSubProperty(round, subIndex, SUB_PROPERTY_PART_GROUP) == -RESOURCE_COLOR) {
			return -RESOURCE_COLOR;
		}
		return (short) (this.frames[round][PART_PROPERTY_XREF][subIndex].length / 3);
	}

	/**
	 * Types 1 and 2 give the sub's position relative to the anchor, 3 and 4 the width and height
	 * of its part group from extents, and 5 the sub's second byte. An out-of-range sub makes
	 * subProperty -1, which types 3 and 4 turn into -1.
	 */
	public final short getFrameValue(int frameIndex, int subIndex, byte propertyType) {
		final int round;
		if ((round = this.resolveFrame(frameIndex)) == -RESOURCE_COLOR) {
			return -RESOURCE_COLOR;
		}
		final short subProperty = this.getSubProperty(round, subIndex, SUB_PROPERTY_PART_GROUP);
		switch (propertyType) {
			case RESOURCE_COLOR: {
				return (short) (this.getSubProperty(round, subIndex, SUB_PROPERTY_X) - this.getOffset(SUB_PROPERTY_INDEX_TO_ANCHOR));
			}
			case PART_PROPERTY_XREF: {
				return (short) (this.getSubProperty(round, subIndex, SUB_PROPERTY_Y) - this
						.getOffset((byte) OFFSET_REFS_COUNT));
			}
			case PART_PROPERTY_YREF: {
				if (subProperty != -RESOURCE_COLOR) {
					return this.extents[subProperty << PAIR_SHIFT];
				}
				break;
			}
			case 4: {
				if (subProperty != -RESOURCE_COLOR) {
					return this.extents[(subProperty << PAIR_SHIFT) + RESOURCE_COLOR];
				}
				break;
			}
			case 5: {
				return this.getSubProperty(round, subIndex, (byte) 2);
			}
		}
		return -RESOURCE_COLOR;
	}

	/**
	 * Draws every part of one sub of frame code n with the anchor at (x, y). The clip rectangle
	 * starts at the sub's origin shifted by (subPartX, subPartY) and spans the group's extent plus
	 * (w, h), so negative w or h cuts parts off. The graphics clip is left set to the last drawn
	 * part's rectangle.
	 */
	public final void draw(Graphics g, int x, int y, int n, int subIndex, int subPartX, int subPartY, int w, int h) {
		int resolvedFrame;
		if ((resolvedFrame = this.resolveFrame(n)) == -1) {
			return;
		}
		if (this.getSubProperty(resolvedFrame, subIndex, SUB_PROPERTY_PART_GROUP) == -RESOURCE_COLOR) {
			return;
		}

		// Flip bits come from the frame the code names directly, not the one it resolves to, so a
		// referencing frame can mirror another frame's drawing.
		short frameFlipBits = this.getFrameProperty(this.searchFrame(n), FRAME_PROPERTY_FLIP_BITS);
		final short subPartFlipBits = this.getSubProperty(resolvedFrame, subIndex, SUB_PROPERTY_INDEX_TO_ANCHOR);
		final short partGroup = this.getSubProperty(resolvedFrame, subIndex, SUB_PROPERTY_PART_GROUP);
		final short anchorLeft = this.getOffset(SUB_PROPERTY_INDEX_TO_ANCHOR);
		final short anchorTop = this.getOffset((byte) OFFSET_REFS_COUNT);
		final short extentWidth = this.getFrameValue(n, subIndex, (byte) 3);
		final short extentHeight = this.getFrameValue(n, subIndex, (byte) 4);
		this.clipWidth = extentWidth + w;
		this.clipHeight = extentHeight + h;
		final short partsCount = this.getPartCount(partGroup);
		for (int i = RESOURCE_STRING; i < partsCount; ++i) {
			final short subX = this.getSubProperty(resolvedFrame, subIndex, SUB_PROPERTY_X);
			final short subY = this.getSubProperty(resolvedFrame, subIndex, SUB_PROPERTY_Y);
			final short offsetX = this.getPartProperty(partGroup, i, (byte) 7);
			final short offsetY = this.getPartProperty(partGroup, i, (byte) 8);
			final short srcCoordX = this.getPartProperty(partGroup, i, SUB_PROPERTY_X);
			final short srcCoordY = this.getPartProperty(partGroup, i, SUB_PROPERTY_Y);
			final short width = this.getPartProperty(partGroup, i, (byte) 5);
			final short height = this.getPartProperty(partGroup, i, (byte) 6);
			final short partFlipBits = this.getPartProperty(partGroup, i, RESOURCE_COLOR);
			final Image image = this.images[this.getPartProperty(partGroup, i, PART_PROPERTY_XREF)];
			final int partClipX = x - (anchorLeft - subX) + subPartX;
			final int partClipY = y - (anchorTop - subY) + subPartY;
			this.clipX = partClipX;
			this.clipY = partClipY;
			int destX = 0;
			int destY = 0;
			// Bit 0 mirrors the part horizontally within the group's extent and bit 1 vertically.
			// With extent width 14, a part at x offset 4 with width 10 moves to 14 - 4 - 10 = 0.
			// Values above 3 leave destX and destY at 0.
			switch (frameFlipBits ^ subPartFlipBits) {
			case TRANS_NONE: {
				destX = x - (anchorLeft - subX) + offsetX;
				destY = y - (anchorTop - subY) + offsetY;
				break;
			}
			case TRANS_FLIPY: {
				destX = x - (anchorLeft - subX) + (extentWidth - offsetX - width);
				destY = y - (anchorTop - subY) + offsetY;
				break;
			}
			case TRANS_MIRROR: {
				destX = x - (anchorLeft - subX) + offsetX;
				destY = y - (anchorTop - subY) + (extentHeight - offsetY - height);
				break;
			}
			case TRANS_FLIPX_FLIPY: {
				destX = x - (anchorLeft - subX) + (extentWidth - offsetX - width);
				destY = y - (anchorTop - subY) + (extentHeight - offsetY - height);
				break;
			}
			}
			final int destYVal = destY;
			final int destXVal = destX;
			// The part's own flip bits are combined as well, so flips cancel in pairs: a mirrored
			// frame with a mirrored part draws unmirrored.
			final int transform = frameFlipBits ^ subPartFlipBits ^ partFlipBits;
			final int widthVal = width;
			final int heightVal = height;
			final int srcXVal = srcCoordX;
			final int srcYVal = srcCoordY;
			final Image imageToDraw = image;
			final Graphics g2 = g;
			final Sprite sprite = this;
			// Parts that miss the clip rectangle are skipped; the others are drawn with the
			// graphics clip narrowed to the overlap.
			final boolean intersects = Tools.intersects(sprite.clipX, sprite.clipY, sprite.clipWidth, sprite.clipHeight, destXVal, destYVal, widthVal, heightVal);
			if (!intersects) {
				continue;
			}
			final int maxXVal = Math.max(destXVal, sprite.clipX);
			final int maxYVal = Math.max(destYVal, sprite.clipY);
			final int destWidth = Math.min(destXVal + widthVal, sprite.clipX + sprite.clipWidth) - maxXVal;
			final int destHeight = Math.min(destYVal + heightVal, sprite.clipY + sprite.clipHeight) - maxYVal;
			g2.setClip(maxXVal, maxYVal, destWidth, destHeight);
			// The literals passed to drawRegion are MIDP game.Sprite transform values: 2 is
			// TRANS_MIRROR (horizontal flip), 1 is TRANS_MIRROR_ROT180 (vertical flip) and 3 is
			// TRANS_ROT180 (both). A combined value above 3 draws nothing.
			switch (transform) {
			case TRANS_NONE: {
				g2.drawRegion(imageToDraw, srcXVal, srcYVal, widthVal, heightVal, TRANS_NONE, destXVal, destYVal, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case TRANS_FLIPY: {
				g2.drawRegion(imageToDraw, srcXVal, srcYVal, widthVal, heightVal, TRANS_MIRROR, destXVal, destYVal, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case TRANS_MIRROR: {
				g2.drawRegion(imageToDraw, srcXVal, srcYVal, widthVal, heightVal, TRANS_FLIPY, destXVal, destYVal, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case TRANS_FLIPX_FLIPY: {
				g2.drawRegion(imageToDraw, srcXVal, srcYVal, widthVal, heightVal, TRANS_FLIPX_FLIPY, destXVal, destYVal, Graphics.TOP | Graphics.LEFT);
				break;
			}
			}
		}
	}

	/**
	 * Loads only the paths not already cached, so images another sprite loaded are reused. It then
	 * copies the cached images into images in path order, so each part's image index selects the
	 * right one. When loading fails the path itself is rewritten, so later lookups use the
	 * shortened key; an image found neither way stays null.
	 */
	private void loadImages() {
		for (int i = RESOURCE_STRING; i < Sprite.imagePaths.length; ++i) {
			if (Sprite.imageCache.containsKey(Sprite.imagePaths[i])) {
				continue;
			}
			Image newImage = null;
			try {
				newImage = Image.createImage(Sprite.imagePaths[i]);
				Sprite.imageCache.put(Sprite.imagePaths[i], newImage);
			} catch (Exception ex) {
				// drop the first four characters of the path and look the image up among the fallback images
				final String imageKey = Sprite.imagePaths[i];
				Sprite.imagePaths[i] = imageKey.substring(4, 
						imageKey.length());
				if (TileMap.fallbackImages.containsKey(Sprite.imagePaths[i])) {
					newImage = (Image) TileMap.fallbackImages.get(Sprite.imagePaths[i]);
					Sprite.imageCache.put(Sprite.imagePaths[i], newImage);
				}
			}
		}
		this.images = new Image[Sprite.imagePaths.length];
		for (int k = RESOURCE_STRING; k < Sprite.imagePaths.length; ++k) {
			for (int l = RESOURCE_STRING; l < Sprite.imageCache.size(); ++l) {
				if (Sprite.imageCache.containsKey(Sprite.imagePaths[k])) {
					this.images[k] = (Image) Sprite.imageCache.get(Sprite.imagePaths[k]);
				}
			}
		}

	}

	/**
	 * Cases 1 and 2 return the x and y of the coordinate named by offsets[0], cases 3 and 4 those
	 * of offsets[1]; any other case gives -1.
	 */
	private short getOffset(byte n) {
		switch (n) {
			case SUB_PROPERTY_INDEX_TO_ANCHOR: {
				return this.coords[this.offsets[RESOURCE_STRING] << PAIR_SHIFT];
			}
			case OFFSET_REFS_COUNT: {
				return this.coords[(this.offsets[RESOURCE_STRING] << PAIR_SHIFT) + RESOURCE_COLOR];
			}
			case 3: {
				return this.coords[this.offsets[RESOURCE_COLOR] << PAIR_SHIFT];
			}
			case 4: {
				return this.coords[(this.offsets[RESOURCE_COLOR] << PAIR_SHIFT) + RESOURCE_COLOR];
			}
			default: {
				return -RESOURCE_COLOR;
			}
		}
	}

	/**
	 * Only the sub index is bounds-checked. frameIndex must be a resolved frame, because
	 * referencing frames have no sub table. Cases 3 and 4 look up the sub's position coordinate;
	 * case 5 gives its part group index.
	 */
	private short getSubProperty(int frameIndex, int subIndex, byte propertyType) {
		if (subIndex < RESOURCE_STRING || subIndex >= this.frames[frameIndex][RESOURCE_COLOR].length) {
			return -RESOURCE_COLOR;
		}
		switch (propertyType) {
			case SUB_PROPERTY_INDEX_TO_ANCHOR: {
				return this.frames[frameIndex][RESOURCE_COLOR][subIndex][RESOURCE_STRING];
			}
			case 2: {
				return this.frames[frameIndex][RESOURCE_COLOR][subIndex][RESOURCE_COLOR];
			}
			case SUB_PROPERTY_X: {
				return this.coords[this.frames[frameIndex][RESOURCE_COLOR][subIndex][PART_PROPERTY_XREF] << PAIR_SHIFT];
			}
			case SUB_PROPERTY_Y: {
				return this.coords[(this.frames[frameIndex][RESOURCE_COLOR][subIndex][PART_PROPERTY_XREF] << PAIR_SHIFT)
						+ RESOURCE_COLOR];
			}
			case SUB_PROPERTY_PART_GROUP: {
				return this.frames[frameIndex][RESOURCE_COLOR][subIndex][PART_PROPERTY_YREF];
			}
			default: {
				return -RESOURCE_COLOR;
			}
		}
	}

	/**
	 * Case 2 is the code that searchFrame compares, and case 3 the referenced frame code or -1.
	 * Case 4 needs a frame with its own data, since slot 1 is null otherwise.
	 */
	private short getFrameProperty(int frameIndex, byte propertyType) {
		switch (propertyType) {
			case FRAME_PROPERTY_FLIP_BITS: {
				return this.frames[frameIndex][RESOURCE_STRING][RESOURCE_STRING][RESOURCE_STRING];
			}
			case FRAME_PROPERTY_CODE: {
				return this.frames[frameIndex][RESOURCE_STRING][RESOURCE_STRING][RESOURCE_COLOR];
			}
			case 3: {
				return this.frames[frameIndex][RESOURCE_STRING][RESOURCE_STRING][PART_PROPERTY_XREF];
			}
			case PROPERTY_SUB_COUNT: {
				return (short) this.frames[frameIndex][RESOURCE_COLOR].length;
			}
			default: {
				return -RESOURCE_COLOR;
			}
		}
	}

	/**
	 * subIndex here is a part group index. Cases 1 and 2 return the stored bytes (flip bits and
	 * image index, as draw uses them); cases 3 to 8 return x and then y of the coordinates for
	 * source position, size and placement within the group.
	 */
	private short getPartProperty(int subIndex, int partIndex, byte propertyType) {
		switch (propertyType) {
			case 1: {
				return this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT];
			}
			case 2: {
				return this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + RESOURCE_COLOR];
			}
			case 3: {
				return this.coords[this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + PART_PROPERTY_XREF] << PAIR_SHIFT];
			}
			case 4: {
				return this.coords[(this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + PART_PROPERTY_XREF] << PAIR_SHIFT)
						+ RESOURCE_COLOR];
			}
			case 5: {
				return this.coords[this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + PART_PROPERTY_YREF] << PAIR_SHIFT];
			}
			case 6: {
				return this.coords[(this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + PART_PROPERTY_YREF] << PAIR_SHIFT)
						+ RESOURCE_COLOR];
			}
			case 7: {
				return this.coords[this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + PART_PROPERTY_OFFSET_X] << PAIR_SHIFT];
			}
			case 8: {
				return this.coords[(this.parts[subIndex][partIndex * PART_PROPERTIES_COUNT + PART_PROPERTY_OFFSET_X] << PAIR_SHIFT)
						+ RESOURCE_COLOR];
			}
			default: {
				return -RESOURCE_COLOR;
			}
		}
	}

	/**
	 * Returns -1 for a group index outside parts, which makes loops over the parts run zero times.
	 */
	private short getPartCount(int subIndex) {
		if (subIndex >= this.parts.length || subIndex < RESOURCE_STRING) {
			return -RESOURCE_COLOR;
		}
		return (short) (this.parts[subIndex].length / PART_PROPERTIES_COUNT);
	}

	// follows frame references until a frame that holds its own data
	private int resolveFrame(int frameIndex) {
		// Each step turns a code into an index by binary search and, if that frame references
		// another, repeats with the referenced code. The data must not form a reference cycle, or
		// this never returns. An unknown code anywhere in the chain yields -1.
		while (true) {
			final int searchFrame;
			if ((searchFrame = this.searchFrame(frameIndex)) == -RESOURCE_COLOR) {
				break;
			}
			final short referencedCode;
			if ((referencedCode = this.getFrameProperty(searchFrame, (byte) 3)) == -RESOURCE_COLOR) {
				return searchFrame;
			}
			frameIndex = referencedCode;
		}
		return -RESOURCE_COLOR;
	}

	// binary search over the frame codes
	private int searchFrame(int frameCode) {
		// Requires frames sorted by ascending code. With codes 0, 5, 9, searching for 9 checks
		// middle index 1 (code 5), moves right and finds index 2. Returns an array index, not a
		// code.
		int indexFrom = RESOURCE_STRING;
		int indexTo = (short) this.frames.length - RESOURCE_COLOR;
		while (indexFrom <= indexTo) {
			final int midIndex;
			final short midCode = this.getFrameProperty(midIndex = indexFrom + indexTo >> RESOURCE_COLOR,
					(byte) 2);
			if (frameCode < midCode) {
				indexTo = midIndex - RESOURCE_COLOR;
			} else {
				if (frameCode <= midCode) {
					return midIndex;
				}
				indexFrom = midIndex + RESOURCE_COLOR;
			}
		}
		return -RESOURCE_COLOR;
	}

	/**
	 * Reads the low byte first: bytes 0x34 then 0x12 give 0x1234, and 0xFF 0xFF gives -1. Throws
	 * EOFException when either byte is missing, which readScript catches.
	 */
	private static short readShort(DataInputStream dataInputStream) throws IOException {
		final int read = dataInputStream.read();
		final int highByte = dataInputStream.read();
		if (read == -RESOURCE_COLOR || highByte == -RESOURCE_COLOR) {
			throw new EOFException();
		}
		return (short) ((read & 0xFF) | highByte << 8);
	}
	/**
	 * Shift that turns a coordinate or group index into its position in the pair-packed coords and
	 * extents arrays.
	 */
	private static final int PAIR_SHIFT = 1;
}
