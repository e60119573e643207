public final class FileUtil {
	/** Replaces the characters that file names may not hold: "a/b?" gives "a_b_". */
	public static String safeName(String name) {
		StringBuffer out = new StringBuffer(name);
		for (int i = 0; i < out.length(); i++) {
			if ("\\/:*?\"<>|".indexOf(out.charAt(i)) >= 0) {
				out.setCharAt(i, '_');
			}
		}
		return out.toString();
	}

	/** The bytes of the page shown. */
	public static byte[] pageData() {
		return MainController.pageView.engine.data;
	}

	/** The last part of a path, a folder's with its "/": "/c/a/b.txt" gives "b.txt", "/c/a/" "a/". */
	public static String baseName(String path) {
		return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
	}
}
