/*
 * Records a tree menu selection in the workbench navigation history and, when that entry is
 * revisited, reselects the same menu in the owning KconfigPage.
 */
package com.belretec.kcl.ui.editor.ide;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.editor.KclNavigationLocation;

public class KconfigNavigationLocation extends KclNavigationLocation {

    public KconfigNavigationLocation(
            KconfigPage editor,
            Menu m) {
        super(editor, m);
    }

    public KconfigNavigationLocation(
            KconfigPage editor) {
        super(editor);
    }

    @Override
    public void restoreLocation() {
        ((KconfigPage)fEditor).setSelectionFromHistory(fMenu);
    }

}
