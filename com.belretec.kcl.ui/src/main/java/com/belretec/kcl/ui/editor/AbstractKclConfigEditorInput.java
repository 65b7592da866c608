package com.belretec.kcl.ui.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;

/**
 * An editor input of a Kconfig configuration that is backed by a workspace file, which the editor
 * refreshes when it is activated.
 */
public abstract class AbstractKclConfigEditorInput implements IEditorInput {

	/**
	 * A null file makes the editor skip the refresh on activation.
	 */
	public abstract IFile getFile();
}
