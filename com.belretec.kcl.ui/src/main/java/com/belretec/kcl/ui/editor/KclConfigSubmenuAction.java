/*
 * Builds the KCL editor's submenu of config actions, used both as a menu and as a toolbar
 * drop-down, and keeps enable and check states in step with the active editor. makeActions creates
 * each action once and collects them in fActions. The two manager getters build lazily and fill
 * themselves with these same action objects. update, either with a part or by looking up the
 * active workbench part, goes through internalUpdate. That method binds the tree component to the
 * actions when the config page is visible, recomputes enablement, and enables each built manager
 * only if some action is enabled.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.ui.util.WRCommonMenuManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class KclConfigSubmenuAction extends Action {
	/**
	 * Null until getMenuManager is first called; internalUpdate skips a manager while it is null.
	 */
	protected WRCommonMenuManager fMenuManager;
	protected WRCommonMenuManager fToolbarMenuManager;
	private AbstractKclConfigEditor fEditor;
	private KclTreeComponent fKclComponent;

	/**
	 * Every action made in makeActions, including History, is added here; updateActions and
	 * isAnyActionEnabled both walk this list.
	 */
	private List<KclConfigMenuAction> fActions = new ArrayList<>();
	private KclConfigMenuAction fChangeValueAction;
	private KclConfigMenuAction fLoadAction;
	private KclConfigMenuAction fSaveAction;
	private KclConfigMenuAction fSaveAsAction;
	private KclConfigMenuAction fRevertAction;
	private KclConfigMenuAction fReloadKconfigAction;
	private KclConfigMenuAction fHideUnavailableAction;
	private KclConfigMenuAction fShowChangedAction;
	private KclConfigMenuAction fShowWarningAction;
	private KclConfigMenuAction fFindAction;
	private KclConfigMenuAction fShowChoiceItemsAction;
	private KclConfigShowHistoryAction fShowHistoryAction;

	/**
	 * Kept so the lazily built managers get the same text, id and tooltip as this action.
	 */
	private String fId;
	private String fText;
	private String fToolTip;

	public KclConfigSubmenuAction(ImageDescriptor image, String id, String text, String tooltip) {
		super();

		fText = text;
		fId = id;
		fToolTip = tooltip;
		setText(fText);
		setToolTipText(fToolTip);
		setImageDescriptor(image);
		setId(fId);

		// Actions are created in the constructor, so fillMenu, reached later through the manager
		// getters, never adds null items.
		makeActions();
	}

	public IMenuManager getMenuManager() {
		if (fMenuManager == null) {
			// Both managers hold the same action objects, so enabling or checking one shows in the
			// menu and the toolbar alike.
			fMenuManager = new WRCommonMenuManager(fText, fId, getImageDescriptor());
			fillMenu(fMenuManager);
		}

		return fMenuManager;
	}

	public IMenuManager getToolbarMenuManager() {
		if (fToolbarMenuManager == null) {
			fToolbarMenuManager = new WRCommonMenuManager(fText, fId, getImageDescriptor()) ;
			fToolbarMenuManager.setTooltipText(fToolTip);
			fillMenu(fToolbarMenuManager);
		}

		return fToolbarMenuManager;
	}

	public void dispose() {
	}

	public void run(IAction action) {

	}

	// ----- Updating -----

	public void update(IEditorPart part) {
		internalUpdate(part);
	}

	private void internalUpdate(IEditorPart part) {
		// Cleared first so that a non-KCL part, or a KCL editor whose config page is hidden,
		// leaves every action unbound, and updateActions then disables them.
		fKclComponent = null;
		fEditor = null;

		if (part instanceof AbstractKclConfigEditor) {
			fEditor = (AbstractKclConfigEditor) part;

			if (fEditor.isKConfigPageVisible()) {
				fEditor.registerMenuAction(this);
				fKclComponent = fEditor.getKclTreeComponent();
			}
		}

		// Must run before the history update: its loop also calls setEnabled on the History
		// action, and the later update then replaces that value.
		updateActions();
		// History keeps its own enable state, set from the editor's workspace file whenever the
		// part is a KCL editor, even if the config page is hidden.
		fShowHistoryAction.update(fEditor);
		if (fMenuManager != null) {
			// A manager stays usable if any single action is enabled, e.g. only History on an
			// editor whose config page is hidden.
			fMenuManager.setEnabled(isAnyActionEnabled());
			fMenuManager.update();
		}

		if (fToolbarMenuManager != null) {
			fToolbarMenuManager.setEnabled(isAnyActionEnabled());
			fToolbarMenuManager.update();
		}
	}

	private boolean isAnyActionEnabled() {
		for (Iterator<KclConfigMenuAction> nextAction = fActions.iterator(); nextAction.hasNext();) {
			KclConfigMenuAction action = nextAction.next();
			if (action.isEnabled())
				return true;
		}

		return false;
	}

	protected void fillMenu(IMenuManager menu) {
		// The "Edit" and "EditEnd" group markers bracket Change value, giving named groups that
		// other items can be placed in.
		menu.add(new GroupMarker("Edit"));
		menu.add(fChangeValueAction);
		menu.add(new GroupMarker("EditEnd"));
		menu.add(new Separator());

		menu.add(fLoadAction);
		menu.add(fSaveAction);
		menu.add(fSaveAsAction);
		menu.add(fRevertAction);
		menu.add(new Separator());

		menu.add(fReloadKconfigAction);
		menu.add(fShowHistoryAction);
		menu.add(new Separator());

		// A new Filters submenu is built on each call, so the menu and the toolbar manager each
		// get their own, holding the same four actions.
		MenuManager subMenu = new MenuManager("Filters");
		subMenu.add(fHideUnavailableAction);
		subMenu.add(new Separator());
		subMenu.add(fShowChangedAction);
		subMenu.add(fShowWarningAction);
		subMenu.add(fShowChoiceItemsAction);

		menu.add(subMenu);
		menu.add(fFindAction);
	}

	private void makeActions() {
		// Several actions override setEnabled to AND the requested value with their own
		// conditions. Under that rule, updateActions' setEnabled(true) still leaves Change value
		// disabled unless the component allows it. The conditions are read only when setEnabled is
		// called, so component changes show after the next update.
		fChangeValueAction = new KclConfigMenuAction("&Change value") {
			public void run() {
				if (getComponent() != null) {
					getComponent().changeValueMenuAction();
				}
			}

			public void setEnabled(boolean val) {
				// fEditor is read from the enclosing instance and is reached only after
				// getComponent() is non-null, which updateActions arranges only when fEditor is a
				// KCL editor.
				super.setEnabled(val && getComponent() != null && getComponent().isChangeValueEnabled() && fEditor.isKConfigPageVisible());
			}
		};
		fActions.add(fChangeValueAction);


		fLoadAction = new KclConfigMenuAction("&Load...") {
			public void run() {
				if (getComponent() != null) {
					getComponent().loadMenuAction();
				}
			}
		};
		fActions.add(fLoadAction);

		fSaveAction = new KclConfigMenuAction("&Save") {
			public void run() {
				if (getComponent() != null) {
					getComponent().saveMenuAction();
				}
			}

			public void setEnabled(boolean val) {
				// Save, like Revert below, is enabled only while the component reports a
				// modification.
				super.setEnabled(val && getComponent() != null && getComponent().isModified());
			}
		};
		fActions.add(fSaveAction);

		fSaveAsAction = new KclConfigMenuAction("Save  &As...") {
			public void run() {
				if (getComponent() != null) {
					getComponent().saveAsMenuAction();
				}
			}
		};
		fActions.add(fSaveAsAction);

		fRevertAction = new KclConfigMenuAction("Rever&t") {
			public void run() {
				if (getComponent() != null) {
					getComponent().revertMenuAction();
				}
			}

			public void setEnabled(boolean val) {
				super.setEnabled(val && getComponent() != null && getComponent().isModified());
			}
		};
		fActions.add(fRevertAction);

		// History has no setEnabled override, so the updateActions loop enables it whenever a
		// component is bound, until its own update recomputes the state from the workspace file.
		fShowHistoryAction = new KclConfigShowHistoryAction();
		fActions.add(fShowHistoryAction);

		fReloadKconfigAction = new KclConfigMenuAction("Reload") {
			public void run() {
				if (getComponent() != null) {
					getComponent().reloadKconfigMenuAction();
				}
			}
		};
		fActions.add(fReloadKconfigAction);

		// Overriding getStyle makes this a check box; run forwards isChecked() to the component.
		fHideUnavailableAction = new KclConfigMenuAction("Hide Unavailable") {
			public void run() {
				if (getComponent() != null) {
					getComponent().setHideUnavailableMenuAction(isChecked());
				}
			}

			public int getStyle() {
				return IAction.AS_CHECK_BOX;
			}

			public void setEnabled(boolean val) {
				super.setEnabled(val && getComponent() != null && fEditor.isKConfigPageVisible());
			}
		};
		fHideUnavailableAction.setImageDescriptor(KclUIPlugin.getDefault().getImageRegistry().getDescriptor("filter.gif"));
		fActions.add(fHideUnavailableAction);

		fShowChangedAction = new KclConfigMenuAction("Show Only Changed") {
			public void run() {
				if (getComponent() != null) {
					getComponent().setShowOnlyChangedMenuAction(isChecked());
				}
			}

			public int getStyle() {
				return IAction.AS_CHECK_BOX;
			}

			public void setEnabled(boolean val) {
				// Show Only Changed additionally requires the component to report modifications.
				super.setEnabled(val && getComponent() != null && getComponent().isModified() && fEditor.isKConfigPageVisible());
			}
		};
		fActions.add(fShowChangedAction);

		fShowWarningAction = new KclConfigMenuAction("Show Only Warnings") {
			public void run() {
				if (getComponent() != null) {
					getComponent().setShowOnlyWarningsMenuAction(isChecked());
				}
			}

			public int getStyle() {
				return IAction.AS_CHECK_BOX;
			}

			public void setEnabled(boolean val) {
				super.setEnabled(val && getComponent() != null && fEditor.isKConfigPageVisible());
			}
		};
		fActions.add(fShowWarningAction);

		fShowChoiceItemsAction = new KclConfigMenuAction("Show Choice Values") {
			public void run() {
				if (getComponent() != null) {
					getComponent().setShowChoiceItemsMenuAction(isChecked());
				}
			}

			public int getStyle() {
				return IAction.AS_CHECK_BOX;
			}

			public void setEnabled(boolean val) {
				super.setEnabled(val && getComponent() != null && fEditor.isKConfigPageVisible());
			}
		};
		fActions.add(fShowChoiceItemsAction);

		fFindAction = new KclConfigMenuAction("&Find...") {
			public void run() {
				if (getComponent() != null) {
					getComponent().findOption();
				}
			}

			public void setEnabled(boolean val) {
				super.setEnabled(val && getComponent() != null && fEditor.isKConfigPageVisible());
			}
		};
		fActions.add(fFindAction);
	}

	private void updateActions() {
		for (Iterator<KclConfigMenuAction> nextAction = fActions.iterator(); nextAction.hasNext();) {
			KclConfigMenuAction action = nextAction.next();
			action.setComponent(fKclComponent);
			action.setEnabled(fKclComponent != null);
		}

		// Check marks are synced from the component only when one is bound; otherwise they keep
		// their last state.
		if (fKclComponent != null) {
			// Inverted: Hide Unavailable is checked when the component's show-all value is false.
			fHideUnavailableAction.setChecked(! fHideUnavailableAction.getComponent().getShowAllValue());
			fShowChangedAction.setChecked(fShowChangedAction.getComponent().getShowOnlyChangedValue());
			fShowWarningAction.setChecked(fShowWarningAction.getComponent().getShowOnlyWarningValue());
			fShowChoiceItemsAction.setChecked(fShowChoiceItemsAction.getComponent().getShowChoiceItemsValue());
		}
	}

	public void update() {
		// The active window is null when there is none or off the UI thread; nothing is updated
		// then.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPart workbenchPart = window.getPartService().getActivePart();
			// A non-editor active part, such as a view, leaves the actions as they were, whereas
			// update(IEditorPart) clears them for any non-KCL part.
			if (workbenchPart instanceof IEditorPart) {
				internalUpdate((IEditorPart) workbenchPart);
			}
		}
	}

}
