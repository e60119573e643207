/*
 * Holds app-wide state in static fields, among them the browse path and stack, the file source
 * type, flags and URLs. Its instance creates the menu, updater, file browser and transfer manager
 * lazily, at most once each. setScreen switches the display and starts Refresher for Canvas
 * screens, stopping it for any other screen. The browser is opened in a mode with a screen to
 * return to, and the home URL is read from the engine store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public final class MainController {

	public MainMenu menu;
	public Updater updater;
	public FileBrowser browser;
	public TransferManager transferTask;
	public static AppContext pageView;

	public static int state;
	public static boolean connected = false;
	/**
	 * Folder paths from a root down to the folder shown; empty means the drive list is shown.
	 */
	public static Vector pathStack = new Vector();
	public static String currentPath = "";
	public static int fileSystemType;
	public static String homePath = "";
	public static boolean loaded = false;
	public static boolean enabled = true;
	public static boolean paused = false;
	public static boolean verbose = false;
	public static boolean locked = false;
	public static int pageSize = 20;
	public static boolean autoSave = true;

	public static String sessionUrl;
	public static String[] servers = new String[] { "203.0.113.10:80",
			"203.0.113.47:8080", "203.0.113.41:80", "203.0.113.43:80" };
	public static boolean dirty;

	public static String currentUrl;
	public  static String lastUrl ="";

	public final void initMenu() {
		if (menu == null) {
			menu = new MainMenu(this);
		}
	}

	private void initUpdater() {
		if (updater == null) {
			updater = new Updater(this);
			updater.init();
		}
	}

	public static final void openHomePage() {
		Updater.openHome();
	}

	/**
	 * Mode and return screen are set before startTask, because the list that is built and its
	 * commands depend on them.
	 */
	public final void showScreen(int mode, Displayable returnScreen) {
		if (browser == null) {
			browser = new FileBrowser(this);
		}
		browser.mode = mode;
		browser.returnScreen = returnScreen;
		browser.startTask();
	}

	/**
	 * TransferManager is built with the browser, so the browser must exist first; showFiles and
	 * showOptions call showScreen before this.
	 */
	public final void initTransfer() {
		if (transferTask == null) {
			transferTask = new TransferManager(browser);
		}
	}

	public final void showFiles(Displayable returnScreen) {
		if (Resources.capture != null) {
			showScreen(3, returnScreen);
			initTransfer();
		}
	}

	public final void runTransferTask() {
		initTransfer();
		transferTask.proceed();
	}

	public final void showOptions(Displayable returnScreen) {
		showScreen(4, returnScreen);
		initTransfer();
	}

	/**
	 * Requires pageView to be set.
	 */
	public static final void setScreen(Displayable d) {
		pageView.display.setCurrent(d);
		if (d instanceof Canvas)
			Refresher.start();
		else
			Refresher.stop();
	}

	public static final void showAlert(String title, String content) {
		if (content == null)
			return;
		Alert alert = new Alert(title, content, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		MainController.setScreen(alert);
		Refresher.stop();
	}

	private static String readHomeUrl() {
		try {
			String home = pageView.engine.store
					.get(pageView.engine.homeKey);
			if (home == null || home.equals(""))
				return "http://";
			return Resources.toUrl(home);
		} catch (Exception e) {
			return "http://";
		}
	}

	public static final void launchUrl() {
		try {
			String url;
			if ((url = readHomeUrl()) == null || url.equals("http://"))
				return;
			pageView.app.platformRequest(url);
		} catch (Exception e) {
			showAlert(Resources.get(187), e.toString());
		}
	}

	public final void requestUpdate(Displayable returnDisplay) {
		try {
			Updater.returnScreen = returnDisplay;
			// The paused branch does not call initUpdater, so updater must already exist.
			if (!paused) {
				initUpdater();
				String page;
				if ((page = readHomeUrl()) == null)
					return;
				updater.url = page;
				updater.connect();
			} else {
				Updater.restored = true;
				MainController.setScreen(updater.screen);
			}
		} catch (Exception e) {
		}

	}

}
