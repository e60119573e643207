/*
 * Builds the main menu form and turns each of its commands into a browser job. Command i is
 * labelled with label 2 + i and takes priority i + 1, so the commands keep their order.
 * commandAction finds the index of the pressed command and switches on it. Indexes 1 to 5 open the
 * file browser in the mode MODES[i - 1]; the others load the typed address, open files, options,
 * transfers, update, install, home, the page view or exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** The main menu: an address field with Go, and a command for each of the browser's jobs. */
public final class MainMenu implements CommandListener {
	public final Form screen = new Form(Resources.get(0));
	public final TextField textField = new TextField(Resources.get(1), "http://", 256, TextField.ANY);
	/** The file browser mode of the commands Files, Open page, Save page, Save text and Load text. */
	private static final int[] MODES = {2, 6, 5, 7, 8};
	private final Command[] commands = new Command[14];
	private final MainController controller;

	public MainMenu(MainController c) {
		controller = c;
		screen.append(textField);
		for (int i = 0; i < commands.length; i++) {
			// Only the last command, number 13, is an EXIT command; all others are SCREEN
			// commands.
			commands[i] = new Command(Resources.get(2 + i), i == 13 ? Command.EXIT : Command.SCREEN, i + 1);
			screen.addCommand(commands[i]);
		}
		screen.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		int i = 0;
		// Only this form's own commands reach this listener, so the search always stops inside the
		// array.
		while (commands[i] != c) {
			i++;
		}
		switch (i) {
		case 0:
			MainController.pageView.engine.load(Resources.toUrl(textField.getString()), false, true, "", null);
			MainController.setScreen(MainController.pageView);
			break;
		case 6:
			controller.showFiles(screen);
			break;
		case 7:
			controller.showOptions(screen);
			break;
		case 8:
			controller.runTransferTask();
			break;
		case 9:
			controller.requestUpdate(screen);
			break;
		case 10:
			MainController.launchUrl();
			break;
		case 11:
			MainController.openHomePage();
			break;
		case 12:
			MainController.setScreen(MainController.pageView);
			break;
		case 13:
			// The repaint timer is stopped before the MIDlet ends.
			Refresher.stop();
			MainController.pageView.app.notifyDestroyed();
			break;
		default:
			// Index 3 gives MODES[2], mode 5.
			controller.showScreen(MODES[i - 1], screen);
		}
	}
}
