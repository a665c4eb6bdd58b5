/*
 * Runs a pseudo-3D racing game on a full-screen Nokia canvas, with simulation and drawing both
 * done inside paint. startGame starts a thread that asks for a repaint about every 5 ms while
 * running and repaintRequested hold. Each paint then advances one frame into an off-screen buffer
 * and copies it to the screen. setupRace fills per-segment track tables and car stats for a level.
 * A race frame steers the player from held-key flags, then calls resolveCarCollisions,
 * updateCarPhysics, drawRoad, sortCarsByDistance and drawCars, and draws the HUD. A positive
 * gameState shows the title screen instead, and countdown timers chain the ready, lap, finish,
 * time-over and wipe phases.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Keeps all game state in parallel arrays indexed by car (1..carCount) or effect slot
 * (1..effectCount); the loops start at 1, hence the +1 array sizes.
 */
public class RacingCanvas extends FullCanvas  implements Runnable  {

	/**
	 * Each value is a sum of MIDP Graphics anchor bits, for example TOP (16) | LEFT (4) = 20 and
	 * BOTTOM (32) | RIGHT (8) = 40.
	 */
	private static final int ANCHOR_TOP_LEFT = 20;
	private static final int ANCHOR_TOP_RIGHT = 24;
	private static final int ANCHOR_BOTTOM_LEFT = 36;
	private static final int ANCHOR_BOTTOM_RIGHT = 40;
	private int canvasWidth;
	private int canvasHeight;
	protected boolean running = false;
	int maxCarCount = 8;
	int carCount = 5;
	int effectCount = 4;
	/**
	 * Lateral position in the same units as trackCenterX; the edge clamp in updateCarPhysics keeps
	 * it within trackWidth - 50 of the segment's centre line.
	 */
	int[] carX = new int[maxCarCount + 1];
	/**
	 * Distance along the lap in track units, equal to carDistanceFine / 100 after each update;
	 * segmentDistance of these units make one track segment.
	 */
	int[] carPosition = new int[maxCarCount + 1];
	int[] carLapBase = new int[maxCarCount + 1];
	int[] carPrevX = new int[maxCarCount + 1];
	/**
	 * Fine distance, 100 times carPosition; speed / 10 is added per frame, so a speed of 4000
	 * advances carPosition by 4 units a frame.
	 */
	int[] carDistanceFine = new int[maxCarCount + 1];
	int[] carSpriteBase = new int[maxCarCount + 1];
	int[] carSpeed = new int[maxCarCount + 1];
	int[] carTargetSpeed = new int[maxCarCount + 1];
	int[] carAccel = new int[maxCarCount + 1];
	int[] carMaxSpeed = new int[maxCarCount + 1];
	/**
	 * Sideways drift: rivals add it to carX every frame, while the player's is scaled by speed in
	 * updateCarPhysics and also tilts the drawn road and cars.
	 */
	int[] carSteer = new int[maxCarCount + 1];
	int[] carSteerTarget = new int[maxCarCount + 1];
	int[] carLap = new int[maxCarCount + 1];
	int[] effectX = new int[effectCount + 1];
	int[] effectY = new int[effectCount + 1];
	int[] effectDX = new int[effectCount + 1];
	int[] effectDY = new int[effectCount + 1];
	int[] effectFrame = new int[effectCount + 1];
	int lastCarIndex = maxCarCount;
	/**
	 * Far-to-near car order filled from index 1 by sortCarsByDistance; drawCars uses slot 0 for
	 * the player's shadow pass instead of this entry.
	 */
	int[] drawOrder = new int[lastCarIndex + 1];
	int startupFrames = 0;
	int lapBannerTimer = 0;
	int trackProgress = 0;
	int gameState = 0;
	int pitStart = 20;
	int playerIndex = 3;
	int unusedFlag = 0;
	int introTimer = 0;
	int lapNumber = 1;
	int titleScroll = 0;
	int playerPlace = 1;
	/**
	 * Each frameNTick counter cycles 1..N once per frame in paint, so testing for one value fires
	 * once every N frames.
	 */
	int frame2Tick = 0;
	int frame5Tick = 0;
	int frame10Tick = 0;
	int frame15Tick = 0;
	int rivalTrickFlag = 0;
	int frame200Tick = 0;
	int frame50Tick = 0;
	int frame100Tick = 0;
	int trackIndex = 4;
	int turnDirection = 0;
	int cameraOffset;
	int segmentRange;
	int startDelay = 0;
	int startDistance;
	int timeLeft;
	int timeLimit;
	int finishTimer = 0;
	int timeOverTimer = 0;
	int bannerTimer = 0;
	int gameOverTimer = 0;
	int raceEndTimer = 0;
	int readyTimer = 0;
	int nextBumpDistance = 0;
	int bumpShake = 0;
	int bumpShakeVel = 0;
	/**
	 * Filled by setupRace so that scaleTable[i] equals i for 0..200; it serves as a perspective
	 * scale in percent.
	 */
	int[] scaleTable = new int[201];
	int pitTimer = 0;
	int playerSegment = 0;
	int difficulty = 0;
	/**
	 * Track units per segment; the segment a car is on is carPosition / segmentDistance + 1.
	 */
	int segmentDistance = 10;
	int playerSegmentBase = 1;
	int steerAngle = 0;
	int carFrame = 4;
	int cameraX = 0;
	int cameraDistance = 1;
	int maxTrackSteps = 1000;
	int fadeOutTimer = 0;
	int fadeInTimer = 0;
	/**
	 * Per-segment tables built by setupRace: centre x accumulated from curve steps, a vertical
	 * offset added to screen y, and the road half-width.
	 */
	int[] trackCenterX = new int[maxTrackSteps + 10];
	int[] trackSlope = new int[maxTrackSteps + 10];
	int[] trackWidth = new int[maxTrackSteps + 10];
	int[] unusedArrayA = new int[10];
	int[] unusedArrayB = new int[10];
	int[] unusedArrayC = new int[10];
	int[] unusedArrayD = new int[10];
	/**
	 * Fixed layout size used for all positioning; the back buffer itself is sized from the real
	 * canvas.
	 */
	int viewWidth = 176;
	int viewHeight = 208;
	/**
	 * Slots used: 0 splash, 1..6 player car frames, 8..10 shadows, 11..16 backgrounds, 21 tree,
	 * 31..34 ground strips, 41..48 and 51..58 road edges, 61..84 HUD and banners, 101..128 rival
	 * cars, 181..185 smoke.
	 */
	Image[] sprites = new Image[210];
	Random random = null;
	private Display display = null;
	Thread gameThread = null;
	int fontHeight;
	Font font = null;
	Image backBuffer = null;
	Graphics backGraphics = null;
	private Form form = null;
	private StringItem messageItem;
	GTRacing midlet = null;
	/**
	 * Held-key flags are set in keyPressed, cleared in keyReleased and polled by paint, so a held
	 * key acts on every frame.
	 */
	boolean key1Held;
	boolean key2Held;
	boolean key3Held;
	boolean key4Held;
	boolean key5Held;
	boolean key6Held;
	boolean key7Held;
	boolean key8Held;
	boolean key9Held;
	boolean key0Held;
	boolean keyHashHeld;
	boolean keyStarHeld;
	boolean keyBackHeld;
	boolean keyLeftHeld;
	boolean keyRightHeld;
	boolean keyUpHeld;
	boolean keyDownHeld;
	boolean keyFireHeld;
	boolean softLeftHeld;
	boolean softRightHeld;
	/**
	 * run calls repaint only while this is true; showMessage clears it, and showNotify, startGame
	 * and showGame set it.
	 */
	boolean repaintRequested = false;
	String lastKeyText = "";

	/**
	 * Resets race state for a level and leaves gameState 0, so the next paint runs the race with
	 * the ready banner first. The time limit grows with level: 1500 frames up to level 1, then
	 * 1800, 2300, and 2700 from level 4 on. Levels above 4 map trackIndex back into 1..4 for the
	 * background. No track-building branch runs for them, so the track tables and segmentRange
	 * keep what the previous call built.
	 */
	void setupRace(int level) {
		difficulty = level;
		timeOverTimer = 0;
		timeLimit = 1500;
		if (difficulty > 1) {
			timeLimit = 1800;
		}
		if (difficulty > 2) {
			timeLimit = 2300;
		}
		if (difficulty > 3) {
			timeLimit = 2700;
		}
		timeLeft = timeLimit;
		carSteer[playerIndex] = 0;
		steerAngle = 0;
		gameState = 0;
		trackIndex = difficulty;
		if (trackIndex > 4) {
			trackIndex -= 4;
		}
		fadeOutTimer = 0;
		fadeInTimer = 20;
		// readyTimer 1 holds off input and physics in paint until it counts past 50; fadeInTimer
		// 20 opens the screen wipe.
		readyTimer = 1;
		trackProgress = 0;
		startDelay = 50;
		lapBannerTimer = 0;
		playerPlace = 1;
		lapNumber = 1;
		cameraOffset = 0;
		nextBumpDistance = 0;
		startDistance = 80;
		pitStart = 20;
		cameraDistance = startDistance;
		cameraX = 0;
		pitTimer = 0;
		int curveVel = 0;
		int curveTarget = 0;
		int curveAccel = 3;
		int slopeVel = 0;
		int slopeTarget = 0;
		int slopeAccel = 3;
		int segmentStep = 0;
		int scaleValue = 200;
		int spriteBase = 100;
		int trackX = -70;
		// Grid with carCount 5: x steps by 140 and wraps to -140 one row back (3000 fine units, 30
		// track units). This gives x -70 and 70 at distance 80, and -140, 0 and 140 at 50. It
		// leaves trackX at -140, which the track loops below start from.
		int trackDist = startDistance * 100;
		for (int car = 1; car <= carCount; car++) {
			carX[car] = trackX;
			carDistanceFine[car] = trackDist;
			trackX += 140;
			if (trackX > 140) {
				trackX = -140;
				trackDist -= 3000;
			}
		}
		for (int car = 1; car <= carCount; car++) {
			carPosition[car] = carDistanceFine[car] / 100;
		}
		for (int car = 1; car <= carCount; car++) {
			carSpeed[car] = 0;
		}
		for (int car = 1; car <= carCount; car++) {
			carLap[car] = 1;
		}
		for (int car = 1; car <= carCount; car++) {
			carMaxSpeed[car] = 2500;
			// randomInt(100) gives 0..99, so accel starts at 50..149 and is doubled below to
			// 100..298.
			carAccel[car] = 50 + randomInt(100);
		}
		for (int car = 1; car <= carCount; car++) {
			carSpriteBase[car] = spriteBase;
			spriteBase += 10;
			if (spriteBase > 120) {
				spriteBase = 100;
			}
		}
		// Indexes above carCount (5) are still written; the arrays hold maxCarCount + 1 entries,
		// so indexes up to 8 stay in range.
		if (difficulty == 1) {
			// Rival caps by level; car 1 keeps 2500, and car 3 is the player, whose speed comes
			// from the keys instead.
			carMaxSpeed[2] = 1000;
			carMaxSpeed[3] = 1300;
			carMaxSpeed[4] = 1600;
			carMaxSpeed[5] = 2000;
			carMaxSpeed[6] = 2400;
			carMaxSpeed[7] = 2800;
			carMaxSpeed[8] = 3000;
		}
		if (difficulty == 2) {
			carMaxSpeed[2] = 1200;
			carMaxSpeed[3] = 1500;
			carMaxSpeed[4] = 1800;
			carMaxSpeed[5] = 2100;
			carMaxSpeed[6] = 2400;
			carAccel[6] = 80;
			carMaxSpeed[7] = 2700;
			carAccel[7] = 90;
			carMaxSpeed[8] = 3000;
			carAccel[8] = 100;
		}
		if (difficulty == 3) {
			carMaxSpeed[2] = 1400;
			carMaxSpeed[3] = 1700;
			carMaxSpeed[4] = 2000;
			carMaxSpeed[5] = 2300;
			carMaxSpeed[6] = 2600;
			carAccel[6] = 80;
			carMaxSpeed[7] = 3000;
			carAccel[7] = 90;
			carMaxSpeed[8] = 3300;
			carAccel[8] = 100;
		}
		if (difficulty >= 4) {
			carMaxSpeed[2] = 1700;
			carMaxSpeed[3] = 2000;
			carMaxSpeed[4] = 2300;
			carMaxSpeed[5] = 2600;
			carMaxSpeed[6] = 3000;
			carAccel[6] = 80;
			carMaxSpeed[7] = 3300;
			carAccel[7] = 90;
			carMaxSpeed[8] = 3600;
			carAccel[8] = 100;
		}
		// Only cars 1..carCount are scaled; for example, level 1 car 2 ends with a max and target
		// of 4000.
		for (int car = 1; car <= carCount; car++) {
			carMaxSpeed[car] *= 4;
			carAccel[car] *= 2;
			carTargetSpeed[car] = carMaxSpeed[car];
		}
		// Counting i down from 200 while scaleValue also starts at 200 stores scaleTable[i] = i.
		for (int i = 200; i >= 0; i--) {
			scaleTable[i] = scaleValue;
			scaleValue--;
		}
		// Every level builds maxTrackSteps + 1 segments the same way. curveTarget and slopeTarget
		// switch at fixed points, and curveVel and slopeVel move toward them by 3 per segment.
		// Centre x accumulates curveVel, while the stored slope is slopeVel itself. segmentRange
		// is the lap length in segments. Example: target -7 at segment 27 gives curveVel -3, -6,
		// -7, moving the centre 16 units left over three segments.
		if (difficulty == 1) {
			for (int seg = 0; seg <= maxTrackSteps; seg++) {
				if (seg == 1) {
					curveTarget = 0;
				}
				if (seg == 27) {
					curveTarget = -7;
				}
				if (seg == 60) {
					curveTarget = 12;
				}
				if (seg == 70) {
					curveTarget = -12;
				}
				if (seg == 90) {
					curveTarget = 4;
				}
				if (seg == 150) {
					curveTarget = -14;
				}
				if (seg == 200) {
					curveTarget = 8;
				}
				segmentRange = 240;
				// segmentStep equals seg + 1, so a slope change keyed at step 40 takes effect from
				// segment 39.
				if (++segmentStep == 1) {
					slopeTarget = 0;
				}
				if (segmentStep == 40) {
					slopeTarget = -20;
				}
				if (segmentStep == 70) {
					slopeTarget = 20;
				}
				if (segmentStep == 90) {
					slopeTarget = 0;
				}
				if (segmentStep == 100) {
					slopeTarget = -10;
				}
				if (segmentStep == 110) {
					slopeTarget = 10;
				}
				if (segmentStep == 120) {
					slopeTarget = 0;
				}
				if (curveVel < curveTarget) {
					curveVel += curveAccel;
					if (curveVel > curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (curveVel > curveTarget) {
					curveVel -= curveAccel;
					if (curveVel < curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (slopeVel < slopeTarget) {
					slopeVel += slopeAccel;
					if (slopeVel > slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				if (slopeVel > slopeTarget) {
					slopeVel -= slopeAccel;
					if (slopeVel < slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				trackX += curveVel;
				trackDist += slopeVel;
				trackCenterX[seg] = trackX;
				trackSlope[seg] = slopeVel;
				trackWidth[seg] = 240;
			}
		}
		if (difficulty == 2) {
			for (int seg = 0; seg <= maxTrackSteps; seg++) {
				if (seg == 1) {
					curveTarget = 0;
				}
				if (seg == 20) {
					curveTarget = 16;
				}
				if (seg == 40) {
					curveTarget = -10;
				}
				if (seg == 60) {
					curveTarget = -20;
				}
				if (seg == 80) {
					curveTarget = 0;
				}
				if (seg == 140) {
					curveTarget = 8;
				}
				if (seg == 200) {
					curveTarget = -10;
				}
				if (seg == 240) {
					curveTarget = 10;
				}
				if (seg == 300) {
					curveTarget = 0;
				}
				segmentRange = 340;
				if (++segmentStep == 1) {
					slopeTarget = 0;
				}
				if (segmentStep == 40) {
					slopeTarget = -20;
				}
				if (segmentStep == 70) {
					slopeTarget = 22;
				}
				if (segmentStep == 90) {
					slopeTarget = 0;
				}
				if (segmentStep == 100) {
					slopeTarget = -12;
				}
				if (segmentStep == 110) {
					slopeTarget = 12;
				}
				if (segmentStep == 120) {
					slopeTarget = 0;
				}
				if (segmentStep == 240) {
					slopeTarget = -12;
				}
				if (segmentStep == 280) {
					slopeTarget = 22;
				}
				if (segmentStep == 320) {
					slopeTarget = 0;
				}
				if (curveVel < curveTarget) {
					curveVel += curveAccel;
					if (curveVel > curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (curveVel > curveTarget) {
					curveVel -= curveAccel;
					if (curveVel < curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (slopeVel < slopeTarget) {
					slopeVel += slopeAccel;
					if (slopeVel > slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				if (slopeVel > slopeTarget) {
					slopeVel -= slopeAccel;
					if (slopeVel < slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				trackX += curveVel;
				trackDist += slopeVel;
				trackCenterX[seg] = trackX;
				trackSlope[seg] = slopeVel;
				trackWidth[seg] = 240;
			}
		}
		if (difficulty == 3) {
			for (int seg = 0; seg <= maxTrackSteps; seg++) {
				if (seg == 1) {
					curveTarget = 0;
				}
				if (seg == 20) {
					curveTarget = -6;
				}
				if (seg == 40) {
					curveTarget = -22;
				}
				if (seg == 60) {
					curveTarget = 22;
				}
				if (seg == 80) {
					curveTarget = 0;
				}
				if (seg == 200) {
					curveTarget = -22;
				}
				if (seg == 240) {
					curveTarget = 9;
				}
				if (seg == 300) {
					curveTarget = 16;
				}
				if (seg == 340) {
					curveTarget = -4;
				}
				if (seg == 360) {
					curveTarget = 0;
				}
				segmentRange = 390;
				if (++segmentStep == 1) {
					slopeTarget = 0;
				}
				if (segmentStep == 40) {
					slopeTarget = -20;
				}
				if (segmentStep == 70) {
					slopeTarget = 20;
				}
				if (segmentStep == 90) {
					slopeTarget = 0;
				}
				if (segmentStep == 100) {
					slopeTarget = -10;
				}
				if (segmentStep == 110) {
					slopeTarget = 10;
				}
				if (segmentStep == 120) {
					slopeTarget = 0;
				}
				if (segmentStep == 240) {
					slopeTarget = -10;
				}
				if (segmentStep == 280) {
					slopeTarget = 20;
				}
				if (segmentStep == 320) {
					slopeTarget = 0;
				}
				if (curveVel < curveTarget) {
					curveVel += curveAccel;
					if (curveVel > curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (curveVel > curveTarget) {
					curveVel -= curveAccel;
					if (curveVel < curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (slopeVel < slopeTarget) {
					slopeVel += slopeAccel;
					if (slopeVel > slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				if (slopeVel > slopeTarget) {
					slopeVel -= slopeAccel;
					if (slopeVel < slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				trackX += curveVel;
				trackDist += slopeVel;
				trackCenterX[seg] = trackX;
				trackSlope[seg] = slopeVel;
				// Road half-width narrows with level: 240 on levels 1 and 2, 220 on level 3, 200
				// on level 4.
				trackWidth[seg] = 220;
			}
		}
		if (difficulty == 4) {
			for (int seg = 0; seg <= maxTrackSteps; seg++) {
				if (seg == 1) {
					curveTarget = 0;
				}
				if (seg == 20) {
					curveTarget = 14;
				}
				if (seg == 40) {
					curveTarget = -18;
				}
				if (seg == 60) {
					curveTarget = 18;
				}
				if (seg == 80) {
					curveTarget = 22;
				}
				if (seg == 90) {
					curveTarget = 0;
				}
				if (seg == 140) {
					curveTarget = -18;
				}
				if (seg == 240) {
					curveTarget = 10;
				}
				if (seg == 300) {
					curveTarget = -22;
				}
				if (seg == 340) {
					curveTarget = -4;
				}
				if (seg == 360) {
					curveTarget = 10;
				}
				if (seg == 400) {
					curveTarget = 22;
				}
				if (seg == 420) {
					curveTarget = 0;
				}
				segmentRange = 440;
				if (++segmentStep == 1) {
					slopeTarget = 0;
				}
				if (segmentStep == 40) {
					slopeTarget = -20;
				}
				if (segmentStep == 70) {
					slopeTarget = 20;
				}
				if (segmentStep == 90) {
					slopeTarget = 0;
				}
				if (segmentStep == 100) {
					slopeTarget = -10;
				}
				if (segmentStep == 110) {
					slopeTarget = 10;
				}
				if (segmentStep == 120) {
					slopeTarget = 0;
				}
				if (segmentStep == 240) {
					slopeTarget = -10;
				}
				if (segmentStep == 280) {
					slopeTarget = 20;
				}
				if (segmentStep == 320) {
					slopeTarget = 0;
				}
				if (curveVel < curveTarget) {
					curveVel += curveAccel;
					if (curveVel > curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (curveVel > curveTarget) {
					curveVel -= curveAccel;
					if (curveVel < curveTarget) {
						curveVel = curveTarget;
					}
				}
				if (slopeVel < slopeTarget) {
					slopeVel += slopeAccel;
					if (slopeVel > slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				if (slopeVel > slopeTarget) {
					slopeVel -= slopeAccel;
					if (slopeVel < slopeTarget) {
						slopeVel = slopeTarget;
					}
				}
				trackX += curveVel;
				trackDist += slopeVel;
				trackCenterX[seg] = trackX;
				trackSlope[seg] = slopeVel;
				trackWidth[seg] = 200;
			}
		}
	}

	/**
	 * Rebuilds level 1, then sets gameState 1 so paint shows the title; the race itself starts
	 * only when the title sequence calls setupRace again.
	 */
	void restartRace() {
		setupRace(1);
		gameState = 1;
	}

	/**
	 * Only the splash image loads here; the rest load during the second paint. restartRace leaves
	 * the game on the title screen, and nothing animates until startGame sets running and starts
	 * the thread.
	 */
	public RacingCanvas(Display display, GTRacing midlet) {
		this.midlet = midlet;
		this.display = display;
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		this.random = new Random();

		// All drawing goes to this buffer, which paint copies to the screen with a single
		// drawImage.
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		backGraphics = backBuffer.getGraphics();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		backGraphics.setFont(font);

		fontHeight = font.getHeight() - 2;

		form = new Form(null);
		messageItem = new StringItem(null, null);
		form.append(messageItem);
		CommandMenu.attachCommands(midlet, form);

		try {
			sprites[0] = Image.createImage("/startup.png");
		} catch (IOException ex) {
			System.out.println("error in load png:" + ex);
		}

		restartRace();
	}

	/**
	 * Fills the slots listed at the sprites field. All loads share one try, so the first image
	 * that fails to load stops the rest and leaves those slots null.
	 */
	void loadSprites() {
		try {

			int i;
			for (i = 1; i <= 6; i++) {
				sprites[i] = Image.createImage("/aa" + i + ".png");
			}
			for (i = 1; i <= 3; i++) {
				sprites[10 + i] = Image.createImage("/back" + i + ".png");
			}
			for (i = 1; i <= 1; i++) {
				sprites[13 + i] = Image.createImage("/desert.png");
			}
			for (i = 1; i <= 1; i++) {
				sprites[14 + i] = Image.createImage("/forrest.png");
			}
			for (i = 1; i <= 1; i++) {
				sprites[15 + i] = Image.createImage("/night.png");
			}
			sprites[21] = Image.createImage("/tree1.png");
			for (i = 1; i <= 4; i++) {
				sprites[30 + i] = Image.createImage("/floor" + i + ".png");
			}
			for (i = 1; i <= 8; i++) {
				sprites[40 + i] = Image.createImage("/track" + i + ".png");
			}
			// Slots 51..58 are the second edge set, used by drawRoad on rows where stripe is 10.
			for (i = 11; i <= 18; i++) {
				sprites[40 + i] = Image.createImage("/track" + i + ".png");
			}
			for (i = 1; i <= 3; i++) {
				sprites[7 + i] = Image.createImage("/shadow" + i + ".png");
			}
			sprites[61] = Image.createImage("/left.png");
			sprites[62] = Image.createImage("/position.png");
			sprites[63] = Image.createImage("/gameover.png");
			sprites[64] = Image.createImage("/qualify.png");
			sprites[65] = Image.createImage("/congratulations.png");
			sprites[66] = Image.createImage("/ready.png");
			sprites[67] = Image.createImage("/title1.png");
			sprites[68] = Image.createImage("/title2.png");
			sprites[69] = Image.createImage("/timeover.png");
			sprites[70] = Image.createImage("/time.png");
			sprites[71] = Image.createImage("/speed.png");
			for (i = 1; i <= 8; i++) {
				sprites[72 + i] = Image.createImage("/pos" + i + ".png");
			}
			for (i = 1; i <= 2; i++) {
				sprites[82 + i] = Image.createImage("/lap" + i + ".png");
			}
			for (i = 1; i <= 8; i++) {
				sprites[100 + i] = Image.createImage("/ee" + i + ".png");
			}
			for (i = 1; i <= 8; i++) {
				sprites[110 + i] = Image.createImage("/ff" + i + ".png");
			}
			for (i = 1; i <= 8; i++) {
				sprites[120 + i] = Image.createImage("/gg" + i + ".png");
			}
			for (i = 1; i <= 5; i++) {
				sprites[180 + i] = Image.createImage("/smoke" + i + ".png");
			}
		} catch (IOException ex) {
			System.out.println("error in load png:" + ex);
		}
	}

	/**
	 * Builds drawOrder far-to-near by bucketing each car on (cameraDistance + 100 - carPosition) /
	 * 3, so a car further ahead gets a smaller bucket and is drawn earlier. Buckets outside 1..49
	 * are dropped, and a taken bucket pushes the car to the next free one, within the 61 entries
	 * for five cars. Example: cameraDistance 189 puts the player at 200 in bucket 29 and a rival
	 * at 230 in bucket 19.
	 */
	void sortCarsByDistance() {
		int[] slots = new int[61];
		int spacing = 3;
		for (int car = carCount; car >= 1; car--) {
			int slot = (cameraDistance + 100 - carPosition[car]) / spacing;
			if (slot < 1 || slot >= 50) {
				continue;
			}
			while (true) {
				if (slots[slot] <= 0) {
					break;
				}
				slot++;
			}
			slots[slot] = car;
		}
		int placed = 0;
		for (int slotNo = 1; slotNo <= 60; slotNo++) {
			if (slots[slotNo] <= 0) {
				continue;
			}
			placed++;
			drawOrder[placed] = slots[slotNo];
		}
		// Clears entries left from an earlier sort up to carCount, so drawCars skips them as 0.
		int slotNo = placed + 1;
		while (true) {
			if (slotNo > carCount) {
				break;
			}
			drawOrder[slotNo] = 0;
			slotNo++;
		}
	}

	/**
	 * Handles the player finishing a lap: a lap above 2 starts the race-end sequence, and all cars
	 * and the camera shift by the centre-line jump between the old and new segment so the road
	 * does not snap sideways.
	 */
	void onLapComplete(int lap) {
		int prevX;
		int carIdx;
		int dx;
		System.out.println("carx=" + carX[playerIndex] + " scrx=" + cameraX);
		// The lap banner runs for 100 frames. A lapNumber above 2 means two laps are done, so the
		// banner is dropped and raceEndTimer starts the finish sequence.
		lapBannerTimer = 100;
		lapNumber = lap;
		if (lapNumber > 2) {
			lapBannerTimer = 0;
			raceEndTimer = 1;
		}
		nextBumpDistance = 0;
		// The player was already moved back to startDistance; segment 1 becomes the new position,
		// and dx is how far its centre lies from the segment just left.
		prevX = trackCenterX[playerSegment];
		playerSegmentBase = 0;
		playerSegment = playerSegmentBase + 1;
		dx = trackCenterX[playerSegment] - prevX;
		for (carIdx = 1; carIdx <= carCount; carIdx++) {
			carX[carIdx] += dx;
		}
		cameraX += dx;
		// Subtracting dx here keeps cameraX + cameraOffset, which scrolls the backgrounds,
		// unchanged across the jump.
		cameraOffset -= dx;
	}

	/**
	 * Tests each rival against the player only. Within 10 distance units and 50 x units, the two
	 * are pushed apart with opposite steer of 5..9. The car behind drops to half speed and the one
	 * ahead gains 10%, so a player at 4000 behind a rival at 6000 ends at 2000 and the rival at
	 * 6600. Equal distance counts the player as behind. The player's steer is replaced, not added
	 * to.
	 */
	void resolveCarCollisions(){
		int other;
		int gap = 10;
		int xMargin = 50;
		for (other = 1; other <= carCount; other++) {
			if (carPosition[other] + gap > carPosition[playerIndex]
					&& carPosition[other] - gap < carPosition[playerIndex]
					&& other != playerIndex
					&& carX[other] + xMargin > carX[playerIndex]
					&& carX[other] - xMargin < carX[playerIndex]) {
				if (carX[other] < carX[playerIndex]) {
					carSteer[other] = -5 - randomInt(5);
					carSteer[playerIndex] = 5 + randomInt(5);
				} else {
					carSteer[other] = 5 + randomInt(5);
					carSteer[playerIndex] = -5 - randomInt(5);
				}
				if (carPosition[other] < carPosition[playerIndex]) {
					carSpeed[other] *= 50;
					carSpeed[other] /= 100;
					carSpeed[playerIndex] *= 110;
					carSpeed[playerIndex] /= 100;
				} else {
					carSpeed[other] *= 110;
					carSpeed[other] /= 100;
					carSpeed[playerIndex] *= 50;
					carSpeed[playerIndex] /= 100;
				}
			}
		}
	}

	/**
	 * Advances every car one frame and handles lap crossings; paint calls it only after the ready
	 * countdown. The player's sideways move is speed * steer / 100000, so 6000 * 60 gives 3 units
	 * and slow driving barely drifts.
	 */
	void updateCarPhysics() {
		int car;
		carX[playerIndex] += carSpeed[playerIndex] * carSteer[playerIndex] / 100000;
		for (car = 1; car <= carCount; car++) {
			// Distance is updated first because the segment used for the edge clamp and rival
			// steering comes from the new position.
			carDistanceFine[car] += carSpeed[car] / 10;
			carPosition[car] = carDistanceFine[car] / 100;
			int segIdx = (carPosition[car] / segmentDistance) + 1;
			// Allowed offset from the centre line; a car past it is put back on the edge and loses
			// 20% speed on each frame it touches.
			int halfWidth = trackWidth[segIdx] - 50;
			if (car != playerIndex) {
				carX[car] += carSteer[car];
			}
			if (carX[car] < trackCenterX[segIdx] - halfWidth) {
				carX[car] = trackCenterX[segIdx] - halfWidth;
				carSpeed[car] *= 80;
				carSpeed[car] /= 100;
			}
			if (carX[car] > trackCenterX[segIdx] + halfWidth) {
				carX[car] = trackCenterX[segIdx] + halfWidth;
				carSpeed[car] *= 80;
				carSpeed[car] /= 100;
			}
			// Rival speed chases carTargetSpeed by carAccel per frame, so it can overshoot the
			// target by up to one step and swing around it.
			if (car != playerIndex) {
				if (carSpeed[car] < carTargetSpeed[car]) {
					carSpeed[car] += carAccel[car];
				}
				if (carSpeed[car] > carTargetSpeed[car]) {
					carSpeed[car] -= carAccel[car];
				}
				// With rivalTrickFlag 1, a rival more than 500 units ahead gets a target up to 499
				// below its max. One more than 500 behind gets a target between max - 100 and max
				// + 699.
				if (rivalTrickFlag == 1) {
					if (carPosition[car] > carPosition[playerIndex] + 500) {
						carTargetSpeed[car] = carMaxSpeed[car] - randomInt(500);
					}
					if (carPosition[car] < carPosition[playerIndex] - 500) {
						carTargetSpeed[car] = carMaxSpeed[car] - 100 + randomInt(800);
					}
				}
				// A target below 1000 is redrawn as 601..1000 on every frame it stays below.
				if (carTargetSpeed[car] < 1000) {
					carTargetSpeed[car] = 1000 - randomInt(400);
				}
				// Every tenth frame, each rival has a 50% chance to aim its steer 2..4 back toward
				// the centre line; steer then moves one step per frame toward that aim.
				if (frame10Tick == 1) {
					if (randomInt(100) < 50) {
						if (carX[car] < trackCenterX[segIdx]) {
							carSteerTarget[car] = 2 + randomInt(3);
						}
						if (carX[car] > trackCenterX[segIdx]) {
							carSteerTarget[car] = -2 - randomInt(3);
						}
					}
				}
				if (carSteer[car] < carSteerTarget[car]) {
					carSteer[car]++;
				}
				if (carSteer[car] > carSteerTarget[car]) {
					carSteer[car]--;
				}
			}
			// Lap length is segmentRange * segmentDistance, 2400 units on level 1. Crossing it
			// increments carLap and sends the car back to startDistance; only the player's
			// crossing calls onLapComplete.
			if (carPosition[car] > segmentRange * segmentDistance) {
				carLap[car]++;
				carPosition[car] = startDistance;
				carDistanceFine[car] = startDistance * 100;
				if (car == playerIndex) {
					onLapComplete(lapNumber + 1);
				}
			}
		}
		cameraX = carX[playerIndex] * 75;
		cameraX /= 100;
		// The camera follows the player's x one to one; drawRoad and drawCars subtract it to
		// centre the view.
		cameraX = carX[playerIndex];
	}

	/**
	 * Draws the player's shadow first (slot 0), then every car in drawOrder. dist = cameraDistance
	 * + 80 - carPosition grows as a car nears the viewer; only 1..109 is drawn. It selects the
	 * rival frame (+1 up to +8 above 70), the scale and screen y. Example: drawRoad leaves
	 * cameraDistance 11 below the player, so the player's dist is 69. That gives scaledDist 69 *
	 * 119 / 100 = 82, scale 82% and offsetY 5, so its bottom lands at y 187 plus slope.
	 */
	void drawCars() {
		int slot;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(backGraphics);
		for (slot = 0; slot <= carCount; slot++) {
			int carIdx = drawOrder[slot];
			if (slot == 0) {
				carIdx = playerIndex;
			}
			if (carIdx <= 0) {
				continue;
			}
			int dist = cameraDistance + 80 - carPosition[carIdx];
			if (dist > 0) {
				if (dist < 110) {
					int frameIdx = carSpriteBase[carIdx] + 1;
					if (dist > 15) {
						frameIdx = carSpriteBase[carIdx] + 2;
					}
					if (dist > 24) {
						frameIdx = carSpriteBase[carIdx] + 3;
					}
					if (dist > 33) {
						frameIdx = carSpriteBase[carIdx] + 4;
					}
					if (dist > 42) {
						frameIdx = carSpriteBase[carIdx] + 5;
					}
					if (dist > 51) {
						frameIdx = carSpriteBase[carIdx] + 6;
					}
					if (dist > 60) {
						frameIdx = carSpriteBase[carIdx] + 7;
					}
					if (dist > 70) {
						frameIdx = carSpriteBase[carIdx] + 8;
					}
					int segIdx = (carPosition[carIdx] / segmentDistance) + 1;
					// Since scaleTable[i] is i, this is dist * (dist + 50) / 100, which squeezes
					// far cars together; dist below 110 keeps both indexes within 200.
					int scaledDist = dist * scaleTable[dist + 50] / 100;
					int scale = scaleTable[scaledDist];
					int offsetX = (carX[carIdx] - trackCenterX[segIdx]) * scale / 100;
					int offsetY = 25 - 25 * scale / 100;
					scaledDist += 100;
					// Steering tilt: rows with smaller scaledDist shift more, so steer 60 at
					// scaledDist 120 moves a car by -(60 * 58) / 100 = -34.
					int screenX = trackCenterX[segIdx] + offsetX - cameraX
							+ -(carSteer[playerIndex] * (viewHeight - 30 - scaledDist)) / 100;
					int screenY = scaledDist + (offsetY + trackSlope[segIdx]);
					if (carIdx == playerIndex) {
						if (slot == 0) {
							// shadow under the player's car
							int drawY = screenY + (5 + bumpShake / 40);
							int spriteIdx = 8;
							// Shadow slot by |steerAngle|: above 3 uses 9, above 6 uses 10.
							if (steerAngle < -3 || steerAngle > 3) {
								spriteIdx = 9;
							}
							if (steerAngle < -6 || steerAngle > 6) {
								spriteIdx = 10;
							}
							backGraphics.drawImage(sprites[spriteIdx],
									viewWidth / 2 - 55 + 3 + screenX, drawY, Graphics.LEFT
											| Graphics.BOTTOM);
							// On three of every ten frames, when |steerAngle| exceeds 5, smoke
							// spawns left with dx 5 or right with dx -5. addEffect drops it if all
							// slots are busy.
							if (frame10Tick == 1 || frame10Tick == 4
									|| frame10Tick == 7) {
								if (steerAngle < -5) {
									addEffect(viewWidth / 2 + screenX - 45, drawY - 30, 5, 2);
								}
								if (steerAngle > 5) {
									addEffect(viewWidth / 2 + screenX + 40, drawY - 30, -5, 2);
								}
							}
						} else {
							// bumpShake is zero or negative, so this lifts the car by up to a
							// fifth of the shake for a bounce.
							int drawY = screenY + bumpShake / 10 + bumpShake / 10;
							// The same frame serves both directions: a steerAngle above 0 draws it
							// flipped horizontally through DirectGraphics.
							if (steerAngle <= 0) {
								backGraphics.drawImage(sprites[carFrame],
										viewWidth / 2 + screenX - 55, drawY, Graphics.LEFT
												| Graphics.BOTTOM);
							}
							if (steerAngle > 0) {
								directGraphics.drawImage(sprites[carFrame], viewWidth / 2
										+ screenX - 55, drawY, Graphics.LEFT | Graphics.BOTTOM,
										DirectGraphics.FLIP_HORIZONTAL);
							}
						}
					} else {
						backGraphics.drawImage(sprites[frameIdx], viewWidth / 2 + screenX - 45,
								screenY, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
			}
		}
		cameraX = carX[playerIndex];
	}

	/**
	 * Claims the first slot whose frame is below 1 and returns its index 1..effectCount, or 0 with
	 * all four busy. paint then plays frames 1..5 and frees the slot.
	 */
	int addEffect(int x, int y, int dx, int dy) {
		int fx;
		for (fx = 1; fx <= effectCount; fx++) {
			if (effectFrame[fx] < 1) {
				effectX[fx] = x;
				effectY[fx] = y;
				effectDX[fx] = dx;
				effectDY[fx] = dy;
				effectFrame[fx] = 1;
				return fx;
			}
		}
		return 0;
	}

	/**
	 * Draws eight road rows from far to near, starting eight segments past the camera and stepping
	 * back one segment per row; the row number picks the edge sprite and shoulder shade. Segment
	 * parity flips stripe between 0 and 10, alternating edge sets 41..48 and 51..58. Also sets
	 * cameraDistance and playerSegment for later steps. Example: a player at 200 gives
	 * cameraDistance 189; segment 26 lands at y 105, segment 19 at y 201 with half-width 242.
	 */
	void drawRoad(int viewX, int viewDistance) {
		cameraDistance = carPosition[playerIndex] - 11;
		int seg = cameraDistance / segmentDistance;
		seg += 8;
		int stripe = 0;
		if (seg == (seg / 2) * 2) {
			stripe = 10;
		}
		playerSegmentBase = cameraDistance / segmentDistance;
		playerSegment = playerSegmentBase + 1;
		int roadLayer = 1;
		for (int layer = 1; layer <= 8; layer++) {
			int dist = cameraDistance + 80 - seg * segmentDistance;
			int scaled = dist * scaleTable[dist + 50];
			// Top of the pit structure, 70 - scaled / 120: 66 for the far row above and -14 for
			// the near one, so near posts reach the top of the view.
			int yTop = 70 - scaled / 120;
			int mid = scaled / 100;
			int scale = scaleTable[mid];
			int halfW = trackWidth[seg] * scale / 100;
			int leftX = trackCenterX[seg] - halfW - cameraX;
			int rightX = trackCenterX[seg] + halfW - cameraX;
			mid += 100;
			int shiftX = -(carSteer[playerIndex] * (viewHeight - 30 - mid)) / 100;
			int leftXs = leftX + shiftX;
			int rightXs = rightX + shiftX;
			int yBase = mid + trackSlope[seg];
			int hgt = 2 + layer * 2;
			int w = 2 + layer * 2;
			// Shoulder band under the edges on every other row, shaded in three steps: rows 1..3,
			// 4..5 and 6..8.
			if (stripe == 0) {
				backGraphics.setColor(14540236);
				if (layer > 3) {
					backGraphics.setColor(12303274);
				}
				if (layer > 5) {
					backGraphics.setColor(8947831);
				}
				backGraphics.fillRect(viewWidth / 2 + leftXs - 30, yBase - hgt,
						rightXs - leftXs + 60, hgt);
			}
			// On stripe-0 rows, segments strictly between pitStart and pitStart + 20 draw posts at
			// both edges and a bar across from yTop instead of edge sprites; stripe-10 rows there
			// draw no edge.
			if (seg > pitStart && seg < pitStart + 20) {
				if (stripe == 0) {
					backGraphics.setColor(4473890);
					backGraphics.fillRect(viewWidth / 2 + leftXs - 20, yTop, w, yBase - yTop);
					backGraphics.setColor(5592354);
					backGraphics
							.fillRect(viewWidth / 2 + leftXs - 20, yTop, w - 2, yBase - yTop);
					backGraphics.setColor(7829282);
					backGraphics.fillRect(viewWidth / 2 + leftXs - 19, yTop, 2, yBase - yTop);
					backGraphics.setColor(3355426);
					backGraphics.fillRect(viewWidth / 2 + rightXs + 20, yTop, w - 2, yBase
							- yTop);
					backGraphics.setColor(5592354);
					backGraphics.fillRect(viewWidth / 2 + rightXs + 20, yTop, w / 2, yBase
							- yTop);
					backGraphics.setColor(8947746);
					backGraphics.fillRect(viewWidth / 2 + leftXs - 20, yTop, rightXs - leftXs
							+ 50, hgt);
					backGraphics.setColor(10066210);
					backGraphics.fillRect(viewWidth / 2 + leftXs - 20, yTop, rightXs - leftXs
							+ 50, hgt / 2);
					backGraphics.setColor(12303138);
					backGraphics.fillRect(viewWidth / 2 + leftXs - 20, yTop + 1, rightXs
							- leftXs + 50, hgt / 5);
				}
			} else{
				backGraphics.drawImage(sprites[40 + roadLayer + stripe],
						viewWidth / 2 + leftXs, yBase, Graphics.BOTTOM | Graphics.RIGHT);
				backGraphics.drawImage(sprites[40 + roadLayer + stripe],
						viewWidth / 2 + rightXs, yBase, Graphics.BOTTOM | Graphics.LEFT);
			}
			seg--;
			roadLayer++;
			stripe = 10 - stripe;
		}
	}
	/**
	 * Returns 0..limit - 1 by taking the remainder of a signed int and flipping negatives; a limit
	 * of 0 throws ArithmeticException.
	 */
	public int randomInt(int limit) {
		int value = random.nextInt() % limit;
		if (value < 0) {
			value *= -1;
		}
		return value;
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Swaps the display to the one-item form showing text and stops run's repaint calls; showGame
	 * reverses both.
	 */
	private void showMessage(String text) {

		setRepaintRequested(false);

		messageItem.setText(text);
		display.setCurrent(form);

	}

	/**
	 * Copies a w by h window of source, offset by x and y, into a new DirectUtils image. For fade
	 * below 15, it reads the pixels as 4444 ARGB, ORs (15 - fade) into each alpha nibble and
	 * writes them back. Fade 0 makes every pixel fully opaque, while fade 10 only adds alpha bits
	 * 5. Fade 15 or more returns the plain copy. The OR can raise alpha bits but never clear them.
	 */
	public Image fadeImage(Image source, int x, int y, int w, int h, int fade) {
		int pixelCount;
		short[] pixels;
		Image faded = DirectUtils.createImage(w, h, 32512);

		Graphics graphics = faded.getGraphics();
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

		//Draw the image (or any part of it) to the destination position
		directGraphics.drawImage(source, x, y, Graphics.TOP | Graphics.LEFT, 0);

		//If the alpha value is less than 15, update the image alpha channel
		if (fade < 15) {
			pixelCount = w * h + w;
			pixels = new short[pixelCount];

			//Get the pixel array
			directGraphics.getPixels(pixels, 0, w, 0, 0, w, h,
							  DirectGraphics.TYPE_USHORT_4444_ARGB);
			short mask;
			mask = (short)((15 - fade) << 12);

			for (int px = 0; px < pixelCount; px++) {
				pixels[px] |= mask;
			}

			directGraphics.drawPixels(pixels, false, 0, w, 0, 0, w, h, 0,
								   DirectGraphics.TYPE_USHORT_4444_ARGB);
			pixels = null;
		}

		return faded;
	}

	public void setRepaintRequested(boolean requested) {
		repaintRequested = requested;
	}

	/**
	 * Runs one game frame per call: the splash on the first two calls, then a race frame
	 * (gameState 0 or less) or the title sequence, then time-over and wipe overlays, and finally
	 * the buffer copy. All simulation happens here, so game speed follows the paint rate.
	 */
	protected void paint(Graphics graphics) {

		// Capped at 9999 so the counter cannot wrap back into the splash range.
		if(startupFrames < 9999) {
			startupFrames++;
		}

		if (startupFrames <= 2) {
			backGraphics.drawImage(sprites[0],  28, 85, Graphics.LEFT
							| Graphics.TOP);
			// Loading on the second call lets the splash drawn on the first call reach the screen
			// before the image loads.
			if(startupFrames == 2) {
				loadSprites();
			}
		}else{
			int car;
			int seg;

			// After the splash, a stopped game returns before the buffer copy, so the screen keeps
			// its last frame.
			if (!running) {
				return;
			}

			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(backGraphics);

			frame2Tick++;
			if (frame2Tick > 2) {
				frame2Tick = 1;
			}
			frame5Tick++;
			if (frame5Tick > 5) {
				frame5Tick = 1;
			}
			frame10Tick++;
			if (frame10Tick > 10) {
				frame10Tick = 1;
			}
			frame15Tick++;
			if (frame15Tick > 15) {
				frame15Tick = 1;
			}
			frame200Tick++;
			if (frame200Tick > 200) {
				frame200Tick = 1;
			}
			frame50Tick++;
			if (frame50Tick > 50) {
				frame50Tick = 1;
			}
			frame100Tick++;
			if (frame100Tick > 100) {
				frame100Tick = 1;
			}
			// Look-ahead for the turn sign: a left turn is flagged when centres 10 and 14 segments
			// ahead both lie more than 8 units left of those 5 and 7 ahead; the mirrored test
			// flags a right turn.
			seg = playerSegment;
			turnDirection = 0;
			if (trackCenterX[seg + 10] < trackCenterX[seg + 5] - 8) {
				if (trackCenterX[seg + 14] < trackCenterX[seg + 7] - 8) {
					turnDirection = -1;
				}
			}
			if (trackCenterX[seg + 10] > trackCenterX[seg + 5] + 8) {
				if (trackCenterX[seg + 14] > trackCenterX[seg + 7] + 8) {
					turnDirection = 1;
				}
			}
			if (gameState <= 0) {
				if (readyTimer < 1) {
					// Throttle adds 110 per frame and drag keeps 98.5%, so a held throttle settles
					// where (s + 110) * 0.985 = s, about 7200. That is just above the 6900 that
					// fills the speed bar.
					if (key2Held || key0Held) {
						carSpeed[playerIndex] += 110;
					}
					if (key8Held) {
						carSpeed[playerIndex] *= 95;
						carSpeed[playerIndex] /= 100;
					}
					carSpeed[playerIndex] *= 985;
					carSpeed[playerIndex] /= 1000;
					// steerAngle (-15..15) is the visual lean and eases back by 1 per frame after
					// release. carSteer grows by 15 per held frame with no cap and keeps its value
					// after release; only opposite steering, a collision or setupRace changes it.
					// Each steering frame also costs 1% speed.
					if (key4Held || keyLeftHeld) {
						steerAngle--;
						if (steerAngle < -15) {
							steerAngle = -15;
						}
						carSteer[playerIndex] -= 15;
						carSpeed[playerIndex] *= 990;
						carSpeed[playerIndex] /= 1000;
					} else if (steerAngle < 0) {
						steerAngle++;
					}
					if (key6Held || keyRightHeld) {
						steerAngle++;
						if (steerAngle > 15) {
							steerAngle = 15;
						}
						carSteer[playerIndex] += 15;
						carSpeed[playerIndex] *= 990;
						carSpeed[playerIndex] /= 1000;
					} else if (steerAngle > 0) {
						steerAngle--;
					}
				}
				// Frame by |steerAngle|: 0 or 1 uses frame 1, 2 to 5 use the same number, and 6 or
				// more uses frame 6.
				carFrame = 1;
				if (steerAngle < -1) {
					carFrame = 2;
				}
				if (steerAngle < -2) {
					carFrame = 3;
				}
				if (steerAngle < -3) {
					carFrame = 4;
				}
				if (steerAngle < -4) {
					carFrame = 5;
				}
				if (steerAngle < -5) {
					carFrame = 6;
				}
				if (steerAngle > 1) {
					carFrame = 2;
				}
				if (steerAngle > 2) {
					carFrame = 3;
				}
				if (steerAngle > 3) {
					carFrame = 4;
				}
				if (steerAngle > 4) {
					carFrame = 5;
				}
				if (steerAngle > 5) {
					carFrame = 6;
				}
				// Background set by trackIndex. Each layer scrolls by cameraX + cameraOffset
				// divided by a larger number for further layers. Three copies 210 apart cover the
				// view.
				if (trackIndex == 1) {
					int bgFar = (cameraX + cameraOffset) / 10;
					backGraphics.drawImage(sprites[11], -220 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[11], -10 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[11], 200 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[31], 0, 90, Graphics.LEFT
									| Graphics.TOP);
					int bgMid = (cameraX + cameraOffset) / 7;
					backGraphics.drawImage(sprites[12], 190 - bgMid, 60, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[12], 40 - bgMid, 60, Graphics.LEFT
									| Graphics.TOP);
					int bgNear = (cameraX + cameraOffset) / 6;
					backGraphics.drawImage(sprites[13], 290 - bgNear, 47, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[13], 90 - bgNear, 47, Graphics.LEFT
									| Graphics.TOP);
				}
				if (trackIndex == 2) {
					int bgFar = (cameraX + cameraOffset) / 10;
					backGraphics.drawImage(sprites[14], -220 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[14], -10 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[14], 200 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[31], 0, 90, Graphics.LEFT
									| Graphics.TOP);
				}
				if (trackIndex == 3) {
					int bgFar = (cameraX + cameraOffset) / 10;
					backGraphics.drawImage(sprites[15], -220 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[15], -10 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[15], 200 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[31], 0, 90, Graphics.LEFT
									| Graphics.TOP);
				}
				if (trackIndex == 4) {
					int bgFar = (cameraX + cameraOffset) / 10;
					backGraphics.drawImage(sprites[16], -220 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[16], -10 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[16], 200 - bgFar, 0, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[31], 0, 90, Graphics.LEFT
									| Graphics.TOP);
				}
				// Tree copies scroll at 1/5 and 1/4 of the camera offset, one step nearer than the
				// backgrounds.
				int treeA = (cameraX + cameraOffset) / 5;
				backGraphics.drawImage(sprites[21], 60 - treeA, 45, Graphics.TOP
								| Graphics.RIGHT);
				int treeB = (cameraX + cameraOffset) / 4;
				backGraphics.drawImage(sprites[21], 130 - treeB, 45, Graphics.TOP
								| Graphics.LEFT);
				int treeC = (cameraX + cameraOffset) / 5;
				backGraphics.drawImage(sprites[21], 310 - treeC, 45, Graphics.TOP
								| Graphics.RIGHT);
				int treeD = (cameraX + cameraOffset) / 4;
				backGraphics.drawImage(sprites[21], 380 - treeD, 45, Graphics.TOP
								| Graphics.LEFT);
				// Ground strips move with the slope of segments 6, 4 and 2 ahead of the player's,
				// with higher strips using further segments.
				backGraphics.drawImage(sprites[32], 0, 90 + trackSlope[playerSegment + 6], Graphics.LEFT
								| Graphics.TOP);
				backGraphics.drawImage(sprites[33], 0, 130 + trackSlope[playerSegment + 4], Graphics.LEFT
								| Graphics.TOP);
				backGraphics.drawImage(sprites[34], 0, 180 + trackSlope[playerSegment + 2], Graphics.LEFT
								| Graphics.TOP);
				// Collisions wait until startDelay's 50 frames have passed, then run every second
				// frame.
				if (startDelay > 0) {
					startDelay--;
				}else{
					if (frame2Tick == 1) {
						resolveCarCollisions();
					}
				}
				if (readyTimer < 1) {
					updateCarPhysics();
				}
				// Every 12 units of travel kicks bumpShake: from 0, with velocity -12 and +4
				// gravity, it goes -12, -20, -24, -24, -20, -12, 0. In drawCars this lifts the
				// player's car by up to 4 pixels.
				if (cameraDistance > nextBumpDistance) {
					nextBumpDistance = cameraDistance + 12;
					if (bumpShake >= 0) {
						bumpShakeVel = -12;
					}
				}
				bumpShake += bumpShakeVel;
				bumpShakeVel += 4;
				if (bumpShake > 0) {
					bumpShake = 0;
				}
				// drawRoad replaces this with the player's distance minus 11 before the cars are
				// sorted and drawn.
				cameraDistance = carPosition[playerIndex];

				drawRoad(cameraX, cameraDistance);

				// Draw order is re-sorted only every fifth frame; in between, drawCars reuses the
				// last order.
				if (frame5Tick == 1) {
					sortCarsByDistance();
				}
				drawCars();

				// Each live effect shows smoke frame 1..5, moves by its step, and frees its slot
				// after frame 5.
				for (int fx = 1; fx <= effectCount; fx++) {
					if (effectFrame[fx] <= 0) {
						continue;
					}
					int frameNo = effectFrame[fx];
					backGraphics.drawImage(sprites[180 + frameNo], effectX[fx] - 20,
							effectY[fx] - 12, Graphics.LEFT | Graphics.TOP);
					effectX[fx] += effectDX[fx];
					effectY[fx] += effectDY[fx];
					if (effectFrame[fx] >= 5) {
						effectFrame[fx] = 0;
					}else{
						effectFrame[fx]++;
					}
				}
				// Place is 1 plus the number of cars with a larger lap-weighted distance; ties go
				// to the player. On level 1, lap 2 at distance 100 scores 100 + 2 * 2400 = 4900,
				// ahead of any car still on lap 1.
				playerPlace = 1;
				for (car = 1; car <= carCount; car++) {
					if (carPosition[car] + carLap[car] * segmentRange * segmentDistance > carPosition[playerIndex]
									+ carLap[playerIndex] * segmentRange * segmentDistance) {
						playerPlace++;
					}
				}
				if (readyTimer < 1) {
					if (turnDirection < 0) {
						backGraphics.drawImage(sprites[61], 70, 70, Graphics.LEFT
										| Graphics.TOP);
					}
					if (turnDirection > 0) {
						directGraphics.drawImage(sprites[61], 70, 70,
								Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
				if (lapBannerTimer > 0) {
					// Blinks the lap banner on 7 of every 15 frames for its 100-frame run.
					if (frame15Tick < 8) {
						backGraphics.drawImage(sprites[82 + lapNumber], (viewWidth / 2) - 25,
								viewHeight / 2, Graphics.LEFT | Graphics.BOTTOM);
					}
					lapBannerTimer--;
				}
				// Place and lap HUD stay hidden while any banner or end timer is running.
				if (lapBannerTimer < 1 && raceEndTimer < 1) {
					if (finishTimer < 1) {
						if (this.gameOverTimer < 1) {
							if (bannerTimer < 1) {
								backGraphics.drawImage(sprites[72 + playerPlace],  8, 5,
										Graphics.LEFT | Graphics.TOP);
								backGraphics.drawImage(sprites[82 + lapNumber], viewWidth - 40, 10, Graphics.RIGHT
												| Graphics.TOP);
							}
						}
					}
				}
				// Ready banner for 50 frames; reaching 0 releases input and physics.
				if (readyTimer > 0) {
					readyTimer++;
					backGraphics.drawImage(sprites[66], 51, 95, Graphics.LEFT
									| Graphics.TOP);
					if (readyTimer > 50) {
						readyTimer = 0;
					}
				}
				// Finish sequence: place shows at once and the verdict after 15 frames. Place 3 or
				// better qualifies, or shows congratulations past level 4; anything worse shows
				// game over. The wipe starts at frame 50, and at 71 the next level or the title
				// follows.
				if (raceEndTimer > 0) {
					raceEndTimer++;
					backGraphics.drawImage(sprites[72 + playerPlace], 24, 65, Graphics.LEFT
									| Graphics.TOP);
					backGraphics.drawImage(sprites[62], 77, 78, Graphics.LEFT
									| Graphics.TOP);
					if (raceEndTimer > 15) {
						if (playerPlace <= 3) {
							if (difficulty > 4) {
								backGraphics.drawImage(sprites[65], 10, 107, Graphics.LEFT
												| Graphics.TOP);
							}else{
								backGraphics.drawImage(sprites[64], 18, 108, Graphics.LEFT
												| Graphics.TOP);
							}
						}
					}
					if (raceEndTimer > 15) {
						if (playerPlace > 3) {
							backGraphics.drawImage(sprites[63], 30, 108, Graphics.LEFT
											| Graphics.TOP);
						}
					}
					if (raceEndTimer == 50) {
						fadeOutTimer = 1;
					}
					if (raceEndTimer > 70) {
						raceEndTimer = 0;
						// Losing, or winning past level 4, returns to the title; otherwise
						// setupRace for the next level also resets the wipe timers.
						if (difficulty > 4 || playerPlace > 3) {
							restartRace();
						}else{
							setupRace(difficulty + 1);
						}
					}
				}
				int hudX = 140;
				int hudY = 180;
				int barW = 30;
				// The clock runs on every race frame, ready banner included, and stops during the
				// finish sequence; reaching 1 starts time-over.
				if (raceEndTimer <= 0) {
					timeLeft--;
				}
				if (timeLeft == 1) {
					timeOverTimer = 1;
				}
				// Example: 750 of 1500 frames left fills 15 of the 30 pixels; after time-over the
				// count goes negative and the fill stays 0.
				int timeFill = timeLeft * barW / timeLimit;
				if (timeFill < 0) {
					timeFill = 0;
				}
				backGraphics.drawImage(sprites[70], hudX - 35, hudY, Graphics.LEFT
								| Graphics.TOP);
				backGraphics.setColor(16777215);
				backGraphics.fillRect(hudX - 1, hudY - 1, 32, 7);
				backGraphics.setColor(9830424);
				backGraphics.fillRect(hudX, hudY, barW, 5);
				backGraphics.setColor(16380928);
				backGraphics.fillRect(hudX, hudY, timeFill, 5);
				hudY += 11;
				// A speed of 6900 fills the full 30 pixels, and the fill is clamped both ways.
				int speedFill = carSpeed[playerIndex] * barW / 6900;
				if (speedFill > barW) {
					speedFill = barW;
				}
				if (speedFill < 0) {
					speedFill = 0;
				}
				backGraphics.drawImage(sprites[71], hudX - 35, hudY, Graphics.LEFT
								| Graphics.TOP);
				backGraphics.setColor(16777215);
				backGraphics.fillRect(hudX - 1, hudY - 1, 32, 7);
				backGraphics.setColor(9830424);
				backGraphics.fillRect(hudX, hudY, barW, 5);
				backGraphics.setColor(4521728);
				backGraphics.fillRect(hudX, hudY, speedFill, 5);
			}else{
				// Title sequence: gameState 1 arms the fade-in. Each frame before key 1 forces 99,
				// then the increment below makes 100, holding the title. Key 1 sets 101, which
				// starts the fade-out. Counting on reaches 120, where setupRace(1) resets
				// gameState to 0 and the race begins.
				if (gameState == 1) {
					fadeInTimer = 20;
					readyTimer = 0;
				}
				if (gameState > 0) {
					if (gameState <= 100) {
						gameState = 99;
						// Scrolls left 1 pixel a frame and wraps by 160, the spacing of the three
						// copies, so the strip repeats seamlessly.
						titleScroll--;
						if (titleScroll < -160) {
							titleScroll += 160;
						}
						backGraphics.drawImage(sprites[67], titleScroll, 0, Graphics.LEFT
										| Graphics.TOP);
						backGraphics.drawImage(sprites[67], titleScroll + 160, 0,
								Graphics.LEFT | Graphics.TOP);
						backGraphics.drawImage(sprites[67], titleScroll + 320, 0,
								Graphics.LEFT | Graphics.TOP);
						backGraphics.drawImage(sprites[68], 0, 0, Graphics.LEFT
										| Graphics.TOP);
						if (key1Held) {
							gameState = 101;
						}
					}
				}
				if (gameState > 100) {
					if (gameState == 101) {
						fadeOutTimer = 1;
					}
					if (gameState == 120) {
						setupRace(1);
					}
				}
				if (gameState > 0) {
					gameState++;
				}
			}
			// Time-over banner until the counter reaches 70, then back to the title; the race
			// keeps running underneath it.
			if (timeOverTimer > 0) {
				timeOverTimer++;
				backGraphics.drawImage(sprites[69], 48, 90, Graphics.LEFT
								| Graphics.TOP);
				if (timeOverTimer == 70) {
					restartRace();
				}
			}
			// The wipe closes from all four sides, 10 pixels a step vertically and 8.7 sideways,
			// covering the 176 by 208 view from about value 11. fadeOutTimer keeps growing until
			// setupRace clears it.
			if (fadeOutTimer > 0) {
				fadeOutTimer++;
				int wipeStep = fadeOutTimer * 100;
				int wipeSide = fadeOutTimer * 87 / 10;
				int wipeTop = wipeStep / 10;
				backGraphics.setColor(17527);
				backGraphics.fillRect(0, 0, viewWidth, wipeTop);
				backGraphics.fillRect(0, viewHeight - wipeTop, viewWidth, wipeTop);
				backGraphics.fillRect(0, 0, wipeSide, viewHeight);
				backGraphics.fillRect(viewWidth - wipeSide, 0, wipeSide, viewHeight);
			}
			// Reverse wipe counting 20 down to 0: the view stays covered for the first frames and
			// is fully open at the end.
			if (fadeInTimer > 0) {
				fadeInTimer--;
				int wipeStep = fadeInTimer * 100;
				int wipeSide = fadeInTimer * 87 / 10;
				int wipeTop = wipeStep / 10;
				backGraphics.setColor(17527);
				backGraphics.fillRect(0, 0, viewWidth, wipeTop);
				backGraphics.fillRect(0, viewHeight - wipeTop, viewWidth, wipeTop);
				backGraphics.fillRect(0, 0, wipeSide, viewHeight);
				backGraphics.fillRect(viewWidth - wipeSide, 0, wipeSide, viewHeight);
			}
		}

		graphics.drawImage(backBuffer, 0, 0, Graphics.TOP
						| Graphics.LEFT);

		// The back key exits from inside paint, after this frame has been copied to the screen.
		if (keyBackHeld) {
			exitGame();
		}
	}

	/**
	 * running must be true before the thread starts, because run exits as soon as it finds it
	 * false.
	 */
	void startGame() {
		running = true;
		display.setCurrent(this);
		gameThread = new Thread(this);
		setRepaintRequested(true);
		gameThread.start();

	}

	/**
	 * A hideNotify for a canvas that is still shown (a host's late one after setCurrent of the
	 * current canvas) leaves painting on.
	 */
	protected void hideNotify() {
		setRepaintRequested(isShown());
	}

	protected void showNotify() {
		setRepaintRequested(true);
	}

	public void onStop() {

	}

	/**
	 * Ends the run loop at its next check, and makes paint and the key handlers return early until
	 * startGame runs again.
	 */
	public void stopGame() {
		running = false;

	}

	/**
	 * Stops the loop, sleeps 200 ms so run can see running false, then asks the MIDlet to destroy
	 * itself; exceptions from either step are ignored.
	 */
	public void exitGame() {
		running = false;
		try {
			Thread.sleep(200);
		} catch (Exception ex) {
		}
		System.out.println("Exit...");
		try {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} catch (Exception ex) {

		}
	}

	public void keyRepeated(int keyCode) {

	}

	/**
	 * Turns a key code into a held flag. Negative codes are the device's game and soft keys, space
	 * also counts as fire, and -8 or 8 sets the back flag that paint turns into exitGame. Other
	 * codes are kept as text in lastKeyText.
	 */
	public void keyPressed(int keyCode) {
		if (!running) {
			return;
		}
		lastKeyText = "";		
		switch (keyCode) {
		case KEY_NUM0:
			key0Held = true;
			return;
		case KEY_NUM1:
			key1Held = true;
			return;
		case KEY_NUM2:
			key2Held = true;
			return;
		case KEY_NUM3:
			key3Held = true;
			return;
		case KEY_NUM4:
			key4Held = true;
			return;
		case KEY_NUM5:
			key5Held = true;
			return;
		case KEY_NUM6:
			key6Held = true;
			return;
		case KEY_NUM7:
			key7Held = true;
			return;
		case KEY_NUM8:
			key8Held = true;
			return;
		case KEY_NUM9:
			key9Held = true;
			return;
		case KEY_STAR:
			keyStarHeld = true;
			return;
		case KEY_POUND:
			keyHashHeld = true;
			return;
		case -1:
			keyUpHeld = true;
			return;
		case -2:
			keyDownHeld = true;
			return;
		case -6:
			softLeftHeld = true;
			return;
		case -7:
			softRightHeld = true;
			return;
		case -3:
			keyLeftHeld = true;
			return;
		case -4:
			keyRightHeld = true;
			return;
		case -5:
			keyFireHeld = true;
			return;
		case 32: //space
			keyFireHeld = true;						
			return;
		case -8:
		case 8:
			keyBackHeld = true;
			return;
		default:
			lastKeyText = keyCode + "";
		}
	}

	/**
	 * Clears the matching flag; while running is false, releases are ignored, so a flag set before
	 * stopGame stays set.
	 */
	public void keyReleased(int keyCode) {
		if (!running) {
			return;
		}
		switch (keyCode) {
		case KEY_NUM0:
			key0Held = false;
			return;
		case KEY_NUM1:
			key1Held = false;
			return;
		case KEY_NUM2:

			key2Held = false;
			return;
		case KEY_NUM3:
			key3Held = false;
			return;
		case KEY_NUM4:
			key4Held = false;
			return;
		case KEY_NUM5:
			key5Held = false;
			return;
		case KEY_NUM6:
			key6Held = false;
			return;
		case KEY_NUM7:
			key7Held = false;
			return;
		case KEY_NUM8:
			key8Held = false;
			return;
		case KEY_NUM9:
			key9Held = false;
			return;
		case KEY_STAR:
			keyStarHeld = false;
			return;
		case KEY_POUND:
			keyHashHeld = false;
			return;
		case -1:
			keyUpHeld = false;
			return;
		case -2:
			keyDownHeld = false;
			return;
		case -6:
			softLeftHeld = false;
			return;
		case -7:
			softRightHeld = false;
			return;
		case -3:
			keyLeftHeld = false;
			return;
		case -4:
			keyRightHeld = false;
			return;
		case -5:
			keyFireHeld = false;
			return;
		case 32: //space
			keyFireHeld = false;
			return;
		case -8:
		case 8:
			keyBackHeld = false;
			return;
		}
	}

	private void showGame() {
		display.setCurrent(this);
		setRepaintRequested(true);
	}

	/**
	 * Little-endian: the low byte comes first, so bytes 0x34 and 0x12 read as 0x1234. Masking with
	 * 0xff keeps a negative low byte from spreading sign bits.
	 */
	private short readShort(byte data[], int offset) {
		return (short) ((data[offset] & 0xff | (data[offset + 1] & 0xff) << 8));
	}

	/**
	 * Inverse of readShort: 0x1234 stores 0x34, then 0x12.
	 */
	public void writeShort(byte data[], short value, int offset) {
		data[offset] = (byte) (value & 0xff);
		data[offset + 1] = (byte) (value >> 8);
	}

	/**
	 * Requests a repaint about every 5 ms while repaintRequested is set; the actual frame rate is
	 * whatever the device's repaint cycle delivers.
	 */
	public void run() {
		while (running) {

			if (repaintRequested) {
				repaint();
			}
			try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}
		}
	}

}
