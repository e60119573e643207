import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file system that the file browser works on: local, FTP or HTTP. Each call works on the path
 * last set ("/" + root + folders + name, folders ending in "/"); a failure gives null, false or 0.
 */
public abstract class FileSource {
	protected static final int ROOTS = 0, LIST = 1, EXISTS = 2, READ = 3, WRITE = 4, INFO = 5,
			MKDIR = 6, RENAME = 7, DELETE = 8, COPY = 9, MOVE = 10;
	protected String path = "/";

	/**
	 * Runs one operation on path. INFO gives {size, last modified, free, total}; ROOTS and LIST
	 * give names; RENAME, COPY and MOVE take the new name or path as arg; WRITE writes data.
	 */
	protected abstract Object run(int op, String arg, byte[] data) throws Exception;

	/** Reads the stream to its end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			bytes.write(b, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** The names an enumeration gives, as an array. */
	protected static String[] names(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}

	/** The lines of text that end in '\n', without it. */
	protected static Vector lines(String text) {
		Vector lines = new Vector();
		for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
			lines.addElement(text.substring(start, end));
		}
		return lines;
	}

	private Object call(int op, String arg, byte[] data) {
		try {
			return run(op, arg, data);
		} catch (Exception e) {
			return null;
		}
	}

	private long info(int i) {
		long[] values = (long[]) call(INFO, null, null);
		return values == null ? 0 : values[i];
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String[] listRoots() {
		return (String[]) call(ROOTS, null, null);
	}

	public String[] list() {
		return (String[]) call(LIST, null, null);
	}

	public boolean exists() {
		return call(EXISTS, null, null) == Boolean.TRUE;
	}

	public byte[] read() {
		return (byte[]) call(READ, null, null);
	}

	public void write(byte[] data) {
		call(WRITE, null, data);
	}

	public long fileSize() {
		return info(0);
	}

	public long size(boolean includeSubfolders) {
		return info(0);
	}

	public long lastModified() {
		return info(1);
	}

	public long availableSize() {
		return info(2);
	}

	public long totalSize() {
		return info(3);
	}

	public boolean mkdir() {
		return call(MKDIR, null, null) != null;
	}

	public void rename(String name) {
		call(RENAME, name, null);
	}

	public void delete() {
		call(DELETE, null, null);
	}

	public boolean copy(String from, String to) {
		path = from;
		return call(COPY, to, null) != null;
	}

	public boolean move(String from, String to) {
		path = from;
		return call(MOVE, to, null) != null;
	}
}
