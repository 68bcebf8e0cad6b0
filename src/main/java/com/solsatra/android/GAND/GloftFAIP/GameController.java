package com.solsatra.android.GAND.GloftFAIP;

import android.os.SystemClock;
import android.view.KeyEvent;

import app.canvas.FrameHook;
import app.canvas.GameCanvas;
import app.canvas.Graphics;
import app.canvas.ItemListener;
import app.canvas.MenuItem;
import app.canvas.Screen;
import app.canvas.ScreenManager;
import app.game.GameActivity;

import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.config.SessionManager;
import com.solsatra.freemium.FreemiumController;

import java.util.Arrays;

/**
 * The game: the canvas that plays it, and the state that Actor shares (all static). init() loads
 * the actor sprites (pack "/0", entries 0-176) and the level (pack "/2"):
 *   0 mapInfo (short[]): [0] [1] grid width, height in cells, [2] [3] cell width, height in pixels,
 *     [4] first record entry, [5] record count, [6] first sound entry, [7] sound count, [8] the
 *     level's sound, [9] game mode, [10] [11] camera start, [12] the objective's sound, [13] areas,
 *     [14] the camera x that splits the map's left and right halves
 *   1 the tile sprite (frame f is drawn from its top-left corner), 2 the tile map (u16 frame per
 *   cell), 3 cell flags (u8 per cell, 1 a wall), 4 the type table (short[] pairs type, category),
 *   5 the objectives (short[]: count, then per objective the actor's id and its owner's id),
 *   then the records (short[]: a factory code, then the record that Actor's factory reads:
 *   0 createPlain, 1 createCounted, 2 createEmitter, 3 createDecor, 4 createTiled,
 *   5 createBackground, 6 createForeground, 7 createFull, 8 createBasicAnim, 9 addPair), and the
 *   sounds (IMA ADPCM WAV entries are converted to PCM for the player).
 * Each frame moves the camera, ticks the actors, the sounds and the tracker, then draws the tile layer and the
 * actors bucket by bucket. Touch on an actor that walks drags it: it walks the path to where the
 * finger lifts; on another actor it presses it, and lifting on it toggles it; on empty ground it
 * scrolls the camera. Back ends the game, Menu opens the options menu. While the promotion screen
 * shows, the frames, keys and touch are its own.
 */
public class GameController extends GameCanvas implements ItemListener
{
	private static final int SPRITE_COUNT = 177;

	// ----- level -----
	public static int[] mapInfo;
	public static Sprite[] sprites;
	public static int[][] typeTable;
	public static int tileLayerCount;
	private static Sprite tileSprite;
	private static byte[] tileMap;

	// ----- camera -----
	public static int cameraX, cameraY;
	public static boolean cameraFollow;
	/** The camera's view in world coordinates: left, top, right, bottom. */
	public static int[] viewRect = new int[4];
	private static int scrollFromX, scrollFromY, scrollToX, scrollToY, scrollTime, scrollElapsed;

	// ----- grid -----
	public static int gridWidth, gridHeight;
	/** Per cell: 1 for a wall of the level, plus 2 for each solid actor on it. */
	private static int[] grid;
	public static PathFinder pathFinder;

	// ----- actors -----
	public static int[] tmpRect = new int[4], tmpRect2 = new int[4];
	private static int[] frameBox = new int[4];
	public static Actor[] topActors = new Actor[16];
	public static int topActorCount;
	public static Actor[][] linkedActors;
	public static int[][] linkedIds;
	public static int[] linkedCounts;
	public static int currentArea;
	public static int primarySpawnCount, secondarySpawnCount;

	// ----- objectives: 0 open, 7 ready, 8 complete -----
	public static int gameMode, currentStage;
	public static int[] objectiveCounts;
	public static Actor[] objectiveActors;
	public static int[][] objectiveStates;

	// ----- input and drawing -----
	public static boolean isDragging;
	public static Actor draggedActor;
	private static Actor pressedActor, hoveredActor;
	private static boolean pointerDown;
	private static int dragStartX, dragStartY, dragCameraX, dragCameraY;
	public static int drawPass;
	public static boolean showElevated;

	private final GameActivity activity;
	private final ScreenManager screenManager;
	private boolean running;
	private long lastFrame;
	/** The options menu's entries: the promotion screen and the premium overlay. */
	final MenuItem promotionItem = new MenuItem("More games", 0, 1);
	final MenuItem premiumItem = new MenuItem("Premium", 0, 2);
	/** While the promotion screen shows, it has the frames; its action for the next frame. */
	private boolean promotionShown;
	private int promotionAction;

	public GameController(GameActivity act, ScreenManager sm)
	{
		activity = act;
		screenManager = sm;
	}

	public void init()
	{
		reset();
		GLLib.openPack("/0");
		sprites = new Sprite[SPRITE_COUNT];
		for (int i = 0; i < SPRITE_COUNT; i++)
		{
			sprites[i] = loadSprite(GLLib.loadPackData(i));
		}
		GLLib.openPack("/2");
		short[] info = (short[]) GLLib.loadPackArray(0);
		mapInfo = new int[info.length];
		for (int i = 0; i < info.length; i++)
		{
			mapInfo[i] = info[i];
		}
		gridWidth = mapInfo[0];
		gridHeight = mapInfo[1];
		tileSprite = loadSprite(GLLib.loadPackData(1));
		tileMap = GLLib.loadPackData(2);
		byte[] walls = GLLib.loadPackData(3);
		grid = new int[walls.length];
		for (int i = 0; i < walls.length; i++)
		{
			grid[i] = walls[i];
		}
		short[] types = (short[]) GLLib.loadPackArray(4);
		typeTable = new int[types.length / 2][];
		for (int i = 0; i < typeTable.length; i++)
		{
			typeTable[i] = new int[] {types[2 * i], types[2 * i + 1]};
		}
		gameMode = mapInfo[9];
		linkedActors = new Actor[mapInfo[13]][12];
		linkedIds = new int[mapInfo[13]][12];
		linkedCounts = new int[mapInfo[13]];
		for (int i = 0; i < mapInfo[5]; i++)
		{
			createActor((short[]) GLLib.loadPackArray(mapInfo[4] + i));
		}
		short[] objectives = (short[]) GLLib.loadPackArray(5);
		objectiveCounts = new int[] {objectives[0], 0};
		objectiveStates = new int[][] {new int[objectives[0]], new int[0]};
		objectiveActors = new Actor[objectives[0]];
		for (int i = 0; i < objectives[0]; i++)
		{
			objectiveActors[i] = Actor.findFirstById(objectives[1 + 2 * i]);
			objectiveActors[i].ownerId = objectives[2 + 2 * i];
		}
		SpritePlayer.initChannels(mapInfo[7]);
		for (int i = 0; i < mapInfo[7]; i++)
		{
			byte[] data = GLLib.loadPackData(mapInfo[6] + i);
			if (GLLib.lastEntryType == 2 && SpritePlayer.isNotPcm(data))
			{
				data = SpritePlayer.convertToWav(data);
			}
			SpritePlayer.loadSound(data, GLLib.lastEntryType, i, false, 100);
		}
		GLLib.closePack();
		cameraX = mapInfo[10];
		cameraY = mapInfo[11];
		addItem(promotionItem);
		addItem(premiumItem);
		setListener(this);
		IgpController.startIgp(activity, this, getWidth(), getHeight(), this);
		FrameHook.task = new Runnable()
		{
			public void run()
			{
				if (running)
				{
					requestRepaint();
				}
			}
		};
		screenManager.setScreen(this);
	}

	private static Sprite loadSprite(byte[] data)
	{
		Sprite sprite = new Sprite();
		sprite.loadSprite(data, 0);
		sprite.buildModuleImages(0, 0, -1, -1);
		return sprite;
	}

	/** Builds an actor from a level record; actors that stand on the grid are put on it. */
	private static void createActor(short[] record)
	{
		short[] data = Arrays.copyOfRange(record, 1, record.length);
		Actor actor = null;
		switch (record[0])
		{
			case 0: actor = Actor.createPlain(data); break;
			case 1: actor = Actor.createCounted(data); break;
			case 2: actor = Actor.createEmitter(data); break;
			case 3: actor = Actor.createDecor(data); break;
			case 4: actor = Actor.createTiled(data); break;
			case 5: actor = Actor.createBackground(data); break;
			case 6: actor = Actor.createForeground(data); break;
			case 7: actor = Actor.createFull(data); break;
			case 8: actor = Actor.createBasicAnim(data); break;
			default: Actor.addPair(data);
		}
		if (actor != null)
		{
			actor.setCell(worldToCellX(actor.x, actor.y), worldToCellY(actor.x, actor.y));
			actor.lastCellX = actor.cellX;
			actor.lastCellY = actor.cellY;
			addToGrid(actor);
		}
	}

	/** Leaves the level: no actors, pairs, grid, camera move, objectives or touch. */
	public static void reset()
	{
		Actor.clearAll();
		Actor.pairCount = 0;
		topActorCount = 0;
		gridWidth = gridHeight = 0;
		tileLayerCount = 0;
		cameraX = cameraY = 0;
		cameraFollow = false;
		resetCamera();
		primarySpawnCount = secondarySpawnCount = 0;
		currentStage = 0;
		pointerDown = isDragging = false;
		draggedActor = pressedActor = hoveredActor = null;
	}

	/** The edition has nothing of its own to set. */
	public static void configureEdition()
	{
	}

	/** The game runs: frames come, and the level's sound loops. */
	public void resume()
	{
		running = true;
		lastFrame = SystemClock.uptimeMillis();
		requestRepaint();
	}

	public void pause()
	{
		running = false;
		SpritePlayer.stopAllSounds(0);
	}

	protected void renderFrame(Graphics g)
	{
		GLLib.graphics = g;
		long now = SystemClock.uptimeMillis();
		GLLib.frameTime = running ? (int) Math.min(now - lastFrame, 200) : 0;
		lastFrame = now;
		if (promotionShown)
		{
			int action = promotionAction;
			promotionAction = 0;
			if (!IgpController.processAction(action))
			{
				IgpController.paintScreen(g);
				return;
			}
			promotionShown = false;
			addItem(promotionItem);
			addItem(premiumItem);
		}
		if (tileLayerCount == 0)
		{
			SpritePlayer.initTileMap(GLLib.getScreenWidth(), GLLib.getScreenHeight(), mapInfo[2], mapInfo[3]);
			SpritePlayer.setupTileLayer(0, new byte[] {(byte) gridWidth, (byte) (gridWidth >> 8), (byte) gridHeight, (byte) (gridHeight >> 8)}, tileMap, null, tileSprite, -1, 0, 0, 0);
			tileLayerCount = 1;
		}
		if (running)
		{
			moveCamera(GLLib.frameTime);
			Actor.tickAll();
			// Started by a running frame, not by resume: a start still queued at a pause would sound while paused.
			if (!SpritePlayer.isSoundPlaying(mapInfo[8]))
			{
				SpritePlayer.playChannel(mapInfo[8], 0, 100, 0);
			}
			SpritePlayer.updateSoundsIfEnabled();
			SessionManager.getInstance().tick();
		}
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + GLLib.getScreenWidth();
		viewRect[3] = cameraY + GLLib.getScreenHeight();
		SpritePlayer.setTileOffset(0, cameraX, cameraY);
		SpritePlayer.drawTileLayerAt(g, 0, 0, 0);
		// Pass 0 draws the ground and the actors, pass 1 the foreground over them.
		for (int bucket = 0; bucket < 4; bucket++)
		{
			drawPass = bucket == 3 ? 1 : 0;
			for (Actor actor = Actor.headByBucket[bucket]; actor != null; actor = actor.next)
			{
				actor.runFrameLogic();
			}
		}
	}

	// ----- touch and keys -----
	protected void onPointerPressed(int x, int y)
	{
		if (promotionShown)
		{
			IgpController.onPointerDown(x, y);
			return;
		}
		pointerDown = true;
		pressedActor = Actor.findAt(x + cameraX, y + cameraY);
		hoveredActor = null;
		isDragging = pressedActor != null && pressedActor.isPathing();
		draggedActor = isDragging ? pressedActor : null;
		dragStartX = x;
		dragStartY = y;
		dragCameraX = cameraX;
		dragCameraY = cameraY;
	}

	protected void onPointerDragged(int x, int y)
	{
		if (promotionShown)
		{
			IgpController.onPointerPressed(x, y);
			return;
		}
		hoveredActor = Actor.findAt(x + cameraX, y + cameraY);
		if (pointerDown && pressedActor == null)
		{
			resetCamera();
			cameraX = clamp(dragCameraX - x + dragStartX, getMinCameraX(), getMaxCameraX());
			cameraY = clamp(dragCameraY - y + dragStartY, getMinCameraY(), getMaxCameraY());
		}
	}

	protected void onPointerReleased(int x, int y)
	{
		if (promotionShown)
		{
			IgpController.onPointerReleased(x, y);
			return;
		}
		if (isDragging)
		{
			draggedActor.pathTo(worldToCellX(x + cameraX, y + cameraY), worldToCellY(x + cameraX, y + cameraY));
			if (draggedActor.pathState[0] == 1)
			{
				cameraFollow = true;
				if (draggedActor.isSpecialKind())
				{
					draggedActor.setState(1);
				}
			}
		}
		else if (pressedActor != null && pressedActor == Actor.findAt(x + cameraX, y + cameraY))
		{
			tap(pressedActor);
		}
		pointerDown = isDragging = false;
		draggedActor = pressedActor = hoveredActor = null;
	}

	/** Toggles the actor; an open objective on it becomes ready. */
	static void tap(Actor actor)
	{
		if (actor.isToggled())
		{
			actor.deactivate();
		}
		else
		{
			actor.activate();
		}
		for (int i = 0; i < objectiveCounts[currentStage]; i++)
		{
			if (objectiveActors[i] == actor && objectiveStates[currentStage][i] == 0)
			{
				objectiveStates[currentStage][i] = 7;
			}
		}
	}

	protected void onKeyPressed(int keyCode)
	{
		if (promotionShown && keyCode != -8)
		{
			// The promotion screen's actions: 23 left, 24 right, 25 OK, 26 back.
			promotionAction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 23 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 24
					: keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ? 25 : keyCode == -7 ? 26 : 0;
		}
		else if (keyCode == -7)
		{
			activity.finish();
		}
		else if (keyCode == -8)
		{
			activity.openOptionsMenu();
		}
	}

	public static boolean isHovered(Actor actor)
	{
		return actor == hoveredActor;
	}

	public static boolean isPressed(Actor actor)
	{
		return actor == pressedActor;
	}

	public static boolean isGlobalHovered()
	{
		return hoveredActor != null;
	}

	public static boolean isGlobalPressed()
	{
		return pointerDown;
	}

	// ----- options menu -----
	public void onItemSelected(MenuItem item, Screen targetScreen)
	{
		if (item == promotionItem)
		{
			openPromotion();
		}
		else if (item == premiumItem)
		{
			openPremium();
		}
	}

	/** The promotion screen's entry (IgpController opens it): it has the frames, and its OK and Back the menu, until it ends. */
	void openPromotion()
	{
		if (IgpController.isAvailable())
		{
			removeItem(promotionItem);
			removeItem(premiumItem);
			IgpController.enterPromo("Loading", 0);
			promotionShown = true;
			requestRepaint();
		}
	}

	/** The premium overlay's entry: FreemiumController opens it in the game's language for the device's one. */
	void openPremium()
	{
		FreemiumController.setPending(AppUtils.getLanguageIndex(IntegrityGuard.toGameLanguage(AppUtils.getDeviceLanguage())),
				activity.getResources().getConfiguration().smallestScreenWidthDp >= 600);
	}

	// ----- camera: the map is a rectangle, so its limits are the same on every row and column -----
	public static int getMinCameraX()
	{
		return 0;
	}

	public static int getMinCameraY()
	{
		return 0;
	}

	/** As far as the tile layer scrolls: the map's width less the screen's, less 1. */
	public static int getMaxCameraX()
	{
		return Math.max(0, gridWidth * mapInfo[2] - GLLib.getScreenWidth() - 1);
	}

	public static int getMaxCameraY()
	{
		return Math.max(0, gridHeight * mapInfo[3] - GLLib.getScreenHeight() - 1);
	}

	public static int minCameraXAt(int y)
	{
		return getMinCameraX();
	}

	public static int maxCameraXAt(int y)
	{
		return getMaxCameraX();
	}

	public static int cameraYLimitAt(int x)
	{
		return getMaxCameraY();
	}

	/** Moves the camera to x, y (kept within its limits) over timeMs. */
	public static void scrollCameraTo(int timeMs, int x, int y)
	{
		scrollFromX = cameraX;
		scrollFromY = cameraY;
		scrollToX = clamp(x, getMinCameraX(), getMaxCameraX());
		scrollToY = clamp(y, getMinCameraY(), getMaxCameraY());
		scrollElapsed = 0;
		scrollTime = timeMs;
		moveCamera(0);
	}

	/** Stops the camera's move where it is. */
	public static void resetCamera()
	{
		scrollTime = -1;
	}

	private static void moveCamera(int dt)
	{
		if (scrollTime >= 0)
		{
			scrollElapsed = Math.min(scrollElapsed + dt, scrollTime);
			cameraX = scrollTime == 0 ? scrollToX : scrollFromX + (scrollToX - scrollFromX) * scrollElapsed / scrollTime;
			cameraY = scrollTime == 0 ? scrollToY : scrollFromY + (scrollToY - scrollFromY) * scrollElapsed / scrollTime;
			if (scrollElapsed == scrollTime)
			{
				scrollTime = -1;
			}
		}
	}

	private static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}

	public static boolean isRectOnScreen(int[] ltrb)
	{
		return ltrb[0] <= viewRect[2] && ltrb[2] >= viewRect[0] && ltrb[1] <= viewRect[3] && ltrb[3] >= viewRect[1];
	}

	// ----- grid -----
	public static int worldToCellX(int x, int y)
	{
		return x < 0 ? -1 : x / mapInfo[2];
	}

	public static int worldToCellY(int x, int y)
	{
		return y < 0 ? -1 : y / mapInfo[3];
	}

	public static int cellCenterX(int cx, int cy)
	{
		return cx * mapInfo[2] + mapInfo[2] / 2;
	}

	public static int cellCenterY(int cx, int cy)
	{
		return cy * mapInfo[3] + mapInfo[3] / 2;
	}

	/** Where a walker stands in a cell: its centre. */
	public static int cellPosX(int cx, int cy)
	{
		return cellCenterX(cx, cy);
	}

	public static int cellPosY(int cx, int cy)
	{
		return cellCenterY(cx, cy);
	}

	/** A solid actor blocks the cells it covers. */
	public static void addToGrid(Actor actor)
	{
		markCells(actor, 2);
	}

	public static void removeFromGrid(Actor actor)
	{
		markCells(actor, -2);
	}

	private static void markCells(Actor actor, int change)
	{
		for (int y = actor.cellY; actor.solid && y < actor.cellY + Math.max(1, actor.cellH); y++)
		{
			for (int x = actor.cellX; x < actor.cellX + Math.max(1, actor.cellW); x++)
			{
				if (x >= 0 && y >= 0 && x < gridWidth && y < gridHeight)
				{
					grid[y * gridWidth + x] += change;
				}
			}
		}
	}

	/** Cells outside the grid are blocked; inside, passMask bit 1 stops at walls, bit 2 at solid actors. */
	public static boolean isCellBlocked(int cx, int cy, int passMask)
	{
		if (cx < 0 || cy < 0 || cx >= gridWidth || cy >= gridHeight)
		{
			return true;
		}
		int cell = grid[cy * gridWidth + cx];
		return (((cell & 1) | (cell > 1 ? 2 : 0)) & passMask) != 0;
	}

	/** Every kind goes around walls and solid actors. */
	public static int getPassMask(int kind)
	{
		return 3;
	}

	public static void createPathFinder()
	{
		pathFinder = new PathFinder();
	}

	// ----- rectangles: left, top, right, bottom -----
	public static void unionRect(int[] dst, int[] src)
	{
		dst[0] = Math.min(dst[0], src[0]);
		dst[1] = Math.min(dst[1], src[1]);
		dst[2] = Math.max(dst[2], src[2]);
		dst[3] = Math.max(dst[3], src[3]);
	}

	public static void inflateRect(int[] rect, int dx, int dy)
	{
		rect[0] -= dx;
		rect[1] -= dy;
		rect[2] += dx;
		rect[3] += dy;
	}

	public static boolean rectContains(int px, int py, int[] ltrb)
	{
		return px >= ltrb[0] && px <= ltrb[2] && py >= ltrb[1] && py <= ltrb[3];
	}

	// ----- actors -----
	public static void registerActor(Actor actor)
	{
		if (topActorCount == topActors.length)
		{
			topActors = Arrays.copyOf(topActors, topActorCount * 2);
		}
		topActors[topActorCount++] = actor;
	}

	/** The category of a type in the level's type table (0 primary, 1 secondary), -1 for others. */
	public static int getTypeCategory(int type)
	{
		for (int[] row : typeTable)
		{
			if (row[0] == type)
			{
				return row[1];
			}
		}
		return -1;
	}

	public static void placeSprite(SpritePlayer player, int x, int y)
	{
		player.x = x;
		player.y = y;
	}

	/** The tile layer draws the frame's area again. */
	public static void invalidateFrame(Sprite sprite, int frame, int x, int y)
	{
		if (frame >= 0 && tileLayerCount > 0)
		{
			sprite.computeTransformedBounds(frameBox, frame, x, y, 0, false, false);
			SpritePlayer.markDirtyRegion(0, frameBox[0], frameBox[1], frameBox[2] - frameBox[0], frameBox[3] - frameBox[1]);
		}
	}

	/** The sprite's palette from is replaced by to. */
	public static void remapAnimPalette(Sprite sprite, int anim, int from, int to)
	{
		if (sprite.getCurrentPalette(0) == from)
		{
			sprite.setCurrentPalette(0, to);
		}
	}

	public static void logException(Exception e)
	{
		GLLib.printException(e);
	}

	/** A ready objective is complete; when all of its stage's are, the next stage begins. */
	public static void completeObjective(int i)
	{
		int[] states = objectiveStates[currentStage];
		if (states[i] != 7)
		{
			return;
		}
		states[i] = 8;
		SpritePlayer.playChannel(mapInfo[12], 1, 100, 1);
		for (int state : states)
		{
			if (state != 8)
			{
				return;
			}
		}
		currentStage++;
	}
}
