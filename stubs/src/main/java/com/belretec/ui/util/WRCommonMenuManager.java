/*
 * Stand-in for the maker's UI library (com.belretec.ui.util), which can't be had here:
 * only the members this project calls.
 */
package com.belretec.ui.util;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A menu manager that can be greyed out as a whole and that shows in a tool bar as a drop-down
 * tool item opening its menu.
 */
public class WRCommonMenuManager extends MenuManager {
	private final ImageDescriptor fImage;
	private String fTooltipText;
	private boolean fEnabled = true;
	private ToolItem fToolItem;

	public WRCommonMenuManager(String text, String id, ImageDescriptor image) {
		super(text, image, id);
		fImage = image;
	}

	/** The tool item's tooltip; takes effect when the manager is next added to a tool bar. */
	public void setTooltipText(String text) {
		fTooltipText = text;
	}

	/** Enables or greys out the menu item and the tool item showing this menu. */
	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
		Menu menu = getMenu();
		if (menu != null && !menu.isDisposed() && menu.getParentItem() != null)
			menu.getParentItem().setEnabled(enabled);
		if (fToolItem != null && !fToolItem.isDisposed())
			fToolItem.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return fEnabled;
	}

	@Override
	public void fill(Menu parent, int index) {
		super.fill(parent, index);
		getMenu().getParentItem().setEnabled(fEnabled);
	}

	/** Adds a drop-down tool item; a click on it or on its arrow opens this manager's menu below it. */
	@Override
	public void fill(ToolBar parent, int index) {
		final ToolItem item = index >= 0 ? new ToolItem(parent, SWT.DROP_DOWN, index) : new ToolItem(parent, SWT.DROP_DOWN);
		if (fImage != null) {
			final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources());
			item.setImage(resources.create(fImage));
			item.addListener(SWT.Dispose, e -> resources.dispose());
		}
		item.setToolTipText(fTooltipText);
		item.setEnabled(fEnabled);
		item.addListener(SWT.Selection, e -> {
			Menu menu = createContextMenu(parent);
			Rectangle bounds = item.getBounds();
			menu.setLocation(parent.toDisplay(bounds.x, bounds.y + bounds.height));
			menu.setVisible(true);
		});
		fToolItem = item;
	}
}
