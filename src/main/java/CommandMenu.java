/*
 * Gives a Displayable the Help, About and Exit commands, with a new listener for each screen; only
 * Exit acts, calling the midlet's destroyApp and then notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements the Help, About and Exit commands.
 */
class CommandMenu implements CommandListener {

    private GTRacing midlet;

    private Command helpCommand = new Command("Help", Command.SCREEN, 1001),
				    aboutCommand = new Command("About", Command.SCREEN, 1002),
				    exitCommand = new Command("Exit", Command.EXIT, 1003);

    static void attachCommands(GTRacing midlet, Displayable d) {
		CommandMenu cm = new CommandMenu(midlet);
		d.addCommand(cm.helpCommand);
		d.addCommand(cm.aboutCommand);
		d.addCommand(cm.exitCommand);

		d.setCommandListener(cm);
    }

    CommandMenu(GTRacing midlet) {
		this.midlet = midlet;
    }

    public void commandAction(Command c, Displayable d) {
		
		if (c == helpCommand) {
			return;
		}

		if (c == aboutCommand)
			return;

		try {
			if (c == exitCommand) {
				// destroyApp runs first so the game is stopped before the platform is told the
				// midlet has ended.
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
			}
		}
		catch (MIDletStateChangeException e) {}
    }
}
