/*
 * Builds the input form for each prompt mode and turns the user's answer into changes on
 * GameState. showPrompt stores the mode, sets state 21 and builds a Form with back and OK
 * commands. The form body is a read-only message (modes 6 and 7), a text field, a location field
 * with an offset field and saved-location commands (mode 2), or a text field with option
 * checkboxes (mode 3). handleInput reads the field and options, gives the display back to the
 * canvas and acts on the same mode, and mode 2 leads straight into a mode 3 prompt. The static
 * fields carry the form's state from showPrompt to handleInput, so only one prompt can be pending
 * at a time.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class InputScreen {
    /**
     * Created by showPrompt for every mode except 6 and 7, and reset to null by handleInput after
     * each answer.
     */
    public static TextField textField = null;
    public static TextField offsetField = null;
    public static ChoiceGroup optionGroup = null;
    /**
     * Chosen by showPrompt and read by handleInput: it selects both the form layout and how the
     * answer is handled.
     */
    public static byte mode = 0;

    /**
     * Splits a "location!offset" string at its last '!'. For example "books/a.txt!2048" sets
     * "books/a.txt" and "2048". With no '!' or one at index 0, the whole string becomes the
     * location and the offset is "0". The offset field accepts digits only, so a non-numeric
     * offset makes setString throw, and both fields fall back.
     */
    public static void parseLocation(String location) {
        try {
            int lastBang = location.lastIndexOf('!');
            if (lastBang < 1 || lastBang > location.length() - 1) {
                textField.setString(location);
                offsetField.setString("0");
            } else {
                textField.setString(location.substring(0, lastBang));
                offsetField.setString(location.substring(lastBang + 1));
            }
        } catch (Exception e) {
            textField.setString("[invalid URL]");
            offsetField.setString("0");
        }
    }

    public static void showPrompt(String prompt, int inputType, String defaultValue, byte newMode) {
        mode = newMode;
        // The state is switched before the form is built and shown.
        GameState.state = 21;
        ByteUtil.freeMemory();
        Form form = new Form(MIDlet1.codec.convert(0, false, (byte) 0,
                ByteUtil.toChars(prompt), 0, prompt.length(), false));
        form.addCommand(new Command(Resources.strings[65], Command.BACK, 2));
        form.addCommand(new Command(Resources.strings[64], Command.OK, 1));
        // Modes 6 and 7 show the default value as plain text and create no text field, so
        // handleInput sees a null input.
        if (mode == 6 || mode == 7) {
            form.append(new StringItem("",
                    MIDlet1.codec.convert(0, false, (byte) 0,
                            ByteUtil.toChars(defaultValue), 0, defaultValue.length(), false)));
        } else {
            // The answer is limited to 160 characters, with constraints taken from inputType.
            textField = new TextField("", "", 160, inputType);
            form.append(textField);
            if (mode == 2) {
                // The offset holds digits only.
                offsetField = new TextField(
                        MIDlet1.codec.convert(0, false, (byte) 0,
                                ByteUtil.toChars(Resources.strings[101]), 0, Resources.strings[101].length(), false),
                        "0", 100, TextField.NUMERIC);
                form.append(offsetField);
                // Holds up to ten saved locations. loadHistory returns how many it filled, and
                // each one becomes an ITEM command.
                String[] history = new String[10];
                // Each loaded entry becomes an ITEM command; a label the Command constructor
                // rejects is replaced by a placeholder.
                int historyCount = Resources.loadHistory(history);
                for (int i = 0; i < historyCount; i++) {
                    try {
                        form.addCommand(new Command(history[i], Command.ITEM, 3));
                    } catch (Exception e) {
                        form.addCommand(new Command("[invalid URL]", Command.ITEM, 3));
                    }
                }
                // The first loaded entry fills in both fields.
                if (historyCount > 0) {
                    parseLocation(history[0]);
                }
            } else {
                try {
                    // setString throws if the default value breaks the field's size or
                    // constraints; the field is then left empty.
                    textField.setString(defaultValue);
                } catch (Exception e) {
                    textField.setString("");
                }
            }
        }
        optionGroup = null;
        // Checkbox 0 is preselected when the default name has a known format. Checkbox 1 appears
        // only when search.txt exists, and is preselected when free space is below 50000 bytes.
        if (mode == 3) {
            optionGroup = new ChoiceGroup("", Choice.MULTIPLE);
            optionGroup.append(MIDlet1.codec.convert(0, false, (byte) 0,
                    ByteUtil.toChars(Resources.strings[117]), 0, Resources.strings[117].length(), false), null);
            if (Resources.isKnownFormat(defaultValue)) {
                optionGroup.setSelectedIndex(0, true);
            }
            if (FileStream.exists("search.txt")) {
                optionGroup.append(MIDlet1.codec.convert(0, false, (byte) 0,
                        ByteUtil.toChars(Resources.strings[106]), 0, Resources.strings[106].length(), false), null);
                if (FileStream.freeSpace() < 50000) {
                    optionGroup.setSelectedIndex(1, true);
                }
            }
            form.append(optionGroup);
        }
        // The canvas receives the form's commands.
        form.setCommandListener(MIDlet1.gameCanvas);
        Display.getDisplay(MIDlet1.instance).setCurrent(form);
    }

    public static void handleInput(boolean confirmed) {
        String input = null;
        // input stays null when no text field exists (modes 6 and 7).
        if (textField != null) {
            input = textField.getString().trim();
        }
        // The canvas is shown again and the shared fields are cleared before acting, so a new
        // showPrompt called from a branch below starts from clean state.
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.gameCanvas);
        textField = null;
        boolean notifyWhenSaved = false;
        boolean clearSearchFile = false;
        // Options count only on OK; on cancel both stay false.
        if (confirmed && optionGroup != null) {
            notifyWhenSaved = optionGroup.isSelected(0);
            if (optionGroup.size() > 1) {
                clearSearchFile = optionGroup.isSelected(1);
            }
        }
        optionGroup = null;
        GameState.lastInputTime = System.currentTimeMillis();
        switch (mode) {
            case 0:
                if (confirmed) {
                    try {
                        // The number is one-based, and each step adds 128; for example "3" gives
                        // 256. Values below 1 clamp to 0, and text that is not a number returns to
                        // the reader.
                        GameState.jumpOffset = (Integer.valueOf(input).intValue() - 1) * 128;
                        if (GameState.jumpOffset < 0) {
                            GameState.jumpOffset = 0;
                        }
                        GameState.state = 16;
                        GameState.worker.wake();
                        break;
                    } catch (Exception e) {
                        Dialogs.returnToReader();
                        break;
                    }
                }
                Dialogs.returnToReader();
                break;
            case 1:
                if (confirmed && !input.equals("")) {
                    GameState.prepareLoad();
                    // A name that does not exist and has no '.' is tried with each extension in
                    // order; the first one that exists is used.
                    if (!FileStream.exists(input) && input.indexOf('.') < 0) {
                        for (int j = 0; j < Resources.extensions.length; j++) {
                            String withExt = input + Resources.extensions[j];
                            if (FileStream.exists(withExt)) {
                                input = withExt;
                                break;
                            }
                        }
                    }
                    // Archives go to the archive view with currentPath set; anything else is
                    // opened directly.
                    if (!FileChecks.isArchive(input)) {
                        Resources.changed = true;
                        Dialogs.showLoading();
                        GameState.openFile(input);
                    } else {
                        Dialogs.message = "";
                        Resources.currentPath = input;
                        Dialogs.showArchive();
                    }
                } else {
                    // Cancel or empty input goes back to state 3 and repaints.
                    GameState.state = 3;
                    MIDlet1.gameCanvas.repaint();
                }
                break;
            case 2:
                if (confirmed && !input.equals("")) {
                    GameState.prepareLoad();
                    // The URL and the offset field are joined with '!', the same form that
                    // parseLocation splits.
                    GameState.downloadUrl = input + "!" + offsetField.getString();
                    int slash = input.lastIndexOf('/');
                    String fileName = input.substring(slash + 1);
                    // The suggested name is the last path segment. If its format is unknown,
                    // everything from the first '.' is replaced with ".txt"; for example
                    // "a.b.html" becomes "a.txt".
                    if (!Resources.isKnownFormat(fileName)) {
                        int dot = fileName.indexOf('.');
                        if (dot > 0) {
                            fileName = fileName.substring(0, dot) + ".txt";
                        }
                    }
                    // Chains into the mode 3 prompt, which builds a new form and resets the shared
                    // fields.
                    showPrompt(Resources.strings[61], TextField.URL, fileName, (byte) 3);
                    break;
                }
                GameState.state = 3;
                MIDlet1.gameCanvas.repaint();
                break;
            case 3:
                if (confirmed && !input.equals("")) {
                    GameState.notifyWhenSaved = notifyWhenSaved;
                    GameState.clearSearchFile = clearSearchFile;
                    // The name is kept if it exists or has a '.'; otherwise ".txt" is added.
                    if (FileStream.exists(input) || input.indexOf('.') >= 0) {
                        GameState.downloadFile = input;
                    } else {
                        GameState.downloadFile = input + ".txt";
                    }
                    Resources.changed = true;
                    // The state, progress and wake-up are set while holding Resources.lock, so
                    // code synchronized on that lock sees them change together.
                    synchronized (Resources.lock) {
                        GameState.state = 7;
                        GameState.downloadProgress = 0;
                        GameState.worker.wake();
                    }
                } else {
                    GameState.state = 3;
                    MIDlet1.gameCanvas.repaint();
                }
                break;
            case 4:
                String searchQuery = input.trim();
                if (confirmed && !searchQuery.equals("")) {
                    // A new query restarts at index 0. Repeating the same query moves one step
                    // past the last hit, but only when searchIndex is already above 0.
                    if (!GameState.searchText.equals(searchQuery)) {
                        GameState.searchIndex = 0;
                    } else if (GameState.searchIndex > 0) {
                        GameState.searchIndex++;
                    }
                    GameState.searchText = searchQuery;
                    Dialogs.showSearching();
                    GameState.state = 17;
                    GameState.worker.wake();
                } else {
                    Dialogs.returnToReader();
                }
                break;
            case 5:
                if (confirmed && !input.equals("")) {
                    GameState.prepareLoad();
                    // The search query is URL-encoded, its results are saved to search.txt, and
                    // the offset is fixed at 0.
                    GameState.downloadUrl = "http://search.example/cgi-bin/search.cgi/rawsearch?charset="
                            + Resources.strings[107] + "&string=" + UrlCodec.encode(input) + "!0";
                    GameState.downloadFile = "search.txt";
                    GameState.notifyWhenSaved = false;
                    Resources.changed = true;
                    synchronized (Resources.lock) {
                        GameState.state = 7;
                        GameState.downloadProgress = 0;
                        GameState.worker.wake();
                    }
                    Resources.save();
                } else {
                    // Unlike other cancels, this one wakes the worker instead of repainting.
                    GameState.state = 3;
                    GameState.worker.wake();
                }
                break;
            case 7:
                if (confirmed) {
                    GameState.state = 15;
                    GameState.worker.wake();
                    Resources.save();
                } else {
                    GameState.state = 3;
                    MIDlet1.gameCanvas.repaint();
                }
                break;
            // Other modes, including 6, take no action after the canvas is restored.
            default:
                break;
        }
    }
}
