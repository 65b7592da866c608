/*
 * Runs KclTreeComponent on a real SWT display and plays the jobs a user does. Each test writes the
 * KCONFIG and SUB tree into a temporary folder, opens a shell holding the component, and sends
 * events to its widgets. It then checks symbol values, shown rows, tabs and files on disk. Helpers
 * find widgets by walking composites, pick context menu items by their label path, and answer
 * modal dialogs from timers that poll the open shells. Native file dialogs are handled by posting
 * key events to the system. The display and images are set up once per class, every shell is
 * disposed after each test, and the hook messages gather in errors, which tests expect to stay
 * empty.
 */
package com.belretec.kcl.ui;

import static org.junit.Assert.*;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.Symbol;
import com.belretec.kcl.ui.editor.standalone.KclTree;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the standalone program, run on a small Kconfig tree through
 * KclTreeComponent, built into a shell as KclTree builds it.
 */
public class KclTreeJobsTest {

	public static final String KCONFIG = "mainmenu \"Test\"\n"
			+ "config FOO\n\tbool \"Enable foo\"\n\tdefault y\n\thelp\n\t  Foo is a feature.\n"
			+ "config BAR\n\ttristate \"Bar driver\"\n\tdepends on FOO\n\tdefault m\n"
			+ "config COUNT\n\tint \"Count\"\n\trange 1 10\n\tdefault 3\n"
			+ "config ADDR\n\thex \"Address\"\n\tdefault 0x1000\n"
			+ "config NAME\n\tstring \"Name\"\n\tdefault \"hello\"\n"
			+ "choice\n\tprompt \"Pick one\"\n\tdefault CHOICE_B\n"
			+ "config CHOICE_A\n\tbool \"Choice A\"\n\thelp\n\t  The first choice.\n"
			+ "config CHOICE_B\n\tbool \"Choice B\"\nendchoice\n"
			+ "menu \"Sub menu\"\nsource \"sub/Kconfig\"\nendmenu\n"
			+ "config MODULES\n\tbool \"Modules\"\n\tdefault y\n";
	/**
	 * BAZ selects QUX, which gives QUX a reverse dependency. ODD has two prompts and is the one
	 * option listed by the warnings filter. The "if FOO" block hides its comment and INSIDE_IF
	 * once FOO is n.
	 */
	public static final String SUB = "config BAZ\n\tbool \"Baz\"\n\tselect QUX\n"
			+ "config QUX\n\tbool \"Qux\"\n"
			+ "config ODD\n\tbool \"Odd\"\n\tprompt \"Odd option\"\n"
			+ "if FOO\ncomment \"Foo is on\"\nconfig INSIDE_IF\n\tbool \"Inside if\"\n\tdefault y\nendif\n";

	/**
	 * A single display is shared by every test, and the static helpers use it too.
	 */
	public static Display display;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File root;
	Shell shell;
	KclTreeComponent tree;
	Tree swtTree;
	/**
	 * Filled by the hooks given to the component, so that errors and info messages are recorded
	 * instead of shown.
	 */
	final List<String> errors = new ArrayList<String>();

	@BeforeClass
	public static void initDisplay() throws Exception {
		display = Display.getDefault();
		URL icon = KclTree.class.getClassLoader().getResource("valueYes.gif");
		// The images are loaded from the directory that holds valueYes.gif: new URL(icon, ".")
		// resolves to that folder.
		KclUIImages.init(display, new URL(icon, "."));
	}

	@After
	public void dispose() {
		// Closes every shell, dialogs and tip shells included, so no leftover window gets the next
		// test's events.
		for (Shell s : display.getShells())
			s.dispose();
	}

	/** Writes the sample tree, plus the given .config lines, into a fresh source root. */
	File writeTree(String config) throws Exception {
		// newFolder fails when "src" already exists, so a test may call writeTree at most once;
		// open only calls it while root is still null.
		root = tmp.newFolder("src");
		new File(root, "sub").mkdir();
		Files.writeString(new File(root, "Kconfig").toPath(), KCONFIG);
		Files.writeString(new File(root, "sub/Kconfig").toPath(), SUB);
		if (config != null)
			Files.writeString(new File(root, ".config").toPath(), config);
		return root;
	}

	/** Builds the window the way KclTree.start does, with hooks that record errors instead of showing them. */
	KclTreeComponent open(String type) throws Exception {
		if (root == null)
			writeTree(null);
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());
		tree = new KclTreeComponent(display, shell, new KclTreeHooks() {
			public void handleError(Shell s, Throwable e) { errors.add(e.getMessage()); }
			public void handleParseError(Shell s, String file, Throwable e) { errors.add(file + ": " + e.getMessage()); }
			public void handleInfo(Shell s, String msg) { errors.add(msg); }
		}, null);
		// The load must succeed before init builds the widgets from the parsed model.
		assertTrue(tree.loadKConfig(root.getPath(), "Kconfig", type, root.getPath(), null, true));
		Composite c = new Composite(shell, SWT.NONE);
		c.setLayout(new GridLayout());
		tree.init(c, null);
		shell.setSize(900, 700);
		shell.open();
		// The first Tree below the shell is the option tree that the helpers work on.
		swtTree = find(shell, Tree.class, null);
		// Rows are expanded so that item() and rows() can reach nested options straight away.
		tree.expandAll();
		flush();
		return tree;
	}

	public static void flush() {
		// Handles every pending event and returns as soon as the queue is empty, without waiting
		// for timers.
		while (display.readAndDispatch())
			;
	}

	public static void sleep(int ms) {
		// An array is used because the timer lambda can only capture an effectively final
		// variable, yet it must still set the flag.
		boolean[] done = new boolean[1];
		display.timerExec(ms, () -> done[0] = true);
		while (!done[0])
			if (!display.readAndDispatch())
				display.sleep();
	}

	/** The first widget of the type below c that passes the test. */
	public static <T extends Widget> T find(Composite c, Class<T> type, Predicate<T> test) {
		for (T t : all(c, type))
			if (test == null || test.test(t))
				return t;
		return null;
	}

	/** All widgets of the type below c, in tree order. */
	public static <T extends Widget> List<T> all(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Walks depth first, adding a parent before its children.
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, type));
		}
		return found;
	}

	Symbol sym(String name) {
		return tree.getDriver().getSymManager().symFind(name);
	}

	String value(String name) {
		return sym(name).symGetDisplayValue();
	}

	Menu menu(String name) {
		Symbol s = sym(name);
		// Choices and menus such as "Pick one" have no symbol, so they are found by their prompt.
		return s != null ? tree.getDriver().getMenuManager().getMenuOfSymbol(s)
				: tree.getDriver().getMenuManager().findMenuWithPrompt(name);
	}

	/** The shown tree row of the option with this name or prompt, or null. */
	TreeItem item(String name) {
		Menu m = menu(name);
		// Breadth-first search: each row's children are added to the end of the list as the index
		// moves past it, so rows below collapsed parents are searched as well.
		List<TreeItem> items = new ArrayList<TreeItem>(List.of(swtTree.getItems()));
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getData() == m)
				return items.get(i);
			items.addAll(List.of(items.get(i).getItems()));
		}
		return null;
	}

	/** Selects the row as a click does. */
	void select(String name) {
		TreeItem it = item(name);
		assertNotNull(name + " is shown", it);
		swtTree.setSelection(it);
		Event e = new Event();
		e.item = it;
		// setSelection sends no event, so the Selection event a click would send is sent here by
		// hand.
		swtTree.notifyListeners(SWT.Selection, e);
		flush();
	}

	void doubleClick(String name) {
		select(name);
		Event e = new Event();
		e.item = item(name);
		// DefaultSelection is the event that a double click sends after the selection.
		swtTree.notifyListeners(SWT.DefaultSelection, e);
		flush();
	}

	void key(Control c, int type, int keyCode, int stateMask) {
		Event e = new Event();
		e.keyCode = keyCode;
		// Only key codes below 0x10000 carry a character, for example 'y'; special keys such as F2
		// get 0.
		e.character = (char) (keyCode < 0x10000 ? keyCode : 0);
		e.stateMask = stateMask;
		c.notifyListeners(type, e);
		flush();
	}

	/** The item at this path of labels (without mnemonics and accelerators) in the menu. */
	public static MenuItem menuItem(org.eclipse.swt.widgets.Menu m, String... path) {
		for (MenuItem it : m.getItems()) {
			// Drops "&" mnemonics and anything after a tab, so "&Save\tCtrl+S" compares as "Save".
			if (it.getText().replace("&", "").split("\t")[0].equals(path[0]))
				return path.length == 1 ? it : menuItem(it.getMenu(), java.util.Arrays.copyOfRange(path, 1, path.length));
		}
		throw new AssertionError("no menu item " + path[0]);
	}

	/** Chooses the item as the user does: a check item flips first. */
	public static void click(MenuItem it) {
		if ((it.getStyle() & SWT.CHECK) != 0)
			it.setSelection(!it.getSelection());
		it.notifyListeners(SWT.Selection, new Event());
		flush();
	}

	void context(String... path) {
		click(menuItem(swtTree.getMenu(), path));
	}

	/** Once a shell titled so opens, runs the action on it (from a timer, as the shell is modal). */
	public static void whenShell(String title, java.util.function.Consumer<Shell> action) {
		// The timer runs inside the modal dialog's own event loop; it checks the open shells every
		// 100 ms and schedules itself again until the titled shell is visible.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (title.equals(s.getText()) && s.isVisible()) {
						action.accept(s);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	/** Presses the button in the dialog titled so, once it opens; records the dialog's message. */
	public static void answer(String title, String button, List<String> messages) {
		whenShell(title, s -> {
			// The message is taken from the first label that has text and no image, which skips
			// the dialog's icon label.
			Label l = find(s, Label.class, x -> x.getText().length() > 0 && x.getImage() == null);
			if (messages != null && l != null)
				messages.add(l.getText());
			find(s, Button.class, b -> b.getText().replace("&", "").equals(button)).notifyListeners(SWT.Selection, new Event());
		});
	}

	static void post(int type, char c, int keyCode) {
		Event e = new Event();
		e.type = type;
		e.character = c;
		e.keyCode = keyCode;
		// display.post puts the event into the system queue, so it reaches whichever window has
		// focus, including a native dialog that notifyListeners cannot reach.
		display.post(e);
	}

	static void stroke(char c, int keyCode) {
		post(SWT.KeyDown, c, keyCode);
		post(SWT.KeyUp, c, keyCode);
	}

	static boolean picking;

	/** Runs the action, typing the path into the native file dialog it opens; cancels a dialog that stays open. */
	public static void pick(String path, Runnable action) {
		// After 2.5 s, once the dialog has opened, it sends Alt+Home, then Ctrl+L and Ctrl+A,
		// types the path, and presses Enter. Each step waits 300 to 700 ms so the dialog can keep
		// up.
		display.timerExec(2500, () -> {
			post(SWT.KeyDown, (char) 0, SWT.ALT);
			stroke((char) 0, SWT.HOME);
			post(SWT.KeyUp, (char) 0, SWT.ALT);
			display.timerExec(700, () -> ctrl('l', () -> ctrl('a', () -> {
				for (char c : path.toCharArray())
					stroke(c, c);
				display.timerExec(700, () -> stroke('\r', SWT.CR));
			})));
		});
		// If the action is still running after 20 s, Escape is sent so that a dialog that stayed
		// open cannot block the test.
		display.timerExec(20000, () -> {
			if (picking)
				stroke((char) 27, SWT.ESC);
		});
		picking = true;
		// run() blocks while the dialog is open, so picking stays true only as long as the dialog
		// could be showing.
		action.run();
		picking = false;
	}

	static void ctrl(char c, Runnable then) {
		post(SWT.KeyDown, (char) 0, SWT.CTRL);
		stroke(c, c);
		post(SWT.KeyUp, (char) 0, SWT.CTRL);
		// then runs 300 ms after the key-up, which gives the dialog time to act on the shortcut.
		display.timerExec(300, then);
	}

	/** The text shown in a help, data or expression control. */
	public static String text(Control c) {
		// Help may be shown in a Browser or a StyledText and other values in a Text, so the
		// control is cast by its actual type.
		return c instanceof Browser ? ((Browser) c).getText() : c instanceof StyledText ? ((StyledText) c).getText() : ((Text) c).getText();
	}

	/** The control of the named tab in the lower panel. */
	Composite tab(String name) {
		TabFolder f = find(shell, TabFolder.class, null);
		for (TabItem t : f.getItems())
			if (t.getText().equals(name))
				return (Composite) t.getControl();
		throw new AssertionError(name);
	}

	/** Starts editing the value cell from the Change Value menu and applies the text (or the list index). */
	void edit(String name, String text, int index) {
		select(name);
		context("Change Value");
		// The cell editor is the only CCombo in the tree that is visible while editing.
		CCombo combo = find(swtTree, CCombo.class, c -> c.isVisible());
		assertNotNull(name + " is edited", combo);
		if (text != null) {
			combo.setText(text);
			// Typed text is applied by DefaultSelection, as Enter does, while a list pick is
			// applied by Selection.
			combo.notifyListeners(SWT.DefaultSelection, new Event());
		} else {
			combo.select(index);
			combo.notifyListeners(SWT.Selection, new Event());
		}
		flush();
	}

	@Test
	public void changeValues() throws Exception {
		open("kernel");
		// Hiding unavailable options makes BAR's row disappear once FOO is n.
		tree.setShowAll(false);
		assertEquals("m", value("BAR"));
		doubleClick("FOO");
		assertEquals("n", value("FOO"));
		assertNull("BAR goes with FOO", item("BAR"));
		assertNull(item("INSIDE_IF"));
		doubleClick("FOO");
		assertEquals("y", value("FOO"));
		tree.expandAll();
		assertNotNull("BAR comes back", item("BAR"));
		select("BAR");
		// Each typed key sets BAR to that value directly, and m is allowed because the tree has
		// MODULES=y.
		for (String v : new String[] { "y", "n", "m" }) {
			key(swtTree, SWT.KeyDown, v.charAt(0), 0);
			assertEquals(v, value("BAR"));
		}
		doubleClick("BAR");
		assertEquals("y", value("BAR"));

		List<String> warnings = new ArrayList<String>();
		// The handler is registered before the edit because the invalid-value dialog is modal and
		// edit() blocks until it is closed.
		answer("Invalid Value", "OK", warnings);
		// 12 lies outside "range 1 10", so COUNT keeps 3.
		edit("COUNT", "12", 0);
		assertEquals("3", value("COUNT"));
		edit("COUNT", "7", 0);
		assertEquals("7", value("COUNT"));
		answer("Invalid Value", "OK", warnings);
		edit("ADDR", "0xZZ", 0);
		assertEquals("0x1000", value("ADDR"));
		edit("ADDR", "0x2000", 0);
		assertEquals("0x2000", value("ADDR"));
		edit("NAME", "world", 0);
		assertEquals("world", value("NAME"));
		assertEquals(List.of("Value \"12\" is not valid for this option!", "Value \"0xZZ\" is not valid for this option!"), warnings);
		// Index 0 of the choice's list is Choice A, which turns CHOICE_B off.
		edit("Pick one", null, 0);
		assertEquals("y", value("CHOICE_A"));
		assertEquals("n", value("CHOICE_B"));
		// Column 2 of a row shows the option's value.
		assertEquals("7", item("COUNT").getText(2));
		assertTrue(tree.isModified());
		assertEquals(List.of(), errors);
	}

	String read(String file) throws Exception {
		return Files.readString(new File(root, file).toPath());
	}

	@Test
	public void fileActions() throws Exception {
		// The .config sets FOO=y and COUNT=4 before the tree is opened.
		writeTree("CONFIG_FOO=y\nCONFIG_COUNT=4\n");
		open("kernel");
		assertEquals("4", value("COUNT"));
		doubleClick("FOO");
		context("Save");
		// FOO, which is now n, is saved in the "is not set" form, and saving clears the modified
		// state.
		assertTrue(read(".config"), read(".config").contains("# CONFIG_FOO is not set\nCONFIG_COUNT=4\n"));
		assertFalse(tree.isModified());

		doubleClick("FOO");
		// Revert goes back to the saved file, where FOO is n, and not to the value before the
		// toggle.
		context("Revert");
		assertEquals("n", value("FOO"));
		assertFalse(tree.isModified());

		doubleClick("FOO");
		// Save As writes the current state, with FOO set back to y, to the picked path while
		// .config stays as it was.
		pick(new File(root, "saved.config").getPath(), () -> context("Save As..."));
		assertTrue(read("saved.config").contains("CONFIG_FOO=y\n"));

		// Load asks first whether to save the changed configuration
		Files.writeString(new File(root, "other.config").toPath(), "CONFIG_COUNT=9\nCONFIG_FOO=y\n");
		doubleClick("BAZ");
		List<String> questions = new ArrayList<String>();
		answer("Load", "No", questions);
		// Answering No skips the save, and then the picked file is loaded; BAZ, which that file
		// does not set, goes back to n.
		pick(new File(root, "other.config").getPath(), () -> context("Load..."));
		assertEquals(1, questions.size());
		assertEquals("9", value("COUNT"));
		assertEquals("n", value("BAZ"));
		assertEquals("9", item("COUNT").getText(2));
		assertTrue(tree.isModified());

		// Reload reparses the Kconfig files and reads the saved .config again
		Files.writeString(new File(root, "Kconfig").toPath(), KCONFIG.replace("\"Count\"", "\"Counter\"").replace("default 3", "default 2"));
		Files.writeString(new File(root, ".config").toPath(), "# CONFIG_FOO is not set\nCONFIG_BAZ=y\n");
		tree.setShowAll(true);
		context("Reload");
		tree.expandAll();
		flush();
		assertEquals("Counter", item("COUNT").getText(0));
		// .config no longer sets COUNT, so the new default 2 is shown. QUX is y because
		// CONFIG_BAZ=y selects it.
		assertEquals("2", item("COUNT").getText(2));
		assertEquals("y", item("QUX").getText(2));
		Color gray = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		// FOO is n in .config, so BAR is unavailable; it is shown in dark gray because show all is
		// on.
		assertEquals("BAR is unavailable", gray.getRGB(), item("BAR").getForeground(0).getRGB());
		assertNotEquals(gray.getRGB(), item("COUNT").getForeground(0).getRGB());
		assertEquals(List.of(), errors);

		// uClibc saves its C header too; Busybox keeps a backup of the last .config
		shell.dispose();
		open("uclibc");
		doubleClick("FOO");
		context("Save");
		assertTrue(read(".config").contains("# FOO is not set\n"));
		// uClibc writes the header under include/bits as well, with "#undef" for an option that is
		// off.
		assertTrue(read("include/bits/uClibc_config.h").contains("#undef __FOO__\n"));
		shell.dispose();
		open("busybox");
		String last = read(".config");
		doubleClick("FOO");
		context("Save");
		// Busybox copies the previous .config to .config.old before it writes the new one.
		assertEquals(last, read(".config.old"));
		assertNotEquals(last, read(".config"));
	}

	/** Searches in the Find dialog that opens next and presses Find; records the matches listed. */
	static void findIn(String pattern, boolean byPrompt, boolean showAll, List<String> matches) {
		whenShell("Find Option", s -> {
			if (byPrompt)
				click(find(s, Button.class, b -> b.getText().equals("Prompt")));
			// The only check button in the dialog is the show-all box, and it is clicked only when
			// it is not already in the wanted state.
			Button all = find(s, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
			if (all.getSelection() != showAll)
				click(all);
			find(s, Text.class, t -> (t.getStyle() & SWT.SEARCH) != 0).setText(pattern);
			flush();
			// Column 1 of each match row holds the option's name.
			for (TableItem it : find(s, Table.class, null).getItems())
				matches.add(it.getText(1));
			Button findButton = find(s, Button.class, b -> b.getText().equals("&Find"));
			// Find is disabled when nothing matches, so in that case the dialog is closed instead.
			if (findButton.isEnabled())
				findButton.notifyListeners(SWT.Selection, new Event());
			else
				s.close();
		});
	}

	public static void click(Button b) {
		b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
		flush();
	}

	@Test
	public void findOption() throws Exception {
		open("kernel");
		List<String> matches = new ArrayList<String>();
		findIn("BA*", false, true, matches);
		shell.forceActive();
		swtTree.setFocus();
		// Ctrl+F is posted to the system, so the shell must be active and the tree must have
		// focus. The sleep gives the dialog time to open, be handled by findIn, and close.
		post(SWT.KeyDown, (char) 0, SWT.CTRL);
		stroke('f', 'f');
		post(SWT.KeyUp, (char) 0, SWT.CTRL);
		sleep(1000);
		assertEquals(List.of("BAR", "BAZ"), matches);
		// Pressing Find selects the first match, BAR, in the tree.
		assertSame(menu("BAR"), tree.getSelection());

		matches.clear();
		findIn("inside*", true, true, matches);
		context("Find...");
		assertEquals(List.of("INSIDE_IF"), matches);
		assertSame(menu("INSIDE_IF"), tree.getSelection());

		// an unavailable option is found only with show all, which then shows all in the tree
		doubleClick("FOO");
		tree.setShowAll(false);
		matches.clear();
		findIn("BAR", false, false, matches);
		context("Find...");
		assertEquals(List.of(), matches);
		findIn("BAR", false, true, matches);
		context("Find...");
		assertEquals(List.of("BAR"), matches);
		// Finding an unavailable option with show all checked turns show all on in the tree, so
		// that BAR's row exists and can be selected.
		assertTrue(tree.getShowAll());
		assertSame(menu("BAR"), tree.getSelection());
		assertEquals("Bar driver", swtTree.getSelection()[0].getText(0));

		// closed while its first match is still to be selected
		whenShell("Find Option", s -> {
			find(s, Text.class, t -> (t.getStyle() & SWT.SEARCH) != 0).setText("FOO");
			s.close();
		});
		context("Find...");
		// Closing the dialog without pressing Find leaves the earlier selection unchanged.
		assertSame(menu("BAR"), tree.getSelection());
	}

	/** The names (or prompts) of the rows shown, in tree order. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Walks the tree depth first in display order, going into a row's children only when the
		// row is expanded.
		List<TreeItem> items = new ArrayList<TreeItem>(List.of(swtTree.getItems()));
		while (!items.isEmpty()) {
			TreeItem it = items.remove(0);
			// The name in column 1 is used; rows with an empty column 1, such as menus, comments
			// and choices, use their prompt from column 0.
			rows.add(it.getText(1).isEmpty() ? it.getText(0) : it.getText(1));
			if (it.getExpanded())
				items.addAll(0, List.of(it.getItems()));
		}
		return rows;
	}

	@Test
	public void viewFilters() throws Exception {
		open("kernel");
		List<String> all = List.of("FOO", "BAR", "COUNT", "ADDR", "NAME", "Pick one", "CHOICE_A", "CHOICE_B", "Sub menu", "BAZ", "QUX", "ODD", "Foo is on", "INSIDE_IF", "MODULES");
		assertEquals(all, rows());
		doubleClick("FOO");
		context("Filters", "Hide Unavailable");
		assertFalse(tree.getShowAll());
		// With FOO n and unavailable options hidden, BAR, the "Foo is on" comment and INSIDE_IF
		// disappear.
		assertEquals(List.of("FOO", "COUNT", "ADDR", "NAME", "Pick one", "CHOICE_A", "CHOICE_B", "Sub menu", "BAZ", "QUX", "ODD", "MODULES"), rows());
		context("Filters", "Hide Unavailable");
		assertTrue(tree.getShowAll());
		context("Filters", "Show Changes Only");
		// After the earlier toggle only FOO differs from its default, and the rows in the list are
		// FOO and the rows that follow it in the changes view.
		assertEquals("FOO and the options that follow it", List.of("FOO", "BAR", "Sub menu", "INSIDE_IF"), rows());
		context("Filters", "Show Warnings Only");
		// The two "only" filters exclude each other: turning on warnings clears changes.
		assertFalse(menuItem(swtTree.getMenu(), "Filters", "Show Changes Only").getSelection());
		assertEquals(List.of("Sub menu", "ODD"), rows());
		context("Filters", "Show Warnings Only");
		context("Filters", "Show Choice Values");
		tree.expandAll();
		// The choice values CHOICE_A and CHOICE_B are hidden while "Pick one" stays.
		assertEquals(List.of("FOO", "BAR", "COUNT", "ADDR", "NAME", "Pick one", "Sub menu", "BAZ", "QUX", "ODD", "Foo is on", "INSIDE_IF", "MODULES"), rows());
		context("Filters", "Show Choice Values");
		tree.expandAll();
		assertEquals(all, rows());
		tree.collapseAll();
		// After collapseAll only the top-level rows remain.
		assertEquals(List.of("FOO", "COUNT", "ADDR", "NAME", "Pick one", "Sub menu", "MODULES"), rows());
	}

	/** Double-clicks the first row of the dependency table. */
	void doubleClickFirst(Table table) {
		table.setSelection(0);
		Event e = new Event();
		e.item = table.getItem(0);
		table.notifyListeners(SWT.Selection, e);
		// A double click sends Selection first and then DefaultSelection, and this helper sends
		// both in that order.
		table.notifyListeners(SWT.DefaultSelection, e);
		flush();
	}

	@Test
	public void navigate() throws Exception {
		open("kernel");
		// Each select adds an entry to the history, which Back and Forward then move through.
		for (String name : new String[] { "FOO", "COUNT", "BAR" })
			select(name);
		context("Back");
		assertSame(menu("COUNT"), tree.getSelection());
		context("Back");
		assertSame(menu("FOO"), tree.getSelection());
		context("Back");
		// Back does nothing on the oldest entry, so FOO stays selected.
		assertSame(menu("FOO"), tree.getSelection());
		context("Forward");
		assertSame(menu("COUNT"), tree.getSelection());

		select("BAR");
		Composite deps = tab("Dependencies");
		Table dependsOn = find(deps, Table.class, null);
		// The first row of BAR's "depends on" table is FOO, and double-clicking it moves the tree
		// to FOO.
		doubleClickFirst(dependsOn);
		assertSame(menu("FOO"), tree.getSelection());
		assertEquals("Foo is a feature.\n", text(tab("Help").getChildren()[0]).replace("\r", ""));
		select("QUX");
		// The second table lists reverse dependencies, and BAZ is there because it selects QUX.
		doubleClickFirst(find(deps, Table.class, t -> t != dependsOn));
		assertSame(menu("BAZ"), tree.getSelection());
		// Jumps made from the dependency tables are recorded in the history like selections.
		context("Back");
		assertSame(menu("QUX"), tree.getSelection());
		context("Back");
		assertSame(menu("FOO"), tree.getSelection());
	}

	@Test
	public void inspectOption() throws Exception {
		open("kernel");
		select("FOO");
		Control help = tab("Help").getChildren()[0];
		assertTrue(text(help), text(help).contains("Foo is a feature."));
		select("BAR");
		Composite deps = tab("Dependencies");
		// The expression field shows BAR's dependency "FOO".
		assertEquals("FOO", find(deps, Text.class, null).getText());
		Table dependsOn = find(deps, Table.class, null);
		assertEquals(1, dependsOn.getItemCount());
		assertSame(menu("FOO"), dependsOn.getItem(0).getData());
		Link link = find(tab("Kconfig"), Link.class, null);
		assertTrue(link.getText(), link.getText().endsWith("Kconfig:7</a>"));
		assertTrue(text(find(tab("Kconfig"), Text.class, null)).contains("BAR"));
		select("QUX");
		Table revDeps = find(deps, Table.class, t -> t != dependsOn);
		assertEquals(1, revDeps.getItemCount());
		assertSame(menu("BAZ"), revDeps.getItem(0).getData());

		// F2 shows the help tip of the selected row: an option, a choice value and a menu
		for (String[] row : new String[][] { { "FOO", "Foo is a feature." }, { "CHOICE_A", "The first choice." }, { "Sub menu", "Sub menu" } }) {
			select(row[0]);
			// The help tip opens on the F2 key-up; a tip shell is a visible child shell of the
			// main shell that holds a StyledText.
			key(swtTree, SWT.KeyUp, SWT.F2, 0);
			StyledText tip = null;
			for (Shell s : display.getShells())
				if (s.getParent() == shell && s.isVisible() && (tip = find(s, StyledText.class, null)) != null)
					break;
			assertNotNull("help tip for " + row[0], tip);
			assertTrue(tip.getText(), tip.getText().contains(row[1]));
			// The tip is disposed so that the next iteration does not find it again.
			tip.getShell().dispose();
		}
		assertEquals(List.of(), errors);
	}
}
