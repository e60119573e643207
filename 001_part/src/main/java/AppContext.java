import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The page view: draws the engine's page as text lines, scrolled by keys. Select lists the lines
 * in pages of 50, and choosing a line that is an address loads it; Menu shows the main menu.
 */
public final class AppContext extends Canvas implements CommandListener {
	public final MIDlet app;
	public final Display display;
	public final PageEngine engine;
	public MainController controller;
	/** The first line shown. */
	public int top;
	private final Command selectCommand = new Command(Resources.get(148), Command.OK, 1);
	private final Command menuCommand = new Command(Resources.get(0), Command.BACK, 2);
	private final Command backCommand = new Command(Resources.get(155), Command.BACK, 2);
	private SelectionList lineList;

	public AppContext(MIDlet app) {
		this.app = app;
		display = Display.getDisplay(app);
		engine = new PageEngine(this);
		engine.store.put(engine.homeKey, app.getAppProperty("Home-Page"));
		addCommand(selectCommand);
		addCommand(menuCommand);
		setCommandListener(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		int height = g.getFont().getHeight();
		for (int i = top, y = 0; i < engine.lines.length && y < getHeight(); i++, y += height) {
			g.drawString(engine.lines[i], 0, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int key) {
		int action = getGameAction(key);
		if (action == DOWN && top < engine.lines.length - 1) {
			top++;
		} else if (action == UP && top > 0) {
			top--;
		}
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			MainController.setScreen(controller.menu.screen);
		} else if (d == this) {
			lineList = new SelectionList(controller.menu.screen.getTitle(), List.IMPLICIT,
					new PageState(engine.lines));
			lineList.refreshItems();
			lineList.addCommand(backCommand);
			lineList.setCommandListener(this);
			MainController.setScreen(lineList);
		} else if (c == backCommand || lineList.getSelectedIndex() < 0) {
			MainController.setScreen(this);
		} else {
			PageState model = lineList.model;
			String line = lineList.getString(lineList.getSelectedIndex());
			if (model.count > 50 && lineList.getSelectedIndex() == lineList.size() - 1) {
				// The last entry turns to the next page of lines, and from the last to the first.
				model.page = (model.page + 1) % model.items.length;
				lineList.refreshItems();
			} else if (line.startsWith("http://") || line.startsWith("https://")) {
				engine.load(line, false, true, "", null);
				MainController.setScreen(this);
			}
		}
	}
}
