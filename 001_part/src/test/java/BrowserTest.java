/*
 * Drives the browser through its own screens under the emulator, then checks results on disk and
 * in the page lines. One-time setup clears the emulator's local drive c and starts a stub HTTP
 * server over one temporary folder and an FTP server over another. Each of the three gets a drive
 * folder, and a jad file points the MIDlet at both servers. Tests share static state in
 * MainController, which reset puts back before each test. The helpers reach screens as a user
 * would and wait for file browser tasks to end before the next command.
 */
import static javax.microedition.lcdui.UserInput.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.FtpLauncher;
import server.StubServer;

/** The browser's jobs, each through its own screens as the user reaches them. */
public class BrowserTest {
    /**
     * The emulator's local drive c; it is emptied at setup so files from earlier runs do not show
     * up in the lists.
     */
    static Path local = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/c");
    static Path web;
    static Path ftp;
    static HttpServer stub;
    static String home;
    /**
     * Texts of the emulator's messages, which the install test searches for the address handed on.
     */
    static Vector<String> messages = new Vector<>();
    /**
     * Holds back the /slow.htm reply until a test counts it down, so a download can be left
     * mid-way.
     */
    static CountDownLatch slow = new CountDownLatch(1);

    @BeforeClass
    public static void startBrowser() throws Exception {
        if (Files.exists(local)) {
            try (java.util.stream.Stream<Path> old = Files.walk(local)) {
                // Reverse order visits files before the folders holding them, so each folder is
                // already empty when it is deleted.
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        web = Files.createTempDirectory("web");
        ftp = Files.createTempDirectory("ftp");
        // Port 0 lets the system choose a free port, read back below from the server's address.
        stub = StubServer.start(web, 0);
        stub.createContext("/slow.htm", exchange -> {
            try {
                slow.await();
            } catch (InterruptedException e) {}
            // The length 4 matches the four bytes of "slow".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("slow".getBytes());
            exchange.close();
        });
        String server = "127.0.0.1:" + stub.getAddress().getPort();
        home = "http://" + server + "/home.htm";
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            page.append(i == 55 ? "http://" + server + "/other.htm" : "line " + i).append('\n');
        }
        Files.write(web.resolve("page.htm"), page.toString().getBytes());
        Files.write(web.resolve("other.htm"), "the other page\n".getBytes());
        Files.write(web.resolve("home.htm"), "home sweet home\n".getBytes());
        int ftpPort;
        // A free port is found by binding a socket and releasing it for the FTP server to take.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            ftpPort = free.getLocalPort();
        }
        FtpLauncher.start(ftp.toFile(), ftpPort);
        // Each source finds a drive folder at its top: the servers at their roots, the local
        // source under c.
        for (Path root : new Path[] {local, web, ftp}) {
            Files.createDirectories(root.resolve("drive"));
        }
        Path jad = Files.createTempFile("browser", ".jad");
        // Type 3 starts the browser on the local source, and the home page is given without a
        // scheme.
        Files.write(jad, ("MIDlet-1: Browser,,Browser\nFileSystem-Type: 3\nFTP-Server: 127.0.0.1:" + ftpPort
                + "\nHTTP-Server: " + server + "\nHome-Page: " + server + "/home.htm\n").getBytes());
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> messages.add(text));
        start("Browser", jad.toString());
        // The main menu form is the first screen shown.
        screen(midlet(), Form.class);
    }

    /** Each test starts on the local source, with no folder open, and the home address set. */
    @Before
    public void reset() {
        MainController.fileSystemType = 3;
        MainController.pageView.controller.browser = null;
        MainController.pageView.controller.transferTask = null;
        // An empty path stack makes folder() start again from the list of drives.
        MainController.pathStack.removeAllElements();
        // Tests that change the home address get it back here.
        MainController.pageView.engine.store.put(MainController.pageView.engine.homeKey, home);
    }

    static MIDlet midlet() {
        return MainController.pageView.app;
    }

    static MainMenu menu() {
        return MainController.pageView.controller.menu;
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    static void go(String address) throws Exception {
        menu().textField.setString(address);
        press(menu().screen, "Go");
        until(() -> MainController.pageView.display.getCurrent() == MainController.pageView);
    }

    /** Waits for the file browser's task threads to end: only then does it take a command. */
    static void idle() throws Exception {
        // A task counts as running while any thread's stack holds FileBrowser.run.
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("FileBrowser") && f.getMethodName().equals("run"))));
    }

    /** Waits for the next list and for the task that showed it to end. */
    static List list() throws Exception {
        List list = screen(midlet(), List.class);
        idle();
        return list;
    }

    /** Uses a menu command that opens the file browser and returns the list of drive/. */
    static List folder(String command) throws Exception {
        idle();
        press(menu().screen, command);
        List list = list();
        // With no folder open the list shows drives: the local source needs c/ and then drive/,
        // while the servers show drive/ directly.
        if (MainController.pathStack.isEmpty()) {
            choose(list, MainController.fileSystemType == 3 ? "c/" : "drive/", null);
            list = list();
            if (MainController.fileSystemType == 3) {
                choose(list, "drive/", null);
                list = list();
            }
        }
        return list;
    }

    /** Types the name into the name form that comes up. */
    static Form named(String name) throws Exception {
        Form form = screen(midlet(), Form.class);
        ((TextField) form.get(0)).setString(name);
        return form;
    }

    @Test
    public void startGoesToAPageAndFollowsItsAddressLines() throws Exception {
        go(home.replace("home", "page").substring(7));
        assertEquals("line 0", MainController.pageView.engine.lines[0]);
        press(MainController.pageView, "Select");
        List lines = screen(midlet(), SelectionList.class);
        // The first page holds 50 lines plus a 51st entry that turns the page; the second holds
        // the last 10 lines plus that entry.
        assertEquals(51, lines.size());
        choose(lines, "More...", null);
        assertEquals(11, lines.size());
        choose(lines, home.replace("home", "other"), null);
        screen(midlet(), AppContext.class);
        assertEquals("the other page", MainController.pageView.engine.lines[0]);
    }

    @Test
    public void filesWorkOnTheLocalFtpAndHttpSources() throws Exception {
        // The same steps run on the local (3), FTP (1) and HTTP (2) sources, each over its own box
        // folder.
        for (int type : new int[] {3, 1, 2}) {
            Path root = (type == 3 ? local : type == 1 ? ftp : web).resolve("drive/box");
            Files.createDirectories(root);
            Files.write(root.resolve("a.txt"), "abc".getBytes());
            // Resetting between sources starts each pass from the drive list.
            reset();
            MainController.fileSystemType = type;
            choose(folder("Files"), "box/", null);
            List list = list();
            assertArrayEquals(new String[] {"..", "a.txt"}, items(list));
            press(list, "New folder");
            press(named("docs"), "OK");
            list = list();
            assertTrue(Files.isDirectory(root.resolve("docs")));
            choose(list, "..", null);
            list = list();
            choose(list, "docs/", "Rename");
            press(named("papers"), "OK");
            list = list();
            assertArrayEquals(new String[] {"..", "papers/", "a.txt"}, items(list));
            choose(list, "papers/", "Copy");
            choose(list, "a.txt", "Copy");
            choose(list, "papers/", null);
            // Confirm in papers/ pastes the marked file there, so the list then holds only the
            // copy.
            press(list = list(), "Confirm");
            list = list();
            assertArrayEquals(new String[] {"..", "a.txt"}, items(list));
            // A copy leaves the original in box.
            assertTrue(Files.exists(root.resolve("a.txt")));
            choose(list, "a.txt", "Delete");
            press(screen(midlet(), Alert.class), "Yes");
            choose(list = list(), "..", null);
            // Deleting in papers/ removes the copy, while the original in box stays for the move
            // below.
            assertFalse(Files.exists(root.resolve("papers/a.txt")));
            choose(list = list(), "a.txt", "Move");
            choose(list, "papers/", null);
            press(list = list(), "Confirm");
            choose(list = list(), "a.txt", "Info");
            Form info = screen(midlet(), Form.class);
            assertFalse(Files.exists(root.resolve("a.txt")));
            // The shown path has no leading "/", and only the local one begins with the root c/.
            assertEquals((type == 3 ? "c/" : "") + "drive/box/papers/a.txt", ((StringItem) info.get(0)).getText());
            assertEquals("3 bytes", ((StringItem) info.get(1)).getText());
            // The date takes the form year-month-day hours:minutes.
            assertTrue(((StringItem) info.get(2)).getText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
            press(info, "OK");
            // OK returns to the same list object, not a new one.
            assertSame(list, list());
        }
        // Drives that cannot be listed leave an empty list, which Back still leaves.
        reset();
        MainController.fileSystemType = 2;
        // With the web folder moved away, the HTTP root cannot be listed.
        Path away = Files.move(web, web.resolveSibling("away"));
        try {
            press(menu().screen, "Files");
            List drives = list();
            assertEquals(0, drives.size());
            press(drives, "Back");
            assertSame(menu().screen, screen(midlet(), Form.class));
        } finally {
            Files.move(away, web);
        }
    }

    static String read(String name) {
        try {
            return new String(Files.readAllBytes(local.resolve("drive/" + name)));
        } catch (java.io.IOException e) {
            // A missing file reads as empty text.
            return "";
        }
    }

    @Test
    public void savePageAsksBeforeOverwritingAndOpenPageShowsItAgain() throws Exception {
        go(home.substring(7));
        press(folder("Save page"), "Save here");
        press(named("saved"), "OK");
        list();
        // Save page stores the page under the typed name with the .oms extension.
        assertTrue(Files.exists(local.resolve("drive/saved.oms")));
        go(home.replace("home", "other"));
        press(folder("Save page"), "Save here");
        press(named("saved"), "OK");
        // Saving again under the same name asks first, and Yes overwrites.
        press(screen(midlet(), Alert.class), "Yes");
        list();
        assertTrue(read("saved.oms").startsWith("the other"));
        go(home);
        choose(folder("Open page"), "saved.oms", null);
        screen(midlet(), AppContext.class);
        assertEquals("the other page", MainController.pageView.engine.lines[0]);
        // The list shows an upper-case extension too, and picking it opens the page.
        Files.move(local.resolve("drive/saved.oms"), local.resolve("drive/SAVED.OMS"));
        go(home);
        choose(folder("Open page"), "SAVED.OMS", null);
        screen(midlet(), AppContext.class);
        assertEquals("the other page", MainController.pageView.engine.lines[0]);
    }

    @Test
    public void menuTextSavesAsKeyAndLoadsBack() throws Exception {
        menu().textField.setString("remember me");
        // The menu's address field is saved as a .key file.
        press(folder("Save text"), "Save here");
        press(named("note"), "OK");
        list();
        assertTrue(Files.exists(local.resolve("drive/note.key")));
        menu().textField.setString("");
        choose(folder("Load text"), "note.key", null);
        // Loading a .key file returns to the menu with its text put back in the field.
        assertSame(menu().screen, screen(midlet(), Form.class));
        assertEquals("remember me", menu().textField.getString());
    }

    @Test
    public void captureSavesAsHtmLoadsAndSavesAgain() throws Exception {
        go(home);
        press(folder("Save capture"), "Save capture here");
        list();
        // The capture is named after the page with .htm, here home.htm.
        assertTrue(Files.exists(local.resolve("drive/home.htm")));
        go(home.replace("home", "other"));
        choose(folder("Load capture"), "home.htm", null);
        screen(midlet(), AppContext.class);
        assertEquals("home sweet home", MainController.pageView.engine.lines[0]);
        Files.delete(local.resolve("drive/home.htm"));
        // Saving again writes into the last folder without opening the file browser, so the
        // deleted file reappears.
        press(menu().screen, "Save capture again");
        until(() -> Files.exists(local.resolve("drive/home.htm")));
    }

    @Test
    public void updateDownloadsTheHomeAddressIntoAChosenFolder() throws Exception {
        press(folder("Update"), "Save update here");
        assertSame(menu().screen, screen(midlet(), Form.class));
        // The update is the home address downloaded, saved under its last path part.
        assertEquals("home sweet home\n", read("home.htm"));
        Files.delete(local.resolve("drive/home.htm"));
        // Leaving the folder choice with Back saves nothing.
        press(folder("Update"), "Back");
        assertSame(menu().screen, screen(midlet(), Form.class));
        assertFalse(Files.exists(local.resolve("drive/home.htm")));
        // Left mid-way, the download waits until the update is asked for again.
        MainController.pageView.engine.store.put(MainController.pageView.engine.homeKey, home.replace("home", "slow"));
        press(menu().screen, "Update");
        // Back on the download screen lets the download go on without it.
        press(screen(midlet(), Form.class), "Back");
        slow.countDown();
        Thread.sleep(300);
        // The finished download waits, so after 300 ms the menu is still shown.
        assertSame(menu().screen, MainController.pageView.display.getCurrent());
        // Asking for the update again brings on the folder question, and the waiting download is
        // saved.
        press(folder("Update"), "Save update here");
        until(() -> Files.exists(local.resolve("drive/slow.htm")));
    }

    @Test
    public void installHandsOnTheHomeAddressOnlyWhenSetAndHomeShowsIt() throws Exception {
        press(menu().screen, "Install update");
        // The handed-on address shows up as an emulator message that ends with it.
        until(() -> messages.stream().anyMatch(m -> m.endsWith(home)));
        press(menu().screen, "Home page");
        until(() -> MainController.pageView.display.getCurrent() == MainController.pageView);
        assertEquals("home sweet home", MainController.pageView.engine.lines[0]);
        MainController.pageView.engine.store.put(MainController.pageView.engine.homeKey, "");
        messages.clear();
        press(menu().screen, "Install update");
        Thread.sleep(300);
        // With an empty home address nothing is handed on, so no message comes.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void eachModeListsItsOwnFilesAndOffersItsAction() throws Exception {
        Files.createDirectories(local.resolve("drive/modes"));
        // One file of each extension lets every mode show which of them it lists.
        for (String name : new String[] {"a.oms", "a.key", "a.htm", "a.png", "a.txt"}) {
            Files.write(local.resolve("drive/modes/" + name), new byte[1]);
        }
        go(home);
        choose(folder("Files"), "modes/", null);
        String[][] modes = {{"Files", "a.htm a.key a.oms a.png a.txt", "Save here"}, {"Save page", "a.oms", "Save here"},
            {"Open page", "a.oms", "Open"}, {"Save text", "a.key", "Save here"}, {"Load text", "a.key", "Open"},
            {"Save capture", "a.htm a.png", "Save capture here"}, {"Load capture", "a.htm a.png", "Load"}};
        for (String[] mode : modes) {
            List list = folder(mode[0]);
            String[] names = items(list);
            assertEquals("..", names[0]);
            java.util.Arrays.sort(names, 1, names.length);
            // substring(3) drops the leading ".. " before comparing names.
            assertEquals(mode[1], String.join(" ", names).substring(3));
            // Equal string literals are the same object, so the reference test works; every mode
            // except Files offers its action.
            assertEquals(mode[0] != "Files", offers(list, mode[2]));
        }
    }

    @Test
    public void selectionListShowsThePageSkippingEmptyItems() {
        PageState model = new PageState(new String[] {"a", null, "b"});
        model.multiple = true;
        // selected[0][2] marks "b", which after the null item is skipped shows at index 1.
        model.selected[0][2] = true;
        SelectionList list = new SelectionList("", List.MULTIPLE, model);
        // An item left over from before is cleared by refreshItems.
        list.append("old", null);
        list.refreshItems();
        assertArrayEquals(new String[] {"a", "b"}, items(list));
        assertTrue(list.isSelected(1));
        assertFalse(list.isSelected(0));
    }
}
