/*
 * Game is the full-screen canvas that builds and holds the game's shared state. Its constructor
 * creates the splash screen, the key handler and the render and cursor helpers, makes itself the
 * current display, loads saved records and sizes the confirm box from the sprite table. It then
 * starts a thread on itself. Much of the state is static (sprite rectangle tables, item and team
 * lists, text tables, the music player), so other classes reach it without an instance. Lookup
 * helpers map numeric ids to text in the description tables. Music runs as a cycle: playMusic
 * builds a looping player, updateMusic starts or stops it from the musicOn, musicHeld and loaded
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import unnamed.FlagTable;
import unnamed.Monster;
import unnamed.Monster2;
import unnamed.Sprite;
import unnamed.Tools;

/**
 * musicPaths, used in the constructor, is not declared here, so it comes from GameConfig;
 * Runnable is needed because the constructor starts a Thread on this object.
 */
public final class Game extends Canvas implements GameConfig, Runnable{
	public static boolean debugMode = false;
	public static boolean cloudsShown = true;
	public static boolean cheatMode = false;
	/** Read by KeyHandler: while set, LSK and 5 give 262144 instead of 32. */
	public static boolean specialMode;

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
	public int selectedSlot;
	public int result;
	public int nowDepth;

	private Image loadingImage;

	private FrameAnimator cursorSprite;
	public static Image spriteSheet;
	public static int COL_WIDTH = 2;

	/**
	 * Used as a column index into spriteRects rows; column 3 acts as a height in the constructor's
	 * confirm-box sizing.
	 */
	public static int COL_HEIGHT = 3;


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
	public static int ROW_FOOTER_ICON	= rowHeight + 2;

	public static Image cachedImage;

	/**
	 * Each row has four entries read by column index; the constructor treats column 2
	 * (COL_WIDTH) as a width and column 3 (COL_HEIGHT) as a height, e.g. row 0 gives 18 by 18 and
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
	/**
	 * Footer icon rows, copied into GameConfig's LIMIT_FIRST to LIMIT_FOURTH: the 19x12 pairs 14
	 * and 55, and the 33x12 pairs 16 and 18, which drawSprite skips.
	 */
	public static int limitFirst = 14;
	public static int limitSecond = 55;
	public static int limitThird = 16;
	public static int limitFourth = 18;
	private static int menuHeight = 57;
	public static int dialogBoxWidth = 176;
	public static int panelHeight = 208;
	public static FrameAnimator arrowSprite;
	public static Image mapShadowImage;
	public static boolean scriptsPaused;
	public static boolean autoMoveActive;
	public boolean backdropPending;
	public boolean refreshPending;

	private int tickCounter								= 0;
	private static int timerSlots									= 3;
	/**
	 * The three slot arrays take their length from timerSlots once at class load, so they stay at
	 * length 3 even if timerSlots changes later.
	 */
	private static boolean[] enabledFlags							= new boolean[timerSlots];
	private static boolean[] flashVisible							= new boolean[timerSlots];
	private static int[] slotTimers									= new int[timerSlots];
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
	public static int panelWidth									= 320 - 2 * spriteRects[0][COL_HEIGHT] - 20;
	public boolean dialogOpen;


	private int savedHeroX								= -1;
	private int savedHeroY								= -1;
	private boolean savedAutoMove							= false;
	private int tierOneMax								= 75;
	private int tierOneRange								= 25;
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
	public static LyricView secondOptionView;
	public static boolean canInput;
	public static ScriptEngine effects;
	public static ScriptAction scriptActions;
	public static ScriptPlayer eventQueue;
	public static NpcManager messageBox;
	private static boolean needsRepaint;
	private static int pushedState;
	private static int olderState;
	private byte phase;
	private int[] menuOptions							= {2, 3, 4, 5, 6, 7, 8};
	public boolean musicOn;
	private boolean musicHeld;
	private boolean loaded;
	private String currentMusicName;
	private String previousMusicName;
	public static Player musicPlayer;
	public static boolean showingLoading;
	public static int fadeAlpha;
	public static int offsetY;
	public static int offsetX;
	public static int frameCount;
	public static int mode;
	public static int fadeAlpha2;
	public Image coinIcon;
	private static int hintOverlay;
	public int boxPage;
	public int cursorRow;
	public int cursorCol;
	public boolean pauseFlag;
	public boolean confirmPending;
	LogoScreen splashScreen;
	public boolean resumePromptShown;
	public static boolean needsRedraw;

	private SmsSender battleInfo;
	private static int loopTicks;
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

	ObjectList menuItems;
	int introFrame;
	private boolean newGameStarted;
	private Image exitImage;
	private boolean showExitInfo;
	public int frameIndex = 0;
	private int resultCode						= 0;
	String helpTitle;
	public static boolean exitRequested;
	public static int screenMode;
	public boolean fadeOutDone;
	public boolean boxOpening;
	public boolean saveMode;
	public boolean loadMode;
	public boolean inputLocked;
	public int transitionReason;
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
	/** While set, object 401 reports no trigger to the scripts. */
	public boolean locked;
	/** Set by the script action readScript when it changes the scene. */
	public boolean sceneChanged;
	/** One-shot request handled by the next readScript: the cut-scene handler goes to state 0. */
	public static boolean needsReset;
	/** In scene 17, closing a popup lowers pendingCount. */
	public static int currentScene;
	public int pendingCount;
	/** Cleared when the cut-scene's save window has closed. */
	public static String pendingScript;
	/** Text of the script action setFightShopList. */
	public static String messageText;
	/** While set, MapView covers the view with fadeColor over layer 3 and skips layer 4. */
	public static boolean hideMapLayer;
	public static int fadeColor;
	/** While set, MapView leaves the clouds where they are. */
	public static boolean skipClouds;
	/** While either is set, MapView draws no pointer over the nearest object. */
	public boolean inMenu;
	public boolean inEvent;
	int listCount								= 3;
	int nextState;
	/**
	 * 3 * 18 = 54; the constructor assigns the same value again through listCount.
	 */
	public int iconSize							= 3 * spriteRects[0][COL_HEIGHT];
	private int promptTweenSteps						= 3;
	/**
	 * The width of this prompt in smallFont decides the confirm-box width in the constructor.
	 */
	private String overwritePromptText					= "是否覆盖？";
	private int panelW;
	private int panelH;
	public int overwritePromptState;
	public boolean inBattle;
	private static boolean pendingTick;
	private boolean chargeSent;
	private int dialogState;
	private int dialogOffset						= 3;
	private boolean dialogConfirmed;
	private String[] topLines;
	private String[] bottomLines;
	public static String currentEvent;
	private static int boxOpenState;
	private boolean boxPausedScripts;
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
	public boolean transitionRunning;
	private int transitionColor;
	private int transitionDirection;
    public static LyricView hintView;
    private FrameAnimator loadingAnim;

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
				musicHeld = false;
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
				listCount = 3;	iconSize = listCount * spriteRects[0][COL_HEIGHT];
				// Full-screen mode is set before the canvas is shown, so the first paint already
				// has the full screen size.
				this.setFullScreenMode(true);
				input = new KeyHandler(this);
				Display.getDisplay(MainMidlet.mid).setCurrent(this);
				Game self = this;


				Font.getDefaultFont().getHeight();
				loadRecords( saveRecordName, eventTable, codePairs, 320, 240);
				// confirm box: wide enough for the prompt and two buttons
				self.panelW = 2 * spriteRects[0][COL_WIDTH] + smallFont.stringWidth(self.overwritePromptText);
				// Example: panelW starts at 2 * 18 plus the label width; if the label is narrower
				// than 2 * 33 + 5 = 71, the width becomes 36 + 66 + 5 = 107, which leaves room for
				// two row-16 buttons.
				if(smallFont.stringWidth(self.overwritePromptText) < 2 * spriteRects[ROW_ENEMY][COL_WIDTH] + 5)
					self.panelW = 2 * spriteRects[0][COL_WIDTH] + 2 * spriteRects[ROW_ENEMY][COL_WIDTH] + 5;	
				// Height is two row-0 margins (36) plus one small-font line plus the 12-pixel
				// row-16 button.
				self.panelH = 2 * spriteRects[0][COL_HEIGHT] + smallFont.getHeight() + spriteRects[ROW_ENEMY][COL_HEIGHT];
				// musicOn is still false here, so updateMusic stops the freshly prefetched player;
				// playback starts only when musicOn is set and updateMusic runs again.
				self.playMusic(musicPaths[2]);	self.updateMusic();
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
				} catch (Exception ex) {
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
	 * heroList only when its selected flag is set. heroList index 0 must therefore hold a
	 * leader before hero is read.
	 */
	private void initObjects()
	{
				for(int i = 1001; i <= 1003; i++)
				{
		
					HeroUnit newHero = new HeroUnit(i, 0, 0, 3);
					newHero.applyStats();
					newHero.createUnitSprite(2);
					if(i == 1001)
						newHero.selected = true;
					if(newHero.selected)
					{
						teamList.add(newHero);
						heroList.add(newHero);
					}
		
				}
		
			hero =(HeroUnit)heroList.get(0);
			actorList = new ObjectList();
				// Adds items 631 to 636 with quantity 1 each through addToInventory.
				for(int i1 = 631; i1 <= 636; i1++)
					addToInventory(i1, 1);
		
		
				// Equipment ids 9 to 13 and 17 to 25 give 14 entries, all with flag 2.
				for(int i2 = 9; i2 <= 13; i2++)
				{
					ScriptEntry equipEntry = new ScriptEntry(i2, itemTable, assets);
					equipEntry.flag = 2;
					equippedList.add(equipEntry);
				}
		
				for(int j2 = 17; j2 <= 25; j2++)
				{
					ScriptEntry equipEntry = new ScriptEntry(j2, itemTable, assets);
					equipEntry.flag = 2;
					equippedList.add(equipEntry);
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
			scriptActions = new ScriptAction(this);
			effects.setScene(scriptActions);
		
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
						return null;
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
	 * Entries with scriptId -1 and -2 get fixed labels instead of their table labels; every other
	 * entry uses getLabel.
	 */
	private static String getItemNameOf(ScriptEntry entry)
	{
					if (entry.scriptId == -1)
						return "金钱";
					if (entry.scriptId == -2)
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
					if (entry.scriptId == -2)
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
							// The name of the previous track is kept in previousMusicName only when the
							// canvas is not in the hidden or loading state.
							if (!showingLoading) {
								previousMusicName = currentMusicName;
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
	 * Decides from three flags: musicOn off stops the player; with musicOn on, musicHeld set or a
	 * failed load also stops it; otherwise the player starts unless it is already running.
	 * Stopping keeps the player, so a later call can resume it. A player that has reached its end
	 * may have closed itself, and stop then throws IllegalStateException, so any exception is caught.
	 */
	public final void updateMusic()
	{
		
					if (musicPlayer == null) {
						return;
					}
					if (!musicOn) {
						try {
							musicPlayer.stop();
						} catch (Exception ex) {
							ex.printStackTrace();
							return;
						}
					}else {
					
						if ((musicHeld) || (!loaded))
							try {
								musicPlayer.stop();
							} catch (Exception ex) {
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
	

    /**
     * One frame of the game; it is not re-entrant, and screenGraphics is set for helpers during
     * the call and set back to null on both normal exits.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // Published statically so the draw helpers called below can reach the current Graphics
        // without a parameter.
        screenGraphics = graphics;
        graphics.setFont(smallFont);

        // 等待按键后开始播放音乐
        if (showingLoading) {
            // Key-wait screen: black fill and a centred prompt until mask 262176 is pressed, which
            // starts the remembered track and resets the hint overlay; the early return skips the
            // timers and all state logic, so nothing else advances while it waits.
            try {
                fillRectColor(0, 0, 320, 240, 0);
                screenGraphics.setColor(16777215);
                // Centres the prompt on the 320x240 screen, e.g. a text 60 pixels wide starts at x
                // = (320 - 60) / 2 = 130.
                Tools.drawText(screenGraphics, "按5键继续", (320 - smallFont.stringWidth("按5键继续")) / 2,
                        (240 - smallFont.getHeight()) / 2, 20);
                resumePromptShown = true;
                if (KeyHandler.isPressed(262176)) {
                    playMusic(currentMusicName);
                    showingLoading = false;
                    updateMusic();
                    backdropPending = true;
                    hintOverlay = 0;
                    input.reset();
                }
                // Released before the early return as well, since the normal cleanup at the end of
                // paint is not reached on this path.
                screenGraphics = null;
                painting = false;
                return;
            } catch (Exception ignored) {
            }
        }
        // count down the timed entries and clear their flags when they expire
        for (int i = 0; i < timerSlots; i++) {
            // Entries at zero or below are left alone; a value of 3 reaches zero on the third
            // paint, which clears both flags of that slot.
            if (slotTimers[i] > 0) {
                slotTimers[i]--;
                if (slotTimers[i] == 0) {
                    flashVisible[i] = false;
                    enabledFlags[i] = false;
                }
            }
        }
        // First switch: per-state drawing and updating; key handling for several states follows in
        // the handleInput block below.
        switch (currentState) {
            case 0: {
                splashScreen.paint(screenGraphics);
                // Compared for equality, so the splash choice reacts only when that exact single
                // mask is pressed, not when other keys are held with it.
                int keys = KeyHandler.pressedKeys;
                switch (splashScreen.state) {
                    case 1:
                        if (keys == 4096) {
                            splashScreen.game.musicOn = true;
                            splashScreen.game.playMusic("/logo/sound1.mid");
                            // With the MMAPI Player a loop count of 1 plays the logo sound once
                            // instead of repeating it.
                            musicPlayer.setLoopCount(1);
                            splashScreen.game.updateMusic();
                            splashScreen.state++;
                        }
                        if (keys == 8192) {
                            splashScreen.game.musicOn = false;
                            splashScreen.state++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                // Draws the loading screen on every frame of this state; the phase switch below
                // only decides whether a work step also runs.
                loadLoadingScreen();
                // Phase walk: 0 becomes 1; step 1 sets 58 and the trailing increment makes 59; 59
                // becomes 60; step 60 sets 98, giving 99; 99 becomes 100; step 100 sets 0, giving
                // 1. Each heavy step therefore runs alone, with an idle frame before the next one.
                switch (phase) {
                    // First step: map title table, the first map, the arrow sprite and the map
                    // shadow image, with musicHeld raised around updateMusic for the duration of
                    // loading.
                    case 1:
                        musicHeld = true;
                        updateMusic();
                        bufferList = new ObjectList();
                        dialogText = Tools.readStringTable("/script/map_des.txt");
                        background = new MapView(this);
                        currentLevel = "/map/001.j11";
                        background.loadMap(currentLevel);
                        arrowSprite = new FrameAnimator(new Sprite("/UI/arrow.j10"));
                        mapShadowImage = Tools.loadImage("/UI/shadow_map.png");
                        Tools.loadImage("/UI/s_menu.png");
                        phase = 58;
                        break;
                    // Second step: static item, skill, hero, face and box tables, then fresh
                    // object lists; the lists must exist before a save record is read into them.
                    case 60:
                        System.gc();
                        assets = new ScriptData("medicien");
                        itemTable = new ScriptTable2("equipment");
                        skillTable = new SkillTable("skill");
                        heroData = Tools.readShortTable("/script/hero.txt");
                        heroDescriptions = Tools.readStringGrid("/script/hero_des.txt");
                        faceNameTable = Tools.readStringGrid("/script/head_des.txt");
                        boxData = Tools.readShortGrid("/script/box.txt");
                        System.gc();
                        teamList = new ObjectList();
                        heroList = new ObjectList();
                        consumables = new ObjectList();
                        equippedList = new ObjectList();
                        new ObjectList();
                        bagItems = new ObjectList();
                        dropList = new ObjectList();
                        if (loadMode) {
                            // 读取存档进入游戏
                            try {
                                // Record path: the hero is taken from the first entry of heroList,
                                // so the record must have filled it, and the script engine reads
                                // record selectedSlot + 1.
                                loadGameRecord(selectedSlot);
                                System.out.println("selectedIndexD2 == " + selectedSlot);
                                hero = (HeroUnit) heroList.get(0);
                                actorList = new ObjectList();
                                initHandlers();
                                effects.loadFromRecord(selectedSlot + 1);
                                loadMode = false;
                                // Continues the play clock from the slot's stored time instead of
                                // restarting it at zero.
                                loadStartTime = System.currentTimeMillis() - loadTimes[selectedSlot];
                            } catch (IOException iie) {
                                // A slot that cannot be read goes back to the title, not into the field.
                                iie.printStackTrace();
                                loadMode = musicHeld = false;
                                currentState = 2;
                                initTitle();
                                phase = 0;
                                break;
                            }
                        } else {
                            // New-game path builds the starting objects and handlers; newGameStarted is
                            // set only when the title's New Game entry started this load.
                            initObjects();
                            initHandlers();
                            if (newGameStarted) {
                                currentMapPath = savedMapPath;
                                newGameStarted = false;
                            }
                        }
                        phase = 98;
                        break;
                    // Last step: hands over to the field (state 10) after loading the map script,
                    // and the trailing increment leaves phase at 1 for the next loading sequence.
                    case 100:
                        phase = 0;
                        autoMoveActive = false;
                        currentState = 10;
                        effects.loadScript(currentMapPath);
                        canInput = true;
                        scriptsPaused = false;
                        // For this one map script the engine's tasks run five times straight away,
                        // before the first field frame is drawn.
                        if (currentMapPath.equals("/spa/001.spa")) {
                            effects.runTasks();
                            effects.runTasks();
                            effects.runTasks();
                            effects.runTasks();
                            effects.runTasks();
                        }
                        // The map description table is needed only while loading and is dropped
                        // before the GC hint.
                        dialogText = null;
                        System.gc();
                        musicHeld = false;
                        updateMusic();
                        // Puts the hero at the stored position when one was recorded and restores
                        // the free-movement mode that went with it.
                        if (savedHeroX != -1 && savedHeroY != -1) {
                            hero.posX = savedHeroX;
                            hero.posY = savedHeroY;
                            autoMoveActive = savedAutoMove;
                        }
                        break;
                    default:
                        break;
                }
                // Runs on every frame of this state, including idle phases, which is what moves
                // the counter between work steps.
                phase++;
                break;
            }
            case 2: {
                // Advances every title frame; the blink, fade and menu checks below all key off
                // this value.
                introFrame++;
                Tools.drawImage(screenGraphics, titleImage, 0, 0);
                // A pending save-slot scene from Continue replaces the title logic until
                // updateScene reports completion.
                if (loadMode) {
                    if (updateScene()) {
                        loadMode = false;
                    }
                    break;
                }
                smallFont.stringWidth("请按5键继续");
                // Frames below zero draw a fade over the title, with opacity derived from
                // introFrame over 20 frames.
                if (introFrame < 0) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    Tools.fillScreen(screenGraphics, 0, 0, 320, 240, 0, 255 - introFrame * 255 / 20);
                    break;
                }
                // The prompt shows on frames whose remainder mod 4 is 2 or 3, so it blinks; frame
                // 19 wraps back to 0, so the blink repeats until confirm jumps introFrame to 30.
                if (introFrame < 20) {
                    if (introFrame % 4 >= 2) {
                        drawOutlinedText("请按5键继续", 160, 192 + smallFont.getHeight() / 2, 17, 7084319, 16777119);
                    }
                    if (introFrame >= 19) {
                        introFrame = 0;
                    }
                    break;
                }
                // Frames 20 to 30 show only the title image; from 31 the selected panel and its
                // two arrows are drawn every frame.
                if (introFrame > 30) {
                    int menu_idx = ((Integer) menuItems.get(menuItems.cursor)).intValue();
                    // Centres the panel horizontally and lifts it by two thirds of its height,
                    // e.g. a row 90 wide and 30 high draws at x 115, y 212 - 20 = 192.
                    Tools.drawImageRect(screenGraphics, menuImage, (320 - panelSizes[menu_idx][COL_WIDTH]) / 2,
                            212 - (panelSizes[menu_idx][COL_HEIGHT] << 1) / 3, panelSizes[menu_idx]);
                    // 两侧的箭头
                    int leftX = 160 - (panelSizes[menu_idx][COL_WIDTH] << 1) / 3 - panelSizes[0][COL_WIDTH];
                    screenGraphics.setClip(0, 0, 320, 240);
                    // loopTicks % 3 shifts each arrow outward by 0 to 2 pixels, so the arrows
                    // wobble as that counter advances.
                    Tools.drawImageRect(screenGraphics, menuImage, leftX - loopTicks % 3,
                            209 - panelSizes[0][COL_HEIGHT] / 2, panelSizes[0]);
                    int rightX = 160 + (panelSizes[menu_idx][COL_WIDTH] << 1) / 3;
                    screenGraphics.setClip(0, 0, 320, 240);
                    Tools.drawImageRect(screenGraphics, menuImage, rightX + loopTicks % 3,
                            209 - panelSizes[1][COL_HEIGHT] / 2, panelSizes[1]);
                }
                break;
            }
            // Help (4) and about (5) share one path; which text shows depends on what the title or
            // menu loaded into hpBar before switching.
            case 4:
            case 5:
                updateTitle();
                renderer.drawHelpPage(screenGraphics);
                break;
            case 10: {
                paintGame: {
                    // The whole map-and-dialog update below runs only while the hint overlay is
                    // closed.
                    if (hintOverlay == 0) {
                        if (inBattle) {
                            updateDialog(lastKeyCode);
                        } else {
                            // A pending scene gets one map repaint as a backdrop; backdropPending is then
                            // cleared so later frames leave the drawing to updateScene.
                            if (backdropPending && saveMode) {
                                background.paint(screenGraphics);
                                backdropPending = false;
                            } else if (!saveMode && !inputLocked && !loadMode && !inBattle && scriptActions.step != 2) {
                                background.updateCamera(hero);
                                background.paint(screenGraphics);
                                // Loaded lazily on the first field frame and kept afterwards; the
                                // left half of the image is drawn at the bottom-left corner, the
                                // right half at the bottom-right.
                                if (spriteSheet == null) {
                                    spriteSheet = Tools.loadImage("/UI/ui-7.png");
                                }
                                Tools.drawImageRegion(screenGraphics, spriteSheet, 0, 240 - spriteSheet.getHeight(),
                                        0, 0, spriteSheet.getWidth() >> 1, spriteSheet.getHeight());
                                Tools.drawImageRegion(screenGraphics, spriteSheet,
                                        320 - (spriteSheet.getWidth() >> 1), 240 - spriteSheet.getHeight(),
                                        spriteSheet.getWidth() >> 1, 0, spriteSheet.getWidth() >> 1,
                                        spriteSheet.getHeight());
                                if (coinIcon == null) {
                                    coinIcon = Tools.loadImage("/UI/ui-16.png");
                                }
                                // Right-aligns icon plus count 5 pixels from the edge, e.g. icon
                                // 16 wide and text 24 wide gives x 275, with the digits starting
                                // at 292.
                                int xx = 320 - coinIcon.getWidth() - boldFont.stringWidth(String.valueOf(findSpecialItemA())) - 5;
                                screenGraphics.setClip(0, 0, 320, 240);
                                screenGraphics.drawImage(coinIcon, xx, 0, 20);
                                screenGraphics.setColor(14360807);
                                screenGraphics.setFont(boldFont);
                                screenGraphics.drawString(String.valueOf(findSpecialItemA()), xx + coinIcon.getWidth() + 1, 4, 20);
                                screenGraphics.setFont(smallFont);
                            }
                            // The map's track is (re)built only when it differs from the one
                            // playing, as playMusic closes and rebuilds the player; a map that
                            // names no track keeps the current one.
                            if (background.musicName != null && !background.musicName.equals(currentMusicName)) {
                                playMusic(background.musicName);
                                updateMusic();
                            }
                            // Chest gift sequence: the first gift was shown when the chest opened,
                            // and each time the message box reports isPopupClosed the next one is
                            // shown and added to the bag.
                            if (dialogOpen) {
                                // 逐条显示宝箱获得的物品
                                if (dialogOpen && messageBox.isPopupClosed()) {
                                    // With three candidates, indices 1 and 2 are shown on later
                                    // passes, and the pass after index 2 clears dialogOpen.
                                    if (background.chestItemIndex < background.chestItems.size() - 1) {
                                        background.chestItemIndex++;
                                        int[] gift = (int[]) background.chestItems.get(background.chestItemIndex);
                                        String Separate = "";
                                        String nnName = getItemNameOf(new ScriptEntry(gift[0], itemTable, assets));
                                        messageBox.showPopupText("获得了" + Separate + nnName + Separate + "×" + gift[1], 15, true);
                                        addToInventory(gift[0], gift[1]);
                                    } else {
                                        dialogOpen = false;
                                    }
                                }
                            } else {
                                // NPC page sequence: for each flagged actor, opacity is used as the
                                // current page index into its matrix.
                                if (boxOpening) {
                                    if (!messageBox.isDialogDone()) {
                                        // Leaves the labelled block, so scene, lock and transition
                                        // updates wait until the message box is open again.
                                        break paintGame;
                                    }
                                    for (int i = 0; i < actorList.size(); i++) {
                                        if (((GameObject) actorList.get(i)).dead) {
                                            // With a matrix of three pages, opacity moves 0 to 1 to
                                            // 2; at 2 the check 2 + 1 >= 3 resets it to 0, calls
                                            // selectSlot and ends boxOpening.
                                            if (((GameObject) actorList.get(i)).opacity + 1 >= ((GameObject) actorList.get(i)).matrix.length) {
                                                ((GameObject) actorList.get(i)).opacity = 0;
                                                selectSlot(i);
                                                boxOpening = false;
                                            } else {
                                                ((GameObject) actorList.get(i)).opacity++;
                                                messageBox.openDialog(((Monster2) actorList.get(i)).matrix[((GameObject) actorList.get(i)).opacity]);
                                            }
                                        }
                                    }
                                }
                                // The scene update must finish before the lock and transition
                                // steps run; while it returns false, the rest of the block is
                                // skipped.
                                if (saveMode) {
                                    if (!updateScene()) {
                                        break paintGame;
                                    }
                                    saveMode = false;
                                }
                                // Both branches call the same method, so while locked the message
                                // box is shown every frame whatever confirmPending holds.
                                if (inputLocked) {
                                    if (confirmPending) {
                                        scriptActions.drawShopWindow();
                                    } else {
                                        scriptActions.drawShopWindow();
                                    }
                                }
                                // Map transitions are checked only when no chest gifts are
                                // pending.
                                if (!dialogOpen) {
                                    runTransition();
                                }
                            }
                        }
                    }
                }
                // Mask 1 toggles the hint overlay unless the renderer is in state 3; opening it
                // lays out lastText and hintText in a LyricView 190 pixels wide.
                if (renderer.state != 3) {
                    switch (hintOverlay) {
                        case 0:
                            if (KeyHandler.isPressed(1)) {
                                (hintView = new LyricView(smallFont.getHeight())).loadFromResource(lastText, 3, this.hintText);
                                hintView.layout(smallFont, 1, 190, 100);
                                hintOverlay = 1;
                            }
                            break;
                        case 1:
                            if (KeyHandler.isPressed(1)) {
                                hintOverlay = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // While open, the overlay panel is drawn at 55,65 sized 210x110 with the hint
                // inside, and input is reset each frame so no other key reaches the field.
                if (hintOverlay == 1) {
                    renderer.select(renderer.cursorIndex);
                    graphics.setClip(55, 65, 210, 110);
                    renderer.drawRegion(graphics, 55, 65, 210, 110);
                    hintView.drawWithMode(graphics, 1, 60, 70, 4);
                    input.reset();
                }
                break;
            }
            case 11:
                updateBattle();
                break;
            case 12:
                advanceState();
                break;
            case 14:
                resetState();
                break;
            case 15:
                renderer.drawMenu(graphics, false);
                break;
            case 16:
                renderer.drawPage(graphics);
                break;
            case 17:
                renderer.drawList(graphics);
                break;
            case 18:
                renderer.drawCells(graphics);
                break;
            case 19:
                renderer.drawShop(graphics);
                break;
            // Music settings screen; the title images are reloaded if New Game dropped them
            // earlier.
            case 23: {
                // 设置音乐
                if (titleImage == null) {
                    titleImage = Tools.loadImage("/screen_title.png");
                    menuImage = Tools.loadImage("/title_menu.png");
                }
                screenGraphics.setClip(0, 0, 320, 240);
                Tools.drawImage(screenGraphics, titleImage, 0 + RenderUtil.originX, 0 + RenderUtil.originY);
                // Box sized from the font: ten CJK character widths by two lines, e.g. 12-pixel
                // characters give a box 120 wide.
                int boxWidth = 10 * smallFont.stringWidth("日");
                int boxHeight = 2 * smallFont.getHeight();
                // The outer box is centred and raised 15 pixels; the inner box takes the right
                // half, inset 4 pixels on each side, and frames the on/off value.
                drawBorderedBox((320 - boxWidth) / 2, (240 - boxHeight) / 2 - 15, boxWidth, boxHeight + 3, 7748661, true);
                drawBorderedBox((320 - boxWidth) / 2 + boxWidth / 2 + 4, (240 - boxHeight) / 2 - 15 + 4,
                        boxWidth / 2 - 8, boxHeight - 8, 12163690, false);
                // The label is centred in the left quarter of the box and the value in the right
                // three-quarter mark, both on the same baseline.
                drawOutlinedText("游戏音乐", boxWidth / 4 + (320 - boxWidth) / 2,
                        -2 + boxHeight / 2 - smallFont.getHeight() / 2 + (240 - boxHeight) / 2 - 15 + 2, 17, 7084319, 16777119);
                if (musicOn) {
                    drawOutlinedText("已打开", boxWidth * 3 / 4 + (320 - boxWidth) / 2,
                            -2 + boxHeight / 2 - smallFont.getHeight() / 2 + (240 - boxHeight) / 2 - 15 + 2, 17, 7084319, 16777119);
                } else {
                    drawOutlinedText("已关闭", boxWidth * 3 / 4 + (320 - boxWidth) / 2,
                            -2 + boxHeight / 2 - smallFont.getHeight() / 2 + (240 - boxHeight) / 2 - 15 + 2, 17, 7084319, 16777119);
                }
                renderCursor();
                // Confirm toggles the music and applies it at once; key 8192 returns to the title
                // without further change.
                if (KeyHandler.isPressed(0x1020 | 0x40000)) {
                    input.reset();
                    musicOn = !musicOn;
                    updateMusic();
                    break;
                }
                if (KeyHandler.isPressed(8192)) {
                    input.reset();
                    currentState = 2;
                }
                break;
            }
            case 32:
                drawFrame();
                break;
            // The save/load box set up by updateScene, with the overwrite prompt over it; leaving
            // the box puts the state back to 10.
            case -1:
                updateScene();
                updateOverwritePrompt();
                break;
            // Map switch: resources are freed and rebuilt across several frames so that no single
            // frame does all the work.
            case 33: {
                // 切换地图，分步释放并重新加载资源
                loadLoadingScreen();
                // Phase walk: 1 to 18, then 19, 20 to 38, 39, 40 to 58, 59, 60 to 78, 79, 80 to
                // 98, 99, and 100 to 0 followed by the increment to 1; each odd gap is an idle
                // frame.
                switch (phase) {
                    // Music is paused only when loadingFinished is false; the map, hero sprite,
                    // lists and cached image are released before the GC hint.
                    case 1:
                        if (!loadingFinished) {
                            musicHeld = true;
                            updateMusic();
                        }
                        phase = 18;
                        background.disposeMap();
                        hero.spriteData = null;
                        actorList = null;
                        bufferList = null;
                        cachedImage = null;
                        System.gc();
                        break;
                    // The new actor list must also be handed to messageBox.npcList, otherwise the
                    // message box keeps pointing at the list released in step 1.
                    case 20:
                        Sprite.clearCache();
                        if (actorList == null) {
                            actorList = new ObjectList();
                        }
                        messageBox.npcList = actorList;
                        if (heroList != null) {
                            // Every hero gets id -1 and position 0,0 before the new map's script
                            // places them.
                            for (int i = 0; i < heroList.size(); i++) {
                                ((GameObject) heroList.get(i)).pid = -1;
                                ((GameObject) heroList.get(i)).posX = 0;
                                ((GameObject) heroList.get(i)).posY = 0;
                            }
                        }
                        phase = 38;
                        System.gc();
                        break;
                    // Clears the LyricView cache, rebuilds one empty bubble per message box slot,
                    // drops autoBattle and empties the event queue.
                    case 40:
                        LyricView.clearCache();
                        if (helpText != null) {
                            LyricView.clearCache();
                        }
                        if (hintView != null) {
                            LyricView.clearCache();
                        }
                        for (int i = 0; i < messageBox.slotCount; i++) {
                            messageBox.bubbles[i] = null;
                            messageBox.bubbles[i] = new LyricView(smallFont.getHeight());
                        }
                        phase = 58;
                        if (autoBattle != null) {
                            autoBattle = null;
                        }
                        phase = 58;
                        eventQueue.clearCommands();
                        break;
                    case 60:
                        // The description table is reloaded only so the new map's title can be
                        // looked up, and it is dropped again in step 100.
                        dialogText = Tools.readStringTable("/script/map_des.txt");
                        MapView.mapTitle = background.findMapTitle(currentMapPath);
                        phase = 78;
                        System.gc();
                        break;
                    // Sets cloudsShown from the new level's index, creates a new buffer list and
                    // loads the target map script.
                    case 80:
                        if (getLevelIndex() == 2) {
                            cloudsShown = true;
                        } else {
                            cloudsShown = false;
                        }
                        bufferList = new ObjectList();
                        effects.loadScript(currentMapPath);
                        phase = 98;
                        System.gc();
                        break;
                    // Finishes in the field: adds the team entry, sets transitionReason 1, runs the
                    // script tasks three times and resets input before the first field frame.
                    case 100:
                        phase = 0;
                        startTransition(0, 0, 1, false);
                        transitionReason = 1;
                        currentState = 10;
                        effects.runTasks();
                        effects.runTasks();
                        effects.runTasks();
                        dialogText = null;
                        input.reset();
                        if (!loadingFinished) {
                            musicHeld = false;
                            updateMusic();
                        }
                        System.gc();
                        break;
                    default:
                        break;
                }
                phase++;
                break;
            }
            // Return-to-title loader: 1 jumps to 24, then 25 runs initTitle, 50 runs
            // finishAnimation, and 100 switches to the title, each with idle frames between.
            case 34: {
                loadLoadingScreen();
                switch (phase) {
                    case 1:
                        phase = 24;
                        break;
                    case 25:
                        initTitle();
                        phase = 49;
                        break;
                    case 50:
                        finishAnimation();
                        phase = 99;
                        break;
                    case 100:
                        phase = 0;
                        System.out.println("  555  5555  5555  ");
                        currentState = 2;
                        break;
                    default:
                        break;
                }
                phase++;
                break;
            }
            // Music prompt: key 4096 turns music on and 8192 turns it off; both go to the title
            // and call finishAnimation before updateMusic.
            case 35: {
                screenGraphics.setClip(0, 0, 320, 240);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                drawOutlinedText("是否打开游戏音乐", 160, 120, 65, 7084319, 16777119);
                drawOutlinedText("开启", 10, 230, 36, 7084319, 16777119);
                drawOutlinedText("关闭", 310, 230, 40, 7084319, 16777119);
                if (KeyHandler.isPressed(4096)) {
                    musicOn = true;
                    currentState = 2;
                    finishAnimation();
                    updateMusic();
                    break;
                }
                if (KeyHandler.isPressed(8192)) {
                    musicOn = false;
                    currentState = 2;
                    finishAnimation();
                    updateMusic();
                }
                break;
            }
            case 36:
                updateResult();
                break;
            case 37:
                renderer.drawBackKey(graphics);
                break;
            case 38:
                renderer.drawStatusPage(graphics);
                break;
            case 39:
                renderer.drawSystemPage(graphics);
                if (confirmOpen) {
                    showExitConfirm(54, 60, 213, 120);
                }
                break;
            // Exit screen with two pages chosen by showExitInfo; anchor 17 is top centre, and 40
            // and 36 pin the soft-key labels to the bottom-right and bottom-left corners.
            case 40: {
                clearScreen(screenGraphics, 0);
                // Anchor 3 centres the image on the screen's middle point.
                screenGraphics.drawImage(exitImage, 160, 120, 3);
                setupGraphics(screenGraphics, 16777215);
                if (!showExitInfo) {
                    screenGraphics.drawString("确认退出？", 160, 110, 17);
                    screenGraphics.drawString("是", 318, 238, 40);
                    screenGraphics.drawString("否", 2, 238, 36);
                    break;
                }
                screenGraphics.drawString("更多精彩游戏", 160, 80, 17);
                screenGraphics.drawString("尽在游戏频道", 160, 110, 17);
                screenGraphics.drawString("wap.portal.example", 160, 140, 17);
                screenGraphics.drawString("退出", 318, 238, 40);
                screenGraphics.drawString("确认", 2, 238, 36);
                break;
            }
            case 41: {
                clearScreen(graphics, 0);
                graphics.drawImage(exitImage, 160, 120, 3);
                setupGraphics(graphics, 16777215);
                graphics.drawString("你确定要退出游戏", 160, 90, 17);
                graphics.drawString("并访问游戏频道？", 160, 110, 17);
                graphics.drawString("取消", 318, 238, 40);
                graphics.drawString("确定", 2, 238, 36);
                break;
            }
            default:
                break;
        }
        // The script engine advances once per frame after drawing, unless input is disabled or
        // scriptsPaused is set.
        if (effects != null && canInput && !scriptsPaused) {
            effects.runTasks();
        }
        // Second switch: key handling. Most cases leave the block with break handleInput; only
        // states 39 and 41 end with a plain break and so reach the in-game menu code after the
        // switch.
        handleInput: {
            if (!showingLoading && screenGraphics != null) {
                switch (currentState) {
                    case 2: {
                        // 标题菜单
                        if (!loadMode) {
                            // Confirm during the blinking prompt jumps to frame 30, so the menu
                            // appears on the next frame.
                            if (introFrame > 0 && introFrame < 20) {
                                if (KeyHandler.isPressed(0x20 | 0x40000)) {
                                    input.reset();
                                    introFrame = 30;
                                }
                            } else if (introFrame > 30) {
                                if (KeyHandler.isPressed(0x10 | 0x8000)) {
                                    input.reset();
                                    // Wraps the cursor, e.g. with five entries, up from 0 moves to
                                    // 4 and down from 4 moves to 0.
                                    menuItems.cursor = (menuItems.cursor - 1 < 0 ? menuItems.size() - 1 : menuItems.cursor - 1);
                                } else if (KeyHandler.isPressed(0x40 | 0x10000)) {
                                    input.reset();
                                    menuItems.cursor = (menuItems.cursor + 1 > menuItems.size() - 1 ? 0 : menuItems.cursor + 1);
                                } else if (KeyHandler.isPressed(0x20 | 0x40000 | 0x1000)) {
                                    input.reset();
                                    switch (((Integer) menuItems.get(menuItems.cursor)).intValue()) {
                                        // New Game: drops the title resources, marks that the
                                        // saved map path should be used and starts loading state 1
                                        // with input disabled.
                                        case 2:
                                            newGameStarted = true;
                                            titleImage = null;
                                            menuImage = null;
                                            menuItems = null;
                                            introFrame = 0;
                                            currentState = 1;
                                            indexedRecords = true;
                                            loadStartTime = System.currentTimeMillis();
                                            titleImage = null;
                                            menuImage = null;
                                            needsRepaint = true;
                                            canInput = false;
                                            break;
                                        // Continue: reads every slot's record, then opens the
                                        // save-slot scene through loadMode so the title frames
                                        // call updateScene.
                                        case 3:
                                            renderer.topRow = 0;
                                            for (int i = 0; i < boxCount; i++) {
                                                indexedRecords = true;
                                                try {
                                                    loadGameRecord(i);
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            indexedRecords = false;
                                            enterScene();
                                            nowDepth = 0;
                                            boxOpenState = 1;
                                            selectedIndex = 0;
                                            loadMode = true;
                                            saveMode = false;
                                            canInput = false;
                                            break;
                                        case 4:
                                            currentState = 23;
                                            break;
                                        // Help and About load sections 0 and 1 of the same text
                                        // file, with different layout widths and styles.
                                        case 5:
                                            currentState = 4;
                                            hpBar.reset();
                                            hpBar.load("/script/word.txt", 0);
                                            hpBar.layout(smallFont, 1, 220, 10000);
                                            hpBar.setAutoColor(false);
                                            helpScrollOffset = 0;
                                            // For example, a 13-pixel font gives 160 / 16 = 10
                                            // lines per page.
                                            helpLinesPerPage = 160 / (smallFont.getHeight() + 3);
                                            helpLineCount = hpBar.getSegmentCount();
                                            helpTitle = "帮助";
                                            break;
                                        case 6:
                                            currentState = 5;
                                            hpBar.reset();
                                            hpBar.load("/script/word.txt", 1);
                                            hpBar.layout(smallFont, 4, 210, 10000);
                                            hpBar.setAutoColor(false);
                                            helpScrollOffset = 0;
                                            helpLinesPerPage = 160 / (smallFont.getHeight() + 3);
                                            helpLineCount = hpBar.getSegmentCount();
                                            helpTitle = "关于";
                                            break;
                                        // Both exit entries load the same image; 7 opens the
                                        // single-page confirm (state 41), 8 the two-page one
                                        // (state 40).
                                        case 7:
                                            exitImage = Tools.loadImage("/logo/last.png");
                                            currentState = 41;
                                            break;
                                        case 8:
                                            currentState = 40;
                                            exitImage = Tools.loadImage("/logo/last.png");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        break handleInput;
                    }
                    case 10: {
                        // Field input waits until no scene, page, lock or battle is active and the
                        // message box reports isPopupClosed.
                        if (!transitionRunning && !saveMode && !boxOpening && !inputLocked && !inBattle && messageBox.isPopupClosed()) {
                            handleMove: {
                                // Mask 512 toggles free movement: entering it clears every actor's
                                // dead flag and turns angle 12 into 0; leaving it requires
                                // isPlayerOnTile().
                                if (KeyHandler.isPressed(512)) {
                                    if (!allowSaves) {
                                        break handleMove;
                                    }
                                    if (!autoMoveActive) {
                                        autoMoveActive = true;
                                        hero.update(17);
                                        for (int i = 0; i < actorList.size(); i++) {
                                            ((GameObject) actorList.get(i)).dead = false;
                                            if (((GameObject) actorList.get(i)).angle == 12) {
                                                ((GameObject) actorList.get(i)).angle = 0;
                                            }
                                        }
                                    } else if (isPlayerOnTile()) {
                                        autoMoveActive = false;
                                        hero.update(0);
                                    }
                                }
                                if (autoMoveActive) {
                                    // 自由移动，不受地图阻挡
                                    if (KeyHandler.isHeld(131328)) {
                                        hero.speed = 0;
                                        if (hero.posY + 8 >= background.pixelHeight) {
                                            hero.posY = background.pixelHeight;
                                        } else {
                                            hero.posY += 8;
                                        }
                                    } else if (KeyHandler.isHeld(16388)) {
                                        hero.speed = 3;
                                        // Moving up stops near the top using the sprite's part
                                        // height; with a height of 40 and posY 30 the test gives
                                        // -13, so posY becomes 22; at 22 it gives -21, so posY is
                                        // set to 24.
                                        if (hero.posY - hero.spriteData.getFrameHeight(3) - 8 + 5 <= -16) {
                                            hero.posY = hero.spriteData.getFrameHeight(3) - 16;
                                        } else {
                                            hero.posY -= 8;
                                        }
                                    } else if (KeyHandler.isHeld(32784)) {
                                        hero.speed = 1;
                                        // Left and right clamp so that half of the sprite's part
                                        // count stays inside the map width.
                                        if (hero.posX - hero.spriteData.getFrameWidth(1) / 2 - 8 <= 0) {
                                            hero.posX = hero.spriteData.getFrameWidth(1) / 2;
                                        } else {
                                            hero.posX -= 8;
                                        }
                                    } else if (KeyHandler.isHeld(65600)) {
                                        hero.speed = 2;
                                        if (hero.posX + hero.spriteData.getFrameWidth(2) / 2 + 8 >= background.pixelWidth) {
                                            hero.posX = background.pixelWidth - hero.spriteData.getFrameWidth(2) / 2;
                                        } else {
                                            hero.posX += 8;
                                        }
                                    }
                                    // Called every free-move frame, whether or not a key moved the
                                    // hero.
                                    hero.update(17);
                                } else if (KeyHandler.isHeld(131328) || KeyHandler.isHeld(131072)) {
                                    moveHero(0);
                                } else if (KeyHandler.isHeld(16388) || KeyHandler.isHeld(16384)) {
                                    moveHero(3);
                                } else if (KeyHandler.isHeld(32784)) {
                                    moveHero(1);
                                } else if (KeyHandler.isHeld(65600)) {
                                    moveHero(2);
                                } else if (hero.angle != 14) {
                                    hero.update(0);
                                }
                            }
                            // Confirm acts on the first actor whose dead flag is set; the inner
                            // break leaves the loop after that actor, so the others wait for a
                            // later press.
                            if (KeyHandler.isPressed(262176)) {
                                if (!boxOpening) {
                                    // 只处理第一个可交互的对象
                                    for (int i = 0; i < actorList.size(); i++) {
                                        if (((GameObject) actorList.get(i)).dead) {
                                            switch (((GameObject) actorList.get(i)).status) {
                                                // Status 15 with text starts the page sequence at
                                                // page 0 and sets boxOpening; without text it only selects
                                                // the slot.
                                                case 15:
                                                    if (((GameObject) actorList.get(i)).targetEntity != null) {
                                                        messageBox.openDialog(((Monster2) actorList.get(i)).matrix[0]);
                                                        boxOpening = true;
                                                        break;
                                                    }
                                                    selectSlot(i);
                                                    break;
                                                // Chest statuses: the slot is selected first, and
                                                // gifts are shown only while the chest's action
                                                // (timer) is not 1, the opened one set by playNpcAction
                                                // below, and the map has a chest for this id.
                                                case 21:
                                                case 22:
                                                case 23: {
                                                    selectSlot(i);
                                                    int id = ((GameObject) actorList.get(i)).pid;
                                                    if (findSlotById(id).timer != 1) {
                                                        if (background.indexOfChest(id) >= 0) {
                                                            dialogOpen = true;
                                                            background.rollChestItems(id);
                                                            background.chestItemIndex = 0;
                                                            int[] gift = (int[]) background.chestItems.get(background.chestItemIndex);
                                                            String Separate = "";
                                                            String nnName = getItemNameOf(new ScriptEntry(gift[0], itemTable, assets));
                                                            messageBox.showPopupText("获得了" + Separate + nnName + Separate + "×" + gift[1], 15, true);
                                                            addToInventory(gift[0], gift[1]);
                                                            // Marks the chest as opened in the message box and
                                                            // clears its flag in every map record named after
                                                            // the current map.
                                                            messageBox.playNpcAction(id, 1, 1, 0);
                                                            for (int j = 0; j < background.mapRecords.size(); j++) {
                                                                FlagTable flagRec = (FlagTable) background.mapRecords.get(j);
                                                                if (flagRec.name.equals(MapView.currentMap)) {
                                                                    flagRec.setFlag(id, false);
                                                                }
                                                            }
                                                        } else {
                                                            System.out.println("MainCanvas::openBox()  没找到箱子");
                                                        }
                                                    }
                                                    break;
                                                }
                                                default:
                                                    selectSlot(i);
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Set after any confirm press, even when no actor reacted.
                                refreshPending = true;
                            } else if (KeyHandler.isPressed(4096)) {
                                confirmPending = true;
                                scriptActions.startShop(renderer.shopId, 0);
                                backdropPending = true;
                                input.reset();
                            } else if (KeyHandler.isPressed(8192)) {
                                currentState = 15;
                                renderer.open(renderer.lastMenuRow, 7);
                            } else if (!KeyHandler.isPressed(1) && tryInteract()) {
                                transitionReason = 2;
                                startTransition(0, 0, 0, false);
                            }
                        }
                        break handleInput;
                    }
                    case 37:
                        if (messageBox.isPopupClosed() && KeyHandler.isPressed(16388)) {
                            RenderUtil.refreshList(bagItems, true);
                        }
                        break handleInput;
                    // Plain break: this state reaches the in-game menu block after the switch.
                    case 39:
                        break;
                    // On the first page, 4096 returns to the title and 8192 shows the second page;
                    // on the second page, 4096 hands a fixed address to the platform and 8192 just
                    // stops the game.
                    case 40: {
                        if (KeyHandler.isPressed(4096)) {
                            input.reset();
                            if (!showExitInfo) {
                                exitImage = null;
                                currentState = 2;
                                break handleInput;
                            }
                            String url = "http://wap.portal.example";
                            try {
                                // Exceptions from platformRequest are swallowed; running is
                                // cleared either way.
                                MainMidlet.mid.platformRequest(url);
                            } catch (Exception ex) {
                            }
                            running = false;
                            break handleInput;
                        }
                        if (KeyHandler.isPressed(8192)) {
                            input.reset();
                            if (!showExitInfo) {
                                showExitInfo = true;
                            } else {
                                running = false;
                            }
                        }
                        break handleInput;
                    }
                    // Key 4096 stops the game and hands the address to the platform; 8192 returns
                    // to the title. The plain breaks mean the in-game menu block runs after this
                    // case as well.
                    case 41: {
                        if (KeyHandler.isPressed(4096)) {
                            input.reset();
                            running = false;
                            String url = "http://wap.portal.example";
                            try {
                                MainMidlet.mid.platformRequest(url);
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        if (KeyHandler.isPressed(8192)) {
                            input.reset();
                            exitImage = null;
                            currentState = 2;
                        }
                        break;
                    }
                    default:
                        break handleInput;
                }
                // 游戏内菜单
                String[] STR_MAIN_MENU = GameConfig.menuItemsB;
                // The menu reacts only outside battle, in menu mode 1 and with no exit
                // confirmation open; up and down wrap over the label array.
                if (!inBattle && menuState == 1 && !confirmOpen) {
                    if (KeyHandler.isPressed(16388)) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = STR_MAIN_MENU.length - 1;
                        }
                    } else if (KeyHandler.isPressed(131328)) {
                        selectedIndex++;
                        if (selectedIndex >= STR_MAIN_MENU.length) {
                            selectedIndex = 0;
                        }
                    } else if (KeyHandler.isPressed(0x1020 | 0x40000)) {
                        // Labels in this excluded group do nothing; every other label is matched
                        // by its exact text, so renaming an entry in GameConfig.menuItemsB
                        // disables its action without any error.
                        if (!STR_MAIN_MENU[selectedIndex].equals("正版激活")
                                && !STR_MAIN_MENU[selectedIndex].equals("增值套餐")
                                && !STR_MAIN_MENU[selectedIndex].equals("双倍经验")
                                && !STR_MAIN_MENU[selectedIndex].equals("四倍掉率")
                                && !STR_MAIN_MENU[selectedIndex].equals("腾云驾雾")) {
                            // Quick save opens the save-slot scene at slot 0 with saveMode set, so
                            // the field keeps calling updateScene until it finishes.
                            if (STR_MAIN_MENU[selectedIndex].equals("即时存档")) {
                                selectedSlot = 0;
                                enterScene();
                                backdropPending = true;
                                saveMode = true;
                            } else if (STR_MAIN_MENU[selectedIndex].equals("游戏音乐")) {
                                musicOn = !musicOn;
                                updateMusic();
                            } else if (STR_MAIN_MENU[selectedIndex].equals("普通商店")) {
                                cursorCol = 0;
                                currentState = 19;
                                scriptActions.shopSprites = loadScriptLists(renderer.shopId, "shop");
                                renderer.openShop(scriptActions.shopSprites[0], 3, renderer.shopId);
                            } else if (STR_MAIN_MENU[selectedIndex].equals("五常商店")) {
                                cursorCol = 1;
                                currentState = 19;
                                scriptActions.shopSprites = loadScriptLists(renderer.altShopSource, "shopwc");
                                renderer.openShop(scriptActions.shopSprites[0], 3, renderer.altShopSource);
                            } else if (STR_MAIN_MENU[selectedIndex].equals("读取进度")) {
                                selectedSlot = 0;
                                enterScene();
                                backdropPending = true;
                                saveMode = false;
                                loadMode = true;
                                indexedRecords = false;
                                canInput = false;
                            } else if (STR_MAIN_MENU[selectedIndex].equals("退出游戏")) {
                                canInput = false;
                                confirmOpen = true;
                                input.reset();
                            } else if (STR_MAIN_MENU[selectedIndex].equals("游戏商店")) {
                                scriptActions.startShop(renderer.shopId, 0);
                                backdropPending = true;
                                input.reset();
                            } else if (STR_MAIN_MENU[selectedIndex].equals("游戏帮助")) {
                                input.reset();
                                pushState(4);
                                hpBar.reset();
                                hpBar.load("/script/word.txt", 0);
                                hpBar.layout(smallFont, 1, 210, 10000);
                                hpBar.setAutoColor(false);
                                helpScrollOffset = 0;
                                helpLinesPerPage = 160 / (smallFont.getHeight() + 3);
                                helpLineCount = hpBar.getSegmentCount();
                                helpTitle = "帮助";
                            }
                        }
                    } else if (KeyHandler.isPressed(8192)) {
                        menuState = 2;
                        if (currentState != 39) {
                            inputLocked = false;
                            confirmPending = false;
                            renderer.reset();
                            currentState = 10;
                            scriptsPaused = false;
                        }
                    }
                }
            }
        }
        // Normal exit: releases the shared Graphics and the re-entrancy guard so the next repaint
        // can run.
        screenGraphics = null;
        painting = false;
    }

    private static void drawText(int color, String text, int x, int y) {
        screenGraphics.setColor(color);
        // The clip covers only the string's bounding box, so any later drawing stays inside it
        // until the clip is reset; anchor 20 is Graphics.TOP|Graphics.LEFT.
        screenGraphics.setClip(x, y, smallFont.stringWidth(text), smallFont.getHeight());
        screenGraphics.drawString(text, x, y, 20);
    }

    /**
     * The loop ends when running turns false, and then the application is destroyed through
     * MainMidlet.mid.
     */
    public final void run() {
        Thread.yield();
        while (this.running) {
            long currentTimeMillis = System.currentTimeMillis();
            Game game = this;
            // needsRedraw together with battleInfo.finished marks a completed charge request; both
            // needsRedraw and pendingTick are cleared at the end of the block, so it runs once per
            // request.
            if (needsRedraw && game.battleInfo.finished) {
                input.reset();
                Game handle = game;
                // Without smsAvailable the else branch only shows segment 10 of the word script
                // and leaves flagTable untouched.
                if ((!game.battleInfo.smsAvailable ? 0 : 1) != 0) {
                    int index = lastKeyCode;
                    Game target = game;
                    // each entry of flagTable takes four bytes; byte 3 counts the remaining charges
                    if (--flagTable[(index << 2) + 3] <= 0) {
                        // When the count reaches zero, -1 in recordData overwrites byte 1 and any
                        // other value is added to it; for example byte 1 = 2 plus a record value
                        // of 3 gives 5.
                        if (target.recordData[index][1] == -1) {
                            flagTable[(index << 2) + 1] = target.recordData[index][1];
                        } else {
                            flagTable[(index << 2) + 1] += target.recordData[index][1];
                        }
                        target.dialogConfirmed = true;
                    } else {
                        // Charges are still left: the dialog shows segment 3 with the parameter
                        // "104", and paging starts again from the top.
                        hpBar.reset();
                        hpBar.loadFromResource("/script/word.txt", 3, "104");
                        hpBar.layout(smallFont, 4, 300, 1000);
                        target.helpScrollOffset = 0;
                        target.helpLineCount = hpBar.getSegmentCount();
                        target.helpLinesPerPage = (200 - (spriteRects[0][COL_HEIGHT] << 1) - spriteRects[ROW_ENEMY][COL_HEIGHT] - 10) / (smallFont.getHeight() + 3);
                        hpBar.setAutoColor(false);
                        target.dialogConfirmed = false;
                    }
                    try {
                        RecordStore store;
                        (store = RecordStore.openRecordStore(saveRecordName, true)).setRecord(1, flagTable, 0, flagTable.length);
                    } catch (Exception exception5) {
                        exception5.printStackTrace();
                    }
                    // Checked again after saving; a used-up entry 0 also sets autoBattle.active2,
                    // entries 0 and 4 call addToInventory with their amounts, and every used-up entry
                    // shows segment 9 with its index.
                    if (flagTable[(lastKeyCode << 2) + 3] <= 0) {
                        switch (lastKeyCode) {
                            case 0:
                                game.autoBattle.active2 = true;
                                addToInventory(-1, 3000);
                                break;
                            case 4:
                                addToInventory(-1, 8000);
                            default:
                                break;
                        }
                        hpBar.reset();
                        hpBar.loadFromResource("/script/word.txt", 9, Integer.toString(lastKeyCode));
                        game.dialogConfirmed = true;
                    }
                } else {
                    hpBar.load("/script/word.txt", 10);
                    game.dialogConfirmed = false;
                }
                // Runs for every branch above, so the layout and paging values set inside the
                // remaining-charges branch are overwritten here with the same calculation.
                hpBar.layout(smallFont, 4, 300, 1000);
                game.helpScrollOffset = 0;
                game.helpLineCount = hpBar.getSegmentCount();
                game.helpLinesPerPage = (200 - (spriteRects[0][COL_HEIGHT] << 1) - spriteRects[ROW_ENEMY][COL_HEIGHT] - 10) / (smallFont.getHeight() + 3);
                hpBar.setAutoColor(false);
                needsRedraw = false;
                pendingTick = false;
            }
            if (this.frameTime > 0L) {
                this.frameTime--;
            }
            input.update();
            Game self = this;
            this.repaint();
            self.serviceRepaints();
            // Busy-waits with Thread.yield instead of sleeping; a pass that took longer than
            // frameDelay starts the next one at once, and lost time is not made up.
            while (System.currentTimeMillis() - currentTimeMillis < this.frameDelay) {
                Thread.yield();
            }
            System.currentTimeMillis();
            // At 80 ms per pass, 100000 passes means a forced collection about every 8000 seconds,
            // roughly 2.2 hours.
            if (++loopTicks % 100000 == 0) {
                System.gc();
            }
        }
        MainMidlet.mid.destroyApp(true);
    }

    /**
     * Resets the fade and offset counters on every call, then draws one loading frame while
     * loadingFinished is false, and releases the loading assets once phase reaches 100.
     */
    private void loadLoadingScreen() {
        fadeAlpha = 0;
        offsetY = 0;
        offsetX = 0;
        frameCount = 0;
        mode = 0;
        fadeAlpha2 = 0;
        if (!this.loadingFinished) {
            if (loadingImage == null) {
                loadingImage = Tools.loadImage("/loading00.png");
            }
            if (loadingAnim == null) {
                this.loadingAnim = new FrameAnimator(new Sprite("/loading00.j10"));
                loadingAnim.setMode((byte) 0);
                // The backdrop is only built inside the branch that creates loadingAnim, so both
                // animators are made together on the first drawn frame.
                if (backdropSprite == null) {
                    // Each of 0, 1 and 2 picks one hero map sprite; any other value would leave
                    // spriteFile null for the FrameAnimator.
                    int index = Tools.randomRange(0, 2);
                    Sprite spriteFile = null;
                    switch (index) {
                        case 0:
                            spriteFile = new Sprite("/hero/chr_map_furongmei.j10");
                            break;
                        case 1:
                            spriteFile = new Sprite("/hero/chr_map_oudi.j10");
                            break;
                        case 2:
                            spriteFile = new Sprite("/hero/chr_map_wangxiaohan.j10");
                    }
                    backdropSprite = new FrameAnimator(spriteFile);
                    backdropSprite.setSequence(4, (byte) 0);
                }
            }
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 320, 240);
            screenGraphics.setColor(8391712);
            screenGraphics.setClip(0, 0, 320, 240);
            // Two rectangles one pixel apart give a border two pixels thick.
            screenGraphics.drawRect(5, 5, 310, 230);
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.drawRect(6, 6, 310, 230);
            // The four corner pieces are cut from regions of loadingImage and placed at the
            // corners of the border.
            Tools.drawImageRegion(screenGraphics, loadingImage, 5, 5, 0, 0, 13, 11);
            Tools.drawImageRegion(screenGraphics, loadingImage, 304, 5, 14, 0, 11, 13);
            Tools.drawImageRegion(screenGraphics, loadingImage, 5, 223, 0, 12, 11, 13);
            Tools.drawImageRegion(screenGraphics, loadingImage, 303, 222, 12, 14, 13, 11);
            screenGraphics.setColor(0);
            loadingAnim.draw(screenGraphics, 160, 120);
            loadingAnim.advance();
            backdropSprite.draw(screenGraphics, 290, 210);
            backdropSprite.advance();
        }
        // Cleanup also sets loadingFinished to false, so a later call with a lower phase would
        // load and draw everything again.
        if (this.phase >= 100) {
            loadingImage = null;
            backdropSprite = null;
            loadingAnim.sprites.release();
            this.loadingAnim = null;
            this.loadingFinished = false;
        }
    }

    /**
     * With needsRepaint cleared, confirming on the help screen that follows goes to state 2 rather
     * than 39; the title music is musicPaths[2].
     */
    public final void initTitle() {
        needsRepaint = false;
        this.titleImage = Tools.loadImage("/screen_title.png");
        this.menuImage = Tools.loadImage("/title_menu.png");
        Game game = this;
        game.menuItems = new ObjectList();
        for (int index = 0; index < game.menuOptions.length; index++) {
            game.menuItems.add(new Integer(game.menuOptions[index]));
        }
        this.introFrame = 0;
        playMusic(musicPaths[2]);
        updateMusic();
        savedHeroX = -1;
        savedHeroY = -1;
    }

    private static void setupGraphics(Graphics graphics, int color) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(color);
    }

    /**
     * Always fills the whole screen black through setupGraphics, whatever color is passed in.
     */
    private static void clearScreen(Graphics graphics, int color) {
        Graphics copy = graphics;
        graphics.setClip(0, 0, 320, 240);
        setupGraphics(graphics, 0);
        graphics.fillRect(0, 0, 320, 240);
    }

    /**
     * Draws the result screen from frameIndex, which rises by one per call: call 1 only resets
     * loaded and music, four glyphs then appear one per 4 frames, and after frame 45 the game
     * leaves this screen with frameIndex back at 0 for the next visit.
     */
    private void updateResult() {
        this.frameIndex++;
        screenGraphics.setClip(0, 0, 320, 240);
        // The fill uses whatever color screenGraphics currently holds.
        screenGraphics.fillRect(0, 0, 320, 240);
        if (this.frameIndex == 1) {
            this.loaded = false;
            updateMusic();
            return;
        }
        if (this.frameIndex > 0) {
            // Glyph count is (frameIndex - 15) / 4 capped at 4: frame 19 shows 1, 23 shows 2, 27
            // shows 3, and 31 or later shows all 4; below frame 19 the count is 0 or negative and
            // nothing is drawn.
            for (int i = 0; i < ((this.frameIndex - 15) / 4 > 4 ? 4 : (this.frameIndex - 15) / 4); i++) {
                switch (i) {
                    case 0:
                        // Glyphs sit 30 pixels apart, at x = 120, 150, 180 and 210.
                        drawOutlinedText("\u6e38", 120 + (i * 30), 160, 65, 16711328, 7018782);
                        break;
                    case 1:
                        drawOutlinedText("\u620f", 120 + (i * 30), 160, 65, 16711328, 7018782);
                        break;
                    case 2:
                        // resultCode 1 picks one pair of glyphs for the last two positions, and
                        // any other value picks the other pair.
                        if (this.resultCode == 1) {
                            drawOutlinedText("\u7ed3", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        } else {
                            drawOutlinedText("\u5931", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        }
                    case 3:
                        if (this.resultCode == 1) {
                            drawOutlinedText("\u675f", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        } else {
                            drawOutlinedText("\u8d25", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        }
                }
            }
        }

        messageBox.isPopupClosed();

        // resultCode 1 clears both map paths, releases resources and goes back to state 0; any
        // other value clears the sprite cache, drops the hero and actor lists and goes to state 2;
        // initTitle is called in both cases.
        if (this.frameIndex > 45) {
            this.frameIndex = 0;
            if (this.resultCode == 1) {
                Game game = this;
                currentMapPath = null;
                game.chapterName = null;
                game.releaseResources();
                this.initTitle();
                currentState = 0;
                needsRepaint = false;
                currentEvent = "";
                loaded = false;
                updateMusic();
                resultCode = 0;
            } else {
                currentState = 2;
                Sprite.clearCache();
                resultCode = 0;
                this.heroList = null;
                this.actorList = null;
                this.bannerImage = null;
                this.initTitle();
            }
        }
    }

    /**
     * Draws the text eight times in outlineColor, offset by one pixel in every direction including
     * the diagonals, then once in fillColor on top; drawing the fill last is what leaves a
     * one-pixel outline around it.
     */
    public static void drawOutlinedText(String text, int x, int y, int mode, int outlineColor, int fillColor) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(outlineColor);
        Tools.drawText(screenGraphics, text, x - 1, y, mode);
        Tools.drawText(screenGraphics, text, x + 1, y, mode);
        Tools.drawText(screenGraphics, text, x, y - 1, mode);
        Tools.drawText(screenGraphics, text, x, y + 1, mode);
        Tools.drawText(screenGraphics, text, x - 1, y + 1, mode);
        Tools.drawText(screenGraphics, text, x - 1, y - 1, mode);
        Tools.drawText(screenGraphics, text, x + 1, y - 1, mode);
        Tools.drawText(screenGraphics, text, x + 1, y + 1, mode);
        screenGraphics.setColor(fillColor);
        Tools.drawText(screenGraphics, text, x, y, mode);
    }

    /**
     * Draws the scrollable help text over the title image inside two nested boxes, with a scroll
     * bar, and reads keys to scroll or leave.
     */
    public final void updateTitle() {
        screenGraphics.setClip(0, 0, 320, 240);
        if (this.titleImage == null) {
            this.titleImage = Tools.loadImage("/screen_title.png");
        }
        Tools.drawImage(screenGraphics, this.titleImage, 0 + RenderUtil.originX, 0 + RenderUtil.originY);
        drawBorderedBox(35, 9, 250, 200, 7748661, false);
        drawBorderedBox(37, 11, 246, 196, 12163690, true);
        renderCursor();
        drawCenteredText(160, 14 + (smallFont.getHeight() / 2), this.helpTitle, 0);
        drawTextScrolled(hpBar, this.helpScrollOffset, 45, 14 + smallFont.getHeight(), 240, 192 - smallFont.getHeight() - (192 % smallFont.getHeight()) - 15, 7084319);
        drawSegmentedBar(this.helpScrollOffset, this.helpLinesPerPage, this.helpLineCount, 275, 14 + smallFont.getHeight(), 3, 177 - smallFont.getHeight(), 7748661, 12163690);
        // A confirm key goes to state 39, resetting renderer.describedRow, when needsRepaint is set, and
        // to state 2 otherwise.
        if (KeyHandler.isPressed(0x1020 | 0x40000 | 0x2000)) {
            input.reset();

            if (needsRepaint) {
                this.titleImage = null;
                this.backdropPending = true;
                currentState = 39;
                renderer.describedRow = 0;
            } else {
                currentState = 2;
            }
        } else if (KeyHandler.isPressed(0x100 | 0x20000)) {
            // Scrolling only happens when there are more lines than fit on a page, and it wraps
            // around: with 10 lines and 4 per page the offset runs 0 to 6, a further step down
            // goes back to 0, and a step up from 0 jumps to 6.
            if (this.helpLinesPerPage < this.helpLineCount) {
                this.helpScrollOffset++;
                if ((this.helpScrollOffset + this.helpLinesPerPage) > this.helpLineCount) {
                    this.helpScrollOffset = 0;
                }
            }
        } else if (KeyHandler.isPressed(16388)) {
            if (this.helpLinesPerPage < this.helpLineCount) {
                this.helpScrollOffset--;
                if (this.helpScrollOffset < 0) {
                    this.helpScrollOffset = this.helpLineCount - this.helpLinesPerPage;
                }
            }
        }
    }

    /**
     * Walks obj along a path of tile waypoints. obj.inventory holds the path as int[] tile pairs,
     * used from its end; cooldown and stamina hold the current waypoint in pixels; the speed field
     * holds the facing, where 0 is down, 1 left, 2 right and 3 up. Setting action to 1 marks
     * arrival, and a speed of 0 marks arrival at once.
     */
    public static void moveTowards(GameObject obj, int tileX, int tileY, int speed) {
        if (speed == 0) {
            obj.action = 1;
            return;
        }
        // With no path yet, an object already on the target tile has arrived; otherwise
        // assignPath builds a path, and if it gives nothing the object stays where it is.
        if (obj.inventory == null) {
            if (obj.posX == MapView.tileToPixelX(tileX)
                    && obj.posY == MapView.tileToPixelY(tileY)) {
                obj.action = 1;
                return;
            }
            MapView.assignPath(obj, tileX, tileY, 16);
            if (obj.inventory == null) {
                return;
            }
            if (obj.inventory.size() == 0) {
                return;
            }
            obj.modifiers = (int[]) obj.inventory.get(obj.inventory.size() - 1);
            obj.cooldown = MapView.tileToPixelX(obj.modifiers[0]);
            obj.stamina = MapView.tileToPixelY(obj.modifiers[1]);
            return;
        }
        // The current waypoint has been reached: it is popped and the next one is loaded, or, when
        // the path is empty, the object has arrived and its path is cleared.
        if (obj.posX == obj.cooldown && obj.posY == obj.stamina) {
            if (obj.inventory != null && obj.inventory.size() > 0) {
                obj.inventory.removeAt(obj.inventory.size() - 1);
            }
            if (obj.inventory != null && obj.inventory.size() > 0) {
                obj.modifiers = (int[]) obj.inventory.get(obj.inventory.size() - 1);
                obj.cooldown = MapView.tileToPixelX(obj.modifiers[0]);
                obj.stamina = MapView.tileToPixelY(obj.modifiers[1]);
                return;
            }
            obj.action = 1;
            obj.inventory = null;
            return;
        }
        if (obj.posX == obj.cooldown && obj.posY != obj.stamina) {
            obj.update(1);
            if (obj.posY < obj.stamina) {
                obj.posY += speed;
                obj.speed = 0;
                return;
            } else {
                obj.posY -= speed;
                obj.speed = 3;
                return;
            }
        }
        if (obj.posX != obj.cooldown && obj.posY == obj.stamina) {
            obj.update(1);
            if (obj.posX < obj.cooldown) {
                obj.posX += speed;
                obj.speed = 2;
                return;
            } else {
                obj.posX -= speed;
                obj.speed = 1;
                return;
            }
        }
        // On a diagonal step both axes move by speed, and the vertical facing wins because it is
        // set last.
        if (obj.posX != obj.cooldown && obj.posY != obj.stamina) {
            obj.update(1);
            if (obj.posX < obj.cooldown) {
                obj.posX += speed;
                obj.speed = 2;
            } else {
                obj.posX -= speed;
                obj.speed = 1;
            }
            if (obj.posY < obj.stamina) {
                obj.posY += speed;
                obj.speed = 0;
            } else {
                obj.posY -= speed;
                obj.speed = 3;
            }
        }
    }

    /**
     * Expects startMove to have put the start position in destX and destY and the destination
     * in hp and maxHp. The larger horizontal distance picks facing 2 or 1, otherwise facing 0 or
     * 3, and a tie counts as vertical; for example a start of (0,0) and a destination of (10,3)
     * gives facing 2.
     */
    public static void faceTarget(GameObject obj) {
        if (Math.abs(obj.maxHp - obj.destY) < Math.abs(obj.hp - obj.destX)) {
            if (obj.hp > obj.destX) {
                obj.speed = 2;
            } else {
                obj.speed = 1;
            }
        } else if (obj.maxHp > obj.destY) {
            obj.speed = 0;
        } else {
            obj.speed = 3;
        }
        obj.update(1);
    }

    /**
     * Sets up a straight-line move: defense counts frames taken and atk is the distance from
     * Tools.distance divided by steps. For example a distance of 60 with steps 6 gives 10 frames;
     * a steps value of 0 would throw ArithmeticException.
     */
    public static void startMove(GameObject obj, int destX, int destY, int steps, int extra, int level) {
        obj.destX = obj.posX;
        obj.destY = obj.posY;
        obj.hp = destX;
        obj.maxHp = destY;
        obj.defense = 0;
        obj.atk = Tools.distance(obj.destX, obj.destY, obj.hp, obj.maxHp) / steps;
        obj.level = level;
        if (level == 0) {
            faceTarget(obj);
        }
    }

    /**
     * Returns true once the move is done, and atk -1 marks a move already finished. Each call
     * advances by one frame and interpolates; for example start x 0, destination 60, atk 10 and
     * defense 4 give x 24. An atk of 0 jumps straight to the destination on the first call.
     */
    public static boolean advanceMove(GameObject obj) {
        if (obj.atk == -1) {
            return true;
        } else {
            obj.defense++;
            if (obj.defense >= obj.atk) {
                obj.posX = obj.hp;
                obj.posY = obj.maxHp;
                obj.atk = -1;
                // On arrival, level 1 plays sequence 3 on the sprite and any other level calls
                // update(0).
                if (obj.level == 1) {
                    obj.spriteData.play(obj.timer, 0, (byte) 3);
                } else {
                    obj.update(0);
                }
                return true;
            } else {
                obj.posX = obj.destX + (obj.hp - obj.destX) * obj.defense / obj.atk;
                obj.posY = obj.destY + (obj.maxHp - obj.destY) * obj.defense / obj.atk;
                return false;
            }
        }
    }

    /**
     * Draws one frame of the map screen. The map is painted, following focusSprite, only when
     * saveMode, inputLocked, loadMode and inBattle are all false and scriptActions.step is 0.
     */
    private void drawFrame() {
        if (!this.saveMode && !this.inputLocked && !this.loadMode && !this.inBattle && scriptActions.step == 0) {
            if (this.focusSprite != null) {
                background.updateCamera(this.focusSprite);
            }
            background.paint(screenGraphics);
        }
        Game game = this;
        // black bars at the top and bottom slide in, stay, then slide out
        switch (this.fadePhase) {
            case 0:
                game.fadeCounter++;
                // The top bar is fadeStep * fadeCounter / fadeFrames pixels tall; for example
                // fadeStep 40, fadeCounter 5 and fadeFrames 10 give 20.
                fillRectColor(0, 0, 320, game.fadeStep * game.fadeCounter / game.fadeFrames, 0);
                fillRectColor(0, 240 - game.fadeStep * game.fadeCounter / game.fadeFrames, 320, 240, 0);
                if (game.fadeCounter >= game.fadeFrames) {
                    game.fadePhase++;
                }
                break;
            case 1:
                fillRectColor(0, 0, 320, game.fadeStep, 0);
                fillRectColor(0, 240 - game.fadeStep, 320, game.fadeStep, 0);
                break;
            case 2:
                game.fadeCounter--;
                fillRectColor(0, 0, 320, game.fadeStep * game.fadeCounter / game.fadeFrames, 0);
                fillRectColor(0, 240 - game.fadeStep * game.fadeCounter / game.fadeFrames, 320, 240, 0);
                if (game.fadeCounter < 0) {
                    game.fadePhase = 0;
                    game.fadeOutDone = true;
                }
        }
        // A map narrower than 320 is centered, so the title plate is shifted by the same amount,
        // and the shift is undone after the plate is drawn so later drawing is not offset.
        if (background.pixelWidth < 320) {
            screenGraphics.translate((320 - background.pixelWidth) / 2, 0);
        }
        // The plate width is the title width plus twice spriteRects[ROW_HERO][COL_WIDTH] plus two
        // pixels per character; it is drawn as an upper and a lower half in two colors, then
        // framed.
        fillRectColor(2, 2, smallFont.stringWidth(MapView.mapTitle) + (spriteRects[ROW_HERO][COL_WIDTH] << 1) + (MapView.mapTitle.length() << 1), (smallFont.getHeight() + 4) / 2, 11878656);
        fillRectColor(2, ((smallFont.getHeight() + 4) / 2) + 2, smallFont.stringWidth(MapView.mapTitle) + (spriteRects[ROW_HERO][COL_WIDTH] << 1) + (MapView.mapTitle.length() << 1), (smallFont.getHeight() + 4) / 2, 9507840);
        drawTextDefault((smallFont.stringWidth(MapView.mapTitle) / 2) + spriteRects[ROW_HERO][COL_WIDTH] + MapView.mapTitle.length() + 1, ((smallFont.getHeight() / 2) + 4), MapView.mapTitle, 1);
        drawBox(2, 2, smallFont.stringWidth(MapView.mapTitle) + (spriteRects[ROW_HERO][COL_WIDTH] << 1) + (MapView.mapTitle.length() << 1), smallFont.getHeight() + 4);
        if (background.pixelWidth < 320) {
            screenGraphics.translate(-(320 - background.pixelWidth) / 2, 0);
        }
        drawBackground(background.tinted);
        // During a battle dialog the frame ends here, so the event-finished handling below is
        // skipped.
        if (this.inBattle) {
            this.updateDialog(lastKeyCode);
            return;
        }
        this.runTransition();
        // Once the event queue is done, input is blocked and held bars start moving out; a
        // currentEvent equal to expectedTag sends the game to state 36 with resultCode 1.
        if (eventQueue.isFinished()) {
            canInput = false;
            Game self = this;
            if (this.fadePhase == 1) {
                self.fadePhase = 2;
            }
            if (currentEvent != null && currentEvent.equals(expectedTag)) {
                this.resultCode = 1;
                currentState = 36;
            }
            // After the bars have gone, each Monster2 is put at half of roamMinX + roamMaxX and half
            // of roamMinY + roamMaxY, and control returns to state 10.
            if (this.fadeOutDone) {
                for (int i = 0; i < this.bufferList.size(); i++) {
                    ((Monster2) this.bufferList.get(i)).posX = (((Monster2) this.bufferList.get(i)).roamMinX + ((Monster2) this.bufferList.get(i)).roamMaxX) / 2;
                    ((Monster2) this.bufferList.get(i)).posY = (((Monster2) this.bufferList.get(i)).roamMinY + ((Monster2) this.bufferList.get(i)).roamMaxY) / 2;
                }
                currentState = 10;
                canInput = true;
                currentEvent = null;
            }
        }
    }

    /**
     * args must have at least one element; a first value of 1001 stores no args, and the call
     * always switches to state 12.
     */
    private void setEvent(boolean flag, int[] args, int[] values) {
        this.hasEvent = flag;
        if (args[0] == 1001) {
            this.eventArgs = null;
        } else {
            this.eventArgs = args;
        }
        this.eventValues = values;
        currentState = 12;
    }

    /**
     * Returns "/" plus the last column plus ".png" for the first dialogText row whose second
     * column equals the map title. It returns null when no row matches or when any exception is
     * thrown, such as a null table or a row shorter than two.
     */
    public static String findMapIconPath() {
        try {
            for (int i = 0; i < dialogText.length; i++) {
                if (MapView.mapTitle.equals(dialogText[i][1])) {
                    return new StringBuffer().append("/").append(dialogText[i][dialogText[i].length - 1]).append(".png").toString();
                }
            }
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the first monster that is not hidden, not respawning and within distance 14 of the hero;
     * that monster is hidden and marked active, and collisionHit records whether its id is -2. At
     * most one monster is taken per call, and the method returns false while autoMoveActive is set
     * or there is no bufferList.
     */
    private boolean tryInteract() {
        if (this.bufferList == null || autoMoveActive) {
            return false;
        }
        for (int i = 0; i < this.bufferList.size(); i++) {
            if (!((Monster2) this.bufferList.get(i)).hidden && !((Monster2) this.bufferList.get(i)).respawning && Tools.distance(this.hero.posX, this.hero.posY, ((GameObject) this.bufferList.get(i)).posX, ((GameObject) this.bufferList.get(i)).posY) <= 14) {
                ((Monster2) this.bufferList.get(i)).hide();
                ((Monster2) this.bufferList.get(i)).active = true;
                if (((Monster2) this.bufferList.get(i)).pid == -2) {
                    collisionHit = true;
                } else {
                    collisionHit = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Paints and updates autoBattle each frame; once it raises battleOver, a confirmed result
     * goes to state 14 and anything else to state 36.
     */
    private void updateBattle() {
        this.autoBattle.paint(screenGraphics);
        this.autoBattle.update(input);
        // the tutorial's cut-scene (teachInitWar) gives its steps while the battle runs
        if (this.autoBattle.autoMode) {
            eventQueue.execute();
        }
        stepTransition();
        if (RenderUtil.battleOver) {
            Game game = this;
            // Called on every frame while battleOver stays set.
            this.hero.createUnitSprite(2);
            if (RenderUtil.confirmed) {
                currentState = 14;
                for (int i = 0; i < this.bufferList.size(); i++) {
                    Monster2 monster;
                    // Each active monster is deactivated, and the slot of the current map's record
                    // at its tile is marked used.
                    if ((monster = (Monster2) this.bufferList.get(i)).active) {
                        monster.active = false;
                        monster.escapeBlocked = false;
                        for (int j = 0; j < background.mapRecords.size(); j++) {
                            FlagTable record;
                            if ((record = (FlagTable) background.mapRecords.get(j)).name.equals(MapView.currentMap)) {
                                // slotPairs holds x and y tile coordinates one after the other
                                for (int k = 0; k < record.slotPairs.length / 2; k++) {
                                    // Tiles are 32 pixels: for example offsetX 40 plus mass 30
                                    // gives 70 / 32 = tile column 2; slots already flagged are
                                    // skipped.
                                    if (!record.slotFlags[k] && (monster.roamMaxX + monster.roamMinX) / 32 == record.slotPairs[k << 1] && (monster.roamMaxY + monster.roamMinY) / 32 == record.slotPairs[(k << 1) + 1]) {
                                        record.slotFlags[k] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                currentState = 36;
            }
        }
    }

    /**
     * Graphics.drawRect covers width + 1 by height + 1 pixels; the flag argument does not change
     * the drawing.
     */
    private static void drawRectOutline(int x, int y, int width, int height, int color, boolean flag) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(color);
        screenGraphics.drawRect(x, y, width, height);
    }

    /**
     * dir uses the same facing codes as moveTowards: 0 is down, 1 left, 2 right and 3 up.
     */
    private void moveHero(int dir) {
        if (this.hero == null) {
            return;
        }
        this.hero.speed = dir;
        int moved = 0;
        int step = 6;
        // try a full step first, then a short one
        if (background.canMove(this.hero, 6, this.hero.speed, 12, 6)) {
            moved = 1;
        } else if (background.canMove(this.hero, 2, this.hero.speed, 12, 6)) {
            moved = 1;
            step = 2;
        }
        // When neither step fits, the hero does not move but still turns to dir and its animation
        // still advances.
        if (moved != 0) {
            switch (dir) {
                case 0:
                    this.hero.posY += step;
                    break;
                case 1:
                    this.hero.posX -= step;
                    break;
                case 2:
                    this.hero.posX += step;
                    break;
                case 3:
                    this.hero.posY -= step;
            }
        }
        this.hero.update(1);
        if (this.hero.spriteData != null) {
            // The walking sequence is set for the hero's current timer after each attempted step.
            this.hero.spriteData.setSequence(this.hero.timer, (byte) 0);
        }
    }

    // 按主角坐标换算出所在瓦片，交给地图判断该瓦片
    public final boolean isPlayerOnTile() {
        // Pixel coordinates are divided by 16 with integer division, so posX 40 and posY 70 ask
        // about tile (2, 4).
        return background.isWalkable(hero.posX / 16, hero.posY / 16);
    }

    // 分步进入战斗：按当前加载阶段（phase）释放地图资源，并加载敌人数据、参战角色与战斗界面
    private void advanceState() {
        // Each call runs at most one stage. A stage sets phase to one below the next stage, and
        // the shared phase++ at the end lands on it, giving the order 1, 20, 40, 50, 60, 80, 100.
        // A phase that matches no case just goes up by one per call. resetState uses the same
        // field, so the two sequences must not overlap.
        loadLoadingScreen();
        switch (phase) {
        case 1:
            // musicHeld stays true from here until the last stage, where it is cleared before
            // updateMusic runs again.
            musicHeld = true;
            updateMusic();
            cloudsShown = false;
            phase = 19;
            // Map images and every actor sprite are dropped before the battle tables are read in
            // later stages.
            releaseResources();
            break;
        case 20:
            messageBox.popFaceAnimation = null;
            messageBox.popFaces = null;
            phase = 39;
            break;
        case 40:
            // The index is read as pairs: level key, then enemy table id. The key compared is
            // currentLevel without its first five and last four characters, so a 13-character
            // level name is matched on its characters 5 to 8.
            String[] enemyIndex = Tools.readStringGrid("/script/enemy_index.txt");
            int i = 0;
            String enemyId;
            while (true) {
                if (i >= enemyIndex.length / 2) {
                    enemyId = null;
                    break;
                }
                if (currentLevel.substring(5, currentLevel.length() - 4).equals(enemyIndex[i * 2])) {
                    enemyId = enemyIndex[i * 2 + 1];
                    break;
                }
                i++;
            }
            String id = enemyId;
            // enemyData is a flat table of Monster.RECORD_LEN shorts per enemy, with the enemy id
            // first. populateEnemies and isEntryType3 both read it in this layout.
            enemyData = Tools.readShortTable("/script/enemy_" + id + "" + ".txt");
            enemyDescriptions = Tools.readStringGrid("/script/enemy_des.txt");
            phase = 49;
            break;
        case 50:
            // A scripted battle lists exact enemy ids in eventValues; only a random battle rolls a
            // count.
            if (eventValues != null) {
                selectedList = new ObjectList();
                for (i = 0; i < eventValues.length; i++) {
                    Monster monster = new Monster(eventValues[i]);
                    selectedList.add(monster);
                }
            } else {
                // With collisionHit, the count is team size plus one, capped at 4, and stays 1 for
                // an empty team. Otherwise the tier fields decide. For example, a roll of 80 with
                // one hero is above tierOneMax (75) and within 75 + tierOneRange (100), giving 2. For
                // three or more heroes, only a roll of 0 gives 2.
                int count = 1;
                int roll = Tools.randomRange(0, 100);
                if (collisionHit) {
                    if (teamList.size() == 1) {
                        count = 2;
                    } else if (teamList.size() == 2) {
                        count = 3;
                    } else if (teamList.size() >= 3) {
                        count = 4;
                    }
                } else if (teamList.size() == 1) {
                    if (roll <= tierOneMax) {
                        count = 1;
                    } else if (roll <= tierOneMax + tierOneRange) {
                        count = 2;
                    }
                } else if (teamList.size() == 2) {
                    if (roll <= tierTwoMax) {
                        count = 2;
                    } else if (roll <= tierTwoMax + tierTwoRange) {
                        count = 3;
                    } else if (roll <= tierTwoMax + tierTwoRange) {
                        count = 4;
                    }
                } else if (roll <= 0) {
                    count = 2;
                } else if (roll <= 0 + tierThreeMax) {
                    count = 3;
                } else if (roll <= 0 + tierThreeMax + tierThreeRange) {
                    count = 4;
                }
                currentLevel.substring(5, currentLevel.length() - 4);
                populateEnemies(collisionHit, count);
            }
            System.gc();
            phase = 59;
            break;
        case 60:
            // Heroes come from the scripted ids in eventArgs, matched against every hero in
            // heroList, or else from all of teamList. Each gets its sprite built with mode 3,
            // while the map rebuild in resetState uses mode 2.
            chosenList = new ObjectList();
            if (eventArgs != null) {
                for (i = 0; i < eventArgs.length; i++) {
                    for (int j = 0; j < heroList.size(); j++) {
                        if (((HeroUnit) heroList.get(j)).pid == eventArgs[i]) {
                            HeroUnit unit;
                            (unit = (HeroUnit) heroList.get(j)).createUnitSprite(3);
                            chosenList.add(unit);
                        }
                    }
                }
            } else {
                for (i = 0; i < teamList.size(); i++) {
                    HeroUnit unit;
                    (unit = (HeroUnit) teamList.get(i)).createUnitSprite(3);
                    chosenList.add(unit);
                }
            }
            // With exactly three heroes, the first hero of type 1001 is swapped into the middle
            // slot, index 1, unless that slot already holds one.
            if (chosenList.size() == 3 && ((HeroUnit) chosenList.get(1)).type != 1001) {
                for (i = 0; i < chosenList.size(); i++) {
                    HeroUnit unit;
                    if ((unit = (HeroUnit) chosenList.get(i)).type == 1001) {
                        chosenList.set(i, (HeroUnit) chosenList.get(1));
                        chosenList.set(1, unit);
                        break;
                    }
                }
            }
            phase = 79;
            break;
        case 80:
            bannerImage = Tools.loadImage(MapView.defaultImageName);
            secondOptionView = new LyricView(smallFont.getHeight(), 0);
            phase = 99;
            break;
        case 100:
            // The new RenderUtil receives the banner image, the heroes and the enemies. The local
            // list references are then cleared. When hasEvent is set, both autoMode and
            // autoFinished start true.
            autoBattle = new RenderUtil(this);
            autoBattle.autoMode = hasEvent;
            phase = 0;
            autoBattle.autoFinished = hasEvent;
            autoBattle.setup(bannerImage, chosenList, selectedList);
            selectedList = null;
            chosenList = null;
            System.gc();
            currentState = 11;
            heroList.cursor = 1;
            // Reasons 2 to 4 switch to musicPaths[1], and reason 4 also marks the message
            // box script as finished. resetState sets transitionReason back to 1.
            switch (transitionReason) {
            case 2:
            case 3:
                playMusic(GameConfig.musicPaths[1]);
                break;
            case 4:
                playMusic(GameConfig.musicPaths[1]);
                messageBox.scriptFinished = true;
                break;
            }
            musicHeld = false;
            updateMusic();
            break;
        }
        phase++;
        System.gc();
        // The key handler is reset after every stage, including stages that matched no case.
        input.reset();
    }

    // 分步退出战斗：按当前加载阶段（phase）释放战斗资源，重新加载地图、场景对象与 UI 资源
    private void resetState() {
        // Uses the same stepping as advanceState, with stages 1, 25, 50, 75 and 100, and leaves
        // phase at 1 afterwards.
        loadLoadingScreen();
        switch (phase) {
        case 1:
            musicHeld = true;
            updateMusic();
            secondOptionView = null;
            phase = 24;
            // Runs only when a battle object exists and its autoFinished flag is false. addToInventory
            // is then called with id -1 and the battle's moneyWon.
            if (autoBattle != null && !autoBattle.autoFinished) {
                addToInventory(-1, autoBattle.moneyWon);
            }
            break;
        case 25:
            enemyDescriptions = null;
            bannerImage = null;
            // The sprite cache is cleared before the map is loaded again in the next stage.
            Sprite.clearCache();
            phase = 49;
            phase = 49;
            break;
        case 50:
            // Reloads the map and the arrow and shadow images that releaseResources dropped.
            background.loadMap(currentLevel);
            arrowSprite = new FrameAnimator(new Sprite("/UI/arrow.j10"));
            mapShadowImage = Tools.loadImage("/UI/shadow_map.png");
            Tools.loadImage("/UI/s_menu.png");
            phase = 74;
            break;
        case 75:
            int i = 0;
            // Sprites go into a fresh list. Actors with type 1001 to 1999 are treated as HeroUnit
            // and added with addActor; all others are treated as Monster2 and added with
            // addObject. Each is updated for its angle and its animation restarted from its timer
            // and direction.
            background.sprites = new ObjectList();
            for (i = 0; i < actorList.size(); i++) {
                if (((GameObject) actorList.get(i)).type >= 1001 && ((GameObject) actorList.get(i)).type <= 1999) {
                    ((HeroUnit) actorList.get(i)).createUnitSprite(2);
                    background.addActor((HeroUnit) actorList.get(i));
                    if (((HeroUnit) actorList.get(i)).pid == hero.pid) {
                        playerPlaced = true;
                    }
                    ((HeroUnit) actorList.get(i)).update(((HeroUnit) actorList.get(i)).angle);
                    ((HeroUnit) actorList.get(i)).spriteData.play(((HeroUnit) actorList.get(i)).timer, 0, ((HeroUnit) actorList
                            .get(i)).direction);
                } else {
                    ((Monster2) actorList.get(i)).refreshSprite();
                    background.addObject((Monster2) actorList.get(i));
                    // A Monster2 can have no sprite after refreshSprite, so only those that have
                    // one are animated.
                    if (((Monster2) actorList.get(i)).spriteData != null) {
                        ((Monster2) actorList.get(i)).update(((Monster2) actorList.get(i)).angle);
                        ((Monster2) actorList.get(i)).spriteData.play(((Monster2) actorList.get(i)).timer, 0, ((Monster2) actorList
                                .get(i)).direction);
                    }
                }
            }
            // playerPlaced records whether the hero was among the actors. If not, the hero is
            // added on its own, and the flag is then cleared for the next exit.
            if (!playerPlaced) {
                hero.createUnitSprite(2);
                background.addActor(hero);
            }
            playerPlaced = false;
            // bufferList must not be null here, although releaseResources allows it to be.
            for (i = 0; i < bufferList.size(); i++) {
                ((Monster2) bufferList.get(i)).refreshSprite();
                background.addObject((Monster2) bufferList.get(i));
            }
            phase = 99;
            break;
        case 100:
            autoBattle = null;
            // fadeOutDone picks the next state: 10 directly, or 32 through pushState.
            if (fadeOutDone) {
                currentState = 10;
            } else {
                pushState(32);
            }
            effects.runTasks();
            phase = 0;
            startTransition(0, 0, 1, false);
            // While inBattle is set, the saved map music is not restarted and musicHeld stays true.
            if (!inBattle) {
                musicHeld = false;
                playMusic(previousMusicName);
                updateMusic();
            }
            transitionReason = 1;
            input.reset();
            break;
        }
        phase++;
    }

    /**
     * Ends the play session on the way back to the title, as the game-over return does: the
     * sprite cache and the hero and actor lists are dropped; the title music keeps playing.
     */
    private void finishAnimation() {
        Sprite.clearCache();
        this.heroList = null;
        this.actorList = null;
        this.bannerImage = null;
    }

    // 释放地图与场景对象占用的图像和动画资源，降低内存占用
    private void releaseResources() {
        // Only references are dropped, and each image or sprite can be collected once nothing else
        // holds it. resetState stages 50 and 75 must run before the map is drawn again.
        spriteSheet = null;
        cachedImage = null;
        arrowSprite = null;
        mapShadowImage = null;
        background.disposeMap();
        for (int i = 0; i < actorList.size(); i++) {
            ((GameObject) actorList.get(i)).spriteData = null;
        }
        if (bufferList != null) {
            for (int i = 0; i < bufferList.size(); i++) {
                ((GameObject) bufferList.get(i)).spriteData = null;
            }
        }
        hero.spriteData = null;
        Sprite.clearCache();
        System.gc();
    }

    // 在表中查找当前地图标题对应的编号，找不到时返回 0
    public static int getLevelIndex() {
        // Column 1 of each row is compared with MapView.mapTitle. Column 2 of the first matching
        // row is parsed as an int, so it must hold digits.
        for (int i = 0; i < dialogText.length; i++) {
            if (dialogText[i][1].equals(MapView.mapTitle)) {
                return Integer.parseInt(dialogText[i][2]);
            }
        }
        return 0;
    }

    // 判断敌人 ID 是否位于 3001–3013 的特殊范围内（随机抽取敌人时排除）
    public static boolean isBossEnemy(int id) {
        if (id >= 3001 && id <= 3013) {
            return true;
        }
        return false;
    }

    // 随机抽取指定数量的敌人；标志为真时先抽一个类型为 3 的敌人，之后按站位表调整顺序
    private void populateEnemies(boolean collision, int count) {
        // enemyData must hold at least one non-boss record of each kind that is drawn, since each
        // do-while ends only on a matching draw.
        int k;
        int pick;
        int remaining = count;
        selectedList = new ObjectList();
        if (collision) {
            do {
                // Record indices run from 0 to enemyData.length / RECORD_LEN - 1, and the id is
                // the first short of each record.
                pick = Tools.randomRange(0, enemyData.length / Monster.RECORD_LEN - 1);
            } while (!isEntryType3(enemyData[pick * Monster.RECORD_LEN]) || isBossEnemy(enemyData[pick * Monster.RECORD_LEN]));
            Monster monster = new Monster(enemyData[pick * Monster.RECORD_LEN]);
            selectedList.add(monster);
            remaining--;
        }
        for (k = 0; k < remaining; k++) {
            do {
                pick = Tools.randomRange(0, enemyData.length / Monster.RECORD_LEN - 1);
            } while (isEntryType3(enemyData[pick * Monster.RECORD_LEN]) || isBossEnemy(enemyData[pick * Monster.RECORD_LEN]));
            Monster monster = new Monster(enemyData[pick * Monster.RECORD_LEN]);
            selectedList.add(monster);
        }
        // Immobile enemies found before the last slot are swapped to the end, and last shrinks
        // each time, so mobile enemies stay at the front.
        int last = selectedList.size() - 1;
        int[][] slots = { new int[0], new int[0], { 2 }, { 3, 0 } };
        for (k = 0; k < last; k++) {
            if (((Monster) selectedList.get(k)).immobile) {
                selectedList.swap(k, last);
                last--;
            }
        }
        // slots gives the extra swaps for each enemy count: none for 1 or 2, last with 2 for 3,
        // and last with 3 then 0 for 4. With four mobile enemies, last is 3, so swap(3, 3) does
        // nothing and swap(3, 0) exchanges the first and last enemies.
        for (k = 0; k < slots[selectedList.size() - 1].length; k++) {
            selectedList.swap(last, slots[selectedList.size() - 1][k]);
        }
    }

    // 判断敌人数据表中指定 ID 的类型字段是否为 3
    public static boolean isEntryType3(int id) {
        // Only the first record with the id is checked, and an id with no record counts as not
        // type 3.
        for (int i = 0; i < enemyData.length / Monster.RECORD_LEN; i++) {
            if (enemyData[i * Monster.RECORD_LEN] == id) {
                if (enemyData[i * Monster.RECORD_LEN + Monster.TYPE_IDX] == 3) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // 绘制设置选项列表：左侧为选项按钮并高亮当前项，右侧显示各项的开关状态，底部绘制两个按钮图标
    public final void drawOptionList(String[] options, int x, int y, int w, int h) {
        // The width left after 12 pixels of margin is split 4:3, and the shift binds after the
        // subtraction. For w = 152, itemWidth is 140 * 4 / 7 = 80 and sideWidth is 60.
        int itemWidth = (w - 8 - 4 << 2) / 7;
        int sideWidth = (w - 8 - 4) * 3 / 7;
        // Rows share the height left after two footer heights of
        // spriteRects[ROW_FOOTER_ICON][COL_HEIGHT]. Rows sit rowH + 1 apart, leaving a one-pixel gap.
        int rowH = (h - 2 * spriteRects[ROW_FOOTER_ICON][COL_HEIGHT]) / options.length;
        for (int r = 0; r < options.length; r++) {
            if (r == selectedIndex) {
                fillRectColor(x + 4 + 2, y + 4 + r * (rowH + 1) + 2, itemWidth - 4, rowH - 4, 12863079);
            } else {
                fillRectColor(x + 4 + 2, y + 4 + r * (rowH + 1) + 2, itemWidth - 4, rowH - 4, 16688242);
            }
            drawBox(x + 4, y + 4 + r * (rowH + 1), itemWidth, rowH);
            int textColor = 16777215;
            if (options[r].equals("机关术")) {
                textColor = 16777215;
            }
            drawText(x + 4 + itemWidth / 2, y + 4 + r * (rowH + 1) + rowH / 2, options[r], 2, 6890006, textColor);
        }
        // The array is compared by reference, so only the GameConfig.menuItemsB array itself shows
        // the single music status row. Any other array gets status boxes for rows 0 to 4, whatever
        // its length.
        if (options == GameConfig.menuItemsB) {
            String toggleText;
            if (musicOn) {
                toggleText = "已打开";
            } else {
                toggleText = "已关闭";
            }
            drawFrame(x + w - 4 - sideWidth, y + 4 + 0 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
            drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 0 * (rowH + 1) + rowH / 2, toggleText, 2);
            return;
        }
        String row0Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 0 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 0 * (rowH + 1) + rowH / 2, row0Text, 2);
        String row1Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 1 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 1 * (rowH + 1) + rowH / 2, row1Text, 2);
        String row2Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 2 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 2 * (rowH + 1) + rowH / 2, row2Text, 2);
        String row3Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 3 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 3 * (rowH + 1) + rowH / 2, row3Text, 2);
        String row4Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 4 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 4 * (rowH + 1) + rowH / 2, row4Text, 2);
        // The footer icons read element 0 of flashVisible and enabledFlags, so both arrays must
        // exist before this runs. The hpBar lines are drawn 18 pixels above the panel.
        drawSprite(screenGraphics, x, y + h - spriteRects[ROW_FOOTER_ICON][COL_HEIGHT] + 2, GameConfig.LIMIT_FIRST, flashVisible[0]);
        drawSprite(screenGraphics, x + w - spriteRects[ROW_FOOTER_ICON][COL_WIDTH], y + h - spriteRects[ROW_FOOTER_ICON][COL_HEIGHT] + 2, GameConfig.LIMIT_SECOND, enabledFlags[0]);
        drawTextLines(hpBar, 1, 75, y - 18, 16, 16711680);
    }

    // 以 (x, y) 为中心绘制文本
    private static void drawCenteredText(int x, int y, String text, int color) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed point is the text's top-left
        // corner, and the text lands one pixel right of centre.
        int startX = x - smallFont.stringWidth(text) / 2;
        int startY = y - smallFont.getHeight() / 2;
        screenGraphics.setColor(color);
        Tools.drawText(screenGraphics, text, startX + 1, startY, 20);
    }

    // 以 (x, y) 为中心绘制文本：方式 1 再向下偏移一像素，方式 2 为普通位置；两者都使用最后一个颜色参数
    private void drawText(int x, int y, String text, int align, int color, int shadow) {
        // Align 1 draws one pixel down and right of the centred spot, and align 2 draws one pixel
        // right of it. Any other align draws nothing.
        switch (align) {
        case 1:
            int shadowColor = shadow;
            String label = text;
            int baseY = y;
            int baseX = x;
            int startX = x - smallFont.stringWidth(label) / 2;
            int startY = baseY - smallFont.getHeight() / 2;
            screenGraphics.setColor(shadowColor);
            Tools.drawText(screenGraphics, label, startX + 1, startY + 1, 20);
            break;
        case 2:
            drawCenteredText(x, y, text, shadow);
            break;
        }
    }

    // 使用默认颜色调用 drawText
    public final void drawTextDefault(int x, int y, String text, int align) {
        drawText(x, y, text, align, 6890006, 16777215);
    }

    // 取出列表并重置两个列表的可见窗口与光标（分别显示 5 行和 3 行）
    public final void resetCursors() {
        // Each list's window is flag (first visible index), state (visible count) and offset (last
        // visible index). turnOrder shows rows 0 to 4 and equippedList rows 0 to 2, both with the
        // cursor on the top row.
        turnOrder = assets.getAllSynonyms();
        turnOrder.flag = 0;
        turnOrder.state = 5;
        turnOrder.offset = turnOrder.flag + turnOrder.state - 1;
        turnOrder.cursor = 0;
        equippedList.flag = 0;
        equippedList.state = 3;
        equippedList.offset = equippedList.flag + equippedList.state - 1;
        equippedList.cursor = 0;
    }

    // 在 consumables 列表中按 ID 查找条目并返回其值，找不到时返回 0
    public static int getSkillValue(int id) {
        // Only the first entry with the id counts, and its flag field is the value returned. An
        // absent id reads as 0, so hasRequirements treats it as none held.
        for (int i = 0; i < consumables.size(); i++) {
            ScriptEntry entry;
            if ((entry = (ScriptEntry) consumables.get(i)).scriptId == id) {
                return entry.flag;
            }
        }
        return 0;
    }

    // 检查从下标 2 起的每对（ID, 所需数量）是否都已满足
    public final boolean hasRequirements(short[] reqs) {
        // reqs holds the result id and count at 0 and 1, then id and count pairs, so its length
        // must be even. For example, {50, 1, 7, 3} only needs getSkillValue(7) to be at least 3.
        for (int i = 2; i < reqs.length; i += 2) {
            short id = reqs[i];
            short need = reqs[i + 1];
            if (getSkillValue(id) < need) {
                return false;
            }
        }
        return true;
    }

    // 条件满足时扣除所需条目，并加入下标 0、1 指定的结果
    public final boolean applyUpgrade(short[] data) {
        // All pairs are checked before anything is consumed, so a failed upgrade changes nothing.
        if (!hasRequirements(data)) {
            return false;
        }
        for (int i = 2; i < data.length; i += 2) {
            consumeItemById(data[i], data[i + 1]);
        }
        addToInventory(data[0], data[1]);
        return true;
    }

    // 从角色列表中收集已选中的角色组成队伍列表
    void buildAvailableList() {
        // teamList is static and rebuilt from scratch in heroList order. advanceState reads it for
        // the enemy count and the battle heroes.
        teamList = new ObjectList();
        for (int i = 0; i < heroList.size(); i++) {
            if (((HeroUnit) heroList.get(i)).selected) {
                teamList.add((HeroUnit) heroList.get(i));
            }
        }
    }

    // 绘制列表旁的竖直滚动条，滑块位置与长度由列表的可见窗口决定
    public static void drawProgressBar(ObjectList list, Graphics graphics, int x, int y, int w, int h) {
        // The clip is set to the 9-pixel-wide track, which is filled in three layers.
        graphics.setClip(x, y, 9, h);
        graphics.setColor(3624762);
        graphics.fillRect(x, y, 9, h);
        graphics.setColor(11590548);
        graphics.fillRect(x + 1, y + 1, 8, h - 1);
        graphics.setColor(15000125);
        graphics.fillRect(x + 1, y + 1, 7, h - 2);
        graphics.setColor(6393189);
        graphics.drawLine(x + 9 - 1, y, x + 9 - 1, y);
        graphics.drawLine(x, y + h - 1, x, y + h - 1);
        // A slider is drawn only when the list holds more items than are visible.
        if (list.size() > list.state) {
            int fillX = x + 1;
            int innerH = h - 2;
            int flagPct;
            // Slider top and length are whole percentages of the list. Size 10, state 5, flag 3
            // and h 52 give flagPct 30 and fillH 30 * 50 / 100 = 15, then offsetPct 50 and offsetH
            // 26, so the slider starts at y + 16.
            int fillH = (flagPct = list.flag * 100 / list.size()) * innerH / 100;
            int offsetPct;
            int offsetH = (offsetPct = list.state * 100 / list.size()) * h / 100;
            int barTop = y + 1 + fillH;
            graphics.setColor(11590548);
            graphics.fillRect(fillX, barTop, 6, offsetH);
            graphics.setColor(15204038);
            graphics.drawLine(fillX, barTop, fillX, barTop + offsetH);
            graphics.setColor(3624762);
            graphics.drawLine(fillX + 6, barTop, fillX + 6, barTop + offsetH);
            graphics.setColor(15204038);
            graphics.drawLine(fillX, barTop, fillX + 6, barTop);
            // When the last item is visible, the bottom edge is drawn at y + innerH instead of
            // under the slider.
            if (list.offset >= list.size() - 1) {
                graphics.setColor(3624762);
                graphics.drawLine(fillX, y + innerH, fillX + 6, y + innerH);
                graphics.setColor(11590548);
                graphics.drawLine(fillX + 6, barTop, fillX + 6, barTop);
                graphics.drawLine(fillX, y + innerH, fillX, y + innerH);
            } else {
                graphics.setColor(3624762);
                graphics.drawLine(fillX, barTop + offsetH, fillX + 6, barTop + offsetH);
                graphics.setColor(11590548);
                graphics.drawLine(fillX + 6, barTop, fillX + 6, barTop);
                graphics.drawLine(fillX, barTop + offsetH, fillX, barTop + offsetH);
            }
        }
    }

    // 绘制宽 3 像素的竖直滚动条：先画底色，内容超出可见数量时再按偏移画出滑块
    public static void drawSegmentedBar(int offset, int amount, int total, int x, int y, int spare, int width, int height, int color) {
        // The track is 3 pixels wide and width pixels long, with height passed in the position
        // where drawOptionList passes a colour.
        drawFrame(x, y, 3, width, height, 1);
        // No thumb is drawn when everything fits. The total > 0 check keeps the divisions below
        // from dividing by zero.
        if (amount >= total) {
            return;
        }
        if (total > 0) {
            // The thumb starts offset * width / total down the track. When it reaches the end, it
            // runs to the bottom of the track; otherwise its length is amount * width / total.
            // With total 20, amount 5, offset 10 and width 60, it starts 30 pixels down and is 15
            // pixels long.
            if (offset + amount >= total) {
                drawFrame(x, y + offset * width / total, 3, width - offset * width / total, color, 1);
            } else {
                drawFrame(x, y + offset * width / total, 3, amount * width / total, color, 1);
            }
        }
    }

    // 把 ID 映射为分类编号，未知 ID 返回 -1
    public static short getItemCategory(int id) {
        // The order matters: -1, 41 and 40 are checked first because 40 and 41 also fall in the 1
        // to 400 range. Ids 901 to 905 and 909 have their own categories, and other ids from 501
        // to 999 give 15. So 902 gives 17, 950 gives 15 and 450 gives -1.
        if (id == -1) {
            return 15;
        }
        if (id == 41) {
            return 21;
        }
        if (id == 40) {
            return 22;
        }
        if ((id >= 1 && id <= 400) || (id >= 1001 && id <= 1999)) {
            return 15;
        }
        switch (id) {
        case 901:
            return 18;
        case 902:
            return 17;
        case 903:
            return 13;
        case 904:
            return 16;
        case 905:
            return 19;
        case 909:
            return 20;
        default:
            if (id <= 999 && id >= 501) {
                return 15;
            }
            return -1;
        }
    }

    // 按键按下时，把键码转换后交给 KeyHandler
    public final void keyPressed(int keyCode) {
        // MIDP calls this when a key goes down, and the raw key code is mapped before it reaches
        // the handler.
        input.pressKey(input.mapKeyCode(keyCode));
    }

    // 按键释放时，把键码转换后交给 KeyHandler
    public final void keyReleased(int keyCode) {
        input.releaseKey(input.mapKeyCode(keyCode));
    }

    // 通过 renderer 在指定区域绘制面板
    public static void drawHudPanel(int x, int y, int w, int h) {
        // Drawing goes to the static screenGraphics, which must be set before any of the static
        // drawing helpers run.
        renderer.drawFramedBox(screenGraphics, x, y, w, h);
    }

    // 绘制全宽的多层边框面板；给出标题时再绘制标题栏与内容底色
    public static void drawTitledPanel(int x, int y, int w, int h, String title) {
        // The frame always starts at x 0 with an outer width of 319, and each inner layer is one
        // pixel further in and two pixels narrower, whatever x and w are.
        drawRectOutline(0, y, 319, h - 1, 2833719, false);
        drawRectOutline(1, y + 1, 317, h - 3, 14532421, false);
        drawRectOutline(2, y + 2, 315, h - 5, 11375690, false);
        drawRectOutline(3, y + 3, 313, h - 7, 1852709, false);
        if (title != null) {
            // The title bar is the font height plus 2 tall. With a 12-pixel font and h of 100, the
            // content fill starts at y + 18 and is 100 - 12 + 2 - 12 = 78 pixels tall.
            fillRectColor(4, y + 4, 312, smallFont.getHeight() + 2, 7748661);
            fillRectColor(4, y + 4 + smallFont.getHeight() + 2, 312, h - smallFont.getHeight() + 2 - 12, 16774566);
            screenGraphics.setColor(16777215);
            Tools.drawText(screenGraphics, "[ " + title + " ]", 9, y + 5, 20);
        }
    }

    // 绘制三层边框的方框，并在底边画一条高光线
    public static void drawBox(int x, int y, int w, int h) {
        // The clip is left on the box, so drawing that follows is limited to the box until the
        // clip changes.
        screenGraphics.setClip(x, y, w, h);
        drawRectOutline(x, y, w, h, 855310, false);
        drawRectOutline(x + 1, y + 1, w - 2, h - 2, 16776836, false);
        drawRectOutline(x + 2, y + 2, w - 4, h - 4, 855310, false);
        screenGraphics.setColor(14532421);
        screenGraphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        screenGraphics.setClip(x, y, w, h);
    }

	/**
	 * Two overlapping fills, one inset by 1 px horizontally and one inset by 1 px vertically,
	 * leave the four corner pixels unpainted. The clip stays set to the box, so later full-screen
	 * drawing must reset it.
	 */
	private static void drawFrame(int x, int y, int w, int h, int color, int border) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x + 1, y, w - 2, h);
		screenGraphics.fillRect(x, y + 1, w, h - 2);
	}

	/**
	 * The inner box is drawn over the outer one, 2 px in on every side, so with highlight on the
	 * first color shows only as a 2 px rim.
	 */
	private static void drawBorderedBox(int x, int y, int w, int h, int color, boolean highlight) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		drawRoundedBox(x, y, w, h, color);
		if(highlight) {
			screenGraphics.setColor(16774566);
			drawRoundedBox(x + 2, y + 2, w - 4, h - 4, 16774566);
		}
	}

	/**
	 * Three fills with horizontal insets of 0, 1 and 2 px give a stepped 2 px corner. For example,
	 * with w=10 the top row covers x+2 to x+7 and the second row covers x+1 to x+8.
	 */
	private static void drawRoundedBox(int x, int y, int w, int h, int color) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y + 2, w, h - 4);
		screenGraphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		screenGraphics.fillRect(x + 2, y, w - 4, h);
	}

	public static void fillRectColor(int x, int y, int w, int h, int color) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, w, h);
	}

	/**
	 * When show is true this tints the whole 320x240 screen with the background's tint color and
	 * alpha, so background must be non-null then.
	 */
	private static void drawBackground(boolean show) {
		if(show) {
			Tools.fillScreen(screenGraphics, 0, 0, 320, 240, background.tintColor, background.tintAlpha);
		}
	}

	/**
	 * Sprite rectangles come in pairs. Entry index+1 is drawn 1 px down and right as the shadow,
	 * then entry index is drawn on top unless noShadow is set. LIMIT_THIRD and LIMIT_FOURTH, or a
	 * missing sheet, draw nothing.
	 */
	private static void drawSprite(Graphics graphics, int x, int y, int index, boolean noShadow) {
		if(index == LIMIT_THIRD || index == LIMIT_FOURTH) {
			return;
		}
		if(spriteSheet != null) {
			Tools.drawImageRect(graphics, spriteSheet, x + 1, y + 1, spriteRects[index + 1]);
			if(!noShadow) {
				Tools.drawImageRect(graphics, spriteSheet, x, y, spriteRects[index]);
			}
		}
	}

	/**
	 * Keeps bag entries of the given type. With a hero, an entry must also pass matchesCondition,
	 * and with null every entry of that type is kept. The result is then exchange-sorted by
	 * lookupNameColumn in ascending order. For keys 3,1,2: with i=0 it swaps to 1,3,2, and with
	 * i=1 it swaps to 1,2,3.
	 */
	public final ObjectList getFilteredItems(int type, HeroUnit hero) {
		ObjectList result = new ObjectList();
		for(int i = 0; i < bagItems.size(); i++) {
			ScriptEntry item;
			if((item = (ScriptEntry)bagItems.get(i)).type == type
					&& ((hero != null && ScriptTable2.matchesCondition((ScriptEntry)bagItems.get(i), hero))
					 || hero == null)) {
				result.add((ScriptEntry)bagItems.get(i));
			}
		}
		// The new list holds the same entry objects as bagItems, so changes to an entry show up in
		// both.
		ObjectList list = result;
		int count = result.size();
		for(int i = 0; i < count - 1; i++) {
			ScriptEntry first = (ScriptEntry)list.get(i);
			for(int later = i + 1; later < count; later++) {
				ScriptEntry second = (ScriptEntry)list.get(later);
				if(itemTable.lookupNameColumn(first.scriptId)
						> itemTable.lookupNameColumn(second.scriptId)) {
					list.swap(i, later);
					first = second;
				}
			}
		}
		return result;
	}

	/**
	 * Bag entries come first and then consumables, each kept in its own order. An entry matches
	 * when its type equals owner or the wildcard -9999, and no sorting is done.
	 */
	public final ObjectList getItemsByOwner(int owner) {
		int wildcard = -9999;
		int target = owner;
		ObjectList result = new ObjectList();
		for(int i = 0; i < bagItems.size(); i++) {
			ScriptEntry item;
			if((item = (ScriptEntry)bagItems.get(i)).type == target
					|| item.type == wildcard) {
				result.add(item);
			}
		}
		for(int i = 0; i < consumables.size(); i++) {
			ScriptEntry item;
			if((item = (ScriptEntry)consumables.get(i)).type == target
					|| item.type == wildcard) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Returns the flag of the first bag entry with scriptId -1, or -1 when there is none, so a
	 * flag of -1 looks the same as a missing entry.
	 */
	public static int findSpecialItemA() {
		for(int i = 0; i < bagItems.size(); i++) {
			if(((ScriptEntry)bagItems.get(i)).scriptId == -1) {
				return ((ScriptEntry)bagItems.get(i)).flag;
			}
		}
		return -1;
	}

	/**
	 * Same search as findSpecialItemA, but for scriptId -2.
	 */
	public static int findSpecialItemB() {
		for(int i = 0; i < bagItems.size(); i++) {
			if(((ScriptEntry)bagItems.get(i)).scriptId == -2) {
				return ((ScriptEntry)bagItems.get(i)).flag;
			}
		}
		return -1;
	}

	/**
	 * Reads /script/<name>.txt as a grid of shorts. For each requested id, every row whose first
	 * cell equals the id adds one ScriptEntry per remaining cell. For example, ids {5} with rows
	 * [5,10,11], [6,12], [5,13] gives entries 10, 11, 13. An id with no rows gives an empty list.
	 * itemTable and assets must already be loaded.
	 */
	public static ObjectList[] loadScriptLists(int[] ids, String name) {
		short[][] rows = Tools.readShortGrid((new StringBuffer()).append("/script/").append(name).append(".txt").toString());
		ObjectList[] lists = new ObjectList[ids.length];
		for(int n = 0; n < lists.length; n++) {
			lists[n] = new ObjectList();
			for(int r = 0; r < rows.length; r++) {
				if(rows[r][0] != ids[n]) {
					continue;
				}
				for(int c = 1; c < rows[r].length; c++) {
					ScriptEntry entry = new ScriptEntry(rows[r][c], itemTable, assets);
					lists[n].add(entry);
				}
			}
		}
		return lists;
	}

	/**
	 * Does nothing for an unused slot. The record is not read here: from state 16 the method drops
	 * caches and nearly all world data, then moves to state 1 with a repaint pending.
	 */
	public final void loadSave(int slot) {
		if(recordUsed[slot]) {
			titleImage = null;
			System.out.println((new StringBuffer()).append("gameState = ").append(currentState).toString());
			if(currentState == 16) {
				Sprite.clearCache();
				actorList = null;
				heroList = null;
				bufferList = null;
				System.gc();
				LyricView.clearCache();
				hpBar = null;
				helpText = null;
				secondOptionView = null;
				// The bubbles are replaced with fresh views before messageBox itself is set to
				// null further down.
				for(int i = 0; i < messageBox.slotCount; i++)
					messageBox.bubbles[i] = new LyricView(smallFont.getHeight());

				// The map is disposed of before its reference is dropped, because disposeMap
				// cannot be reached once background is null.
				background.disposeMap();
				background = null;
				dialogText = null;
				heroDescriptions = null;
				heroData = null;
				enemyData = null;
				faceNameTable = null;
				assets = null;
				itemTable = null;
				skillTable = null;
				eventQueue = null;
				messageBox = null;
				effects = null;
				scriptActions = null;
				teamList = null;
				heroList = null;
				consumables = null;
				bagItems = null;
				dropList = null;
				hero = null;
				System.gc();
			}
			currentState = 1;
			needsRepaint = true;
			cursorRow = 0;
			boxPage = 0;
		}
	}

	/**
	 * Linear interpolation with truncating integer division, which needs duration > 0. For
	 * example, with duration 4 and x going from 100 to 20, calls draw at 100, 80, 60 and 40, and
	 * the fourth call resets tweenStep and returns true. The end values themselves are drawn only
	 * by the caller's next phase.
	 */
	private boolean tweenRect(int reserved, int duration, int startX, int startY, int startW, int startH, int endX, int endY, int endW, int endH) {
		tweenX = startX + (endX - startX) * tweenStep / duration;
		tweenY = startY + (endY - startY) * tweenStep / duration;
		tweenW = startW + (endW - startW) * tweenStep / duration;
		tweenH = startH + (endH - startH) * tweenStep / duration;
		drawHudPanel(tweenX, tweenY, tweenW, tweenH);
		if(++tweenStep >= duration) {
			tweenStep = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The back layer is drawn before the front layer so the front stays on top.
	 */
	private static void renderCursor() {
		renderer.drawBackKey(screenGraphics);
		renderer.drawConfirmKey(screenGraphics);
        renderer.getClass();
	}

	/**
	 * The panel is fixed at 54,60 with size 213x120 whatever the arguments are. A confirm key sets
	 * transitionReason 6 and state 10, starts a transition and clears the input and cursor state,
	 * while key 8192 only closes the dialog.
	 */
	public final void showExitConfirm(int x, int y, int w, int h)
	{
		drawHudPanel(54, 60, 213, 120);
		screenGraphics.setClip(54, 60, 213, 120);
		// 54 + 106 is the panel's middle, about half of 213, so subtracting half the text width
		// centers the label there.
		drawText(16777215, "是否退出", 54 + (106 - smallFont.stringWidth("是否退出") / 2), 120 - smallFont.getHeight());
		renderer.drawBackKey(screenGraphics);
		renderer.drawConfirmKey(screenGraphics);
		if(KeyHandler.isHeld(4096) || KeyHandler.isPressed(32) || KeyHandler.isPressed(262144))
		{
			transitionReason = 6;
			currentState = 10;
			startTransition(0, 0, 0, false);
			needsRepaint = false;
			renderer.reset();
			scriptsPaused = false;
			canInput = false;
			confirmOpen = false;
			input.reset();
			transitionReason = 6;
		}
		if(KeyHandler.isHeld(8192))
		{
			confirmOpen = false;
			renderer.pageDepth = 0;
			input.reset();
		}
	}

	/**
	 * Up and down move selectedSlot only when no panel is animating and the depth is 0 or 1. The
	 * index wraps to listCount-1 or 0, and renderer.listRow is moved to boxCount-1 or 0 with it.
	 * Confirm saves when saveMode is set or loads when loadMode is set, and back closes the panel
	 * or leaves the menu.
	 */
	private void handleNavigation() {
		if(KeyHandler.isPressed(4) || KeyHandler.isPressed(16384)) {
			input.reset();
			System.out.println((new StringBuffer()).append("nowDepth == ").append(nowDepth).toString());
			if(overwritePromptState == 0 && (nowDepth == 0 || nowDepth == 1)) {
				selectedSlot--;
				renderer.listRow--;
				if(selectedSlot < 0) {
					selectedSlot = listCount - 1;
					renderer.listRow = boxCount - 1;
					return;
				}
			}
			return;
		}
		if(KeyHandler.isPressed(256) || KeyHandler.isPressed(131072)) {
			input.reset();
			if(overwritePromptState == 0 && (nowDepth == 0 || nowDepth == 1)) {
				selectedSlot++;
				renderer.listRow++;
				if(selectedSlot >= listCount) {
					selectedSlot = 0;
					renderer.listRow = 0;
					return;
				}
			}
			return;
		}
		// nowDepth is reset to 0 just below, so in the save branch the overwrite prompt depends on
		// overwritePromptState. Confirming a used slot with no panel open opens it, and confirming
		// again while it is up saves over the slot.
		if(KeyHandler.isPressed(0x1020 | 0x40000)) {
			nowDepth = 0;
			if(saveMode) {
				System.out.println("存档。。。。");
				System.out.println((new StringBuffer()).append("nowDepth == ").append(nowDepth).append("          ").append(recordUsed[selectedSlot]).toString());
				if(messageBox.isPopupClosed()) {
					if(nowDepth == 0 && overwritePromptState == 0 && recordUsed[selectedSlot]) {
						nowDepth++;
						overwritePromptState = 1;
						return;
					}
					// After saving, the depth and overwritePromptState are cleared right away, so the
					// panel vanishes without playing its closing tween.
					try {
						saveSlot(selectedSlot);
						effects.saveToRecord(selectedSlot + 1);
						if(nowDepth == 1) {
							nowDepth--;
						}
						if(overwritePromptState == 1) {
							overwritePromptState = 0;
						}
						return;
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
			} else if(loadMode) {
				System.out.println("读档。。。");
				// In state 2 any slot is passed straight to loadSave. Elsewhere only used slots
				// are loaded, after the flags are set for the load.
				if(currentState == 2) {
					loadSave(selectedSlot);
					return;
				}
				input.reset();
				System.out.println((new StringBuffer()).append("selectedIndexD2 == ").append(selectedSlot).toString());
				nowDepth = 0;
				if(recordUsed[selectedSlot]) {
					scriptsPaused = true;
					backdropPending = true;
					saveMode = false;
					loadMode = true;
					indexedRecords = false;
					canInput = false;
					loadSave(selectedSlot);
					renderer.listRow = 0;
					return;
				}
			}
		} else
		if(KeyHandler.isPressed(8192)) {
			System.out.println("11223333");
			input.reset();
			renderer.listRow = 0;
			if(currentState == 2) {
				loadMode = false;
				boxOpenState = 0;
				selectedSlot = 0;
				return;
			}
			// With the overwrite panel open, back only starts the closing tween (phase 2).
			// Otherwise it leaves one depth level and resets the cursor.
			if(messageBox.isPopupClosed()) {
				if(overwritePromptState == 1) {
					nextState = 2;
					return;
				}
				nowDepth--;
				boxPage = 0;
				cursorRow = 0;
				return;
			}
		}
	}

	/**
	 * Phase 0 grows an iconSize square at the screen center into the centered panelW x panelH
	 * panel, and phase 1 holds the panel with its label until nextState is set to 2. Phase 2
	 * shrinks it back and phase 3 ends the animation. For example, panelW 200 puts the panel at x
	 * (320-200)/2 = 60.
	 */
	public final void updateOverwritePrompt() {
		if(overwritePromptState == 1) {
			switch(nextState) {
			case 0:
				if(tweenRect(0, promptTweenSteps, (320 - iconSize) / 2, (240 - iconSize) / 2, iconSize, iconSize, (320 - panelW) / 2, (240 - panelH) / 2, panelW, panelH))
					nextState++;
				break;

			case 1:
				drawHudPanel((320 - panelW) / 2, (240 - panelH) / 2, panelW, panelH);
				screenGraphics.setClip(0, 0, 320, 240);
				screenGraphics.setColor(16777215);
				screenGraphics.drawString(overwritePromptText, (320 - panelW) / 2 + (panelW - smallFont.stringWidth(overwritePromptText)) / 2, (240 - panelH) / 2 + spriteRects[0][COL_HEIGHT], 20);
				break;

			case 2:
				if(tweenRect(0, promptTweenSteps, (320 - panelW) / 2, (240 - panelH) / 2, panelW, panelH, (320 - iconSize) / 2, (240 - iconSize) / 2, iconSize, iconSize))
					nextState++;
				break;

			case 3:
				overwritePromptState = 0;
				nextState = 0;
				break;
			}
		}
	}

	/**
	 * The current state is pushed so that dialog state 3 can restore it. Key 0 starts on the
	 * prompt page (-1) instead of loading text.
	 */
	public final void enterMenu(int key) {
		inBattle = true;
		lastKeyCode = key;
		pushState(currentState);
		dialogConfirmed = chargeSent = false;
		dialogState = 0;
		if(key == 0) dialogState = -1;
	}

	/**
	 * Returns true when no dialog is open or when it has just finished in state 3, and false
	 * otherwise, including when any exception is thrown. Keys are only handled once
	 * battleInfo.finished is set.
	 */
	public final boolean updateDialog(int key){try{
		if(!inBattle) {
			return true;
		}
		switch(dialogState) {
		case -1:
			fillRectColor(0, 0, 320, 240, 0);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawString("是否要复活？如不", 160, 100, 17);
			screenGraphics.drawString("购买，将返回主菜单。", 160, 130, 17);
			break;
		case 0:
			if(hpBar == null) {
				hpBar = new LyricView(smallFont.getHeight());
			}
			// flagTable holds four bytes per key and the fourth is tested here. For key 8 that is
			// index (8<<2)+3 = 35.
			if(key == 8 &&flagTable[(key << 2) + 3] == 1)
				hpBar.loadFromResource("/script/word.txt", 3, "104");
			else
				hpBar.loadFromResource("/script/word.txt", 8, Integer.toString(key));
			hpBar.layout(smallFont, 4, 300, 1000);
			hpBar.setAutoColor(false);
			helpScrollOffset = 0;
			// Lines per page are the height left after the offsets, divided by the line pitch. For
			// example, if spriteRects[0][COL_HEIGHT] is 20, the enemy row offset is 30 and the font
			// height is 12, then (200-40-30-10)/15 = 8 lines.
			helpLinesPerPage = (200 - (spriteRects[0][COL_HEIGHT] << 1) - spriteRects[ROW_ENEMY][COL_HEIGHT] - 10) / (smallFont.getHeight() + 3);
			helpLineCount = hpBar.getSegmentCount();
			scriptsPaused = true;
			dialogState++;
			break;

		case 1:
			dialogState++;
			break;

		case 2:
			fillRectColor(0, 0, 320, 240, 0);
			if(hpBar != null)
				if(pendingTick)
					drawText(15897655, "发送中...", 160 - smallFont.stringWidth("发送中...") / 2, 115);
				else
					drawTextScrolled(hpBar, helpScrollOffset, 10, 20 + spriteRects[0][COL_HEIGHT] + dialogOffset, 300, 200, 0xffffff);
			break;

		// Restores the pushed state and clears the cursor index. For key 0 with auto battle idle,
		// it starts the auto battle player at state 4. State 16 or key 4 reloads entry 7, keyed by
		// selectedIndex, into hpBar.
		case 3:
			dialogState = 0;
			restoreState();
			backdropPending = true;
			if(currentState == 11)
				refreshPending = true;
			refreshPending = true;
			inBattle = false;
			renderer.index = 0;
			if(key == 0 && autoBattle != null && !autoBattle.active) {
				autoBattle.state = 4;
				autoBattle.timer = 0L;
				if(musicOn && autoBattle.player != null) autoBattle.player.start();
			}scriptsPaused = false;
			if(currentState == 16) {
				scriptsPaused = true;
				hpBar.reset();
				hpBar.loadFromResource("/script/word.txt", 7, (new StringBuffer()).append("").append(selectedIndex).toString());
				hpBar.layout(smallFont, 16, 169, 35);
			}
			if(key == 4) {
				hpBar.reset();
				hpBar.loadFromResource("/script/word.txt", 7, (new StringBuffer()).append("").append(selectedIndex).toString());
				hpBar.layout(smallFont, 16, 169, 35);
			}
			if(key == 6) {
				lastKeyCode = key;
			}
			return true;
		}
		if(!pendingTick) {
			renderCursor();
		}
		int keyCopy = key;
		Game self = this;
		// On the prompt page, key 4096 goes on to the text and key 8192 finishes. On the text
		// page, either key finishes, and the follow-up depends on lastKeyCode.
		if(battleInfo.finished) {
			if(self.dialogState == -1) {
				if(KeyHandler.isPressed(4096)) {
					input.reset();
					self.dialogState = 0;
				} else
				if(KeyHandler.isPressed(8192)) {
					input.reset();
					self.dialogState = 3;
				}
			}
			if(self.dialogState == 2) {
				if(KeyHandler.isPressed(4096)) {
					input.reset();
					// The first press sends the charge on its own thread; run() puts its result on
					// this page, and the next press closes it. Only a completed charge confirms.
					if(!chargeSent) {
						chargeSent = pendingTick = true;
						battleInfo.finished = false;
						new Thread(battleInfo).start();
						return false;
					}
					self.dialogState = 3;
					if(lastKeyCode == 0 && self.dialogConfirmed) {
						self.autoBattle.active = true;
					}
					if(lastKeyCode == 5 && self.dialogConfirmed) {
						messageBox.showPopupText("请按9启动腾云驾雾", 15, true);
					}
					self.dialogConfirmed = false;
					if(lastKeyCode == 4) {
						renderer.index = 0;
					}
				} else
				if(KeyHandler.isPressed(8192)) {
					input.reset();
					self.dialogState = 3;
					if(lastKeyCode == 5 && self.dialogConfirmed) {
						messageBox.showPopupText("请按9启动腾云驾雾", 15, true);
					}
					if(lastKeyCode == 1) {
						renderer.pageDepth = 0;
					}
					if(lastKeyCode == 4) {
						Game other = self;
						long m = System.currentTimeMillis();
						
						renderer.index = 0;
						if(currentState == 20 && helpText != null) {
							helpText.reset();
							helpText.loadFromResource("/script/word.txt", 3, (new StringBuffer()).append("").append(201).toString());
							helpText.layout(smallFont, 1, dialogBoxWidth - 40, 1000);
							helpText.setAutoColor(false);
							int i = smallFont.getHeight();
						}
					}
					// Cancelling a dialog opened with key 8 returns to the title screen (state 2)
					// through initTitle.
					if(keyCopy == 8) {
						if(!self.dialogConfirmed) {
							self.dialogConfirmed = false;
							canInput = false;
							currentState = 2;
							self.initTitle();
						}
					} else {
						renderer.index = 0;
						self.dialogConfirmed = false;
					}
				}
			}
		}
		return false;
		}catch(Exception e){e.toString();}
		return false;
	}

	/**
	 * Record layout, in order: slot byte, team count byte, an int hero type per member, a long play
	 * time, then chapterName and currentMapPath each as a length byte plus chars. After those come
	 * the hero records, consumables, bag, quests, leaderName chars with no length, allowSaves,
	 * keyStates, hero posX and posY, autoMoveActive, two UTF strings (empty while unset), and a
	 * count followed by scriptId and flag pairs. Any reader must follow the same order.
	 */
	public final void saveSlot(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The slot's row is zeroed first, so team positions past the current size read as 0.
			// The team size must not exceed the row length.
			for(int i = 0; i < statValues[slot].length; i++)
				statValues[slot][i] = 0;

			out.writeByte(slot);
			out.writeByte(teamList.size());
			System.out.println((new StringBuffer()).append("teamList.size() = ").append(teamList.size()).toString());
			for(int i = 0; i < teamList.size(); i++) {
				out.writeInt(((HeroUnit)teamList.get(i)).type);
				System.out.println((new StringBuffer()).append("((Heros)teamList.elementAt(i)).ID =  ").append(((HeroUnit)teamList.get(i)).type).toString());
				statValues[slot][i] = ((HeroUnit)teamList.get(i)).type;
			}

			// The stored play time is the milliseconds since loadStartTime.
			loadTimes[slot] = System.currentTimeMillis() - loadStartTime;
			out.writeLong(loadTimes[slot]);
			System.out.println((new StringBuffer()).append("scriptLatestName= ").append(chapterName).append(",").append(chapterName.length()).toString());
			// Only the low 8 bits of the length are written, so names longer than 255 chars would
			// not read back correctly.
			out.writeByte(chapterName.length());
			out.writeChars(chapterName);
			System.out.println((new StringBuffer()).append("scriptName= ").append(currentMapPath).append(",").append(currentMapPath.length()).toString());
			out.writeByte(currentMapPath.length());
			out.writeChars(currentMapPath);
			for(int i = 0; i < heroList.size(); i++) {
				writeHero((HeroUnit)heroList.get(i), out);
			}

			writeConsumables(out);
			writeBagItems(out);
			writeQuests(out);
			out.writeChars(leaderName);
			out.writeBoolean(allowSaves);
			for(int i = 0; i < keyStates.length; i++) {
				out.writeBoolean(keyStates[i]);
			}

			out.writeInt(hero.posX);
			out.writeInt(hero.posY);
			out.writeBoolean(autoMoveActive);
			out.writeUTF(lastText != null ? lastText : "");
			out.writeUTF(hintText != null ? hintText : "");
			out.writeInt(equippedList.size());
			for(int i = 0; i < equippedList.size(); i++) {
				ScriptEntry entry = (ScriptEntry)equippedList.get(i);
				out.writeInt(entry.scriptId);
				out.writeInt(entry.flag);
			}

			out.close();
			byte data[] = bytes.toByteArray();
			// A slot's first save adds a record and takes the store's record count as its id.
			// Later saves overwrite that id in place.
			try {
				RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
				if(!recordUsed[slot]) {
					store.addRecord(data, 0, data.length);
					recordIds[slot] = store.getNumRecords();
					recordUsed[slot] = true;
				} else {
					store.setRecord(recordIds[slot], data, 0, data.length);
				}
				store.closeRecordStore();
				messageBox.showPopupText("存档成功", 15, true);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		catch(Throwable thrown) {
			// Any Throwable from the save is thrown again as a RuntimeException with its text.
			throw new RuntimeException(thrown.toString());
		}
	}

    /**
     * 写 Hero unit 到流。
     *
     * 顺序：type(int), posX(int), posY(int), height(int), levelExp(int), exp(int),
     *       gold(int), coins(int), startX(int), startY(int), minX(int), maxX(int),
     *       minY(int), maxY(int), 3 个 skill（scriptId/flag/bonus + 7 level），
     *       indices.size(int), selected(bool), 每个 entry 3 个 int，
     *       最后 heroList.size(int)
     */
    private void writeHero(HeroUnit u, DataOutputStream out) throws IOException {
        out.writeInt(u.type);
        out.writeInt(u.posX);
        out.writeInt(u.posY);
        out.writeInt(u.height);
        out.writeInt(u.levelExp);
        out.writeInt(u.exp);
        out.writeInt(u.gold);
        out.writeInt(u.coins);
        out.writeInt(u.startX);
        out.writeInt(u.startY);
        out.writeInt(u.minX);
        out.writeInt(u.maxX);
        out.writeInt(u.minY);
        out.writeInt(u.maxY);
        // Each skill slot always takes 3 + levels.length ints; readHero assumes 10 per slot, so
        // levels must hold 7 entries for the stream to stay aligned.
        for (int i = 0; i < 3; i++) {
            unnamed.ScriptEntry skill;
            if ((skill = u.skills[i]) != null) {
                out.writeInt(skill.scriptId);
                out.writeInt(skill.flag);
                out.writeInt(skill.bonus);
                for (int j = 0; j < skill.levels.length; j++) {
                    out.writeInt(skill.levels[j]);
                }
            } else {
                // A negative id marks an empty slot; readHero builds a skill only when the stored
                // id is above 0, so slot 1 empty writes -2 and is skipped on load.
                out.writeInt(-i - 1); // scriptId = -slot-1
                out.writeInt(0);      // flag
                out.writeInt(0);      // bonus
                for (int j = 0; j < 7; j++) {
                    out.writeInt(0);  // 7 zero levels
                }
            }
        }
        // This count is the 45th int (index 44) that readHero reads, after 14 fields and 3 × 10
        // skill ints.
        out.writeInt(u.indices.size());
        out.writeBoolean(u.selected);
        for (int i = 0; i < u.indices.size(); i++) {
            for (int j = 0; j < 3; j++) {
                out.writeInt(((int[]) u.indices.get(i))[j]);
            }
        }
        // Stored after every hero; readHero copies it into teamSize.
        out.writeInt(heroList.size());
    }

    /**
     * Returns false only in indexed mode when the store holds fewer than recordInd + 1 records;
     * a record that cannot be read throws IOException; otherwise it parses the record and returns
     * true.
     */
    private boolean loadGameRecord(int recordInd) throws IOException
    {
        byte[] recordBytes = null;
        DataInputStream n;
        int szRecord;
        int recordId;
        int szMission;
        int szPath;
        int i;

        try {
            // 1. 读取 RecordStore
            RecordStore saveStore = RecordStore.openRecordStore(saveStoreName, true);
            // Indexed mode addresses records by position: slot 0 is record id 1, slot 2 is record
            // id 3.
            if (indexedRecords) { // 记录 ID = index + 1
                if (saveStore.getNumRecords() < recordInd + 1) {
                    saveStore.closeRecordStore();
                    return false;
                }
                recordBytes = saveStore.getRecord(recordInd + 1);
            } else { // 查表映射
                recordBytes = saveStore.getRecord(recordIds[recordInd]);
            }
            saveStore.closeRecordStore();
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
        n = new DataInputStream(new ByteArrayInputStream(recordBytes));
        // The first byte names the slot the record belongs to, which may differ from recordInd.
        int ind = n.readByte();

        // 2. 恢复记录索引
        if (indexedRecords) {
            // Rebuilds the slot-to-record map while scanning records, so full loads can later find
            // each slot's record id.
            recordUsed[ind] = true;
            recordIds[ind] = recordInd + 1;
        }
        // The level count and each string length are read with signed readByte, so they must stay
        // within 0..127.
        szRecord = n.readByte();
        for (recordId = 0; recordId < szRecord; ++recordId) {
            statValues[ind][recordId] = n.readInt();
        }
        // Indexed mode stops after this header; the rest of the record is read only in full-load
        // mode.
        loadTimes[ind] = n.readLong();
        if (!indexedRecords) {
            // Strings are stored as a byte length followed by that many chars and rebuilt one char
            // at a time.
            szMission = n.readByte(); // 章节名长度
            String mission = "";
            for (i = 0; i < szMission; ++i) {
                mission = new StringBuffer().append(mission).append(n.readChar()).toString();
            }
            chapterName = mission;
            szPath = n.readByte(); // 地图路径长度
            String path = "";
            for (i = 0; i < szPath; ++i) {
                path = new StringBuffer().append(path).append(n.readChar()).toString();
            }
            currentMapPath = path;
            // The map title is derived from the loaded path, so the path must be set first.
            MapView.mapTitle = background.findMapTitle(currentMapPath);
            if (getLevelIndex() == 2) {
                cloudsShown = true;
            } else {
                cloudsShown = false;
            }
            cloudsShown = false;
            // 读取人物数据
            for (i = 0; i < teamSize; ++i) {
                // The loop bound is re-read on each pass and readHero overwrites teamSize with the
                // count stored after each hero, so that stored count decides how many heroes are
                // read.
                this.readHero(n);
            }
            // 读取消耗品背包
            readConsumables(n);
            readBagItems(n);        // 读取背包道具
            readQuests(n);          // 读取地图记录
            // Only a single char is stored for the leader name.
            leaderName = new StringBuffer().append("").append(n.readChar()).toString();
            allowSaves = n.readBoolean();
            // Reads one boolean per keyStates slot, three unless the array was sized otherwise.
            for (i = 0; i < this.keyStates.length; ++i) {
                keyStates[i] = n.readBoolean();
            }
            savedHeroX = n.readInt();
            savedHeroY = n.readInt();
            savedAutoMove = n.readBoolean();
            // readUTF expects the two-byte length prefix written by DataOutputStream.writeUTF.
            lastText = n.readUTF();
            hintText = n.readUTF();
            // The equipped list is appended to, not cleared, so loading twice without resetting it
            // duplicates entries.
            int heroEquipCount = n.readInt();
            for (i = 0; i < heroEquipCount; ++i) {
                unnamed.ScriptEntry item; equippedList.add(item = new unnamed.ScriptEntry(n.readInt(), itemTable, assets));
                item.flag = n.readInt();
            }
        }
        n.close();
        return true;
    }

    /**
     * 从流中读 Hero（读顺序必须与 writeHero 的写顺序完全一致）。
     */
    private HeroUnit readHero(DataInputStream in) throws IOException {
        // 45 ints: 14 unit fields, 3 skill blocks of 10, then the stat-entry count, in the order
        // writeHero emits them.
        int[] values = new int[45];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
            System.out.println(new StringBuffer().append("temp[").append(i).append("] == ").append(values[i]).toString());
        }

        // The selected flag comes after the count, matching writeHero, which writes the size
        // before the boolean.
        boolean selected = in.readBoolean();
        // Three ints per stat entry; with a stored count of 2 this reads 6 ints.
        int[] temprrr = new int[values[values.length-1] * 3];
        // 每个 statEntry 3 个 int
        for (int i = 0; i < temprrr.length; i++) {
            temprrr[i] = in.readInt();
        }

        // heroCount
        teamSize = in.readInt();

        // The stream never carries the fourth constructor argument, so it is always 0 here.
        HeroUnit hero = new HeroUnit(values[0], values[1], values[2], 0);
        hero.height = values[3];
        hero.levelExp = values[4];
        hero.exp = values[5];
        hero.gold = values[6];
        hero.coins = values[7];
        hero.startX = values[8];
        hero.startY = values[9];
        hero.minX = values[10];
        hero.maxX = values[11];
        hero.minY = values[12];
        hero.maxY = values[13];
        // 3 skills
        for (int si = 0; si < 3; si++) {
            // The array holds scriptId, flag and bonus in slots 0..2 and the 7 levels in 3..9, the
            // same layout readBagItems passes to ScriptEntry.
            int[] levels = new int[10];
            levels[0] = values[13 + si * 10 + 1];
            levels[1] = values[13 + si * 10 + 2];
            levels[2] = values[13 + si * 10 + 3];
            for (int sj = 0; sj < 7; sj++) {
                levels[sj + 3] = values[13 + si * 10 + 4 + sj];
            }
            // Block si starts at values[14 + si*10]; for si = 1 that is values[24], holding -2 for
            // an empty slot, so no entry is created.
            if(values[13+si*10+1]>0){
                hero.skills[si] = new unnamed.ScriptEntry(levels, itemTable, assets);
            }
        }
        hero.selected = selected;

        // Integer division makes (3n + 1) / 3 equal n, so one entry is built per stored triple;
        // for 6 ints (6 + 1) / 3 = 2.
        for (int i = 0; i < (temprrr.length + 1) / 3; i++) {
                int[] temp = new int[3];
                for (int j = 0; j < 3; j++) {
                    temp[j] = temprrr[i*3+j];
            }
            hero.indices.add(temp);
        }
        heroList.add(hero);
        // Only selected heroes join teamList and get a sprite; every loaded hero goes into
        // heroList.
        if (selected) {
            teamList.add(hero);
            hero.createUnitSprite(2);
        }
        return hero;
    }

    /**
     * Consumables are saved as id and count only; readConsumables rebuilds the rest from itemTable
     * and assets.
     */
    private static void writeConsumables(DataOutputStream out) throws IOException {
        out.writeInt(consumables.size());
        for (int i = 0; i < consumables.size(); ++i) {
            unnamed.ScriptEntry cons = (unnamed.ScriptEntry) consumables.get(i);
            out.writeInt(cons.scriptId);
            out.writeInt(cons.flag);
        }
    }

    /**
     * Appends to the existing list, so the caller must start from an empty list to avoid
     * duplicates.
     */
    private static void readConsumables(DataInputStream in) throws IOException {
        int countCons = in.readInt();
        for (int i = 0; i < countCons; ++i) {
            unnamed.ScriptEntry cons2;
            consumables.add(cons2 = new unnamed.ScriptEntry(in.readInt(), itemTable, assets));
            cons2.flag = in.readInt();
        }
    }

    /**
     * Unlike consumables, bag items keep id, flag, bonus and every level value.
     */
    private static void writeBagItems(DataOutputStream out) throws IOException {
        out.writeInt(bagItems.size());
        for (int i = 0; i < bagItems.size(); ++i) {
            unnamed.ScriptEntry item = (unnamed.ScriptEntry) bagItems.get(i);
            out.writeInt(item.scriptId);
            out.writeInt(item.flag);
            out.writeInt(item.bonus);
            for (int i2 = 0; i2 < item.levels.length; ++i2) {
                out.writeInt(item.levels[i2]);
            }
        }
    }

    /**
     * Reads back a fixed 10 ints per item, so the stream matches writeBagItems only when each item
     * has 7 levels.
     */
    private static void readBagItems(DataInputStream in) throws IOException {
        int countBag = in.readInt();
        for (int i = 0; i < countBag; ++i) {
            int[] levels = new int[10];
            for (int i2 = 0; i2 < levels.length; ++i2) {
                levels[i2] = in.readInt();
            }
            unnamed.ScriptEntry bi = new unnamed.ScriptEntry(levels, itemTable, assets);
            bagItems.add(bi);
        }
    }

    /**
     * The count is written as a byte, so more than 127 records reads back as a negative count and
     * restores none.
     */
    private static void writeQuests(DataOutputStream out) throws IOException {
        out.writeByte(background.mapRecords.size());
        for (int i = 0; i < background.mapRecords.size(); ++i) {
            FlagTable tile;
            (tile = (FlagTable) background.mapRecords.get(i)).write(out);
        }
    }

    /**
     * Replaces mapRecords with a fresh list instead of appending, unlike the consumable and bag
     * loaders.
     */
    private static void readQuests(DataInputStream in) throws IOException {
        background.mapRecords = new ObjectList();
        byte countTiles = in.readByte();
        for (int i = 0; i < countTiles; ++i) {
            String tileId = "";
            // Each record must begin with a byte length and that many id chars before the data
            // FlagTable.read consumes.
            byte idLength = in.readByte();
            for (int i2 = 0; i2 < idLength; ++i2) {
                tileId = new StringBuffer().append(tileId).append(in.readChar()).toString();
            }
            FlagTable nt;
            (nt = new FlagTable(tileId)).read(in);
            background.mapRecords.add(nt);
        }
    }

    /**
     * Linear search of actorList by id; returns the first match or -1 after logging.
     */
    public final int indexOfGutId(int gutId) {
        for (int i = 0; i < this.actorList.size(); i++) {
            if (((unnamed.GameObject) this.actorList.get(i)).pid == gutId) {
                return i;
            }
        }
        System.out.println(new StringBuffer().append("wrong! i can't find sb fix the gutID :").append(gutId).toString());
        return -1;
    }

    /**
     * L holds three text ids: the title and the two options, each laid out into its own LyricView
     * before being copied to line arrays.
     */
    public final void layoutDialog(int[] L) {
        // The title box gets about half of the height left after the footer row and 8 pixels of
        // margin; each option gets a quarter.
        layoutTextWith(dialogTitle, hpBar, L[0], dialogBoxWidth - 3 * spriteRects[ROW_HERO][COL_WIDTH], (panelHeight - spriteRects[ROW_ENEMY][COL_HEIGHT] - 2 - 6) / 2 - 2 * spriteRects[ROW_HERO][COL_HEIGHT]);
        hpBar.setAutoColor(false);
        char[] textChars = hpBar.getText();
        this.topLines = new String[3];
        this.topLines[0] = "";
        int topLine = 0;
        for (int j = 0; j < textChars.length; ++j) {
            this.topLines[topLine] = new StringBuffer().append(this.topLines[topLine]).append(textChars[j]).toString();
            // Measured width adds 3 pixels per char plus 3 per gap; 10 chars of width 60 measure
            // 60 + 30 + 27 = 117. The char that crosses the limit stays on the current line, and
            // the third line takes the rest.
            if (topLine < 2 && smallFont.stringWidth(this.topLines[topLine]) + this.topLines[topLine].length() * 3 + (this.topLines[topLine].length() - 1) * 3 > dialogBoxWidth - 3 * spriteRects[ROW_HERO][COL_WIDTH] - 10) {
                this.topLines[++topLine] = "";
            }
        }
        // New views are made for each layout; drawDialog nulls them again on confirm.
        helpText = new LyricView(smallFont.getHeight());
        secondOptionView = new LyricView(smallFont.getHeight());
        layoutTextWith(dialogTitle, helpText, L[1], dialogBoxWidth - 3 * spriteRects[ROW_HERO][COL_WIDTH], (panelHeight - spriteRects[ROW_ENEMY][COL_HEIGHT] - 2 - 6) / 4);
        helpText.setAutoColor(false);
        textChars = helpText.getText();
        this.bottomLines = new String[3];
        this.bottomLines[1] = "";
        // Option text is joined into a single line with no wrapping, however long it is.
        for (int j = 0; j < textChars.length; ++j) {
            this.bottomLines[1] = new StringBuffer().append(this.bottomLines[1]).append(textChars[j]).toString();
        }
        layoutTextWith(dialogTitle, secondOptionView, L[2], dialogBoxWidth - 3 * spriteRects[ROW_HERO][COL_WIDTH], (panelHeight - spriteRects[ROW_ENEMY][COL_HEIGHT] - 2 - 6) / 4);
        secondOptionView.setAutoColor(false);
        textChars = secondOptionView.getText();
        this.bottomLines[2] = "";
        for (int j = 0; j < textChars.length; ++j) {
            this.bottomLines[2] = new StringBuffer().append(this.bottomLines[2]).append(textChars[j]).toString();
        }
    }

    /**
     * Called every frame; returns true once the player confirms, after which layoutDialog must run
     * again because the line arrays are nulled.
     */
    public final boolean drawDialog(int x1, int y1, int w, int h) {
        // Same quarter-height used by layoutDialog, so the boxes line up with the text split
        // there.
        int quarterHeight = (h - spriteRects[ROW_ENEMY][COL_HEIGHT] - 2 - 6) / 4;
        drawFrame(x1 + 2 + 2, y1 + 2 + 2, w - 4 - 2, quarterHeight * 2 - 1 - 2, 16773558, 1);
        for (int i = 0; i < this.topLines.length; ++i) {
            // Slots that wrapping never reached stay null and are skipped.
            if (this.topLines[i] != null) {
                drawText(10052423, this.topLines[i], x1 + 2 + spriteRects[ROW_HERO][COL_WIDTH] + this.topLines[i].length() / 2, y1 + 2 + spriteRects[ROW_HERO][COL_HEIGHT] + i * (smallFont.getHeight() + 2) + smallFont.getHeight() / 2);
            }
        }
        // The two border colours swap so the box at selectedIndex is drawn differently from the
        // other.
        if (this.selectedIndex == 0) {
            drawRectOutline(x1 + 2 + 2, y1 + 2 + quarterHeight * 2 + 2 + 2, w - 4 - 4, quarterHeight - 4, 15204038, false);
            drawRectOutline(x1 + 2 + 2, y1 + 2 + quarterHeight * 3 + 4 + 2, w - 4 - 4, quarterHeight - 4, 11590548, false);
        } else {
            drawRectOutline(x1 + 2 + 2, y1 + 2 + quarterHeight * 2 + 2 + 2, w - 4 - 4, quarterHeight - 4, 11590548, false);
            drawRectOutline(x1 + 2 + 2, y1 + 2 + quarterHeight * 3 + 4 + 2, w - 4 - 4, quarterHeight - 4, 15204038, false);
        }
        // Option text is centred against a fixed width of 320 rather than against w.
        drawText(16777215, this.bottomLines[1], (320 - smallFont.stringWidth(this.bottomLines[1])) / 2 + 2, y1 + 2 + quarterHeight * 2 + 2 + (quarterHeight - smallFont.getHeight()) / 2);
        drawText(16777215, this.bottomLines[2], (320 - smallFont.stringWidth(this.bottomLines[2])) / 2 + 2, y1 + 2 + quarterHeight * 3 + 4 + (quarterHeight - smallFont.getHeight()) / 2);
        drawSprite(screenGraphics, x1 + 2, y1 + h - spriteRects[ROW_ENEMY][COL_HEIGHT], GameConfig.LIMIT_THIRD, flashVisible[0]);
        // Confirm is accepted only after scriptActions.tick passes 3, so a press in the first few
        // ticks is ignored.
        if (KeyHandler.isPressed(4128|262144) && scriptActions.tick > 3) {
            result = this.selectedIndex + 1;
            helpText = null;
            secondOptionView = null;
            this.topLines = null;
            this.bottomLines = null;
            input.reset();
            return true;
        }
        if (KeyHandler.isPressed(16644|131072)) {
            // Toggles between the two options: 0 becomes 1 and 1 becomes 0, for either navigation
            // key.
            this.selectedIndex = ((this.selectedIndex - 1 < 0) ? 1 : 0);
        }
        // Input is reset every frame, so no key of the dialog (nor the confirm) reaches the field.
        input.reset();
        return false;
    }

    /**
     * Sets result back to 0 so a previous dialog answer is not read as a new one.
     */
    public final void clearResult() {
        result = 0;
    }

    /**
     * Shifts the two-deep stack: with current 5, saved 3, older -1, pushState(7) leaves current 7,
     * saved 5, older 3, and the oldest value is dropped.
     */
    public final void pushState(int state) {
        olderState = pushedState;
        pushedState = currentState;
        currentState = state;
        // Entering state 32 clears fadeOutDone so its fade runs again.
        if (state == 32) {
            fadeOutDone = false;
        }
    }

    /**
     * Pops one level: from current 7, saved 5, older 3 it returns to current 5, saved 3, older -1.
     */
    public static void restoreState() {
        // With nothing saved it falls back to state 10 and leaves the stack unchanged.
        if (pushedState == -1) {
            System.out.println("Error! you havn't save any gameState_second");
            currentState = 10;
            return;
        }
        currentState = pushedState;
        pushedState = olderState;
        olderState = -1;
    }

    /**
     * Same search as indexOfGutId but over any list; returns -1 and logs when no object has the
     * id.
     */
    public static int findIndexByGutId(ObjectList llist, int gutId) {
        for (int i = 0; i < llist.size(); i++) {
            if (((unnamed.GameObject) llist.get(i)).pid == gutId) {
                return i;
            }
        }
        System.out.println(new StringBuffer().append("Wrong in findByGutID! can't find object with gutid :").append(gutId).append(" in list").toString());
        return -1;
    }

    /**
     * Works only on team members; the unit stays in teamList with selected cleared, status 11, gold
     * copied from exp and startX from coins.
     */
    public final void releaseHero(int gutId) {
        int localLabel;
        if ((localLabel = findIndexByGutId(teamList, gutId)) == -1) {
            System.out.println("Wrong ! i can't find it");
            return;
        }
        ((HeroUnit) teamList.get(localLabel)).selected = false;
        ((HeroUnit) teamList.get(localLabel)).status = 11;
        ((HeroUnit) teamList.get(localLabel)).gold = ((HeroUnit) teamList.get(localLabel)).exp;
        ((HeroUnit) teamList.get(localLabel)).startX = ((HeroUnit) teamList.get(localLabel)).coins;
        // The available list is rebuilt after the flags change so it reflects the release.
        buildAvailableList();
    }

    /**
     * Creates a fresh HeroUnit of the actor's type instead of moving the actor, so the actor stays
     * in actorList.
     */
    public final void addToTeam(int gutId) {
        for (int i = 0; i < this.actorList.size(); i++) {
            if (((unnamed.GameObject) this.actorList.get(i)).pid == gutId) {
                HeroUnit hero;
                (hero = new HeroUnit(((HeroUnit) this.actorList.get(i)).type, 0, 0, 0)).applyStats();
                hero.createUnitSprite(2);
                // The copy keeps the actor's id so later lookups by id in teamList and heroList
                // find it.
                hero.pid = gutId;
                hero.selected = true;
                teamList.add(hero);
                heroList.add(hero);
                buildAvailableList();
                return;
            }
        }
        System.out.println(new StringBuffer().append("Wrong in addInTeam ! don't find a npc with gutid = ").append(gutId).toString());
    }

    /**
     * Looks in actorList first and falls back to heroList when the id is not an actor.
     */
    public final void applyHeroEffect(int gutId, int scriptId, int slot) {
        int actorIndex;
        if ((actorIndex = findIndexByGutId(actorList, gutId)) < 0) {
            ((HeroUnit) this.heroList.get(findIndexByGutId(this.heroList, gutId))).addSkill(scriptId, slot, 0);
            return;
        }
        ((HeroUnit) this.actorList.get(actorIndex)).addSkill(scriptId, slot, 0);
    }

    public final void unequipItem(int gutId, int itemId) {
        ObjectList units = this.actorList;
        int unitIndex = findIndexByGutId(this.actorList, gutId);
        if (unitIndex < 0) {
            unitIndex = findIndexByGutId(units = teamList, gutId);
        }
        int EquipPos = -1;
        unnamed.ScriptEntry itemEntry;
        unnamed.ScriptEntry eq;
        // Item types 0, 1 and 2 map to skill slots 0, 1 and 2 via -EquipPos - 1; any other type
        // keeps -1 and uses slot 0.
        switch ((itemEntry = new unnamed.ScriptEntry(itemId, itemTable, assets)).type) {
            case 0:
            EquipPos = -1;
            break;

		    case 1:
		    EquipPos = -2;
		    break;
            
		    case 2:
		    EquipPos = -3;
		    break;

            default:
            break;
        }
        // Does nothing unless that slot holds an entry with the same item id.
        if ((eq = ((HeroUnit) units.get(unitIndex)).skills[-EquipPos-1]) == null || eq.scriptId != itemId) {
            System.out.println(new StringBuffer().append("Wrong! ").append(((HeroUnit) units.get(unitIndex)).name).append("没有装备物品").append(itemTable.getName(itemId)).toString());
            return;
        }
        // The null first argument tells applyEffect which case to run; equipFromBag passes the bag
        // entry instead.
        itemTable.applyEffect(null, (HeroUnit) units.get(unitIndex), eq.type);
    }

    /**
     * Needs an owned bag item with the same id and bonus, a met condition and enough height (used
     * as the level) before equipping and removing one from the bag.
     */
    public final void equipFromBag(int gutId, int itemId, int wantedBonus) {
        int foundInBag = 0;
        unnamed.ScriptEntry itemEntry = new unnamed.ScriptEntry(itemId, itemTable, assets);
        unnamed.ScriptEntry eq;
        int unitIndex;

        ObjectList units = this.actorList;
        if ((unitIndex = findIndexByGutId(this.actorList, gutId)) < 0) {
            unitIndex = findIndexByGutId(units = teamList, gutId);
        }
        int i = 0;
        // The do-while reads index 0 before testing the size, so bagItems must not be empty.
        do {
            // The loop stops at the first match, so eq is left pointing at the matching bag entry.
            if ((eq = (unnamed.ScriptEntry) bagItems.get(i)).scriptId == itemId && eq.bonus == wantedBonus) {
                foundInBag = 1;
            }
            i++;
        } while (i < bagItems.size() && foundInBag == 0);
        if (foundInBag == 0) {
            System.out.println(new StringBuffer().append("Wrong in equipItem()! you do not have this item : ").append(itemTable.getName(itemId)).toString());
            return;
        }
        System.out.println(new StringBuffer().append("equipment.getRequestLevel(itemID) = ").append(itemTable.lookupNameColumn(itemId)).toString());
        System.out.println(new StringBuffer().append("((Heros)npcList.elementAt(temp)).level = ").append(((HeroUnit) units.get(unitIndex)).height).toString());
        if (ScriptTable2.matchesCondition(itemEntry, (HeroUnit) units.get(unitIndex)) && ((HeroUnit) units.get(unitIndex)).height >= itemTable.lookupNameColumn(itemId)) {
            itemTable.applyEffect(eq, (HeroUnit) units.get(unitIndex), eq.type);
            // Passes the exact bag instance, since removeFromInventory matches by reference.
            removeFromInventory(eq, 1);
            return;
        }
        System.out.println("No! i can't equip this");
    }

    /**
     * Entries are matched by reference, so only that exact instance is changed, never another
     * entry with the same id.
     */
    public static void removeFromInventory(unnamed.ScriptEntry eq, int removeCount) {
        if (eq == null) {
            System.out.println("eq = null");
            return;
        }
        // Type 100 entries live in consumables: flag is a count reduced by removeCount and removed at 0
        // or less, so flag 3 with removeCount 1 leaves 2 and flag 1 is removed.
        if (eq.type == 100) {
            for (int i = 0; i < consumables.size(); ++i) {
                if ((unnamed.ScriptEntry) consumables.get(i) == eq) {
                    ((unnamed.ScriptEntry) consumables.get(i)).flag -= removeCount;
                    if (((unnamed.ScriptEntry) consumables.get(i)).flag <= 0) {
                        consumables.removeAt(i);
                    }
                    return;
                }
            }
        }
        // Ids outside -2..599 or a negative removeCount only log an error.
        if (removeCount >= 0 && eq.scriptId >= -2 && eq.scriptId <= 599) {
            if (eq.isSpecialType()) {
                for (int i = 0; i < consumables.size(); ++i) {
                    if ((unnamed.ScriptEntry) consumables.get(i) == eq) {
                        ((unnamed.ScriptEntry) consumables.get(i)).flag -= removeCount;
                        if (((unnamed.ScriptEntry) consumables.get(i)).flag <= 0) {
                            consumables.removeAt(i);
                        }
                        return;
                    }
                }
            } else {
                for (int i = 0; i < bagItems.size(); ++i) {
                    // Bag entries are removed whole whatever removeCount is, except ids -1 and -2, which
                    // are never removed.
                    if ((unnamed.ScriptEntry) bagItems.get(i) == eq && eq.scriptId != -1 && eq.scriptId != -2) {
                        bagItems.removeAt(i);
                    }
                }
            }
            return;
        }
        System.out.println("Wrong in paramter of removeItem()");
    }

    /**
     * Matches by id rather than by instance and accepts ids up to 699.
     */
    public static void consumeItemById(int scriptId, int removeCount) {
        if (removeCount >= 0 && scriptId >= -2 && scriptId <= 699) {
            unnamed.ScriptEntry eq;
            if ((eq = new unnamed.ScriptEntry(scriptId, itemTable, assets)).isSpecialType()) {
                for (int i = 0; i < consumables.size(); ++i) {
                    if (((unnamed.ScriptEntry) consumables.get(i)).scriptId == scriptId) {
                        ((unnamed.ScriptEntry) consumables.get(i)).flag -= removeCount;
                        if (((unnamed.ScriptEntry) consumables.get(i)).flag <= 0) {
                            consumables.removeAt(i);
                        }
                        return;
                    }
                }
                System.out.println(new StringBuffer().append("do not have the item with id :").append(scriptId).toString());
            } else {
                // need tracks how much is still owed: removeCount 2 against one entry with flag 3 gives
                // 2 - 3 = -1, so it returns with flag left at 1.
                int need = removeCount;
                for (int i = 0; i < bagItems.size() && need > 0; ++i) {
                    if (((unnamed.ScriptEntry) bagItems.get(i)).scriptId == scriptId) {
                        // Each matching entry gives what is still owed, up to its own count; flag 2
                        // with need 5 leaves need 3 for the next entry, and the entry, now at -3,
                        // is removed.
                        ((unnamed.ScriptEntry) bagItems.get(i)).flag -= need;
                        need = -((unnamed.ScriptEntry) bagItems.get(i)).flag;
                        if (((unnamed.ScriptEntry) bagItems.get(i)).flag <= 0 && scriptId != -1 && scriptId != -2) {
                            bagItems.removeAt(i--);
                        }
                    }
                }
                if (need <= 0) {
                    return;
                }
                System.out.println("not enough equipment in baggage and hero.equipemnt");
            }
            return;
        }
        System.out.println("Wrong in paramter of removeItem()");
    }

    /**
     * Appends without merging, so equal items stay as separate entries.
     */
    public static void addToBag(unnamed.ScriptEntry eq) {
        bagItems.add(eq);
    }// 方向

	/**
	 * 添加消耗品, 已有则累加数量
	 * 
	 * @param id        物品id, 50~53
	 * @param addCount 增加的数量
	 */
	public static void addEquipment(int id, int addCount) {
		// Only ids 50 to 53 are accepted; any other id is printed and ignored.
		if (id < 50 || id > 53) {
			System.out.println("erro ID");
			return;
		}

		// The flag field holds the stack count, so a repeated id adds to it; e.g. adding 3 of id
		// 51 to an entry holding 2 leaves 5.
		for (int i = 0; i < consumables.size(); i++) {
			if (((ScriptEntry) consumables.get(i)).scriptId == id) {
				((ScriptEntry) consumables.get(i)).flag += addCount;
				return;
			}
		}
		ScriptEntry newEntry = new ScriptEntry(id, itemTable, assets);
		newEntry.flag = addCount;
		consumables.add(newEntry);
	}

	/**
	 * 存入物品
	 * @param id
	 * @param addCount
	 */
	public static void addToInventory(int id, int addCount) {
		ScriptEntry scriptEntry;
		// Entries of type -1 or -2 are stacked onto an existing bag entry with the same id before
		// any argument check runs.
		if ((scriptEntry = new ScriptEntry(id, itemTable, assets)).type == -1 || scriptEntry.type == -2) {
			for (int i = 0; i < bagItems.size(); i++) {
				if (((ScriptEntry) bagItems.get(i)).scriptId == id) {
					((ScriptEntry) bagItems.get(i)).flag += addCount;
					return;
				}
			}
		}
		// The two zero-quantity tests exclude different ids, so a quantity of zero is always
		// rejected, as is a negative quantity or an id outside -2 to 699.
		if ((addCount == 0 && id != -2) || addCount < 0 || (addCount == 0 && id != -1) || id < -2 || id > 699) {
			System.out.println("Wrong in paramter of addItem()");
			return;
		}
		// Special types stack onto a matching consumable entry when one exists.
		if (scriptEntry.isSpecialType()) {
			for (int i = 0; i < consumables.size(); i++) {
				if (((ScriptEntry) consumables.get(i)).scriptId == id) {
					((ScriptEntry) consumables.get(i)).flag += addCount;
					return;
				}
			}
		}
		// Anything not merged becomes a new entry; non-special items are appended to bagItems even
		// when the same id is already there.
		scriptEntry.flag = addCount;
		(scriptEntry.isSpecialType() ? consumables : bagItems).add(scriptEntry);
	}

	/**
	 * Stores the text as the current event, hands it to eventQueue and pushes state 32; a hero in
	 * state 17 is updated once and automatic movement is switched off.
	 */
	public final void submitText(String text) {
		currentEvent = text;
		eventQueue.load(text);
		pushState(32);
		if (hero.state == 17) {
			hero.update(0);
			autoMoveActive = false;
		}
	}

	public final void placeItem(int id, int slot) {
		// Slots 0 to 999 hold Monster2 actors and 1001 to 1999 hold heroes; any other slot,
		// including 1000, is ignored.
		if (slot >= 0 && slot <= 999) {
			for (int i = 0; i < actorList.size(); i++) {
				// Returns at once if the id is already placed, or reuses an actor of this slot
				// whose id is -1; both tests run on each element in list order.
				if (((GameObject) actorList.get(i)).pid == id) {
					return;
				}

				if (((GameObject) actorList.get(i)).type == slot && ((GameObject) actorList.get(i)).pid == -1) {
					((GameObject) actorList.get(i)).pid = id;
					return;
				}
			}

			// Otherwise a new Monster2 is created, and the last list element, the one just added,
			// is handed to the background.
			actorList.add(new Monster2(id, slot));
			background.addObject((Monster2) actorList.get(actorList.size() - 1));
		} else if (slot >= 1001 && slot <= 1999) {
			// Heroes come from heroList; a hero with this id is put on the map unless it is the
			// active hero already in this slot.
			for (int i = 0; i < heroList.size(); i++) {
				if (((HeroUnit) heroList.get(i)).pid == id) {
					if (hero.type == slot && hero.pid == id) {
						return;
					}

					// If actorList already holds the id, the hero is added again only when its
					// sprite is still null.
					for (int j = 0; j < actorList.size(); j++) {
						if (((GameObject) actorList.get(j)).pid == id) {

							if (((HeroUnit) heroList.get(i)).spriteData == null) {
								((HeroUnit) heroList.get(i)).createUnitSprite(2);

								actorList.add((HeroUnit) heroList.get(i));
								background.addActor((HeroUnit) heroList.get(i));

							}
							return;
						}
					}
					((HeroUnit) heroList.get(i)).createUnitSprite(2);

					actorList.add((HeroUnit) heroList.get(i));
					background.addActor((HeroUnit) heroList.get(i));

					return;
				} else {
					// A hero entry of this slot with id -1 is claimed for the id and given a
					// sprite.
					if (((HeroUnit) heroList.get(i)).type == slot && ((HeroUnit) heroList.get(i)).pid == -1) {
						((HeroUnit) heroList.get(i)).pid = id;
						((HeroUnit) heroList.get(i)).createUnitSprite(2);

						actorList.add((HeroUnit) heroList.get(i));
						background.addActor((HeroUnit) heroList.get(i));
						return;
					}
				}
			}
			// When heroList has no match, a new HeroUnit for the slot gets stats and a sprite
			// before joining the actors; it is not added to heroList.
			HeroUnit newHero = new HeroUnit(slot, 0, 0, 0);
			newHero.applyStats();
			newHero.createUnitSprite(2);
			newHero.pid = id;
			actorList.add(newHero);
			background.addActor(newHero);
		}
	}

	public final void setRecipeInfo(int id, String text, int[][][] pattern) {
		// The index comes from indexOfGutId, and the element there is cast to Monster2.
		int index = this.indexOfGutId(id);
		((Monster2) this.actorList.get(index)).targetEntity = text;
		((Monster2) this.actorList.get(index)).matrix = pattern;
	}

	public final void selectSlot(int id) {
		// Matches on list position, not actor id: only the actor at index id stays visible, and an
		// out-of-range index hides all of them.
		for (int i = 0; i < this.actorList.size(); i++) {
			if (i == id) {
				((GameObject) this.actorList.get(i)).interactable = true;
			} else {
				((GameObject) this.actorList.get(i)).interactable = false;
			}
		}
	}

	/**
	 * Opens the menu at phase 1, bypassing phase 0, and points the renderer at heroList.
	 */
	public final void enterScene() {
		this.backdropPending = true;
		this.saveMode = true;
		this.selectedSlot = 0;
		boxOpenState = 1;
		renderer.setList(heroList);
		// scriptsPaused and boxPausedScripts are claimed together only when both are clear; phase 2 of updateScene
		// releases them together.
		if (!scriptsPaused && !boxPausedScripts) {
			boxPausedScripts = true;
			scriptsPaused = true;
		}
	}

	/**
	 * True once the save/load box opened by enterScene has closed again (saveMode cleared).
	 */
	public final boolean isLoading() {
		return !saveMode;
	}

	public final boolean updateScene() {
		switch (boxOpenState) {
			// Phase 0 claims the flags the same way as enterScene, then moves to phase 1 for the
			// next call.
			case 0:
				if (!scriptsPaused && !boxPausedScripts) {
					boxPausedScripts = true;
					scriptsPaused = true;
					this.selectedSlot = 0;
				}
				boxOpenState++;
				break;
			case 1:
				if (currentState != 2) {
					scriptsPaused = false;
					// boxPage picks the sub-screen: 0 is the three-row main menu, and 1 and 2
					// are the panels opened from its first and second rows.
					switch (boxPage) {
						case 1:
							scriptsPaused = false;
							renderer.panelType = 7;
							background.paint(screenGraphics);
							renderer.drawPanel(screenGraphics, 53, 40);
							// Panel 1 uses renderer panel type 7 and clears loadMode; panel 2
							// uses type 10 and sets it. Both then run handleNavigation directly.
							currentState = -1;
							loadMode = false;
							saveMode = true;
							nowDepth = 0;
							handleNavigation();
							break;
						case 2:
							scriptsPaused = false;
							renderer.panelType = 10;
							background.paint(screenGraphics);
							renderer.drawPanel(screenGraphics, 53, 40);
							currentState = -1;
							loadMode = true;
							saveMode = false;
							nowDepth = 0;
							handleNavigation();
							break;
						case 0:
							currentState = -1;
							String text1 = "保存";
							String text2 = "读取";
							String text3 = "退出";
							// The box is twice one label wide and four font heights plus 6 tall,
							// centred on a 320 by 240 screen; e.g. a 12-pixel font gives height 54
							// and y1 = 93.
							int w1 = (smallFont.stringWidth(text1) << 1),
									h1 = (smallFont.getHeight() << 2) + 6;
							int x1 = (320 - w1) / 2, y1 = (240 - h1) / 2;
							background.paint(screenGraphics);
							drawHudPanel(x1, y1, w1, h1);
							screenGraphics.setClip(x1, y1, w1, h1);
							screenGraphics.setColor(0x009FAF87);
							// The highlight moves down fontHeight + 6 pixels per row: 2*cursorRow
							// plus cursorRow*(fontHeight+4).
							screenGraphics.fillRect(x1 + 4, y1 + 2 + (cursorRow << 1) +
									cursorRow * (smallFont.getHeight() + 4), w1 - 8, smallFont.getHeight() + 4);
							screenGraphics.setColor(0);
							// All three labels are centred by the width of the second label; the
							// first row sits about one and a third font heights above the middle
							// and the third the same distance below.
							screenGraphics.drawString(text2, (320 - smallFont.stringWidth(text2)) >> 1,
									((240 - smallFont.getHeight()) >> 1) + 4, 0);
							screenGraphics.drawString(text1, (320 - smallFont.stringWidth(text2)) >> 1,
									((240 - smallFont.getHeight()) >> 1) - smallFont.getHeight() - smallFont.getHeight() / 3
											+ 4,
									0);
							screenGraphics.drawString(text3, (320 - smallFont.stringWidth(text2)) >> 1,
									((240 - smallFont.getHeight()) >> 1) + smallFont.getHeight() + smallFont.getHeight() / 3
											+ 4,
									0);
							if (KeyHandler.isPressed(4) || KeyHandler.isPressed(16384)) {
								input.reset();
								// The cursor wraps within listCount rows; e.g. with listCount 3,
								// moving up from row 0 lands on row 2.
								cursorRow--;
								if (cursorRow < 0) {
									cursorRow = listCount - 1;
								}
							} else if (KeyHandler.isPressed(256) || KeyHandler.isPressed(131072)) {
								input.reset();
								cursorRow++;
								if (cursorRow >= listCount) {
									cursorRow = 0;
								}
							} else if (KeyHandler.isPressed(0x1020 | 0x40000)) {
								input.reset();
								if (this.cursorRow == 0 || cursorRow == 1) {
									// 保存或读取
									this.boxPage = this.cursorRow + 1;
									this.nowDepth++;
									renderer.heroIndex = this.selectedSlot = 0;
								} else {
									// 退出
									this.saveMode = false;
									this.loadMode = false;
									this.cursorRow = 0;
									this.boxPage = 0;
									currentState = 10;
									this.saveMode = false;
									this.loadMode = false;
									renderer.heroIndex = this.selectedSlot = 0;
									// On exit at depth 1 only nextState is set; at any other depth
									// the phase becomes 2. With saveMode and loadMode cleared no
									// later call runs phase 2, so the flags the box claimed and
									// the input that "读取进度" stopped are given back here.
									if (this.nowDepth == 1) {
										this.nextState = 2;
									} else {
										boxOpenState = 2;
									}
									boxPausedScripts = scriptsPaused = false;
									canInput = true;
								}
							}
							break;
					}
				}
				// In state 2 the item panel, its items and the cursor are drawn over whatever the
				// sub-screen left.
				if (currentState == 2) {
					renderer.drawPanel(screenGraphics, 53, 40);
					renderer.drawSlots(screenGraphics);
					renderer.drawSlotCursor(screenGraphics);
				}
				break;
			case 2:
				// Phase 2 releases the claimed flags and is the only path that returns true.
				this.selectedSlot = 0;

				if (this.boxPausedScripts && scriptsPaused) {
					scriptsPaused = false;
					this.boxPausedScripts = false;
				}
				this.saveMode = false;
				return true;
		}
		// The cursor sprite is drawn on every call that has not closed; navigation runs only when
		// there is no message box or it reports being interrupted.
		renderCursor();

		if ((messageBox == null || messageBox.isPopupClosed()) && currentState == 2) {
			handleNavigation();
		}
		return false;
	}

	/**
	 * Lazily creates the shared hpBar view sized to the small font, reloads it with the text, lays
	 * it out panelWidth wide within a height of 240, and returns the laid-out height.
	 */
	public static int layoutText(String text, int width) {
		if (hpBar == null) {
			hpBar = new LyricView(smallFont.getHeight());
		}
		hpBar.reset();
		hpBar.loadFromResource(text, 3, Integer.toString(width));
		hpBar.layout(smallFont, 0, panelWidth, 240);
		System.gc();
		return hpBar.getHeight();
	}

	/**
	 * When lyricView is null a new view is built here, and only its line count reaches the caller.
	 */
	public static int layoutTextWith(String text, LyricView lyricView, int param, int width, int height) {
		if (lyricView == null) {
			lyricView = new LyricView(smallFont.getHeight());
		}

		lyricView.loadFromResource(text, 3, Integer.toString(param));
		lyricView.layout(smallFont, 1, width, height);
		return lyricView.getLineCount();
	}

	/**
	 * The clip is panelWidth wide and as tall as the laid-out text.
	 */
	public static void drawTextLines(LyricView lyrics, int lineHeight, int x, int y, int lineCount, int color) {
		screenGraphics.setColor(color);
		screenGraphics.setClip(x, y, panelWidth, lyrics.getHeight());
		lyrics.drawWithMode(screenGraphics, lineHeight, x, y, lineCount);

	}

	public static void drawTextScrolled(LyricView lyrics, int scrollOffset, int x, int y,
			int visibleWidth, int visibleHeight, int color) {
		screenGraphics.setClip(x, y, visibleWidth, visibleHeight);
		screenGraphics.setColor(color);
		if (screenGraphics != null) {
			// Each scroll step lifts the text by one font height plus 3 pixels while drawing stays
			// inside the given rectangle; e.g. offset 2 with a 12-pixel font starts at y - 30.
			lyrics.drawInRect(screenGraphics, 1, x, y - scrollOffset * (smallFont.getHeight() + 3), x, y, visibleWidth,
					visibleHeight);
		}
	}

	/**
	 * The layout is written only when the store is empty; the order of the addRecord calls fixes
	 * the record ids read back later, because a new store numbers records from 1.
	 */
	private void loadRecords(String recordName2, byte[][] itemIds, String[][] pairs, int timeNow, int itemId) {
		this.recordData = itemIds;
		this.recordPairs = pairs;
		long ltime;
		// currentday is the count of whole days since the epoch.
		int currentday = (int) ((ltime = System.currentTimeMillis()) / 1000 / 60 / 60 / 24);
		byte[] bTemp = new byte[5];

		try {
			RecordStore recordStore2;
			int count = (recordStore2 = RecordStore.openRecordStore(saveRecordName, true)).getNumRecords();
			if (count <= 0) {// 记录为空时新建全部记录
				int temp;
				byte[] chars;
				byte[] bytes;
				byte[] days = new byte[4];

				// Record 1 holds four bytes per item, taken from columns 0, 2 and 3 of its itemIds
				// row, with byte 1 set to zero.
				temp = currentday - 3000 - 1;
				flagTable = new byte[itemIds.length << 2];

				for (int index = 0; index < itemIds.length; index++) {
					flagTable[index << 2] = (byte) itemIds[index][0];

					flagTable[(index << 2) + 1] = (byte) 0;

					flagTable[(index << 2) + 2] = (byte) itemIds[index][2];
					flagTable[(index << 2) + 3] = (byte) itemIds[index][3];
				}
				recordStore2.addRecord(flagTable, 0, flagTable.length);

				// Record 2 holds temp as a big-endian int in bytes 0 to 3 and a counter starting
				// at 0 in byte 4; e.g. day 20000 stores 16999.
				bTemp[4] = (byte) 0;
				bTemp[3] = (byte) temp;
				bTemp[2] = (byte) (temp >> 8);
				bTemp[1] = (byte) (temp >> 16);
				bTemp[0] = (byte) (temp >>> 24);
				recordStore2.addRecord(bTemp, 0, bTemp.length);

				// Records 3 and 4 hold millisecond timestamps as decimal text; only record 3 is
				// read back.
				this.timestampText = ltime + "";
				chars = this.timestampText.getBytes();
				recordStore2.addRecord(chars, 0, chars.length);

				ltime = System.currentTimeMillis();
				chars = ((ltime + "")).getBytes();
				recordStore2.addRecord(chars, 0, chars.length);

				// Record 5 holds the day number from the second timestamp, big-endian.
				currentday = (int) (ltime / 1000 / 60 / 60 / 24);

				days[3] = (byte) currentday;
				days[2] = (byte) (currentday >> 8);
				days[1] = (byte) (currentday >> 16);
				days[0] = (byte) (currentday >>> 24);
				recordStore2.addRecord(days, 0, days.length);

				bytes = new byte[2];

				// Record 6 holds the pair count in byte 0, followed by a zero.
				bytes[0] = (byte) this.recordPairs.length;
				bytes[1] = (byte) 0;
				recordStore2.addRecord(bytes, 0, bytes.length);

				// Records from 7 onward alternate between the first and second string of each
				// pair.
				for (int i = 0; i < this.recordPairs.length; i++) {
					bytes = this.recordPairs[i][0].getBytes();
					recordStore2.addRecord(bytes, 0, bytes.length);
					bytes = this.recordPairs[i][1].getBytes();
					recordStore2.addRecord(bytes, 0, bytes.length);
				}
			} else {
				flagTable = recordStore2.getRecord(1);

				// On later opens, byte 4 of record 2 is incremented and written back.
				if ((bTemp = recordStore2.getRecord(2))[4] <= 3000) {
					bTemp[4]++;
					recordStore2.setRecord(2, bTemp, 0, bTemp.length);
				}

				byte[] chars = recordStore2.getRecord(3);
				this.timestampText = new String(chars);
				this.timestampText = this.timestampText.substring(0, chars.length);

				// Pair i is read from records 7 + 2i and 8 + 2i; e.g. pair 1 comes from records 9
				// and 10.
				this.recordPairs = new String[recordStore2.getRecord(6)[0]][2];
				for (int index = 0; index < this.recordPairs.length; index++) {
					byte[] bytes = recordStore2.getRecord(7 + (index << 1));
					String string2 = new String(bytes);
					this.recordPairs[index][0] = string2.substring(0, bytes.length);

					bytes = recordStore2.getRecord(7 + (index << 1) + 1);
					string2 = new String(bytes);
					this.recordPairs[index][1] = string2.substring(0, bytes.length);
				}
			}

			recordStore2.closeRecordStore();
		} catch (Exception exception1) {
			exception1.printStackTrace();
		}
	}

	/**
	 * Uses a fixed 24-pixel block, passes type on as the fill colour and pushEvent as the
	 * direction, and sets canInput from returnScene.
	 */
	public final void startTransition(int nextMode, int type, int pushEvent, boolean returnScene) {// 转场初始化
		this.initTransition(24, nextMode, type, pushEvent);
		canInput = returnScene;
	}

	public final void initTransition(int blockSize, int nextMode, int direction, int returnScene) {
		// A block size of zero falls back to 24.
		if (blockSize == 0) {
			blockSize = 24;
		}
		this.transitionProgress = 0;
		this.transitionSize = blockSize;
		this.transitionRunning = true;
		this.transitionColor = direction;
		this.transitionDirection = returnScene;
		// The transition kind is nextMode - 1; a nextMode below 1 picks a random kind through
		// Tools.randomRange(0, 2).
		this.transitionType = nextMode - 1;
		if (this.transitionType < 0) {
			this.transitionType = Tools.randomRange(0, 2);
		}

		// Kind 0 uses full-height vertical strips, kind 1 full-width horizontal strips and kind 2
		// a square grid; with a block of 24 that is 13 columns, 10 rows, or 10 by 13 cells.
		switch (this.transitionType) {
			case 0:
				this.rowCount = 1;
				this.colCount = 320 / blockSize;
				this.cellWidth = blockSize;
				this.cellHeight = 240;
				return;

			case 1:
				this.rowCount = 240 / blockSize;
				this.colCount = 1;
				this.cellWidth = 320;
				this.cellHeight = blockSize;
				return;

			case 2:
				this.rowCount = 240 / blockSize;
				this.colCount = 320 / blockSize;
				this.cellWidth = blockSize;
				this.cellHeight = blockSize;
				return;

			default:
				break;
		}
	}

	/** 步进转场过渡效果一次 */
	private void stepTransition() {
		if (!transitionRunning) {// 没有进行中的转场
			return;
		}
		// Progress grows by 4 on each step, so a 24-pixel block finishes after 6 steps.
		this.transitionProgress += 4;// 步长4
		switch (this.transitionType) {
			case 0:
				// The loops run to colCount and rowCount inclusive, which adds one cell past the
				// counted ones; with 24-wide columns, 13 cells end at 312 and the extra one covers
				// 312 to 320.
				for (int i = 0; i <= this.colCount; i++) {
					for (int j = 0; j <= this.rowCount; j++) {
						// Direction 0 grows each cell from its leading edge; any other value fills
						// only the part beyond progress, which shrinks to nothing.
						if (this.transitionDirection == 0) {
							fillRectColor(i * this.cellWidth, j * this.cellHeight,
									this.transitionProgress, this.cellHeight, this.transitionColor);
						} else {
							fillRectColor((i * this.cellWidth) + this.transitionProgress,
									j * this.cellHeight,
									(this.transitionSize - this.transitionProgress),
									this.cellHeight, this.transitionColor);
						}
					}
				}
				break;
			case 1:
				for (int i = 0; i <= this.colCount; i++) {
					for (int j = 0; j <= this.rowCount; j++) {
						if (this.transitionDirection == 0) {
							fillRectColor(i * this.cellWidth, j * this.cellHeight,
									this.cellWidth, this.transitionProgress,
									this.transitionColor);
						} else {
							fillRectColor(i * this.cellWidth,
									(j * this.cellHeight) + this.transitionProgress,
									this.cellWidth,
									(this.transitionSize - this.transitionProgress),
									this.transitionColor);
						}
					}
				}
				break;
			case 2:
				for (int i = 0; i <= this.colCount; i++) {
					for (int j = 0; j <= this.rowCount; j++) {
						if (this.transitionDirection == 0) {
							fillRectColor(i * this.cellWidth, j * this.cellHeight,
									this.transitionProgress, this.transitionProgress,
									this.transitionColor);
						} else {
							fillRectColor((i * this.cellWidth) + this.transitionProgress,
									(j * this.cellHeight) + this.transitionProgress,
									(this.transitionSize - this.transitionProgress),
									(this.transitionSize - this.transitionProgress),
									this.transitionColor);
						}
					}
				}
				break;
		}

		// transitionRunning clears once progress reaches the block size; input is reset on every step, so keys
		// pressed during the transition are dropped.
		if (this.transitionProgress >= transitionSize) {
			transitionRunning = false;
		}
		input.reset();
	}

	private void runTransition() {
		if (!transitionRunning) {
			return;
		}
		stepTransition();

		// The follow-up runs once, on the step that ended the transition, and is chosen by
		// transitionReason; values not listed do nothing.
		if (!transitionRunning) {
			switch (this.transitionReason) {
				case 6:
					currentState = 34;
					break;
				case 2:
					setEvent(false, (new int[] { 1001 }), null);
					break;
				case 4:
					setEvent(true, messageBox.scriptValues, messageBox.scriptFlags);
					break;
				case 3:
					setEvent(false, messageBox.scriptValues, messageBox.scriptFlags);
					break;
				case 1:
					canInput = true;
					messageBox.sceneEnded = true;
					messageBox.scriptReady = true;
					break;
				case 0:
					currentState = 33;
					break;
			}
		}
		input.reset();
	}

	public final void craftItem(ScriptEntry parent, ScriptEntry inParent) {
		String text = null;
		int value = 0;

		// Equipment at bonus 9 or higher cannot be forged further.
		if (parent.bonus >= 9) {
			messageBox.showPopupText("装备已无法锻造", 15, true);
			return;
		}

		// Material 450 needs type 0, 451 needs type 1 and 452 needs type 2; any other material
		// passes this check.
		if (inParent.scriptId == 450) {
			if (parent.type != 0) {
				text = "错误材料";
			}
		} else if (inParent.scriptId == 451) {
			if (parent.type != 1) {
				text = "错误材料";
			}
		} else if (inParent.scriptId == 452) {
			if (parent.type != 2) {
				text = "错误材料";
			}
		}

		if (text != null) {
			messageBox.showPopupText(text, 15, true);
			return;
		}

		// 成功率按当前锻造等级递减
		value = 100;
		// The chance is 100 up to bonus 4; e.g. bonus 5 gives 50, 6 gives 40, 7 gives 30 and 8 gives 10.
		if (parent.bonus > 4) {
			if (parent.bonus > 7) {
				value = 10;
			} else {
				switch (parent.bonus + 1) {
					case 8:
						value = 30;
						break;
					case 7:
						value = 40;
						break;
					case 6:
						value = 50;
						break;
					case 5:
						value = 60;
						break;
					case 4:
						value = 80;
						break;
				}
			}
		}

		boolean success = false;
		// Success also needs a positive material stack; each level then gains RenderUtil.scale of
		// its base value and 10, and bonus rises by one.
		if (Tools.randomRange(0, 100) <= value && inParent.flag > 0) {
			for (int i = 0; i < parent.levels.length; i++) {
				parent.levels[i] += RenderUtil.scale(parent.getValue(i), 10);
			}
			if (inParent.flag > 0) {
				parent.bonus++;
			}

			success = true;
		}

		// A missing material takes priority in the message over a failed roll.
		if (!success || inParent.flag <= 0) {
			text = (inParent.flag <= 0) ? "缺少强化石" : (parent.getLabel() + "锻造失败");
		} else {
			text = "锻造成功";
		}

		messageBox.showPopupText(text, 15, true);
		// removeFromInventory is called with one unit of the material on every attempt that passed the
		// checks above, whether it succeeded or not.
		removeFromInventory(inParent, 1);
	}

	public final GameObject findSlotById(int tag) {
		// Returns the first actor whose id matches, or null.
		for (int i = 0; i < this.actorList.size(); i++) {
			GameObject monster = (GameObject) this.actorList.get(i);
			if (tag == monster.pid) {
				return monster;
			}
		}
		return null;
	}

	public static boolean inDropRange(int lootId, int targetId, int siteId) {
		// A site matches when it lies in the inclusive range at columns 2*targetId - 1 and
		// 2*targetId of a row whose first column is lootId; e.g. targetId 2 reads columns 3 and 4.
		for (int i = 0; i < boxData.length; i++) {
			if (boxData[i][0] == lootId && siteId >= boxData[i][(targetId << 1) - 1] &&
					siteId <= boxData[i][targetId << 1]) {
				return true;
			}
		}
		return false;
	}

	/** 随机掉落, 根据掉落物ID, 以权重随机真实物品种类 */
	public static int rollDrop(int lootId) {
		for (int count = 0; count < boxData.length; count++) {
			if (boxData[count][0] == lootId) {
				// Ids 101 to 199 use weighted thresholds; ids above 200 return a random value
				// between columns 1 and 2 of the row.
				if (lootId > 100 && lootId < 200) {
					// 随机掉落权重
					int rand = Tools.randomRange(0, 100);
					// Columns 1, 3, 5 and so on are rising limits, and the column after each limit
					// is its item; e.g. row {120, 30, 5, 70, 6} with rand 45 skips 30 and returns
					// 6.
					for (int index = 0; index < (boxData[count].length - 1) / 2; index++) {
						if (rand < boxData[count][(index << 1) + 1]) {
							return boxData[count][(index + 1) << 1];// 权重值后为物品ID
						}
					}
				} else if (lootId > 200) {
					// 在两项之间随机
					return Tools.randomRange(boxData[count][1], boxData[count][2]);
				}
			}
		}
		// Returns -1 when no row matches or no threshold exceeds the roll; ids 200 and below 101
		// never yield a value.
		return -1;
	}}
