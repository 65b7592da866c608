/*
 * Opens the team history view for the workspace file that holds a KCL editor's config file. update
 * maps the component's config path to workspace files and enables the action only when a match
 * exists. run defers the history call to the UI event queue and does nothing if no editor or file
 * is recorded.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.ui.KclTreeComponent;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.ui.TeamUI;

public class KclConfigShowHistoryAction extends KclConfigMenuAction {
	private AbstractKclConfigEditor fEditor = null;
	private IFile fConfigFile = null;

	public KclConfigShowHistoryAction() {
		super("Show History...");
		setEnabled(false);
	}

	@Override
	public void run() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (fEditor == null || fConfigFile == null)
					return;

				TeamUI.showHistoryFor(fEditor.getSite().getWorkbenchWindow().getActivePage(), fConfigFile, null);
			}
		};

		// Display.getCurrent() is null off the UI thread, so run must be called on it.
		Display.getCurrent().asyncExec(r);
	}

	public void update(AbstractKclConfigEditor editor) {
		fEditor = editor;
		if (fEditor == null) {
			setEnabled(false);
			return;
		}

		KclTreeComponent comp = fEditor.getKclTreeComponent();
		if (comp == null) {
			setEnabled(false);
			return;
		}

		File file = new File(fEditor.getKclTreeComponent().getConfigFile());
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());

		if (files.length != 0)
			fConfigFile = files[0];
		else
			fConfigFile = null;

		setEnabled(fConfigFile != null);
	}

}
