import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * GT Racing
 *
 * Main management class.
 *
 * Creates the RacingCanvas, shows it when the application starts and passes
 * pause and destroy events on to it.
 */

public class GTRacing extends MIDlet {

    private RacingCanvas rc;
	public int flag = 0;

    /**
     * The canvas is built once here, so startApp can run again after a pause without creating a
     * second one.
     */
    public GTRacing() {
		rc = new RacingCanvas(Display.getDisplay(this), this);
    }

    /**
     * Called at first launch and again on resume; each call makes the canvas current and starts
     * the game anew.
     */
    public void startApp() throws MIDletStateChangeException {
        Display d = Display.getDisplay(this);
        d.setCurrent(rc);
		rc.startGame();
    }

    public void pauseApp() {
		rc.onStop();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Guards against destroyApp arriving before the constructor has stored the canvas.
        if (rc != null)
            rc.stopGame();
    }
}
