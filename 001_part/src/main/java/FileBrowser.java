/*
 * Lets the user browse the folders of a file source and run one action per mode on a chosen entry.
 * The source is FTP, HTTP or local, picked at construction by MainController.fileSystemType.
 * Navigation and most actions start a worker thread with a task number, and run dispatches on that
 * number to build the drive or folder list, save, load or report on files. The browsed location
 * lives in MainController.currentPath and pathStack, and an empty stack means the drive list.
 * commandAction answers every list, form and alert, and selectedName, pendingOp and transferOp
 * carry state from the screen that asks to the command that answers.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FileBrowser implements CommandListener, Runnable {

	// The mode (1..8) decides which action command is offered and which
	// files are listed in a folder. The screen shown on "back" is
	// returnScreen.

	public int mode = 2;
	private final Command backCommand = new Command(Resources.get(155), Command.BACK, 2);
	private final Command selectCommand = new Command(Resources.get(148), Command.OK, 1);
	/**
	 * Rebuilt by addMenuCommands for each folder list, so it is the command of the mode of the
	 * last list built; mode 2 and modes outside 1..8 leave it as it was.
	 */
	private Command actionCommand;
	private Image folderIcon;
	private Image fileIcon;
	private Image omsIcon;
	private Image keyIcon;
	private Image driveIcon;
	private Image backIcon;
	/**
	 * The last List a command came from; cancel, no and the ok of the info form return to it.
	 */
	private Displayable previousList;
	public Displayable returnScreen;

	public FileSource connection;

	private TextField nameField;
	/**
	 * Absolute source path, "/" + currentPath + name, remembered by copy or move until the confirm
	 * command is given in the target folder.
	 */
	private String pendingPath;

	/**
	 * Pending operation: 1 save .oms, 6 delete, 7 new folder, 8 rename, 9 info, 10 save .key, 0
	 * none.
	 */
	private int pendingOp;
	/** 4 copy or 5 move while it waits for its target folder, else 0; the ops above leave it. */
	private int transferOp;
	private final Command copyCommand = new Command(Resources.get(232), Command.SCREEN, 4);
	private final Command moveCommand = new Command(Resources.get(233), Command.SCREEN, 5);
	private final Command confirmCommand = new Command(Resources.get(234), Command.SCREEN, 3);
	private final Command deleteCommand = new Command(Resources.get(182), Command.SCREEN, 6);
	private final Command newFolderCommand = new Command(Resources.get(235), Command.SCREEN, 7);
	private final Command renameCommand = new Command(Resources.get(236), Command.SCREEN, 8);
	private final Command infoCommand = new Command(Resources.get(183), Command.SCREEN, 9);

	private final Command okCommand = new Command(Resources.get(149), Command.SCREEN, 1);
	private final Command cancelCommand = new Command(Resources.get(155), Command.SCREEN, 2);
	private final Command yesCommand = new Command(Resources.get(152), Command.BACK, 1);
	private final Command noCommand = new Command(Resources.get(153), Command.BACK, 0);

	private String selectedName = "";
	/**
	 * Non-null while a task thread runs; most entry points start a thread only when it is null, so
	 * list builds and file tasks do not overlap.
	 */
	private Thread worker;
	/**
	 * Read by run: 1 folder list, 2 drive list, 3 info, 4 and 5 start a transfer, 6 save .oms, 7
	 * open .oms, 8 save .key, 9 load .key.
	 */
	private int task = 0;
	private MainController controller;

	public FileBrowser(MainController c) {
		controller = c;

		// If an image fails to load, it and the ones after it stay null, and list entries are then
		// appended without an icon.
		try {
			backIcon = Image.createImage("/back.png");
			fileIcon = Image.createImage("/file.png");
			omsIcon = Image.createImage("/oms.png");
			keyIcon = Image.createImage("/key.png");
			driveIcon = Image.createImage("/drive.png");
			folderIcon = Image.createImage("/folder.png");
		} catch (IOException e) {
		}

		switch (MainController.fileSystemType) {
		case 1:
			connection = new FtpSource();
			break;
		case 2:
			connection = new HttpSource();
			break;
		case 3:
			connection = new LocalSource();
			break;
		// Any other type leaves connection null.
		default:
		}

		pendingOp = 0;
	}

	/**
	 * Worker body: performs the action picked by task, then clears task and worker so the next
	 * request can start a thread.
	 */
	public final void run() {
		switch (task) {
		case 1:
			showFolder();
			break;
		case 2:
			// showDrives clears task and worker before it shows its list, so a task started from
			// that list is not undone below.
			showDrives();
			return;
		case 3:
			// The info command set the path on connection before starting this worker;
			// selectedName only chooses between file figures and folder figures, and ".." counts
			// as a folder.
			showInfo(isFile(selectedName));
			break;
		case 4:
			// initTransfer creates the TransferManager only once; task 4 starts it plainly, task 5
			// passes it the selected name.
			controller.initTransfer();
			controller.transferTask.start();
			break;
		case 5:
			controller.initTransfer();
			controller.transferTask.startWith(selectedName);
			break;
		case 6:
			// The typed name is passed through FileUtil.safeName and gets ".oms" appended; with
			// currentPath "a/" and a name "b" that safeName leaves unchanged, the path becomes
			// "/a/b.oms".
			String fileName = FileUtil.safeName(nameField.getString()) + ".oms";
			connection
					.setPath("/" + MainController.currentPath + fileName);
			// On the first try an existing file is not overwritten; the user is asked instead. A
			// yes sets overwriteConfirmed, which skips this check once and is then cleared.
			if (!overwriteConfirmed && connection.exists()) {
				pendingOp = 1;
				// pendingOp 1 is set again so that a yes in commandAction reruns this task; the
				// break still reaches the reset below, so worker is null while the alert is up.
				showConfirm(fileName, Resources.get(273), Resources.get(272));
				break;
			} else {
				overwriteConfirmed = false;
			}
			connection.write(FileUtil.pageData());
			showFolder();
			break;
		case 7:
			// The path set on connection just below is the chosen .oms file, which the engine is
			// then asked to load.
			MainController.autoSave = false;
			connection
					.setPath("/" + MainController.currentPath + selectedName);
			MainController.pageView.engine.load("fromfile", false, true, "", null);
			MainController.setScreen(MainController.pageView);
			break;
		case 8:
			// The text comes from the menu's text field and the file name from the save form;
			// without a menu or a field nothing is written and the folder is not redrawn.
			if (controller.menu != null) {
				TextField textField = controller.menu.textField;
				if (textField != null) {
					String keyName = FileUtil.safeName(nameField.getString()) + ".key";
					connection
							.setPath("/" + MainController.currentPath + keyName);
					connection.write(textField.getString().getBytes());
					showFolder();
				}
			}
			break;
		case 9:
			connection
					.setPath("/" + MainController.currentPath + selectedName);
			// new String and getBytes at the save both use the platform default encoding, so text
			// saved and loaded on one device round-trips.
			String text = new String(connection.read());
			if (controller.menu != null) {
				TextField textField = controller.menu.textField;
				if (textField != null) {
					textField.setString(text);
					MainController.setScreen(controller.menu.screen);
				}
			}
			break;
		default:
			break;
		}
		task = 0;
		worker = null;
	}

	/**
	 * The caller sets pendingOp first; that value tells the yes handler in commandAction which
	 * action is confirmed.
	 */
	private void showConfirm(String name, String title, String question) {
		Alert alert = new Alert(title, question + " " + name, null, AlertType.CONFIRMATION);
		// The alert stays up until yes or no is chosen.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener(this);
		MainController.setScreen(alert);
		Refresher.stop();
	}

	/**
	 * Redraws the browser: with paths on the stack it lists currentPath (task 1), otherwise the
	 * drives (task 2). It does nothing while a worker runs.
	 */
	public final void startTask() {
		Refresher.stop();
		if (!MainController.pathStack.isEmpty()) {
			if (worker == null) {
				worker = new Thread(this);
				task = 1;
				worker.start();
			}
		} else if (worker == null) {
			worker = new Thread(this);
			task = 2;
			worker.start();
		}
	}

	/**
	 * Synchronized like showFolder, so two list builds never interleave on this object.
	 */
	private void showDrives() {

		synchronized (this) {
			List drivesList = new List("", List.IMPLICIT);
			drivesList.setSelectCommand(selectCommand);
			drivesList.addCommand(backCommand);
			removeMenuCommands(drivesList);
			drivesList.setCommandListener(this);
			try {
				String[] entries = connection.listRoots();
				for (int i = 0; i < entries.length; i++) {
					drivesList.append(entries[i], driveIcon);
				}
				drivesList.setTitle(Resources.get(237));
			} catch (Exception e) {
				MainController.showAlert(Resources.get(187), Resources.get(238));
			}
			task = 0;
			worker = null;
			MainController.setScreen(drivesList);
		}
	}

	/**
	 * Called from the drive list: the chosen root becomes currentPath and the only element of
	 * pathStack, then the folder task lists it.
	 */
	private void openSelected(List list) {
		if (worker != null)
			return;
		MainController.currentPath = list.getString(list.getSelectedIndex());
		MainController.pathStack.removeAllElements();
		MainController.pathStack.addElement(MainController.currentPath);
		worker = new Thread(this);
		task = 1;
		worker.start();
	}

	/**
	 * Lists "/" + currentPath with ".." first, then folders in source order, then the files the
	 * mode accepts. For example, in mode 5 the entries "a/", "x.oms" and "y.txt" show as "..",
	 * "a/", "x.oms".
	 */
	public final void showFolder() {
		synchronized (this) {
			connection
					.setPath("/" + MainController.currentPath);
			String[] entries = connection.list();
			List folderList = new List("", List.IMPLICIT);
			folderList.setSelectCommand(selectCommand);
			addMenuCommands(folderList);
			folderList.addCommand(backCommand);
			folderList.setCommandListener(this);
			folderList.append("..", backIcon);
			if (entries != null && entries.length > 0) {
				int count = entries.length;
				int i = 0;
				// Sized for all entries; i counts how many of them are files.
				String[] files = new String[count];
				// folders are listed first, files are collected for the filter below
				for (int k = 0; k < count; k++) {
					if (!isFile(entries[k])) {
						folderList.append(entries[k], folderIcon);
					} else {
						files[i++] = entries[k];
					}
				}
				for (int n = 0; n < i; n++) {
					// Modes 1 and 2 show every file, with .oms given its own icon; 3 and 4 show
					// .png and .htm; 5 and 6 show .oms; 7 and 8 show .key. Other modes show no
					// files. Extensions are matched case-insensitively.
					switch (mode) {
					case 1:
					case 2:
						if (files[n].toLowerCase().endsWith(".oms")) {
							folderList.append(files[n], omsIcon);
							break;
						}
						folderList.append(files[n], fileIcon);
						break;
					case 3:
					case 4:
						if (files[n].toLowerCase().endsWith(".png") 
								|| files[n].toLowerCase().endsWith(".htm")) {
							folderList.append(files[n], fileIcon);
						}
						break;
					case 5:
					case 6:
						if (files[n].toLowerCase().endsWith(".oms")) {
							folderList.append(files[n], omsIcon);
						}
						break;
					case 7:
					case 8:
						if (files[n].toLowerCase().endsWith(".key")) {
							folderList.append(files[n], keyIcon);
						}
						break;
					}
				}
			}
			folderList.setTitle(MainController.currentPath);
			MainController.setScreen(folderList);
		}
	}

	/**
	 * Pops the current folder off pathStack. If a parent remains, it becomes currentPath and is
	 * listed; otherwise the drive list is shown. For example, ["E:/", "E:/docs/"] goes back to
	 * "E:/".
	 */
	private void goUp() {
		if (this.worker != null)
			return;
		MainController.pathStack
				.removeElementAt(MainController.pathStack.size() - 1);
		if (!MainController.pathStack.isEmpty()) {
			MainController.currentPath = MainController.pathStack.lastElement()
					.toString();
			worker = new Thread(this);
			task = 1;
			worker.start();
		} else {
			worker = new Thread(this);
			task = 2;
			worker.start();
		}
	}

	/**
	 * The caller has already extended currentPath; it is pushed here so that goUp can return to
	 * the folder before it.
	 */
	private void pushPath() {
		if (worker == null) {
			MainController.pathStack.addElement(MainController.currentPath);
			worker = new Thread(this);
			task = 1;
			worker.start();
		}
	}

	/**
	 * Adds the mode's action command (none for mode 2), then the common file commands; confirm
	 * appears only while a copy or move waits, so it follows the user into other folders.
	 */
	private void addMenuCommands(List list) {
		switch (mode) {
		case 1:
			actionCommand = new Command(Resources.get(239), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		case 3:
			actionCommand = new Command(Resources.get(240), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		case 4:
			actionCommand = new Command(Resources.get(241), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		case 5:
			actionCommand = new Command(Resources.get(242), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		case 6:
			actionCommand = new Command(Resources.get(243), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		case 7:
			actionCommand = new Command(Resources.get(242), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		case 8:
			actionCommand = new Command(Resources.get(243), Command.SCREEN, 3);
			list.addCommand(actionCommand);
			break;
		default:
			break;
		}
		list.addCommand(newFolderCommand);
		if (transferOp != 0)
			list.addCommand(confirmCommand);
		list.addCommand(copyCommand);
		list.addCommand(moveCommand);
		list.addCommand(deleteCommand);
		list.addCommand(renameCommand);
		list.addCommand(infoCommand);
	}

	/**
	 * Undoes addMenuCommands, but takes off the action command only for modes 1, 3 and 4.
	 */
	private void removeMenuCommands(List list) {
		if (actionCommand != null
				&& (mode == 1 || mode == 3 || mode == 4))
			list.removeCommand(actionCommand);
		list.removeCommand(newFolderCommand);
		if (transferOp != 0)
			list.removeCommand(confirmCommand);
		list.removeCommand(copyCommand);
		list.removeCommand(moveCommand);
		list.removeCommand(deleteCommand);
		list.removeCommand(renameCommand);
		list.removeCommand(infoCommand);
	}

	/**
	 * Replaces nameField; the ok handler with pendingOp 7 reads it and appends "/" to form the
	 * folder name. Input is limited to 256 characters.
	 */
	private void showNewFolderForm() {
		Form newFolderForm = new Form(Resources.get(235));
		nameField = new TextField(Resources.get(244), "",
				256, TextField.ANY);
		newFolderForm.append(nameField);
		newFolderForm.addCommand(okCommand);
		newFolderForm.addCommand(cancelCommand);
		newFolderForm.setCommandListener(this);
		MainController.setScreen(newFolderForm);
	}

	/**
	 * Used by modes 5 and 7 (pendingOp 1 or 10); the field is prefilled with the engine store's
	 * current name passed through safeName.
	 */
	private void showSaveForm() {
		String name = FileUtil.safeName(MainController.pageView.engine.store
				.currentName());
		Form form = new Form(Resources.get(190));
		nameField = new TextField(Resources.get(244),
				name, 256, TextField.ANY);
		form.append(nameField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		MainController.setScreen(form);
	}

	private void showRenameForm(String name) {
		Form form = new Form(Resources.get(236));
		nameField = new TextField(Resources.get(244), name, 256,
				TextField.ANY);
		form.append(nameField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		MainController.setScreen(form);
	}

	/**
	 * The path is shown without its leading "/". Free and total space are divided by 1024 in
	 * integer arithmetic, so 5000 shows as 4. Only ok is offered, and with pendingOp 9 it returns
	 * to previousList.
	 */
	private void showInfo(boolean isFile) {
		Form form = new Form(Resources.get(183));
		form.append(new StringItem(Resources.get(246), connection.getPath()
				.substring(1)));
		if (isFile) {
			form.append(new StringItem(Resources.get(201), connection.fileSize()
					+ Resources.get(158)));
		} else {
			form.append(new StringItem(Resources.get(201), connection.size(true) + Resources.get(158)));
		}
		form.append(new StringItem(Resources.get(247),
				Updater.formatDate(connection.lastModified())));
		form.append(new StringItem(Resources.get(248), connection.availableSize() / 1024L
				+ Resources.get(159)));
		form.append(new StringItem(Resources.get(249), connection.totalSize() / 1024L
				+ Resources.get(159)));
		form.addCommand(okCommand);
		form.setCommandListener(this);
		MainController.setScreen(form);
	}

	/**
	 * The handler for every screen this class shows: lists, forms and alerts. It tells the action
	 * apart by the command object and, for ok and yes, by pendingOp.
	 */
	public final void commandAction(Command c, Displayable d) {
		int i = -1;
		List list = null;
		if (d instanceof List) {
			list = (List) d;
			previousList = list;
			i = list.getSelectedIndex();
			// Every command from a list refreshes the name of the selected entry first; the
			// handlers below rely on it. An empty list, the drive list when listing failed, has none.
			selectedName = i < 0 ? "" : list.getString(i);
		}
		// When pathStack is empty the list is the drive list, so select opens a root instead of an
		// entry.
		if (c == selectCommand) {
			if (MainController.pathStack.size() == 0) {
				openSelected(list);
				return;
			}
			if (selectedName.equals("..")) {
				goUp();
				return;
			}
			// The path is set before the file check, so an action started below works on this
			// entry.
			connection.setPath("/" + MainController.currentPath + selectedName);
			if (isFile(selectedName)) {
				  // Selecting a file of the mode's type acts like the action command; modes 1, 2
				  // and 3 never take this path.
				  if ((mode == 4 && selectedName.toLowerCase().endsWith(".htm")) 
						  || (mode == 6 && selectedName.toLowerCase().endsWith(".oms")) 
						  || (mode == 5 && selectedName.toLowerCase().endsWith(".oms")) 
						  ||(mode == 7 && selectedName.toLowerCase().endsWith(".key")) 
						  || (mode == 8 && selectedName.toLowerCase().endsWith(".key"))) {
					commandAction(actionCommand, d);
					// For modes 5 and 7 the action opened a save form, whose field then gets the
					// name without its extension: "report.oms" gives "report". The extension
					// checked above guarantees that a '.' exists.
					if (nameField != null) {
						nameField.setString(selectedName.substring(0, selectedName
								.lastIndexOf('.')));
					}
				}
			} else {
				// Folder names end with "/", so "E:/" + "docs/" gives "E:/docs/".
				MainController.currentPath = MainController.currentPath
						+ selectedName;
				pushPath();
			}
		} else if (c == backCommand) {
			if (mode == 1) {
				// Mode 1 reports back to the updater, null meaning no folder was chosen.
				controller.updater.folderChosen(null);
			} else {
				MainController.setScreen(returnScreen);
			}
		} else if (c == actionCommand) {
			if (mode == 1) {
				// Mode 1 picks the folder being shown, not the selected entry.
				controller.updater.folderChosen(MainController.currentPath);
			} else if (mode == 3) {
				if (worker == null) {
					worker = new Thread(this);
					task = 4;
					worker.start();
				}
			} else if (mode == 4) {
				if (worker == null) {
					worker = new Thread(this);
					task = 5;
					worker.start();
				}
			} else if (mode == 5) {
				pendingOp = 1;
				showSaveForm();
			} else if (mode == 6) {
				if (selectedName.toLowerCase().endsWith(".oms") && worker == null) {
					worker = new Thread(this);
					task = 7;
					worker.start();
				}
			} else if (mode == 7) {
				pendingOp = 10;
				showSaveForm();
			} else if (mode == 8) {
				if (selectedName.toLowerCase().endsWith(".key") && worker == null) {
					worker = new Thread(this);
					task = 9;
					worker.start();
				}
			}
		} else if (c == newFolderCommand) {
			pendingOp = 7;
			showNewFolderForm();
		} else if (c == renameCommand) {
			pendingOp = 8;
			showRenameForm(selectedName);
		} else if (c == deleteCommand) {
			pendingOp = 6;
			showConfirm(selectedName, Resources.get(156), Resources.get(245));
		} else if (c == copyCommand) {
			// Entries ending in "/" (folders) are not offered for copy.
			if (selectedName.endsWith("/"))
				return;
			transferOp = 4;
			MainController.showAlert("", Resources.get(252));
			pendingPath = "/" + MainController.currentPath
					+ selectedName;
			list.addCommand(confirmCommand);
		} else if (c == moveCommand) {
			transferOp = 5;
			MainController.showAlert("", Resources.get(252));
			pendingPath = "/" + MainController.currentPath
					+ selectedName;
			list.addCommand(confirmCommand);
		} else if (c == confirmCommand) {
			if (transferOp == 5) {
				// The target is the current folder plus FileUtil.baseName of the source; if
				// baseName gives "x.oms", "/E:/a/x.oms" confirmed in "E:/b/" goes to
				// "/E:/b/x.oms".
				if (!connection.move(pendingPath,
						"/" + MainController.currentPath
								+ FileUtil.baseName(pendingPath))) {
					MainController.showAlert(Resources.get(187), Resources.get(250));
				}
			} else if (transferOp == 4) {
				if (!connection.copy(pendingPath,
						"/" + MainController.currentPath
								+ FileUtil.baseName(pendingPath))) {
					MainController.showAlert(Resources.get(187), Resources.get(251));
				}
			}
			// Cleared whether or not the transfer succeeded; the confirm command is removed and
			// the folder is listed again.
			transferOp = 0;
			list.removeCommand(confirmCommand);
			startTask();
		} else if (c == infoCommand) {
			if (worker == null) {
				pendingOp = 9;
				// For ".." the info describes the folder being shown.
				if (selectedName.equals("..")) {
					connection
							.setPath("/" + MainController.currentPath);
				} else {
					connection.setPath("/" + MainController.currentPath
							+ selectedName);
				}
				worker = new Thread(this);
				task = 3;
				worker.start();
			}
		} else if (c == okCommand) {
			switch (pendingOp) {
			// The save runs on the worker and shows its own screen, so these cases return before
			// the pendingOp reset and startTask below, which could undo the worker's question.
			case 1:
				pendingOp = 0;
				if (worker == null) {
					worker = new Thread(this);
					task = 6;
					worker.start();
				}
				return;
			case 7:
				String folderName = nameField.getString() + "/";
				connection
						.setPath("/" + MainController.currentPath + folderName);
				// If the folder is created it is entered, so startTask lists the new empty folder;
				// if not, the current folder is listed again.
				if (connection.mkdir()) {
					MainController.currentPath = MainController.currentPath + folderName;
					MainController.pathStack
							.addElement(MainController.currentPath);
				}
				break;
			case 8:
				String newName;
				// The FTP source (type 1) gets the full new path; the other sources get the bare
				// name.
				if (MainController.fileSystemType == 1) {
					newName = "/" + MainController.currentPath
							+ nameField.getString();
				} else {
					newName = nameField.getString();
				}
				connection
						.setPath("/" + MainController.currentPath + selectedName);
				connection.rename(newName);
				break;
			case 9:
				pendingOp = 0;
				MainController.setScreen(previousList);
				return;
			case 10:
				pendingOp = 0;
				if (worker == null) {
					worker = new Thread(this);
					task = 8;
					worker.start();
				}
				return;
			default:
				break;
			}
			pendingOp = 0;
			startTask();
		} else if (c == cancelCommand || c == noCommand) {
			pendingOp = 0;
			overwriteConfirmed = false;
			MainController.setScreen(previousList);
		} else if (c == yesCommand) {
			if (pendingOp == 6) {
				pendingOp = 0;
				connection.setPath("/" + MainController.currentPath
						+ selectedName);
				connection.delete();
				startTask();
				return;
			}
			if (pendingOp == 1) {
				// overwrite confirmed: save again without the exists check
				pendingOp = 0;
				overwriteConfirmed = true;
				// A new worker runs the save task again from the overwrite alert.
				worker = new Thread(this);
				task = 6;
				worker.start();
			}
		}
	}
	private boolean overwriteConfirmed = false;

	/**
	 * "..", and names ending in "/" or "\", are folders; every other name is a file. For example,
	 * "a/" is a folder and "b.txt" is a file.
	 */
	private boolean isFile(String name) {
		return !name.equals("..") && !name.endsWith("/") && !name.endsWith("\\");
	}

}
