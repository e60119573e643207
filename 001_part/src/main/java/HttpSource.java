import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A file server reached over HTTP at the HTTP-Server setting: GET reads a file or lists a folder,
 * GET ?op=info gives "size modified free total", POST ?op=... changes files.
 */
public final class HttpSource extends FileSource {
	private final String server = MainController.pageView.app.getAppProperty("HTTP-Server");

	/** Sends one request for the path; a status of 300 or more throws. */
	private byte[] request(String method, String query, byte[] body) throws Exception {
		StringBuffer url = new StringBuffer("http://" + server + path + query);
		for (int i = url.length() - 1; i >= 0; i--) {
			if (url.charAt(i) == ' ') {
				url.deleteCharAt(i);
				url.insert(i, "%20");
			}
		}
		HttpConnection http = (HttpConnection) Connector.open(url.toString());
		try {
			http.setRequestMethod(method);
			if (body != null) {
				OutputStream out = http.openOutputStream();
				out.write(body);
				out.close();
			}
			if (http.getResponseCode() >= 300) {
				throw new Exception(http.getResponseMessage());
			}
			return readAll(http.openInputStream());
		} finally {
			http.close();
		}
	}

	protected Object run(int op, String arg, byte[] data) throws Exception {
		switch (op) {
		case ROOTS:
			path = "/";
		case LIST:
			return names(lines(new String(request(HttpConnection.GET, "", null), "UTF-8")).elements());
		case EXISTS:
			request(HttpConnection.GET, "?op=info", null);
			return Boolean.TRUE;
		case READ:
			return request(HttpConnection.GET, "", null);
		case INFO:
			String info = new String(request(HttpConnection.GET, "?op=info", null)).trim();
			long[] values = new long[4];
			for (int i = 0, start = 0; i < 4; i++) {
				int end = info.indexOf(' ', start);
				values[i] = Long.parseLong(end < 0 ? info.substring(start) : info.substring(start, end));
				start = end + 1;
			}
			return values;
		default:
			String[] ops = {"write", "info", "mkdir", "rename", "delete", "copy", "move"};
			return request(HttpConnection.POST, "?op=" + ops[op - WRITE] + (arg == null ? "" : "&to=" + arg),
					op == WRITE ? data : new byte[0]);
		}
	}
}
