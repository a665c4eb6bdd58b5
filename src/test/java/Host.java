import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs GTRacing in MicroEmulator, in-process and headless, and steps the game's frames by hand
 * where a test needs them counted.
 */
class Host {

	interface Condition {
		boolean holds();
	}

	/**
	 * One emulator serves every test in the JVM: it is set up once, and each start() then replaces
	 * the MIDlet.
	 */
	private static Common emulator;

	/** Starts a new GTRacing as the emulator does (the one before is destroyed). */
	static GTRacing start() {
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				private DisplayComponent displayComponent = new NoUiDisplayComponent();
				private InputMethod inputMethod = new J2SEInputMethod();
				private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					// Resources are looked up through the current MIDlet's class, so they come
					// from the same class path as the game.
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			});
			ArrayList params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			// GTRacing is loaded by the system class loader, so the tests and the running MIDlet
			// share its classes and fields.
			params.add("--usesystemclassloader");
			params.add("GTRacing");
			emulator.initParams(params, new DeviceEntry("Default device", null,
					DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		return (GTRacing) MIDletBridge.getCurrentMIDlet();
	}

	/** The canvas that the MIDlet made current, once the emulator has shown it. */
	static RacingCanvas canvas(GTRacing midlet) {
		await("the canvas is current",
				() -> Display.getDisplay(midlet).getCurrent() instanceof RacingCanvas);
		return (RacingCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Starts the MIDlet, waits for the title with its sprites loaded, then takes the frames from
	 * the emulator's loop so that frames() steps them one at a time.
	 */
	static RacingCanvas title() {
		RacingCanvas rc = canvas(start());
		await("the title", () -> rc.startupFrames > 2 && rc.gameState >= 99);
		rc.setRepaintRequested(false);
		// once the loop sleeps it has asked for its last frame; that frame is then waited for
		await("the loop to sleep", () -> rc.gameThread.getState() == Thread.State.TIMED_WAITING);
		// This runs any paint still queued, so no emulator frame lands between the frames a test
		// steps.
		rc.serviceRepaints();
		return rc;
	}

	/**
	 * A race on the given level, past its READY countdown, with the rivals parked far ahead at a
	 * crawl, out of the player's way.
	 */
	static RacingCanvas race(int level) {
		RacingCanvas rc = title();
		rc.setupRace(level);
		// READY ends on the 50th frame.
		frames(rc, 50);
		assertTrue("the race has begun", rc.readyTimer == 0 && rc.gameState == 0);
		for (int car = 1; car <= rc.carCount; car++) {
			if (car != rc.playerIndex) {
				// The parking spot keeps the fine distance and the position consistent: 100000 /
				// 100 = 1000.
				rc.carDistanceFine[car] = 100000;
				rc.carPosition[car] = 1000;
				rc.carSpeed[car] = 0;
				rc.carTargetSpeed[car] = 0;
			}
		}
		return rc;
	}

	static void frames(RacingCanvas rc, int count) {
		// The game advances one frame per paint call, so a throwaway off-screen Graphics is
		// enough.
		Graphics g = Image.createImage(rc.getWidth(), rc.getHeight()).getGraphics();
		for (int i = 0; i < count; i++) {
			rc.paint(g);
		}
	}

	static void await(String what, Condition condition) {
		// Polled every 2 ms, for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}
}
