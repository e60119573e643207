import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * An FTP server at the FTP-Server setting (host:port), as the anonymous user. Each call logs in,
 * runs its commands, with data over passive (EPSV) connections, and quits.
 */
public final class FtpSource extends FileSource {
	private final String server = MainController.pageView.app.getAppProperty("FTP-Server");
	private InputStream in;
	private OutputStream out;

	/**
	 * Sends a command (none when null) and returns the whole reply; one whose code does not start
	 * with expect throws.
	 */
	private String command(String line, String expect) throws Exception {
		if (line != null) {
			out.write((line + "\r\n").getBytes("UTF-8"));
			out.flush();
		}
		StringBuffer reply = new StringBuffer();
		String last;
		do {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != '\n';) {
				if (c < 0) {
					throw new Exception("connection closed");
				}
				bytes.write(c);
			}
			last = new String(bytes.toByteArray(), "UTF-8").trim();
			reply.append(last).append('\n');
			// The last line of a reply is its code and a space.
		} while (last.length() < 4 || last.charAt(3) != ' ' || !Character.isDigit(last.charAt(0)));
		if (!last.startsWith(expect)) {
			throw new Exception(last);
		}
		return reply.toString();
	}

	/** Runs a transfer command over a passive data connection, sending data or returning what came. */
	private byte[] transfer(String line, byte[] data) throws Exception {
		String reply = command("EPSV", "229").trim();
		String port = reply.substring(reply.indexOf("|||") + 3, reply.lastIndexOf('|'));
		StreamConnection channel = (StreamConnection) Connector.open(
				"socket://" + server.substring(0, server.indexOf(':') + 1) + port);
		command(line, "150");
		byte[] received = null;
		if (data != null) {
			OutputStream send = channel.openOutputStream();
			send.write(data);
			send.close();
		} else {
			received = readAll(channel.openInputStream());
		}
		channel.close();
		command(null, "226");
		return received;
	}

	/** The value of a fact such as "size" in MLST facts, in lower case, or "". */
	private static String fact(String facts, String name) {
		facts = facts.toLowerCase();
		int start = facts.indexOf(name + "=");
		return start < 0 ? "" : facts.substring(start + name.length() + 1, facts.indexOf(';', start));
	}

	protected Object run(int op, String arg, byte[] data) throws Exception {
		StreamConnection control = (StreamConnection) Connector.open("socket://" + server);
		in = control.openInputStream();
		out = control.openOutputStream();
		String file = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		try {
			command(null, "220");
			command("USER anonymous", "331");
			command("PASS reader@", "230");
			command("TYPE I", "200");
			switch (op) {
			case ROOTS:
				file = "/";
			case LIST:
				Enumeration entries = lines(new String(transfer("MLSD " + file, null), "UTF-8")).elements();
				Vector names = new Vector();
				while (entries.hasMoreElements()) {
					String entry = ((String) entries.nextElement()).trim();
					String type = fact(entry, "type");
					if (type.equals("file") || type.equals("dir")) {
						names.addElement(entry.substring(entry.indexOf(' ') + 1) + (type.equals("dir") ? "/" : ""));
					}
				}
				return names(names.elements());
			case EXISTS:
				command("MLST " + file, "250");
				break;
			case READ:
				return transfer("RETR " + file, null);
			case WRITE:
				transfer("STOR " + file, data);
				break;
			case INFO:
				String facts = command("MLST " + file, "250");
				String time = fact(facts, "modify");
				Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
						Calendar.MINUTE, Calendar.SECOND};
				for (int i = 0; i < 6; i++) {
					int start = i == 0 ? 0 : 2 + 2 * i;
					date.set(fields[i], Integer.parseInt(time.substring(start, start + (i == 0 ? 4 : 2))) - (i == 1 ? 1 : 0));
				}
				// A server tells no free or total space.
				String size = fact(facts, "size");
				return new long[] {size.length() == 0 ? 0 : Long.parseLong(size), date.getTime().getTime(), 0, 0};
			case MKDIR:
				command("MKD " + file, "257");
				break;
			case DELETE:
				command((path.endsWith("/") ? "RMD " : "DELE ") + file, "250");
				break;
			case COPY:
				byte[] content = transfer("RETR " + file, null);
				transfer("STOR " + arg, content);
				break;
			default:
				// Rename takes the full new path, as does move.
				command("RNFR " + file, "350");
				command("RNTO " + arg, "250");
			}
			return Boolean.TRUE;
		} finally {
			command("QUIT", "221");
			control.close();
		}
	}
}
