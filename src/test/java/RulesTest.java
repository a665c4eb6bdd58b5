/*
 * Calls RacingCanvas's rule methods one at a time on the canvas Host.title leaves with the
 * emulator's loop idle, setting the fields each rule reads and checking the fields it writes.
 * Level setup, draw order, bumps, rival steering, the lap wrap and the race end are covered; the
 * last steps frames with Host.frames. Per-car arrays run from index 1 and slice copies cars 1 to 5
 * for whole-grid comparisons.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on, called on the canvas that the emulator started. */
public class RulesTest {

	/**
	 * The player's index, the car whose place and bumps are checked below.
	 */
	private static final int PLAYER = 3;

	@Test
	public void setupRaceBuildsTheGridCarsAndTrackOfEachLevel() {
		RacingCanvas rc = Host.title();
		// Per-level expectations, at entry level - 1, for levels 1 to 5.
		int[] timeLimit = { 1500, 1800, 2300, 2700, 2700 };
		int[] trackIndex = { 1, 2, 3, 4, 1 };
		// level 5 keeps the track that level 4 built
		int[] segmentRange = { 240, 340, 390, 440, 440 };
		int[] trackWidth = { 240, 240, 220, 200, 200 };
		// Top speeds of rivals 1, 2, 4 and 5; car 1 stays at 10000 on every level.
		int[][] rivalMax = { { 10000, 4000, 6400, 8000 }, { 10000, 4800, 7200, 8400 },
				{ 10000, 5600, 8000, 9200 }, { 10000, 6800, 9200, 10400 },
				{ 10000, 6800, 9200, 10400 } };
		int[] rivals = { 1, 2, 4, 5 };
		for (int level = 1; level <= 5; level++) {
			rc.setupRace(level);
			String at = "level " + level;
			assertEquals(at, timeLimit[level - 1], rc.timeLimit);
			assertEquals(at, rc.timeLimit, rc.timeLeft);
			assertEquals(at, trackIndex[level - 1], rc.trackIndex);
			assertEquals(at, segmentRange[level - 1], rc.segmentRange);
			assertEquals(at, trackWidth[level - 1], rc.trackWidth[1]);
			// The grid is the same on every level: the player, car 3, starts at x -140 and
			// position 50 with cars 4 and 5, and all cars start on lap 1 at rest.
			assertArrayEquals(at, new int[] { -70, 70, -140, 0, 140 }, slice(rc.carX));
			assertArrayEquals(at, new int[] { 80, 80, 50, 50, 50 }, slice(rc.carPosition));
			assertArrayEquals(at, new int[] { 100, 110, 120, 100, 110 }, slice(rc.carSpriteBase));
			assertArrayEquals(at, new int[] { 1, 1, 1, 1, 1 }, slice(rc.carLap));
			assertArrayEquals(at, new int[5], slice(rc.carSpeed));
			for (int i = 0; i < rivals.length; i++) {
				int car = rivals[i];
				assertEquals(at + " car " + car, rivalMax[level - 1][i], rc.carMaxSpeed[car]);
				// Each rival starts aiming at its top speed, with an acceleration from 100 to 298.
				assertEquals(rc.carMaxSpeed[car], rc.carTargetSpeed[car]);
				assertTrue(rc.carAccel[car] >= 100 && rc.carAccel[car] <= 298);
			}
			// From each segment to the next, the change in bend and the change in slope each stay
			// within 3.
			for (int seg = 1; seg <= rc.segmentRange; seg++) {
				int curve = rc.trackCenterX[seg + 1] - rc.trackCenterX[seg];
				int lastCurve = rc.trackCenterX[seg] - rc.trackCenterX[seg - 1];
				assertTrue(at + " bends gradually", Math.abs(curve - lastCurve) <= 3);
				assertTrue(at + " slopes gradually", Math.abs(rc.trackSlope[seg] - rc.trackSlope[seg - 1]) <= 3);
			}
		}
		// scaleTable maps 0 to 200 each to itself.
		for (int i = 0; i <= 200; i++) {
			assertEquals(i, rc.scaleTable[i]);
		}
	}

	@Test
	public void sortCarsByDistanceDrawsFarToNearAndDropsCarsOutOfRange() {
		RacingCanvas rc = Host.title();
		rc.cameraDistance = 500;
		// slots are (600 - position) / 3: car 2 in 1, cars 3 and 1 share 3, 4 is in 0, 5 in 50
		int[] position = { 590, 597, 589, 598, 450 };
		for (int car = 1; car <= 5; car++) {
			rc.carPosition[car] = position[car - 1];
			// Every slot starts at 9, so a 0 in the result shows the method cleared it.
			rc.drawOrder[car] = 9;
		}
		rc.sortCarsByDistance();
		// Car 2 comes first, then car 3 before car 1 in their shared slot; cars 4 and 5 are
		// dropped, leaving zeros.
		assertArrayEquals(new int[] { 2, 3, 1, 0, 0 }, slice(rc.drawOrder));
	}

	@Test
	public void aBumpPushesBothApartAndSlowsTheCarBehind() {
		RacingCanvas rc = Host.title();
		// { rival, rival's distance and x from the player, player's speed, rival's speed, push }
		int[][] cases = { { 4, 5, 20, 2000, 4400, 1 }, { 2, -5, -20, 4400, 2000, -1 },
				{ 4, 10, 0, 4000, 4000, 0 }, { 4, 0, 50, 4000, 4000, 0 } };
		for (int i = 0; i < cases.length; i++) {
			int rival = cases[i][0];
			for (int car = 1; car <= 5; car++) {
				// Cars stand 1000 positions apart so only the chosen rival is near the player.
				rc.carPosition[car] = 1000 * car;
				rc.carX[car] = 0;
				rc.carSteer[car] = 0;
				rc.carSpeed[car] = 4000;
			}
			rc.carPosition[rival] = rc.carPosition[PLAYER] + cases[i][1];
			rc.carX[rival] = cases[i][2];
			rc.resolveCarCollisions();
			String at = "case " + i;
			// Case 0: the rival 5 ahead and 20 right gains 10% to 4400 while the player behind
			// halves to 2000; case 1 mirrors it with the rival behind. A gap of 10 positions, or
			// of 50 sideways, changes nothing; pushes set steers from 5 to 9, away from each
			// other.
			assertEquals(at, cases[i][3], rc.carSpeed[PLAYER]);
			assertEquals(at, cases[i][4], rc.carSpeed[rival]);
			int push = cases[i][5];
			assertTrue(at, push == 0 ? rc.carSteer[rival] == 0 && rc.carSteer[PLAYER] == 0
					: push * rc.carSteer[rival] >= 5 && push * rc.carSteer[rival] <= 9
							&& -push * rc.carSteer[PLAYER] >= 5 && -push * rc.carSteer[PLAYER] <= 9);
		}
	}

	@Test
	public void rivalsKeepAboveACrawlAndSteerTowardTheCentre() {
		RacingCanvas rc = Host.race(1);
		int centre = rc.trackCenterX[rc.carPosition[1] / 10 + 1];
		boolean steered = false;
		// Up to 60 calls, each restoring a zero target, the rival 100 left of the centre and
		// frame10Tick at 1, must raise the target to 601..1000 every time and at least once set a
		// steer target from 2 to 4.
		for (int i = 0; i < 60 && !steered; i++) {
			rc.carTargetSpeed[1] = 0;
			rc.carX[1] = centre - 100;
			rc.frame10Tick = 1;
			rc.updateCarPhysics();
			assertTrue(rc.carTargetSpeed[1] >= 601 && rc.carTargetSpeed[1] <= 1000);
			steered = rc.carSteerTarget[1] >= 2 && rc.carSteerTarget[1] <= 4;
		}
		assertTrue("a rival left of the centre steers right", steered);
	}

	@Test
	public void aLapShiftsTheCarsByTheCentreLineJumpAndTheThirdEndsTheRace() {
		RacingCanvas rc = Host.race(1);
		// Segment 200 is taken as the lap's last, so dx is the jump from its centre line to
		// segment 1's.
		rc.playerSegment = 200;
		int dx = rc.trackCenterX[1] - rc.trackCenterX[200];
		int x1 = rc.carX[1];
		int camera = rc.cameraX;
		int offset = rc.cameraOffset;
		// Lap 2 shifts car x and the camera by dx, the camera offset the other way, puts the
		// player in segment 1 and shows the banner for 100; lap 3 clears the banner and starts the
		// end timer.
		rc.onLapComplete(2);
		assertEquals(x1 + dx, rc.carX[1]);
		assertEquals(camera + dx, rc.cameraX);
		assertEquals(offset - dx, rc.cameraOffset);
		assertEquals(1, rc.playerSegment);
		assertEquals(100, rc.lapBannerTimer);
		assertEquals(0, rc.raceEndTimer);
		rc.onLapComplete(3);
		assertEquals(0, rc.lapBannerTimer);
		assertEquals(1, rc.raceEndTimer);
	}

	@Test
	public void theRaceEndSendsALoserAndTheLastLevelToTheTitle() {
		RacingCanvas rc = Host.race(1);
		// three rivals a lap ahead: place 4, game over
		for (int car = 1; car <= 5; car++) {
			rc.carLap[car] = car == 5 ? 0 : car == PLAYER ? 2 : 3;
		}
		// With the end timer at 1, place 4 shows through 69 frames while the clock holds; the 70th
		// returns to the title.
		rc.raceEndTimer = 1;
		int clock = rc.timeLeft;
		Host.frames(rc, 69);
		assertEquals(4, rc.playerPlace);
		assertEquals("the clock stops at the race end", clock, rc.timeLeft);
		Host.frames(rc, 1);
		assertEquals("back to the title", 1, rc.gameState);

		rc.setupRace(4);
		rc.setupRace(5);
		Host.frames(rc, 50);
		// Only the player on lap 2 gives place 1; winning level 5 still goes to the title with
		// difficulty reset to 1.
		for (int car = 1; car <= 5; car++) {
			rc.carLap[car] = car == PLAYER ? 2 : 0;
		}
		rc.raceEndTimer = 1;
		Host.frames(rc, 69);
		assertEquals(1, rc.playerPlace);
		Host.frames(rc, 1);
		assertEquals("level 5 won: back to the title", 1, rc.gameState);
		assertEquals(1, rc.difficulty);
	}

	/**
	 * Cars 1 to 5 are copied so a whole grid compares with one array literal.
	 */
	private static int[] slice(int[] cars) {
		int[] out = new int[5];
		System.arraycopy(cars, 1, out, 0, 5);
		return out;
	}
}
