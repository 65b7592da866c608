/*
 * Revert-to-saved action for a KCL config editor: running it reverts the editor and then disables
 * itself, and update enables it only while the editor is dirty.
 */
package com.belretec.kcl.ui.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class KclConfigRevertAction extends Action {

	private AbstractKclConfigEditor fEditor;

	public KclConfigRevertAction(AbstractKclConfigEditor editor) {
		super();
		fEditor = editor;
		setId(ITextEditorActionConstants.REVERT_TO_SAVED);
		setText("Revert");
		setToolTipText("Revert to saved");
	}

	/*
	 * @see Action#run()
	 */
	public void run() {
		fEditor.revert(true);
		setEnabled(false);
	}

	public void update() {
		setEnabled(fEditor.isDirty());
	}

}
