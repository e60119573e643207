import javax.microedition.midlet.MIDlet;

/**
 * The browser's start: makes the page view, the controller and the main menu, and shows the menu.
 * The FileSystem-Type setting picks the file source: 1 FTP, 2 HTTP, 3 local.
 */
public final class Browser extends MIDlet {

	public void startApp() {
		if (MainController.pageView != null && MainController.pageView.app == this) {
			return;
		}
		MainController.pageView = new AppContext(this);
		MainController.fileSystemType = Integer.parseInt(getAppProperty("FileSystem-Type"));
		MainController controller = new MainController();
		MainController.pageView.controller = controller;
		controller.initMenu();
		MainController.setScreen(controller.menu.screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Refresher.stop();
	}
}
