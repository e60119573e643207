import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** The phone's own file system, through JSR-75 FileConnection. */
public final class LocalSource extends FileSource {

	protected Object run(int op, String arg, byte[] data) throws Exception {
		if (op == ROOTS) {
			// Roots come from the registry, so no connection to path is opened.
			return names(FileSystemRegistry.listRoots());
		}
		FileConnection file = (FileConnection) Connector.open("file://" + path);
		try {
			switch (op) {
			case LIST:
				return names(file.list());
			case EXISTS:
				return file.exists() ? Boolean.TRUE : Boolean.FALSE;
			case READ:
				return readAll(file.openInputStream());
			case WRITE:
				if (!file.exists()) {
					file.create();
				}
				// Truncating first drops old bytes that a shorter new content would otherwise
				// leave at the end.
				file.truncate(0);
				OutputStream out = file.openOutputStream();
				out.write(data);
				out.close();
				break;
			case INFO:
				// A folder's size counts everything in its subfolders.
				return new long[] {file.isDirectory() ? file.directorySize(true) : file.fileSize(),
						file.lastModified(), file.availableSize(), file.totalSize()};
			case MKDIR:
				file.mkdir();
				break;
			case RENAME:
				file.rename(arg);
				break;
			case DELETE:
				file.delete();
				break;
			default:
				// Copy, and move between folders, write the bytes anew at the target.
				byte[] content = (byte[]) run(READ, null, null);
				// The nested WRITE opens its own connection on arg, so path is swapped to the
				// target and then put back.
				String from = path;
				path = arg;
				run(WRITE, null, content);
				path = from;
				if (op == MOVE) {
					// file still points at the source, so a move deletes the original only after
					// the copy is written.
					file.delete();
				}
			}
			return Boolean.TRUE;
		} finally {
			file.close();
		}
	}
}
