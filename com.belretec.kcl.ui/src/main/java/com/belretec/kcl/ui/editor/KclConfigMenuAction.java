/*
 * Base menu action that holds the tree component it acts on; run does nothing here, so subclasses
 * supply the behaviour.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.ui.KclTreeComponent;

import org.eclipse.jface.action.Action;

public class KclConfigMenuAction extends Action {
	private KclTreeComponent fKclTreeComponent;

	public KclConfigMenuAction(String text) {
		super(text);
	}

	public void setComponent(KclTreeComponent component) {
		fKclTreeComponent = component;
	}

	public KclTreeComponent getComponent() {
		return fKclTreeComponent;
	}

	public void run() {
	}
}
