import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the browser's page engine, a renderer that is not rebuilt here. It fetches a page
 * over HTTP, or with "fromfile" reads it from the file browser's current path, and keeps it as
 * bytes and as plain text lines for the page view to draw. Its store holds the settings (the home
 * address under homeKey) and the page's name.
 */
public final class PageEngine {
	public final String homeKey = "home";
	public final Store store = new Store();
	public byte[] data = new byte[0];
	public String[] lines = new String[0];
	private final AppContext view;

	public static final class Store {
		private final Hashtable values = new Hashtable();
		private String name = "page";

		public String get(String key) {
			return (String) values.get(key);
		}

		public void put(String key, String value) {
			values.put(key, value);
		}

		public String currentName() {
			return name;
		}
	}

	public PageEngine(AppContext view) {
		this.view = view;
	}

	/** Loads the page at address (or "fromfile"); the other arguments do not matter to the stand-in. */
	public void load(String address, boolean reload, boolean show, String postData, Object listener) {
		try {
			if (address.equals("fromfile")) {
				FileSource source = view.controller.browser.connection;
				data = source.read();
				address = source.getPath();
			} else {
				HttpConnection http = (HttpConnection) Connector.open(address);
				data = FileSource.readAll(http.openInputStream());
				http.close();
			}
		} catch (Exception e) {
			data = e.toString().getBytes();
		}
		String base = FileUtil.baseName(address);
		store.name = base.indexOf('.') > 0 ? base.substring(0, base.indexOf('.')) : base;
		Resources.capture = data;
		String text = new String(data);
		Vector found = new Vector();
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			found.addElement(text.substring(start, end).trim());
		}
		lines = new String[found.size()];
		found.copyInto(lines);
		view.top = 0;
		view.repaint();
	}
}
