/*
 * Binds the global Find and Revert-to-saved handlers for a multi-page KCL config editor and adds a
 * submenu to the Project menu and toolbar when one is supplied. The constructor gets the submenu
 * from getActionMenu, then builds the Find action. setActiveEditor records the part and takes the
 * editor's revert action. It then calls setActivePage, which refreshes the submenu and rebinds
 * both handlers on the action bars.
 */
package com.belretec.kcl.ui.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class KclConfigContributor extends MultiPageEditorActionBarContributor {
	private KclConfigSubmenuAction fActionMenu;
	private IEditorPart fActiveEditorPart;
	private IAction fFindAction;
	private IAction fRevertAction;

	public KclConfigContributor() {
		super();

		// Because getActionMenu runs in the constructor, an override executes before the
		// subclass's own fields are initialised, so it must not depend on them.
		fActionMenu = getActionMenu();
		createActions();
	}

	protected IAction getAction(ITextEditor editor, String actionID) {
		return (editor == null ? null : editor.getAction(actionID));
	}

	protected KclConfigSubmenuAction getActionMenu() {
		// Returning null here leaves the submenu out of the menu, the toolbar and the page
		// updates.
		return null;
	}

	public void setActiveEditor(IEditorPart part) {
		// A null part is ignored, so the previous editor and its handlers stay bound.
		if (part == null)
			return;
		fActiveEditorPart = part;

		if (fActiveEditorPart instanceof AbstractKclConfigEditor) {
			fRevertAction = ((AbstractKclConfigEditor) fActiveEditorPart).getRevertAction();
			fFindAction.setEnabled(true);
			// Rebinds the handlers at once so the new editor's revert action takes effect without
			// waiting for a page switch.
			setActivePage(fActiveEditorPart);
		}
	}

	public void setActivePage(IEditorPart part) {
		// There is nothing to bind until an editor has been recorded.
		if (fActiveEditorPart == null)
			return;

		if (fActionMenu != null)
			fActionMenu.update(fActiveEditorPart);

		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			actionBars.setGlobalActionHandler(ITextEditorActionConstants.FIND, fFindAction);
			actionBars.setGlobalActionHandler(ITextEditorActionConstants.REVERT_TO_SAVED, fRevertAction);
			actionBars.updateActionBars();
		}
	}

	private void createActions() {
		fFindAction = new Action() {
			public void run() {
				if (fActiveEditorPart instanceof AbstractKclConfigEditor) {
					((AbstractKclConfigEditor) fActiveEditorPart).findOption();
				}
			}
		};
		fFindAction.setId(ActionFactory.FIND.getId());
		fFindAction.setText("Find");
	}

	// ----- Interface -----

	public void contributeToMenu(IMenuManager menu) {
		super.contributeToMenu(menu);

		if (fActionMenu != null) {
			// The submenu goes into the "additions" group of the menu at path "project", after a
			// separator; if that menu is not found, nothing is added.
			IMenuManager projectMenu = menu.findMenuUsingPath("project");
			if (projectMenu != null) {
				projectMenu.appendToGroup("additions", new Separator());
				projectMenu.appendToGroup("additions", fActionMenu.getMenuManager());
			}
		}
	}

	public void contributeToToolBar(IToolBarManager manager) {
		super.contributeToToolBar(manager);

		if (fActionMenu != null) {
			manager.add(new Separator());
			manager.add(fActionMenu.getToolbarMenuManager());
		}
	}
}
