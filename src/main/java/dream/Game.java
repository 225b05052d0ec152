/*
 * Game is the full-screen canvas that builds and holds the game's shared state. Its constructor
 * creates the splash screen, the key handler and the render and cursor helpers, makes itself the
 * current display, loads saved records and sizes the confirm box from the sprite table. It then
 * starts a thread on itself. Much of the state is static (sprite rectangle tables, item and team
 * lists, text tables, the music player), so other classes reach it without an instance. Lookup
 * helpers map numeric ids to text in the description tables. Music runs as a cycle: playMusic
 * builds a looping player, updateMusic starts or stops it from the musicOn, busy2 and loaded
 * flags, and hideNotify and stopMusic close it.
 */
package dream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.FrameAnimator;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.KeyHandler;
import unnamed.LyricView;
import unnamed.MapView;
import unnamed.NpcManager;
import unnamed.ObjectList;
import unnamed.RenderUtil;
import unnamed.ScriptAction;
import unnamed.ScriptData;
import unnamed.ScriptEngine;
import unnamed.ScriptEntry;
import unnamed.ScriptPlayer;
import unnamed.ScriptTable2;
import unnamed.SkillTable;

/**
 * MUSIC_FILES, used in the constructor, is not declared here, so it comes from GameConfig;
 * Runnable is needed because the constructor starts a Thread on this object.
 */
public final class Game extends Canvas implements GameConfig, Runnable{
	public static boolean debugMode = false;
	public static boolean running2 = true;
	public static boolean cheatMode = false;

	public String hintText = null;
	public String lastText = null;
	public long frameDelay = 80L;

	/**
	 * Computed once when the object is built: 1000 / 80 is 12 in integer division, so a later
	 * change to frameDelay does not update framePeriod.
	 */
	private int framePeriod	= (int)(1000L / this.frameDelay);
	private boolean running = true;
	private boolean dirty;
	private boolean painting = false;	private long frameTime;
	public static Graphics screenGraphics;
	/**
	 * Font constants 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; its height sizes the
	 * confirm box and hpBar in the constructor.
	 */
	public static Font smallFont = Font.getFont(0, 0, 8);
	private Font boldFont = Font.getFont(0, 1, 0);
	private static String saveStoreName = "ddup_char_save";
	/**
	 * Passed to loadRecords in the constructor as the record store name.
	 */
	private static String saveRecordName = "ddup_charge_save";

	public int selectedIndex;
	public int selectedIndex2;
	public int result;
	public int nowDepth;

	private Image loadingImage;

	private FrameAnimator cursorSprite;
	public static Image spriteSheet;
	public static int spacingSmall = 2;

	/**
	 * Used as a column index into spriteRects rows, not as a stat value; column 3 acts as a height
	 * in the constructor's confirm-box sizing.
	 */
	public static int STAT_MP = 3;


	private static short[][] buttonRects = {
		{0, 0, 82, 24}, {0, 25, 82, 24}, {0, 50, 82, 24}, {0, 75, 82, 24}, {0, 100, 82, 24}, {0, 125, 82, 24},
		{83, 0, 82, 24}, {83, 25, 82, 24}, {83, 50, 82, 24}, {83, 75, 82, 24}, {83, 100, 82, 24}, {83, 125, 82, 24},
		{166, 0, 42, 12}, {166, 26, 41, 11}, {166, 13, 42, 12}, {162, 38, 41, 11}, {186, 63, 19, 12},
		{166, 63, 19, 12}, {186, 50, 19, 12}, {166, 50, 19, 12}, {166, 76, 19, 12}, {186, 76, 19, 12},
		{186, 76, 19, 12}, {166, 105, 18, 12}, {185, 105, 18, 12}, {166, 89, 45, 15}
	};
	public static int rowHeight = 12;
	/**
	 * With rowHeight 12 this is 14; it is fixed at class load, so changing rowHeight later leaves
	 * it at 14.
	 */
	public static int LINE_SPACING	= rowHeight + 2;

	private static Image cachedImage;

	/**
	 * Each row has four entries read by column index; the constructor treats column 2
	 * (spacingSmall) as a width and column 3 (STAT_MP) as a height, e.g. row 0 gives 18 by 18 and
	 * row 16 (ROW_ENEMY) gives 33 by 12.
	 */
	public static short[][] spriteRects = {
		{0, 69, 18, 18}, {38, 69, 18, 18}, {19, 69, 18, 18}, {57, 69, 18, 18}, {94, 26, 9, 9},
		{94, 36, 9, 9}, {104, 26, 9, 9}, {104, 36, 9, 9}, {0, 0, 45, 15}, {46, 0, 46, 15},
		{0, 16, 45, 15}, {46, 16, 46, 15}, {0, 32, 45, 15}, {46, 32, 46, 15}, {93, 0, 19, 12},
		{93, 13, 19, 12}, {113, 16, 33, 12}, {113, 42, 32, 11}, {113, 29, 33, 12}, {113, 54, 32, 11},
		{70, 48, 7, 8}, {0, 48, 5, 8}, {6, 48, 7, 8}, {14, 48, 7, 8}, {22, 48, 7, 8}, {30, 48, 7, 8},
		{38, 48, 7, 8}, {46, 48, 7, 8}, {54, 48, 7, 8}, {62, 48, 7, 8}, {78, 48, 8, 8}, {73, 58, 7, 10},
		{1, 58, 5, 10}, {9, 58, 7, 10}, {17, 58, 7, 10}, {25, 58, 7, 10}, {33, 58, 7, 10},
		{41, 58, 7, 10}, {49, 58, 6, 10}, {57, 58, 6, 10}, {65, 58, 7, 10}, {92, 93, 1, 10},
		{113, 0, 34, 15}, {0, 72, 34, 12}, {0, 0, 16, 16}, {16, 0, 15, 16}, {31, 0, 16, 16},
		{47, 0, 15, 16}, {62, 0, 21, 16}, {83, 0, 20, 16}, {103, 0, 20, 16}, {124, 0, 20, 16},
		{75, 68, 19, 19}, {113, 68, 19, 19}, {94, 68, 19, 19}, {93, 13, 19, 12}, {93, 0, 19, 12}
	};
	public static int pageIndex = 0;
	public static int ROW_HERO = 4;
	private static int iconSize2 = 8;
	public static int ROW_ENEMY = 16;
	public static int ITEM_SIZE = 18;
	public static int ROW_SKILL = 44;
	private static int menuHeight = 57;
	public static int panelWidth2 = 176;
	public static int panelHeight = 208;
	public static FrameAnimator arrowSprite;
	public static Image mapShadowImage;
	public static boolean dirty2;
	public static boolean autoMoveActive;
	public boolean active2;
	public boolean refreshPending;

	private int tickCounter								= 0;
	private static int timerSlots									= 3;
	/**
	 * The three slot arrays take their length from timerSlots once at class load, so they stay at
	 * length 3 even if timerSlots changes later.
	 */
	private static boolean[] enabledFlags							= new boolean[timerSlots];
	private static boolean[] flashVisible							= new boolean[timerSlots];
	private static int[] expTable									= new int[timerSlots];
	public static short[] heroData;
	public static short[] enemyData;
	public static String [][]dialogText;
	public static String []heroDescriptions;
	public static String []enemyDescriptions;
	private static String []faceNameTable;
	private static short[][] boxData;
	public ObjectList heroList;
	private ObjectList selectedList;
	public ObjectList actorList;
	public ObjectList bufferList;
	public static ObjectList teamList;
	private int teamSize								= 3;
	/**
	 * Field initializers run in textual order, so teamSize is already 3 here; if this line moved
	 * above teamSize, the array would have length 0.
	 */
	public boolean[] keyStates							= new boolean[teamSize];
	public static ScriptData assets;
	public static ScriptTable2 itemTable;
	public static SkillTable skillTable;
	public static Cursor renderer;




	public static ObjectList consumables;

	public static ObjectList bagItems;
	public static ObjectList equippedList;
	public ObjectList dropList;
	ObjectList pendingList;
	public HeroUnit hero;
	public GameObject focusSprite;
	public static String leaderName								= "4";
	public static boolean allowSaves								= true;
	public static int boxCount										= 3;
	public static boolean indexedRecords;
	private static long loadStartTime;
	/**
	 * Per-slot arrays sized by boxCount (3); initObjects loads one record for each slot index from
	 * 0 to boxCount - 1.
	 */
	public static long[] loadTimes									= new long[boxCount];
	public static int[][] statValues								= new int[boxCount][3];
	public static boolean[] recordUsed								= new boolean[boxCount];
	private static int[] recordIds									= new int[boxCount];
	/**
	 * savedMapPath is static and set at class load, before any instance exists, so both map fields
	 * start as "/spa/035.spa" even though it is declared further down.
	 */
	public String chapterName									= savedMapPath;
	public String currentMapPath								= savedMapPath;
	public static String dialogTitle							= "/gut/01.dlg";
	private static String savedMapPath							= "/spa/035.spa";
	private static String expectedTag							= "/gut/50.gut";
	public static int currentState									= 0;
	public static int menuIndex									= 14;
	/**
	 * 320 - 2 * 18 - 20 = 264, using the height column of spriteRects row 0.
	 */
	public static int panelWidth									= 320 - 2 * spriteRects[0][STAT_MP] - 20;
	public boolean dialogOpen;


	private int cursorX								= -1;
	private int cursorY								= -1;
	private boolean flagged							= false;
	private int tierOneMax								= 75;
	private int panelTop								= 25;
	private int tierTwoMax								= 60;
	private int tierTwoRange							= 40;
	private int tierOneOffset								= 0;
	private int tierTwoOffset								= 0;
	private int tierThreeMax								= 50;
	private int tierThreeRange								= 50;

	private static boolean collisionHit;	
	public static MapView background;
	public static String currentLevel;
	public static KeyHandler input;
	public static LyricView hpBar;
	private static LyricView helpText;
	public static LyricView dialogText2;
	public static boolean canInput;
	public static ScriptEngine effects;
	public static ScriptAction dialogState2;
	public static ScriptPlayer eventQueue;
	public static NpcManager messageBox;
	private static boolean needsRepaint;
	private static int animTick;
	private static int previousState;
	private byte phase;
	private int[] menuOptions							= {2, 3, 4, 5, 6, 7, 8};
	public boolean musicOn;
	private boolean busy2;
	private boolean loaded;
	private String currentMusicName;
	private String pendingText;
	public static Player musicPlayer;
	public static boolean showingLoading;
	public static int fadeAlpha;
	public static int offsetY;
	public static int offsetX;
	public static int frameCount;
	public static int mode;
	public static int fadeAlpha2;
	public Image coinIcon;
	private static int animFrame;
	public int idleTicks;
	public int cursorRow;
	public int cursorCol;
	public boolean pauseFlag;
	public boolean confirmPending;
	private LogoScreen splashScreen;
	public boolean loaded2;
	public static boolean needsRedraw;

	private SmsSender battleInfo;
	private static int animFrame2;
	public boolean loadingFinished;
	private FrameAnimator backdropSprite;
	private Image titleImage;
	private Image menuImage;
	private short[][] panelSizes						= new short[][] {
		new short[] {	0, 90, 31, 17 },
		new short[] {	31, 90, 31, 17 },
		new short[] {	0, 0, 63, 17 },
		new short[] {	0, 18, 63, 17 },
		new short[] {	0, 36, 63, 17 },
		new short[] {	0, 108, 63, 17 },
		new short[] {	0, 54, 63, 17 },
		new short[] {	0, 125, 63, 17 },
		new short[] {	0, 72, 63, 17 }
	};

	private ObjectList menuItems;
	private int introFrame;
	private boolean active;
	private Image exitImage;
	private boolean showExitInfo;
	public int frameIndex = 0;
	private int resultCode						= 0;
	String helpTitle;
	public static boolean exitRequested;
	public static int screenMode;
	public boolean fadeOutDone;
	public boolean boxOpening;
	public boolean busy4;
	public boolean eventPending;
	public boolean inputLocked;
	public int difficultyLevel;
	private Image bannerImage;

	public RenderUtil autoBattle;
	private boolean hasEvent;
	private int[] eventArgs;
	private int[] eventValues;
	private ObjectList chosenList;
	private boolean playerPlaced;
	int menuState;
	public ObjectList turnOrder;
	private static int tweenStep;
	private static int tweenX;
	private static int tweenY;
	private static int tweenW;
	private static int tweenH;
	private int fadeStep								= 16;
	private int fadeSpeed;
	private int fadeFrames							= 5;
	private int fadeCounter;
	private int fadePhase;
	public boolean confirmOpen;
	int listCount								= 3;
	int nextState;
	/**
	 * 3 * 18 = 54; the constructor assigns the same value again through listCount.
	 */
	public int iconSize							= 3 * spriteRects[0][STAT_MP];
	private int transitionSteps						= 3;
	/**
	 * The width of this prompt in smallFont decides the confirm-box width in the constructor.
	 */
	private String transitionLabel					= "是否覆盖？";
	private int panelW;
	private int panelH;
	public int transitionActive;
	public boolean inBattle;
	private static boolean pendingTick;
	private int dialogState;
	private int dialogOffset						= 3;
	private boolean dialogConfirmed;
	private String[] topLines;
	private String[] bottomLines;
	private static String currentEvent;
	private static int boxOpenState;
	private boolean busy3;
	int helpScrollOffset;
	int helpLinesPerPage;
	int helpLineCount;
	public static boolean fastMode					= false;
	/**
	 * Passed with codePairs into loadRecords during construction.
	 */
	private static byte[][] eventTable						= new byte[][] {
		new byte[] { 5,	 0,	20, 1,2 },
		new byte[] { 1,	-1, 20,1,9 },
		new byte[] { 1,	-1, 20,1,13}, 
		new byte[] { 1, -1, 20,1,14 },
		new byte[] { 4,	 0,	20, 1,6 },	
		new byte[] { 1,  -1, 20,1,17 },
		new byte[] { 1,-1, 20,1,11 },
		new byte[] { 1,-1,20 ,1,17 },
		new byte[] { 2,-1, 20, 2,1 },
		new byte[] { 1,-1, 20, 2,17 },
		new byte[] { 1,-1, 20, 2,17 }

	};
	private static String[][] codePairs = new String[][]{

			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000000001","SMS_CODE_1"},
			{"00000002","SMS_CODE_2"}

	};	
	public static int lastKeyCode = 0;
	private byte[][] recordData;
	private static byte[] flagTable;
	private String timestampText;
	private String[][] recordPairs;
	private int transitionProgress;
	private int transitionSize;
	private int rowCount;
	private int colCount;
	private int cellWidth;
	private int cellHeight;
	private int transitionType;
	public boolean busy;
	private int transitionColor;
	private int transitionDirection;

	static {
		int[] slotOrder = {0, 1, 2, 3, 4, 5};
		String[] eventNameTable2 = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19"};
		String[] pageCodeTable = {"03", "02", "02", "02", "04", "03", "06", "03", "01", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19"};
	}


	/**
	 * Order matters here: the key handler exists before the canvas becomes current, records load
	 * before the box is sized, and the worker thread starts only after music, hpBar and renderer
	 * are created.
	 */
	public Game() {

		// These sizes go to LogoScreen only; loadRecords is given the same 320 by 240 as literals.
		int baseWidth = 320;	int baseHeight = 240;

		short DATA_7[][] = {	
				{	107, 0, 15, 17} ,	{18, 0, 17, 17}, {90, 0, 17, 17} ,  {72, 0, 17, 17},
				{	54, 0, 17, 17},	{18, 0, 17, 17} ,  {36, 0, 17, 17}  ,   	{0, 0, 17, 17} };
				musicOn = false;
				busy2 = false;
				splashScreen = new LogoScreen(this, baseWidth, baseHeight);
				battleInfo = new SmsSender();	

				int[][] menuPoints = {
					{6,42} , {28,44}, {65,42} , {86,44},
					{6,55} , {28,57}, {65,55} , {86,57},
					{6,68} , {28,70}, {65,68} , {86,70},
					{6,81} , {28,83},{65,81} , {86,83}
				};

				frameIndex = 0;	resultCode = 0;	 
				autoBattle = new RenderUtil(this);
				chosenList = new ObjectList();

				short DATA_3[] = {-5, -1, -2, -3, -4, -6, -7, 114, 116, 121, 117, 102, 103, 104, 106, 118, 98, 110, 109};

				fadeStep = 16;	fadeSpeed = 0;	fadeFrames = 5; 
				listCount = 3;	iconSize = listCount * spriteRects[0][STAT_MP];
				// Full-screen mode is set before the canvas is shown, so the first paint already
				// has the full screen size.
				this.setFullScreenMode(true);
				input = new KeyHandler(this);
				Display.getDisplay(MainMidlet.mid).setCurrent(this);
				Game self = this;


				Font.getDefaultFont().getHeight();
				loadRecords( saveRecordName, eventTable, codePairs, 320, 240);
				// confirm box: wide enough for the prompt and two buttons
				self.panelW = 2 * spriteRects[0][spacingSmall] + smallFont.stringWidth(self.transitionLabel);
				// Example: panelW starts at 2 * 18 plus the label width; if the label is narrower
				// than 2 * 33 + 5 = 71, the width becomes 36 + 66 + 5 = 107, which leaves room for
				// two row-16 buttons.
				if(smallFont.stringWidth(self.transitionLabel) < 2 * spriteRects[ROW_ENEMY][spacingSmall] + 5)
					self.panelW = 2 * spriteRects[0][spacingSmall] + 2 * spriteRects[ROW_ENEMY][spacingSmall] + 5;	
				// Height is two row-0 margins (36) plus one small-font line plus the 12-pixel
				// row-16 button.
				self.panelH = 2 * spriteRects[0][STAT_MP] + smallFont.getHeight() + spriteRects[ROW_ENEMY][STAT_MP];
				// musicOn is still false here, so updateMusic stops the freshly prefetched player;
				// playback starts only when musicOn is set and updateMusic runs again.
				self.playMusic(MUSIC_FILES[2]);	self.updateMusic();
				 // hpBar is sized to one line of the small font; the Cursor receives this canvas.
				 hpBar = new LyricView(smallFont.getHeight(), 0);		renderer = new Cursor( self);

				new Thread( this).start();
				indexedRecords = true;
	}
		/**
		 * Calls setCurrent again only after markDisplayPending, so a canvas given up through
		 * clearDisplay is put back once; repaint is requested either way.
		 */
		public final void resumeDisplay() {
			if (dirty) {
				dirty = false;
				Display.getDisplay(MainMidlet.mid).setCurrent(this);
			}
				repaint();
			}
	
			/**
			 * Setting a null current Displayable asks MIDP to move the application to the
			 * background; use markDisplayPending so resumeDisplay brings this canvas back.
			 */
			public static void clearDisplay() {
				Display.getDisplay(MainMidlet.mid).setCurrent(null);
			}
	
			public final void markDisplayPending() {
				dirty = true;
			}
		/**
		 * MIDP calls this when the canvas leaves the screen. The player is closed rather than
		 * paused, so updateMusic does nothing until playMusic builds a new one, and showingLoading
		 * stays set because showNotify does not clear it.
		 */
		public final void hideNotify() 
		{	
			showingLoading = true;
			if( musicPlayer != null)
			{
				try {
					musicPlayer.stop();
					musicPlayer.close();
					musicPlayer = null;
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			}
				// Clears the key handler's state on every hide, whether or not music was playing.
				input.reset();
			}
		public final void showNotify()
		{
		
		}
		
	/**
	 * Expects teamList, heroList, equippedList and bagItems to exist already, since only actorList
	 * is created here. Hero 1001 is forced to team leader, and a hero is added to teamList and
	 * heroList only when its isTeamLeader flag is set. heroList index 0 must therefore hold a
	 * leader before hero is read.
	 */
	private void initObjects()
	{
				for(int i = 1001; i <= 1003; i++)
				{
		
					HeroUnit hero1 = new HeroUnit(i, 0, 0, 3);
					hero1.applyStats();
					hero1.createUnitSprite(2);
					if(i == 1001)
						hero1.isTeamLeader = true;
					if(hero1.isTeamLeader)
					{
						teamList.add(hero1);
						heroList.add(hero1);
					}
		
				}
		
			hero =(HeroUnit)heroList.get(0);
			actorList = new ObjectList();
				// Adds items 631 to 636 with quantity 1 each through addItem2.
				for(int i1 = 631; i1 <= 636; i1++)
					addItem2(i1, 1);
		
		
				// Equipment ids 9 to 13 and 17 to 25 give 14 entries, all with flag 2.
				for(int i2 = 9; i2 <= 13; i2++)
				{
					ScriptEntry entry1 = new ScriptEntry(i2, itemTable, assets);
					entry1.flag = 2;
					equippedList.add(entry1);
				}
		
				for(int j2 = 17; j2 <= 25; j2++)
				{
					ScriptEntry entry2 = new ScriptEntry(j2, itemTable, assets);
					entry2.flag = 2;
					equippedList.add(entry2);
				}
		
			// The bag always starts with entries -1 and -2, which getItemNameOf gives fixed
			// labels.
			bagItems.add(new ScriptEntry(-1, itemTable, assets));
			bagItems.add(new ScriptEntry(-2, itemTable, assets));
				// Each slot loads separately; an IOException in one slot is printed and the
				// remaining slots still load.
				for(int k2 = 0; k2 < boxCount; k2++)
				{
		
					try
					{
						if (false) {
							throw (IOException) null;
						}
						loadGameRecord(k2);
					}
					catch(IOException ioexception)
					{
						ioexception.printStackTrace();
					}
				}
		
			}
		
		
	/**
	 * Builds two handler pairs: NpcManager handles the ScriptPlayer, and ScriptAction is the scene
	 * of a ScriptEngine built with 3. Both managers keep a reference to this canvas.
	 */
	private void initHandlers()
	{
			eventQueue = new ScriptPlayer();
			messageBox = new NpcManager(this);
			eventQueue.setHandler(messageBox);
			effects = new ScriptEngine(3);
			dialogState2 = new ScriptAction(this);
			effects.setScene(dialogState2);
		
		}
		
	/**
	 * Returns text chosen by id range. For ids 1001 to 1999, records are 4 strings long and
	 * indexed directly: << binds looser than -, so id 1003 with field 2 reads index (2 << 2) + 2 =
	 * 10. For ids 0 to 999, it searches the 4-string records whose second entry holds the id. For
	 * ids 2000 to 2999 and 3000 to 3499, it searches 3-string records in enemyDescriptions and
	 * returns the third string whatever field is. Any other id, or a failed enemy search, returns
	 * null. A non-numeric id string makes parseInt throw NumberFormatException.
	 */
	public static String getNpcText(int id, int field)
	{
					if ((id >= 1001) && (id <= 1999)) {
						return heroDescriptions[((id - 1001 << 2) + field)];
					}
					if ((id >= 0) && (id <= 999)) {
						String[] descriptions = heroDescriptions;
						for (int j = 0; j < heroDescriptions.length / 4; j++) {
							if (Integer.parseInt(heroDescriptions[(1 + (j << 2))]) == id) {
								return descriptions[((j << 2) + field)];
							}
						}
						// A miss in the 0 to 999 range prints a message naming the id before
						// returning.
						System.out.println(new StringBuffer().append("Error! do not find the npc with id :").append(id).append(" in hero_des.txt").toString());
						int k = -1;
						return descriptions[((k << 2) + field)];
					}
					if ((id >= 2000) && (id <= 2999)) {
						for (int i = 0; i < enemyDescriptions.length / 3; i++) {
							if (Integer.parseInt(enemyDescriptions[(i * 3 + 1)]) == id)
								return enemyDescriptions[(2 + i * 3)];
						}
					} else if ((id >= 3000) && (id < 3500)) {
						for (int i = 0; i < enemyDescriptions.length / 3; i++) {
							if (Integer.parseInt(enemyDescriptions[(i * 3 + 1)]) == id)
								return enemyDescriptions[(2 + i * 3)];
						}
					}
					return null;
				}
		
	/**
	 * faceNameTable is read as triples: the first string is the numeric id and the second is
	 * returned. If no id matches, it prints a message and returns null.
	 */
	public static String getFaceName(int faceId, int field)
	{
					int i = 0;
					for (i = 0; i < faceNameTable.length / 3; i++) {
						if (Integer.parseInt(faceNameTable[i * 3]) == faceId) {
							return faceNameTable[i * 3 + 1];
						}
					}
					System.out.print(new StringBuffer().append("Error in mainCanvas::getFaceData() ! no index = ").append(faceId).append("found in FACE_NAME[][]").toString());
					return null;
				}
		
	/**
	 * An entry with scriptId -1 gets a fixed label instead of its table label; every other entry
	 * uses getLabel.
	 */
	private static String getItemNameOf(ScriptEntry entry)
	{
					if (entry.scriptId == -1)
						return "金钱";
					if (entry.scriptId == -1)
						return "五行点数";
					return entry.getLabel();
				}
		
	/**
	 * Builds a temporary ScriptEntry from the id and applies the same naming rule as
	 * getItemNameOf.
	 */
	public static String getItemNameById(int itemId)
	{
					ScriptEntry entry = new ScriptEntry(itemId, itemTable, assets);
					if (entry.scriptId == -1)
						return "金钱";
					if (entry.scriptId == -1)
						return "五行点数";
					return entry.getLabel();
				}
		
	// only these tracks are loaded; any other name stops the music
	public final void playMusic(String musicName)
	{
					// For a name outside the list, loaded is cleared and any old player is closed,
					// so updateMusic returns at once and nothing plays.
					if ((musicName.equals("/music/forest.mid")) || (musicName.equals("/music/battle.mid")) || (musicName.equals("/music/city.mid")) || (musicName.equals("/music/001.mid")) || (musicName.equals("/music/cave.mid")) || (musicName.equals("/logo/sound1.mid")))
					{
						try {
							// The previous player is closed first, so only one player exists at a
							// time.
							if (musicPlayer != null) {
								musicPlayer.close();
								musicPlayer = null;
							}
							// The name of the previous track is kept in pendingText only when the
							// canvas is not in the hidden or loading state.
							if (!showingLoading) {
								pendingText = currentMusicName;
							}
							currentMusicName = musicName;
							System.out.println(new StringBuffer().append("music_name = ").append(musicName).toString());
		
							// The resource opens from the jar as MIDI; realize and prefetch make
							// the later start in updateMusic fast, and a loop count of -1 repeats
							// the track without end.
							musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicName), "audio/midi");
							musicPlayer.realize();
							musicPlayer.prefetch();
							musicPlayer.setLoopCount(-1);
							loaded = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							loaded = false;
							musicPlayer = null;
						}
					} else {
						loaded = false;
						if (musicPlayer != null) {
							musicPlayer.close();
							musicPlayer = null;
						}
					}
				}
		
	/**
	 * Decides from three flags: musicOn off stops the player; with musicOn on, busy2 set or a
	 * failed load also stops it; otherwise the player starts unless it is already running.
	 * Stopping keeps the player, so a later call can resume it.
	 */
	public final void updateMusic()
	{
		
					if (musicPlayer == null) {
						return;
					}
					if (!musicOn) {
						try {
							musicPlayer.stop();
						} catch (MediaException ex) {
							ex.printStackTrace();
							return;
						}
					}else {
					
						if ((busy2) || (!loaded))
							try {
								musicPlayer.stop();
							} catch (MediaException ex) {
								ex.printStackTrace();
								return;
						}else
		
						try {
							// 400 is Player.STARTED
							if (musicPlayer.getState() != 400)
								musicPlayer.start();
							}catch (Exception ex) {
									ex.printStackTrace();
					}
				}
			}
		
		
	/**
	 * Unlike updateMusic, this closes and drops the player, so only a new playMusic call can bring
	 * music back; being static, it can run without a Game instance.
	 */
	public static void stopMusic()
		{
			if (musicPlayer != null) {
				musicPlayer.close();
				musicPlayer = null;
			}
	
		}
	}
