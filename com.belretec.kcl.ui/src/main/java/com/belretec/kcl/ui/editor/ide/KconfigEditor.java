/*
 * A form editor that hosts one KconfigPage and passes most commands and queries to it: save,
 * save-as, revert, find, show-all state, config file, last saved date and tree. Each of these
 * falls back to a default (nothing, false, null or 0) when the page could not be created. addPages
 * creates the page and loads its configuration before the inherited pages are added. Every
 * dirty-state change refreshes the revert action and the registered submenu action on the UI
 * thread. Dialog settings are kept in a section whose id includes the detected configuration type.
 */
package com.belretec.kcl.ui.editor.ide;

import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;
import com.belretec.kcl.ui.editor.KclConfigRevertAction;
import com.belretec.kcl.ui.editor.KclConfigSubmenuAction;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;

public class KconfigEditor extends AbstractKclConfigEditor {

    /**
     * Set in addPages and reset to null if the page could not be added; every forwarding method
     * checks for null before using it.
     */
    private KconfigPage fKernelPage;

    /**
     * Built with this editor at construction time and refreshed on each dirty-state change.
     */
    private KclConfigRevertAction revertAction = new KclConfigRevertAction(this);
    /**
     * Set by registerMenuAction. fireMenuUpdate casts it to KconfigSubmenuAction, so only that
     * type can be registered without a cast failure at the next update.
     */
    private IAction fMenuAction;

    public static final String EDITOR_ID = "com.belretec.kcl.ui.KconfigEditor"; //$NON-NLS-1$

    @Override
    public void updateDirtyState() {
        // syncExec runs the runnable on the display thread and waits for it, so the revert action
        // and menu are already updated when this method returns, whichever thread called it.
        super.updateDirtyState();

        // Refresh the revert action and the menu on the UI thread
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            
            @Override
            public void run() {
                revertAction.update();
                fireMenuUpdate();
                
            }
        });
    }

    @Override
    public KclConfigRevertAction getRevertAction() {
        return revertAction;
    }

    @Override
    public void doSave(
            IProgressMonitor monitor) {

        // A clean editor skips doSavePre and the base doSave as well as the page save.
        if (!isDirty()) {
            return; // no need to save
        }

        // The order is pre-save hook, page save, then base save. A page IOException is shown in a
        // dialog inside the page, so the base save still runs afterwards.
        super.doSavePre(monitor);

        if (fKernelPage != null) {
            fKernelPage.doSave(monitor);
        }
        
        super.doSave(monitor);

    }

    /**
     * Delegates to the page's save-as dialog flow. Nothing happens when the page failed to
     * initialize.
     */
    public void doSaveAs() {
        if (fKernelPage != null) {
            fKernelPage.doSaveAs();
        }
        return;
    }

    @Override
    public void init(
            IEditorSite site,
            IEditorInput editorInput)
                    throws PartInitException {
        super.init(site, editorInput);
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    protected void addPages() {
        try {
            // On PartInitException the page is not added, the error is logged and the base
            // pages are still added afterwards.
            addPage(fKernelPage = new KconfigPage(this));
            // Loads the configuration and sets the page's fInitDataDone. The boolean result is not
            // used here; createFormContent checks the flag later instead.
            fKernelPage.initDataPre();

        }
        catch (PartInitException e) {
            // Nulling the field makes every forwarding method return its default instead of using
            // a page that was never added.
            fKernelPage = null;
            KclUIPlugin.getDefault().logError(e.getMessage(), e);
        }

        super.addPages();
    }

    public boolean getShowAllCheckState() {
        if (fKernelPage != null) {
            return fKernelPage.getShowAllCheckState();
        }
        return false;
    }

    public void revert(
            
            boolean updateMarkers) {
        if (fKernelPage != null) {
            fKernelPage.revert(updateMarkers);
        }
    }

    public void findOption() {
        if (fKernelPage != null) {
            fKernelPage.findOption();
        }
    }

    @Override
    protected void saveState() {
        if (fKernelPage != null) {
            fKernelPage.saveState();
        }
    }

    @Override
    protected String getSectionId() {
        // For example, a page detected as "busybox" gives the section
        // "WRLinuxKconfigEditor_busybox". Before the page exists, or while its type is null, the
        // plain id is used.
        if (fKernelPage != null && fKernelPage.getConfigType() != null) {
            return "WRLinuxKconfigEditor_" + fKernelPage.getConfigType(); //$NON-NLS-1$
        }
        return "WRLinuxKconfigEditor"; //$NON-NLS-1$
    }

    @Override
    public IProject getProject() {
        IEditorInput ei = this.getEditorInput();
        if (ei instanceof IFileEditorInput) {
            return ((IFileEditorInput)ei).getFile().getProject();
        }

        // Non-file inputs fail here only when assertions are enabled; otherwise null is returned.
        assert(false);
        return null;
    }

    public String getConfigFile() {
        if (fKernelPage != null) {
            return fKernelPage.getConfigFile();
        }
        return null;
    }

    public long getLastSavedDate() {
        if (fKernelPage != null) {
            return fKernelPage.getLastSavedDate();
        }
        return 0;
    }
    
    public KclTreeComponent getKclTreeComponent() {
        if (fKernelPage != null) {
            return fKernelPage.getTree();
        }
        
        return null;
    }

    public void registerMenuAction(IAction action) {
        this.fMenuAction = action;
    }

    /**
     * Called both from updateDirtyState and from KconfigHooks when the tree's state changes. It
     * does nothing until a menu action has been registered.
     */
    protected void fireMenuUpdate() {
        if (fMenuAction != null) {
            ((KconfigSubmenuAction)fMenuAction).update(this);
        }
    }
    
    /**
     * Looks up the section named by getSectionId and creates it in the plugin's dialog settings on
     * first use. Each configuration type therefore keeps its own settings.
     */
    public IDialogSettings getSettingsSection() {
        IDialogSettings root = KclUIPlugin.getDefault().getDialogSettings();
        IDialogSettings section = root.getSection(getSectionId());
        if (section == null) {
            section = root.addNewSection(getSectionId());
        }
        return section;
    }
    
    /**
     * Returns a fresh action on every call; it is not the instance stored through
     * registerMenuAction.
     */
    @Override
    public KclConfigSubmenuAction getKclConfigSubmenuAction() {
        return new KconfigSubmenuAction();
    }

    @Override
    public boolean isKConfigPageVisible() {
        // Compares the active form page with the Kconfig page; if no page is active or the page
        // was never created, the result is false.
        IFormPage item = getActivePageInstance();
        if (item != null && item.equals(fKernelPage)) {
            return true;
        }
        
        return false;
    }
}
