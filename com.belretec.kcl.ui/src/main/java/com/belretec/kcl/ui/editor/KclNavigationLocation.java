/*
 * Navigation-history entry for a KCL editor that records the editor and, optionally, a Menu whose
 * prompt becomes the entry's text. Saving, restoring and updating do nothing, and mergeInto always
 * returns false, so entries never merge.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.core.Menu;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;

public class KclNavigationLocation extends NavigationLocation {
	protected Menu fMenu;
	protected IEditorPart fEditor;

	public KclNavigationLocation(IEditorPart editor, Menu m) {
		super(editor);
		fMenu = m;
		fEditor = editor;
	}

	public KclNavigationLocation(IEditorPart editor) {
		super(editor);
		fEditor = editor;
	}

	public void saveState(IMemento memento) {
	}

	public void restoreState(IMemento memento) {
	}

	public void restoreLocation() {
	}

	public String getText() {
		if (fMenu != null) {
			return fMenu.menuGetPrompt();
		} else
			return null;
	}

	public boolean mergeInto(INavigationLocation currentLocation) {
		return false;
	}

	public void update() {
	}
}
