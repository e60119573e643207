import java.io.InputStream;
import java.util.Vector;

/** The label table (strings.txt, one label a line), the last captured page and address rules. */
public final class Resources {
	private static String[] labels;
	/** The bytes of the page last loaded, which Save capture writes. */
	public static byte[] capture;

	static {
		Vector lines = new Vector();
		try {
			InputStream in = Resources.class.getResourceAsStream("/strings.txt");
			StringBuffer line = new StringBuffer();
			for (int c; (c = in.read()) >= 0;) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		labels = new String[lines.size()];
		lines.copyInto(labels);
	}

	public static String get(int n) {
		return labels[n];
	}

	/** Adds "http://" where the address has no scheme: "host/a" gives "http://host/a". */
	public static String toUrl(String address) {
		return address.indexOf("://") < 0 ? "http://" + address : address;
	}
}
