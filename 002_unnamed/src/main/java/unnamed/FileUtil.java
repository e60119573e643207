package unnamed;

public class FileUtil {
    /** The auxiliary file kept beside a book, e.g. "a.txt" gives "a.txt.aux". */
    public static String auxFilePath(String path) {
        return path + ".aux";
    }

    public static boolean hasAuxFile(String path) {
        return FileStream.exists(auxFilePath(path));
    }
}
