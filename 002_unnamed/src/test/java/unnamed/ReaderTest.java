/*
 * Drives the reader MIDlet end to end in MicroEmulator's headless host, as a user would: tests
 * press commands, fill prompts and wait on GameState, Resources and FileStream fields until the
 * reader's own threads catch up. startReader runs once: it builds a 200-line book, serves a temp
 * folder through StubServer, routes HTTP to it, starts the MIDlet and waits for its first screen.
 * The helpers prompt, open and shown rest on UserInput, which remembers the screen last acted on
 * so that each wait sees the next one. Books are written into the books folder and then opened by
 * name.
 */
package unnamed;

import static javax.microedition.lcdui.UserInput.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.StubServer;

/** The reader's jobs, each through its own screens as the user reaches them. */
public class ReaderTest {
    /**
     * The tests write files here and the reader finds them under FileStream.rootPath, which the
     * first test expects to be "c/books/".
     */
    static Path books = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/c/books");
    static Path web;
    static String server;
    static String text = "";

    @BeforeClass
    public static void startReader() throws Exception {
        for (int i = 0; i < 200; i++) {
            text += "Line " + i + " of the book" + (i % 50 == 7 ? " with a needle" : "") + "\n";
        }
        web = Files.createTempDirectory("web");
        Files.write(web.resolve("remote.txt"), text.getBytes());
        Files.write(web.resolve("other.txt"), "a Needle line\nno match\n".getBytes());
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer stub = StubServer.start(web, 0);
        server = "http://127.0.0.1:" + stub.getAddress().getPort() + "/";
        // With the proxy set to the stub, HTTP requests to any host, such as the web search, reach
        // the stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + stub.getAddress().getPort());
        start("unnamed.MIDlet1", null);
        screen(MIDlet1.instance, GameState.class);
        Files.write(books.resolve("book.txt"), text.getBytes());
    }

    /** Uses the reader's command to put up its prompt, types the value and confirms it. */
    static Form prompt(String command, String value) throws Exception {
        press(screen(MIDlet1.instance, GameState.class), command);
        Form form = screen(MIDlet1.instance, Form.class);
        // A null value leaves the field as the reader filled it, which Find uses to repeat the
        // last search.
        if (value != null) {
            InputScreen.textField.setString(value);
        }
        return form;
    }

    static void open(String name) throws Exception {
        press(prompt("Open", name), "OK");
        // Waiting on lastFile as well as state keeps a previously opened book from satisfying the
        // wait.
        until(() -> GameState.state == 3 && GameState.source != null && name.equals(Resources.lastFile));
    }

    static String shown(int length) {
        byte[] b = new byte[length];
        // Holding Resources.lock keeps the reader's threads from moving the source's position
        // between setPosition and read; the string is cut to the count read.
        synchronized (Resources.lock) {
            GameState.source.setPosition(GameState.topOffset);
            return new String(b, 0, GameState.source.read(b, 0, length));
        }
    }

    @Test
    public void startReopensTheLastFileAfterACleanExitOnly() throws Exception {
        open("book.txt");
        GameState.topOffset = 500;
        MIDlet1.instance.pauseApp();
        MIDlet1.instance.startApp();
        assertEquals(500, GameState.topOffset);
        press(MIDlet1.gameCanvas, "Exit");
        assertNull(GameState.source);
        restart();
        until(() -> GameState.source != null && GameState.topOffset == 500);
        // A crash ends the run before shutdown: the crash marker stays, and the next start opens
        // nothing.
        GameState.closeSource();
        // Nulling the canvas before restart leaves the shutdown path unrun, as a crash would.
        MIDlet1.gameCanvas = null;
        restart();
        screen(MIDlet1.instance, GameState.class);
        // An absence of opening can't be waited for, so the test gives the reader a fixed time to
        // open something before checking it did not.
        Thread.sleep(300);
        assertNull(GameState.source);
        assertEquals("c/books/", FileStream.rootPath);
    }

    @Test
    public void openByNameShowsAndScrollsTheText() throws Exception {
        Files.write(books.resolve("novel.txt"), text.getBytes());
        // Typing "novel" without ".txt" is enough for the reader to open novel.txt.
        press(prompt("Open", "novel"), "OK");
        until(() -> GameState.state == 3 && "novel.txt".equals(Resources.lastFile));
        Image page = Image.createImage(176, 200);
        // Painting a 176x200 page sets bottomOffset, the end of what fits on it; one DOWN key then
        // starts the next page there.
        MIDlet1.gameCanvas.paint(page.getGraphics());
        int bottom = GameState.bottomOffset;
        assertTrue(bottom > 20 && bottom < text.length());
        MIDlet1.gameCanvas.keyPressed(MIDlet1.gameCanvas.getKeyCode(GameState.DOWN));
        assertEquals(bottom, GameState.topOffset);
        // An empty name leaves the reader where it was, on the same canvas.
        press(prompt("Open", ""), "OK");
        assertEquals(3, GameState.state);
        assertSame(MIDlet1.gameCanvas, screen(MIDlet1.instance, GameState.class));
    }

    /**
     * Builds a PalmDOC file per the PDB layout: a 78-byte header ending in the record count, an
     * 8-byte entry per record, a 16-byte record 0 (compression, text length, record count, record
     * size), then the text records. With two records, record 0 starts at 78 + 8 * 3 = 102, the
     * first text record at 118 and the second at 126.
     */
    static byte[] palmDoc(int encoding, int chunk, int length, byte[]... records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[60]);
        out.writeBytes("TEXtREAd");
        out.writeLong(0);
        out.writeShort(records.length + 1);
        int offset = 78 + 8 * (records.length + 1);
        out.writeInt(offset);
        out.writeInt(0);
        offset += 16;
        for (byte[] record : records) {
            out.writeInt(offset);
            out.writeInt(0);
            offset += record.length;
        }
        out.writeShort(encoding);
        out.writeShort(0);
        out.writeInt(length);
        out.writeShort(records.length);
        out.writeShort(chunk);
        out.writeInt(0);
        for (byte[] record : records) {
            out.write(record);
        }
        return bytes.toByteArray();
    }

    @Test
    public void palmDocBooksShowTheirTextAndBadOnesSayso() throws Exception {
        // Compression 1 stores text as is, in records of chunk bytes: "Plain te" fills the first 8
        // and "xt!!" the rest of the 12.
        Files.write(books.resolve("plain.pdb"), palmDoc(1, 8, 12, "Plain te".getBytes(), "xt!!".getBytes()));
        open("plain.pdb");
        assertEquals("Plain text!!", shown(100));
        // "abc", a back reference of distance 3 and length 6, then a space pair for " x".
        byte[] packed = {'a', 'b', 'c', (byte) 0x80, (byte) (3 << 3 | 3), (byte) ('x' ^ 0x80), 2, 'y', 'z'};
        // Unpacked: "abc"; 0x80 0x1B gives 0x1B = 27, so distance 27 >> 3 = 3 and length (27 & 7)
        // + 3 = 6, "abcabc"; 'x' ^ 0x80 is above 0xC0, a space then 'x'; byte 2 copies "yz" raw.
        // That is 13 bytes against a header length of 14, and the last is expected to read as a
        // zero byte.
        Files.write(books.resolve("packed.prc"), palmDoc(2, 0, 14, packed));
        open("packed.prc");
        assertEquals("abcabcabc xyz\0", shown(14));
        // A hundred zero bytes lack the "TEXtREAd" type, so the reader shows its bad-format text
        // instead.
        Files.write(books.resolve("bad.pdb"), new byte[100]);
        open("bad.pdb");
        assertEquals(new String(Resources.readResource("/res/badformat.txt")), shown(1000));
    }

    @Test
    public void zipEntriesListAndOpenStoredAndDeflated() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(books.resolve("two.zip")));
        ZipEntry stored = new ZipEntry("stored.txt");
        // java.util.zip requires a stored entry's CRC and size before putNextEntry, or it throws;
        // the deflated entry needs neither.
        stored.setMethod(ZipEntry.STORED);
        CRC32 crc = new CRC32();
        crc.update("kept as is".getBytes());
        stored.setCrc(crc.getValue());
        stored.setSize(10);
        zip.putNextEntry(stored);
        zip.write("kept as is".getBytes());
        zip.putNextEntry(new ZipEntry("packed.txt"));
        zip.write(text.getBytes());
        zip.close();
        press(prompt("Open", "two.zip"), "OK");
        List entries = screen(MIDlet1.instance, List.class);
        assertEquals(2, entries.size());
        choose(entries, "stored.txt", null);
        // An entry is named to the reader as "archive,entry", and that name is what lastFile
        // keeps.
        until(() -> "two.zip,stored.txt".equals(Resources.lastFile) && GameState.state == 3);
        assertEquals("kept as is", shown(100));
        press(prompt("Open", "two.zip"), "OK");
        choose(screen(MIDlet1.instance, List.class), "packed.txt", null);
        until(() -> "two.zip,packed.txt".equals(Resources.lastFile) && GameState.state == 3);
        assertEquals(text, shown(text.length() + 10));
        // The deflated entry leaves a cache file; dropping the rootPath prefix maps its path into
        // the books folder.
        String cache = DataSource.cacheFilePath(FileStream.rootPath + "two.zip,packed.txt");
        assertTrue(Files.exists(books.resolve(cache.substring(FileStream.rootPath.length()))));
    }

    @Test
    public void goToMovesByPartsOf128Bytes() throws Exception {
        open("book.txt");
        // Parts are counted from 1 in steps of 128 bytes, so part 3 starts at (3 - 1) * 128 = 256.
        press(prompt("Go to", "3"), "OK");
        until(() -> GameState.state == 3 && GameState.topOffset == 256);
        // Text that isn't a number leaves the state and the position unchanged.
        press(prompt("Go to", "three"), "OK");
        assertEquals(3, GameState.state);
        assertEquals(256, GameState.topOffset);
    }

    @Test
    public void findMovesToEachMatchAndTellsWhenNoneIsLeft() throws Exception {
        open("book.txt");
        int first = text.indexOf("needle");
        press(prompt("Find", "Needle"), "OK");
        until(() -> GameState.state == 3 && GameState.topOffset == first);
        press(prompt("Find", null), "OK");
        until(() -> GameState.state == 3 && GameState.topOffset == text.indexOf("needle", first + 1));
        press(prompt("Find", "no such words"), "OK");
        Form notFound = screen(MIDlet1.instance, Form.class);
        press(notFound, "OK");
        assertEquals(3, GameState.state);
    }

    @Test
    public void downloadSavesWithMessageAndKeepsHistory() throws Exception {
        open("book.txt");
        press(prompt("Download", server + "remote.txt"), "OK");
        Form name = screen(MIDlet1.instance, Form.class);
        // The name field is filled with the last part of the address, and option 0 is selected by
        // default.
        assertEquals("remote.txt", InputScreen.textField.getString());
        assertTrue(InputScreen.optionGroup.isSelected(0));
        InputScreen.textField.setString("got");
        press(name, "OK");
        until(() -> GameState.state == 21);
        // Typing "got" saves got.txt, and downloadProgress ends at the byte count fetched.
        assertEquals(text, new String(Files.readAllBytes(books.resolve("got.txt"))));
        assertEquals(text.length(), GameState.downloadProgress);
        press(screen(MIDlet1.instance, Form.class), "OK");
        // The reader stays on book.txt, so this download with option 0 does not open the saved
        // file.
        assertEquals("book.txt", Resources.lastFile);
        Form again = prompt("Download", "elsewhere");
        InputScreen.offsetField.setString("5");
        // The prompt offers a command per earlier address, labelled address!offset; choosing it
        // puts both parts back in the fields, replacing the typed "5".
        press(again, server + "remote.txt!0");
        assertEquals(server + "remote.txt", InputScreen.textField.getString());
        assertEquals("0", InputScreen.offsetField.getString());
        press(again, "Back");
    }

    @Test
    public void downloadFromAnOffsetFetchesTheRestAndOpensIt() throws Exception {
        Files.write(books.resolve("search.txt"), "old results".getBytes());
        Files.write(books.resolve("part.txt"), "PARTIAL".getBytes());
        Form address = prompt("Download", server + "remote.txt");
        InputScreen.offsetField.setString("7");
        press(address, "OK");
        Form name = screen(MIDlet1.instance, Form.class);
        InputScreen.textField.setString("part.txt");
        InputScreen.optionGroup.setSelectedIndex(0, false);
        // Option 1 adds the fetched bytes to the existing file and opens it: "PARTIAL" is 7 bytes,
        // so fetching from offset 7 continues it.
        InputScreen.optionGroup.setSelectedIndex(1, true);
        press(name, "OK");
        until(() -> GameState.state == 3 && "part.txt".equals(Resources.lastFile));
        assertEquals("PARTIAL" + text.substring(7), shown(text.length() + 10));
        // Progress counts only the bytes fetched, not the 7 already there.
        assertEquals(text.length() - 7, GameState.downloadProgress);
        assertFalse(Files.exists(books.resolve("search.txt")));
    }

    @Test
    public void webSearchBringsTheMatchingLinesAndOpensThem() throws Exception {
        press(prompt("Web search", "needle"), "OK");
        until(() -> GameState.state == 3 && "search.txt".equals(Resources.lastFile));
        String found = shown(10000);
        // The stub walks its folder in no fixed order, so either file's matches may come first:
        // one from other.txt plus four from remote.txt make five lines.
        assertTrue(found.startsWith("a Needle line\n") || found.startsWith("Line 7 "));
        assertEquals(5, found.split("\n").length);
    }

    @Test
    public void deleteRemovesTheOpenFileWithItsCacheAndAuxFiles() throws Exception {
        Files.write(books.resolve("gone.txt"), "soon gone".getBytes());
        Files.write(books.resolve("gone.txt.aux"), "marks".getBytes());
        String cache = DataSource.cacheFilePath(FileStream.rootPath + "gone.txt");
        Files.write(books.resolve(cache.substring(FileStream.rootPath.length())), "cache".getBytes());
        open("gone.txt");
        // A null value confirms the prompt as the reader filled it.
        press(prompt("Delete", null), "OK");
        until(() -> GameState.state == 3 && Resources.lastFile == null);
        try (java.util.stream.Stream<Path> left = Files.list(books)) {
            assertFalse(left.anyMatch(p -> p.getFileName().toString().startsWith("gone")
                    || p.toString().endsWith(cache.substring(FileStream.rootPath.length()))));
        }
    }

    @Test
    public void fileStreamKeepsBytesAcrossWindowMoves() throws Exception {
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            // Values vary with position, so a read landing at the wrong place would fail the array
            // comparison.
            data[i] = (byte) (i * 7 + i / 251);
        }
        FileStream file = FileStream.open("window.bin");
        assertEquals(data.length, file.write(data, 0, data.length));
        file.close();
        file = FileStream.open("window.bin");
        byte[] back = new byte[40000];
        file.setPosition(20000);
        // Asking for 30000 bytes from 20000 yields only the 20000 that are left.
        assertEquals(20000, file.read(back, 20000, 30000));
        file.setPosition(0);
        assertEquals(20000, file.read(back, 0, 20000));
        assertArrayEquals(data, back);
        file.setPosition(10);
        // readBackward reads the byte at the position and leaves the position one lower, here 10
        // then 9.
        assertTrue(file.readBackward(back, 0));
        assertEquals(data[10], back[0]);
        assertEquals(9, file.getPosition());
        // A position past the end is held at the length, 40000, where readByte has nothing to
        // give.
        file.setPosition(50000);
        assertEquals(40000, file.getPosition());
        assertFalse(file.readByte(back, 0));
        file.close();
    }

    @Test
    public void partialStreamStaysInItsRange() throws Exception {
        Files.write(books.resolve("range.txt"), "0123456789".getBytes());
        try {
            // The range 5 to 11 passes the end of a 10-byte file, so create throws and the file
            // stream must not stay open.
            PartialStream.create(FileStream.open("range.txt"), 5, 6);
            fail();
        } catch (Exception expected) {
            assertNull(FileStream.findOpenStream("range.txt"));
        }
        PartialStream part = PartialStream.create(FileStream.open("range.txt"), 3, 4);
        byte[] b = new byte[10];
        assertEquals(4, part.read(b, 0, 10));
        assertEquals("3456", new String(b, 0, 4));
        assertFalse(part.readByte(b, 0));
        // Past the end of the range, nextByte gives 0 and readByte false.
        assertEquals(0, part.nextByte());
        part.setPosition(-5);
        assertFalse(part.readBackward(b, 0));
        // Positions are held within the range: -5 leaves nothing before, and 99 becomes the
        // length, 4.
        part.setPosition(99);
        assertEquals(4, part.getPosition());
        part.close();
    }

    @Test
    public void parseLocationSplitsAtTheLastBang() throws Exception {
        Form form = prompt("Download", null);
        // Each case is input, address, offset: the split is at the last '!', a '!' at the start is
        // no split and the offset falls back to "0", a bare trailing '!' gives an empty offset,
        // and a non-numeric offset marks the address invalid.
        String[][] cases = {{"host/a!b.txt!300", "host/a!b.txt", "300"}, {"!7", "!7", "0"},
            {"host/a.txt!", "host/a.txt", ""}, {"host/a.txt!x", "[invalid URL]", "0"}};
        for (String[] c : cases) {
            InputScreen.parseLocation(c[0]);
            assertEquals(c[1], InputScreen.textField.getString());
            assertEquals(c[2], InputScreen.offsetField.getString());
        }
        press(form, "Back");
    }
}
