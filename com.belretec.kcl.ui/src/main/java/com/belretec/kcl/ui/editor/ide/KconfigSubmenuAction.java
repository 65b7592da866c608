/*
 * Gives the shared configuration submenu action the node image, an id and the "Configuration"
 * label. It builds its menu manager and toolbar menu manager lazily: each is created and filled
 * with fillMenu on the first request, and the cached instance is returned after that.
 */
package com.belretec.kcl.ui.editor.ide;

import com.belretec.kcl.ui.KclUIImages;
import com.belretec.kcl.ui.editor.KclConfigSubmenuAction;
import com.belretec.ui.util.WRCommonMenuManager;

import org.eclipse.jface.action.IMenuManager;

public class KconfigSubmenuAction
        extends
        KclConfigSubmenuAction {

    public KconfigSubmenuAction() {

        super(
                KclUIImages.getImageDescriptor("kce-node"), //$NON-NLS-1$
                "kcl.ui.KclSubmenuAction", //$NON-NLS-1$
                "Configuration", //$NON-NLS-1$
                "Configuration"); //$NON-NLS-1$
    }

    @Override
    public IMenuManager getMenuManager() {
        // Only the first call creates and fills the manager; later calls return it unchanged and
        // do not refill it.
        if (fMenuManager == null) {
            fMenuManager = new WRCommonMenuManager(
                    "Configuration", "kcl.ui.KclSubmenuAction", getImageDescriptor());  //$NON-NLS-1$ //$NON-NLS-2$
            fillMenu(fMenuManager);
        }
        return fMenuManager;
    }

    @Override
    public IMenuManager getToolbarMenuManager() {
        if (fToolbarMenuManager == null) {
            fToolbarMenuManager = new WRCommonMenuManager(
                    "Configuration", "kcl.ui.KclSubmenuAction", getImageDescriptor());  //$NON-NLS-1$ //$NON-NLS-2$
            // Only the toolbar variant gets a tooltip, since it appears as a toolbar drop-down.
            fToolbarMenuManager.setTooltipText(
                    "Configuration");  //$NON-NLS-1$
            fillMenu(fToolbarMenuManager);
        }
        return fToolbarMenuManager;
    }

}
