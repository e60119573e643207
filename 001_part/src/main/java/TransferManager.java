/**
 * Writes the captured page as "<page name>.htm" into the file browser's folder, and loads a
 * chosen .htm file as the current page.
 */
public final class TransferManager {
	private final FileBrowser browser;
	/** The folder of the last capture written, or null. */
	private String lastFolder;

	public TransferManager(FileBrowser browser) {
		this.browser = browser;
	}

	public void start() {
		lastFolder = "/" + MainController.currentPath;
		save();
		browser.showFolder();
	}

	public void startWith(String name) {
		browser.connection.setPath("/" + MainController.currentPath + name);
		MainController.pageView.engine.load("fromfile", false, true, "", null);
		MainController.setScreen(MainController.pageView);
	}

	/** Writes the capture again into the folder last used, without showing the file browser. */
	public void proceed() {
		if (lastFolder != null && Resources.capture != null) {
			save();
			MainController.showAlert("", Resources.get(17) + lastFolder);
		}
	}

	private void save() {
		String name = FileUtil.safeName(MainController.pageView.engine.store.currentName()) + ".htm";
		browser.connection.setPath(lastFolder + name);
		browser.connection.write(Resources.capture);
	}
}
