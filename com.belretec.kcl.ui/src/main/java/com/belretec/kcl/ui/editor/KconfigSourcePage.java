/*
 * Text-editor page showing Kconfig source inside a multi-page form editor; it implements IFormPage
 * itself and asks its owning editor whether the text may be edited. createPartControl captures the
 * control that TextEditor builds so getPartControl can return it. Dirty-state changes are passed
 * to the owner before the normal property event fires.
 */
package com.belretec.kcl.ui.editor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.ITextEditorExtension;

public class KconfigSourcePage extends TextEditor 
	implements IFormPage, ITextEditorExtension {

	public static final String SOURCE_ID = "source"; //$NON-NLS-1$

	private AbstractKclConfigEditor fEditor;
	private Control fControl;
	private String fId = SOURCE_ID;
	private int fIndex;
	private TextFileDocumentProvider fProvider;

	public KconfigSourcePage(AbstractKclConfigEditor editor) {
		super();
		// The owner must be set before anything reads fEditor; a FormEditor that is not an
		// AbstractKclConfigEditor makes initialize throw ClassCastException.
		initialize(editor);
		fProvider = new TextFileDocumentProvider();
		setDocumentProvider(fProvider);
		setRangeIndicator(new DefaultRangeIndicator());
	}

	public boolean canLeaveThePage() {
		return true;
	}

	public FormEditor getEditor() {
		return fEditor;
	}

	public String getId() {
		return fId;
	}

	public int getIndex() {
		return fIndex;
	}

	public IManagedForm getManagedForm() {
		// This page has no managed form, so callers get null.
		return null;
	}

	public Control getPartControl() {
		return fControl;
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		// The text editor's control is the last child added to the parent
		Control[] children = parent.getChildren();
		fControl = children[children.length - 1];
	}

	public void initialize(FormEditor editor) {
		fEditor = (AbstractKclConfigEditor) editor;
	}

	public boolean isActive() {
		// Compares with the owner's active page instance, so the result is correct even though
		// setActive does nothing.
		return this.equals(fEditor.getActivePageInstance());
	}

	public boolean isEditor() {
		return true;
	}

	public boolean isEditable() {
		return fEditor.isSourcePageEditable();
	}

	public boolean isEditorInputReadOnly() {
		return !fEditor.isSourcePageEditable();
	}
	public boolean isEditorInputModifiable() {
		return fEditor.isSourcePageEditable();
	}

	public boolean selectReveal(Object object) {
		if (object instanceof IMarker) {
			IDE.gotoMarker(this, (IMarker) object);
			return true;
		}

		return false;
	}

	protected void firePropertyChange(int type) {
		// Only PROP_DIRTY is forwarded, letting the owner refresh its dirty state before this
		// page's listeners receive the event.
		if (type == IEditorPart.PROP_DIRTY) {
			fEditor.updateDirtyState();  
		}

		super.firePropertyChange(type);
	}

	public void setActive(boolean active) {
	}

	public void setIndex(int index) {
		fIndex = index;
	}

}
