/*
 * Writes a two-level Kconfig tree into a temporary folder, starts the standalone program on the
 * shared display, and drives its tree, menus and dialogs with synthetic SWT events through helpers
 * statically imported from KclTreeJobsTest. It then checks the .config and preference files the
 * program writes. start must run before row and menu, because those helpers read the shell and
 * swtTree fields that start sets.
 */
package com.belretec.kcl.ui.editor.standalone;

import static com.belretec.kcl.ui.KclTreeJobsTest.*;
import static org.junit.Assert.*;

import com.belretec.kcl.ui.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The standalone program's own jobs: its start, with arguments or through the dialog, its File
 * and View menus, and the window state it keeps across runs.
 */
public class KclTreeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File root;
	Shell shell;
	Tree swtTree;

	@Before
	public void writeTree() throws Exception {
		// Assigns the statically imported display that start and the shared helpers use.
		display = Display.getDefault();
		root = tmp.newFolder("src");
		new File(root, "sub").mkdir();
		Files.writeString(new File(root, "Kconfig").toPath(), KCONFIG);
		Files.writeString(new File(root, "sub/Kconfig").toPath(), SUB);
	}

	@After
	public void dispose() {
		// Disposing every shell keeps start's lookup of getShells()[0] pointing at the new window
		// in the next test.
		for (Shell s : display.getShells())
			s.dispose();
	}

	/** Starts the program on the caller's display as main does, and finds its window. */
	void start(String rootDir, String rootFile, String type, String configDir) {
		new KclTree(display).start(rootDir, rootFile, type, configDir);
		shell = display.getShells()[0];
		assertTrue(shell.isVisible());
		swtTree = find(shell, Tree.class, null);
		flush();
	}

	TreeItem row(String prompt) {
		// Breadth-first search: the list grows while it is walked, so each item's children are
		// appended and checked after all earlier rows. It returns the first row whose column 0
		// matches, or null if none does.
		List<TreeItem> items = new ArrayList<TreeItem>(List.of(swtTree.getItems()));
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getText(0).equals(prompt))
				return items.get(i);
			items.addAll(List.of(items.get(i).getItems()));
		}
		return null;
	}

	void menu(String... path) {
		click(menuItem(shell.getMenuBar(), path));
	}

	@Test
	public void startAndQuit() throws Exception {
		start(root.getPath(), "Kconfig", "kernel", root.getPath());
		assertEquals("Enable foo", swtTree.getItem(0).getText(0));
		assertEquals("y", swtTree.getItem(0).getText(2));
		Event e = new Event();
		e.item = swtTree.getItem(0);
		swtTree.setSelection(swtTree.getItem(0));
		// A default selection on the first row toggles its value in column 2 from y to n.
		swtTree.notifyListeners(SWT.DefaultSelection, e);
		flush();
		assertEquals("n", swtTree.getItem(0).getText(2));
		List<String> questions = new ArrayList<String>();
		// The Quit question is answered Yes and recorded, so exactly one question shows the
		// unsaved change was noticed.
		answer("Quit", "Yes", questions);
		menu("File", "Quit");
		assertTrue(shell.isDisposed());
		assertEquals(1, questions.size());
		assertTrue(Files.readString(new File(root, ".config").toPath()).contains("# CONFIG_FOO is not set\n"));

		// With no arguments the dialog asks for them: Browse fills the fields, the radio picks the type
		KclTree.ConfigDialog dialog = new KclTree.ConfigDialog(null);
		List<String> fields = new ArrayList<String>();
		// open() blocks, so the dialog is filled when its shell appears. fields gets the default
		// type, then the root, the Kconfig path and an empty Config Root.
		whenShell("", s -> {
			fields.add(dialog.getConfigType());
			List<Button> browse = all(s, Button.class);
			pick(root.getPath(), () -> click(browse.get(0)));
			pick(new File(root, "Kconfig").getPath(), () -> click(browse.get(1)));
			// The click does not clear the other radio, so Linux Kernel is deselected first and
			// only uClibc stays selected.
			find(s, Button.class, b -> b.getText().equals("Linux Kernel")).setSelection(false);
			click(find(s, Button.class, b -> b.getText().equals("uClibc")));
			all(s, Text.class).forEach(t -> fields.add(t.getText()));
			find(s, Button.class, b -> b.getText().equals("OK")).notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(Window.OK, dialog.open());
		assertEquals(List.of("kernel", root.getPath(), new File(root, "Kconfig").getPath(), ""), fields);
		assertEquals("uclibc", dialog.getConfigType());
		start(dialog.getRootDir(), dialog.getRootFile(), dialog.getConfigType(), dialog.getConfigDir());
		assertEquals("y", swtTree.getItem(0).getText(2));
		menu("File", "Save");
		// no Config Root was chosen: the .config is kept in the source root
		assertTrue(Files.readString(new File(root, ".config").toPath()).contains("\nFOO=y\n"));
		menu("File", "Quit");
		assertTrue(shell.isDisposed());
	}

	@Test
	public void windowStateKept() throws Exception {
		start(root.getPath(), "Kconfig", "kernel", root.getPath());
		// The starting state is recorded so the check after restart holds whichever way the saved
		// preferences begin.
		boolean showAll = menuItem(shell.getMenuBar(), "View", "Show All Options").getSelection();
		menu("View", "Show All Options");
		menu("View", "Expand All");
		assertTrue(row("Enable foo").getExpanded());
		menu("View", "Collapse All");
		TreeItem sub = row("Sub menu");
		Event e = new Event();
		e.item = sub;
		// setExpanded does not fire SWT.Expand, so the event is sent first for the program to see
		// the expansion.
		swtTree.notifyListeners(SWT.Expand, e);
		sub.setExpanded(true);
		find(shell, SashForm.class, null).setWeights(new int[] { 3, 1 });
		flush();

		// the column menu: pack the Name column, then restore the layout
		TreeColumn name = swtTree.getColumn(1);
		// A point 5 pixels into the Name header, past column 0's width, converted to display
		// coordinates as MenuDetect expects.
		Point header = swtTree.toDisplay(swtTree.getColumn(0).getWidth() + 5, 5);
		e = new Event();
		e.x = header.x;
		e.y = header.y;
		swtTree.notifyListeners(SWT.MenuDetect, e);
		// At 300 the Name column is too wide, so Pack Column must shrink it.
		name.setWidth(300);
		click(menuItem(swtTree.getMenu(), "Columns", "Pack Column"));
		int packed = name.getWidth();
		name.pack();
		assertEquals(packed, name.getWidth());
		assertTrue(packed < 300);
		click(menuItem(swtTree.getMenu(), "Columns", "Restore Layout"));
		int width = swtTree.getColumn(0).getWidth() + name.getWidth() + swtTree.getColumn(2).getWidth();
		// Restore Layout gives Name about 20% of the three columns' width, within 2 points: a
		// total of 500 allows a Name width from 90 to 110.
		assertEquals(20.0, name.getWidth() * 100.0 / width, 2);
		// Set after Restore Layout, so the preference file must keep 333.
		swtTree.getColumn(0).setWidth(333);
		flush();
		menu("File", "Quit");
		assertTrue(shell.isDisposed());
		assertTrue(Files.readString(new File(Config.getPrefFile()).toPath()).contains("colWidth=333"));

		start(root.getPath(), "Kconfig", "kernel", root.getPath());
		// The restart restores the toggled option, the expanded Sub menu, a sash ratio near 3:1
		// and the 333-pixel column.
		assertEquals(!showAll, menuItem(shell.getMenuBar(), "View", "Show All Options").getSelection());
		assertTrue(row("Sub menu").getExpanded());
		assertFalse(row("Enable foo").getExpanded());
		int[] weights = find(shell, SashForm.class, null).getWeights();
		assertEquals(3.0, weights[0] / (double) weights[1], 0.2);
		assertEquals(333, swtTree.getColumn(0).getWidth());
	}
}
