/*
 * Drives the GTRacing MIDlet in MicroEmulator through Host and checks each game job by reading and
 * setting RacingCanvas fields directly. Most tests take the title or a race from Host, then step
 * frames by hand with Host.frames, so every expected number is a count of paint calls. The startup
 * and pause tests instead poll the emulator's own game thread with Host.await, for up to 20
 * seconds each. Per-car arrays are indexed from 1.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test for each job of the game, on the MIDlet as MicroEmulator runs it. */
public class GameTest {

	/**
	 * Index of the player's car in the per-car arrays; the expected places and bump directions
	 * below assume it.
	 */
	private static final int PLAYER = 3;

	@Test
	public void startShowsTheTitle() {
		GTRacing midlet = Host.start();
		RacingCanvas rc = Host.canvas(midlet);
		Host.await("the sprites after the startup image", () -> rc.startupFrames > 2 && rc.sprites[67] != null);
		Host.await("the title", () -> rc.gameState == 99 || rc.gameState == 100);
		int scroll = rc.titleScroll;
		// A changing scroll offset shows the title keeps animating on the live loop.
		Host.await("the title to scroll", () -> rc.titleScroll != scroll);
	}

	@Test
	public void key1StartsLevel1() {
		RacingCanvas rc = Host.title();
		// Key 1 is held across one stepped frame so the canvas sees it before the release.
		rc.keyPressed(Canvas.KEY_NUM1);
		Host.frames(rc, 1);
		rc.keyReleased(Canvas.KEY_NUM1);
		assertTrue("the wipe runs", rc.gameState == 102 && rc.fadeOutTimer > 0);
		// Nineteen more frames, twenty in all, finish the wipe and run setupRace(1), which puts
		// 1500 on the clock.
		Host.frames(rc, 19);
		assertEquals("setupRace(1) ends the title", 0, rc.gameState);
		assertEquals(1, rc.difficulty);
		assertEquals(1500, rc.timeLeft);
		// After 49 more frames the READY timer reads 50; key 2 held through the next frame ends
		// it, yet speed stays 0 on that frame and throttle first shows on the frame after.
		Host.frames(rc, 49);
		assertTrue("READY counts down", rc.readyTimer == 50);
		rc.keyPressed(Canvas.KEY_NUM2);
		Host.frames(rc, 1);
		assertEquals("the race begins", 0, rc.readyTimer);
		assertEquals(0, rc.carSpeed[PLAYER]);
		Host.frames(rc, 1);
		assertTrue(rc.carSpeed[PLAYER] > 0);
	}

	@Test
	public void throttleBrakeAndSteering() {
		// Host.race parks the rivals far ahead, so only the player's inputs change its speed.
		RacingCanvas rc = Host.race(1);
		rc.keyPressed(Canvas.KEY_NUM2);
		Host.frames(rc, 20);
		rc.keyReleased(Canvas.KEY_NUM2);
		int speed = rc.carSpeed[PLAYER];
		assertTrue(speed > 1500);
		rc.keyPressed(Canvas.KEY_NUM0);
		Host.frames(rc, 1);
		rc.keyReleased(Canvas.KEY_NUM0);
		// Key 0 adds 110 and then keeps 98.5% for drag, as key 2 does; from 1600 that gives 1710 *
		// 985 / 1000 = 1684.
		assertEquals("0 is throttle too", (speed + 110) * 985 / 1000, rc.carSpeed[PLAYER]);

		rc.carSpeed[PLAYER] = 5000;
		rc.keyPressed(Canvas.KEY_NUM8);
		Host.frames(rc, 1);
		rc.keyReleased(Canvas.KEY_NUM8);
		// Key 8 keeps 95% before drag: 5000 becomes 4750, then 4750 * 985 / 1000 = 4678.
		assertEquals("brake and drag", 5000 * 95 / 100 * 985 / 1000, rc.carSpeed[PLAYER]);

		// Each side is tried with the digit keys 4 and 6 and with the negative codes -3 and -4;
		// left counts negative.
		int[][] steerKeys = { { Canvas.KEY_NUM4, Canvas.KEY_NUM6 }, { -3, -4 } };
		for (int k = 0; k < steerKeys.length; k++) {
			for (int side = 0; side < 2; side++) {
				rc.carSteer[PLAYER] = 0;
				rc.steerAngle = 0;
				// The car's segment is carPosition / 10 + 1, the same index the road-edge check
				// below reads.
				rc.carX[PLAYER] = rc.trackCenterX[rc.carPosition[PLAYER] / 10 + 1];
				rc.carSpeed[PLAYER] = 5000;
				int x = rc.carX[PLAYER];
				rc.keyPressed(steerKeys[k][side]);
				Host.frames(rc, 5);
				rc.keyReleased(steerKeys[k][side]);
				int sign = side == 0 ? -1 : 1;
				String key = "key " + steerKeys[k][side];
				assertEquals(key, sign * 75, rc.carSteer[PLAYER]);
				assertEquals(key, sign * 5, rc.steerAngle);
				assertTrue(key, sign * (rc.carX[PLAYER] - x) > 0);
			}
		}

		rc.carSteer[PLAYER] = 0;
		rc.carSpeed[PLAYER] = 5000;
		// 1000 right of the centre is past the edge, so one frame clamps x to centre + width - 50.
		rc.carX[PLAYER] = rc.trackCenterX[rc.carPosition[PLAYER] / 10 + 1] + 1000;
		Host.frames(rc, 1);
		int seg = rc.carPosition[PLAYER] / 10 + 1;
		assertEquals("clamped to the road edge", rc.trackCenterX[seg] + rc.trackWidth[seg] - 50, rc.carX[PLAYER]);
		// Drag comes before the edge penalty: 5000 * 985 / 1000 = 4925, then 80% gives 3940.
		assertEquals("the edge costs 20%", 5000 * 985 / 1000 * 80 / 100, rc.carSpeed[PLAYER]);
	}

	@Test
	public void rivalsRaceBumpAndRank() {
		RacingCanvas rc = Host.title();
		rc.setupRace(1);
		Host.frames(rc, 60);
		for (int car = 1; car <= rc.carCount; car++) {
			if (car != PLAYER) {
				assertTrue("rival " + car + " gains speed", rc.carSpeed[car] > 0);
				// A rival may pass its target by at most one acceleration step.
				assertTrue(rc.carSpeed[car] <= rc.carTargetSpeed[car] + rc.carAccel[car]);
			}
		}

		// Cars stand 2000 fine units, 20 positions, apart from 102000 for car 1; carPosition stays
		// the fine distance / 100.
		for (int car = 1; car <= rc.carCount; car++) {
			rc.carDistanceFine[car] = 100000 + car * 2000;
			rc.carPosition[car] = rc.carDistanceFine[car] / 100;
			rc.carSpeed[car] = 0;
			rc.carX[car] = rc.trackCenterX[rc.carPosition[car] / 10 + 1];
		}
		// Car 4 is put 500 fine units, 5 positions, ahead of the player and 20 to its right, close
		// enough to touch.
		rc.carDistanceFine[4] = rc.carDistanceFine[PLAYER] + 500;
		rc.carPosition[4] = rc.carPosition[PLAYER] + 5;
		rc.carX[4] = rc.carX[PLAYER] + 20;
		rc.carSpeed[4] = 4000;
		rc.carSpeed[PLAYER] = 4000;
		// Zeroed so the stepped frame's outcome does not hang on where this counter stood.
		rc.frame2Tick = 0;
		Host.frames(rc, 1);
		assertTrue("the rival ahead is pushed right", rc.carX[4] - rc.carX[PLAYER] >= 25);
		assertTrue("the player is pushed left", rc.carSteer[PLAYER] <= -5);
		assertEquals("the rival ahead gains 10%", 4400 + rc.carAccel[4], rc.carSpeed[4]);
		// The player takes drag first, 3940, then loses half: 1970.
		assertEquals("the player behind loses half", 4000 * 985 / 1000 / 2, rc.carSpeed[PLAYER]);
		// Car 5 at 110000 and car 4 at 106500 are past the player's 106000, so third.
		assertEquals("cars 4 and 5 are ahead", 3, rc.playerPlace);
	}

	@Test
	public void lapsAndResult() {
		RacingCanvas rc = Host.race(1);
		for (int car = 1; car <= rc.carCount; car++) {
			// Rivals on lap 0 leave the player leading whatever its distance.
			rc.carLap[car] = car == PLAYER ? 1 : 0;
		}
		rc.carDistanceFine[PLAYER] = 239900;
		rc.carSpeed[PLAYER] = 5000;
		Host.frames(rc, 1);
		assertEquals("a lap is counted", 2, rc.carLap[PLAYER]);
		assertEquals(80, rc.carPosition[PLAYER]);
		assertEquals("lap 2 is shown", 2, rc.lapNumber);
		assertEquals(0, rc.raceEndTimer);

		// Crossing again, to lap 3, starts the race end timer instead of counting another shown
		// lap.
		rc.carDistanceFine[PLAYER] = 239900;
		rc.carSpeed[PLAYER] = 5000;
		Host.frames(rc, 1);
		assertTrue("the second lap ends the race", rc.raceEndTimer > 0);
		assertEquals(1, rc.playerPlace);
		// Seventy frames after the race end, place 1 moves to difficulty 2 and sets up the next
		// race, clearing the end timer.
		Host.frames(rc, 70);
		assertEquals("place 1 qualifies for level 2", 2, rc.difficulty);
		assertEquals(0, rc.gameState);
		assertEquals(0, rc.raceEndTimer);
	}

	@Test
	public void timeOverReturnsToTheTitle() {
		RacingCanvas rc = Host.race(2);
		// From 2, one frame counts down to 1 and starts time over.
		rc.timeLeft = 2;
		Host.frames(rc, 1);
		assertEquals(1, rc.timeLeft);
		assertTrue("time over runs", rc.timeOverTimer > 0);
		// State 1 comes on the 69th frame after the clock was set, with difficulty back at 1; one
		// more frame enters state 100.
		Host.frames(rc, 67);
		assertEquals("still racing", 0, rc.gameState);
		Host.frames(rc, 1);
		assertEquals("70 frames later: the title", 1, rc.gameState);
		assertEquals(1, rc.difficulty);
		Host.frames(rc, 1);
		assertEquals(100, rc.gameState);
	}

	@Test
	public void pauseAndResumeKeepPaintingAndDestroyStops() throws Exception {
		GTRacing midlet = Host.start();
		RacingCanvas rc = Host.canvas(midlet);
		Host.await("the title", () -> rc.startupFrames > 2);
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		// A pause and resume as the emulator would do them; startupFrames then counts frames
		// painted on the live loop.
		host.pauseApp();
		host.startApp();
		int resumed = rc.startupFrames;
		// The host's late hideNotify runs within two frames of the resume.
		Host.await("frames after the resume", () -> rc.startupFrames > resumed + 10);
		int later = rc.startupFrames;
		Host.await("frames to keep counting", () -> rc.startupFrames > later + 10);

		host.destroyApp(true);
		// Once the game thread is dead a key press no longer sets key1Held.
		Host.await("the loop to stop", () -> !rc.gameThread.isAlive());
		rc.keyPressed(Canvas.KEY_NUM1);
		assertFalse("keys are ignored once stopped", rc.key1Held);
	}

	@Test
	public void backKeyExits() {
		RacingCanvas rc = Host.race(1);
		// -8 is the back key code here; one frame clears running and ends the MIDlet, leaving no
		// context in MIDletBridge.
		rc.keyPressed(-8);
		Host.frames(rc, 1);
		assertFalse(rc.running);
		assertNull("the MIDlet ends", MIDletBridge.getMIDletContext(rc.midlet));
	}

	@Test
	public void messageFormCommands() throws Exception {
		RacingCanvas rc = Host.title();
		GTRacing midlet = rc.midlet;
		// The form, its commands and listener are not exposed, so reflection reads the canvas's
		// private form and Displayable's non-public accessors in MicroEmulator's lcdui.
		Field formField = RacingCanvas.class.getDeclaredField("form");
		formField.setAccessible(true);
		Form form = (Form) formField.get(rc);
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
		getListener.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(form);
		CommandListener listener = (CommandListener) getListener.invoke(form);
		assertEquals(3, commands.size());
		assertTrue(listener instanceof CommandMenu);

		// The first two commands must leave the game running and the MIDlet alive; only the third,
		// Exit, ends both.
		for (int i = 0; i < 2; i++) {
			Command c = (Command) commands.elementAt(i);
			listener.commandAction(c, form);
			assertTrue(c.getLabel() + " leaves the game running", rc.running);
			assertNotNull(MIDletBridge.getMIDletContext(midlet));
		}
		Command exit = (Command) commands.elementAt(2);
		assertEquals("Exit", exit.getLabel());
		listener.commandAction(exit, form);
		assertFalse(rc.running);
		assertNull("the MIDlet ends", MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void fadeImageHoldsTheSourceAtItsPlace() {
		RacingCanvas rc = Host.title();
		// A 3 by 2 red image is faded into a 10 by 10 result at (4, 5), once at fade 0 and once at
		// 15.
		Image source = Image.createImage(3, 2);
		Graphics g = source.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 3, 2);
		for (int fade = 0; fade <= 15; fade += 15) {
			Image faded = rc.fadeImage(source, 4, 5, 10, 10, fade);
			int[] argb = new int[100];
			faded.getRGB(argb, 0, 10, 0, 0, 10, 10);
			for (int y = 0; y < 10; y++) {
				for (int x = 0; x < 10; x++) {
					// Only the six pixels with x from 4 to 6 and y from 5 to 6 may be red; alpha
					// is masked off before comparing.
					boolean inside = x >= 4 && x < 7 && y >= 5 && y < 7;
					assertEquals("fade " + fade + " at " + x + "," + y, inside,
							(argb[y * 10 + x] & 0xFFFFFF) == 0xFF0000);
				}
			}
		}
	}
}
