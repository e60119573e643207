import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Downloads the update at url on its own thread, showing progress on screen, then asks for a
 * folder and saves it there. Back leaves the screen while the download goes on; the next request
 * shows the screen again and the folder question follows.
 */
public final class Updater implements Runnable, CommandListener {
	public static Displayable returnScreen;
	/** Set when the screen left mid-way is shown again. */
	public static boolean restored;
	public String url;
	public Form screen;
	private StringItem progress;
	private byte[] data;
	private final MainController controller;
	private final Command backCommand = new Command(Resources.get(155), Command.BACK, 1);

	public Updater(MainController c) {
		controller = c;
	}

	public void init() {
		screen = new Form(Resources.get(11));
		progress = new StringItem(Resources.get(16), "");
		screen.append(progress);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
	}

	public void connect() {
		progress.setText("0" + Resources.get(158));
		MainController.setScreen(screen);
		new Thread(this).start();
	}

	public void run() {
		try {
			HttpConnection http = (HttpConnection) Connector.open(url);
			InputStream in = http.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) {
				bytes.write(b, 0, n);
				progress.setText(bytes.size() + Resources.get(158));
			}
			http.close();
			data = bytes.toByteArray();
			// A download whose screen was left waits until the update is asked for again.
			while (MainController.paused && !restored) {
				Thread.sleep(100);
			}
			MainController.paused = false;
			restored = false;
			controller.showScreen(1, screen);
		} catch (Exception e) {
			MainController.paused = false;
			MainController.showAlert(Resources.get(187), e.toString());
		}
	}

	public void commandAction(Command c, Displayable d) {
		MainController.paused = true;
		restored = false;
		MainController.setScreen(returnScreen);
	}

	/** Saves the download into the folder at path, or drops it when path is null. */
	public void folderChosen(String path) {
		if (path != null) {
			FileSource target = controller.browser.connection;
			target.setPath("/" + path + FileUtil.safeName(FileUtil.baseName(url)));
			target.write(data);
		}
		data = null;
		MainController.setScreen(returnScreen);
	}

	public static void openHome() {
		String home = MainController.pageView.engine.store.get(MainController.pageView.engine.homeKey);
		if (home != null && !home.equals("")) {
			MainController.pageView.engine.load(Resources.toUrl(home), false, true, "", null);
		}
		MainController.setScreen(MainController.pageView);
	}

	/** The local date and time of ms as "2024-03-05 14:07". */
	public static String formatDate(long ms) {
		Calendar date = Calendar.getInstance();
		date.setTime(new Date(ms));
		int[] fields = {date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
				date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)};
		String text = "" + fields[0];
		for (int i = 1; i < 5; i++) {
			text += (i == 3 ? " " : i == 4 ? ":" : "-") + (fields[i] < 10 ? "0" : "") + fields[i];
		}
		return text;
	}
}
