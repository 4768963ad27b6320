/*
 * Runs a mine-clearing board game as a state machine driven one frame at a time on a canvas.
 * runLoop calls updateFrame over and over. updateFrame runs the handler for the current state, and
 * when the state did not change it repaints through paint and paintState and then sleeps so each
 * frame lasts about frameDelay. States change only through setState, which runs exit steps for the
 * old state and entry steps for the new one, then resets the redraw and cursor bookkeeping. Most
 * data sits in static fields shared by the update and paint paths, and saveState and loadState
 * convert settings and three five-entry score tables to and from bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * instance holds the single object so that static methods such as startExplosion can call
 * setState. Input arrays such as keyHeld and fireKey come from GameScreen2, and moveCursor shows
 * the direction indexes: 0 up, 1 right, 2 down, 3 left.
 */
class GameScreen extends GameScreen2 implements CommandListener
 {
	/**
	 * After each unchanged-state frame, updateFrame sleeps for whatever part of these milliseconds
	 * the frame did not use.
	 */
	private static int frameDelay = 50; // 20 FPS
	/**
	 * handleSettings keeps this within -1..2 by wrapping, saveState stores it, and it is added to
	 * 74 to pick the skin label string.
	 */
	public static int skinChoice = -1;
	public static int screenHeightCache = -1;
	public static boolean gameRunning = false;
	public static Display display = null;
	public static GameScreen instance;
	public static int listOffset = 0;
	public static int pageIndex = 0;
	public static boolean skipCursor = false;
	public static boolean cursorInitialized = false;
	public static int dotFrame = 0;
	public static boolean fireLatched;
	/**
	 * startLevel presets 1, state 11 sets 0 when the player confirms, and state 12 picks 1 or 2
	 * depending on qualifies.
	 */
	public static int resultType = -1; // -1 undefined, 0 = lost, 1 = won, 2 = won with high score
	/**
	 * Set true in load stage 0 and false in stage 3.
	 */
	public static boolean loadingDone = true;
	/**
	 * Read from isPaused() in startGame; when loading finishes it chooses state 19 instead of the
	 * title state 2.
	 */
	private static boolean hasSave = false;
	/**
	 * Copied from textLines when state 21 is entered, so the dialog keeps its lines while
	 * textLines is reused.
	 */
	private static String[] messageLines;
	public static int soundTestIndex;
	/**
	 * Set by setState and input handlers and cleared by paintState after painting. Menus, dialogs
	 * and results redraw their static parts only while it is set.
	 */
	public static boolean needRedraw = true;
	/**
	 * saveState writes these five bytes first, and loadState rejects any data whose first five
	 * bytes differ.
	 */
	private static final byte[] saveHeader = new byte[] { 66, 77, 32, '0', '3' };
	/**
	 * Counts frames that a direction is held on the custom game screen. It is capped at 25 and
	 * cleared by setState.
	 */
	public static int holdCount = 0;
	/**
	 * A value of -1 means no cursor position is recorded, which makes paintBoard redraw the
	 * sliders.
	 */
	public static int lastCursorX = -1;
	public static int lastCursorY = -1;
	/**
	 * Top-left pixel where paintCursor last drew the cursor; -1 means there is nothing to erase.
	 */
	public static int lastPixelX = -1;
	public static int lastPixelY = -1;
	public static int highlightRow = -1; // index of row to highlight; -1 for none
	/**
	 * Row chosen in the replay dialog: 0 starts the same difficulty again and 1 returns to the
	 * main menu.
	 */
	public static int menuChoice = 0;
	/**
	 * When false, startLevel skips the intro state 9 and startExplosion skips the explosion
	 * animation.
	 */
	public static boolean animationsEnabled = true;
	private static boolean blinkOn = false;
	/**
	 * Counts updateIntro calls in state 9; play begins at 45.
	 */
	public static int introTicks;
	/**
	 * One row per tier (difficulty 0..2) with five slots each. Slots stay sorted by ascending time
	 * because addScore inserts at scoreRank.
	 */
	private static String[][] scoreNames;
	private static int scoreTier; // 0 - 2
	/**
	 * 999 marks an empty slot. paintScores hides such slots, and qualifies never accepts 999 or
	 * more.
	 */
	private static int[][] scoreValues;
	/**
	 * Custom game settings. handleCustomGame keeps columns and rows within 5..50, bombs within
	 * 5..200 and at most half the cells, and hints within 0..10.
	 */
	public static int boardCols = 15;
	public static int boardRows = 15;
	public static int bombCount = 10;
	public static int hintCount = 3;
	/**
	 * Wrapped lines from wrapText; set to null when a text page (7, 8 or 22) is left.
	 */
	private static Vector textLines;
	/**
	 * Pixel offset of the text page, changed in steps of 14, which is the line height
	 * paintTextLines uses.
	 */
	public static int textScroll;
	public static Font titleFont = null;
	public static Font smallFont;
	private static Image titleImage;
	private static Image borderImage = null;
	public static boolean commandsReady = false;
	/**
	 * Values as the handlers use them: 1 loading, 2 title, 3 main menu, 4 difficulty, 5 custom
	 * game, 6 reset confirmation, 7, 8 and 22 text pages, 9 board intro, 10 play, 11 after the
	 * explosion, 12 board solved, 13 replay choice, 14 name entry, 15 and 16 scores, 17 in-game
	 * menu, 18 settings, 19 text shown when hasSave is set, 20 results, 21 message box.
	 */
	public static int state; // current state
	/**
	 * setState resets this to 0 and updateFrame increments it before running the handler. The
	 * scores blink and the results animation are timed from it.
	 */
	public static int framesInState = 0;
	/**
	 * Advanced once per frame by loadAssets. The loading bar in paintState is screenWidth *
	 * loadStage / 12 wide, so it is full width once it reaches 12.
	 */
	public static int loadStage; // stage of load process
	/**
	 * Besides frame pacing, startLevel uses this as the random seed for each new board.
	 */
	private static long lastFrameTime;
	/**
	 * strings index that labels the command, as returned by commandLabel; -1 when there is none.
	 */
	public static int leftCommandId;
	public static int rightCommandId;
	public static Form nameForm; // for high score name
	public static TextField nameField;
	// commands
	public static Command cmdOk;
	public static Command cmdSelect;
	public static Command cmdMenu;
	public static Command cmdBack;
	public static Command cmdQuit;
	public static Command cmdNext;
	public static Command cmdSkip;
	public static Command cmdHelp;
	/**
	 * Commands attached to the canvas at the moment. setCommands removes them before adding new
	 * ones, and commandAction compares against them.
	 */
	private static Command leftCommand = null;
	private static Command rightCommand = null;
	public static Image splashImage;
	public GameBoard board;
	/**
	 * Top-left cell of the visible part of the board, set by centerView and used to turn cell
	 * coordinates into pixels.
	 */
	public static int viewX;
	public static int viewY;
	public static int cursorX; // position of reveal cursor
	public static int cursorY;
	/**
	 * Element 0 is the heading and the rest are rows. Integers are strings indexes and Strings are
	 * shown as they are (see textOf). Row n corresponds to menuIndex n - 1 in handleMainMenu.
	 */
	public static final Object menuMain[] = { new Integer(16), new Integer(17), new Integer(21), new Integer(26),
			new Integer(27), new Integer(28), new Integer(29) };
	public static final Object menuDifficulty[] = { new Integer(31), new Integer(32), new Integer(33), new Integer(34),
			new Integer(35) };
	public static final Object menuCustom[] = { new Integer(12), new Integer(13), new Integer(14), new Integer(15),
			new Integer(52) };
	public static Object menuReset[] = { new Integer(23), new Integer(24), new Integer(25) };
	public static final Object menuGame[] = { new Integer(36), new Integer(37), new Integer(38), new Integer(39),
			new Integer(29) };
	/**
	 * Built in startGame with a size that depends on sound support; handleSettings refills its row
	 * texts on every frame of state 18.
	 */
	public static Object menuSettings[] = null;
	/**
	 * Menu shown by paintMenu and moved by moveMenuCursor, selected through setMenu.
	 */
	public static Object currentMenu[] = null;
	public static int menuIndex = 0;
	public static int lastMenuIndex = -1; // forces redraw first pass
	/**
	 * Tells updateTimer to restart the clock at its next call, so time in the intro does not
	 * count.
	 */
	public static boolean timerReset = false;
	public static long startTime, nowTime; // for timer
	/**
	 * Whole seconds of play. It is used as the score, and lower is better.
	 */
	public static int elapsedSeconds;
	/**
	 * Frame of the ten-frame cursor sheet, advanced once per paintCursor call.
	 */
	public static int blinkFrame = 0;
	public static String[] optionTexts;
	public static String[] replayLines;
	public static String[] dialogLines;
	public static Image arrowImage;
	/**
	 * 0..2 select the preset boards and 3 the custom board. The preset value also picks the score
	 * tier, and custom games never enter the tables.
	 */
	public static int difficulty = 0;
	public static Image cursorImage;
	public static Image explosionImage;
	/**
	 * Runs 0..22 while exploding. Any value above 22 means the explosion is over.
	 */
	public static int explosionTicks = 0;
	public static boolean exploding = false;
	/**
	 * Cell coordinates of the explosion, also passed to board.tickBlink in state 11.
	 */
	public static int targetX;
	public static int targetY;
	public static long splashStart; // for splash screen timing
	public static Image horizontalSliderCap;
	public static Image verticalSliderCap;
	/**
	 * Each hint flag is cleared after its message is shown once.
	 */
	public static boolean showFieldOpenHint = true;
	public static boolean showMineHint = true;
	public static boolean showProbeHint = true;
	/**
	 * strings index of the text wrapped into the message box of state 21.
	 */
	public static int messageId;
	/**
	 * Hold the values revealCell returned until the board animation finishes, when
	 * handleBoardInput checks and clears them.
	 */
	public static boolean tapHitMine = false;
	public static boolean probeHitMine = false;
	/**
	 * Read once by drawMenuList, which then clears it.
	 */
	public static boolean useTitleFont = false;
	public static Image headerImage = null;
	/**
	 * Three sprite sheets for the results animation, loaded on entering state 20 and released on
	 * leaving it.
	 */
	public static Image resultFrames[] = null;
	/**
	 * Ten slots of label and value pairs filled by buildResultLines; null slots are not drawn.
	 */
	public static String resultLines[];
	public static SoundManager audio;
	/**
	 * When set, the next paint draws only the loading screen and clears the flag.
	 */
	public static boolean repaintOnly = false;
	// --- results screen rows and animation ---
	public static final int rowY[]      = {10, 23, 36, 49};
	/**
	 * Each row holds duration in slowed ticks, start x, end x and sheet index. Durations add up to
	 * 70, so the cycle takes 210 frames. Sheet 1 is split into a 2x2 grid and the others into 2x3.
	 */
	public static final int[][] frameSequence = {
			{24, -20,  49, 0},
			{ 4,  49,  49, 1},
			{18,  49,  49, 2},
			{24,  49, 133, 0},
	};

	/**
	 * Creates the arrays that initialize relies on: onStoreDeleted writes scoreNames and
	 * scoreValues, and loadAssets fills slots 0..12 of numberImages. So it must run before
	 * startGame.
	 */
	public GameScreen()
	 {
		GameBoard.numberImages = new Image[13];
		scoreNames = new String[3][5];
		scoreValues = new int[3][5];
		instance = this; // static reference
		resultLines = new String[10];
		for (int i = 0; i < resultLines.length; ++i)
			resultLines[i] = null;
	}

	/**
	 * Sets state 1 directly, without setState, so no exit or entry steps run. The 128x128 screen
	 * size is fixed here before any painting.
	 */
	public void startGame()
	 {
		initialize();
		hasSave = isPaused();
		display.setCurrent(this);
		state = 1;
		screenWidth = 128;
		screenHeight = 128;
		int menuAllocate = 6;
		if (SoundManager.isSupported())
		 {
			if (SoundManager.isMuted())
			 {
				menuAllocate += 2;
			}
			else
			 {
				menuAllocate += 1;
			}
		}
		// Sizes menuSettings for the heading plus the rows handleSettings fills. That is 4 + 2 when
		// sound is supported and muted, 4 + 1 when not muted, and 4 when unsupported.
		menuAllocate -= 2;
		menuSettings = new Object[menuAllocate];
		// populate remaining elements with empty strings
		for (int i = 1; i < menuSettings.length; ++i)
		 {
			menuSettings[i] = "";
		}
		// The heading uses the same string as the main-menu row that opens settings (menuMain's
		// fourth row).
		menuSettings[0] = new Integer(27); // index used for heading
	}

	/**
	 * super.initialize runs first; onStoreDeleted then clears the score tables and calls loadGame
	 * before the option texts are taken from strings.
	 */
	public void initialize()
	 {
		super.initialize();
		onStoreDeleted();

		optionTexts = new String[2];
		optionTexts[0] = strings[45];
		optionTexts[1] = strings[46];

		replayLines = new String[3];
		replayLines[0] = strings[44];
		replayLines[1] = strings[7];
		replayLines[2] = strings[8];

		dialogLines = new String[1];
		dialogLines[0] = strings[47];
	}

	/**
	 * Runs one stage per call, and updateFrame calls it once per frame in state 1, so the splash
	 * and loading bar repaint between stages. An exception skips the loadStage increment, so the
	 * same stage is retried next frame. The default case runs when loadStage is 11; it raises
	 * loadStage to 12 and enters state 19 or 2.
	 */
	public void loadAssets()
	 {
		boolean finished = false;
		try
		 {
			switch (loadStage)
			 {
				case 0 :
					titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					loadingDone = true;
					splashImage = loadImage(50);
					splashStart = System.currentTimeMillis();
					board = new GameBoard();
					break;
				case 1 :
					audio = new SoundManager();
					SoundManager.initEffects();
					SoundManager.loadSounds();
					break;
				case 2 :
					// Restarting the timer here makes the three-second minimum count from after
					// sound loading.
					splashStart = System.currentTimeMillis();
					break;
				case 3 :
					// Returning early skips the loadStage increment, so stage 3 repeats each frame
					// until the wait is over.
					long lapsedSplash = System.currentTimeMillis() - splashStart;
					// splash is shown for at least three seconds
					if (lapsedSplash < 3000L)
						return;
					// Turns on the loading bar drawn in paintState for state 1.
					gameRunning = true;
					needRedraw = true;
					splashImage = null;
					loadingDone = false; // stop dots
					HostGame.collectGarbage();
					splashImage = loadImage(58);
					SoundManager.playSoundLooped(0, true);
					titleImage = loadImage(51);
					// The commands are created before any setCommands call, because setState(2) or
					// setState(19) runs only after the last stage.
					cmdOk = new Command(strings[4], Command.OK, 1);
					cmdSelect = new Command(strings[3], Command.SCREEN, 1);
					cmdBack = new Command(strings[0], Command.SCREEN, 1);
					cmdNext = new Command(strings[8], Command.SCREEN, 1);
					cmdHelp = new Command(strings[10], Command.SCREEN, 1);
					cmdMenu = new Command(strings[1], Command.OK, 1);
					cmdQuit = new Command(strings[7], Command.OK, 1);
					cmdSkip = new Command(strings[9], Command.OK, 1);
					break;
				case 4 :
					GameBoard.numberImages[9] = loadImage(34);
					GameBoard.numberImages[11] = loadImage(36);
					break;
				case 5 :
					GameBoard.numberImages[12] = loadImage(37);
					GameBoard.numberImages[10] = loadImage(35);
					break;
				case 6 :
					GameBoard.numberImages[0] = loadImage(33);
					arrowImage = loadImage(59);
					break;
				case 7 :
					GameBoard.numberImages[1] = loadImage(25);
					GameBoard.numberImages[2] = loadImage(26);
					explosionImage = loadImage(48);
					break;
				case 8 :
					GameBoard.numberImages[3] = loadImage(27);
					GameBoard.numberImages[4] = loadImage(28);
					cursorImage = loadImage(47);
					break;
				case 9 :
					GameBoard.numberImages[5] = loadImage(29);
					GameBoard.numberImages[6] = loadImage(30);
					GameBoard.numberImages[7] = loadImage(31);
					GameBoard.numberImages[8] = loadImage(32);
					break;
				case 10 :
					borderImage = loadImage(60);
					horizontalSliderCap = loadImage(56);
					verticalSliderCap = loadImage(57);
					break;
				default :
					finished = true;
			}

			loadStage += 1;
			if (finished)
			 {
				if (hasSave)
				 {
					setState(19);
				}
				else
				 {
					setState(2);
				}
			}
		}
		catch (Exception ex)
		 {
			System.out.println("Something went boom! on stage" + loadStage);
			System.out.println(ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * ds 0..2 use fixed presets, and any other value, 3 in practice, keeps the custom fields.
	 * Exceptions from board.newGame are ignored. The cursor starts just left of and above the
	 * middle of the visible area; with visibleColumns 10 it starts at column 4.
	 */
	public void startLevel(int ds)
	 { // Begin game
		difficulty = ds;
		cursorX = 0; // pos of reveal cursor
		cursorY = 0;
		random.setSeed(lastFrameTime);
		int cols = boardCols;
		int rows = boardRows;
		int bombs = bombCount;
		int hints = hintCount;
		// Presets a win, which the later states overwrite when they decide the result.
		resultType = 1;
		switch (ds)
		 {
			case 0 :
				cols = 11;
				rows = 11;
				bombs = 15;
				hints = 3;
				break;
			case 1 :
				cols = 16;
				rows = 16;
				bombs = 45;
				hints = 3;
				break;
			case 2 :
				cols = 30;
				rows = 20;
				bombs = 70;
				hints = 3;
				break;
		}
		viewX = 0;
		viewY = 0;
		try
		 {
			board.newGame(cols, rows, bombs, hints);
		}
		catch (Exception ex)
		 {
		}
		cursorX = (GameBoard.visibleColumns / 2) - 1;
		cursorY = (GameBoard.visibleRows / 2) - 1;
		if (animationsEnabled)
			setState(9);
		else
		 {
			setState(10);
			timerReset = true;
		}
	}

	/**
	 * Restarts frame pacing from the current time and forces a full repaint on the next paint.
	 */
	public void resetTimer()
	 {
		lastFrameTime = System.currentTimeMillis();
		needRedraw = true;
	}

	/**
	 * In state 9 only the intro and sliders are drawn. While exploding, the board area is blacked
	 * out before board.paint. The cursor is drawn only when nothing animates and no dialog state
	 * (12, 13, 21) covers the board.
	 */
	public void paintBoard(Graphics g)
	 {
		if (9 == state)
		 {
			board.drawIntro(g, introTicks, 45);
			board.drawSliders(g, viewX, viewY);
			return;
		}
		if (exploding)
		 {
			g.setClip(0, 0, GameBoard.boardPixelWidth, GameBoard.boardPixelHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameBoard.boardPixelWidth, GameBoard.boardPixelHeight);
		}
		board.paint(g);
		if (!exploding && !GameBoard.animating)
		 {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (lastCursorX != cursorX || lastCursorY != cursorY || needRedraw)
			 {
				board.drawSliders(g, viewX, viewY);
			}
			board.drawMinimap(g, cursorX, cursorY);
			if (!GameBoard.animating && state != 12 && state != 13 && state != 21)
			 {
				// skipCursor stops paintCursor from erasing the old cursor with the menu backdrop
				// colour, since board.paint has just redrawn that area.
				skipCursor = true;
				paintCursor(g, (cursorX - viewX) * 12 + GameBoard.offsetX, (cursorY - viewY) * 12 + GameBoard.offsetY);
			}
		}
		else if (exploding && targetX > GameBoard.mapWidth - 5)
		 {
			// When the explosion cell is in the last four columns, the sliders are redrawn and
			// needRedraw is set so the next frame repaints fully.
			needRedraw = true;
			g.setClip(0, 0, screenWidth, screenHeight);
			board.drawSliders(g, viewX, viewY);
		}
		// Also drawn while the explosion has just been set up.
		if (exploding)
		 {
			// Maps explosion ticks 0..22 to frames 0..11 of a 2x6 sheet. Frame 7 is row 1, column 1.
			int frame = 11 * explosionTicks / 22;
			// For example, 22 ticks give frame 11 * 22 / 22 = 11, which is row 1, column 5, the
			// last frame of the sheet.
			if (frame <= 11)
			 {
				drawFrame(g, (targetX - viewX) * 12 - 5 + GameBoard.offsetX, (targetY - viewY) * 12 - 13 + GameBoard.offsetY,
						2, 6, frame / 6, frame % 6, explosionImage);
			}
		}
		// Saved so the next paint can tell whether the cursor moved and the sliders need
		// redrawing.
		lastCursorX = cursorX;
		lastCursorY = cursorY;
	}

	/**
	 * Integers are read as strings indexes and Strings are returned as they are. Anything else,
	 * including null, gives an empty string.
	 */
	public String textOf(Object o)
	 {
		String text = "";
		if (o instanceof Integer)
		 {
			int i = ((Integer) o).intValue();
			text = strings[i];
		}
		else if (o instanceof String)
		 {
			text = (String) o;
		}
		return text;
	}

	/**
	 * Draws a black copy one pixel down and to the right, then the text in the caller's colour,
	 * which is restored afterwards.
	 */
	public void drawShadowText(Graphics g, String s, int x, int y)
	 {
		int c = g.getColor();
		g.setColor( 0 );
		g.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor( c );
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void drawCenteredShadowText(Graphics g, String s, int x, int y)
	 {
		int c = g.getColor();
		g.setColor( 0 );
		g.drawString(s, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor( c );
		g.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Rows and the backdrop are redrawn only when needRedraw is set or the selection changed. Row
	 * i sits at y = 26 + 14 * (i - 1 - listOffset), so with listOffset 0 the first row is at 26
	 * and the second at 40. The 12-pixel cursor is drawn every call, centred on the selected row's
	 * text by subtracting 6 and adding half the font height.
	 */
	public void paintMenu(Graphics g)
	 {
		String t = null;
		int y = 0;
		if (currentMenu[0] != null)
		 {
			t = textOf(currentMenu[0]);
		}
		else
		 {
			y = 0;
		}
		if (needRedraw || lastMenuIndex != menuIndex)
		 {
			paintBackdrop(g, t);
			g.setColor(-1);
			for (int i = 1; i < currentMenu.length; ++i)
			 {
				String s = textOf(currentMenu[i]);
				// highlight the selected entry
				g.setColor(-1);
				if ((i - 1) == menuIndex) g.setColor(0xFEDA32);
				drawShadowText(g, s, 30, 26 + 14 * (i - 1 - listOffset) + y);
			}
		}
		// always paint cursor
		if (menuIndex >= 0)
		 {
			paintCursor(g, 10, 26 + 14 * (menuIndex - listOffset) + y - 6 + smallFont.getHeight() / 2);
		}
	}

	/**
	 * Tier labels 32, 33 and 34 match the difficulty rows of menuDifficulty. Entries start two
	 * rows below the label, so slot 0 is drawn at y = 26 + 14 * 2 = 54.
	 */
	public void paintScores(Graphics g)
	 {
		int yShift = 2;
		paintBackdrop(g, strings[30]);
		g.setFont(titleFont);
		int y = titleFont.getHeight() / 2 - 7;
		g.setColor(-1);
		int scoreLbl;
		switch (scoreTier)
		 {
			case 0 :
				scoreLbl = 32;
				break;
			case 1 :
				scoreLbl = 33;
				break;
			default :
				scoreLbl = 34;
		}
		drawShadowText(g, strings[scoreLbl], 30, 26);
		int lift = 0;
		for (int i = 0; i < 5; ++i)
		 {
			// skip empty records
			if (scoreValues[scoreTier][i] < 999)
			 {
				drawShadowText(g, scoreNames[scoreTier][i], 30, 26 + 14 * (i + yShift) + lift);
				drawShadowText(g, "" + scoreValues[scoreTier][i], 100, 26 + 14 * (i + yShift) + lift);
			}
		}
		// blinking arrows for switching the tier
		if (blinkOn)
		 {
			// The left arrow appears only when a lower tier exists and the right arrow only when a
			// higher one exists, matching the 0..2 clamp in handleScores.
			if (scoreTier > 0)
				drawFrame(g, 10, 26 + y, 1, 2, 0, 0, arrowImage);
			if (scoreTier < 2)
				drawFrame(g, 110, 26 + y, 1, 2, 0, 1, arrowImage);
		}
	}

	public void paintLoading(Graphics g)
	 {
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		g.setColor( 0xFFFFFF );
		g.setFont(titleFont);
		g.drawString(strings[11], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
		// Cycles one to four dots, one step per call. The dots are placed from the left edge of a
		// fixed-width block, the text plus two dots, so they grow rightward without shifting.
		dotFrame = (dotFrame + 1) % 4;
		String dots;
		switch (dotFrame)
		 {
			case 1 :
				dots = "..";
				break;
			case 2 :
				dots = "...";
				break;
			case 3 :
				dots = "....";
				break;
			default :
				dots = ".";
				break;
		}
		int twid = titleFont.stringWidth(strings[11] + "..");
		g.drawString(dots, screenWidth / 2 - twid / 2, screenHeight / 2 + 15, Graphics.LEFT | Graphics.TOP);
	}

	public void paint(Graphics g)
	 {
		if (repaintOnly)
		 {
			paintLoading(g);
			repaintOnly = false;
			return;
		}
		paintState(g);
	}

	public void paintSplash(Graphics g)
	 {
		g.setClip( 0, 0, screenWidth, screenHeight );
		int y = (screenHeight - splashImage.getHeight()) / 2;
		int x = (screenWidth - splashImage.getWidth()) / 2;
		if (y < 0) y = 0;
		if (x < 0) x = 0;
		if (splashImage != null)
		 {
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * All ten slots are cleared first so lines from an earlier result cannot show. Lines are
	 * filled in label and value pairs: the high-score result starts with a heading pair with no
	 * value, the loss result starts with the solved percentage, and every result ends with flags,
	 * seconds and moves as moves/initial count.
	 */
	public void buildResultLines()
	 {
		int c = 0;
		for (int i = 0; i < resultLines.length; ++i)
			resultLines[i] = null;
		if (resultType == 2)
		 {
			resultLines[c] = strings[63];
			++c;
			resultLines[c] = null;
			++c;
			resultLines[c] = strings[64];
			++c;
			resultLines[c] = "" + GameBoard.markedCount;
			++c;
			resultLines[c] = strings[65];
			++c;
			resultLines[c] = "" + elapsedSeconds;
			++c;
			resultLines[c] = strings[66];
			++c;
			resultLines[c] = "" + board.getMoves() + "/" + GameBoard.initialMoveCount;
			++c;
		}
		else if (resultType == 1)
		 {
			resultLines[c] = strings[64];
			++c;
			resultLines[c] = "" + GameBoard.markedCount;
			++c;
			resultLines[c] = strings[65];
			++c;
			resultLines[c] = "" + elapsedSeconds;
			++c;
			resultLines[c] = strings[66];
			++c;
			resultLines[c] = "" + board.getMoves() + "/" + GameBoard.initialMoveCount;
			++c;
		}
		else if (resultType == 0)
		 {
			resultLines[c] = strings[67];
			++c;
			resultLines[c] = "" + GameBoard.solvedPercent + "%";
			++c;
			resultLines[c] = strings[64];
			++c;
			resultLines[c] = "" + GameBoard.markedCount;
			++c;
			resultLines[c] = strings[65];
			++c;
			resultLines[c] = "" + elapsedSeconds;
			++c;
			resultLines[c] = strings[66];
			++c;
			resultLines[c] = "" + board.getMoves() + "/" + GameBoard.initialMoveCount;
			++c;
		}
	}

	/**
	 * The frame, labels and values are drawn only when needRedraw is set; the animation below is
	 * drawn every frame. Labels sit in even slots at x 5 and values are right-aligned at x 123,
	 * with a black copy one pixel down and to the right.
	 */
	public void paintResults(Graphics g)
	 {
		if (needRedraw)
		 {
			g.setColor( 0 );
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawFrameBox(g, 8, 8, screenWidth - 16, 52);
			g.setFont(smallFont);
			g.setColor( -1 );
			for (int i = 0; i < 4; ++i)
			 {
				// Even slots of resultLines are labels and odd slots are values, so four rows use
				// slots 0 to 7.
				if (resultLines[i * 2] != null)
				 {
					g.drawString(resultLines[i * 2], 5, rowY[i], Graphics.TOP | Graphics.LEFT);
					drawShadowText(g, resultLines[i * 2], 5, rowY[i]);
				}
				if (resultLines[i * 2 + 1] != null)
				 {
					g.setColor( 0 );
					g.drawString(resultLines[i * 2 + 1], 124, rowY[i] + 1, Graphics.TOP | Graphics.RIGHT);
					g.setColor( -1 );
					g.drawString(resultLines[i * 2 + 1], 123, rowY[i], Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
		// next draw the animation
		g.drawImage(headerImage, 0, 68, Graphics.TOP | Graphics.LEFT);
		// Compute total sequence length
		int total = 0;
		int i = 0;
		for (i = 0; i < frameSequence.length; ++i)
		 {
			total += frameSequence[i][0];
		}

		// Dividing by 3 advances the animation once every three frames. t stays within 0..69.
		int t = (framesInState / 3) % total; // divide to slow down

		// Find which part of the animation we are in
		int start = 0;
		int sum = 0;
		for (i = 0; i < frameSequence.length; ++i)
		 {
			start = sum;
			sum += frameSequence[i][0];

			if ( t < sum) break;
		}
		// Safety check
		if (i >= frameSequence.length)
		 {
			System.out.println("outside of frame sequence");
			return;
		}
		// local animation time 0..1000 for interpolation
		int local = ((t - start) * 1000) / frameSequence[i][0];

		// Linear interpolation
		int ix = frameSequence[i][1] + ((frameSequence[i][2] - frameSequence[i][1]) * local) / 1000;

		int index = frameSequence[i][3];
		// Choose grid size based on which index we're animating
		int gridW, gridH;
		if (index == 1)
		 {
			gridW = 2;
			gridH = 2;
		}
		else
		 {
			gridW = 2;
			gridH = 3;
		}

		// Local frame index
		int frameIndex = (t - start) % (gridW * gridH);
		// The last row moves from 49 to 133, so it stops being drawn once ix reaches screenWidth -
		// 2.
		if (ix < screenWidth - 2)
			drawFrame(g, ix, 82, gridW, gridH, frameIndex / gridH, frameIndex % gridH, resultFrames[index]);
	}

	/**
	 * Returns the strings index of the move label: 41 for exactly one move and 42 for any other
	 * count, including 0.
	 */
	int movesLabelFor(int count)
	 {
		if (count == 1) return 41;
		return 42;
	}

	/**
	 * Synchronized with handleBoardInput and loadState. Exceptions are swallowed, so a failed
	 * paint leaves the frame as it is. needRedraw is cleared only after the switch completes.
	 */
	public synchronized void paintState(Graphics g)
	 {
		try
		 {
			switch (state)
			 {
				case 1 :
					g.setClip( 0, 0, screenWidth, screenHeight );
					g.setColor( 0 );
					g.fillRect(0, 0, screenWidth, screenHeight);
					needRedraw = false;
					paintSplash(g);
					// loading bar
					int width = screenWidth * loadStage / 12;
					g.setClip( 0, 0, screenWidth, screenHeight );
					if (gameRunning)
					 {
						g.setColor( 0 );
						g.fillRect(0, screenHeight - 4, screenWidth, 6);
						g.setColor( 0xF0F0FF );
						g.fillRect(screenWidth / 2 - width / 2, screenHeight - 4 + 1, width, 4);
					}
					break;
				case 2 :
					paintSplash(g);
					paintOverlay(g);
					break;
				case 3 :
				case 4 :
					paintMenu(g);
					paintOverlay(g);
					break;
				case 5 :
					paintMenu(g);
					paintLevelPick(g);
					paintOverlay(g);
					break;
				case 6 :
					paintMenu(g);
					paintOverlay(g);
					break;
				case 7 :
					paintBackdrop(g, strings[26]);
					paintTextLines(g);
					paintOverlay(g);
					break;
				case 8 :
					paintBackdrop(g, strings[21]);
					paintTextLines(g);
					paintOverlay(g);
					break;
				case 9 :
				case 10 :
					paintBoard(g);
					paintOverlay(g);
					break;
				case 11 :
					paintBoard(g);
					paintOverlay(g);
					break;
				case 12 :
					if (needRedraw)
						paintBoard(g);
					paintDialog(g);
					paintOverlay(g);
					break;
				case 13 :
					if (needRedraw)
						paintBoard(g);
					paintReplayChoice(g);
					paintOverlay(g);
					break;
				case 15 :
				case 16 :
					paintScores(g);
					paintOverlay(g);
					break;
				case 17 :
					paintMenu(g);
					g.setColor( 0xFFFFFF );
					g.setClip( 0, 0, screenWidth, screenHeight );
					// Goes negative when more cells are flagged than there are mines, and that
					// case shows strings[43] instead of a count.
					int r = GameBoard.mineTotal - GameBoard.markedCount; // mines remaining
					int m = board.getMoves();
					g.setFont(smallFont);
					String s;
					if (r < 0)
						s = strings[43];
					else if (r == 1)
						s = "" + r + " " + strings[53];
					else
						s = "" + r + " " + strings[54];
					drawShadowText(g, s, 30, 100);
					drawShadowText(g, "" + m + " " + strings[movesLabelFor(m)], 30, 110);
					paintOverlay(g);
					break;
				case 18 :
					paintMenu(g);
					paintOverlay(g);
					break;
				case 19 :
					paintBackdrop(g, strings[57]);
					paintTextLines(g);
					paintOverlay(g);
					break;
				case 20 :
					paintResults(g);
					paintOverlay(g);
					break;
				case 21 :
					if (needRedraw)
					 {
						drawMenuList(g, messageLines, 40);
						needRedraw = false;
					}
					paintOverlay(g);
					break;
				case 22 :
					paintBackdrop(g, strings[72]);
					paintTextLines(g);
					paintOverlay(g);
					break;
				default :
					break;
			}
			needRedraw = false; // done
		}
		catch (Exception ex)
		 {
		}
	}

	/**
	 * serviceRepaints makes the paint happen before updateFrame starts its sleep.
	 */
	public void flush()
	 {
		repaint();
		serviceRepaints(); // flush paint buffer
	}

	/**
	 * keyHeld[4] and keyHeld[5] confirm and keyHeld[6] goes back. Cases 0..5 match the six rows of
	 * menuMain, and case 5 ends the application through HostGame.
	 */
	public void handleMainMenu()
	 {
		if (keyHeld[4] || keyHeld[5])
		 {
			switch (menuIndex)
			 {
				case 0 :
					setState(4);
					break;
				case 1 :
					setState(8);
					break;
				case 2 :
					setState(7);
					break;
				case 3 :
					setState(18);
					break;
				case 4 :
					setState(16);
					break;
				case 5 :
					HostGame.instance.destroyApp(true);
					break;
			}
		}
		else if (keyHeld[6])
		 {
			setState(2);
		}
	}

	/**
	 * Confirming picks resume, restart at the same difficulty, new game (the difficulty menu) or
	 * main menu; back resumes play.
	 */
	public void handleGameMenu()
	 {
		if (keyHeld[4] || keyHeld[5])
		 {
			switch (menuIndex)
			 {
				case 0 :
					setState(10);
					break;
				case 1 :
					startLevel(difficulty);
					break;
				case 2 :
					setState(4);
					break;
				case 3 :
					setState(3);
					break;
			}
		}
		if (keyHeld[6])
		 {
			setState(10);
		}
	}

	/**
	 * Returning true keeps updateFrame from calling moveMenuCursor, which would otherwise move the
	 * selection of the menu or board just entered.
	 */
	public boolean handleDifficulty()
	 { // returns true if a selection was made
		if (keyHeld[4] || keyHeld[5])
		 {
			switch (menuIndex)
			 {
				case 0 :
					startLevel(0);
					break;
				case 1 :
					startLevel(1);
					break;
				case 2 :
					startLevel(2);
					break;
				case 3 :
					setState(5);
					break;
			}
			return true;
		}
		if (keyHeld[6])
		 {
			setState(3);
		}

		return false;
	}

	/**
	 * The step grows as the key stays held: it is 1 + holdCount / 5, and since holdCount is capped
	 * at 25 it tops out at 6. For example, after 12 held frames each frame changes the value by 3.
	 * holdCount resets only when no left or right action is pending.
	 */
	public void handleCustomGame()
	 {
		int delta = 0;
		// holding a key speeds up the change
		if (fireKey[3])
		 {
			delta = -1 - holdCount / 5;
			++holdCount;
		}
		else if (fireKey[1])
		 {
			delta = 1 + holdCount / 5;
			++holdCount;
		}
		else if (!actionPending[3] && !actionPending[1])
		 {
			holdCount = 0;
		}
		if (holdCount > 25)
		 {
			holdCount = 25;
		}
		switch (menuIndex)
		 {
			case 0 : // board width
				boardCols += delta;
				if (boardCols < 5)
					boardCols = 5;
				if (boardCols > 50)
					boardCols = 50;
				break;
			case 1 : // board height
				boardRows += delta;
				if (boardRows < 5)
					boardRows = 5;
				if (boardRows > 50)
					boardRows = 50;
				break;
			case 2 : // bombs
				bombCount += delta;
				if (bombCount < 5)
					bombCount = 5;
				if (bombCount > 200)
					bombCount = 200;
				break;
			case 3 : // hints
				hintCount += delta;
				if (hintCount < 0)
					hintCount = 0;
				if (hintCount > 10)
					hintCount = 10;
				break;
		}
		// limit bombs
		int max = boardRows * boardCols / 2;
		if (bombCount > max) bombCount = max;
		if (fireKey[3] || fireKey[1] || fireKey[0] || fireKey[2])
		 {
			needRedraw = true;
		}
		// Only keyHeld[5] starts the game; 3 makes startLevel keep the custom values.
		if (keyHeld[5])
		 {
			// start a custom game with the current settings
			startLevel(3);
			return;
		}
		if (keyHeld[6])
		 {
			setState(4);
		}
	}

	/**
	 * Up or down toggles menuChoice between 0 and 1.
	 */
	public void handleReplayChoice()
	 {
		if (fireKey[0] || fireKey[2])
		 {
			menuChoice = (menuChoice + 1) % 2;
			SoundManager.playSound(-1);
		}
		if (keyHeld[5] || keyHeld[4])
		 {
			if (menuChoice == 0)
			 {
				startLevel(difficulty);
			}
			else
			 {
				setState(3);
			}
		}
	}

	/**
	 * Tiers are clamped to 0..2. The arrows blink on frames where framesInState % 10 is 6 to 9.
	 * State 15, reached after name entry, continues to the replay choice, and state 16, opened
	 * from the main menu, returns to it.
	 */
	public void handleScores()
	 {
		if (keyHeld[1])
		 {
			scoreTier++;
		}
		if (keyHeld[3])
		 {
			scoreTier--;
		}
		if (scoreTier < 0)
		 {
			scoreTier = 0;
		}
		if (scoreTier > 2)
		 {
			scoreTier = 2;
		}
		if (framesInState % 10 > 5)
		 {
			blinkOn = true;
		}
		else
		 {
			blinkOn = false;
		}
		if (keyHeld[5] || keyHeld[4])
		 {
			if (state == 15)
			 {
				setState(13);
			}
			else
			 {
				setState(3);
			}
		}
	}

	/**
	 * Row 0 deletes the saved store and returns to the title; row 1 and back return to settings.
	 */
	public void handleResetMenu()
	 {
		if (keyHeld[6])
		 {
			setState(18);
		}
		if (keyHeld[5] || keyHeld[4])
		 {
			switch (menuIndex)
			 {
				case 0 :
					deleteStore();
					setState(2);
					break;
				case 1 :
					setState(18);
					break;
			}
		}
	}

	public void handleSettings()
	 {
		// map the visible row to the setting, skipping rows that are not shown
		int item = menuIndex;
		if (!SoundManager.isSupported())
		 {
			item += 2;
		}
		else if (!SoundManager.isMuted() && item > 0)
		 {
			item++;
		}
		switch (item)
		 {
			case 0 :
				if (!fireKey[3] && !fireKey[1])
				 {
					break;
				}
				if (SoundManager.isEnabled())
				 {
					SoundManager.setEnabled(false);
				}
				else
				 {
					SoundManager.setEnabled(true);
				}
				SoundManager.playSound(-1);
				break;
			case 1 :
			 {
				int volume = SoundManager.getVolume();
				int oldVolume = volume;
				if (fireKey[3])
				 {
					volume--;
				}
				if (fireKey[1])
				 {
					volume++;
				}
				SoundManager.setVolume(volume);
				if (volume != oldVolume)
				 {
					SoundManager.playSound(-1);
				}
				break;
			}
			case 2 :
				if (!keyHeld[4] && !keyHeld[5])
				 {
					break;
				}
				setState(6);
				return;
			case 3 :
				if (!fireKey[3] && !fireKey[1])
				 {
					break;
				}
				if (animationsEnabled)
				 {
					animationsEnabled = false;
				}
				else
				 {
					animationsEnabled = true;
				}
				SoundManager.playSound(-1);
				break;
			case 4 :
				if (fireKey[3])
				 {
					skinChoice--;
				}
				if (fireKey[1])
				 {
					skinChoice++;
				}
				// Wraps past either end: going below -1 gives 2, and reaching 3 gives -1.
				if (skinChoice < -1)
				 {
					skinChoice = 2;
				}
				if (skinChoice >= 3)
				 {
					skinChoice = -1;
				}
				break;
			case 5 :
				if (fireKey[3])
				 {
					soundTestIndex--;
				}
				if (fireKey[1])
				 {
					soundTestIndex++;
				}
				soundTestIndex = (soundTestIndex + 7) % 7;
				if (keyHeld[4])
				 {
					SoundManager.playSoundLooped(soundTestIndex, false);
				}
				break;
			case 6 :
				if (fireKey[3])
				 {
					pageIndex--;
				}
				if (fireKey[1])
				 {
					pageIndex++;
				}
				if (pageIndex < 0)
				 {
					pageIndex = 0;
				}
				if (pageIndex > 0)
				 {
					pageIndex = 0;
				}
				if (keyHeld[4])
				 {
					setState(20);
					return;
				}
				break;
			default :
				break;
		}
		// keyHeld[5] saves the settings and leaves for the main menu, but the row texts below are
		// still rebuilt in this call.
		if (keyHeld[5])
		 {
			saveGame();
			setState(3);
		}
		if (fireKey[3] || fireKey[1] || fireKey[0] || fireKey[2])
		 {
			needRedraw = true;
		}
		// rebuild the menu texts
		int line = 1;
		// Rebuilds the rows in the same order that handleSettings maps them. menuSettings was sized
		// in startGame for this exact count, so adding a row here means changing that size too.
		if (SoundManager.isSupported())
		 {
			if (SoundManager.isEnabled())
			 {
				menuSettings[line] = strings[49] + " - " + strings[18];
			}
			else
			 {
				menuSettings[line] = strings[49] + " - " + strings[19];
			}
			line++;
			if (SoundManager.isMuted())
			 {
				menuSettings[line] = strings[50] + " - " + SoundManager.getVolume();
				line++;
			}
		}
		menuSettings[line] = strings[22];
		line++;
		String separator = " - ";
		if (animationsEnabled)
		 {
			menuSettings[line] = strings[51] + separator + strings[18];
		}
		else
		 {
			menuSettings[line] = strings[51] + separator + strings[19];
		}
		line++;
		// skinChoice stays within -1..2, so this reads strings 73 to 76.
		menuSettings[line] = strings[74 + skinChoice];
		line++;
	}

	public void resetIntroTicks()
	 {
		introTicks = 0;
	}

	/**
	 * After 45 frames, about 2.25 seconds at 50 ms, play starts and timerReset makes the clock
	 * count from then.
	 */
	public void updateIntro()
	 {
		introTicks++;
		if (introTicks >= 45)
		 {
			setState(10);
			timerReset = true;
		}
	}

	// true once a confirm key is pressed after the first frame of a state
	public boolean confirmPressed()
	 {
		// Because setState clears fireLatched, the first call in a new state returns false and
		// sets the latch. So a key still down from the previous state cannot confirm at once.
		// After that it is true whenever key 4, 5 or 6 is held.
		if (!keyHeld[5] && !keyHeld[6] && !keyHeld[4] || !fireLatched)
		 {
			fireLatched = true;
			return false;
		}
		return true;
	}

	/**
	 * state is copied before the handlers run. If a handler changes the state, this frame neither
	 * paints nor sleeps, and the new state's first paint comes on the next frame. On an exception
	 * the error is logged and the loop pauses for five seconds.
	 */
	public void updateFrame()
	 {
		int previousState = state;
		endFrame();
		try
		 {
			framesInState++;
			switch (state)
			 {
				case 1 :
					loadAssets();
					break;
				case 2 :
					if (anyKeyDown)
					 {
						setState(3);
					}
					break;
				case 3 :
					handleMainMenu();
					moveMenuCursor();
					break;
				case 4 :
					if (handleDifficulty())
					 {
						break;
					}
					moveMenuCursor();
					break;
				case 5 :
					handleCustomGame();
					moveMenuCursor();
					break;
				case 6 :
					handleResetMenu();
					moveMenuCursor();
					break;
				case 7 :
				case 8 :
				case 22 :
					scrollText();
					if (confirmPressed())
					 {
						setState(3);
					}
					break;
				case 9 :
					updateIntro();
					break;
				case 10 :
					updateTimer();
					handleBoardInput();
					centerView();
					break;
				case 11 :
					moveCursor();
					centerView();
					board.tickBlink(targetX, targetY);
					// Confirming shows the results as a loss; back goes straight to the replay
					// choice.
					if (keyHeld[5] || keyHeld[4])
					 {
						resultType = 0;
						setState(20);
					}
					if (keyHeld[6])
					 {
						setState(13);
					}
					break;
				case 12 :
					centerView();
					// keyHeld[5] goes straight to the results. Keys 4 and 6 reach confirmPressed
					// instead. The difficulty != 3 test comes before qualifies, so a custom game
					// never indexes a fourth score tier.
					if (keyHeld[5])
					 {
						if (difficulty != 3 && qualifies(difficulty, elapsedSeconds))
						 {
							resultType = 2;
						}
						else
						 {
							resultType = 1;
						}
						setState(20);
						break;
					}
					if (confirmPressed())
					 {
						if (difficulty == 3)
						 {
							setState(13);
							break;
						}
						if (qualifies(difficulty, elapsedSeconds))
						 {
							setState(14);
							break;
						}
						setState(13);
					}
					break;
				case 13 :
					handleReplayChoice();
					break;
				case 14 :
					// keyHeld[5] is set by commandAction when the name form's OK command fires;
					// the typed name is stored with the elapsed seconds.
					if (keyHeld[5])
					 {
						addScore(difficulty, elapsedSeconds, nameField.getString());
						setState(15);
					}
					break;
				case 15 :
				case 16 :
					handleScores();
					break;
				case 17 :
					handleGameMenu();
					moveMenuCursor();
					break;
				case 18 :
					handleSettings();
					moveMenuCursor();
					break;
				case 19 :
					scrollText();
					break;
				case 20 :
					if (confirmPressed())
					 {
						if (resultType == 2)
						 {
							setState(14);
							break;
						}
						setState(13);
					}
					break;
				case 21 :
					if (confirmPressed())
					 {
						setState(10);
					}
					break;
				default :
					break;
			}
			if (previousState == state)
			 {
				flush();
				long now = System.currentTimeMillis();
				// For example, if the frame took 20 ms since lastFrameTime, the thread sleeps the
				// other 30 ms.
				if (now > lastFrameTime + frameDelay)
				 {
					lastFrameTime = now;
				}
				else
				 {
					Thread.sleep(frameDelay - (now - lastFrameTime));
					lastFrameTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception ex)
		 {
			System.out.println("ERROR: in run, state = " + state);
			System.out.println(ex.toString());
			ex.printStackTrace();
			try
			 {
				Thread.sleep(5000L);
			}
			catch (Exception ex2)
			 {
			}
		}
	}

	/**
	 * The splash image and board buffers are not held at the same time. Leaving the title drops
	 * the splash and collects garbage before allocateBuffers(true), and showing it calls
	 * allocateBuffers(false) before reloading the splash.
	 */
	public void setTitleShown(boolean shown)
	 {
		if (shown)
		 {
			GameBoard.allocateBuffers(false);
			HostGame.collectGarbage();
			if (splashImage == null)
			 {
				splashImage = loadImage(58);
			}
		}
		else
		 {
			splashImage = null;
			HostGame.collectGarbage();
			GameBoard.allocateBuffers(true);
		}
	}

	/**
	 * While results show, the explosion sheet is released and the header and three animation
	 * sheets are loaded. The header depends on GameBoard.skinIndex, and sheets 0 and 2 differ
	 * between a loss and a win. Leaving releases them and reloads the explosion sheet.
	 */
	public void setResultShown(boolean shown)
	 {
		if (shown)
		 {
			explosionImage = null;
			if (GameBoard.skinIndex == 0)
			 {
				headerImage = loadImage(38);
			}
			else if (GameBoard.skinIndex == 1)
			 {
				headerImage = loadImage(39);
			}
			else
			 {
				headerImage = loadImage(40);
			}
			resultFrames = new Image[3];
			if (resultType == 0)
			 {
				resultFrames[0] = loadImage(44);
				resultFrames[2] = loadImage(46);
			}
			else
			 {
				resultFrames[0] = loadImage(42);
				resultFrames[2] = loadImage(41);
			}
			resultFrames[1] = loadImage(43);
		}
		else
		 {
			headerImage = null;
			// Assumes setResultShown(true) ran earlier, so resultFrames is not null.
			resultFrames[0] = null;
			resultFrames[1] = null;
			resultFrames[2] = null;
			HostGame.collectGarbage();
			resultFrames = null;
			HostGame.collectGarbage();
			explosionImage = loadImage(48);
		}
	}

	/**
	 * State 1 is stored without any other step. For every other state, exit steps use the old
	 * value of state and entry steps run before state is assigned. If an entry step throws, the
	 * exception is swallowed and state keeps its old value.
	 */
	public void setState(int newState)
	 {
		if (newState == 1)
		 {
			state = newState;
			return;
		}
		needRedraw = true;
		cursorInitialized = false;
		holdCount = 0;
		fireLatched = false;
		lastCursorX = -1;
		lastCursorY = -1;
		lastPixelX = -1;
		lastPixelY = -1;
		lastMenuIndex = -1;
		if (newState == 3 || newState == 4 || newState == 5 || newState == 6 || newState == 7 || newState == 8
				|| newState == 13 || newState == 14 || newState == 15 || newState == 16 || newState == 17)
		 {
			SoundManager.playSound(-1);
		}
		try
		 {
			// leave the old state
			switch (state)
			 {
				case 2 :
					setTitleShown(false);
					break;
				case 7 :
				case 8 :
				case 22 :
					textLines = null;
					break;
				case 14 :
					// Switches the display back from the name form to this canvas.
					display.setCurrent(this);
					break;
				case 20 :
					setResultShown(false);
					break;
				default :
					break;
			}
			// enter the new state
			switch (newState)
			 {
				case 1 :
					display.setCurrent(this);
					break;
				case 2 :
					setTitleShown(true);
					display.setCurrent(this);
					setCommands(2, -1);
					break;
				case 3 :
					setMenu(0);
					setCommands(2, 3);
					break;
				case 4 :
					setMenu(2);
					break;
				case 5 :
					setMenu(4);
					break;
				case 6 :
					setMenu(5);
					setCommands(2, 3);
					// Starts on the second row, which returns to settings, so a quick confirm does
					// not delete the store.
					menuIndex = 1;
					break;
				case 7 :
					loadTextResource("/AboutGame.utf", screenWidth - 2);
					setCommands(-1, 3);
					break;
				case 8 :
					loadTextResource("/PlayGuide.utf", screenWidth - 2);
					setCommands(-1, 3);
					break;
				case 9 :
					setCommands(0, 1);
					resetIntroTicks();
					SoundManager.playSoundLooped(4, false);
					break;
				case 10 :
					setCommands(0, 1);
					break;
				case 11 :
					board.updateStats();
					board.revealMines();
					setCommands(6, 7);
					break;
				case 12 :
					board.updateStats();
					// The dialog lines depend on the game type: custom games get a two-line text,
					// a qualifying time gets two lines, and any other result gets one.
					if (difficulty == 3)
					 {
						dialogLines = new String[2];
						dialogLines[0] = strings[55];
						dialogLines[1] = strings[56];
					}
					else if (qualifies(difficulty, elapsedSeconds))
					 {
						dialogLines = new String[2];
						dialogLines[0] = strings[47];
						dialogLines[1] = strings[48];
					}
					else
					 {
						dialogLines = new String[1];
						dialogLines[0] = strings[47];
					}
					setCommands(6, 7);
					break;
				case 13 :
					menuChoice = 0;
					setCommands(2, -1);
					break;
				case 14 :
					showNameForm(elapsedSeconds);
					break;
				case 15 :
				case 16 :
					// Opens the tier of the last difficulty played; handleScores clamps it to 0..2
					// on the first frame.
					scoreTier = difficulty;
					setCommands(2, -1);
					break;
				case 17 :
					setMenu(3);
					setCommands(2, 3);
					break;
				case 18 :
					setMenu(1);
					setCommands(2, -1);
					break;
				case 19 :
					setCommands(-1, -1);
					break;
				case 20 :
					setResultShown(true);
					buildResultLines();
					if (resultType == 0)
					 {
						SoundManager.playSoundLooped(5, true);
					}
					else
					 {
						SoundManager.playSoundLooped(0, true);
					}
					setCommands(2, -1);
					break;
				case 21 :
					// The message is wrapped at 110 pixels, and its lines are then copied because
					// textLines is rebuilt by any later wrap.
					wrapText(strings[messageId], 110);
					messageLines = new String[textLines.size()];
					for (int i = 0; i < textLines.size(); i++)
					 {
						messageLines[i] = (String) textLines.elementAt(i);
					}
					setCommands(2, -1);
					break;
				case 22 :
					readTextResource("/GameStringsRes.utf", screenWidth - 2, true);
					setCommands(-1, 3);
					break;
				default :
					break;
			}
			state = newState;
			framesInState = 0;
			highlightRow = -1;
			needRedraw = true;
			lastFrameTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		 {
		}
	}

	public void drawMenuList(Graphics g, String[] lines, int top)
	 {
		int widest = 0;
		Font font;
		// useTitleFont lasts for one call. paintReplayChoice sets it before each draw.
		if (useTitleFont)
		 {
			font = titleFont;
			useTitleFont = false;
		}
		else
		 {
			font = smallFont;
		}
		for (int i = 0; i < lines.length; i++)
		 {
			int lineWidth = font.stringWidth(lines[i]);
			if (lineWidth > widest)
			 {
				widest = lineWidth;
			}
		}
		int width = widest - 2;
		int lineHeight = font.getHeight();
		int height = lines.length * lineHeight - 2;
		if (needRedraw)
		 {
			drawFrameBox(g, screenWidth / 2 - width / 2, top, width, height);
			g.setFont(font);
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < lines.length; i++)
			 {
				g.setColor(0);
				g.drawString(lines[i], screenWidth / 2 + 1, top + i * lineHeight + 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(-1);
				g.drawString(lines[i], screenWidth / 2, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (highlightRow != -1)
		 {
			paintCursor(g, (screenWidth + width) / 2 - 15, top + highlightRow * lineHeight + 1 - 6 + font.getHeight() / 2);
		}
	}

	public void paintDialog(Graphics g)
	 {
		drawMenuList(g, dialogLines, 40);
	}

	public void paintReplayChoice(Graphics g)
	 {
		if (menuChoice != -1)
			highlightRow = menuChoice + 1;
		useTitleFont = true;
		drawMenuList(g, replayLines, 40);
	}

	public void updateTimer()
	 {
		if (timerReset)
		 {
			timerReset = false;
			startTime = System.currentTimeMillis();
		}
		nowTime = System.currentTimeMillis();
		// For example, 61500 ms since startTime gives 61 seconds.
		elapsedSeconds = (int) (nowTime - startTime) / 1000;
	}

	public void explodeAtCursor()
	 {
		startExplosion(cursorX, cursorY);
	}

	/**
	 * Synchronized with paintState. A running explosion takes the whole frame, then a board
	 * animation, and only when neither runs is input read. Keys 4 and 5 reveal, key 8 probes when
	 * moves remain, and otherwise the cursor moves and key 7 toggles a flag. Reveals are ignored
	 * on revealed or marked cells.
	 */
	public synchronized void handleBoardInput()
	 {
		boolean moved = false;
		if (exploding)
		 {
			advanceExplosion();
			return;
		}
		if (GameBoard.animating)
		 {
			moved = board.updateAnimation();
		}
		else
		 {
			if (keyHeld[6])
			 {
				setState(17);
			}
			else if (!board.isRevealed(cursorX, cursorY) && (keyHeld[4] || (keyHeld[5])))
			 {
				if (!board.isMarked(cursorX, cursorY))
				 {
					// revealCell is used until board.hasFloodOpened() is true; after that
					// floodReveal is used, which returns a sound id or -1.
					if (!board.hasFloodOpened())
					 {
						tapHitMine = board.revealCell(cursorX, cursorY, false);
					}
					else
					 {
						int soundID = board.floodReveal(cursorX, cursorY, 0);
						if (soundID != -1)
						 {
							SoundManager.playSound(soundID);
						}
					}
				}
			}
			else if (!board.isRevealed(cursorX, cursorY) && keyHeld[8])
			 {
				if (!board.isMarked(cursorX, cursorY))
				 {
					// With no moves left, the probe is refused and message 61 is shown instead.
					if (board.getMoves() <= 0)
					 {
						messageId = 61;
						setState(21);
					}
					else
					 {
						probeHitMine = board.revealCell(cursorX, cursorY, true);
					}
				}
			}
			else
			 {
				moveCursor();
				if (keyHeld[7])
				 {
					board.toggleFlag(cursorX, cursorY);
				}
			}
		}
		// Solving and the one-time hints are checked only after an animation step reports it has
		// finished. The hit flags are cleared afterwards, so each reveal is judged once.
		if (moved)
		 {
			// messages are only shown once the animation is complete
			if (board.isSolved())
			 {
				setState(12);
			}
			else if (showMineHint && tapHitMine && board.isMine(cursorX, cursorY))
			 {
				messageId = 59;
				setState(21);
				showMineHint = false;
			}
			else if (showProbeHint && probeHitMine && board.isMine(cursorX, cursorY))
			 {
				messageId = 60;
				setState(21);
				showProbeHint = false;
			}
			else if (showFieldOpenHint && (board.getTileState(cursorX, cursorY) == 0))
			 {
				messageId = 58;
				setState(21);
				showFieldOpenHint = false;
			}
			probeHitMine = false;
			tapHitMine = false;
		}
	}

	// Method handles arrow keys
	public void moveCursor()
	 {
		// Moves one cell per direction signal and clamps to the map. One click sounds only when
		// the position actually changed.
		int lastX = cursorX;
		int lastY = cursorY;
		if (fireKey[3])
			--cursorX;
		if (fireKey[1])
			++cursorX;
		if (fireKey[0])
			--cursorY;
		if (fireKey[2])
			++cursorY;
		// clip cursor to the map
		if (cursorX < 0) cursorX = 0;
		if (cursorX >= GameBoard.mapWidth) cursorX = GameBoard.mapWidth - 1;
		if (cursorY < 0) cursorY = 0;
		if (cursorY >= GameBoard.mapHeight) cursorY = GameBoard.mapHeight - 1;
		if (lastY != cursorY)
		 {
			SoundManager.playSound(-1);
		}
		else if (lastX != cursorX)
		 {
			SoundManager.playSound(-1);
		}
	}

	// centers the view on the cursor square, clamped to the map
	public void centerView()
	 {
		// For example, with viewColumns 10 and mapWidth 30, cursor 27 gives left 22; since 22 + 10
		// > 30, viewX becomes 20. Cursor 3 gives left -2, so viewX is 0. A map narrower than the
		// view also gives 0.
		int left = cursorX - (GameBoard.viewColumns / 2);
		if (left < 0)
		 {
			viewX = 0;
		}
		else if ((left + GameBoard.viewColumns) > GameBoard.mapWidth)
		 {
			viewX = GameBoard.mapWidth - GameBoard.viewColumns;
			if (viewX < 0)
				viewX = 0;
		}
		else
			viewX = left;
		int top = cursorY - (GameBoard.viewRows / 2);
		if (top < 0)
		 {
			viewY = 0;
		}
		else if ((top + GameBoard.viewRows) > GameBoard.mapHeight)
		 {
			viewY = GameBoard.mapHeight - GameBoard.viewRows;
			if (viewY < 0)
				viewY = 0;
		}
		else
			viewY = top;
		board.setViewOrigin(viewX, viewY);
	}

	public void runLoop()
	 {
		// The loop never ends. While the game is paused or hidden it sleeps 150 ms per pass and
		// resets frame pacing, but updateFrame still runs. Exceptions are ignored.
		while (true)
		 {
			try
			 {
				if (HostGame.paused || !HostGame.game.isShown())
				 {
					Thread.sleep(150);
					HostGame.game.resetTimer();
				}
				updateFrame();
			}
			catch (Exception e)
			 {
			}
		}
	}

	/**
	 * Uses the same 0..7 index scheme as commandLabel; any other index returns null, which
	 * setCommands reads as no command.
	 */
	public Command commandFor(int commandIdx)
	 {
		switch (commandIdx)
		 {
			case 0 :
				return cmdSelect;
			case 1 :
				return cmdMenu;
			case 2 :
				return cmdOk;
			case 3 :
				return cmdBack;
			case 4 :
				return cmdQuit;
			case 5 :
				return cmdNext;
			case 6 :
				return cmdSkip;
			case 7 :
				return cmdHelp;
			default :
				return null;
		}
	}

	public void commandAction(Command c, Displayable d)
	 {
		// In state 14 the name form is showing and only cmdOk is attached, so it maps to key 5,
		// which updateFrame reads in that state. Elsewhere the left command acts as key 5 and the
		// right command as key 6.
		if (state == 14)
		 {
			if (c == cmdOk)
				pressKey(5);
		}
		else
		 {
			if (c == leftCommand)
				pressKey(5);
			else if (c == rightCommand)
				pressKey(6);
		}
	}

	public void setCommands(int leftCmd, int rightCmd)
	 {
		// The numbers that commandLabel returns are the strings indexes used to label each command.
		leftCommandId = commandLabel(leftCmd);
		rightCommandId = commandLabel(rightCmd);
		// Removing the old pair first keeps at most two commands attached.
		if (leftCommand != null)
			removeCommand(leftCommand);
		if (rightCommand != null)
			removeCommand(rightCommand);
		leftCommand = commandFor(leftCmd);
		rightCommand = commandFor(rightCmd);
		if (leftCommand != null)
			addCommand(leftCommand);
		if (rightCommand != null)
			addCommand(rightCommand);
		setCommandListener(this);
		commandsReady = true;
	}

	/**
	 * Each value is the same strings index the matching command was created with in loadAssets.
	 * For example, 6 gives 9, the label of cmdSkip.
	 */
	public int commandLabel(int index)
	 {
		switch (index)
		 {
			case 0 :
				return 3;
			case 1 :
				return 1;
			case 2 :
				return 4;
			case 3 :
				return 0;
			case 4 :
				return 7;
			case 5 :
				return 8;
			case 6 :
				return 9;
			case 7 :
				return 10;
			default :
				return -1;
		}
	}

	public void paintOverlay(Graphics g)
	 {
	}

	/**
	 * An unknown index keeps the current menu but still resets the selection to the first row.
	 */
	public static void setMenu(int index)
	 {
		switch (index)
		 {
			case 0 :
				currentMenu = menuMain;
				break;
			case 1 :
				currentMenu = menuSettings;
				break;
			case 2 :
				currentMenu = menuDifficulty;
				break;
			case 3 :
				currentMenu = menuGame;
				break;
			case 4 :
				currentMenu = menuCustom;
				break;
			case 5 :
				currentMenu = menuReset;
				break;
		}
		menuIndex = 0;
	}

	// moves the menu selection, wrapping around the entries below the heading
	public static void moveMenuCursor()
	 {
		// Saved before moving so paintMenu can tell the selection changed.
		lastMenuIndex = menuIndex;
		if (fireKey[2])
		 {
			++menuIndex;
			SoundManager.playSound(-1);
		}
		if (fireKey[0])
		 {
			--menuIndex;
			SoundManager.playSound(-1);
		}
		int itemCount = currentMenu.length - 1;
		// Wraps over the entries after the heading only; the +itemCount keeps the index non-negative
		// when it moves up from 0. With seven entries (six items), moving up from 0 gives (-1 + 6)
		// % 6 = 5, the last item.
		menuIndex = (menuIndex + itemCount) % itemCount;
	}

	/**
	 * Fills the whole screen with 0x8D0011, the same colour paintCursor uses to erase the old
	 * cursor and drawFrameBox uses to fill its inside. When title is null, the title image and
	 * heading are not drawn.
	 */
	private void paintBackdrop(Graphics g, String title)
	 {
		int y = 0;
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0x8D0011 );
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (title != null)
		 {
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
			if (title != null)
			 {
				g.setFont(smallFont);
				g.setColor( 0 );
				g.drawString( title, screenWidth / 2 + 1, 6 + y, Graphics.HCENTER | Graphics.TOP );
				g.setColor( 0xFFFFFF );
				g.drawString( title, screenWidth / 2, 5 + y, Graphics.HCENTER | Graphics.TOP );
			}
		}
	}

	// draws the four custom game values with their arrows
	public void paintLevelPick(Graphics g)
	 {
		// The values sit at y 26, 40, 54 and 68, matching the rows paintMenu draws for menuIndex
		// 0..3. An arrow appears only when the value can still change that way under the
		// handleCustomGame limits, and the bombs' right arrow also disappears at the half-cell
		// cap.
		int offset = 0;
		g.setFont(smallFont );
		int y = smallFont.getHeight() / 2 - 7;
		if (menuCustom[0] == null)
			offset = 0;
		if (0 == menuIndex)
		 {
			g.setColor( 0xFEDA32 );
			if (boardCols > 5)
				drawFrame(g, 80 - arrowImage.getWidth(), 25 + y + offset, 1, 2, 0, 0, arrowImage);
			if (boardCols < 50)
				drawFrame(g, 100, 25 + y + offset, 1, 2, 0, 1, arrowImage);
		}
		else
			g.setColor( -1 );
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawCenteredShadowText(g, "" + boardCols, 90, 26 + offset);
		if (1 == menuIndex)
		 {
			g.setColor( 0xFEDA32 );
			if (boardRows > 5)
				drawFrame(g, 80 - arrowImage.getWidth(), 39 + y + offset, 1, 2, 0, 0, arrowImage);
			if (boardRows < 50)
				drawFrame(g, 100, 39 + y + offset, 1, 2, 0, 1, arrowImage);
		}
		else
			g.setColor( -1 );
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawCenteredShadowText(g, "" + boardRows, 90, 40 + offset);

		if (2 == menuIndex)
		 {
			g.setColor( 0xFEDA32 );
			if (bombCount > 5)
				drawFrame(g, 80 - arrowImage.getWidth(), 53 + y + offset, 1, 2, 0, 0, arrowImage);
			if (bombCount < 200 && bombCount < boardRows * boardCols / 2)
				drawFrame(g, 100, 53 + y + offset, 1, 2, 0, 1, arrowImage);
		}
		else
			g.setColor( -1 );
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawCenteredShadowText(g, "" + bombCount, 90, 54 + offset);

		if (3 == menuIndex)
		 {
			g.setColor( 0xFEDA32 );
			if (hintCount > 0)
				drawFrame(g, 80 - arrowImage.getWidth(), 67 + y + offset, 1, 2, 0, 0, arrowImage);
			if (hintCount < 10)
				drawFrame(g, 100, 67 + y + offset, 1, 2, 0, 1, arrowImage);
		}
		else
			g.setColor( -1 );

		g.setClip( 0, 0, screenWidth, screenHeight );
		drawCenteredShadowText(g, "" + hintCount, 90, 68 + offset);
	}

	/**
	 * The old cursor is erased only when a position from an earlier call in this state is recorded
	 * and skipCursor is not set. skipCursor lasts for one call. setState clears cursorInitialized
	 * and the pixel record, so the first draw in a state erases nothing.
	 */
	public void paintCursor(Graphics g, int xpos, int ypos)
	 {
		if (cursorInitialized && !skipCursor)
		 {
			// clear old cursor
			if (lastPixelX != -1 && lastPixelY != -1)
			 {
				int c = g.getColor();
				g.setColor( 0x8D0011 );
				g.fillRect(lastPixelX, lastPixelY, 12, 12);
				g.setColor( c );
			}
			lastPixelX = xpos;
			lastPixelY = ypos;
		}
		if (!skipCursor)
			cursorInitialized = true;
		skipCursor = false;
		drawFrame(g, xpos, ypos, 1, 10, 0, blinkFrame, cursorImage);
		blinkFrame = (blinkFrame + 1) % 10;
	}

	public void loadTextResource(String resource, int wrap)
	 {
		readTextResource(resource, wrap, true);
	}

	/**
	 * Each record is read with readUTF until the stream throws at its end. With lb set, each
	 * record ends with a newline, so wrapText starts a new line for it. The text is then wrapped
	 * to the given pixel width.
	 */
	public void readTextResource(String resource, int wrap, boolean lb)
	 {
		try
		 {
			InputStream is = this.getClass().getResourceAsStream( resource );
			DataInputStream reader = new DataInputStream( is );
			StringBuffer sb = new StringBuffer();
			String line;
			try
			 {
				// reads until the end of the stream throws
				while ( (line = reader.readUTF() ) != null)
				 {
					if (lb)
						sb.append(line + "\n");
					else
						sb.append( line );
				}
			}
			catch (Exception ex)
			 {
			}
			reader.close();
			wrapText(sb.toString(), wrap );
		}
		catch (Exception e)
		 {
		}
	}

	/**
	 * Carriage returns are dropped, a newline ends the current line, and an empty line is stored
	 * as a single space. Width is measured only once the buffer holds at least seven characters.
	 * An overlong line is cut at its last space, and the text from that space on stays in the
	 * buffer. With no space, all but the last character is emitted with a hyphen; for example, an
	 * overlong "abcdefgh" gives "abcdefg-" and keeps "h".
	 */
	public void wrapText(String source, int wrap)
	 {
		StringBuffer s = new StringBuffer();
		textLines = new Vector();
		textScroll = 0;
		int len = source.length();
		char[] sar = source.toCharArray();
		try
		 {
			for (int c = 0; c < len; ++c)
			 {
				char ch = sar[c];
				if (ch == '\r') // carriage return
					continue;
				if (ch == '\n')
				 {
					if (s.length() > 0) // forced line break
					 {
						textLines.addElement(s.toString());
						s = new StringBuffer();
					}
					else
						// blank line
						textLines.addElement( " " );
				}
				else
				 {
					// skip leading spaces
					int sl = s.length();
					if (sl == 0 && ch == ' ')
						continue;
					s.append(ch);
					if (sl < 6) continue;
					String t = s.toString();
					if ( smallFont.stringWidth(t) >= wrap)
					 {
						int space = t.lastIndexOf(' ');
						if (space > 0)
						 {
							textLines.addElement(t.substring(0, space));
						}
						else
						 {
							space = s.length() - 1;
							textLines.addElement( t.substring(0, space) + "-" ); // because no space
						}
						s.delete(0, space);
					}
				}
			}
			if (s.length() > 0)
			 {
				textLines.addElement( s.toString() );
			}
		}
		catch (Exception e)
		 {
		}
		source = null;
	}

	public void paintTextLines(Graphics g)
	 {
		// Only lines near the window are drawn. With a 128-pixel screen, visible is 8. For
		// textScroll 70, the first line is (18 + 70 - 25) / 14 = 4 and the last is 4 + 8 + 2 - 1 =
		// 13.
		int visible = (screenHeight - 30) / 14 + 1;
		int unclipped = (18 + textScroll - 25) / 14;
		int sx = 0 > unclipped ? 0 : unclipped;
		int ex = sx + visible + 2;
		if (textLines.size() < ex)
			ex = textLines.size();
		g.setFont(smallFont);
		g.setColor( 255, 255, 255 );
		g.setClip( 0, 18, screenWidth, 126 );
		for (int i = sx; i < ex; ++i)
		 {
			g.drawString(textLines.elementAt(i).toString(), screenWidth / 2, 25 + 14 * i - textScroll,
							Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void scrollText()
	 {
		// Scrolling down stops once textScroll reaches textLines.size() * 14 - screenHeight / 2 -
		// 18. For example, 20 lines on a 128-pixel screen give a limit of 198, so the last step
		// goes from 196 to 210.
		if (((keyHeld[2] || actionPending[2])) && (textScroll < (textLines.size() * 14 - screenHeight / 2 - 18) ))
			textScroll += 14;

		if (((keyHeld[0] || actionPending[0])) && textScroll > 0)
			textScroll -= 14;
	}

	private void showNameForm(int score)
	 {
		// The name field holds at most 8 characters. The form's OK command comes back through
		// commandAction while state is 14.
		nameField = new TextField( strings[69], "", 8, TextField.ANY);
		nameForm = new Form(strings[70] );
		nameForm.setTicker( new Ticker(strings[68] ) );
		nameForm.append( new StringItem(strings[65],
										" " + score + " " + strings[71]));
		nameForm.append( nameField );
		display.setCurrent( nameForm );
		nameForm.addCommand( cmdOk );
		nameForm.setCommandListener( this );
		display.setCurrent( nameForm );
	}

	/**
	 * Every slot of the three tiers is set to an empty name and 999 before loadGame runs.
	 */
	public void onStoreDeleted()
	 {
		for (int t = 0; t < 3; ++t)
			for (int i = 0; i < 5; ++i)
			 {
				scoreNames[t][i] = "";
				scoreValues[t][i] = 999;
			}
		loadGame();
	}

	/**
	 * Strict comparison, so a score equal to every stored entry does not qualify. For example,
	 * with entries 40, 55, 999, 999, 999, a score of 60 qualifies at slot 2.
	 */
	public boolean qualifies( int tier, int score )
	 {
		if (score >= 999)
			return false;
		for (int i = 0; i < 5; ++i)
		 {
			if (score < scoreValues[tier][i])
				return true;
		}
		return false;
	}

	/**
	 * Returns the first slot holding a larger value, so ties go after equal entries. For example,
	 * a score of 55 against 40, 55, 60, ... gives rank 2. It returns 5 when the score beats none.
	 */
	public int scoreRank( int tier, int score )
	 {
		for (int i = 0; i < 5; ++i)
		 {
			if (score < scoreValues[tier][i])
				return i;
		}
		return 5;
	}

	/**
	 * Entries from the rank down move one slot lower, and slot 4 drops off the end. The table is
	 * saved only when the score was inserted.
	 */
	public void addScore( int tier, int score, String name )
	 {
		int p = scoreRank( tier, score ) ;
		if (p < 5)
		 {
			for (int i = 4; i > p; --i)
			 {
				scoreNames[tier][i] = scoreNames[tier][i - 1];
				scoreValues[tier][i] = scoreValues[tier][i - 1];
			}
			scoreNames[tier][p] = name;
			scoreValues[tier][p] = score;
			saveGame(); // save high score array
			return;
		}
	}

	public String getStoreName()
	 {
		return "BCScore";
	}

	/**
	 * Layout: header bytes, animations flag, sound flag, volume, skinChoice, then fifteen name and
	 * value pairs, tier by tier and slot by slot. loadState reads the same order, so both must
	 * change together. Returns null if writing throws.
	 */
	public byte[] saveState()
	 {
		try
		 {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream( o );
			d.write( saveHeader, 0, saveHeader.length );
			d.writeBoolean( animationsEnabled );
			d.writeBoolean( SoundManager.isEnabled() );
			d.writeInt( SoundManager.getVolume() );
			d.writeInt( skinChoice );
			// high score information for 3 levels and 5 records each
			for ( int t = 0; t < 3; ++t )
				for (int i = 0; i < 5; ++i)
				 {
					d.writeUTF(scoreNames[t][i]);
					d.writeInt(scoreValues[t][i]);
				}
			return o.toByteArray();
		}
		catch (Exception e)
		 {
		}
		return null;
	}

	/**
	 * Fields are applied as they are read. A truncated array can therefore change the settings and
	 * some scores and still return false. Data with a different header returns false before
	 * anything changes.
	 */
	public synchronized boolean loadState(byte[] loadedBytes)
	 {
		try
		 {
			ByteArrayInputStream i = new ByteArrayInputStream( loadedBytes );
			DataInputStream din = new DataInputStream( i );
			byte[] s = new byte[saveHeader.length];
			din.read( s, 0, saveHeader.length );
			int t;
			for (t = 0; t < saveHeader.length; ++t)
				if (saveHeader[t] != s[t]) return false;
			animationsEnabled = din.readBoolean();
			SoundManager.setEnabled( din.readBoolean() );
			SoundManager.setVolume(din.readInt());
			skinChoice = din.readInt();
			for (t = 0; t < 3; ++t )
				for (int j = 0; j < 5; ++j)
				 {
					scoreNames[t][j] = din.readUTF();
					scoreValues[t][j] = din.readInt();
				}
			return true;
		}
		catch (Exception ex)
		 {
		}
		return false;
	}

	/**
	 * Draws the nine-frame border sheet around the rectangle. Frames 0, 2, 6 and 8 are the
	 * corners, 1 and 7 the top and bottom edges, and 3 and 5 the left and right edges. Edges are
	 * tiled in 16-pixel pieces with a clipped piece for the remainder; for example, w = 112 gives
	 * 7 full pieces and an empty remainder, and h = 52 gives 3 pieces plus 4 pixels. The inside is
	 * then filled with the backdrop colour.
	 */
	public void drawFrameBox(Graphics g, int x, int y, int w, int h)
	 {
		int inf = w / 16;
		int rinf = w - (inf * 16);
		int bef = h / 16;
		int rbef = h - (bef * 16);
		// corners
		drawFrame(g, x - 8, y - 8, 1, 9, 0, 0, borderImage);
		drawFrame(g, x + w, y - 8, 1, 9, 0, 2, borderImage);
		drawFrame(g, x - 8, y + h, 1, 9, 0, 6, borderImage);
		drawFrame(g, x + w, y + h, 1, 9, 0, 8, borderImage);
		int i;
		for (i = 0; i < inf; ++i)
		 {
			drawFrame(g, x + (i * 16), y - 8, 1, 9, 0, 1, borderImage);
			drawFrame(g, x + (i * 16), y + h, 1, 9, 0, 7, borderImage);
		}
		// draw clipped graphic
		drawFrameClipped(g, x + (i * 16), y - 8, 1, 9, 0, 1, borderImage, rinf, 8);
		drawFrameClipped(g, x + (i * 16), y + h, 1, 9, 0, 7, borderImage, rinf, 8);
		int j;
		for (j = 0; j < bef; ++j)
		 {
			drawFrame(g, x - 8, y + j * 16, 1, 9, 0, 3, borderImage);
			drawFrame(g, x + w, y + j * 16, 1, 9, 0, 5, borderImage);
		}
		// draw clipped graphic
		drawFrameClipped(g, x - 8, y + j * 16, 1, 9, 0, 3, borderImage, 8, rbef);
		drawFrameClipped(g, x + w, y + j * 16, 1, 9, 0, 5, borderImage, 8, rbef);
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0x8D0011 );
		g.fillRect(x, y - 2, w, h + 2);
	}

	/**
	 * Sound 3 plays in both branches. With animations off, state 11 is entered at once.
	 */
	public static void startExplosion(int x, int y)
	 {
		targetX = x;
		targetY = y;
		// With animations off, the explosion is skipped; explosionTicks above 22 matches a finished one.
		if (!animationsEnabled)
		 {
			explosionTicks = 23;
			instance.setState(11);
		}
		else
		 {
			explosionTicks = 0;
			exploding = true;
		}
		SoundManager.playSound(3);
	}

	/**
	 * Counting from 0, the 23rd call pushes explosionTicks past 22, ends the explosion and enters
	 * state 11.
	 */
	public static void advanceExplosion()
	 {
		++explosionTicks;
		if ( explosionTicks > 22 )
		 {
			exploding = false;
			instance.setState(11);
		}
	}

	public void stopMusic()
	 {
		SoundManager.stopPlayer();
	}

	/**
	 * Returns null if the resource lookup throws.
	 */
	public InputStream openResource(String constant)
	 {
		InputStream is = null;
		try
		 {
			is = this.getClass().getResourceAsStream(constant);
		}
		catch (Exception ex)
		 {
		}
		return is;
	}
}
