/*
 * Gives the shared configuration contributor the Kconfig-specific submenu action, building a new
 * KconfigSubmenuAction on each getActionMenu call.
 */
package com.belretec.kcl.ui.editor.ide;

import com.belretec.kcl.ui.editor.KclConfigContributor;
import com.belretec.kcl.ui.editor.KclConfigSubmenuAction;

public class KconfigContributor extends KclConfigContributor {
    @Override
    protected KclConfigSubmenuAction getActionMenu() {
        return new KconfigSubmenuAction();
    }
}
