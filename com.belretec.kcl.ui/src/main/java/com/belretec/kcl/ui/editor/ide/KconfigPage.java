/*
 * A form page that shows a Kconfig option tree and offers collapse, expand, filter and help
 * controls. KconfigEditor.addPages calls initDataPre first. That method picks a configuration type
 * from the files beside the opened file, builds a KclTreeComponent wired to KconfigHooks and loads
 * the configuration, recording success in fInitDataDone. createFormContent later builds the titled
 * section and toolbar, but attaches the tree, restores state and adds the filter and help actions
 * only when that load succeeded. The remaining methods forward to the tree and return false, null
 * or 0 when no tree exists. The page also supplies navigation-history locations from the current
 * selection.
 */
package com.belretec.kcl.ui.editor.ide;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ResourceFileValidator;
import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;
import com.belretec.kcl.ui.editor.AbstractKclTreePage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class KconfigPage
        extends
        AbstractKclTreePage
        implements
        INavigationLocationProvider {

    /**
     * Page id used by the one-argument constructor.
     */
    private static final String FORM_ID = "kconfig"; //$NON-NLS-1$

    /**
     * Absolute location used as the configuration root; KconfigHooks resolves link paths against
     * it. It stays null until initDataPre has classified the directory.
     */
    protected String fRootDir;
    /**
     * Set to the same value as fRootDir in every branch of initDataPre.
     */
    protected String fConfigDir;
    protected Action fToggleFilterAction;
    protected Section fTitleSection;
    /**
     * Enabled only while the tree has a selection; see updateActions.
     */
    protected ToolItem fCollapse;
    protected ToolItem fExpand;
    /**
     * One of "busybox", "uclibc", "vxconfig" or "kernel" after a successful initDataPre.
     * KconfigEditor uses it to name the dialog-settings section.
     */
    protected String fConfigType;
    /**
     * Parent composite of the tree widgets and the client of the title section.
     */
    private Composite fTreeContainer;

    public KconfigPage(
            
            FormEditor editor) {
        this(editor, FORM_ID, "Configuration"); //$NON-NLS-1$
    }

    public KconfigPage(
            
            FormEditor editor,
            String id,
            String title) {
        super(editor, id, title);
    }

    @Override
    protected void createFormContent(
            IManagedForm managedForm) {
        Composite body = managedForm.getForm().getBody();

        // parent form
        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        body.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        body.setLayoutData(data);

        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setBackgroundImage(KclUIPlugin.getDefault().getImage("banner.gif")); //$NON-NLS-1$
        form.setText("Configuration"); //$NON-NLS-1$


        fTitleSection = toolkit.createSection(
                body,
                Section.TITLE_BAR);
        fTitleSection.marginWidth = 5;
        fTitleSection.setText("Configuration"); //$NON-NLS-1$
        data = new GridData(GridData.FILL_BOTH);
        // Preferred size hints for the section; FILL_BOTH still lets it grow with the form.
        data.heightHint = 550;
        data.widthHint = 600;
        fTitleSection.setLayoutData(data);

        ToolBar tbar = new ToolBar(
                fTitleSection,
                SWT.FLAT | SWT.HORIZONTAL);
        fCollapse = new ToolItem(tbar, SWT.NONE);
        fCollapse.setToolTipText("Collapse"); //$NON-NLS-1$
        fCollapse.setImage(KclUIPlugin.getDefault().getImage("collapse.png")); //$NON-NLS-1$
        fCollapse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    
                    SelectionEvent e) {
                // Collapse and Expand act only on the selected menu and do nothing when there is
                // no tree or no selection.
                if (getTree() != null) {
                    Menu selection = getTree().getSelection();
                    if (selection != null) {
                        getTree().collapse(selection);
                    }
                }
            }
        });
        fExpand = new ToolItem(tbar, SWT.NONE);
        fExpand.setToolTipText("Expand"); //$NON-NLS-1$
        fExpand.setImage(KclUIPlugin.getDefault().getImage("expand.png")); //$NON-NLS-1$
        fExpand.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    
                    SelectionEvent e) {
                if (getTree() != null) {
                    Menu selection = getTree().getSelection();
                    if (selection != null) {
                        getTree().expand(selection);
                    }
                }
            }
        });
        ToolItem collapseAll = new ToolItem(tbar, SWT.NONE);
        collapseAll.setToolTipText("Collapse All"); //$NON-NLS-1$
        collapseAll.setImage(KclUIPlugin.getDefault().getImage("collapse_all.png")); //$NON-NLS-1$
        collapseAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    
                    SelectionEvent e) {
                if (getTree() != null) {
                    getTree().collapseAll();
                }
            }
        });
        ToolItem expandAll = new ToolItem(tbar, SWT.NONE);
        expandAll.setToolTipText("Expand All"); //$NON-NLS-1$
        expandAll.setImage(KclUIPlugin.getDefault().getImage("expand_all.png")); //$NON-NLS-1$
        expandAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    
                    SelectionEvent e) {
                if (getTree() != null) {
                    getTree().expandAll();
                }
            }
        });

        // Places the toolbar in the section's title bar, next to the title text.
        fTitleSection.setTextClient(tbar);


        fTreeContainer = toolkit.createComposite(fTitleSection, SWT.NONE);
        layout = new GridLayout();
        layout.marginWidth = 0;
        fTreeContainer.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        fTreeContainer.setLayoutData(data);
        fTitleSection.setClient(fTreeContainer);

        // fInitDataDone comes from initDataPre, which runs before the form content is created. If
        // loading failed, the page shows only an empty titled section with no tree, filter or help
        // actions.
        if (fInitDataDone) {
            // Replaces the section title with the tree's root menu prompt when the tree has one.
            if (!initData()) {
                return;
            }
            // The tree's widgets are created only now, after the configuration was loaded in
            // initDataPre.
            getTree().init(
                    fTreeContainer,
                    this.getEditor());

            restoreState();

            PlatformUI.getWorkbench().getHelpSystem().setHelp(
                    getPartControl(),
                    "com.belretec.kcl.ui.kconfig_view"); //$NON-NLS-1$

            ((KconfigEditor)getEditor()).fireMenuUpdate();
            
            createToolBarActions(managedForm);
            // Sets the initial enabled state of Collapse and Expand from the tree's current
            // selection.
            updateActions();
        }
    }

    protected void createToolBarActions(
            
            IManagedForm managedForm) {
        IToolBarManager toolBarManager = managedForm.getForm().getToolBarManager();

        // The check box is the inverse of the tree's show-all value; the tree is told to hide
        // unavailable entries using that value, and the check state is synced again afterwards.
        fToggleFilterAction = new Action(null, Action.AS_CHECK_BOX) {

            public void run() {
                getTree().setHideUnavailableMenuAction(getTree().getShowAllValue());
                updateToggleFilter(getTree().getShowAllValue());
            }
        };
        // The check box image and tooltip describe the hiding mode, which is why its checked state
        // is the inverse of show-all.
        fToggleFilterAction
                .setImageDescriptor(KclUIPlugin.getDefault().getImageRegistry().getDescriptor("filter.gif")); //$NON-NLS-1$

        fToggleFilterAction.setToolTipText("Hide Unavailable"); //$NON-NLS-1$

        // Sets the initial check state before the action is added to the toolbar.
        updateToggleFilter(getTree().getShowAllValue());

        toolBarManager.add(fToggleFilterAction);

        Action helpAction = new Action(null, Action.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                PlatformUI.getWorkbench().getHelpSystem()
                .displayHelp("com.belretec.kcl.ui.kconfig_view"); //$NON-NLS-1$
            }
        };
        helpAction.setToolTipText("Help"); //$NON-NLS-1$
        helpAction.setImageDescriptor(KclUIPlugin.getDefault().getImageRegistry().getDescriptor("help.gif")); //$NON-NLS-1$

        toolBarManager.add(helpAction);

        // A forced update rebuilds the form toolbar so that the two newly added actions appear.
        toolBarManager.update(true);
    }

    /**
     * Stores the inverse of show-all; for example, show-all true leaves "Hide Unavailable"
     * unchecked. It is ignored before createToolBarActions has created the action.
     */
    public void updateToggleFilter(
            
            boolean val) {
        if (fToggleFilterAction != null) {
            fToggleFilterAction.setChecked(!val);
        }
    }

    /**
     * Called from KconfigHooks.fireMenuUpdate whenever the tree reports a change, so the buttons
     * follow the selection.
     */
    public void updateActions() {
        if (getTree() != null) {
            Menu selection = getTree().getSelection();
            if (fCollapse != null) {
                fCollapse.setEnabled(selection != null);
            }
            if (fExpand != null) {
                fExpand.setEnabled(selection != null);
            }
        }
    }

    /**
     * Returns false without building a tree when there is no project or the input is not a
     * workspace file. Otherwise the detection result and the load result decide the return value
     * and fInitDataDone.
     */
    protected boolean initDataPre() {
        if (getProject() == null) {
            return false;
        }

        IFile f = null;
        IEditorInput ei = getEditor().getEditorInput();
        if (ei instanceof IFileEditorInput) {
            f = ((IFileEditorInput)ei).getFile();
        }
        String kconfigPath = null;
        if (f == null) {
            assert(false);
            return false;
        }

        
        // Absolute file-system location of the opened file; it is passed to loadKConfig as the
        // file to parse.
        kconfigPath = f.getLocation().toString();

        // list() returns null when the parent location cannot be listed. Then no branch runs, and
        // on a first call fRootDir stays null so the error dialog follows.
        String[] files = f.getParent().getLocation().toFile().list();
        if (files != null) {
            List<String> filesList = Arrays.asList(files);

            
            // The markers are tested in this order, so a directory holding both libbb and
            // Config.default is treated as busybox.
            if (filesList.contains("libbb")) { //$NON-NLS-1$
                
                fRootDir = getProject().getLocation().toString();
                fConfigType = "busybox"; //$NON-NLS-1$
                fConfigDir = fRootDir;
            }
            
            else if (filesList.contains("Config.default")) { //$NON-NLS-1$
                
                // For uclibc the root is three levels above the opened file, or the project for a
                // file less deep in it.
                fRootDir = (f.getProjectRelativePath().segmentCount() < 3 ? getProject()
                        : f.getParent().getParent().getParent()).getLocation().toString();
                // With the file at project-relative extra/configs/Config.in the root is the
                // project; at a/extra/configs/Config.in it is folder a.
                fConfigType = "uclibc"; //$NON-NLS-1$
                fConfigDir = fRootDir;
            }

            
            else if (filesList.contains("vsb.vxconfig")) { //$NON-NLS-1$
                fConfigType = "vxconfig"; //$NON-NLS-1$
                fRootDir = getProject().getLocation().toString();
                fConfigDir = fRootDir;
            }
            
            else {
                fConfigType = "kernel"; //$NON-NLS-1$
                fRootDir = getProject().getLocation().toString();
                fConfigDir = fRootDir;
            }
        }

        // Reached only when the parent directory could not be listed, since every listing branch
        // sets both fields.
        if (fRootDir == null || fConfigType == null) {
            
            MessageDialog.openError(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "Error", //$NON-NLS-1$
                    "Unsupported configuration"); //$NON-NLS-1$
            return false;
        }

        // The hooks let the tree report changes back to this page and to the editor, including
        // dirty state, history marks and menu updates.
        KconfigHooks hooks = new KconfigHooks(this, (AbstractKclConfigEditor)getEditor());
        setTree(new KclTreeComponent(
                PlatformUI.getWorkbench().getDisplay(),
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                hooks,
                new ResourceFileValidator()));

        // The load result becomes fInitDataDone, which later decides whether createFormContent
        // attaches the tree.
        fInitDataDone = getTree().loadKConfig(
                fRootDir,
                kconfigPath,
                fConfigType,
                fConfigDir,
                null,
                true);

        return fInitDataDone;
    }

    /**
     * Only updates the section title, so it needs fTitleSection to exist and must run after
     * createFormContent has built it.
     */
    private boolean initData() {
        if (fInitDataDone) {
            String rootMenu = getTree().getRootMenuPrompt();
            if (rootMenu != null) {
                fTitleSection.setText(rootMenu);
            }
        }

        return fInitDataDone;
    }

    /**
     * Reflects only the tree's modified flag; with no tree the page is never dirty.
     */
    public boolean isDirty() {
        if (getTree() == null) {
            return false;
        }

        return getTree().isModified();
    }

    public String getRootDir() {
        return fRootDir;
    }

    protected IProject getProject() {

        // KconfigEditor returns null here for non-file inputs, which makes initDataPre return
        // false.
        return ((AbstractKclConfigEditor)getEditor()).getProject();

    }

    public void doSave(
            
            IProgressMonitor monitor) {

        if (getTree() == null) {
            return;
        }

        // Checking the flag here as well lets this method be called without the editor's dirty
        // check.
        if (!isDirty()) {
            return; // no need to save
        }



        try {
            getTree().saveConfig();
        }
        catch (IOException e) {
            // The error is shown and not rethrown, so the caller's save sequence continues.
            handleError(e);
        }

    }

    public void doSaveAs() {


        if (getTree() == null) {
            return;
        }
        try {
            // Runs whether or not the tree is modified, unlike doSave.
            getTree().saveAsConfig();
        }
        catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * Shows the exception message in an error dialog on the active window's shell.
     */
    protected void handleError(
            Exception e) {
        MessageDialog.openError(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                "Error", //$NON-NLS-1$
                e.getMessage());
    }

    protected boolean getShowAllCheckState() {
        if (getTree() == null) {
            return false;
        }
        return getTree().getShowAll();
    }

    protected void revert(
            
            boolean updateMarkers) {
        if (getTree() == null) {
            return;
        }
        getTree().revert(updateMarkers);
    }

    protected void findOption() {
        if (getTree() == null) {
            return;
        }
        getTree().findOption();
    }

    protected Menu findMenuWithPrompt(
            
            String text) {
        if (getTree() == null) {
            return null;
        }
        // Searches by prompt text through the tree driver's menu manager.
        return getTree().getDriver().getMenuManager().findMenuWithPrompt(
                text);
    }

    protected void setSelectionFromHistory(
            Menu m) {
        // A missing tree or a location recorded without a menu leaves the current selection
        // unchanged.
        if (getTree() == null || m == null) {
            return;
        }
        getTree().setSelection(m);
    }
    
    protected Menu getSelection() {
        if (getTree() == null) {
            return null;
        }
        return getTree().getSelection();
    }

    public String getConfigType() {
        return fConfigType;
    }
    @Override
    public INavigationLocation createEmptyNavigationLocation() {
        // A location with no menu; restoring it changes nothing because setSelectionFromHistory
        // ignores null.
        return new KconfigNavigationLocation(this);
    }

    @Override
    public INavigationLocation createNavigationLocation() {
        // With no tree or no selection there is nothing to record, so null is returned.
        if (getSelection() != null) {
            return new KconfigNavigationLocation(this, getSelection());
        }
        return null;
    }
    
    protected void markInNavigationHistory() {
        // Passes this page as the part whose current location is added to the workbench navigation
        // history.
        getSite().getPage().getNavigationHistory().markLocation(this);
    }

    public String getConfigFile() {
        if (getTree() != null) {
            return getTree().getConfigFile();
        }
        return null;
    }

    public long getLastSavedDate() {
        if (getTree() != null) {
            return getTree().getLastSavedDate();
        }
        // 0 stands for no tree here, the same as the editor's fallback.
        return 0;
    }
}
