/*
 * Adapts the tree component's callbacks to the workbench. It forwards modification, logging,
 * status-line and menu-update events to the owning editor and KconfigPage. It also opens linked
 * source locations in a text editor. handleLink resolves a file name against the page's root
 * directory, opens the file in the default text editor and moves the caret to the given 1-based
 * line. The page and editor passed to the constructor must be non-null, since most hooks call them
 * without checks.
 */
package com.belretec.kcl.ui.editor.ide;

import com.belretec.kcl.core.ErrorHandler;
import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.KclTreeHooks;
import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class KconfigHooks extends KclTreeHooks {
    /**
     * Used for dirty-state refresh, the status line, and the workbench page through which linked
     * files are opened.
     */
    private AbstractKclConfigEditor fEditor = null;
    private KconfigPage fKConfigPage;

    public KconfigHooks(KconfigPage page, AbstractKclConfigEditor editor) {
        fEditor = editor;
        fKConfigPage = page;
    }

    @Override
    public void setModified(
            
            boolean val) {
        // The editor's dirty state, revert action and menu are refreshed before the base class
        // records the new value.
        fEditor.updateDirtyState();
        super.setModified(val);
    }

    public void trace(
            
            String message) {
        KclUIPlugin.getDefault().trace(message);
    }

    /**
     * Returns null when the page has no root directory yet or when the resolved file does not
     * exist. An absolute file path loses the leading segments it shares with the root before being
     * appended to the root; a relative path is appended as is.
     */
    private IEditorInput getEditorInput(
            String file) {
        String kernelSource = fKConfigPage.getRootDir();
        if (kernelSource == null) {
            return null;
        }
        IPath kernelSourcePath = new Path(kernelSource);
        IPath filePath = new Path(file);
        IPath relFilePath = filePath;

        if (filePath.isAbsolute()) {
            // For example, with root /src/linux and file /src/linux/drivers/Kconfig, two segments
            // match, leaving drivers/Kconfig and giving /src/linux/drivers/Kconfig again.
            int idx = kernelSourcePath.matchingFirstSegments(filePath);
            relFilePath = filePath.removeFirstSegments(idx);
        }

        IPath loc = kernelSourcePath.append(relFilePath);
        File f = loc.toFile();
        if (f.exists()) {
            return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(f));
        }
        return null;
    }

    /**
     * Takes a 0-based line. An out-of-range line raises BadLocationException, which is swallowed,
     * so the file stays open with the caret where it was and the editor is not activated.
     */
    private void gotoLine(
            
            ITextEditor editor,
            int line) {
        IDocumentProvider provider = editor.getDocumentProvider();
        IDocument document = provider.getDocument(editor.getEditorInput());
        try {
            int start = document.getLineOffset(line);
            editor.selectAndReveal(start, 0);
            IWorkbenchPage page = editor.getSite().getPage();
            page.activate(editor);
        }
        catch (BadLocationException e) {
        }
    }

    public void handleLink(
            
            String file,
            int line) {
        IEditorInput input = getEditorInput(file);
        if (input == null) {
            KclUIPlugin.getDefault().logWarning("Failed to open file " + file, null); //$NON-NLS-1$
            return;
        }
        try {
            // MATCH_INPUT | MATCH_ID reuses an already open default text editor on the same file
            // instead of opening a second one.
            IEditorPart part = fEditor.getSite().getPage().openEditor(
                    input,
                    EditorsUI.DEFAULT_TEXT_EDITOR_ID,
                    true,
                    IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
            if (part != null && part instanceof ITextEditor) {
                gotoLine((ITextEditor)part, line - 1);
            }
        }
        catch (PartInitException e) {
            // Open failures are reported in a dialog on the active window's shell rather than
            // logged.
            handleError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), e);
        }
    }

    @Override
    public void addToHistory(
            
            Menu m) {
        // The menu argument is not used; the history entry is built from the page's current tree
        // selection through KconfigPage.createNavigationLocation.
        fKConfigPage.markInNavigationHistory();
    }

    @Override
    public void logInfo(
            
            ErrorHandler.ErrorEntry msg) {
        // Tree messages are written to the plugin log through their string form with no exception
        // attached; the warning and error hooks below do the same.
        KclUIPlugin.getDefault().logInfo(msg.toString(), null);
    }

    @Override
    public void logError(
            
            ErrorHandler.ErrorEntry msg) {
        KclUIPlugin.getDefault().logError(msg.toString(), null);
    }

    @Override
    public void logWarning(
            
            ErrorHandler.ErrorEntry msg) {
        KclUIPlugin.getDefault().logWarning(msg.toString(), null);
    }

    @Override
    public void setStatusLine(
            
            Image image,
            String msg) {
        fEditor.setStatusLine(image, msg);
    }

    @Override
    public void clearStatusLine() {
        fEditor.clearStatusLine();
    }

    @Override
    public boolean isWorkbenchMode() {
        // Always true for this hook set.
        return true;
    }
    
    @Override
    public void fireMenuUpdate() {
        // Only a KconfigEditor carries the registered submenu action; for any other editor only
        // the page's collapse and expand buttons are refreshed.
        if (fEditor instanceof KconfigEditor) {
            ((KconfigEditor)fEditor).fireMenuUpdate();
        }
        fKConfigPage.updateActions();
    }
    
    @Override
    public void updateShowAll(boolean val) {
        // Refreshes the menus first, then sets the filter check box to the inverse of the new
        // show-all value.
        fireMenuUpdate();
        fKConfigPage.updateToggleFilter(val);
    }

}
