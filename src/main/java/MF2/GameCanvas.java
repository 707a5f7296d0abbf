/*
 * Runs a complete first-person shooter on a 176x208 canvas, driven by one thread in run that
 * updates logic, repaints and sleeps each frame. The integer state selects which logic runs, which
 * renderer paints and which key handler reacts, and most methods change it to move between logo,
 * menus, loading and play. A level resource is a list of chunks (type byte, length byte, payload):
 * buildLevelMap turns one map chunk and its palette into wall segments on a 10x10 grid of 128-unit
 * cells and precomputes which walls each cell can see, and the chunks after it become enemies.
 * renderWorld projects the visible wall corners and sprites, rasterises them through per-column
 * depth buffers into a 4444 ARGB frameBuffer, blits the play area and draws weapon and HUD on top.
 * Nearly all state lives in shared fixed-size arrays (120 walls, 240 points, 4 enemies, 16 shots),
 * and saved progress sits in one record store record.
 */
package MF2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable {
	MF2_2 midlet;
	Display display;
	Graphics graphics = null;
	DirectGraphics directGraphics = null;
	int screenWidth;
	int screenHeight;
	int halfWidth;
	int halfHeight;
	/**
	 * Screen mode that picks the logic in run, the renderer in renderScreen and the handler in
	 * keyPressed: 0 play, 1 main menu or briefing, 2 info, 3 mission result, 4 game over, 5 pause,
	 * 6 map, 10 to 12 level loading, 100 title, 101 logo.
	 */
	int state = 0;
	/**
	 * Frame counter kept in 0..63 by run; blinking, texture animation, enemy sprite frames and the
	 * fps sample all key off it.
	 */
	int frameTick;
	/**
	 * Horizontal offset of the scrolling banner and vertical offset of briefing text, wrapped to
	 * 0..289 so two banner copies drawn 290 apart tile without a gap.
	 */
	int scrollPos;
	int pendingScreen;
	int redrawNeeded;
	int levelCount;

	// Nokia key codes
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_RIGHT = -4;
	static final int KEY_LEFT = -3;
	static final int KEY_0 = '0';
	static final int KEY_SEND = -10;
	static final int KEY_LEFT_SOFT = -6;
	static final int KEY_RIGHT_SOFT = -7;
	static final int KEY_0_ALT = '0';

	int turnDir; // 1 = right, -1 = left
	int moveForward;
	int moveBackward;
	int strafeDir; // 1 = right, -1 = left
	int fireHeld;
	int unused5;
	/**
	 * Scratch vectors: moveVector and aimVector are overwritten by movement, firing, aiming,
	 * debris and the map cone, so no value in them survives from one of those calls to the next;
	 * position holds the camera translation inside projectPoints.
	 */
	Vector2 position = new Vector2();
	Vector2 moveVector = new Vector2();
	Vector2 aimVector = new Vector2();
	int flashTimer = 0;
	int phase;

	static final int unusedLimit = 7;
	/**
	 * World units per map cell; shifting a coordinate right by 7 gives its cell, and the 10-cell
	 * map spans 0..1280.
	 */
	static final int TILE_SIZE = 128;
	static final int HALF_TILE = 64; // TILE_SIZE / 2
	/**
	 * While a side bit of the player's cell is set, the player is pushed back so the offset inside
	 * the cell stays at least 52 from that side, i.e. between 52 and 76 of 128.
	 */
	static final int WALL_MARGIN_LO = 52;
	static final int WALL_MARGIN_HI = 76;
	/**
	 * Squared hit radii compared against dx*dx + dy*dy: 1024 is 32 units for enemy shots reaching
	 * the player, 1296 is 36 units for player shots reaching an enemy.
	 */
	static final int PLAYER_HIT_RADIUS_SQ = 1024;
	static final int ENEMY_HIT_RADIUS_SQ = 1296;

	/**
	 * The 3D view is 176 wide and 140 tall starting at screen y 34; HUD bands fill the rest of the
	 * 208-pixel screen.
	 */
	static final int VIEW_WIDTH = 176;
	static final int PLAY_HEIGHT = 140;
	static final int PLAY_TOP = 34;
	static final int MAP_SIZE = 10;
	static final int MAP_LAST = 9;
	static final int MAX_WALLS = 120;
	static final int unusedPercent = 100;
	static final int unusedOffset = 40;
	static final int unusedWidth = 176;
	/**
	 * Projected depth values (larger means nearer) at or above 352 are not drawn, because half the
	 * value indexes the 176 rows of wallData and columnHeight.
	 */
	static final int DEPTH_LIMIT = 352;
	Image spriteSheet;
	/**
	 * Slots: 0 weapon, 1 crosshair, 2 title and later the HUD sheet, 3 digit strip, 4 menu
	 * background, 5 banner, 6 game over, 7 logo, 8 final win screen; fire.png goes to spriteSheet.
	 */
	Image[] images = new Image[9];
	Font menuFont = Font.getFont(0, 1, 0);
	/**
	 * Bold proportional small font (face 64, style 1, size 8 in the MIDP Font constants); menuFont
	 * is the bold system font at medium size.
	 */
	Font mainFont = Font.getFont(64, 1, 8);
	Font textFont = mainFont;
	/**
	 * Combines two 2-bit visibility states: every entry equals the bitwise OR of its two indices,
	 * so 1 and 2 (each a different half hidden) give 3, fully hidden.
	 */
	byte[][] visibilityCombine = { { 0, 1, 2, 3 }, { 1, 1, 3, 3 }, { 2, 3, 2, 3 }, { 3, 3, 3, 3 } };
	/**
	 * Triangular numbers 0, 1, 3, 6, 10 used as stacked row offsets by drawClippedSprite.
	 */
	int[] rowOffsets = { 0, 0, 1, 3, 6, 10 };
	/**
	 * Per-screen-column depth buffer for the current frame: columnDepth holds the nearest drawn
	 * depth (-1 for none) and columnTexture the texture column chosen for it.
	 */
	int[] columnDepth = new int[VIEW_WIDTH];
	int[] columnOwner = new int[VIEW_WIDTH];
	int[] columnTexture = new int[VIEW_WIDTH];

	static final int unusedFlag = 7;
	/**
	 * 176x176 pixels in 16-bit 4444 ARGB; only rows 18..157 are copied to the screen, so offset
	 * 3168 (18 * 176) is the first visible pixel.
	 */
	short[] frameBuffer = new short[30976];
	/**
	 * 768 texture columns of 32 texels each, stored column by column: texel (column, row) is at
	 * column * 32 + row.
	 */
	short[] textureData = new short[24576];
	/**
	 * 176 lookup rows of 256 bytes, one per column half height; entry r maps frame row r to a
	 * texture row 0..31, or -1 where the column does not cover that row.
	 */
	byte[] wallData = new byte[45056];
	/**
	 * First frame row covered by a column of each half height, filled together with wallData.
	 */
	byte[] columnHeight = new byte[176];
	/**
	 * Maps a texture's 32 logical columns (texture index * 32 + column) to columns in textureData;
	 * base entries come from b.txb, level entries from the level .txb shifted by textureBase.
	 */
	short[] textureColumns = new short[3200];
	/**
	 * Wall segments, at most 120: endpoint indices into the point arrays, axis direction
	 * 0/90/180/270, and texture index.
	 */
	int[] wallStartIndex = new int[MAX_WALLS];
	int[] wallEndIndex = new int[MAX_WALLS];
	int[] wallAngle = new int[MAX_WALLS];
	byte[] wallType = new byte[MAX_WALLS];
	/**
	 * Unique wall corners in world units, at most 240, with their latest projection; pointVisited
	 * holds the frame stamp that last selected each point, so it never needs clearing between
	 * frames.
	 */
	int[] pointX = new int[240];
	int[] pointY = new int[240];
	int[] projectedX = new int[240];
	int[] projectedY = new int[240];
	int[] pointVisited = new int[240];
	int visitStamp;
	int wallCount;
	int pointCount;
	byte[][] cellFlags = new byte[MAP_SIZE][MAP_SIZE]; // bits 0-3: wall sides, bit 4: solid cell
	/**
	 * For each cell, the slice of segmentList (start and length) with the walls that can be seen
	 * from it; cells that see the same set share one slice.
	 */
	int[][] cellFirstSeg = new int[MAP_SIZE][MAP_SIZE];
	int[][] cellSegCount = new int[MAP_SIZE][MAP_SIZE];
	byte[] segmentList = null;

	/**
	 * Angle from a reference cell toward each cell at offset (row - 10, col - 10), -1 for the 2x2
	 * block touching the reference; renderWorld indexes it with 9 plus a wall corner's cell
	 * offset, so corners of the player's own cell read -1.
	 */
	short[][] angleMap = new short[20][20];

	/**
	 * Per-frame scratch: visibleSegs holds wall indices that survive culling;
	 * projX/projY/projIndex hold visible points followed by sprite positions, all projected in one
	 * call.
	 */
	int[] visibleSegs = new int[100];
	int[] projX = new int[230];
	int[] projY = new int[230];
	int[] projIndex = new int[230];

	int[] wallColors = { 0xFF0000, 0xFFFF00, 255 };

	/**
	 * Visibility helper tables created inside buildLevelMap and set back to null before it
	 * returns, so they only take memory during a load.
	 */
	byte[][] cellDistX = null;
	byte[][] cellDistY = null;
	int[][] cellDirTable = null;

	byte[] pathCodes = null;
	/**
	 * One flag per key, set by collectKey for pickup types 28..30 and checked by exit types
	 * 12..14.
	 */
	byte[] keyFlags = new byte[3];
	String levelTitle;
	String hudMessage = null;
	long hudMessageTime;
	int levelTimer;
	int segmentCursor;

	int[] animOffsets = { 0, 1, 0, 1 };
	int playerX;
	int playerY;
	int playerAngle;
	int cellX;
	int cellY;
	int turnSpeed;

	int moveSpeed;
	int maxTurnSpeed;
	int turnStep;
	int maxMoveSpeed;
	int moveStep;
	int health;
	int muzzleFlash;
	int weaponFrame = 0;
	int fireCooldown;
	int selectedWeapon;
	int hitTimer;

	/**
	 * Angular width used to cull walls in renderWorld; virtualHalf (140) is the limit on either
	 * side of the facing.
	 */
	int virtualWidth = 280;
	int virtualHalf = virtualWidth >> 1;
	/**
	 * 0 nothing to do, 1 redraw the HUD bands, 2 tint the view red after a hit, 3 just resumed.
	 */
	int redrawMode;
	int bobPhase;
	int unusedCounter;
	int mapFlag;
	int stageIndex;
	int prevStage;
	int currentLevel;
	int menuOffset = 0;
	int currentMap;
	int targetMap;
	int targetExit;
	int gameCompleted;
	int selectedLevel = 0;
	int textureBase = 0;
	int baseColumnCount = 0;
	/**
	 * Enemy health bar width out of 60 and the frames it stays visible.
	 */
	int barWidth;
	int barTimer;
	/**
	 * Cell [x, y] where spawnPlayer puts the player after a load.
	 */
	int[] spawnCell = new int[2];
	int secretShown;
	/**
	 * 4444 ARGB values written straight into frameBuffer above and below the walls.
	 */
	short ceilingColor;
	short floorColor;
	Image titleImage;
	String elapsedText;
	static final int weaponCount = 6;
	/**
	 * Per weapon: above 0 owned with rounds, 0 owned and empty, -1 not owned, below -1 not owned
	 * but holding rounds for when it is picked up (-(n+1) holds n).
	 */
	int[] ammo = new int[weaponCount];
	/**
	 * Columns as read in this class: [0] damage per hit, [1] ammo cap, [2] rounds per pickup, [3]
	 * frames between shots, [5] sweep steps per frame, [6] flying shot sprite, [7] impact sprite,
	 * [8] spread in degrees, [9] to [16] screen offsets and clip sizes for the weapon image and
	 * its flash.
	 */
	int[][] weaponStats = { { 15, 150, 30, 4, 6, 6, 48, 55, 1, 67, 40, 38, 37, 26, 23, 68, 35 },
			{ 35, 150, 30, 2, 4, 8, 48, 55, 2, 171, 57, 54, 50, 26, 23, 68, 35 },
			{ 30, 300, 60, 2, 6, 10, 50, 55, 2, 296, 54, 41, 46, 0, 0, 0, 0 },
			{ 40, 300, 80, 1, 2, 4, 49, 52, 12, 4, 59, 50, 52, 33, 24, 100, 0 },
			{ 90, 300, 60, 4, 6, 10, 50, 55, 1, 232, 60, 55, 48, 36, 25, 60, 0 },
			{ 150, 50, 20, 6, 6, 5, 44, 52, 1, 111, 56, 53, 56, 33, 24, 100, 0 } };
	static final int menuItemCount = 4;
	static final int weaponMax = 6;
	static final int healthMax = 16;
	static final int shotLimit = 30;
	int reloadTimer;
	/**
	 * Weapon bob offsets, 24 entries indexed by weaponFrame, which advances while turning, walking
	 * or strafing.
	 */
	byte[] swayX = { -4, -4, -4, -3, -2, -1, 0, 1, 2, 3, 4, 4, 4, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4 };
	byte[] swayY = { 4, 3, 1, -1, -3, -4, -4, -4, -3, -1, 1, 3, 4, 3, 1, -1, -3, -4, -4, -4, -3, -1, 1, 3 };
	byte[] unusedBytes1 = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[] unusedBytes2 = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Muzzle animation frames indexed by muzzleTimer: clip width and height and the sprite sheet
	 * offsets of each frame.
	 */
	byte[] shotWidth = { 49, 63, 49, 63, 49, 63, 0, 50, 50 };
	byte[] shotHeight = { 35, 46, 35, 46, 35, 49, 0, 30, 30 };
	short[] shotOffsetX = { 133, 182, 133, 182, 133, 182, 0, 10, 10 };
	byte[] shotOffsetY = { 0, 0, 0, 0, 0, 0, 0, 0, 30 };
	/**
	 * HUD icon row per weapon; weapons 0/1 and 2/4 share a row, as they share ammo.
	 */
	byte[] weaponSlot = { 0, 0, 1, 2, 1, 3 };
	byte[] weaponIndexTable = { 0, 2, 3, 5 };
	byte muzzleTimer = 0;

	// Stats per enemy type: [0]=sprite, [1]=projectile sprite, [2]=hp, [4]=damage to player,
	// [5]=fire delay, [6]=walk speed, [8]=projectile speed
	int[][] enemyStats = { { 46, 51, 65, 8, 8, 30, 10, 10, 15 }, { 57, 51, 140, 18, 12, 15, 12, 8, 16 },
			{ 59, 51, 250, 28, 16, 20, 8, 4, 32 }, { 57, 51, 180, 18, 7, 5, 12, 8, 16 },
			{ 59, 51, 400, 38, 14, 20, 8, 4, 24 }, { 57, 51, 120, 18, 15, 15, 10, 8, 20 },
			{ 59, 51, 800, 48, 10, 10, 15, 4, 24 }, { 57, 51, 200, 18, 12, 15, 11, 8, 16 },
			{ 59, 51, 1200, 48, 18, 20, 18, 4, 24 }, { 57, 51, 250, 18, 12, 15, 11, 8, 16 },
			{ 59, 51, 2600, 58, 16, 10, 19, 2, 25 }, { 57, 51, 300, 18, 12, 15, 12, 8, 16 },
			{ 59, 51, 4200, 58, 20, 5, 27, 2, 16 } };
	/**
	 * Up to four enemies per map; each patrols a closed path of up to 16 legs with per-leg
	 * direction signs and length, plus its current leg and distance along it.
	 */
	int[] enemyType = new int[4];
	int[] enemyLegCount = new int[4];
	int[][] enemyDirX = new int[4][16];
	int[][] enemyDirY = new int[4][16];
	int[][] enemyLegLength = new int[4][16];
	int[] enemyHealth = new int[4];
	int[] projectileSpeed = new int[4];
	int[] enemySprite = new int[4];
	int[] projectileSprite = new int[4];
	int[] enemyStep = new int[4];
	int[] enemyLeg = new int[4];
	int[] enemyX = new int[4];
	int[] enemyY = new int[4];
	int[] enemyHomeX = new int[4];
	int[] enemyHomeY = new int[4];
	int[] enemyLegDistance = new int[4];
	/**
	 * One projectile per enemy; an x of -1 means none is flying.
	 */
	int[][] projectilePos = new int[4][2];
	int[][] projectileVel = new int[4][2];

	/**
	 * Sixteen player shot slots; shotPos[i][0] of -1 marks a free slot, shotTimer 100 means in
	 * flight and lower values count down an impact sprite.
	 */
	int[][] shotPos = new int[16][2];
	int[][] shotVel = new int[16][2];
	int[][] shotDelta = new int[16][2];
	int[] shotSteps = new int[16];
	int[] shotSprite = new int[16];
	int[] shotKind = new int[16];
	int[] shotTimer = new int[16];

	/**
	 * Six debris pieces thrown by the latest enemy death; explosionCount is how many are still
	 * alive and all share explosionSprite.
	 */
	int[][] explosionPos = new int[6][2];
	int[][] explosionVel = new int[6][2];
	int[] explosionLife = new int[6];
	int explosionCount;
	int explosionSprite;

	int[] enemyFireTimer = new int[4];
	int enemyCount;
	/**
	 * Sprite list for one frame; 30 covers 4 enemies, 4 projectiles, 6 debris pieces and 16 shots.
	 */
	int[] drawSprite = new int[30];
	int[] drawSpriteKind = new int[30];
	int drawCount;

	byte[][] pickupTaken = null; // per map: which pickups were taken
	byte[][] wallObjects; // per wall object: cell x, cell y, side, type, wall index
	int wallObjectCount;
	byte[] exitTargets = new byte[15]; // exit type -> target map

	/**
	 * Enemy health carried between visits to a map, indexed (map << 2) + enemy; -1 means use the
	 * starting value from enemyStats.
	 */
	int[] savedHealth = new int[50];

	int cheatFlag = 0;
	/**
	 * 1 on, 0 off; labels[24 - soundOn] picks the matching on or off word.
	 */
	int soundOn = 1;
	Sound[] sounds = new Sound[6];

	static final String RECORD_STORE_NAME = "mf_2";

	int creditsTop;
	int briefingShown = 0;
	String[][] levelTexts = { { "2514 \u0433\u043e\u0434 - \u043d\u0435\u043e\u043f\u043e\u0437\u043d\u0430\u043d\u044b\u0439 ",
			"\u043a\u043e\u0441\u043c\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u043a\u043e\u0440\u0430\u0431\u043b\u044c \u0431\u044b\u043b",
			"\u0437\u0430\u043c\u0435\u0447\u0435\u043d \u0432 \u043d\u0430\u0448\u0435\u0439 \u0433\u0430\u043b\u0430\u043a\u0442\u0438\u043a\u0435.",
			"\u041a\u043e\u043d\u0442\u0430\u043a\u0442 \u0441 \u0433\u0440\u0443\u043f\u043f\u043e\u0439 \u0440\u0430\u0437\u0432\u0435\u0434\u043a\u0438",
			"\u0431\u044b\u043b \u0443\u0442\u0440\u0430\u0447\u0435\u043d. \u0412\u0430\u0448\u0430 \u0437\u0430\u0434\u0430\u0447\u0430 -",
			"\u0432\u044b\u044f\u0441\u043d\u0438\u0442\u044c \u043e\u0431\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u0438",
			"\u043d\u0430\u0439\u0442\u0438 \u0447\u043b\u0435\u043d\u043e\u0432 \u0440\u0430\u0437\u0432\u0435\u0434. \u0433\u0440\u0443\u043f\u043f\u044b.",
			"\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u043d\u0438 \u0437\u0430\u0440\u0430\u0436\u0435\u043d\u044b",
			"\u0438\u043d\u043e\u043f\u043b\u0430\u043d\u0435\u0442\u043d\u044b\u043c\u0438 \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u043c\u0430\u043c\u0438." },
			{ "\u0412\u0445\u043e\u0434 \u0432 \u043c\u0430\u0448\u0438\u043d\u043d\u043e\u0435 \u043e\u0442\u0434\u0435\u043b\u0435\u043d\u0438\u0435",
					"\u043a\u043e\u0440\u0430\u0431\u043b\u044f. \u0421\u0438\u043b\u043e\u0432\u044b\u0435 \u0433\u0435\u043d\u0435\u0440\u0430\u0442\u043e\u0440\u044b",
					"\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u044b. \u041e\u0447\u0438\u0441\u0442\u0438 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0438",
					"\u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438 \u0440\u0430\u0431\u043e\u0442\u0443 \u0441\u0438\u043b\u043e\u0432\u044b\u0445",
					"\u0441\u0438\u0441\u0442\u0435\u043c." },
			{ "\u041e\u0447\u0435\u0432\u0438\u0434\u043d\u043e \u0437\u0430\u0440\u0430\u0436\u0435\u043d\u0438\u0435",
					"\u043d\u0435\u043e\u043f\u043e\u0437\u043d\u0430\u043d\u044b\u043c\u0438 \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u043c\u0430\u043c\u0438.",
					"\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043d\u0430\u044f",
					"\u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u0437\u0430\u0440\u0430\u0436\u0435\u043d\u0430.",
					"\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u043e\u0445\u0440\u0430\u043d\u044b \u043f\u0430\u043b\u0443\u0431\u044b",
					"\u0430\u043d\u0433\u0430\u0440\u0430 \u043d\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u0430." },
			{ "\u041e\u0431\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u0435 \u043c\u0435\u0434. \u0443\u0440\u043e\u0432\u043d\u044f.",
					"\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u043e\u0445\u0440\u0430\u043d\u044b \u043d\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u0430.",
					"\u041f\u0440\u0438\u0437\u043d\u0430\u043a\u0438 \u0436\u0438\u0437\u043d\u0438 \u043d\u0435",
					"\u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u044b - \u043d\u0435 \u043f\u044b\u0442\u0430\u0439\u0441\u044f",
					"\u043d\u0430\u0439\u0442\u0438 \u0443\u0446\u0435\u043b\u0435\u0432\u0448\u0438\u0445!" },
			{ "\u041e\u0431\u043d\u0430\u0440\u0435\u0436\u0435\u043d\u043e \u043f\u0440\u043e\u043d\u0438\u043a\u043d\u043e\u0432\u0435\u043d\u0438\u0435.",
					"\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u0441\u0430\u043c\u043e\u0437\u0430\u0449\u0438\u0442\u044b",
					"\u0441\u0430\u0431\u043e\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0430. \u0414\u0432\u0438\u0433\u0430\u0439\u0441\u044f",
					"\u043f\u043e \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044e \u043a ",
					"\u043f\u0430\u043b\u0443\u0431\u0435 \u0430\u043d\u0433\u0430\u0440\u0430!" },
			{ "\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u043e\u0440\u0430\u0431\u043b\u0435\u043c",
					"\u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u0430. \u041a\u0440\u0438\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0435",
					"\u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435. \u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e",
					"\u0441\u0430\u043c\u043e\u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u0435.",
					"\u041e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u044d\u0432\u0430\u043a\u0443\u0430\u0446\u0438\u044f",
					"\u043f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u0430. \u041d\u0430\u0439\u0434\u0438 \u0432\u044b\u0445\u043e\u0434",
					"\u043a\u0430\u043a \u043c\u043e\u0436\u043d\u043e \u0441\u043a\u043e\u0440\u0435\u0435!", " " } };
	String[] creditLines = { "\u041d\u0430\u0439\u0434\u0438 \u0432\u044b\u0445\u043e\u0434 \u043d\u0430 \u043a\u0430\u0436\u0434\u043e\u043c",
			"\u0443\u0440\u043e\u0432\u043d\u0435! \u0418\u0449\u0438 \u0441\u0435\u043a\u0440\u0435\u0442\u044b! ",
			"\u0423\u0431\u0435\u0439 \u0432\u0441\u0435\u0445 \u0432\u0440\u0430\u0433\u043e\u0432!", "",
			"\u0422\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c",
			"\u0434\u0432\u0435\u0440\u0438 \u043f\u0440\u043e\u0441\u0442\u044b\u043c \u043a\u0430\u0441\u0430\u043d\u0438\u0435\u043c.",
			"\u0418\u0449\u0438 \u043a\u043b\u044e\u0447\u0438, \u0447\u0442\u043e\u0431\u044b",
			"\u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u0432\u0435\u0440\u0438.",
			"\u0414\u0432\u0438\u0436\u0435\u043d\u0438\u0435/\u043f\u043e\u0432\u043e\u0440\u0438\u0442\u044b/\u043e\u0433\u043e\u043d\u044c:",
			"\u0414\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0438\u043b\u0438", "2, 4, 6, 8",
			"\u0411\u043e\u043a\u043e\u043c - 1, 3",
			"\u0421\u043c\u0435\u043d\u0430 \u043e\u0440\u0443\u0436\u0438\u044f - \u043f\u0440. \u0441\u043e\u0444\u0442",
			"\u043a\u043b\u0430\u0432\u0438\u0448\u0430 \u0438\u043b\u0438 7, 9", "\u041a\u0430\u0440\u0442\u0430 - #",
			"\u041f\u0430\u0443\u0437\u0430 - \u043b\u0435\u0432. \u0441\u043e\u0444\u0442 \u043a\u043b\u0430\u0432\u0438\u0448\u0430",
			"",
			"\u041f\u043e\u0441\u043b\u0435 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f",
			"\u0438\u0433\u0440\u0430 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438",
			"\u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f.",
			"\u0415\u0441\u043b\u0438 \u0432\u044b \u043f\u043e\u0433\u0438\u0431\u043d\u0435\u0442\u0435 \u0438\u043b\u0438",
			"\u043f\u043e\u043a\u0438\u043d\u0435\u0442\u0435 \u0438\u0433\u0440\u0443, \u0442\u043e \u043f\u043e\u0437\u0436\u0435",
			"\u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0441",
			"\u0442\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f, \u043d\u0430 \u043a\u043e\u0442\u043e\u0440\u043e\u043c",
			"\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0438\u0441\u044c.", "", "(c) 2004 Example Studio",
			"www.studio.example",
			"\u0412\u0441\u0435 \u043f\u0440\u0430\u0432\u0430 \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u044b",
			"\u041f\u0435\u0440\u0435\u0432\u043e\u0434 by translator (translator.example)" };

	String[] labels = { "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
			"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", "\u0418\u043d\u0444\u043e",
			"\u0412\u044b\u0431\u043e\u0440", "\u0412\u044b\u0445\u043e\u0434", "\u041c\u0435\u043d\u044e",
			"\u041d\u0430\u0447\u0430\u0442\u044c \u043c\u0438\u0441\u0441\u0438\u044e",
			"\u041c\u0438\u0441\u0441\u0438\u044f",
			"\u0418\u0433\u0440\u0430 \u043d\u0430 \u043f\u0430\u0443\u0437\u0435",
			"\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a",
			"\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430",
			"\u0416\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443...", "\u0414\u0430\u043b\u0435\u0435",
			"\u041c\u0438\u0441\u0441\u0438\u044f \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430!",
			"\u0412\u0440\u0435\u043c\u044f \u043c\u0438\u0441\u0441\u0438\u0438:",
			"\u0412\u0440\u0430\u0433\u043e\u0432 \u0443\u0431\u0438\u0442\u043e:", "%", "\u0418\u0433\u0440\u0430",
			"\u041f\u0440\u043e\u0439\u0434\u0435\u043d\u0430!",
			"\u0421\u043f\u0435\u0440\u0432\u0430 \u0443\u0431\u0435\u0439 \u043e\u0445\u0440\u0430\u043d\u0443",
			"\u0421\u0435\u043a\u0440\u0435\u0442\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e!",
			"\u041d\u0443\u0436\u043d\u043e", "\u0417\u0432\u0443\u043a", "\u0412\u043a\u043b.",
			"\u041e\u0442\u043a\u043b." };
	String[] itemNames = { "\u0416\u0438\u0437\u043d\u044c +25", "\u0416\u0438\u0437\u043d\u044c +50",
			"\u041c\u0435\u0433\u0430 \u0410\u043f\u0442\u0435\u0447\u043a\u0430",
			"\u0410\u0432\u0442\u043e\u043c\u0430\u0442",
			"\u042d\u043d\u0435\u0440\u0433\u043e \u043f\u0443\u0448\u043a\u0430",
			"\u041e\u0433\u043d\u0435\u043c\u0435\u0442", "\u041b\u0430\u0437\u0435\u0440",
			"\u0420\u0430\u043a\u0435\u0442\u043d\u0438\u0446\u0430", "\u041f\u0430\u0442\u0440\u043e\u043d\u044b",
			"\u042d\u043d\u0435\u0440\u0433\u043e \u0431\u0430\u0442\u0430\u0440\u0435\u044f",
			"\u041d\u0430\u043f\u0430\u043b\u043c", "\u0420\u0430\u043a\u0435\u0442\u044b",
			"\u041a\u0440\u0430\u0441\u043d\u044b\u0439 \u043a\u043b\u044e\u0447",
			"\u0416\u0435\u043b\u0442\u044b\u0439 \u043a\u043b\u044e\u0447",
			"\u0421\u0438\u043d\u0438\u0439 \u043a\u043b\u044e\u0447" };
	int menuCursor;

	long lastFrameMs;
	long fps;
	long levelStartMs;
	int totalEnemies;
	int enemiesKilled;
	int percentDone;
	/**
	 * Sleep per loop iteration in run; the main menu's 9 key switches it between 1 and 60.
	 */
	int frameDelayMs = 50;
	Random random = new Random(System.currentTimeMillis());
	int initialized = 0;

	/**
	 * Builds sounds and lookup tables, loads saved progress and assets, then starts at the logo
	 * (state 101).
	 */
	public GameCanvas(Display display, MF2_2 midlet) {
		this.midlet = midlet;
		this.display = display;
		screenWidth = 176;
		screenHeight = 208;
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		// -1 marks every screen column as having no owner.
		for (int i = 0; i < VIEW_WIDTH; i++) {
			columnOwner[i] = -1;
		}
		byte[][] soundData;
		try {
			// Each row is handed to the Sound constructor with type 1; the slot it lands in, not
			// the row, is the kind playSound takes.
			soundData = new byte[][] {
					{ 2, 74, 58, 64, 4, 0, 9, 28, -126, 48, 38, -128, 0 },
					{ 2, 74, 58, 64, 4, 0, 9, 28, -109, 44, 48, -64, 0 },
					{ 2, 74, 58, 64, 4, 0, 11, 28, -126, 48, 39, 2, 48, 0 },
					{ 2, 74, 58, 64, 4, 0, 9, 20, -126, 44, 34, -64, 0 },
					{ 2, 74, 58, 64, 4, 0, 11, 32, -110, -84, 39, 2, 48, 0 },
					{ 2, 74, 58, 64, 4, 0, 7, 20, -109, 80, 0 }
			};
			sounds[0] = new Sound(soundData[1], 1);
			sounds[1] = new Sound(soundData[5], 1);
			sounds[2] = new Sound(soundData[3], 1);
			sounds[3] = new Sound(soundData[2], 1);
			sounds[4] = new Sound(soundData[4], 1);
			sounds[5] = new Sound(soundData[0], 1);
		} catch (Exception e) {
		}
		Vector2.initAngles();
		// angleTo reads Vector2's angle table, so this runs after Vector2.initAngles.
		buildAngleTable();
		Vector2.initSinCos();
		initTiming();
		initialized = 1;
		// Progress is read before the menu so currentLevel decides whether Continue is offered.
		loadProgress();
		loadAssets();
		// Fills wallData and columnHeight, which every wall and sprite draw reads.
		buildColumnTable();
		// start with the logo splash
		state = 101;
	}

	/**
	 * Plays the sound in slot kind: 0 when the player is hit, 1 for most player shots, 2 for an
	 * enemy shot, 3 and 5 for weapons 2 and 3, 4 for an enemy death. Kinds 0 and 4 first stop
	 * every sound, the others stop the other shot sounds.
	 */
	public void playSound(int kind) {
		if (kind == 0 || kind == 4) {
			stopAllSounds();
		} else {
			sounds[1].stop();
			sounds[2].stop();
			sounds[3].stop();
			sounds[5].stop();
		}
		// plays only when none of the first five sounds is busy
		for (int i = 0; i < 5; i++) {
			// State 1 is the stopped state of the Sound API, so one sound still playing cancels
			// the new one.
			if (sounds[i].getState() != 1)
				return;
		}
		if (soundOn == 1)
			sounds[kind].play(1);
	}

	public void stopAllSounds() {
		for (int i = 0; i < 5; i++)
			sounds[i].stop();
	}

	private void initTiming() {
		maxMoveSpeed = 96;
		moveStep = 16;
		maxTurnSpeed = 96;
		turnStep = 8;
	}

	/**
	 * Value in 0..bound-1 from the shared generator.
	 */
	public int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Reads a jar resource fully into a byte array, or returns null when the name, the stream or
	 * its content is missing.
	 */
	public static byte[] loadResource(String name) {
		try {
			if (name == null) {
				return null;
			}
			InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(name);
			if (stream == null) {
				return null;
			}
			// measure the size (at most 32 KB) by skipping through the stream
			int size = (int) stream.skip(32768L);
			// The first stream is only for measuring: skip reports how many bytes it passed, so
			// resources longer than 32768 bytes are cut to that length.
			stream.close();
			if (size < 1) {
				return null;
			}
			// Reopened because the measuring stream was consumed.
			InputStream input = Runtime.getRuntime().getClass().getResourceAsStream(name);
			byte[] buffer = new byte[size];
			int offset = 0;
			int read;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// stream ends.
			do {
				read = input.read(buffer, offset, buffer.length - offset);
				offset += read;
			} while (read != -1 && offset < buffer.length);
			input.close();
			return buffer;
		} catch (Exception e) {
			System.out.println("na ne.....");
			return null;
		}
	}

	int signum(int value) {
		if (value < 0)
			return -1;
		if (value > 0)
			return 1;
		return 0;
	}

	/**
	 * Appends one enemy from a type-2 chunk: [1] length, [2] enemy type, then one byte per path
	 * point with cell x in the high nibble and cell y in the low nibble. Callers keep enemyCount
	 * below 4.
	 */
	void addEnemy(byte[] data, int chunkOff) {
		int pathOff = chunkOff + 3;
		enemyType[enemyCount] = data[chunkOff + 2];
		// Length minus the type byte is the number of path points, which is also the number of
		// legs since the path closes back on point 0.
		int legCount = enemyLegCount[enemyCount] = data[chunkOff + 1] - 1;
		for (int i = 0; i < legCount; i++) {
			// Leg i runs from point i to the next point (wrapping) in world units; e.g. 0x23 to
			// 0x53 gives dx 384 and dy 0, so leg length 384 and direction (1, 0).
			enemyDirX[enemyCount][i] = (highNibble(data[pathOff + (i + 1) % legCount])
					- highNibble(data[pathOff + i])) << 7;
			enemyDirY[enemyCount][i] = (lowNibble(data[pathOff + (i + 1) % legCount])
					- lowNibble(data[pathOff + i])) << 7;
			enemyLegLength[enemyCount][i] = Math.max(Math.abs(enemyDirX[enemyCount][i]),
					Math.abs(enemyDirY[enemyCount][i]));
			enemyDirX[enemyCount][i] = signum(enemyDirX[enemyCount][i]);
			enemyDirY[enemyCount][i] = signum(enemyDirY[enemyCount][i]);
		}
		// Starts at the centre of the first path cell, e.g. 0x23 gives (320, 448); this home
		// position is where the loop snaps back after the last leg.
		enemyX[enemyCount] = enemyHomeX[enemyCount] = HALF_TILE + (highNibble(data[pathOff]) << 7);
		enemyY[enemyCount] = enemyHomeY[enemyCount] = HALF_TILE + (lowNibble(data[pathOff]) << 7);
		enemyLeg[enemyCount] = 0;
		enemyLegDistance[enemyCount] = 0;
		enemyHealth[enemyCount] = enemyStats[enemyType[enemyCount]][2];
		projectileSpeed[enemyCount] = enemyStats[enemyType[enemyCount]][8];
		enemySprite[enemyCount] = enemyStats[enemyType[enemyCount]][0];
		projectileSprite[enemyCount] = enemyStats[enemyType[enemyCount]][1];
		enemyStep[enemyCount] = enemyStats[enemyType[enemyCount]][6];
		// No projectile flying, and the first shot waits the type's full fire delay.
		projectilePos[enemyCount][0] = -1;
		enemyFireTimer[enemyCount] = enemyStats[enemyType[enemyCount]][5];
		enemyCount++;
	}

	/**
	 * The chunk at offset is always stepped over first; with type -1 the next chunk is returned
	 * whatever its type, otherwise the first later chunk of that type, or -1 when none is left.
	 */
	private int findChunk(int type, int offset, byte[] data) {
		int length = data.length;
		if (offset < length) {
			// Stepping over the chunk at offset means a scan from 0 never returns the header chunk
			// at the front of a level file.
			offset += 2 + data[offset + 1];
		}
		if (type == -1 && offset < length) {
			return offset;
		}
		int i = offset;
		while (i < length) {
			if (data[i] == type) {
				return i;
			}
			i += 2 + data[i + 1];
		}
		return -1;
	}

	/**
	 * Counts type-2 (enemy) chunks across the whole level file, which gives the level's enemy
	 * total.
	 */
	int countEnemies(byte[] data) {
		int pos = 0;
		int total = 0;
		int chunk = findChunk(2, pos, data);
		while (chunk != -1) {
			total++;
			chunk = findChunk(2, chunk, data);
		}
		return total;
	}

	/**
	 * Returns the ordinal of the first type-1 (wall palette) chunk other than number skipMap whose
	 * bytes include the value exitType, or -1; with palettes in map order, this finds the map on the
	 * other side of an exit.
	 */
	byte findExitMap(byte[] data, int exitType, int skipMap) {
		int pos = 0;
		int idx = 0;
		int chunk = findChunk(1, pos, data);
		while (chunk != -1) {
			if (idx != skipMap) {
				byte count = data[chunk + 1];
				for (int i = 0; i < count; i++) {
					if (data[chunk + 2 + i] == exitType) {
						return (byte) idx;
					}
				}
			}
			idx++;
			chunk = findChunk(1, chunk, data);
		}
		return -1;
	}

	/**
	 * Runs one load per loading state; loadLevel ends in spawnPlayer, which sets state 0, so the
	 * load is not repeated. State 12 walks through an exit to targetMap, 11 restarts the level
	 * with pickups reset, and anything else (state 10) loads the level fresh.
	 */
	public void tick() {
		if (state == 12) {
			clearLevelData();
			loadLevel(currentLevel, targetMap, targetExit);
			return;
		}
		if (state == 11) {
			resetLevel();
			loadLevel(currentLevel, -1, -1);
			return;
		}
		noop();
		loadLevel(currentLevel, -1, -1);
	}

	/**
	 * Loads the shared texture columns and all UI images.
	 */
	public void loadAssets() {
		byte[] data = loadResource("/b.txb");
		// After one leading byte the file holds big-endian 16-bit entries, so a 201-byte file
		// gives 100 columns.
		baseColumnCount = data.length - 1 >> 1;
		for (int i = 0; i < baseColumnCount; i++) {
			textureColumns[i] = (short) (((data[1 + (i << 1)] + 256 & 255) << 8) + (data[2 + (i << 1)] + 256 & 255));
		}
		// The shared strip fills texture columns from 0; its width becomes the first column of the
		// level strip.
		textureBase = loadTextureStrip("/txsb.png", 0);
		try {
			images[0] = Image.createImage("/weapon.png");
			images[1] = Image.createImage("/celk.png");
			images[2] = Image.createImage("/title.png");
			images[3] = Image.createImage("/count.png");
			images[4] = Image.createImage("/menu.png");
			images[5] = Image.createImage("/text.png");
			images[6] = Image.createImage("/gameover.png");
			images[7] = Image.createImage("/mg_logo.png");
			images[8] = Image.createImage("/win.png");
			spriteSheet = Image.createImage("/fire.png");
		} catch (Exception e) {
			System.out.println("bakker");
		}
	}

	// mapIndex -1: new level, -2: restart level, otherwise the map to enter
	public void loadLevel(int levelNum, int mapIndex, int exitType) {
		// firstInit (mapIndex -1) loads the level's textures and resets everything; loadMap (-2)
		// only resets per-level state for a restart; a map index of 0 or more enters that map
		// through exit exitType.
		boolean firstInit = false;
		boolean loadMap = false;
		spawnCell[1] = 0;
		spawnCell[0] = 0;
		// Only new loads and restarts turn the player to a computed start angle; walking through
		// an exit keeps the current facing.
		boolean resetAngle = mapIndex < 0;
		switch (levelNum) {
			case 0:
				ceilingColor = -2746;
				floorColor = -3581;
				break;
			case 1:
				ceilingColor = -1930;
				floorColor = -2476;
				break;
			case 2:
				ceilingColor = -3244;
				floorColor = -4063;
				break;
			case 3:
				ceilingColor = -2458;
				floorColor = -3277;
				break;
			case 4:
				ceilingColor = -2766;
				floorColor = -3568;
				break;
			case 5:
				ceilingColor = -3546;
				floorColor = -4094;
				break;
			default:
				break;
		}
		if (mapIndex == -1) {
			mapIndex = 0;
			secretShown = 0;
			firstInit = true;
		} else if (mapIndex == -2) {
			mapIndex = 0;
			loadMap = true;
			// The restart revives the enemies, so the kills and the level's timer start again too.
			enemiesKilled = 0;
			levelStartMs = System.currentTimeMillis();
		}
		// Header chunk at offset 0 of a level file: data[2] selects the level texture strip,
		// data[3] the start cell packed as x in the high nibble, y in the low nibble.
		byte[] data = loadResource(new StringBuffer().append("/").append(levelNum).append(".lbi").toString());
		if (firstInit) {
			showMessage(new StringBuffer().append("Loading level ").append(levelNum + 1).toString(), 0);
			byte texIdx = data[2];
			System.out.println(new StringBuffer().append("tt:").append(texIdx).toString());
			// Level .txb: one byte per entry after a leading byte, each an offset into the level
			// strip, which starts at textureBase.
			byte[] levelColumns = loadResource(new StringBuffer().append("/").append(levelNum).append(".txb").toString());
			int levelColumnCount = levelColumns.length - 1;
			for (int i = 0; i < levelColumnCount; i++) {
				// Adding 256 and masking with 255 turns the signed byte back into 0..255.
				textureColumns[baseColumnCount + i] = (short) ((levelColumns[1 + i] + 256 & 255) + textureBase);
			}
			totalEnemies = countEnemies(data);
			enemiesKilled = 0;
			hudMessage = null;
			levelStartMs = System.currentTimeMillis();
			try {
				loadTextureStrip(new StringBuffer().append("/txs").append(texIdx).append(".png").toString(),
						textureBase);
				System.out.println("load done2");
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("ex:").append(e.toString()).toString());
			}
		}
		// Pickup masks, saved enemy health and keys reset only on a new load or restart; moving
		// between maps keeps them.
		if (firstInit || loadMap) {
			spawnCell[0] = highNibble(data[3]);
			spawnCell[1] = lowNibble(data[3]);
			for (int i = 0; i < savedHealth.length; i++) {
				savedHealth[i] = -1;
			}
			pickupTaken = new byte[16][];
			for (int i = 0; i < 16; i++) {
				pickupTaken[i] = null;
			}
			for (int i = 0; i < 3; i++) {
				keyFlags[i] = 0;
			}
			clearFrameBuffer();
		}
		if (state == 12) {
			showMessage("", 0);
		} else {
			showMessage(null, 80);
		}
		// findChunk steps over the header, so this is the first map chunk (map 0); each further
		// step moves to the next type-0 chunk.
		int chunkPtr = findChunk(0, 0, data);
		for (int i = 0; i < mapIndex && chunkPtr != -1; i++) {
			chunkPtr = findChunk(0, chunkPtr, data);
		}
		// No such map: nothing is loaded and state is left as it was.
		if (chunkPtr == -1) {
			return;
		}
		// buildLevelMap returns the chunk after the wall palette; enemy chunks follow there one
		// after another, and the first non-enemy chunk ends the list.
		int enemyChunk = buildLevelMap(data, chunkPtr, mapIndex, exitType);
		enemyCount = 0;
		while (enemyChunk != -1 && data[enemyChunk] == 2 && enemyCount < 4) {
			addEnemy(data, enemyChunk);
			enemyChunk = findChunk(-1, enemyChunk, data);
		}
		currentMap = mapIndex;
		// Enemies hurt or killed on an earlier visit keep that health; dead ones stay at 0 and are
		// skipped by updates and rendering.
		for (int i = 0; i < enemyCount; i++) {
			if (savedHealth[(currentMap << 2) + i] != -1) {
				enemyHealth[i] = savedHealth[(currentMap << 2) + i];
			}
		}
		// spawnCell is the header start cell on a new load or restart, or the cell of the matching
		// exit recorded by addWallObject during buildLevelMap.
		spawnPlayer(spawnCell[0], spawnCell[1], resetAngle);
		currentLevel = levelNum;
	}

	/**
	 * Releasing the map tables lets the next buildLevelMap allocate fresh ones.
	 */
	public void clearLevelData() {
		segmentList = null;
		wallObjects = null;
	}

	/**
	 * Also drops the per-map pickup masks, so the following new load starts with every pickup
	 * present.
	 */
	public void resetLevel() {
		clearLevelData();
		pickupTaken = null;
	}

	/**
	 * Nearest-neighbour scale in two passes: each destination column is copied from source column
	 * x * srcW / width by clipping to one column and shifting the image, then rows likewise from
	 * the widened image; e.g. scaling 100 to 50 wide, x 10 takes source column 20, drawn at x -
	 * 20. New images start as ARGB 0, fully transparent.
	 */
	public Image scaleImage(Image src, int width, int height) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		Image wide = DirectUtils.createImage(width, srcH, 0);
		Graphics wideGfx = wide.getGraphics();
		for (int x = 0; x < width; x++) {
			int srcX = x * srcW / width;
			wideGfx.setClip(x, 0, 1, srcH);
			wideGfx.drawImage(src, x - srcX, 0, 20);
		}
		Image result = DirectUtils.createImage(width, height, 0);
		Graphics gfx = result.getGraphics();
		for (int y = 0; y < height; y++) {
			int srcY = y * srcH / height;
			gfx.setClip(0, y, width, 1);
			gfx.drawImage(wide, 0, y - srcY, 20);
		}
		return result;
	}

	/**
	 * Draws one frame of a vertically stacked sprite strip clipped to a box, then restores the
	 * play-area clip the 3D view expects.
	 */
	public void drawClippedSprite(Graphics gfx, Image img, int x, int y, int clipWidth, int clipHeight, int rowIndex,
			int yOffset) {
		gfx.setClip(x, y, clipWidth, clipHeight - rowIndex * yOffset);
		gfx.drawImage(img, x, y + yOffset * rowOffsets[rowIndex] - rowIndex * clipHeight, 20);
		gfx.setClip(0, PLAY_TOP, VIEW_WIDTH, PLAY_HEIGHT);
	}

	public void drawClippedSpriteUp(Graphics gfx, Image img, int x, int y, int clipWidth, int clipHeight, int rowIndex,
			int yOffset) {
		gfx.setClip(x, y + rowIndex, clipWidth, clipHeight - rowIndex);
		gfx.drawImage(img, x, y - yOffset * clipHeight, 20);
		gfx.setClip(0, PLAY_TOP, VIEW_WIDTH, PLAY_HEIGHT);
	}

	public String padTwoDigits(String s) {
		if (s.length() == 1) {
			return new StringBuffer().append("0").append(s).toString();
		}
		return s;
	}

	/**
	 * Formats a duration as hh:mm:ss with hours modulo 100; e.g. 3725000 ms is 3725 s, giving
	 * "01:02:05".
	 */
	public String formatTime(long millis) {
		long totalSec = millis / 1000L;
		String secStr = padTwoDigits(new StringBuffer().append(totalSec % 60L).append("").toString());
		long totalMin = totalSec / 60L;
		String minStr = padTwoDigits(new StringBuffer().append(totalMin % 60L).append("").toString());
		long hours = totalMin / 60L;
		String hrStr = padTwoDigits(new StringBuffer().append(hours % 100L).append("").toString());
		return new StringBuffer().append(hrStr).append(":").append(minStr).append(":").append(secStr).toString();
	}

	public void clearFrameBuffer() {
		for (int i = 0; i < frameBuffer.length; i++) {
			frameBuffer[i] = 0;
		}
	}

	/**
	 * Row x of wallData describes a column of half height x + 1, so depth d later reads row d >>
	 * 1.
	 */
	public void buildColumnTable() {
		for (int x = 0; x < 176; x++) {
			columnHeight[x] = (byte) fillGradient(wallData, x << 8, x + 1);
		}
		clearFrameBuffer();
	}

	// fills the texture row lookup for a column of half-height depth, returns the first drawn row
	public int fillGradient(byte[] buffer, int offset, int depth) {
		// Texture row advances valueStep / 256 per frame row, so 2 * depth rows span the 32
		// texture rows (8192 = 32 * 256); e.g. depth 16 gives step 256 and rows 72..103 get
		// texture rows 0..31.
		int valueStep;
		if (depth <= 16) {
			valueStep = 8192 / (depth * 2);
		} else {
			valueStep = 8192 / (depth * 2);
		}
		int step = 1;
		// A column shorter than the 176-row frame is centred on row 88, with -1 above and below
		// it.
		if (depth < 88) {
			for (int i = 0; i < 88 - depth; i++) {
				buffer[offset + i] = -1;
				buffer[offset + 175 - i] = -1;
			}
			int value = 0;
			int pos = 88 - depth;
			while (pos < 88 + depth) {
				buffer[offset + pos] = (byte) (value / 256);
				pos += step;
				value += valueStep;
			}
			return 88 - depth;
		}
		// Taller columns start (depth - 88) rows into the gradient, so the texture stays centred
		// and is cut at both ends; the first covered row is then 0.
		int value = (depth - 88) * valueStep;
		for (int pos = 0; pos < 176; pos += step) {
			buffer[offset + pos] = (byte) (value / 256);
			value += valueStep;
		}
		return 0;
	}

	/**
	 * Loads a 32-pixel-tall PNG strip into textureData starting at column targetOffset and returns
	 * its width, or 0 when the image cannot be loaded.
	 */
	public int loadTextureStrip(String resourcePath, int targetOffset) {
		Image image;
		try {
			image = Image.createImage(resourcePath);
		} catch (IOException e) {
			System.out.println(e.toString());
			return 0;
		}
		// Copied into a mutable image so its pixels can be read through DirectGraphics.
		Image copy = Image.createImage(image.getWidth(), image.getHeight());
		DirectUtils.getDirectGraphics(copy.getGraphics()).drawImage(image, 0, 0, 20, 0);
		System.gc();
		int width = copy.getWidth();
		short[] buffer = new short[width << 5];
		// Format 444 is the 4444 ARGB short layout; only the top 32 rows are read.
		DirectUtils.getDirectGraphics(copy.getGraphics()).getPixels(buffer, 0, width, 0, 0, width, 32, 444);
		System.gc();
		int row = 0;
		int pixelOff = 0;
		while (row < 32) {
			for (int col = 0; col < width; col++) {
				// Stored column-major at ((targetOffset + col) << 5) + row, since + binds before
				// <<, with the alpha nibble forced on so no texel is translucent.
				textureData[(targetOffset + col << 5) + row] = (short) (0xF000 | buffer[col + pixelOff]);
			}
			row++;
			pixelOff += width;
		}
		System.out.println(new StringBuffer().append(width).append(" lines loaded").toString());
		return width;
	}

	/**
	 * Direction in degrees of the vector (sx - tx, sy - ty), or -1 when both components are under
	 * one cell.
	 */
	public short angleTo(int sx, int sy, int tx, int ty) {
		int dy = sy - ty;
		int dx = sx - tx;
		if (Math.abs(dy) < TILE_SIZE && Math.abs(dx) < TILE_SIZE) {
			return -1;
		}
		moveVector.set(dx, dy);
		moveVector.normalizeTo(aimVector);
		// Base angle from Vector2's table indexed by aimVector.x; the branches below place it in
		// the quadrant given by the signs of dx and dy.
		int angle = Vector2.angleTable[Math.abs(aimVector.x)];
		if (dy < 0) {
			if (dx <= 0) {
				angle = 360 - angle;
			}
		} else if (dx > 0) {
			angle = 180 - angle;
		} else {
			angle = 180 + angle;
		}
		return (short) angle;
	}

	public void buildAngleTable() {
		int mapSize = 20;
		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				// Offsets run -10..9 cells from a reference at (64, 64), so entries with both
				// indices in 9..10 are within one cell on both axes and read -1.
				angleMap[row][col] = angleTo(TILE_SIZE + (row - 10 << 7), TILE_SIZE + (col - 10 << 7), HALF_TILE,
						HALF_TILE);
			}
		}
	}

	/**
	 * Returns the index of grid corner (x, y) in the point list, appending it when new, so walls
	 * that share a corner share one projected point.
	 */
	public int findPointIndex(int x, int y) {
		int gx = x << 7;
		int gy = y << 7;
		int i = 0;
		while ((gx != pointX[i] || gy != pointY[i]) && i < pointCount) {
			i++;
		}
		if (i == pointCount) {
			pointX[pointCount] = gx;
			pointY[pointCount] = gy;
			pointCount++;
		}
		return i;
	}

	/**
	 * Direction of an axis-aligned segment: 0 x increasing, 90 y increasing, 180 x decreasing, 270
	 * y decreasing.
	 */
	public int quadrantAngle(int x1, int y1, int x2, int y2) {
		if (x1 == x2) {
			if (y1 < y2) {
				return 90;
			} else {
				return 270;
			}
		} else {
			if (x1 < x2) {
				return 0;
			} else {
				return 180;
			}
		}
	}

	// for each cell offset, the smallest step that reaches it in a straight line
	public void buildCellDistances() {
		cellDistX = new byte[10][10];
		cellDistY = new byte[10][10];
		// -1 marks offsets not reached yet.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				cellDistY[i][j] = -1;
				cellDistX[i][j] = -1;
			}
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				// Scanning in increasing order, the first step whose multiples reach an offset
				// claims it; e.g. (4, 2) is claimed by (2, 1) at its second multiple before (4, 2)
				// itself is scanned.
				if (i > 0 || j > 0 && cellDistX[i][j] == -1) {
					int y = j;
					for (int x = i; x < 10 && y < 10; x += i, y += j) {
						if (cellDistX[x][y] == -1) {
							cellDistX[x][y] = (byte) i;
							cellDistY[x][y] = (byte) j;
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one path entry: the code, then unless it is 0 the cell offset packed as dx in the
	 * low nibble and dy in the high nibble. Returns the next free position.
	 */
	public int emitPathCode(int dx, int dy, int code, int position) {
		pathCodes[position] = (byte) code;
		position++;
		if (code == 0) {
			return position;
		}
		pathCodes[position] = (byte) (dx + (dy << 4));
		return position + 1;
	}

	// builds, per step direction, the list of cells a line of sight crosses
	public void buildPathTable() {
		int pathPosition = 0;
		cellDirTable = new int[10][10];
		// Holds all path lists back to back; each ends with a 0 code.
		pathCodes = new byte[656];
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				cellDirTable[i][j] = -1;
			}
		}
		for (int i = 1; i < 9; i++) {
			for (int j = 1; j < 9; j++) {
				// The (1, 1) step and exact diagonals are handled directly by spreadVisibility, so
				// only other directions get a list.
				if ((i > 1 || j > 1) && i != j) {
					byte horizontalDistance = cellDistX[i][j];
					byte verticalDistance = cellDistY[i][j];
					// One list per reduced direction; offsets that are multiples of it point to
					// that list at the end of this loop.
					if (cellDirTable[horizontalDistance][verticalDistance] == -1) {
						cellDirTable[horizontalDistance][verticalDistance] = pathPosition;
						int pathEnd;
						// Walks along the longer axis tracking two 4.12 fixed-point heights; when
						// their integer parts differ by 2 the line moves to the next row, and the
						// cells on either side of that step are listed with codes 2 and 1.
						if (horizontalDistance > verticalDistance) {
							// For direction (2, 1): entry (1, 0) code 1, no loop steps since the
							// loop runs to 2 - 1, then (1, 1) code 2, (2, 1) code 3 and the
							// terminator; code 3 hides a cell fully, 1 and 2 each hide half.
							int pos = emitPathCode(1, 0, 1, pathPosition);
							int slope = (verticalDistance << 12) / horizontalDistance;
							int low = slope;
							int high = 4096 + (slope << 1);
							int row = 1;
							for (int k = 1; k < horizontalDistance - 1; k++) {
								if ((high >> 12) - (low >> 12) == 2) {
									pos = emitPathCode(k + 1, row, 1, emitPathCode(k, row, 2, pos));
									row++;
								}
								low += slope;
								high += slope;
							}
							pathEnd = emitPathCode(horizontalDistance - 1, verticalDistance, 2, pos);
						} else {
							int pos = emitPathCode(0, 1, 2, pathPosition);
							int slope = (horizontalDistance << 12) / verticalDistance;
							int low = slope;
							int high = 4096 + (slope << 1);
							int col = 1;
							for (int k = 1; k < verticalDistance - 1; k++) {
								if ((high >> 12) - (low >> 12) == 2) {
									pos = emitPathCode(col, k + 1, 2, emitPathCode(col, k, 1, pos));
									col++;
								}
								low += slope;
								high += slope;
							}
							pathEnd = emitPathCode(horizontalDistance, verticalDistance - 1, 1, pos);
						}
						// The cell exactly on the direction gets code 3 (fully hidden), followed
						// by the 0 terminator.
						pathPosition = emitPathCode(0, 0, 0,
								emitPathCode(horizontalDistance, verticalDistance, 3, pathEnd));
					}
					// Non-reduced offsets such as (4, 2) reuse the list of their reduced
					// direction.
					if (i != horizontalDistance && j != verticalDistance) {
						cellDirTable[i][j] = cellDirTable[horizontalDistance][verticalDistance];
					}
				}
			}
		}
	}

	/**
	 * ORs code into a cell's visibility unless it is already fully hidden; returns false outside
	 * the grid, which stops the caller's walk along a path.
	 */
	public boolean inBoundsAndSpread(int x, int y, int code, byte[][] buffer) {
		if (x >= 0 && x < MAP_SIZE && y >= 0 && y < MAP_SIZE) {
			if (buffer[x][y] < 3) {
				buffer[x][y] = visibilityCombine[buffer[x][y]][code];
			}
			return true;
		} else {
			return false;
		}
	}

	// marks the cells of one quadrant hidden by solid cells (3 = hidden, 1/2 = half hidden)
	public void spreadVisibility(int originX, int originY, int dirX, int dirY, byte[][] outMap) {
		// Limits are the last row and column in the quadrant's direction; loops stop before them
		// because nothing lies beyond.
		int limitX;
		if (dirX > 0) {
			limitX = MAP_LAST;
		} else {
			limitX = 0;
		}
		int limitY;
		if (dirY > 0) {
			limitY = MAP_LAST;
		} else {
			limitY = 0;
		}
		// Along the axes a hidden or solid cell hides the next one, and marking as the loop
		// advances carries that to the grid edge.
		for (int k = originX + dirX; k != limitX; k += dirX) {
			if (outMap[k][originY] == 3) {
				outMap[k + dirX][originY] = 3;
			}
		}
		for (int k = originY + dirY; k != limitY; k += dirY) {
			if (outMap[originX][k] == 3) {
				outMap[originX][k + dirY] = 3;
			}
		}
		// Along the exact diagonal a hidden cell hides the next diagonal cell fully and half-hides
		// its two side neighbours.
		int currentX = originX + dirX;
		int currentY = originY + dirY;
		while (currentX != limitX && currentY != limitY) {
			if (outMap[currentX][currentY] == 3) {
				outMap[currentX + dirX][currentY + dirY] = 3;
				outMap[currentX + dirX][currentY] = visibilityCombine[1][outMap[currentX + dirX][currentY]];
				outMap[currentX][currentY + dirY] = visibilityCombine[2][outMap[currentX][currentY + dirY]];
			}
			currentX += dirX;
			currentY += dirY;
		}
		boolean hasChanges = true;
		int startX = originX;
		int startY = originY;
		// Sweeps anti-diagonals outward from the origin (the start moves along x, then along y),
		// so cells nearer the origin are final before they act as occluders for cells further
		// away.
		while (hasChanges) {
			int scanX = startX;
			int scanY = startY;
			while (scanX != originX - dirX && scanY != limitY) {
				if (outMap[scanX][scanY] == 3) {
					int distX = Math.abs(scanX - originX);
					int distY = Math.abs(scanY - originY);
					// Axis and exact-diagonal offsets were covered above; any other occluder hides
					// the cells listed for its direction, walked until the terminator or the grid
					// edge.
					if (distX > 0 && distY > 0 && distX != distY) {
						int pathCodeIndex = cellDirTable[distX][distY];
						while (pathCodes[pathCodeIndex] != 0 && inBoundsAndSpread(
								scanX + dirX * (pathCodes[pathCodeIndex + 1] & 15),
								scanY + dirY * ((pathCodes[pathCodeIndex + 1] & 240) >> 4), pathCodes[pathCodeIndex],
								outMap)) {
							pathCodeIndex += 2;
						}
					}
				}
				// A cell is hidden when both of its neighbours nearer the origin are hidden.
				if (outMap[scanX + dirX][scanY] == 3 && outMap[scanX][scanY + dirY] == 3
						&& outMap[scanX + dirX][scanY + dirY] < 3) {
					outMap[scanX + dirX][scanY + dirY] = 3;
				}
				// It is also hidden when the diagonal occluder is hidden and both those neighbours
				// are at least half hidden.
				if (outMap[scanX][scanY] == 3 && outMap[scanX + dirX][scanY] > 0 && outMap[scanX][scanY + dirY] > 0) {
					outMap[scanX + dirX][scanY + dirY] = 3;
				}
				scanX -= dirX;
				scanY += dirY;
			}
			// The sweep ends after the anti-diagonal starting at the far corner.
			if (startX != limitX - dirX) {
				startX += dirX;
			} else if (startY != limitY - dirY) {
				startY += dirY;
			} else {
				hasChanges = false;
			}
		}
	}

	/**
	 * Records one wall object: cell, the side bit of that cell, the palette type and the index of
	 * the wall segment being added (wallCount has not been incremented yet).
	 */
	public void addWallObject(int gridX, int gridY, int direction, int type, int exitType) {
		wallObjects[wallObjectCount][0] = (byte) gridX;
		wallObjects[wallObjectCount][1] = (byte) gridY;
		wallObjects[wallObjectCount][2] = (byte) direction;
		wallObjects[wallObjectCount][3] = (byte) type;
		wallObjects[wallObjectCount][4] = (byte) wallCount;
		wallObjectCount++;
		// Entering through exit exitType places the player in the cell holding the matching exit.
		if (type == exitType) {
			spawnCell[0] = gridX;
			spawnCell[1] = gridY;
		}
	}

	/**
	 * Rasterises one projected wall segment into the column buffers: depth and texture column are
	 * interpolated in 8.8 fixed point from (x1, depth1) to (x2, depth2), and a column is taken
	 * only when nearer than what it holds. Nothing is written to frameBuffer here.
	 */
	public void rasterizeWall(int x1, int depth1, int x2, int depth2, int textureIndex, int frameTickParity) {
		int texture = animateTexture(textureIndex);
		if (depth1 > DEPTH_LIMIT && depth2 > DEPTH_LIMIT) {
			return;
		}
		// Entirely off one side of the 176-column view.
		if (x1 < 0 && x2 < 0 || x1 >= VIEW_WIDTH && x2 >= VIEW_WIDTH) {
			return;
		}
		// A zero-width segment is widened to one column so the divisions below never divide by
		// zero.
		if (x1 == x2) {
			x2++;
		}
		int depthDelta = (depth2 << 8) - (depth1 << 8);
		// 7936 is 31 << 8, so texture columns run 0..31 across the segment; e.g. x1 10, depth1
		// 100, x2 42, depth2 164 gives texDelta 248 and depthStep (64 << 8) / 32 = 512, i.e. 2
		// depth units per column.
		int texDelta = 7936 / (x2 - x1);
		int depthStep = depthDelta / (x2 - x1);
		int rangeEnd;
		int rangeStart;
		int startDepth;
		int texIndex;
		// Drawn from the left end either way; starting from x2 the texture begins at column 31 and
		// texDelta is negative, so it counts down.
		if (x1 > x2) {
			rangeEnd = x1;
			rangeStart = x2;
			startDepth = depth2;
			texIndex = 31;
		} else {
			rangeEnd = x2;
			rangeStart = x1;
			startDepth = depth1;
			texIndex = 0;
		}
		if (rangeEnd > VIEW_WIDTH) {
			rangeEnd = VIEW_WIDTH;
		}
		// Clipped on the left by advancing depth and texture by the -rangeStart hidden columns.
		if (rangeStart < 0) {
			startDepth -= depthStep * rangeStart >> 8;
			texIndex -= texDelta * rangeStart >> 8;
			rangeStart = 0;
		}
		// Each texture owns 32 consecutive entries of textureColumns.
		int texData = texIndex + (texture << 5);
		int depthAcc = 0;
		int texAcc = 0;
		for (int k = rangeStart; k < rangeEnd; k++) {
			int depth = startDepth + (depthAcc >> 8);
			if (depth < DEPTH_LIMIT && columnDepth[k] < depth) {
				columnDepth[k] = depth;
				columnTexture[k] = textureColumns[texData + (texAcc >> 8)];
			}
			depthAcc += depthStep;
			texAcc += texDelta;
		}
	}

	// draws a sprite scaled to its depth over the columns it is in front of
	public void drawBillboard(int x1, int depth, int x2, int spriteIndex, int frameTickParity) {
		if (depth >= DEPTH_LIMIT) {
			return;
		}
		if (x1 < 0 && x2 < 0 || x1 >= VIEW_WIDTH && x2 >= VIEW_WIDTH) {
			return;
		}
		// The whole sprite uses one depth, so one wallData row and one vertical span serve all its
		// columns.
		int bufferIndex = depth >> 1;
		int bufferOffset = bufferIndex << 8;
		byte screenStart = columnHeight[bufferIndex];
		int screenEnd = 176 - screenStart;
		int screenOffset = screenStart * VIEW_WIDTH;
		// Row 157 is the last one blitted.
		if (screenEnd > 158) {
			screenEnd = 158;
		}
		if (x1 == x2) {
			x2++;
		}
		// Same horizontal mapping as rasterizeWall: 32 sprite columns spread across x1..x2.
		int texDelta = 7936 / (x2 - x1);
		int rangeStart;
		int rangeEnd;
		int texBase;
		if (x1 > x2) {
			rangeEnd = x1;
			rangeStart = x2;
			texBase = 31;
		} else {
			rangeEnd = x2;
			rangeStart = x1;
			texBase = 0;
		}
		if (rangeEnd > VIEW_WIDTH) {
			rangeEnd = VIEW_WIDTH;
		}
		if (rangeStart < 0) {
			texBase -= texDelta * rangeStart >> 8;
			rangeStart = 0;
		}
		int indexBase = texBase + (spriteIndex << 5);
		int texAcc = 0;
		for (int j = rangeStart; j < rangeEnd; j++) {
			// Drawn only over columns whose wall is no nearer, and raises the column's depth so
			// later sprites behind it are hidden there.
			if (columnDepth[j] <= depth) {
				columnDepth[j] = depth;
				int texturePixels = textureColumns[indexBase + (texAcc >> 8)] << 5;
				int row = screenStart;
				int pixel = screenOffset + j;
				while (row < screenEnd) {
					// -1 is 0xFFFF, which only a white source pixel produces after the alpha OR in
					// loadTextureStrip, so white texels are transparent.
					if (textureData[texturePixels + wallData[bufferOffset + row]] != -1) {
						frameBuffer[pixel] = textureData[texturePixels + wallData[bufferOffset + row]];
					}
					row++;
					pixel += VIEW_WIDTH;
				}
			}
			texAcc += texDelta;
		}
	}

	// draws ceiling, wall texture and floor of every column
	public void drawColumns() {
		for (int x = 0; x < VIEW_WIDTH; x++) {
			// Columns with no wall are not touched and keep what the previous frame left there.
			if (columnDepth[x] != -1) {
				int colBase = columnDepth[x] >> 1;
				byte skyHeight = columnHeight[colBase];
				int bufferOffset = colBase << 8;
				int texturePixels = columnTexture[x] << 5;
				// Starts at row 18, the first blitted row; row 18 of column x is frameBuffer index
				// 3168 + x.
				int m = 18;
				int bufferIndex = x + 3168;
				while (m < skyHeight) {
					frameBuffer[bufferIndex] = ceilingColor;
					m++;
					bufferIndex += VIEW_WIDTH;
				}
				int floorEnd = 176 - skyHeight;
				if (floorEnd > 158) {
					floorEnd = 158;
				}
				// Each texture lookup fills two frame rows, halving the lookups per column.
				while (m < floorEnd) {
					frameBuffer[bufferIndex] = textureData[texturePixels + wallData[bufferOffset + m]];
					frameBuffer[bufferIndex + VIEW_WIDTH] = frameBuffer[bufferIndex];
					m += 2;
					bufferIndex += 352;
				}
				// Floor from below the wall down to row 157.
				while (m < 158) {
					frameBuffer[bufferIndex] = floorColor;
					m++;
					bufferIndex += VIEW_WIDTH;
				}
			}
		}
	}

	/**
	 * Copies frame rows 18..157 (offset 3168, scan length 176) to screen (0, 34) as 176x140 pixels
	 * in 4444 ARGB.
	 */
	public void flushFrame() {
		directGraphics.drawPixels(frameBuffer, false, 3168, VIEW_WIDTH, 0, PLAY_TOP, VIEW_WIDTH, PLAY_HEIGHT, 0, 444);
	}

	/**
	 * Fills outWalls with the wall indices that may be visible from cell (cx, cy) and returns how
	 * many; a solid cell sees nothing.
	 */
	public int collectVisibleWalls(int cx, int cy, byte[] outWalls, byte[] wallsX, byte[] wallsY) {
		int count = 0;
		if ((cellFlags[cx][cy] & 16) != 0) {
			return 0;
		}
		// Solid cells start as 3; spreadVisibility then raises the cells hidden behind them.
		byte[][] visMap = new byte[MAP_SIZE][MAP_SIZE];
		for (int i = 0; i < MAP_SIZE; i++) {
			for (int j = 0; j < MAP_SIZE; j++) {
				if ((cellFlags[j][i] & 16) == 0) {
					visMap[j][i] = 0;
				} else {
					visMap[j][i] = 3;
				}
			}
		}
		// Each quadrant needs room beyond the origin, so a cell on the last row or column skips
		// the quadrants that would start outside.
		if (cx < MAP_LAST && cy < MAP_LAST) {
			spreadVisibility(cx, cy, 1, 1, visMap);
		}
		if (cx > 0 && cy < MAP_LAST) {
			spreadVisibility(cx, cy, -1, 1, visMap);
		}
		if (cx > 0 && cy > 0) {
			spreadVisibility(cx, cy, -1, -1, visMap);
		}
		if (cx < MAP_LAST && cy > 0) {
			spreadVisibility(cx, cy, 1, -1, visMap);
		}
		for (int wi = 0; wi < wallCount; wi++) {
			byte sx = wallsX[wi];
			byte sy = wallsY[wi];
			byte visState = visMap[sx][sy];
			if (visState == 3)
				continue;
			// A wall faces one way only and is dropped when the viewer is behind it; e.g. a 0°
			// wall lies on the high-y side of its cell and is dropped when the viewer's row cy is
			// greater than that cell's row.
			int wallDir = wallAngle[wi] / 90;
			if ((wallDir == 0 && sy < cy) || (wallDir == 1 && sx > cx) || (wallDir == 2 && sy > cy)
					|| (wallDir == 3 && sx < cx)) {
				continue;
			}
			// A fully visible cell keeps all its facing walls.
			if (visState == 0) {
				outWalls[count] = (byte) wi;
				count++;
			} else {
				// Half-hidden cells keep a wall only when its side, combined with the cell's
				// quadrant relative to the viewer, falls on the half that state 1 or 2 leaves
				// visible.
				int quadrant;
				if (sx < cx) {
					if (sy < cy) {
						quadrant = 2;
					} else {
						quadrant = 1;
					}
				} else if (sy < cy) {
					quadrant = 3;
				} else {
					quadrant = 0;
				}
				int side = (wallDir + quadrant) & 3;
				if (visState == 2 && side < 2 || visState == 1 && side >= 2) {
					outWalls[count] = (byte) wi;
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * True when the first count bytes from arr1[offset] and those of arr2 hold the same values in
	 * any order; values are wall indices below 128, counted in a byte histogram.
	 */
	public boolean sameHistogram(byte[] arr1, int offset, byte[] arr2, int count) {
		byte[] hist = new byte[128];
		for (int i = 0; i < count; i++) {
			hist[arr1[i + offset]]++;
		}
		for (int i = 0; i < count; i++) {
			hist[arr2[i]]--;
		}
		for (int i = 0; i < hist.length; i++) {
			if (hist[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Outside the grid counts as solid, so walls are built along the map border.
	 */
	public boolean isWallCell(int x, int y) {
		if (x >= 0 && y >= 0 && x < MAP_SIZE && y < MAP_SIZE) {
			return (cellFlags[x][y] & 16) != 0;
		} else {
			return true;
		}
	}

	/**
	 * Maps a palette type to a texture index: up to 10 give 0, 11 gives 63, 12..15 give 2..5,
	 * 16..30 give even indices 6..34 (each animated texture takes two), 31..63 give 45, and 64 or
	 * more give type - 3; e.g. type 20 gives 14.
	 */
	public int wallTexture(int t) {
		if (t <= 10)
			return 0;
		if (t == 11)
			return 63;
		if (t <= 15)
			return t - 10;
		if (t <= 30)
			return (t - 16) * 2 + 6;
		if (t < 64)
			return 45;
		return t - 3;
	}

	/**
	 * Adds one wall segment from corner (x1, y1) to (x2, y2), sets the side bit on the open cell
	 * the wall faces, and records a wall object for types below 64.
	 */
	public void addWallSegment(int x1, int y1, int x2, int y2, byte type, byte[] wallsX, byte[] wallsY,
			int exitType, byte[] usedFlags) {
		// Types 55..63 become 92..84, which turns them into plain textures 89..81 instead of
		// objects.
		if (type < 64 && type > 54) {
			type = (byte) (84 + (63 - type));
		}
		wallStartIndex[wallCount] = findPointIndex(x1, y1);
		wallEndIndex[wallCount] = findPointIndex(x2, y2);
		wallAngle[wallCount] = quadrantAngle(x1, y1, x2, y2);
		// 0° is the high-y side of (x1, y1 - 1) with bit 1, 90° the low-x side of (x1, y1) with
		// bit 2, 180° the low-y side of (x1 - 1, y1) with bit 4, 270° the high-x side of (x1 - 1,
		// y1 - 1) with bit 8; updatePlayer pushes against the same bits.
		switch (wallAngle[wallCount]) {
			case 0:
				cellFlags[x1][y1 - 1] |= 1;
				wallsX[wallCount] = (byte) x1;
				wallsY[wallCount] = (byte) (y1 - 1);
				if (type < 64) {
					addWallObject(x1, y1 - 1, 1, type, exitType);
				}
				break;
			case 90:
				cellFlags[x1][y1] |= 2;
				wallsX[wallCount] = (byte) x1;
				wallsY[wallCount] = (byte) y1;
				if (type < 64) {
					addWallObject(x1, y1, 2, type, exitType);
				}
				break;
			case 180:
				cellFlags[x1 - 1][y1] |= 4;
				wallsX[wallCount] = (byte) (x1 - 1);
				wallsY[wallCount] = (byte) y1;
				if (type < 64) {
					addWallObject(x1 - 1, y1, 4, type, exitType);
				}
				break;
			case 270:
				cellFlags[x1 - 1][y1 - 1] |= 8;
				wallsX[wallCount] = (byte) (x1 - 1);
				wallsY[wallCount] = (byte) (y1 - 1);
				if (type < 64) {
					addWallObject(x1 - 1, y1 - 1, 8, type, exitType);
				}
				break;
			default:
				break;
		}
		// an already taken pickup shows as a plain wall
		if (type < 64 && usedFlags != null && usedFlags[wallObjectCount - 1] == 1) {
			// Type 63 maps to texture 45, the same texture markPickup applies when the pickup is
			// taken during play.
			type = 63;
		}
		wallType[wallCount] = (byte) wallTexture(type);
		// Plain type 64 walls running along x get the next texture, shading them apart from walls
		// along y.
		if (type == 64 && (wallAngle[wallCount] == 0 || wallAngle[wallCount] == 180)) {
			wallType[wallCount]++;
		}
		wallCount++;
	}

	/**
	 * Reads the byte as unsigned 0..255 and returns its top four bits, e.g. 0x53 gives 5.
	 */
	public int highNibble(byte b) {
		int unsigned = b;
		if (unsigned < 0) {
			unsigned += 256;
		}
		return unsigned >> 4;
	}

	public int lowNibble(byte b) {
		int unsigned = b;
		if (unsigned < 0) {
			unsigned += 256;
		}
		return unsigned & 15;
	}

	/**
	 * Builds the map whose type-0 chunk is at chunkOffset: solid cells, wall segments and wall
	 * objects, then for every cell the list of walls visible from it. Returns the chunk after the
	 * map's palette, where enemy chunks start.
	 */
	public int buildLevelMap(byte[] levelData, int chunkOffset, int mapIndex, int exitType) {
		int mapMatches = 0;
		// 4000 bytes for all per-cell wall lists; cells that see the same set share one list.
		segmentList = new byte[4000];
		byte[] usedFlags = pickupTaken[mapIndex];
		for (int i = 0; i < MAP_SIZE; i++) {
			for (int j = 0; j < MAP_SIZE; j++) {
				cellFlags[i][j] = 0;
			}
		}
		// Map payload: one byte per solid cell, x in the high nibble and y in the low nibble.
		byte solidCount = levelData[chunkOffset + 1];
		int solidBase = chunkOffset + 2;
		for (int i = 0; i < solidCount; i++) {
			cellFlags[highNibble(levelData[solidBase + i])][lowNibble(levelData[solidBase + i])] = 16;
		}
		// The palette chunk follows the map chunk: one type byte per wall edge, in the order the
		// two scans below emit them, so the scan order must not change.
		int wallChunk = findChunk(-1, chunkOffset, levelData);
		int paletteBase = wallChunk + 2;
		pointCount = 0;
		wallCount = 0;
		byte[] wallsX = new byte[MAX_WALLS];
		byte[] wallsY = new byte[MAX_WALLS];
		byte paletteCount = levelData[wallChunk + 1];
		int objectCount = 0;
		// Counts wall objects to size wallObjects and resolves every exit type below 15 to the map
		// whose palette also uses it.
		for (int scanIndex = 0; scanIndex < paletteCount; scanIndex++) {
			if (levelData[paletteBase + scanIndex] < 64) {
				objectCount++;
				if (levelData[paletteBase + scanIndex] < 15) {
					exitTargets[levelData[paletteBase + scanIndex]] = findExitMap(levelData,
							levelData[paletteBase + scanIndex], mapIndex);
				}
			}
		}
		wallObjects = new byte[objectCount][5];
		wallObjectCount = 0;
		int paletteIndex = 0;
		// Edges between horizontally adjacent cells, including the grid borders at col 0 and 10;
		// solid-to-open yields a 90° wall, open-to-solid a 270° wall.
		for (int row = 0; row < MAP_SIZE; row++) {
			for (int col = 0; col <= MAP_SIZE; col++) {
				if (isWallCell(col - 1, row) && !isWallCell(col, row)) {
					addWallSegment(col, row, col, row + 1, levelData[paletteBase + paletteIndex], wallsX, wallsY,
							exitType, usedFlags);
					paletteIndex++;
				} else if (!isWallCell(col - 1, row) && isWallCell(col, row)) {
					addWallSegment(col, row + 1, col, row, levelData[paletteBase + paletteIndex], wallsX, wallsY,
							exitType, usedFlags);
					paletteIndex++;
				}
			}
		}
		// Then edges between vertically adjacent cells; here row is the x cell and col the y cell.
		for (int row = 0; row < MAP_SIZE; row++) {
			for (int col = 0; col <= MAP_SIZE; col++) {
				if (isWallCell(row, col - 1) && !isWallCell(row, col)) {
					addWallSegment(row + 1, col, row, col, levelData[paletteBase + paletteIndex], wallsX, wallsY,
							exitType, usedFlags);
					paletteIndex++;
				} else if (!isWallCell(row, col - 1) && isWallCell(row, col)) {
					addWallSegment(row, col, row + 1, col, levelData[paletteBase + paletteIndex], wallsX, wallsY,
							exitType, usedFlags);
					paletteIndex++;
				}
			}
		}
		if (state == 12) {
			showMessage(null, 10);
		} else {
			showMessage(null, 82);
		}
		// First visit to this map: every object starts untaken.
		if (usedFlags == null) {
			byte[] flags = new byte[wallObjectCount];
			for (int i = 0; i < wallObjectCount; i++) {
				flags[i] = 0;
			}
			pickupTaken[mapIndex] = flags;
		}
		// Helper tables for collectVisibleWalls, rebuilt per load and released below.
		buildCellDistances();
		buildPathTable();
		cellDistY = null;
		cellDistX = null;
		segmentCursor = 0;
		byte[] visibleWalls = new byte[MAX_WALLS];
		int[] cellSums = new int[100];
		for (int row = 0; row < MAP_SIZE; row++) {
			if ((row & 1) == 1) {
				if (state == 12) {
					showMessage(null, 15 + (row << 3));
				} else {
					showMessage(null, 85 + row);
				}
			}
			for (int col = 0; col < MAP_SIZE; col++) {
				// collectVisibleWalls takes (x, y), so row is the x cell here, matching
				// cellFirstSeg[x][y].
				int n = collectVisibleWalls(row, col, visibleWalls, wallsX, wallsY);
				int sum = 0;
				for (int k = 0; k < n; k++) {
					// The sum of squared indices is a cheap fingerprint; only cells with equal
					// count and sum go on to the exact multiset check.
					sum += visibleWalls[k] * visibleWalls[k];
				}
				int cr = 0;
				int cc = 0;
				int cellIndex = row * MAP_SIZE + col;
				boolean shared = false;
				cellSums[cellIndex] = sum;
				// reuse the wall list of an earlier cell that sees the same walls
				if (n > 0) {
					int k = 0;
					// (cr, cc) walks the earlier cells in step with k = cr * 10 + cc.
					while (k < cellIndex) {
						if (n != cellSegCount[cr][cc] || sum != cellSums[k]
								|| !sameHistogram(segmentList, cellFirstSeg[cr][cc], visibleWalls, n)) {
							if (++cc >= MAP_SIZE) {
								cc = 0;
								cr++;
							}
							k++;
							continue;
						}
						cellFirstSeg[row][col] = cellFirstSeg[cr][cc];
						cellSegCount[row][col] = cellSegCount[cr][cc];
						shared = true;
						mapMatches++;
						break;
					}
					if (shared) {
						continue;
					}
				}
				// No match: append this cell's walls as a new list.
				cellFirstSeg[row][col] = segmentCursor;
				for (int si = 0; si < n; si++) {
					segmentList[segmentCursor] = visibleWalls[si];
					segmentCursor++;
				}
				cellSegCount[row][col] = segmentCursor - cellFirstSeg[row][col];
			}
		}
		pathCodes = null;
		cellDirTable = null;
		return findChunk(-1, wallChunk, levelData);
	}

	/**
	 * Cuts an image into count strips of equal height, top to bottom.
	 */
	public Image[] splitImageRows(Image src, int count) {
		Image[] arr = new Image[count];
		int w = src.getWidth();
		int h = src.getHeight() / count;
		for (int i = 0; i < count; i++) {
			arr[i] = Image.createImage(w, h);
			arr[i].getGraphics().drawImage(src, 0, -i * h, 20);
		}
		return arr;
	}

	/**
	 * Enters the main menu; Continue (item 0) is offered only when the saved level is past the
	 * first, and cursor 1 then moves to it.
	 */
	public void showMenu(int cursor) {
		if (currentLevel == 0) {
			menuOffset = 0;
		} else {
			menuOffset = 1;
		}
		if (cursor == 1 && menuOffset == 1) {
			cursor = 0;
		}
		menuCursor = cursor;
		// The full-screen title image in slot 2 is replaced by control.png, the sheet the HUD
		// draws from, once the title has been left.
		if (images[2].getHeight() == 208) {
			try {
				images[2] = Image.createImage("/control.png");
			} catch (Exception ex) {
			}
		}
		pendingScreen = 1;
		state = 1;
	}

	public void noop() {
	}

	/**
	 * Fresh health and weapons; later levels start with more: from level 1 weapon 1, from level 3
	 * weapon 2, from level 5 weapon 3.
	 */
	public void resetPlayerStats() {
		health = 100;
		selectedWeapon = 0;
		ammo[0] = 25;
		for (int i = 1; i < weaponCount; i++) {
			ammo[i] = -1;
		}
		if (currentLevel > 0) {
			ammo[1] = 12;
		}
		if (currentLevel > 2) {
			ammo[2] = 5;
		}
		if (currentLevel > 4) {
			ammo[3] = 50;
		}
	}

	public void showHudMessage(String message) {
		hudMessage = message;
		hudMessageTime = System.currentTimeMillis();
	}

	public void resumeGame() {
		redrawMode = 3;
		state = 0;
	}

	/**
	 * Places the player at the centre of a cell and clears per-visit state: shots, debris, input
	 * flags and point marks.
	 */
	public void spawnPlayer(int spawnCellX, int spawnCellY, boolean resetAngle) {
		// Stamp 1 with every mark at 0 means no point counts as selected.
		visitStamp = 1;
		for (int i = 0; i < pointCount; i++) {
			pointVisited[i] = 0;
		}
		explosionCount = 0;
		for (int k = 0; k < 16; k++) {
			shotPos[k][0] = -1;
		}
		// resumeGame sets state 0, which ends the loading state that led here.
		resumeGame();
		playerX = HALF_TILE + (spawnCellX << 7);
		playerY = HALF_TILE + (spawnCellY << 7);
		if (resetAngle) {
			// Facing comes from angleMap for the offset between the spawn cell and the map centre,
			// e.g. spawn cell (2, 7) reads entry [12][7].
			playerAngle = angleMap[14 - spawnCellX][14 - spawnCellY];
		}
		fireCooldown = 0;
		bobPhase = 0;
		turnDir = 0;
		moveForward = 0;
		moveBackward = 0;
		fireHeld = 0;
		strafeDir = 0;
		barTimer = 0;
		muzzleFlash = 0;
		System.gc();
	}

	/**
	 * Pickup 18 raises health to 200; 16 and 17 add 25 and 50 capped at 100, e.g. 90 + 25 gives
	 * 100. Returns false when nothing would change, so the pickup stays on the wall.
	 */
	public boolean addHealth(int pickupId) {
		if (health == 200) {
			return false;
		}
		if (pickupId == 18) {
			health = 200;
		} else {
			if (health >= 100) {
				return false;
			}
			health += (pickupId - 15) * 25;
			if (health > 100) {
				health = 100;
			}
		}
		redrawMode = 1;
		return true;
	}

	/**
	 * Key pickups 28..30 set keys 0..2.
	 */
	public void collectKey(int keyCode) {
		keyFlags[keyCode - 28] = 1;
		redrawMode = 1;
	}

	/**
	 * Maps ammo pickup slot (type - 24) to a weapon: slot 0 to weapon 1 when it has rounds, else
	 * 0; slot 1 to weapon 4 when it has rounds, else 2.
	 */
	public int weaponForSlot(int slotId) {
		switch (slotId) {
			case 0:
				return ammo[1] > 0 ? 1 : 0;
			case 1:
				return ammo[4] > 0 ? 4 : 2;
			case 2:
				return 3;
			case 3:
				return 5;
			default:
				return 0;
		}
	}

	// weapons 0/1 and 2/4 share their ammunition
	public void syncWeaponPair(int weaponId) {
		// Copies the count to the partner while keeping the partner's owned or not-owned sign,
		// e.g. ammo[0] 20 with ammo[1] at -1 leaves ammo[1] at -20.
		if (weaponId == 0) {
			if (ammo[1] > 0) {
				ammo[1] = ammo[0];
			} else {
				ammo[1] = -1 * Math.abs(ammo[0]);
			}
		}
		if (weaponId == 1) {
			if (ammo[0] > 0) {
				ammo[0] = ammo[1];
			} else {
				ammo[0] = -1 * Math.abs(ammo[1]);
			}
		}
		if (weaponId == 2) {
			if (ammo[4] > 0) {
				ammo[4] = ammo[2];
			} else {
				ammo[4] = -1 * Math.abs(ammo[2]);
			}
		}
		if (weaponId == 4) {
			if (ammo[2] > 0) {
				ammo[2] = ammo[4];
			} else {
				ammo[2] = -1 * Math.abs(ammo[4]);
			}
		}
	}

	/**
	 * Weapon pickups 19..23 give weapons 1..5; ammo pickups 24..27 add rounds to the weapon picked
	 * by weaponForSlot.
	 */
	public void useItem(int itemType) {
		if (itemType <= 23) {
			int weaponId = itemType - 18;
			// First lift the picked weapon to its partner's count when that is higher.
			if (weaponId == 0 && ammo[1] > ammo[0]) {
				ammo[0] = ammo[1];
			}
			if (weaponId == 1 && ammo[0] > ammo[1]) {
				ammo[1] = ammo[0];
			}
			if (weaponId == 2 && ammo[4] > ammo[2]) {
				ammo[2] = ammo[4];
			}
			if (weaponId == 4 && ammo[2] > ammo[4]) {
				ammo[4] = ammo[2];
			}
			if (ammo[weaponId] == -1) {
				ammo[weaponId] = weaponStats[weaponId][2];
			} else if (ammo[weaponId] < -1) {
				ammo[weaponId] = weaponStats[weaponId][2] - (ammo[weaponId] + 1);
			} else {
				// Already owned: add and cap at the weapon's maximum.
				ammo[weaponId] += weaponStats[weaponId][2];
				if (ammo[weaponId] > weaponStats[weaponId][1]) {
					ammo[weaponId] = weaponStats[weaponId][1];
				}
			}
			// A newly found higher weapon is selected at once.
			if (weaponId > selectedWeapon) {
				selectedWeapon = weaponId;
			}
			redrawMode = 1;
			syncWeaponPair(weaponId);
		} else {
			int weaponId = weaponForSlot(itemType - 24);
			if (ammo[weaponId] >= 0) {
				ammo[weaponId] += weaponStats[weaponId][2];
				if (ammo[weaponId] > weaponStats[weaponId][1]) {
					ammo[weaponId] = weaponStats[weaponId][1];
				}
			} else {
				// For a weapon not owned yet, rounds are stored as a more negative value, capped
				// at -(cap + 1).
				ammo[weaponId] -= weaponStats[weaponId][2];
				if (ammo[weaponId] < -weaponStats[weaponId][1] - 1) {
					ammo[weaponId] = -weaponStats[weaponId][1] - 1;
				}
			}
			syncWeaponPair(weaponId);
			redrawMode = 1;
		}
	}

	/**
	 * Handles exit types 0..15 touched by the player: 15 ends the level once every enemy of the
	 * current map is dead, 12..14 need the matching key, and the others move to the map found for
	 * that exit.
	 */
	public void useExit(int exitType) {
		if (exitType == 15) {
			for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
				if (enemyHealth[enemyIndex] > 0) {
					showHudMessage(labels[19]);
					return;
				}
			}
			// After the last level (index 5) the game wraps to level 0 and the final win screen is
			// shown.
			currentLevel++;
			if (currentLevel == 6) {
				currentLevel = 0;
				gameCompleted = 1;
			} else {
				gameCompleted = 0;
			}
			// Progress is saved before the result screen, with the next level and the current
			// stats.
			saveProgress();
			elapsedText = formatTime(System.currentTimeMillis() - levelStartMs);
			// Whole percentage, e.g. 7 of 9 enemies gives 77.
			percentDone = 100 * enemiesKilled / totalEnemies;
			scrollPos = 0;
			state = 3;
			return;
		}
		// Type 11 reports its message only once per level (secretShown is reset on a new load) and
		// then works as a normal exit.
		if (exitType == 11 && secretShown == 0) {
			secretShown = 1;
			showHudMessage(labels[20]);
		}
		if (exitType >= 12) {
			int keyIndex = exitType - 12;
			if (keyFlags[keyIndex] == 0) {
				showHudMessage(new StringBuffer().append(labels[21]).append(itemNames[12 + keyIndex]).toString());
				return;
			}
		}
		// tick sees state 12 and loads the target map at the exit of the same type.
		targetMap = exitTargets[exitType];
		targetExit = exitType;
		showMessage("", 0);
		state = 12;
	}

	/**
	 * Marks object pickupIndex taken for this map, switches its wall to texture 45 and shows the
	 * item name; itemNames is indexed by type - 16, e.g. key type 28 shows entry 12.
	 */
	public void markPickup(int pickupIndex, int pickupType) {
		pickupTaken[currentMap][pickupIndex] = 1;
		wallType[wallObjects[pickupIndex][4]] = 45;
		showHudMessage(itemNames[pickupType - 16]);
	}

	/**
	 * Runs the untaken object on the given cell side, if any; exits are never marked taken, so
	 * they work every time they are touched.
	 */
	public void triggerCellEvent(int cellX, int cellY, int directionBit) {
		for (int i = 0; i < wallObjectCount; i++) {
			if (wallObjects[i][0] == cellX && wallObjects[i][1] == cellY && wallObjects[i][2] == directionBit
					&& pickupTaken[currentMap][i] == 0) {
				byte objectType = wallObjects[i][3];
				if (objectType < 16) {
					useExit(objectType);
					return;
				}
				// Health that cannot be used is left on the wall.
				if (objectType < 19) {
					if (addHealth(objectType)) {
						markPickup(i, objectType);
					}
					return;
				}
				if (objectType < 28) {
					markPickup(i, objectType);
					useItem(objectType);
					return;
				}
				if (objectType < 31) {
					markPickup(i, objectType);
					collectKey(objectType);
					return;
				}
				// Types 31 and above do nothing.
				return;
			}
		}
	}

	public int freeShotSlot() {
		for (int i = 0; i < 16; i++) {
			if (shotPos[i][0] == -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Highest-numbered weapon with rounds left; the selection is unchanged when all are empty.
	 */
	public void selectBestWeapon() {
		for (int i = 5; i >= 0; i--) {
			if (ammo[i] > 0) {
				selectedWeapon = i;
				redrawMode = 1;
				return;
			}
		}
	}

	/**
	 * One frame of player logic: firing, advancing shots, turning, moving with acceleration, then
	 * collision against walls and wall objects.
	 */
	public void updatePlayer() {
		int prevX = playerX;
		int prevY = playerY;
		// Holding fire with an empty weapon switches weapon instead of firing.
		if (fireHeld == 1 && ammo[selectedWeapon] == 0) {
			selectBestWeapon();
		} else {
			int slot;
			// Firing needs the reload timer at 0, rounds, and a free shot slot; otherwise the
			// timer only counts down.
			if (fireHeld == 1 && reloadTimer == 0 && ammo[selectedWeapon] > 0 && (slot = freeShotSlot()) != -1) {
				if (ammo[selectedWeapon] > 0) {
					ammo[selectedWeapon]--;
				}
				syncWeaponPair(selectedWeapon);
				redrawMode = 1;
				muzzleFlash = 1;
				switch (selectedWeapon) {
					case 0:
					case 1:
						playSound(1);
						break;
					case 2:
						playSound(3);
						muzzleTimer = 8;
						break;
					case 3:
						playSound(5);
						muzzleTimer = 5;
						break;
					case 4:
					case 5:
						playSound(1);
						break;
					default:
						break;
				}
				int spread = weaponStats[selectedWeapon][8];
				// Spread covers -2 - spread .. -2 + spread degrees, e.g. spread 12 gives
				// playerAngle - 14 to playerAngle + 10.
				int shotAngle = Vector2.normalizeAngle(playerAngle - 2 + randomInt((spread << 1) + 1) - spread);
				// The shot starts 16 units to the side of the player.
				moveVector.set(0, -16);
				moveVector.rotate(playerAngle + 90);
				reloadTimer = weaponStats[selectedWeapon][3];
				shotPos[slot][0] = playerX + moveVector.x;
				shotPos[slot][1] = playerY + moveVector.y;
				shotSteps[slot] = weaponStats[selectedWeapon][5];
				// Per-step move is the rotated (0, -256) shifted right by 4 and velocity the
				// rotated (0, -steps * 256) shifted the same way, so one frame's travel matches
				// shotSteps sub-steps of the sweep below.
				moveVector.set(0, -256);
				moveVector.rotate(shotAngle);
				shotDelta[slot][0] = moveVector.x >> 4;
				shotDelta[slot][1] = moveVector.y >> 4;
				moveVector.set(0, -(weaponStats[selectedWeapon][5] << 8));
				moveVector.rotate(shotAngle);
				shotVel[slot][0] = moveVector.x >> 4;
				shotVel[slot][1] = moveVector.y >> 4;
				shotSprite[slot] = weaponStats[selectedWeapon][6];
				shotKind[slot] = 0;
				shotTimer[slot] = 100;
			} else if (reloadTimer > 0) {
				reloadTimer--;
			}
		}
		for (int i = 0; i < 16; i++) {
			if (shotPos[i][0] != -1) {
				// timer 100: shot in flight, otherwise impact countdown
				if (shotTimer[i] == 100) {
					// The frame's travel is swept in shotSteps sub-steps so a fast shot cannot
					// pass through a wall or an enemy between frames.
					int sweptX = shotPos[i][0];
					int sweptY = shotPos[i][1];
					int step = 0;
					while (step < shotSteps[i] && shotTimer[i] == 100) {
						int prevShotX = sweptX;
						int prevShotY = sweptY;
						sweptX += shotDelta[i][0];
						sweptY += shotDelta[i][1];
						// Wall hit: the impact sits at the last free point and is shown for two
						// more frames.
						if (isBlocked(sweptX, sweptY)) {
							shotKind[i] = 1;
							shotSprite[i] = weaponStats[selectedWeapon][7];
							shotPos[i][0] = prevShotX;
							shotPos[i][1] = prevShotY;
							shotTimer[i] = 2;
							break;
						}
						for (int e = 0; e < enemyCount; e++) {
							if (enemyHealth[e] > 0) {
								int edx = sweptX - enemyX[e];
								int edy = sweptY - enemyY[e];
								if (edx * edx + edy * edy < ENEMY_HIT_RADIUS_SQ) {
									damageEnemy(e);
									shotKind[i] = 1;
									if (selectedWeapon == 2) {
										shotSprite[i] = weaponStats[selectedWeapon][7];
									} else {
										shotSprite[i] = 56;
									}
									shotPos[i][0] = sweptX;
									shotPos[i][1] = sweptY;
									// Enemy hit: timer 0 frees the slot on the next frame.
									shotTimer[i] = 0;
									break;
								}
							}
						}
						step++;
					}
					// Only a shot that hit nothing takes the whole frame's velocity.
					if (shotTimer[i] == 100) {
						shotPos[i][0] += shotVel[i][0];
						shotPos[i][1] += shotVel[i][1];
					}
				} else if (shotTimer[i] > 0) {
					shotTimer[i]--;
				} else {
					shotPos[i][0] = -1;
				}
			}
		}
		if (turnDir != 0) {
			weaponFrame = (weaponFrame + 1) % 24;
		}
		// Turn speed is in eighths of a degree: it starts at 42 (5° per frame) and grows by 8 up
		// to 96 (12°).
		playerAngle += turnDir * (turnSpeed >> 3);
		playerAngle = Vector2.normalizeAngle(playerAngle);
		// Step vector along the facing, longer as moveSpeed builds up to maxMoveSpeed.
		moveVector.set(0, -192 - moveSpeed);
		moveVector.rotate(playerAngle);
		if (moveForward == 1) {
			weaponFrame = (weaponFrame + 1) % 24;
			moveVector.scale(3);
			playerX += moveVector.x;
			playerY += moveVector.y;
			if (moveSpeed < maxMoveSpeed) {
				moveSpeed += moveStep;
			}
		} else if (moveBackward == 1) {
			weaponFrame = (weaponFrame + 1) % 24;
			moveVector.scale(3);
			playerX -= moveVector.x;
			playerY -= moveVector.y;
			if (moveSpeed < maxMoveSpeed) {
				moveSpeed += moveStep;
			}
		}
		if (turnDir != 0 && turnSpeed < maxTurnSpeed) {
			turnSpeed += turnStep;
		}
		if (strafeDir != 0) {
			weaponFrame = (weaponFrame + 1) % 24;
			moveVector.rotate(90 * strafeDir);
			moveVector.scale(3);
			playerX += moveVector.x;
			playerY += moveVector.y;
		}
		// Clamped to the map's world range 0..1280.
		if (playerX >= 1280) {
			playerX = 1280;
		}
		if (playerY >= 1280) {
			playerY = 1280;
		}
		if (playerX < 0) {
			playerX = 0;
		}
		if (playerY < 0) {
			playerY = 0;
		}
		cellX = playerX >> 7;
		cellY = playerY >> 7;
		// Side bits of the current cell; each set side pushes the player back inside the margin
		// and triggers any object on that side, so doors and pickups work by touch.
		byte flags = cellFlags[cellX][cellY];
		int localX = playerX - (cellX << 7);
		int localY = playerY - (cellY << 7);
		if (flags > 0) {
			int collisionCount = 0;
			if ((flags & 2) != 0 && localX < WALL_MARGIN_LO) {
				playerX += WALL_MARGIN_LO - localX;
				triggerCellEvent(cellX, cellY, 2);
				collisionCount++;
			}
			if ((flags & 8) != 0 && localX > WALL_MARGIN_HI) {
				playerX += WALL_MARGIN_HI - localX;
				triggerCellEvent(cellX, cellY, 8);
				collisionCount++;
			}
			if ((flags & 4) != 0 && localY < WALL_MARGIN_LO) {
				playerY += WALL_MARGIN_LO - localY;
				triggerCellEvent(cellX, cellY, 4);
				collisionCount++;
			}
			if ((flags & 1) != 0 && localY > WALL_MARGIN_HI) {
				playerY += WALL_MARGIN_HI - localY;
				triggerCellEvent(cellX, cellY, 1);
				collisionCount++;
			}
			// Inside a solid cell the whole move is undone.
			if ((flags & 16) != 0) {
				playerY = prevY;
				playerX = prevX;
			}
			// After a side push, the corner check below is skipped for this frame.
			if (collisionCount > 0) {
				return;
			}
		}
		// keep away from the corners of diagonal solid cells
		if (localX < WALL_MARGIN_LO) {
			// Near a corner whose diagonal neighbour is solid, push out along the axis with the
			// smaller overlap, e.g. localX 50 and localY 40 push x by 2.
			if (localY < WALL_MARGIN_LO) {
				if ((cellFlags[cellX - 1][cellY - 1] & 16) != 0) {
					if (Math.abs(WALL_MARGIN_LO - localY) > Math.abs(WALL_MARGIN_LO - localX)) {
						playerX += WALL_MARGIN_LO - localX;
					} else {
						playerY += WALL_MARGIN_LO - localY;
					}
				}
			} else if (localY > WALL_MARGIN_HI && (cellFlags[cellX - 1][cellY + 1] & 16) != 0) {
				if (Math.abs(WALL_MARGIN_HI - localY) > Math.abs(WALL_MARGIN_LO - localX)) {
					playerX += WALL_MARGIN_LO - localX;
				} else {
					playerY += WALL_MARGIN_HI - localY;
				}
			}
		} else if (localX > WALL_MARGIN_HI) {
			if (localY < WALL_MARGIN_LO) {
				if ((cellFlags[cellX + 1][cellY - 1] & 16) != 0) {
					if (Math.abs(WALL_MARGIN_LO - localY) > Math.abs(WALL_MARGIN_HI - localX)) {
						playerX += WALL_MARGIN_HI - localX;
					} else {
						playerY += WALL_MARGIN_LO - localY;
					}
				}
			} else if (localY > WALL_MARGIN_HI && (cellFlags[cellX + 1][cellY + 1] & 16) != 0) {
				if (Math.abs(WALL_MARGIN_HI - localY) > Math.abs(WALL_MARGIN_HI - localX)) {
					playerX += WALL_MARGIN_HI - localX;
				} else {
					playerY += WALL_MARGIN_HI - localY;
				}
			}
		}
	}

	// animated textures flip between two frames
	public int animateTexture(int textureIndex) {
		// Textures 6..44 alternate with the next index every two frames: (frameTick & 3) >> 1
		// gives 0, 0, 1, 1.
		if (textureIndex <= 44 && textureIndex >= 6) {
			return textureIndex + animOffsets[(frameTick & 3) >> 1];
		}
		return textureIndex;
	}

	/**
	 * Applies the current weapon's damage, shows the health bar for three frames and, on death,
	 * throws six debris pieces and counts the kill.
	 */
	public void damageEnemy(int enemyIndex) {
		if (enemyHealth[enemyIndex] <= 0) {
			return;
		}
		enemyHealth[enemyIndex] -= weaponStats[selectedWeapon][0];
		// Stored so the damage survives leaving and re-entering the map.
		savedHealth[(currentMap << 2) + enemyIndex] = enemyHealth[enemyIndex];
		barTimer = 3;
		// Bar width out of 60, e.g. 70 of 140 health left gives 30.
		barWidth = 60 * enemyHealth[enemyIndex] / enemyStats[enemyType[enemyIndex]][2];
		if (enemyHealth[enemyIndex] <= 0) {
			playSound(4);
			enemyHealth[enemyIndex] = 0;
			enemiesKilled++;
			int deathX = enemyX[enemyIndex];
			int deathY = enemyY[enemyIndex];
			// Debris pieces start in different directions, each rotated 72° from the one before.
			aimVector.set(3, 30);
			for (int i = 0; i < 6; i++) {
				explosionPos[i][0] = deathX;
				explosionPos[i][1] = deathY;
				explosionVel[i][0] = aimVector.x;
				explosionVel[i][1] = aimVector.y;
				explosionLife[i] = 20;
				aimVector.rotate(72);
			}
			explosionCount = 6;
			explosionSprite = 53;
			savedHealth[(currentMap << 2) + enemyIndex] = 0;
		}
	}

	public void setGameOver() {
		state = 4;
	}

	public void hitPlayer(int enemyIndex) {
		// cheatFlag, set from the menu, makes the player take no damage.
		if (cheatFlag == 1) {
			return;
		}
		playSound(0);
		health -= enemyStats[enemyType[enemyIndex]][4];
		redrawMode = 2;
		if (health <= 0) {
			health = 0;
			setGameOver();
		}
	}

	/**
	 * Renders one game frame: picks visible walls, projects points and sprites, fills the column
	 * buffers, draws ceiling, walls, floor and sprites into frameBuffer, blits it, then draws
	 * weapon, crosshair and HUD with Graphics.
	 */
	public void renderWorld() {
		int visibleWalls = 0;
		// Only walls in this cell's precomputed list are considered.
		int firstSeg = cellFirstSeg[cellX][cellY];
		int segCount = cellSegCount[cellX][cellY];
		for (int i = firstSeg; i < firstSeg + segCount; i++) {
			byte segIdx = segmentList[i];
			// A wall passes when its direction differs from the view by more than 65°, or by more
			// than 45° with its midpoint over a cell away on both axes.
			if (angleDiff(playerAngle, wallAngle[segIdx]) > 65 || angleDiff(playerAngle, wallAngle[segIdx]) > 45
					&& Math.abs(playerX - (pointX[wallStartIndex[segIdx]] + pointX[wallEndIndex[segIdx]] >> 1))
							> TILE_SIZE
					&& Math.abs(playerY - (pointY[wallStartIndex[segIdx]] + pointY[wallEndIndex[segIdx]] >> 1))
							> TILE_SIZE) {
				// Angles from the player's cell to the wall's end corners; a corner of the
				// player's own cell gives -1 and always passes.
				short segA = angleMap[9 + (pointX[wallStartIndex[segIdx]] >> 7) - cellX][9
						+ (pointY[wallStartIndex[segIdx]] >> 7) - cellY];
				short segB = angleMap[9 + (pointX[wallEndIndex[segIdx]] >> 7) - cellX][9
						+ (pointY[wallEndIndex[segIdx]] >> 7) - cellY];
				// virtualHalf is 140, so an end within 140° of the facing keeps the wall.
				if (segA == -1 || segB == -1 || angleDiff(playerAngle, segA) <= virtualHalf
						|| angleDiff(playerAngle, segB) <= virtualHalf) {
					visibleSegs[visibleWalls] = segmentList[i];
					visibleWalls++;
				}
			}
		}
		int totalWalls = visibleWalls;
		// Marks both ends of each kept wall with this frame's stamp, so shared corners are
		// collected once below.
		for (int i = 0; i < totalWalls; i++) {
			pointVisited[wallStartIndex[visibleSegs[i]]] = pointVisited[wallEndIndex[visibleSegs[i]]] = visitStamp;
		}
		int visibleCount = 0;
		for (int i = 0; i < pointCount; i++) {
			if (pointVisited[i] == visitStamp) {
				projX[visibleCount] = pointX[i];
				projY[visibleCount] = pointY[i];
				projIndex[visibleCount] = i;
				visibleCount++;
			}
		}
		drawCount = 0;
		for (int e = 0; e < enemyCount; e++) {
			if (enemyHealth[e] > 0) {
				projX[visibleCount + drawCount] = enemyX[e];
				projY[visibleCount + drawCount] = enemyY[e];
				drawSprite[drawCount] = enemySprite[e];
				// Enemies alternate between two sprite frames every four ticks.
				if ((frameTick & 7) < 4) {
					drawSprite[drawCount]++;
				}
				drawSpriteKind[drawCount] = 1;
				drawCount++;
				if (enemyHealth[e] > 0 && projectilePos[e][0] != -1) {
					projX[visibleCount + drawCount] = projectilePos[e][0];
					projY[visibleCount + drawCount] = projectilePos[e][1];
					drawSprite[drawCount] = projectileSprite[e];
					drawSpriteKind[drawCount] = 0;
					drawCount++;
				}
			}
		}
		if (explosionCount > 0) {
			for (int i = 0; i < 6; i++) {
				if (explosionPos[i][0] != -1) {
					projX[visibleCount + drawCount] = explosionPos[i][0];
					projY[visibleCount + drawCount] = explosionPos[i][1];
					drawSprite[drawCount] = explosionSprite;
					drawSpriteKind[drawCount] = 0;
					drawCount++;
				}
			}
		}
		for (int i = 0; i < 16; i++) {
			if (shotPos[i][0] != -1) {
				projX[visibleCount + drawCount] = shotPos[i][0];
				projY[visibleCount + drawCount] = shotPos[i][1];
				drawSprite[drawCount] = shotSprite[i];
				drawSpriteKind[drawCount] = shotKind[i];
				drawCount++;
			}
		}
		// Advancing the stamp invalidates all marks without clearing the array.
		visitStamp++;
		// Points and sprites are projected in one call; afterwards x is a screen column and y a
		// depth.
		projectPoints(projX, projY, visibleCount + drawCount, playerX, playerY, playerAngle);
		for (int i = 0; i < visibleCount; i++) {
			projectedX[projIndex[i]] = projX[i];
			projectedY[projIndex[i]] = projY[i];
		}
		int frameTickParity = frameTick & 1;
		// Clears the depth buffer; walls then claim columns by comparing depths, so their order
		// does not matter.
		for (int i = 0; i < VIEW_WIDTH; i++) {
			columnDepth[i] = -1;
		}
		for (int i = 0; i < totalWalls; i++) {
			rasterizeWall(projectedX[wallStartIndex[visibleSegs[i]]], projectedY[wallStartIndex[visibleSegs[i]]],
					projectedX[wallEndIndex[visibleSegs[i]]], projectedY[wallEndIndex[visibleSegs[i]]],
					wallType[visibleSegs[i]], frameTickParity);
		}
		// Walls must be resolved for every column before painting, and sprites are painted after
		// so they overwrite wall pixels and see the final column depths.
		drawColumns();
		for (int i = visibleCount; i < visibleCount + drawCount; i++) {
			// Kind 0 (flying shots, projectiles, debris) is half the width of kind 1 (enemies and
			// impacts) at the same depth.
			if (drawSpriteKind[i - visibleCount] == 0) {
				drawBillboard(projX[i] - (projY[i] >> 3), projY[i], projX[i] + (projY[i] >> 3),
						drawSprite[i - visibleCount], frameTickParity);
			} else {
				drawBillboard(projX[i] - (projY[i] >> 2), projY[i], projX[i] + (projY[i] >> 2),
						drawSprite[i - visibleCount], frameTickParity);
			}
		}
		flushFrame();
		// Muzzle flash for one frame after firing, clipped out of the shared sprite sheet.
		if (muzzleFlash == 1) {
			graphics.setClip(
					176 + swayX[weaponFrame] - weaponStats[selectedWeapon][11] - weaponStats[selectedWeapon][13],
					178 - swayY[weaponFrame] - weaponStats[selectedWeapon][12] - weaponStats[selectedWeapon][14],
					weaponStats[selectedWeapon][13], weaponStats[selectedWeapon][14]);
			graphics.drawImage(spriteSheet,
					176 + swayX[weaponFrame] - weaponStats[selectedWeapon][11] + weaponStats[selectedWeapon][15],
					178 - swayY[weaponFrame] - weaponStats[selectedWeapon][12] + weaponStats[selectedWeapon][16], 40);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			muzzleFlash = 0;
		}
		// Weapon 2 starts at 8 and shows frames 8 and 7, then jumps to 0; weapon 3 starts at 5 and
		// counts 5..1 in the branch below.
		if (muzzleTimer > 5) {
			graphics.setClip(176 + swayX[weaponFrame] - weaponStats[selectedWeapon][11]
					- shotWidth[muzzleTimer], 178 - swayY[weaponFrame] - weaponStats[selectedWeapon][12]
							- shotHeight[muzzleTimer], shotWidth[muzzleTimer], shotHeight[muzzleTimer]);
			graphics.drawImage(spriteSheet, 176 + swayX[weaponFrame] - weaponStats[selectedWeapon][11]
					+ shotOffsetX[muzzleTimer], 178 - swayY[weaponFrame] - weaponStats[selectedWeapon][12]
							+ shotOffsetY[muzzleTimer], 40);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			muzzleTimer--;
			if (muzzleTimer == 6) {
				muzzleTimer = 0;
			}
		} else if (muzzleTimer > 0) {
			graphics.setClip(176 + swayX[weaponFrame] - weaponStats[selectedWeapon][11]
					- shotWidth[muzzleTimer], 178 - swayY[weaponFrame] - weaponStats[selectedWeapon][12]
							- shotHeight[muzzleTimer], shotWidth[muzzleTimer], shotHeight[muzzleTimer]);
			graphics.drawImage(spriteSheet, 176 + swayX[weaponFrame] - weaponStats[selectedWeapon][11]
					+ shotOffsetX[muzzleTimer], 178 - swayY[weaponFrame] - weaponStats[selectedWeapon][12]
							+ shotOffsetY[muzzleTimer], 40);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			muzzleTimer--;
		}
		graphics.setClip(screenWidth - weaponStats[selectedWeapon][10] + swayX[weaponFrame],
				113 - swayY[weaponFrame], 100, 61 + swayY[weaponFrame]);
		// Anchor 40 is BOTTOM|RIGHT, so the weapon image's bottom-right corner sits at the
		// bob-shifted point.
		graphics.drawImage(images[0], 176 + weaponStats[selectedWeapon][9] + swayX[weaponFrame],
				178 - swayY[weaponFrame], 40);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Anchor 17 is TOP|HCENTER, centring the crosshair on column 88.
		graphics.drawImage(images[1], 88, 101, 17);
		// A resume or load leaves 3, which becomes 1 so the HUD bands are drawn this frame.
		if (redrawMode == 3) {
			redrawMode = 1;
		}
		// The HUD bands lie outside the blitted play area, so they are drawn only when redrawMode
		// asks; a hit first tints the view and then asks for a HUD redraw on the next frame.
		if (redrawMode == 2) {
			// red flash when hit
			directGraphics.setARGBColor(0x80FF4040);
			graphics.fillRect(0, PLAY_TOP, VIEW_WIDTH, PLAY_HEIGHT);
			graphics.setColor(0);
			redrawMode = 1;
		} else if (redrawMode == 1) {
			redrawMode = 0;
			graphics.setClip(0, 174, screenWidth, 34);
			graphics.drawImage(images[2], 0, 121, 20);
			graphics.setClip(0, 0, screenWidth, 34);
			graphics.drawImage(images[2], 0, 0, 20);
			graphics.setClip(15, screenHeight - 23, 14, 12);
			// The health icon variant changes at 20 or below.
			if (health > 20) {
				graphics.drawImage(images[2], 15, screenHeight - 11, 36);
			} else {
				graphics.drawImage(images[2], -56, screenHeight - 11, 36);
			}
			int hp = health;
			// Three digits right to left, each a 10-pixel window into the digit strip shifted by
			// 10 per digit value; e.g. health 75 draws 5, 7, then 0.
			for (int i = 2; i > -1; i--) {
				graphics.setClip(35 + i * 10, screenHeight - 21, 10, 10);
				graphics.drawImage(images[3], i * 10 + 35 - 10 * (hp % 10), screenHeight - 21, 20);
				hp /= 10;
			}
			graphics.setClip(115, screenHeight - 23, 14, 12);
			// Ammo icon row comes from weaponSlot; the variant changes at 10 rounds or fewer.
			if (ammo[selectedWeapon] > 10) {
				graphics.drawImage(images[2], 101 - 14 * weaponSlot[selectedWeapon], screenHeight - 11, 36);
			} else {
				graphics.drawImage(images[2], 31 - 14 * weaponSlot[selectedWeapon], screenHeight - 11, 36);
			}
			int am = ammo[selectedWeapon];
			for (int i = 2; i > -1; i--) {
				graphics.setClip(130 + i * 10, screenHeight - 21, 10, 10);
				graphics.drawImage(images[3], i * 10 + 130 - 10 * (am % 10), screenHeight - 21, 20);
				am /= 10;
			}
			// One icon per weapon with rounds, in the top band.
			for (int i = 0; i < weaponCount; i++) {
				if (ammo[i] > 0) {
					graphics.setClip(8 + 27 * i, 7, 25, 19);
					graphics.drawImage(images[2], 0, -27, 20);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			for (int ki = 0; ki < 3; ki++) {
				if (keyFlags[ki] == 1) {
					graphics.setClip(74 + 10 * ki, 186, 8, 12);
					graphics.drawImage(images[2], -78 + 10 * ki - 8 * ki, 98, 20);
				}
			}
			graphics.setClip(0, PLAY_TOP, VIEW_WIDTH, PLAY_HEIGHT);
		}
		// Enemy health bar, 60 pixels at full health.
		if (barTimer > 0) {
			barTimer--;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(halfWidth - 16, 39, 62, 16);
			graphics.setColor(0xFF5050);
			graphics.fillRect(halfWidth - 15, 40, barWidth, 14);
			graphics.setColor(0);
			graphics.drawRect(halfWidth - 15, 40, 60, 14);
		}
		if (hudMessage != null) {
			graphics.setColor(0);
			graphics.fillRect(5, 40, screenWidth - 10, 17);
			graphics.setColor(0x60C0FF);
			graphics.drawRect(5, 40, screenWidth - 10, 17);
			graphics.setFont(mainFont);
			graphics.drawString(hudMessage, halfWidth, 45, 17);
			// Messages stay for 600 ms after showHudMessage.
			if (System.currentTimeMillis() > hudMessageTime + 600L) {
				hudMessage = null;
			}
		}
	}

	/**
	 * Main menu, or with briefingShown 1 the briefing for currentLevel scrolling upward.
	 */
	public void renderMenuLevels() {
		scrollPos = (scrollPos + 1) % 290;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(images[4], 0, 32, 20);
		if (briefingShown == 1) {
			graphics.setFont(menuFont);
			graphics.setColor(0, 251, 0);
			graphics.drawString(new StringBuffer().append(labels[7]).append(": ").append(currentLevel + 1).toString(), 5,
					8, 20);
			graphics.setFont(textFont);
			graphics.setClip(0, 32, screenWidth, 140);
			for (int line = 0; line < levelTexts[currentLevel].length; line++) {
				graphics.setColor(0, 0, 0);
				// Each line is drawn in black offset by one pixel, then in green, for a shadow.
				graphics.drawString(levelTexts[currentLevel][line], 6, 172 - scrollPos + line * 15, 20);
				graphics.drawString(levelTexts[currentLevel][line], 5, 173 - scrollPos + line * 15, 20);
				graphics.setColor(0, 251, 0);
				graphics.drawString(levelTexts[currentLevel][line], 5, 172 - scrollPos + line * 15, 20);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString(labels[6], 5, screenHeight - 15, 20);
		} else {
			// Banner drawn at -scrollPos and again 290 pixels later, so the wrap at 290 shows no
			// gap.
			graphics.drawImage(images[5], -scrollPos, 8, 20);
			graphics.drawImage(images[5], -scrollPos + 290, 8, 20);
			graphics.setFont(menuFont);
			// Items are outlined by drawing them in black one pixel left and right, then up and
			// down; the selected item blinks white for 6 of every 12 frames.
			for (int offX = -1; offX < 2; offX += 2) {
				for (int y = 1 - menuOffset; y < 3; y++) {
					if (y == menuCursor && frameTick % 12 > 5) {
						graphics.setColor(255, 255, 255);
					} else {
						graphics.setColor(0, 0, 0);
					}
					graphics.drawString(labels[y], 20 + offX, 70 + 20 * y, 20);
				}
			}
			for (int offY = -1; offY < 2; offY += 2) {
				for (int y = 1 - menuOffset; y < 3; y++) {
					if (y == menuCursor && frameTick % 12 > 5) {
						graphics.setColor(255, 255, 255);
					} else {
						graphics.setColor(0, 0, 0);
					}
					graphics.drawString(labels[y], 20, 70 + offY + 20 * y, 20);
				}
			}
			// y ends at 3, the sound on/off entry drawn after the loop.
			int y = 1 - menuOffset;
			while (y < 3) {
				if (y == menuCursor && frameTick % 12 > 5) {
					graphics.setColor(255, 255, 255);
				} else {
					graphics.setColor(0, 251, 0);
				}
				graphics.drawString(labels[y], 20, 70 + 20 * y, 20);
				y++;
			}
			if (y == menuCursor && frameTick % 12 > 5) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}
			for (int off = -1; off < 2; off += 2) {
				graphics.drawString(new StringBuffer().append(labels[22]).append(" ").append(labels[24 - soundOn])
						.toString(), 20 + off, 70 + 20 * y, 20);
				graphics.drawString(new StringBuffer().append(labels[22]).append(" ").append(labels[24 - soundOn])
						.toString(), 20, 70 + off + 20 * y, 20);
			}
			if (y == menuCursor && frameTick % 12 > 5) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 251, 0);
			}
			graphics.drawString(new StringBuffer().append(labels[22]).append(" ").append(labels[24 - soundOn]).toString(),
					20, 70 + 20 * y, 20);
			graphics.setColor(0, 251, 0);
			graphics.drawString(labels[3], 5, screenHeight - 15, 20);
			graphics.drawString(labels[4], screenWidth - 5, screenHeight - 15, 24);
		}
	}

	// draws a small triangle pointing up (direction 1) or down
	public void drawArrow(int cx, int baseY, int rowCount, int direction, int color) {
		graphics.setColor(color);
		// Row i spans cx - i .. cx + i, so the tip is at baseY for direction 1 and at the bottom
		// row otherwise.
		if (direction == 1) {
			for (int i = 0; i < rowCount; i++) {
				graphics.drawLine(cx + i, baseY + i, cx - i, baseY + i);
			}
			return;
		}
		for (int i = 0; i < rowCount; i++) {
			graphics.drawLine(cx + i, baseY + rowCount - i - 1, cx - i, baseY + rowCount - i - 1);
		}
	}

	/**
	 * Info screen showing eight lines of creditLines from creditsTop, with arrows lit only where
	 * scrolling is possible.
	 */
	public void renderCredits() {
		scrollPos = (scrollPos + 1) % 290;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(images[4], 0, 32, 20);
		graphics.drawImage(images[5], -scrollPos, 8, 20);
		graphics.drawImage(images[5], -scrollPos + 290, 8, 20);
		graphics.setFont(textFont);
		for (int line = 0; line < 8; line++) {
			graphics.setColor(0, 0, 0);
			graphics.drawString(creditLines[creditsTop + line], 6, 52 + line * 14, 20);
			graphics.drawString(creditLines[creditsTop + line], 5, 53 + line * 14, 20);
			graphics.setColor(0, 251, 0);
			graphics.drawString(creditLines[creditsTop + line], 5, 52 + line * 14, 20);
		}
		drawArrow(halfWidth, screenHeight - 20, 7, 1, 0x404040);
		drawArrow(halfWidth, screenHeight - 10, 7, 0, 0x404040);
		// Lit arrows blink, shown for 40 of every 64 frames.
		if ((frameTick & 63) < 40) {
			if (creditsTop + 8 < creditLines.length) {
				drawArrow(halfWidth, screenHeight - 10, 7, 0, 0xFF00);
			}
			if (creditsTop > 0) {
				drawArrow(halfWidth, screenHeight - 20, 7, 1, 0xFF00);
			}
		}
		graphics.setFont(menuFont);
		graphics.setColor(0, 251, 0);
		graphics.drawString(labels[5], screenWidth - 5, screenHeight - 15, 24);
	}

	/**
	 * Final win screen after the last level (gameCompleted 1), otherwise the mission result with
	 * elapsed time and percentage of enemies killed.
	 */
	public void renderResult() {
		if (gameCompleted == 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(images[8], 0, 0, 20);
			graphics.setColor(0, 0, 0);
			for (int off = 1; off < 3; off++) {
				graphics.setFont(textFont);
				graphics.drawString(labels[17], 2 + off % 2, 5 + off / 2, 20);
				graphics.drawString(labels[18], 2 + off % 2, 20 + off / 2, 20);
				graphics.setFont(menuFont);
				graphics.drawString(labels[5], screenWidth - 5 + off % 2, screenHeight - 15 + off / 2, 24);
			}
			graphics.setFont(textFont);
			graphics.setColor(0, 251, 0);
			graphics.drawString(labels[17], 2, 5, 20);
			graphics.drawString(labels[18], 2, 20, 20);
			graphics.setFont(menuFont);
			graphics.drawString(labels[5], screenWidth - 5, screenHeight - 15, 24);
			return;
		}
		scrollPos = (scrollPos + 1) % 290;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(images[4], 0, 32, 20);
		graphics.drawImage(images[5], -scrollPos, 8, 20);
		graphics.drawImage(images[5], -scrollPos + 290, 8, 20);
		graphics.setFont(textFont);
		graphics.setColor(0, 0, 0);
		for (int off = 1; off < 3; off++) {
			graphics.drawString(labels[13], screenWidth / 2 + off % 2, 50 + off / 2, 17);
			graphics.drawString(new StringBuffer().append(labels[14]).append(elapsedText).toString(), 20 + off % 2,
					90 + off / 2, 20);
			graphics.drawString(new StringBuffer().append(labels[15]).append(percentDone).append(labels[16])
					.toString(), 20 + off % 2, 130 + off / 2, 20);
		}
		graphics.setColor(0, 251, 0);
		graphics.drawString(labels[13], screenWidth / 2, 50, 17);
		graphics.drawString(new StringBuffer().append(labels[14]).append(elapsedText).toString(), 20, 90, 20);
		graphics.drawString(new StringBuffer().append(labels[15]).append(percentDone).append(labels[16]).toString(),
				20, 130, 20);
		graphics.setFont(menuFont);
		graphics.drawString(labels[12], screenWidth - 5, screenHeight - 15, 24);
	}

	/**
	 * Game over screen: menu on the left soft key, restart on the right.
	 */
	public void renderGameOver() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(images[6], 0, 0, 20);
		graphics.setFont(menuFont);
		graphics.setColor(0, 0, 0);
		graphics.drawString(labels[5], 6, screenHeight - 15, 20);
		graphics.drawString(labels[9], screenWidth - 5 + 1, screenHeight - 15, 24);
		graphics.drawString(labels[5], 5, screenHeight - 15 + 1, 20);
		graphics.drawString(labels[9], screenWidth - 5, screenHeight - 15 + 1, 24);
		graphics.setColor(0, 251, 0);
		graphics.drawString(labels[5], 5, screenHeight - 15, 20);
		graphics.drawString(labels[9], screenWidth - 5, screenHeight - 15, 24);
	}

	/**
	 * Pause menu: item 0 resumes, item 1 toggles sound.
	 */
	public void renderPause() {
		scrollPos = (scrollPos + 1) % 290;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(images[4], 0, 32, 20);
		graphics.drawImage(images[5], -scrollPos, 8, 20);
		graphics.drawImage(images[5], -scrollPos + 290, 8, 20);
		graphics.setFont(menuFont);
		for (int yOff = -1; yOff < 1; yOff++) {
			graphics.setColor(0, 0, 0);
			graphics.drawString(labels[8], halfWidth, 62 + yOff, 17);
			if (0 == menuCursor && frameTick % 12 > 5) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}
			graphics.drawString(labels[0], 20, 80 + yOff + 20, 20);
			if (1 == menuCursor && frameTick % 12 > 5) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}
			graphics.drawString(new StringBuffer().append(labels[22]).append(" ").append(labels[24 - soundOn]).toString(),
					20, 80 + yOff + 40, 20);
		}
		for (int xOff = -1; xOff < 1; xOff++) {
			graphics.setColor(0, 0, 0);
			graphics.drawString(labels[8], halfWidth + xOff, 62, 17);
			if (0 == menuCursor && frameTick % 12 > 5) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}
			graphics.drawString(labels[0], 20 + xOff, 100, 20);
			if (1 == menuCursor && frameTick % 12 > 5) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}
			graphics.drawString(new StringBuffer().append(labels[22]).append(" ").append(labels[24 - soundOn]).toString(),
					20 + xOff, 120, 20);
		}
		graphics.setColor(0, 251, 0);
		graphics.drawString(labels[8], halfWidth, 62, 17);
		if (0 == menuCursor && frameTick % 12 > 5) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(0, 251, 0);
		}
		graphics.drawString(labels[0], 20, 100, 20);
		if (1 == menuCursor && frameTick % 12 > 5) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(0, 251, 0);
		}
		graphics.drawString(new StringBuffer().append(labels[22]).append(" ").append(labels[24 - soundOn]).toString(), 20,
				120, 20);
		graphics.setColor(0, 251, 0);
		graphics.drawString(labels[3], 5, screenHeight - 15, 20);
		graphics.drawString(labels[5], screenWidth - 5, screenHeight - 15, 24);
	}

	/**
	 * Automap at 13 pixels per cell from (23, 38): solid cells outlined, open cells filled, exits
	 * other than type 11 drawn as lines on their side, and the player as a dot with a pulsing view
	 * cone.
	 */
	public void renderMap() {
		graphics.setClip(0, PLAY_TOP, VIEW_WIDTH, PLAY_HEIGHT);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, PLAY_TOP, screenWidth, PLAY_HEIGHT);
		graphics.setClip(21, 36, 134, 134);
		graphics.setColor(0, 64, 0);
		graphics.fillRect(0, PLAY_TOP, screenWidth, PLAY_HEIGHT);
		for (int x = 0; x < MAP_SIZE; x++) {
			for (int y = 0; y < MAP_SIZE; y++) {
				if ((cellFlags[x][y] & 16) != 0) {
					graphics.setColor(57344);
					graphics.drawRect((x * 13) + 23, (y * 13) + 38, 12, 12);
				} else {
					graphics.setColor(36864);
					graphics.fillRect((x * 13) + 23, (y * 13) + 38, 13, 13);
				}
			}
		}
		graphics.setColor(65280);
		for (int i = 0; i < wallObjectCount; i++) {
			if (wallObjects[i][3] < 16 && wallObjects[i][3] != 11) {
				int w = 2;
				int h = 2;
				int dx = -2;
				int dy = -2;
				// Side bit to edge: 1 bottom, 2 left, 4 top, 8 right of the 13-pixel cell.
				switch (wallObjects[i][2]) {
					case 1:
						w = 13;
						dx = 0;
						dy = 13;
						break;
					case 2:
						h = 13;
						dy = 0;
						break;
					case 4:
						w = 13;
						dx = 0;
						break;
					case 8:
						h = 13;
						dy = 0;
						dx = 13;
						break;
					default:
						break;
				}
				graphics.fillRect((wallObjects[i][0] * 13) + 23 + dx, (wallObjects[i][1] * 13) + 38 + dy, w, h);
			}
		}
		// World to map pixels, e.g. playerX 640 gives 23 + 65 = 88.
		int blipX = 23 + ((playerX * 13) >> 7);
		int blipY = 38 + ((playerY * 13) >> 7);
		graphics.setColor(8454016);
		graphics.fillRect(blipX - 1, blipY - 1, 3, 3);
		graphics.setColor(16777024);
		// Cone edges at 45° on either side of the facing.
		moveVector.set(0, -384);
		moveVector.rotate(playerAngle - 45);
		aimVector.copyFrom(moveVector);
		aimVector.rotate(90);
		// Alpha pulses 0..160 (pulse * 20 in the top byte) over 16 frames.
		int pulse = Math.abs(8 - (frameTick & 15));
		if (pulse == 16) {
			pulse = 15;
		}
		directGraphics.fillTriangle(blipX, blipY, blipX + moveVector.x, blipY + moveVector.y, blipX + aimVector.x,
				blipY + aimVector.y, 8454016 + ((pulse * 20) << 24));
	}

	private synchronized boolean sleepMs(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Selects the nearest weapon with rounds in direction dIndex, wrapping; adding 6 keeps the
	 * modulo positive, e.g. weapon 0 with -1 checks 5 first.
	 */
	public void cycleWeapon(int dIndex) {
		for (int i = 1; i < weaponCount; i++) {
			if (ammo[(selectedWeapon + weaponCount + dIndex * i) % weaponCount] > 0) {
				selectedWeapon = (selectedWeapon + weaponCount + dIndex * i) % weaponCount;
				redrawMode = 1;
				return;
			}
		}
	}

	/**
	 * Routes a key press to the handler of the current state; on the logo any key jumps to the
	 * title, on the title any key opens the menu.
	 */
	public void keyPressed(int keyCode) {
		switch (state) {
			case 0:
				handleGameKey(keyCode);
				return;
			case 1:
				handleMenuKey(keyCode);
				return;
			case 2:
				handleCreditsKey(keyCode);
				return;
			case 3:
				handleResultKey(keyCode);
				return;
			case 4:
				handleGameOverKey(keyCode);
				return;
			case 5:
				handlePauseKey(keyCode);
				return;
			case 6:
				handleMapKey(keyCode);
				return;
			case 100:
				showMenu(1);
				return;
			case 101:
				state = 100;
				return;
			default:
				return;
		}
	}

	/**
	 * Losing the screen during play pauses the game.
	 */
	protected void hideNotify() {
		if (state == 0) {
			state = 5;
		}
	}

	/**
	 * Keys during play; digits and '#' arrive as Canvas's KEY_NUM and KEY_POUND codes, and -5 is
	 * the select key. Movement keys only set flags that updatePlayer applies each frame.
	 */
	public void handleGameKey(int keyCode) {
		switch (keyCode) {
			case KEY_RIGHT_SOFT:
			case KEY_NUM9:
				cycleWeapon(1);
				return;
			case KEY_LEFT_SOFT:
				state = 5;
				return;
			// Fire leaves through the end of the switch, which has the same effect as the return
			// cases.
			case -5:
			case KEY_NUM5:
				fireHeld = 1;
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				turnSpeed = 42;
				turnDir = 1;
				return;
			case KEY_LEFT:
			case KEY_NUM4:
				turnSpeed = 42;
				turnDir = -1;
				return;
			case KEY_DOWN:
			case KEY_NUM8:
				moveSpeed = 0;
				moveBackward = 1;
				return;
			case KEY_UP:
			case KEY_NUM2:
				moveSpeed = 0;
				moveForward = 1;
				return;
			case KEY_POUND:
				state = 6;
				return;
			// Both KEY_0 and '3' strafe right; '1' strafes left.
			case KEY_0:
			case KEY_NUM3:
				moveSpeed = 0;
				strafeDir = 1;
				return;
			case KEY_NUM1:
				moveSpeed = 0;
				strafeDir = -1;
				return;
			case KEY_NUM7:
				cycleWeapon(-1);
				return;
			default:
				break;
		}
	}

	/**
	 * On the result screen the right soft key goes on: after the final level straight to the menu,
	 * otherwise to the next level's briefing with fresh stats.
	 */
	public void handleResultKey(int keyCode) {
		switch (keyCode) {
			case KEY_RIGHT_SOFT:
				if (gameCompleted == 1) {
					showMenu(1);
					return;
				}
				briefingShown = 1;
				resetPlayerStats();
				showMenu(1);
				return;
			default:
				return;
		}
	}

	public void handleCreditsKey(int keyCode) {
		switch (keyCode) {
			case KEY_RIGHT_SOFT:
				showMenu(2);
				return;
			case KEY_DOWN:
			case KEY_NUM8:
				// Keeps the eight-line window inside creditLines.
				if (creditsTop + 8 < creditLines.length) {
					creditsTop++;
				}
				redrawNeeded = 2;
				return;
			case KEY_UP:
			case KEY_NUM2:
				if (creditsTop > 0) {
					creditsTop--;
				}
				redrawNeeded = 2;
				return;
			default:
				return;
		}
	}

	public void handleGameOverKey(int keyCode) {
		switch (keyCode) {
			// Restart: loadProgress supplies currentLevel, resetPlayerStats sets fresh health and
			// ammo, and loadLevel with -2 restarts from map 0 without reloading textures.
			case KEY_RIGHT_SOFT:
				clearLevelData();
				loadProgress();
				resetPlayerStats();
				loadLevel(currentLevel, -2, -1);
				return;
			case KEY_LEFT_SOFT:
				resetLevel();
				showMenu(1);
				return;
			default:
				return;
		}
	}

	/**
	 * Pause keys; the right soft key abandons the level for the menu.
	 */
	public void handlePauseKey(int keyCode) {
		switch (keyCode) {
			case KEY_RIGHT_SOFT:
				resetLevel();
				showMenu(1);
				return;
			case KEY_LEFT_SOFT:
			case -5:
				if (menuCursor == 0) {
					resumeGame();
				}
				if (menuCursor == 1) {
					// Flips between 1 and 0.
					soundOn = 1 - soundOn;
				}
				return;
			case KEY_DOWN:
				if (menuCursor < 1) {
					menuCursor++;
				}
				return;
			case KEY_UP:
				if (menuCursor > 0) {
					menuCursor--;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Any key closes the map.
	 */
	public void handleMapKey(int keyCode) {
		resumeGame();
	}

	/**
	 * Main menu keys. Selecting Continue or New game first shows the briefing (briefingShown 1);
	 * selecting again starts it by entering state 10, which run turns into a level load through
	 * tick.
	 */
	public void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case KEY_RIGHT_SOFT:
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
				return;
			case KEY_LEFT_SOFT:
			case -5:
				if (briefingShown == 0 && menuCursor == 0) {
					briefingShown = 1;
					scrollPos = 0;
					return;
				}
				if (briefingShown == 0 && menuCursor == 1) {
					briefingShown = 1;
					scrollPos = 0;
					currentLevel = selectedLevel;
					return;
				}
				switch (menuCursor) {
					case 0:
						// Continue: stored level and stats, then health and weapons reset for that
						// level.
						loadProgress();
						resetPlayerStats();
						showMessage(" ", 0);
						briefingShown = 0;
						state = 10;
						break;
					case 1:
						// New game: starts at selectedLevel and saves at once so Continue resumes
						// there.
						showMessage(" ", 0);
						currentLevel = selectedLevel;
						resetPlayerStats();
						saveProgress();
						briefingShown = 0;
						state = 10;
						break;
					case 2:
						creditsTop = 0;
						redrawNeeded = 1;
						state = 2;
						break;
					case 3:
						soundOn = 1 - soundOn;
						break;
					default:
						break;
				}
				return;
			case KEY_DOWN: {
				int maxMenu = 3;
				menuCursor++;
				if (menuCursor > maxMenu) {
					menuCursor = maxMenu;
				}
				pendingScreen = 2;
				break;
			}
			case KEY_UP: {
				int minMenu = 1 - menuOffset;
				menuCursor--;
				if (menuCursor < minMenu) {
					menuCursor = minMenu;
				}
				pendingScreen = 2;
				break;
			}
			// '0' cycles the New game start level through 0..5.
			case KEY_0:
				selectedLevel++;
				if (selectedLevel >= 6) {
					selectedLevel = 0;
				}
				break;
			// '7' makes hitPlayer ignore hits.
			case KEY_NUM7:
				cheatFlag = 1;
				break;
			// '9' toggles the loop delay between 1 and 60 ms.
			case KEY_NUM9:
				if (frameDelayMs == 1) {
					frameDelayMs = 60;
					break;
				}
				frameDelayMs = 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Any key release during play clears every movement, turn and fire flag, not only the one for
	 * that key.
	 */
	public void keyReleased(int keyCode) {
		if (state == 0) {
			moveSpeed = 0;
			moveForward = 0;
			moveBackward = 0;
			turnDir = 0;
			strafeDir = 0;
			fireHeld = 0;
		}
	}

	/**
	 * Record 1 of store "mf_2" holds level, health, selected weapon and six ammo ints, in
	 * saveProgress's order; with no store the exception is swallowed and the fields keep their
	 * values.
	 */
	private void loadProgress() {
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			byte[] rec = rs.getRecord(1);
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
				currentLevel = dis.readInt();
				health = dis.readInt();
				selectedWeapon = dis.readInt();
				for (int i = 0; i < weaponCount; i++) {
					ammo[i] = dis.readInt();
				}
			} catch (IOException ioe) {
				System.out.println(ioe);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void saveProgress() {
		try {
			RecordStore st = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(currentLevel);
				dos.writeInt(health);
				dos.writeInt(selectedWeapon);
				for (int i = 0; i < weaponCount; i++) {
					dos.writeInt(ammo[i]);
				}
				byte[] rec = baos.toByteArray();
				// The first save adds the record, which becomes record 1 in a new store; later
				// saves overwrite it.
				if (st.getNumRecords() == 0) {
					st.addRecord(rec, 0, rec.length);
				} else {
					st.setRecord(1, rec, 0, rec.length);
				}
			} catch (IOException ioe) {
			}
			st.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Game loop: logic for play and loading states, repaint, sleep, then serviceRepaints so paint
	 * finishes before the next iteration reads or changes state.
	 */
	public void run() {
		for (;;) {
			if (state == 0) {
				updateEnemies();
				updatePlayer();
			}
			// Loading states 10..12 run one load through tick.
			if (state >= 10 && state < 100) {
				tick();
			}
			if (frameTick == 0) {
				long now = System.currentTimeMillis();
				// Sampled every 64 frames: 640000 / elapsed ms is frames per second times ten,
				// e.g. 3200 ms gives 200, i.e. 20.0 fps.
				fps = 640000L / (now - lastFrameMs);
				lastFrameMs = now;
			}
			frameTick = frameTick + 1 & 63;
			this.repaint();
			try {
				Thread.sleep(frameDelayMs);
			} catch (Exception e) {
			}
			this.serviceRepaints();
		}
	}

	// transforms world points into screen x and depth
	public void projectPoints(int[] x, int[] y, int n, int originX, int originY, int facingAngle) {
		// Sine and cosine from Vector2 are combined and shifted right by 12 below, i.e. used as
		// 12-bit fixed point.
		int normalizedAngle = Vector2.normalizeAngle(-facingAngle);
		int rotationCos = Vector2.cosOf(normalizedAngle);
		int rotationSin = Vector2.sinOf(normalizedAngle);
		// The camera translation is rotated once and added to every rotated point; both are
		// shifted by 1000 on y around the rotation, so a relative y of 1000 is where the two
		// perspective formulas below meet.
		position.set(-originX, 1000 - originY);
		position.rotateView(normalizedAngle);
		position.y += 1000;
		for (int index = 0; index < n; index++) {
			y[index] -= 1000;
			int relativeX = (rotationCos * x[index] - rotationSin * y[index] >> 12) + position.x;
			int relativeY = (rotationSin * x[index] + rotationCos * y[index] >> 12) + position.y;
			int perspective;
			// Large relative y: perspective falls and depth rises fast, e.g. 2048 gives 1 + 31 / 3
			// = 11 and depth 10 + 6500 / 11 = 600, past DEPTH_LIMIT.
			if (relativeY > 1000) {
				perspective = 1 + 31 / ((relativeY >> 10) + 1);
			} else {
				// Otherwise e.g. 1000 gives perspective 32 and depth 213, while 300 gives 32 +
				// 22400 / 70 = 352 and depth 28.
				perspective = 32 + (1000 - relativeY << 5) / 70;
			}
			// Screen column centred on 88; at perspective 32 a relative x of 10 lands at 108.
			x[index] = 88 + (relativeX << 6) / perspective;
			// The returned y is the depth value the drawing code uses: larger means nearer and
			// taller.
			y[index] = 10 + 6500 / perspective;
		}
	}

	/**
	 * Only the first Graphics passed in is kept; all render methods draw through the cached
	 * graphics and directGraphics fields.
	 */
	public void paint(Graphics g) {
		if (graphics == null) {
			graphics = g;
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		renderScreen();
	}

	/**
	 * Draws the screen for the current state; loading states draw nothing, leaving the last frame
	 * on screen.
	 */
	public void renderScreen() {
		switch (state) {
			case 0:
				renderWorld();
				return;
			case 1:
				renderMenuLevels();
				return;
			case 2:
				renderCredits();
				return;
			case 3:
				renderResult();
				return;
			case 4:
				renderGameOver();
				return;
			case 5:
				renderPause();
				return;
			case 6:
				renderMap();
				return;
			case 10:
			case 11:
			case 12:
				noopRender();
				return;
			// Title with a press-key prompt shown while frameTick is above 32, so it blinks with
			// the 64-frame cycle.
			case 100:
				graphics.drawImage(images[2], 0, 0, 20);
				if (frameTick > 32) {
					graphics.setColor(0, 0, 0);
					for (int off = -1; off < 2; off += 2) {
						graphics.drawString(labels[11], screenWidth / 2 + off, screenHeight - 20, 17);
					}
					for (int off = -1; off < 2; off += 2) {
						graphics.drawString(labels[11], screenWidth / 2, screenHeight - 20 + off, 17);
					}
					graphics.setColor(255, 255, 255);
					graphics.drawString(labels[11], screenWidth / 2, screenHeight - 20, 17);
				}
				return;
			case 101:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[7], screenWidth / 2, screenHeight / 2, 3);
				// The logo stays until frameTick passes 61, then the title follows.
				if (frameTick > 61) {
					state = 100;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Draws a label padded with a space on each side over a black box sized to mainFont;
	 * alignFlags uses the Graphics anchor bits, 1 centring and 8 right-aligning the box.
	 */
	public void drawHudLabel(int screenX, int topY, int alignFlags, String label, Graphics g) {
		String padded = new StringBuffer().append(" ").append(label).append(" ").toString();
		g.setFont(mainFont);
		int textWidth = mainFont.stringWidth(padded);
		int textHeight = mainFont.getHeight() - 1;
		int startX = screenX;
		if ((alignFlags & 1) != 0) {
			startX = screenX - textWidth / 2;
		} else if ((alignFlags & 8) != 0) {
			startX = screenX - textWidth;
		}
		g.setColor(0);
		g.fillRect(startX, topY - textHeight - 2, textWidth + 1, textHeight + 3);
		g.setColor(0xB0FFFF);
		g.drawString(padded, screenX, topY - 1, alignFlags);
	}

	/**
	 * Smallest difference between two angles in 0..359, e.g. 350 and 10 give 20.
	 */
	int angleDiff(int angle1, int angle2) {
		int diff = Math.abs(angle1 - angle2);
		if (diff > 180) {
			return 360 - diff;
		}
		return diff;
	}

	/**
	 * Receives a message and a progress value during loading; the body is empty.
	 */
	public void showMessage(String message, int messageTime) {
	}

	public void noopRender() {
	}

	// true outside the map or inside a solid cell
	public boolean isBlocked(int x, int y) {
		return x >= 1280 || y >= 1280 || x < 0 || y < 0 || (cellFlags[x >> 7][y >> 7] & 16) != 0;
	}

	/**
	 * One frame of enemy logic: moves debris, walks each living enemy along its patrol loop, and
	 * moves or launches its single projectile.
	 */
	public void updateEnemies() {
		if (explosionCount > 0) {
			explosionCount = 0;
			for (int i = 0; i < 6; i++) {
				if (explosionPos[i][0] != -1) {
					explosionCount++;
					explosionLife[i]--;
					// Once any piece is under 10 frames of life, all pieces switch to the later
					// sprite.
					if (explosionLife[i] < 10) {
						explosionSprite = 54;
					}
					explosionPos[i][0] += explosionVel[i][0];
					explosionPos[i][1] += explosionVel[i][1];
					if (isBlocked(explosionPos[i][0], explosionPos[i][1]) || explosionLife[i] <= 0) {
						explosionPos[i][0] = -1;
					}
				}
			}
		}
		for (int e = 0; e < enemyCount; e++) {
			if (enemyHealth[e] > 0) {
				// walk along the patrol path
				enemyLegDistance[e] += enemyStep[e];
				// enemyLegDistance counts distance along the current leg; a step that would pass the
				// leg's end moves only up to it, e.g. leg 384 with step 10: from 380 the distance
				// reaches 390, overshoot 6, and the enemy moves the last 4 units.
				int overshoot;
				boolean reached;
				if (enemyLegDistance[e] >= enemyLegLength[e][enemyLeg[e]]) {
					overshoot = enemyLegDistance[e] - enemyLegLength[e][enemyLeg[e]];
					reached = true;
				} else {
					overshoot = 0;
					reached = false;
				}
				enemyX[e] += enemyDirX[e][enemyLeg[e]] * (enemyStep[e] - overshoot);
				enemyY[e] += enemyDirY[e][enemyLeg[e]] * (enemyStep[e] - overshoot);
				if (reached) {
					enemyLeg[e]++;
					// After the last leg the enemy snaps to its home point, so rounding along the
					// legs cannot make it drift.
					if (enemyLeg[e] >= enemyLegCount[e]) {
						enemyX[e] = enemyHomeX[e];
						enemyY[e] = enemyHomeY[e];
						enemyLeg[e] = 0;
					}
					// The overshoot carries over as distance already covered on the new leg.
					enemyLegDistance[e] = overshoot;
					if (overshoot > 0) {
						enemyX[e] += enemyDirX[e][enemyLeg[e]] * overshoot;
						enemyY[e] += enemyDirY[e][enemyLeg[e]] * overshoot;
					}
				}
				// A flying projectile moves each frame and is removed on a wall or within 32 units
				// of the player, who takes the type's damage.
				if (projectilePos[e][0] != -1) {
					projectilePos[e][0] += projectileVel[e][0];
					projectilePos[e][1] += projectileVel[e][1];
					int projectileX = projectilePos[e][0];
					int projectileY = projectilePos[e][1];
					if (isBlocked(projectileX, projectileY)) {
						projectilePos[e][0] = -1;
					} else {
						int dx = projectileX - playerX;
						int dy = projectileY - playerY;
						if (dx * dx + dy * dy < PLAYER_HIT_RADIUS_SQ) {
							hitPlayer(e);
							projectilePos[e][0] = -1;
						}
					}
				} else if (enemyFireTimer[e] == 0) {
					// A new shot aims at the player's current position; the fire delay counts down
					// only while no projectile is flying.
					playSound(2);
					projectileVel[e][0] = playerX - enemyX[e];
					projectileVel[e][1] = playerY - enemyY[e];
					int length = Vector2.lengthOf(projectileVel[e][0], projectileVel[e][1]);
					if (length > 0) {
						enemyFireTimer[e] = enemyStats[enemyType[e]][5];
						projectilePos[e][0] = enemyX[e];
						projectilePos[e][1] = enemyY[e];
						// Scales the offset to the type's projectile speed, e.g. offset (300, 400)
						// with a length of 500 and speed 16 gives velocity (9, 12).
						projectileVel[e][0] = projectileVel[e][0] * projectileSpeed[e] / length;
						projectileVel[e][1] = projectileVel[e][1] * projectileSpeed[e] / length;
					}
				} else if (enemyFireTimer[e] > 0) {
					enemyFireTimer[e]--;
				}
			}
		}
	}
}
