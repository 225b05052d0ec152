/*
 * Holds one loaded tile map with the objects on it, and draws a complete field frame each time
 * paint is called. loadMap finds the map's row in a string table and calls initMap, which builds
 * the TileMap, the path finder, the sprite list (taken from the game's buffer list or built from
 * layer 2 tiles) and the marker list. paint then clamps the camera, prunes and depth-sorts the
 * sprites, and draws the tile layers, shadows, markers, sprites, the nearest-target arrow, clouds,
 * shake, tint and the title box. isWalkable, canMove and assignPath read tile layer 1 and the same
 * sprite list. The map size, view size and camera are static, so the static helpers always use the
 * map from the latest initMap.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import dream.Game;
import dream.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView
{
	/**
	 * Removal is by object identity through ObjectList; paint uses this to drop objects whose
	 * angle is 11.
	 */
	public void removeSprite(GameObject gameObject)
	{
		if(sprites.size() <= 0)
			return;
		sprites.remove(gameObject);
	}
	/**
	 * paint clamps any value set here into the map bounds before it draws.
	 */
	public static void setCameraX(int camera)
	{
		cameraX = camera;
	}
	public static void setCameraY(int camera)
	{
		cameraY = camera;
	}
	/**
	 * Tile layer read for map objects: codes 1 and 2 spawn field monsters, and codes 10 to 14
	 * place markers.
	 */
	private int layer = 2;
	/**
	 * Passed to tileMap.load as the layers to read; only row 0 is ever used.
	 */
	private static int[][] layerOrder = 
	{
		{
			0, 1, 2, 3, 4
		}
	};
	/**
	 * Set by initMap to the map file name, and used as the key for records in mapRecords.
	 */
	public static String currentMap;
	public static String mapTitle;
	// track the field plays every frame (Game asks for it while the map is shown)
	public String musicName = GameConfig.musicPaths[0];
	/**
	 * Divides by 16 and caps at the last column. Negative pixels are not raised to 0: -20 gives
	 * column -1, but -1 to -15 give column 0 because Java division truncates toward zero.
	 */
	private static int clampTileX(int pixelX)
	{
		return (pixelX /= 16) >= mapColumns - 1 ? mapColumns - 1 : pixelX;
	}
	private static int clampTileY(int pixelY)
	{
		return (pixelY /= 16) >= mapRows - 1 ? mapRows - 1 : pixelY;
	}
	/**
	 * Returns column 1 of the first table row whose column 0 occurs in the name at an index above
	 * 0, so a match at the very start of the name is not counted. It falls back to a fixed default
	 * title, and it needs Game.dialogText to be loaded already, which loadMap does.
	 */
	public final String findMapTitle(String name) 
	{
		for (int i = 0; i < Game.dialogText.length; i++) 
		{
			if (name.indexOf(Game.dialogText[i][0]) > 0) 
				return Game.dialogText[i][1];
		}
		return "\u65e0\u540d\u4e4b\u5730";
	}
	/**
	 * Gives the pixel centre of a tile: column 3 gives 3*16+8 = 56.
	 */
	public static int tileToPixelX(int x) 
	{
		return (x << 4) + 8;
	}
	public static int tileToPixelY(int y) 
	{
		return (y << 4) + 8;
	}
	/**
	 * Centres the view on the position while keeping it inside the map. With a view of 320 and a
	 * map of 640: position 500 reaches 640-160 = 480 or more, so it returns 320; position 200
	 * gives 40; position 100 gives -60, which becomes 0. A view at least as wide as the map always
	 * gives 0.
	 */
	private static int clampScroll(int viewSpan, int mapSpan, int position)
	{
		if(viewSpan < mapSpan)
		{
			if(mapSpan - (viewSpan >> 1) <= position)
				return mapSpan - viewSpan;
			else
			{
				int result = position - (viewSpan >> 1);
				return result < 0 ? 0 : result;
			}
		}
		else
			return 0;
	}
	/**
	 * Loads the map table on first use and finds the matching row, using the same index-above-0
	 * rule as findMapTitle. A row with more than 4 columns yields (length-4)/2 pairs read from
	 * column 3 onward. For length 8 that is columns 3 and 4, then 5 and 6. The view size passed on
	 * is 320x240.
	 */
	public final void loadMap(String fileName) 
	{
		String title = fileName;
		if (Game.dialogText == null) 
			Game.dialogText = Tools.readStringTable("/script/map_des.txt");
		int titleIndex = -1;
		for (int i = 0; i < Game.dialogText.length; i++)
			if (title.indexOf(Game.dialogText[i][0]) > 0) 
			{
				titleIndex = i;
				break;
			}

		// When no row matches, titleIndex stays -1 and the map loads with no paired columns.
		if(titleIndex == -1) 
			System.out.println("Error in MyMap::getMapNameIndex() ! do not find the map with name:" + title);

		// An unmatched map gets length 0, so it takes the branch without pairs.
		int length = titleIndex == -1 ? 0 : Game.dialogText[titleIndex].length;
		if (length > 4) 
		{
			String[] pairedItems = new String[(length - 4) / 2];
			String[] pairedValues = new String[(length - 4) / 2];
			for (int m = 0; m < (length - 4) / 2; m++) 
			{
				pairedItems[m] = Game.dialogText[titleIndex][3 + (m << 1)];
				pairedValues[m] = Game.dialogText[titleIndex][3 + (m << 1) + 1];
			}
			initMap(fileName, 320, 240, pairedItems, pairedValues);
		}
		else 
		{
			initMap(fileName, 320, 240, null, null);
		}
	}

	/**
	 * Rebuilt by rollChestItems, holding two-element int arrays.
	 */
	public ObjectList chestItems;
	/**
	 * The column and row counts of tile layer 0, set by initMap; they are static because the
	 * static clamp helpers read them.
	 */
	private static int mapColumns;
	private static int mapRows;
	public int pixelHeight;
	public int pixelWidth;
	/**
	 * Top-left corner of the view in map pixels.
	 */
	public static int cameraX;
	public static int cameraY;
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Sprite resource paths for which paint draws no selection arrow over the nearest target.
	 */
	private String[] unmarkedSprites = 
	{
		"/npc/040.j10",
		"/npc/room&dungeon_obj2.j10",
		"/npc/obj.j10"
	};
	private Random rand;
	/**
	 * Every object on the current map. paint reorders this list each frame, so indices are only
	 * stable within a single paint.
	 */
	public ObjectList sprites;
	// each marker holds {animation, frame, x, y}
	private ObjectList markers;
	/**
	 * Draws the markers. It is created once and kept across initMap calls until disposeMap clears
	 * it.
	 */
	public FrameAnimator cursorAnimation;
	private ObjectList effects;
	/**
	 * Number of status 13 and 18 objects that paint moved to the front of the sprite list this
	 * frame.
	 */
	private static int frontCount;
	private static int flyingCount;

	/**
	 * Sized to the current map, and static so that assignPath can reach it; it is null after
	 * disposeMap.
	 */
	private static PathFinder pathFinder;
	/**
	 * The camera position saved at the start of a shake and restored when the shake ends.
	 */
	private int savedCameraX;
	private int savedCameraY;
	private int shakeStep;
	/**
	 * One FlagTable per map name, recording the positions of code-2 tiles and a flag for each
	 * slot. It is created in the constructor, so the records survive map changes.
	 */
	public ObjectList mapRecords;
	/**
	 * The tile map must be loaded before its sizes are read, and pixelWidth and pixelHeight must
	 * be set before initClouds, which places clouds inside them. The path finder receives the row
	 * and column counts cast to byte.
	 */
	private void initMap(String name, int width, int height, String[] exits, String[] spawns)
	{
		currentMap = name;
		sprites = new ObjectList();
		effects = new ObjectList();
		tileMap = new TileMap(320, 240, 16, 16);
		tileMap.load(name, layerOrder[0]);
		viewWidth = 320;
		viewHeight = 240;
		mapColumns = tileMap.getColCount(0);
		mapRows = tileMap.getRowCount(0);
		pixelHeight = mapRows << 4;
		pixelWidth = mapColumns << 4;
		mapTitle = findMapTitle(name);
		pathFinder = new PathFinder((byte)mapRows, (byte)mapColumns);
		
		// Only level index 2 shows clouds, which flow left. The cloud count comes from
		// randomRange(3, 8) and the extra spawn delay from randomRange(10, 15).
		if(Game.getLevelIndex() == 2)
		{
			Game.cloudsShown = true;
			initClouds(Tools.randomRange(3, 8), true, 6, Tools.randomRange(10, 15));
		}
		else
			Game.cloudsShown = false;

		// A non-empty game buffer list is reused as this map's sprites. Otherwise layer 2 is
		// scanned, and each monster created goes into both the buffer list and the sprite list.
		if(game.bufferList.size() != 0)
		{
			for(int k = 0; k < game.bufferList.size(); k++)
				sprites.add(game.bufferList.get(k));
		}
		else
		{
			int rowCount = tileMap.getRowCount(layer);
			int colCount = tileMap.getColCount(layer);
			for(int i = 0; i < rowCount; i++)
				for(int j = 0; j < colCount; j++)
				{
					int npcIndex;
					if((npcIndex = tileMap.getTile(layer, i, j)) == 0)
						continue;

					// A code-2 tile is looked up by its (column, row) in this map's FlagTable. If
					// its slot flag is set, the tile spawns as code 1 instead. A new position
					// takes the first free slot; with no free slot it is not stored. A map with no
					// record gets one, with this position in slot 0.
					if(npcIndex == 2)
					{
						boolean flag = false;
						for(int idx = 0; idx < mapRecords.size(); idx++)
						{
							FlagTable record;
							if((record = (FlagTable)mapRecords.get(idx)).name.equals(currentMap))
							{
								flag = true;
								boolean found = false;
								for(int t = 0; t < record.slotPairs.length / 2; t++)
								{
									if(record.slotPairs[t << 1] == j && record.slotPairs[(t << 1) + 1] == i)
									{
										found = true;
										if(record.slotFlags[t])
											npcIndex = 1;
									}
								}

								if(!found)
								{
									// The first free (-1, -1) slot receives this position.
									for(int p = 0; p < record.slotPairs.length / 2; p++)
										if(record.slotPairs[p << 1] == -1 && record.slotPairs[(p << 1) + 1] == -1)
										{
											record.slotPairs[p << 1] = j;
											record.slotPairs[(p << 1) + 1] = i;
											record.slotFlags[p] = false;
											break;
										}
								}
							}
						}

						if(!flag)
						{
							FlagTable entry = new FlagTable(currentMap);
							entry.slotPairs[0] = j;
							entry.slotPairs[1] = i;
							entry.slotFlags[0] = false;
							mapRecords.add(entry);
						}
					}
					switch(npcIndex)
					{
						case 1: // '\001'
						case 2: // '\002'
							// The monster kind is the negated code (-1 or -2). Its position is the
							// tile's top-left corner, and it roams two tiles each way, since +
							// binds before <<. For column 5: roamMinX 48, posX 80, roamMaxX 112.
							Monster2 monster = new Monster2(-npcIndex, 0);
							monster.roamMinX = j  - 2 << 4;
							monster.roamMaxX = j + 2 << 4;
							monster.roamMinY = i - 2 << 4;
							monster.roamMaxY = i + 2 << 4;
							monster.posX = j << 4;
							monster.posY = i << 4;
							game.bufferList.add(monster);
							sprites.add(monster);
							break;
					}
				}

		}
		if(cursorAnimation == null)
			cursorAnimation = new FrameAnimator(new Sprite("/npc/zhibiao.j10"));
		// Markers are rebuilt on every initMap, as {animation, frame, x, y} arrays.
		markers = null;
		markers = new ObjectList();
		markers.clear();
		int layerRows = tileMap.getRowCount(layer);
		int layerCols = tileMap.getColCount(layer);
		for(int j = 0; j < layerRows; j++)
			for(int tileCol = 0; tileCol < layerCols; tileCol++)
			{
				// Each code picks an animation and an anchor on the tile edge. 10 uses the top
				// centre, 11 the bottom centre, 12 the right middle, 13 the left middle and 14 the
				// top-right corner. For example, code 11 at column 2, row 3 gives x 40, y 64.
				switch(tileMap.getTile(layer, j, tileCol))
				{
				case 10:
					markers.add(new int[] { 0, 0, tileToPixelX(tileCol), j << 4})	;
					break;
					case 11:
						markers.add(new int[] { 3, 0, tileToPixelX(tileCol), j + 1 << 4});
						break;
					case 12:
						markers.add(new int[] { 2, 0, (tileCol << 4) + 16, tileToPixelY(j)});
						break;
					case 13:
						markers.add(new int[] { 1, 0, tileCol << 4, tileToPixelY(j)});
						break;
					case 14:
						markers.add(new int[] { 0, 0, (tileCol << 4) + 16, j << 4});
						break;
				}
			}

	}
	/**
	 * After this, markers, effects and pathFinder are null and the tile map is disposed, so
	 * initMap must run again before paint or assignPath. mapRecords and chests are kept.
	 */
	public final void disposeMap() 
	{
		tileMap.dispose();
		sprites.clear();
		cursorAnimation = null;
		markers.clear();
		markers = null;
		effects.clear();
		effects = null;
		pathFinder = null;
		System.gc();
	}
	public TileMap tileMap;
	private Game game;
	/**
	 * addObject and addActor both append to the sprite list; the list order does not matter
	 * because paint re-sorts it.
	 */
	public final void addObject(Monster2 monster)
	{
		addSprite(monster);
	}
	public final void addActor(HeroUnit hero)
	{
		addSprite(hero);
	}
	private void addSprite(GameObject gameObject)
	{
		sprites.add(gameObject);
	}

	/**
	 * Centres the view horizontally on the object, and vertically on a point viewHeight/4 above
	 * it. For posY 400 on an 800-pixel map: 340-120 gives cameraY 220, so the object is drawn at y
	 * 180 of 240.
	 */
	public final void updateCamera(GameObject gameObject)
	{
		cameraX = clampScroll(viewWidth,  pixelWidth, gameObject.posX);
		cameraY = clampScroll(viewHeight, pixelHeight, gameObject.posY - (viewHeight / 4));
	}

	public final void paint(Graphics graphics) 
	{
		// Right and bottom edges are clamped first, then left and top. On a map smaller than the
		// view the camera therefore ends at 0.
		if(cameraX + 320 > pixelWidth)
			cameraX = pixelWidth - 320;
		
		if(cameraY + 240 > pixelHeight)
			cameraY = pixelHeight - 240;
		
		if(cameraX < 0)
			cameraX = 0;
		
		if(cameraY < 0)
			cameraY = 0;

		// A map narrower than the view is centred by a translation: a 240-wide map shifts by 40.
		// The same shift is undone at the end of paint.
		if(pixelWidth < viewWidth)
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			graphics.translate((viewWidth - pixelWidth) / 2, 0);
		}

		// Removing shifts the next entry into slot k, so k is looked at again.
		for(int k = 0; k < sprites.size(); k++)
		{
			GameObject dead;
			if((dead = (GameObject)sprites.get(k)).angle == 11)
			{
				removeSprite(dead);
				k--;
			}
		}

		for(int k = 0; k < sprites.size(); k++)
			((GameObject)sprites.get(k)).stepFrame();

		// Insertion sort by posY, so lower objects are painted later and appear in front. An
		// object with status 507 compares as if it were 15 pixels lower: a 507 object moves ahead
		// of its neighbour only when posY+15 < neighbour.posY. Equal keys keep their order.
		ObjectList list = sprites;
		for(int k = 1; k < list.size(); k++)
		{
			int l = k;
			do
			{
				if(l <= 0)
					break;
				GameObject gameObject = (GameObject)list.get(l);
				GameObject prevObject = (GameObject)list.get(l - 1);
				boolean flag = gameObject.status != 507 || prevObject.status == 507 ? prevObject.status != 507 || gameObject.status == 507 ? gameObject.posY < prevObject.posY : gameObject.posY < prevObject.posY + 15 : gameObject.posY + 15 < prevObject.posY;
				if(!flag)
					break;
				GameObject movedObject = (GameObject)list.get(l);
				list.set(l, list.get(l - 1));
				list.set(l - 1, movedObject);
				l--;
			} while(true);
		}

		frontCount = 0;
		flyingCount = 0;
		// Status 13 and 18 objects are moved to the front of the list and counted in frontCount;
		// the later loops paint indices below frontCount first and the rest afterwards, so this
		// split must happen after the sort.
		for(int l = 0; l < list.size(); l++)
		{
			GameObject frontObject = (GameObject)list.get(l);
			switch(frontObject.status)
			{
			case 13: // '\r'
			case 18:
				list.remove(frontObject);
				list.insertFirst(0, frontObject);
				frontCount++;
				break;
			case 19: // '\023'
				flyingCount++;
				break;
			}
		}

		// Clears the whole screen, then draws the base tile layers at the camera.
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 320, 240);
		tileMap.draw(graphics, cameraX, cameraY);
		// For each status-18 switch, candidate pressers are objects with status 15, 16 or 17, plus
		// type 1001 when autoMove is off. A presser whose 12x6 foot box overlaps the switch's
		// 16x16 box sets animation 1 and ends the scan, except status 17, which must also match
		// the switch position exactly and then becomes 16. Each presser that does not overlap sets
		// animation 0.
		int k = 0;
		for(; k < sprites.size(); k++)
		{
			GameObject floorSwitch;
			if((floorSwitch = (GameObject)sprites.get(k)).status != 18)
				continue;
			int otherIndex = 0;
			do
			{
				if(otherIndex >= sprites.size())
					break;
				GameObject presser;
				if((presser = (GameObject)sprites.get(otherIndex)).status != 16 && presser.status != 17 &&
						presser.status != 15 && (presser.type != 1001 || Game.autoMoveActive))
				{
					otherIndex++;
					continue;
				}
				if(Tools.intersects(floorSwitch.posX - 8, floorSwitch.posY - 16, 16, 16, presser.posX - 6, presser.posY - 6, 12, 6))
				{
					if(presser.status != 17)
					{
						floorSwitch.spriteData.play(1, 0, (byte)0);
						break;
					}
					if(floorSwitch.posX == presser.posX && floorSwitch.posY == presser.posY)
					{
						presser.status = 16;
						floorSwitch.spriteData.play(1, 0, (byte)0);
						break;
					}
				}
				else
					floorSwitch.spriteData.play(0, 0, (byte)0);
				otherIndex++;
			} while(true);
		}

		// Front objects are painted first, so they sit beneath the shadows and everything drawn
		// after them.
		for(k = 0; k < frontCount; k++)
		{
			GameObject frontObject;
			if(isOnScreen((frontObject = (GameObject)sprites.get(k)).posX, frontObject.posY, 0, 0))
				frontObject.paint(graphics);
		}

		graphics.setClip(0, 0, viewWidth, viewHeight);
		// Shadows are drawn only for on-screen objects that are not status 19 and not of the
		// listed types. The shadow image is loaded on first use and centred 2 pixels above the
		// object's position.
		for(k = frontCount; k < sprites.size(); k++)
		{
			GameObject shownObject;
			if(!isOnScreen((shownObject = (GameObject)sprites.get(k)).posX, shownObject.posY, 0, 0) || 
					((GameObject)sprites.get(k)).status == 19)
				continue;
			if(((GameObject)sprites.get(k)).type == 1001 && Game.autoMoveActive)
				continue;
			if(((GameObject)sprites.get(k)).type == 902)
				continue;
			if(((GameObject)sprites.get(k)).type == 0)
				continue;
			if(((GameObject)sprites.get(k)).type >= 900 && ((GameObject)sprites.get(k)).type <= 1000)
				continue;
			if(((GameObject)sprites.get(k)).type == 44)
				continue;
			if(((GameObject)sprites.get(k)).type == 49)
				continue;
			if(((GameObject)sprites.get(k)).type == 15)
				continue;
			if(((GameObject)sprites.get(k)).type == 13)
				continue;
			if(((GameObject)sprites.get(k)).type == 14)
				continue;
			if(((GameObject)sprites.get(k)).type == 18)
				continue;
			if(((GameObject)sprites.get(k)).type == 19)
				continue;
			if(((GameObject)sprites.get(k)).type == 32)
				continue;
			if(((GameObject)sprites.get(k)).type == 33)
				continue;
			if(((GameObject)sprites.get(k)).type == 10)
				continue;
			if(Game.mapShadowImage == null)
				Game.mapShadowImage = Tools.loadImage("/ui/shadow_map.png");
			Tools.drawImage(graphics, Game.mapShadowImage, ((GameObject)sprites.get(k)).posX - Game.mapShadowImage.getWidth() / 2 - cameraX, 
					((GameObject)sprites.get(k)).posY - Game.mapShadowImage.getHeight() / 2 - cameraY - 2);
		}

		// Each field monster within 32 pixels of the hero, and under 64 pixels from its roam-box
		// centre, switches to angle 15 and heads for the hero's tile. dataIndex and frame hold the
		// target column and row: a hero at (100, 200) gives 6 and 12. A monster left in angle 15
		// keeps calling update(0).
		if(!Game.autoMoveActive)
		{
			k = 0;
			do
			{
				if(k >= game.bufferList.size())
					break;
				GameObject fieldMonster = (GameObject)game.bufferList.get(k);
				if(Tools.distance(fieldMonster.posX, fieldMonster.posY, game.hero.posX, game.hero.posY) <= 32 && 
						Tools.distance(fieldMonster.posX, fieldMonster.posY, (fieldMonster.roamMinX + fieldMonster.roamMaxX) / 2, (fieldMonster.roamMinY + fieldMonster.roamMaxY) / 2) < 64)
				{
					fieldMonster.angle = 15;
					fieldMonster.dataIndex = game.hero.posX / 16;
					fieldMonster.frame = game.hero.posY / 16;
					fieldMonster.inventory = null;
					Game.moveTowards(fieldMonster, fieldMonster.dataIndex, fieldMonster.frame, 3);
				}
				else
				if(fieldMonster.angle == 15)
					fieldMonster.update(0);
				k++;
			} while(true);
		}
		
		// Layer 3 covers the shadows but lies below the sprites. hideMapLayer fills the view with
		// fadeColor before the sprites are drawn.
		tileMap.drawLayer(graphics, 3, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
		if(Game.hideMapLayer)
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(Game.fadeColor);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
		}

		// Markers are drawn only within a 32-pixel margin of the 320x240 screen. Only drawn
		// markers advance, wrapping to frame 0 after their animation's last frame.
		if(markers != null)
		{
			for(k = 0; k < markers.size(); k++)
				if(((int[])markers.get(k))[2] - cameraX > -32 && ((int[])markers.get(k))[2] - cameraX <= 352 && 
						((int[])markers.get(k))[3] - cameraY >= -32 && ((int[])markers.get(k))[3] - cameraY <= 272)
				{
					cursorAnimation.drawFrame(graphics, ((int[])markers.get(k))[2] - cameraX, ((int[])markers.get(k))[3] - cameraY, 
							((int[])markers.get(k))[0], ((int[])markers.get(k))[1]);
					((int[])markers.get(k))[1]++;
					if(((int[])markers.get(k))[1] > cursorAnimation.getLastFrameIndex(((int[])markers.get(k))[0]))
						((int[])markers.get(k))[1] = 0;
				}

		}
		
		for(k = frontCount; k < sprites.size(); k++)
		{
			GameObject shownObject;
			if(!isOnScreen((shownObject = (GameObject)sprites.get(k)).posX, shownObject.posY, 0, 0) || 
					((GameObject)sprites.get(k)).status == 19)
				continue;
			if(((GameObject)sprites.get(k)).type == 1001 && Game.autoMoveActive) 
				continue;
			((GameObject)sprites.get(k)).paint(graphics);
		}

		// Layer 4 is drawn over ordinary sprites unless hidden. Status 19 objects are painted
		// after it, on top.
		if(!Game.hideMapLayer)
			tileMap.drawLayer(graphics, 4, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
		for(k = frontCount; k < sprites.size(); k++)
		{
			GameObject shownObject;
			if(!isOnScreen((shownObject = (GameObject)sprites.get(k)).posX, shownObject.posY, 0, 0) || 
					((GameObject)sprites.get(k)).status != 19) 
				continue;
			((GameObject)sprites.get(k)).paint(graphics);
		}

		// Picks the nearest selectable actor to the hero, reusing k as the best distance, which
		// starts at 32. Eligible types are 0 to 899 except 15, and 1002 to 1999. Status 21 or 22
		// actors must also be under 20 pixels away. Type 44 is chosen only with status 21 or 22.
		if(Game.currentState != 32 && game.actorList != null && !game.inMenu && !Game.autoMoveActive && !game.inputLocked && !game.inEvent)
		{
			k = 32;
			int nearest = -1;
			for(int idx = 0; idx < game.actorList.size(); idx++)
				if((((GameObject)game.actorList.get(idx)).type != 15 && ((GameObject)game.actorList.get(idx)).type <= 899 && ((GameObject)game.actorList.get(idx)).type >= 0 || 
					((GameObject)game.actorList.get(idx)).type <= 1999 && ((GameObject)game.actorList.get(idx)).type >= 1001 && ((GameObject)game.actorList.get(idx)).type != 1001)) 
				{
					if(k > spriteDistance((GameObject)game.actorList.get(idx), game.hero))
					{
						if(((GameObject)game.actorList.get(idx)).status == 21 || ((GameObject)game.actorList.get(idx)).status == 22)
						{
							if(spriteDistance((GameObject)game.actorList.get(idx), game.hero) >= 20)
								continue;
							k = spriteDistance((GameObject)game.actorList.get(idx), game.hero);
							nearest = idx;
						}
						else
						if(((GameObject)game.actorList.get(idx)).type != 44)
						{
							k = spriteDistance((GameObject)game.actorList.get(idx), game.hero);
							nearest = idx;
						}
					}
				}

			if(nearest != -1)
			{
				GameObject nearestObject = (GameObject)game.actorList.get(nearest);
				FrameAnimator animator = nearestObject.spriteData;
				String path = animator.sprites.getResourcePath();
				boolean showArrow = true;
				// The selector is drawn only when the sprite path is not one of unmarkedSprites; the
				// drawn target's dead flag is set and all others are cleared.
				for(int t = 0; t < unmarkedSprites.length; t++)
				{
					if(path.equals(unmarkedSprites[t]))
					{
						showArrow = false;
						break;
					}
				}

				// The arrow sits 2 pixels above the top of the target's current frame, using its
				// timer as the frame index.
				if(showArrow)
				{
					Game.arrowSprite.draw(graphics, ((GameObject)game.actorList.get(nearest)).posX - cameraX, 
							((GameObject)game.actorList.get(nearest)).posY - cameraY - ((GameObject)game.actorList.get(nearest)).spriteData.getFrameHeight(((GameObject)
									game.actorList.get(nearest)).timer) - 2);
					Game.arrowSprite.advance();
					for(int t = 0; t < game.actorList.size(); t++)
					{
						((GameObject)game.actorList.get(t)).dead = false;
					}

					((GameObject)game.actorList.get(nearest)).dead = true;
				}
			}
			else
			{
				// With no target in range, every actor's dead flag is cleared.
				for(int t = 0; t < game.actorList.size(); t++)
				{
					((GameObject)game.actorList.get(t)).dead = false;
				}

			}
		}
		
		// A type-1001 hero under autoMove skipped the earlier passes, so here it is painted last,
		// with its shadow, above every layer.
		if(game.hero.type == 1001 && Game.autoMoveActive)
		{
			Tools.drawImage(graphics, Game.mapShadowImage, game.hero.posX - Game.mapShadowImage.getWidth() / 2 - cameraX, 
					game.hero.posY - Game.mapShadowImage.getHeight() / 2 - cameraY);
			game.hero.paint(graphics);
		}
		
		// each cloud holds groups of {x, y, image type, speed}
		if(Game.cloudsShown)
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(0xffffff);
			// Clouds draw only when both images exist. Each part is drawn from its type field;
			// type 1 and type 2 pick cloudImage and cloudImageAlt, which initClouds sets to the
			// same image.
			for(int cloudIndex = 0; cloudIndex < clouds.size(); cloudIndex++)
				if(cloudImage != null && cloudImageAlt != null)
					for(int part = 0; part < ((int[])clouds.get(cloudIndex)).length / 4; part++)
					{
						int cloudX = ((int[])clouds.get(cloudIndex))[part << 2];
						int cloudY = ((int[])clouds.get(cloudIndex))[(part << 2) + 1];
						int cloudType = ((int[])clouds.get(cloudIndex))[(part << 2) + 2];
						if(cloudType == 1 && isOnScreen(cloudX, cloudY, cloudImage.getWidth(), cloudImage.getHeight()))
							Tools.drawImageRegion(graphics, cloudImage, cloudX - cameraX, cloudY - cameraY, 
									0, 0, cloudImage.getWidth(), cloudImage.getHeight());
						if(cloudType == 2 && isOnScreen(cloudX, cloudY, cloudImageAlt.getWidth(), cloudImageAlt.getHeight()))
							Tools.drawImageRegion(graphics, cloudImageAlt, cloudX - cameraX, cloudY - cameraY, 
									0, 0, cloudImageAlt.getWidth(), cloudImageAlt.getHeight());
					}

		}
		
		// Flowing left, a cloud is removed once every part's x is below -40. Flowing right, it is
		// removed when the first part's x passes pixelWidth+40. Otherwise each part moves by its
		// own speed. The index is decremented after a removal so that the next cloud is not
		// skipped.
		if(Game.cloudsShown && !Game.skipClouds)
		{
			for(int cloudIndex = 0; cloudIndex < clouds.size(); cloudIndex++)
			{
				int[] cloud = (int[])clouds.get(cloudIndex);
				if(cloudsFlowLeft)
				{
					int hiddenParts = 0;
					for(int part = 0; part < cloud.length / 4; part++)
						if(cloud[part << 2] < -40)
							hiddenParts++;

					if(hiddenParts >= cloud.length / 4)
					{
						clouds.removeAt(cloudIndex);
						cloudIndex--;
						continue;
					}
				}
				else if(cloud[0] > pixelWidth + 40)
				{
					clouds.removeAt(cloudIndex);
					cloudIndex--;
					continue;
				}
				for(int part = 0; part < cloud.length / 4; part++)
					cloud[part << 2] = !cloudsFlowLeft ? cloud[part << 2] + cloud[(part << 2) + 3] : cloud[part << 2] - cloud[(part << 2) + 3];

			}

			// The timer counts down once per paint. At zero, a cloud is added if there are fewer
			// than maxClouds, and the timer restarts at a random delay between minCloudDelay and
			// maxCloudDelay.
			if(cloudTimer > 0)
				cloudTimer--;
			else
			{
				if(clouds.size() < maxClouds)
				{
					ObjectList list3 = clouds;
					MapView gameMap = this;
					int speed = 0;
					int[] newCloud = null;
					// A cloud has 2 to 5 parts. The first starts just past the edge it flows from.
					// Later parts sit 60 to 200 pixels right of the first, and at the previous
					// part's y plus -1 to 2 image heights, where index 4p-3 is that previous y.
					// All parts share the first part's speed, 1 or 3.
					int partCount = Tools.randomRange(2, 5);
					newCloud = new int[partCount * 4];
					for(int part = 0; part < newCloud.length / 4; part++)
					{
						if(part == 0)
						{
							newCloud[part << 2] = cloudsFlowLeft ? pixelWidth + 5 : -5 - cloudImage.getWidth();
							newCloud[(part << 2) + 1] = Tools.randomRange(0, pixelHeight);
						}
						else
						{
							newCloud[part << 2] = newCloud[0] + (Tools.randomRange(30, 100) << 1);
							newCloud[(part << 2) + 1] = newCloud[(part << 2) - 3] + (newCloud[2] != 1 ? gameMap.cloudImageAlt.getHeight() : gameMap.cloudImage.getHeight()) * Tools.randomRange(-1, 2);
						}
						if(Tools.randomRange(0, 100) < 50)
							newCloud[(part << 2) + 2] = 1;
						else
							newCloud[(part << 2) + 2] = 2;
						if(part == 0)
						{
							if(Tools.randomRange(1, 2) == 1)
								speed = 1;
							else
								speed = 3;
							newCloud[(part << 2) + 3] = speed;
						}
						else
						{
							newCloud[(part << 2) + 3] = newCloud[3];
						}
					}

					list3.add(newCloud);
				}
				cloudTimer = Tools.randomRange(minCloudDelay, maxCloudDelay);
			}
		}

		// The first shaking frame saves the camera. Each later frame offsets it by (nonnegative
		// random % (2r+1)) - r, so r = 3 gives -3 to 3, floored at 0. The offset takes effect in
		// the next paint, after clamping. When shakeStep reaches shakeDuration, the saved camera
		// is restored.
		if(shaking)
		{
			if(!shakeSaved)
			{
				savedCameraX = cameraX;
				savedCameraY = cameraY;
				shakeSaved = true;
			}
			if(shakeStep == shakeDuration)
			{
				shakeStep = 0;
				shaking = false;
				shakeSaved = false;
				cameraX = savedCameraX;
				cameraY = savedCameraY;
			}
			else
			{
				if(shakeRangeX != 0)
				{
					cameraX = savedCameraX + ((rand.nextInt() >>> 1) % (2 * shakeRangeX + 1) - shakeRangeX);
					if(cameraX < 0)
						cameraX = 0;
				}
				if(shakeRangeY != 0)
				{
					cameraY = savedCameraY + ((rand.nextInt() >>> 1) % (2 * shakeRangeY + 1) - shakeRangeY);
					if(cameraY < 0)
						cameraY = 0;
				}
				shakeStep++;
			}
		}
		
		if(tinted)
			Tools.fillScreen(graphics, 0, 0, 320, 240, tintColor, tintAlpha);
		
		// Box width is the title width, plus twice the width in
		// Game.spriteRects[ROW_HERO][COL_WIDTH], plus 2 pixels per character. Its two halves are
		// filled in two colours; the text is centred and then framed.
		Game.fillRectColor(2, 2, Game.smallFont.stringWidth(mapTitle) + (Game.spriteRects[Game.ROW_HERO][Game.COL_WIDTH] << 1) + (mapTitle.length() << 1), (Game.smallFont.getHeight() + 4) / 2, 11878656);
		Game.fillRectColor(2, (Game.smallFont.getHeight() + 4) / 2 + 2, Game.smallFont.stringWidth(mapTitle) + (Game.spriteRects[Game.ROW_HERO][Game.COL_WIDTH] << 1) + (mapTitle.length() << 1), (Game.smallFont.getHeight() + 4) / 2, 9507840);
		game.drawTextDefault(Game.smallFont.stringWidth(mapTitle) / 2 + Game.spriteRects[Game.ROW_HERO][Game.COL_WIDTH] + mapTitle.length() + 1, Game.smallFont.getHeight() / 2 + 4, mapTitle, 1);
		Game.drawBox(2, 2, Game.smallFont.stringWidth(mapTitle) + (Game.spriteRects[Game.ROW_HERO][Game.COL_WIDTH] << 1) + (mapTitle.length() << 1), Game.smallFont.getHeight() + 4);
		if(pixelWidth < viewWidth)
			graphics.translate(-(viewWidth - pixelWidth) / 2, 0);
	}

	/**
	 * If either object has type 12, 18, 19, 21, 23 or 24, the distance is scaled to three
	 * quarters, which favours those types in selection. A distance of 40 counts as 30.
	 */
	private static int spriteDistance(GameObject gameObject, GameObject otherObject)
	{
		switch(gameObject.type)
		{
		default:
			break;

		case 12: // '\f'
		case 18:
		case 19: // '\023'
		case 21:
		case 23: // '\027'
		case 24:
			return Tools.distance(gameObject.posX, gameObject.posY, otherObject.posX, otherObject.posY) * 3 / 4;
		}
		switch(otherObject.type)
		{
		case 12: // '\f'
		case 18:
		case 19: // '\023'
		case 21:
		case 23: // '\027'
		case 24:
			return Tools.distance(gameObject.posX, gameObject.posY, otherObject.posX, otherObject.posY) * 3 / 4;
		default:
			return Tools.distance(gameObject.posX, gameObject.posY, otherObject.posX, otherObject.posY);
		}
	}

	/**
	 * A point passes when it lies within 15 pixels of the view, and the box size widens the right
	 * and bottom limits as well. With cameraX 100 and w 0, x may run from 85 to 435.
	 */
	private static boolean isOnScreen(int x, int y, int w, int h)
	{
		boolean flag = true;
		if(x + w < cameraX - 15 || x > cameraX + viewWidth + w + 15 || y + h < cameraY - 15 || y > viewHeight + cameraY + h + 15)
			flag = false;
		return flag;
	}

	public boolean shaking;
	private int shakeRangeX;
	private int shakeRangeY;
	private int shakeDuration;
	public int tintAlpha = 191;
	public int tintColor = 0xccc6d3;
	public boolean tinted;
	public boolean shakeSaved;
	/**
	 * Ranges are in pixels and duration counts paint calls. shakeStep is not reset here, so a call
	 * during a running shake continues from the current step.
	 */
	public final void shake(int rangeX, int rangeY, int duration)
	{
		shaking = true;
		shakeRangeX = rangeX;
		shakeRangeY = rangeY;
		shakeDuration = duration;
	}
	/**
	 * mapRecords and chests are created once here and outlive map changes. loadMap must run before
	 * paint.
	 */
	public MapView(Game g) 
	{
		game = g;
		rand = new Random(System.currentTimeMillis());
		mapRecords = new ObjectList();
		chests = new ObjectList();
	}

	/**
	 * maxCloudDelay becomes minCloudDelay plus extraDelay, so 10 + 12 gives 22. The starting
	 * clouds are placed anywhere on the map, using the same part layout as spawning in paint. This
	 * relies on pixelWidth and pixelHeight already being set.
	 */
	private void initClouds(int cloudCount, boolean flowLeft, int variance, int extraDelay)
	{
		maxClouds = cloudCount;
		cloudsFlowLeft = flowLeft;
		maxCloudDelay = minCloudDelay + extraDelay;
		clouds = new ObjectList(maxClouds);
		try 
		{
			cloudImage = Image.createImage("/yun.png");
			cloudImageAlt = cloudImage;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		int count = Tools.randomRange(0, maxClouds);
		for(int i = 0; i < count; i++)
		{
			ObjectList list = clouds;
			MapView mapView = this;
			int j = 0;
			int[] cloudParts = null;
			int k = Tools.randomRange(2, 5);
			cloudParts = new int[k << 2];
			for(int l = 0; l < cloudParts.length / 4; l++)
			{
				if(l != 0)
				{
					cloudParts[l << 2] = cloudParts[0] + (Tools.randomRange(30, 100) << 1);
					cloudParts[(l << 2) + 1] = cloudParts[(l << 2) - 3] + (cloudParts[2] != 1 ? mapView.cloudImageAlt.getHeight() : mapView.cloudImage.getHeight()) * Tools.randomRange(-1, 2);
				}
				else
				{
					cloudParts[l << 2] = Tools.randomRange(0, mapView.pixelWidth);
					cloudParts[(l << 2) + 1] = Tools.randomRange(0, mapView.pixelHeight);
				}
				if(Tools.randomRange(0, 100) < 50)
					cloudParts[(l << 2) + 2] = 1;
				else
					cloudParts[(l << 2) + 2] = 2;
				if(l == 0)
				{
					if(Tools.randomRange(1, 2) == 1)
						j = 1;
					else
						j = 3;
					cloudParts[(l << 2) + 3] = j;
				}
				else
				{
					cloudParts[(l << 2) + 3] = cloudParts[3];
				}
			}

			list.add(cloudParts);
		}

	}
	
	/**
	 * Cloud delays are counted in paint calls.
	 */
	private boolean cloudsFlowLeft = true;
	private Image cloudImageAlt;
	private Image cloudImage;
	private ObjectList clouds;
	private int cloudTimer;
	private int maxCloudDelay = 20;
	private int maxClouds = 10;
	private int minCloudDelay = 10;
	public static String defaultImageName = "b1.png";
	/**
	 * Stores the path from the object's current row and column to the target in the object's
	 * inventory. The start is passed row first, and initMap must have created pathFinder.
	 */
	public static void assignPath(GameObject gameObject, int targetX, int targetY, int mode)
	{
		gameObject.inventory = pathFinder.findPath(clampTileY(gameObject.posY), clampTileX(gameObject.posX), targetX, targetY, 16);
	}

	/**
	 * A tile is blocked when its layer-1 value is 1. An on-screen object blocks it when the tile
	 * centre is at most 12 pixels right of and 6 below that object. A status-20 object blocks
	 * within 16 pixels, and frame points tagged 10 block through their boxes. An object without
	 * sprite data ends the check as walkable.
	 */
	public final boolean isWalkable(int x, int y) 
	{
		// Here x is the column and y the row.
		if (x < 0 || y < 0 || y >= tileMap.getRowCount(1) || x >= tileMap.getColCount(1)) 
			return false; 

		if (tileMap.getTile(1, y, x) == 1)
			return false;

		for(int k = 0; k < sprites.size(); k++)
		{
			GameObject gameObject;
			if(isOnScreen((gameObject = (GameObject)sprites.get(k)).posX, gameObject.posY, 0, 0) && tileToPixelX(x) - gameObject.posX <= 12 && tileToPixelY(y) - gameObject.posY <= 6) 
			{
				if(gameObject.status == 20 && Math.abs(tileToPixelX(x) - gameObject.posX) < 16 && Math.abs(tileToPixelY(y) - gameObject.posY) < 16)
					return false;
				if(gameObject.spriteData == null)
					return true;
				if(gameObject.spriteData.getFramePointCount() > 0)
				{
					for(int duration = 0; duration < gameObject.spriteData.getFramePointCount(); duration++)
						if(gameObject.spriteData.getFramePoint(duration, (byte)1) == 10 && Tools.intersects(tileToPixelX(x), tileToPixelY(y), 12, 6, gameObject.posX + gameObject.spriteData.getFramePoint(duration, (byte)2), gameObject.posY + gameObject.spriteData.getFramePoint(duration, (byte)3), gameObject.spriteData.getFramePoint(duration, (byte)4), gameObject.spriteData.getFramePoint(duration, (byte)5)))
							return false;
				}
			}
		}

		return true;
	}
	public ObjectList chests;
	/**
	 * Direction 0 probes down, 1 left, 2 right and 3 up. Example: posX 100, posY 50, distance 2,
	 * direction 0 tests row 3 at columns 5 and 6. Any non-zero layer-1 value blocks. Any other
	 * direction tests tile (0, 0).
	 */
	public final boolean canMove(GameObject gameObject, int distance, int direction, int colWidth, int colHeight) 
	{
		int col1 = 0;

		int row1 = 0;
		int x = 0;
		int y = 0;
		int row2 = 0;
		int col2 = 0;
		switch (direction) 
		{
		case 0:
			x = gameObject.posX - 6;
			y = gameObject.posY + distance;
			col1 = clampTileX(x);
			row1 = clampTileY(y);
			row2 = clampTileY(y);
			col2 = clampTileX(x + 12);
			break;

		case 1:
			x = (gameObject.posX - 6) - distance;
			y = gameObject.posY;
			col1 = clampTileX(x);
			row1 = clampTileY(y);
			row2 = clampTileY(y - 6);
			col2 = clampTileX(x);
			break;

		case 2:
			x = (gameObject.posX + 6) + distance;
			y = gameObject.posY;
			col1 = clampTileX(x);
			row1 = clampTileY(y);
			row2 = clampTileY(y - 6);
			col2 = clampTileX(x);
			break;

		case 3: // '\003'
			x = gameObject.posX - 6;
			y = (gameObject.posY - 6) - distance;
			col1 = clampTileX(x);
			row1 = clampTileY(y);
			row2 = clampTileY(y);
			col2 = clampTileX(x + 12);
			break;
		}
		if (col1 < 0 || col2 < 0 || row1 < 0 || row2 < 0)
			return false; 

		if (tileMap.getTile(1, row1, col1) != 0 || tileMap.getTile(1, row2, col2) != 0) 
			return false;

		// the moving box is 12 wide and 6 high; the size arguments are not used
		int tileX = x;
		int tileY = y;
		GameObject movingObject = gameObject;
		boolean blocked = false;
		for (int idx = 0; idx < sprites.size(); idx++) 
		{
			GameObject obstacle = (GameObject)sprites.get(idx);
			if ((obstacle.status == 16 || obstacle.status == 20)
					&& Tools.intersects(tileX, tileY, 12, 6, obstacle.posX - 8, obstacle.posY - 16, 16, 17)) 
			{
				blocked = true;
				break;
			}
			// tileX and tileY are replaced here with the mover's box shifted 6 pixels along its
			// speed field, so status 16 and 20 objects later in the list are tested against this
			// shifted box.
			if (obstacle.status == 21 || obstacle.status == 22)
			{
				int obstacleLeft = obstacle.posX - 8;
				int obstacleTop = obstacle.posY - 16;
				int actorLeft = movingObject.posX - 12 / 2;
				int actorTop = movingObject.posY - 6;
				switch (movingObject.speed) 
				{
				case 0:
					tileX = actorLeft;
					tileY = actorTop + 6;
					break;

				case 1:
					tileX = actorLeft - 6;
					tileY = actorTop;
					break;

				case 2:
					tileX = actorLeft + 6;
					tileY = actorTop;
					break;

				case 3: // '\003'
					tileX = actorLeft;
					tileY = actorTop - 6;
					break;
				}
				if (Tools.intersects(tileX, tileY, 12, 6, obstacleLeft, obstacleTop, 16, 16)) 
				{
					blocked = true;
					break;
				}
			}
		}

		if (!blocked)
			return true;
		else
			return false;
	}

	/**
	 * Returns the index of the first chest array whose element 0 equals the id, or -1.
	 */
	public final int indexOfChest(int id)
	{
		for(int k = 0; k < chests.size(); k++)
			if(((int[])chests.get(k))[0] == id)
				return k;

		return -1;
	}

	public final void rollChestItems(int index)
	{
		chestItems = new ObjectList();
		// The chest is looked up twice; an unknown id gives -1, and get(-1) will fail.
		int[] arr = (int[])chests.get(indexOfChest(index));
		chests.removeAt(indexOfChest(index));
		// One roll is shared by every entry. Entry n reads indices 1+2n and 2+2n, so a length-7
		// array gives pairs (3, 4) and (5, 6). Element 2 selects the drop range, and removing the
		// chest means it is rolled only once.
		int dropRoll = Tools.randomRange(0, 100);
		for(int n = 1;n <= (arr.length - 3) / 2;n++) 
			if(Game.inDropRange(arr[2], n, dropRoll))
				chestItems.add(new int[] {arr[1 + n * 2], Game.rollDrop(arr[2 + n * 2])});

	}
	public int chestItemIndex;
}
