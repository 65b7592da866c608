/*
 * Runs a standalone SWT window that loads a Kconfig tree into a KclTreeComponent and lets the user
 * load, save, revert and browse configurations through a menu bar. main builds a KclTree, gets the
 * source root, root file, config type and config directory from the arguments or from the nested
 * ConfigDialog, and passes them to start. start opens the shell, points KclUIImages at the
 * directory holding a marker image and loads the Kconfig tree. It then calls init to build the
 * layout and menus and restoreState to apply saved preferences. Closing the shell asks the
 * component to close and, unless an IOException occurs, writes view state back through Config;
 * when KclTree created its own Display, start also runs the event loop and disposes that Display
 * at the end.
 */
package com.belretec.kcl.ui.editor.standalone;

import com.belretec.kcl.ui.Config;
import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.KclTreeHooks;
import com.belretec.kcl.ui.KclUIImages;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class KclTree {

    /**
     * Modal dialog that collects the source root, root file, optional config directory and config
     * type; the OK button stays disabled until both a source root and a root file have been picked
     * with a Browse button.
     */
    static class ConfigDialog extends Dialog {
        /**
         * These are filled only from Browse results, never from text typed into the fields;
         * fConfigType starts as "kernel" to match the radio button selected by default.
         */
        String fRootDir, fRootFile, fConfigType = "kernel";
        /**
         * Stays null unless a Config Root folder is browsed; while it is null, getConfigDir
         * returns fRootDir instead.
         */
        String fConfigDir;

        /**
         * Assigned in createButtonsForButtonBar, which the JFace Dialog calls while it builds its
         * contents.
         */
        Button  okButton = null;

        public ConfigDialog(Shell parentShell) {
            super(parentShell);
        }

        protected Control createContents(Composite parent) {
            // super.createContents builds the button bar, so okButton exists only after this call;
            // disabling it here makes the dialog open with OK unavailable.
            Control c = super.createContents(parent);
            okButton.setEnabled(false);
            return c;
        }

        public String getRootDir() { return fRootDir; }
        public String getRootFile() { return fRootFile; }
        public String getConfigType() { return fConfigType; }
        /**
         * Example: with only Source Root chosen as /src and no Config Root, this returns /src.
         */
        public String getConfigDir() { return fConfigDir != null ? fConfigDir : fRootDir; }

        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            // The two flags pick the behaviour: (true,false) browses a folder into fRootDir,
            // (false,false) browses a file into fRootFile, and (true,true) browses a folder into
            // fConfigDir.
            createTextBrowseComposite(composite, "Source Root:", true, false);
            createTextBrowseComposite(composite, "Root File:", false, false);
 	    createTextBrowseComposite(composite, "Config Root:", true, true);
            createConfigTypeComposite(composite);
            applyDialogFont(composite);
            return composite;
        }

        private void createTextBrowseComposite(Composite parent,
				   String name, final boolean selectFolder,
				   final boolean configDir) {
            Font font = parent.getFont();
            Composite textBrowse = new Composite(parent, SWT.NONE);
            // Three columns hold the label, the text field and the Browse button on one row.
            textBrowse.setLayout(new GridLayout(3, false));
            textBrowse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            textBrowse.setFont(font);

            Label label = new Label(textBrowse, SWT.NONE);
            label.setText(name);
            label.setFont(font);

            final Text text = new Text(textBrowse, SWT.BORDER);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.widthHint = 200;
            text.setLayoutData(data);
            text.setFont(font);

            Button browse = new Button(textBrowse, SWT.PUSH);
            browse.setText("Browse...");
            browse.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // The captured flags decide which dialog opens and which field receives the
                    // result; a cancelled dialog returns null and leaves both the text and the
                    // field unchanged.
                    if (selectFolder) {
                        DirectoryDialog dd = new DirectoryDialog(getShell());
                        dd.setText("Select Root");
                        String rootDir = dd.open();
                        if (rootDir != null) {
                            text.setText(rootDir);
                            // Config Root writes only fConfigDir, so choosing it never changes
                            // whether OK is enabled.
                            if (configDir) fConfigDir = rootDir;
                            else fRootDir = rootDir;
                        }
                    } else {
                        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                        dialog.setText("Select Root File");
                        // Starts the file dialog in the chosen source root, if one has already
                        // been picked.
                        if (fRootDir != null) dialog.setFilterPath(fRootDir);
                        String rootFile = dialog.open();
                        if (rootFile != null) {
                            text.setText(rootFile);
                            fRootFile = rootFile;
                        }
                    }
                    // Rechecked after every browse, cancelled ones included, so OK turns on once
                    // both fields are non-null; the fields are only ever set to non-null values,
                    // so it never turns off again.
                    okButton.setEnabled(fRootDir != null && fRootFile != null);
                }
            });
            browse.setFont(font);
            setButtonLayoutData(browse);
        }

        private void createConfigTypeComposite(Composite parent) {
            Font font = parent.getFont();
            Composite config = new Composite(parent, SWT.NONE);

            // Six columns fit the label and all five radio buttons on a single row.
            config.setLayout(new GridLayout(6, false));
            config.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            config.setFont(font);

            Label label = new Label(config, SWT.NONE);
            label.setText("Type:");
            label.setFont(font);

            final Button radio0 = new Button(config, SWT.RADIO);
            radio0.setText("Linux Kernel");
            radio0.setSelection(true);
            radio0.setFont(font);

            final Button radio1 = new Button(config, SWT.RADIO);
            radio1.setText("Busybox");
            radio1.setSelection(false);
            radio1.setFont(font);

            final Button radio2 = new Button(config, SWT.RADIO);
            radio2.setText("uClibc");
            radio2.setSelection(false);
            radio2.setFont(font);

            final Button radio3 = new Button(config, SWT.RADIO);
            radio3.setText("VSB");
            radio3.setSelection(false);
            radio3.setFont(font);

            final Button radio4 = new Button(config, SWT.RADIO);
            radio4.setText("VxMicro");
            radio4.setSelection(false);
            radio4.setFont(font);

            // One listener is shared by all five radios and derives the type from whichever button
            // currently reports selection rather than from the event source; if none does,
            // fConfigType keeps its previous value.
            SelectionListener listener = new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    if (radio0.getSelection()) {
                        fConfigType = "kernel";
                    } else if (radio1.getSelection()) {
                        fConfigType = "busybox";
                    } else if (radio2.getSelection()) {
                        fConfigType = "uclibc";
                    } else if (radio3.getSelection()) {
                        fConfigType = "vxconfig";
                    } else if (radio4.getSelection()) {
                        fConfigType = "vxmicroconf";
                    }
                }
            };
            radio0.addSelectionListener(listener);
            radio1.addSelectionListener(listener);
            radio2.addSelectionListener(listener);
            radio3.addSelectionListener(listener);
            radio4.addSelectionListener(listener);
        }

        protected void createButtonsForButtonBar(Composite parent) {
            // The default OK button is stored so createContents and the Browse handlers can toggle
            // it.
            okButton = createButton(parent, IDialogConstants.OK_ID,
                    IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
                    false);
        }
    }

    /**
     * Holds either the Display passed to the constructor or one created there; disposeDisplay
     * records which, and start runs and disposes only a Display it owns.
     */
    private Display display;
    private Shell shell;
    private boolean disposeDisplay = false;

    /**
     * Created in start, as is hooks, so handleError and the close listener rely on start having
     * run first.
     */
    private KclTreeComponent tree = null;

    /**
     * Created in init and read by restoreState, which is why restoreState must run after init.
     */
    private MenuItem showAll;
    private KclTreeHooks hooks = null;

    /**
     * A null Display makes this object create and own one, as main does.
     */
    public KclTree(Display d) {
        if (d == null) {
            display = new Display();
            disposeDisplay = true;
        }
        else {
            display = d;
            disposeDisplay = false;
        }
    }

    /**
     * Returns without showing a window if the marker image or the Kconfig tree cannot be loaded;
     * otherwise, with an owned Display, it blocks until the shell is disposed.
     */
    public void start(String rootDir, String rootKconfigFile, String configType, String configDir) {
        Shell shell = open(display);
        setShell(shell);
        // The image is looked up only to find the directory that holds the UI icons.
        URL url = getClass().getClassLoader().getResource("valueYes.gif");
        // If the marker image is not on the class path, start disposes the shell and returns.
        if (url == null) {
            shell.dispose();
            if (disposeDisplay) display.dispose();
            return;
        }
        String file = url.getFile();
        if (file == null) return;
        // Example: a resource at /opt/icons/valueYes.gif gives iconDir /opt/icons, which is
        // wrapped in a file URL and handed to KclUIImages.init.
        String iconDir= new File(file).getParent();
        try {
            url = new URL("file:////" + iconDir + "//");
        } catch (MalformedURLException e) {
            return;
        }
        KclUIImages.init(display, url);
        // The same hooks object goes to the component and to handleError, so both report errors
        // the same way.
        hooks = new KclTreeHooks();

        tree = new KclTreeComponent(display, shell, hooks, null);
        // If the Kconfig tree fails to load, start disposes the shell (and its own Display) and
        // returns before any event loop runs.
        if (!tree.loadKConfig(rootDir, rootKconfigFile, configType, configDir, null, true)) {
            shell.dispose();
            if (disposeDisplay) display.dispose();
            return;
        }

        // init needs the loaded component, since tree.init fills the content area with it.
        init(shell);
        shell.open();
        // Packing sizes the shell from the preferred sizes of its children, including the 800 by
        // 600 hint set in init.
        shell.pack();
        // Restoring runs last so the tree, its splitter and columns, and the showAll item all
        // exist.
        restoreState();
        // With a Display supplied by the caller, start returns here and the caller's loop drives
        // the window.
        if (disposeDisplay) {
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
            display.dispose();
        }
    }

    public Shell open(Display display) {
        setShell(new Shell(display, SWT.SHELL_TRIM));
        // Closing goes through the component: e.doit takes the result of tree.close, so a false
        // return keeps the window open, and saveState still runs whenever close returns normally,
        // whatever it returned.
        getShell().addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                try {
                    e.doit = tree.close();
                    saveState();
                } catch (IOException e1) {
                    handleError(e1);
                    e.doit = false;
                }
            }
        });
        return getShell();
    }

    private void setShell(Shell shell) {
        this.shell = shell;
    }

    protected Shell getShell() {
        return shell;
    }

    public void init(Shell s) {

        // Zero margins and spacing let the content fill the shell edge to edge.
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        GridData data = new GridData();
        getShell().setLayout(layout);
        getShell().setLayoutData(data);

        Composite groupComponent=new Composite(getShell(), SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        data = new GridData(GridData.FILL_BOTH);
        // These hints give the initial content size of 800 by 600 that pack uses.
        data.heightHint = 600;
        data.widthHint = 800;
        groupComponent.setLayout(layout);
        groupComponent.setLayoutData(data);

        // The component builds its own widgets inside groupComponent.
        tree.init(groupComponent, null);

        Menu mainMenu = new Menu(getShell(), SWT.BAR);
        MenuItem file = new MenuItem(mainMenu, SWT.CASCADE);
        file.setText("&File");
        Menu fileMenu = new Menu(getShell(), SWT.DROP_DOWN);
        file.setMenu(fileMenu);

        MenuItem load = new MenuItem(fileMenu, SWT.PUSH);
        load.setText("&Load\tCtrl+L");
        // The accelerator is SWT.CTRL plus the key character; the text after the tab in the label
        // only displays the shortcut.
        load.setAccelerator(SWT.CTRL + 'L');
        load.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    tree.loadConfig();
                } catch (IOException e1) {
                    handleError(e1);
                }
            }
        });

        MenuItem save = new MenuItem(fileMenu, SWT.PUSH);
        save.setText("&Save\tCtrl+S");
        save.setAccelerator(SWT.CTRL + 'S');
        save.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    tree.saveConfig();
                } catch (IOException e1) {
                    handleError(e1);
                }
            }
        });

        MenuItem saveAs = new MenuItem(fileMenu, SWT.PUSH);
        // Save As is bound to Ctrl+A, while the mnemonic in its label is the A of As.
        saveAs.setText("Save &As\tCtrl+A");
        saveAs.setAccelerator(SWT.CTRL + 'A');
        saveAs.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    tree.saveAsConfig();
                } catch (IOException e1) {
                    handleError(e1);
                }
            }
        });

        MenuItem revertMenu = new MenuItem(fileMenu, SWT.PUSH);
        revertMenu.setText("Revert");
        revertMenu.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tree.revert(true);
            }
        });

        new MenuItem(fileMenu, SWT.SEPARATOR);

        MenuItem quit = new MenuItem(fileMenu, SWT.PUSH);
        quit.setText("&Quit\tCtrl+Q");
        quit.setAccelerator(SWT.CTRL + 'Q');
        quit.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               // Quit closes rather than disposes the shell, so the close listener still decides
               // whether the window goes away and still saves state.
               getShell().close();
           }
        });

        // Add View menu
        MenuItem view = new MenuItem(mainMenu, SWT.CASCADE);
        view.setText("&View");
        Menu viewMenu = new Menu(getShell(), SWT.DROP_DOWN);
        view.setMenu(viewMenu);

        // A check item whose state mirrors the component's show-all flag; restoreState sets both
        // from Config so they start in agreement.
        showAll = new MenuItem(viewMenu, SWT.CHECK);
        showAll.setText("Show All Options");
        showAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tree.setShowAll(showAll.getSelection());
            }
        });

        MenuItem findConfig = new MenuItem(viewMenu, SWT.NONE);
        findConfig.setText("Find...");
        findConfig.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tree.findOption();
            }
        });

        MenuItem expandAll = new MenuItem(viewMenu, SWT.NONE);
        expandAll.setText("Expand All");
        expandAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tree.expandAll();
            }
        });

        MenuItem collapseAll = new MenuItem(viewMenu, SWT.NONE);
        collapseAll.setText("Collapse All");
        collapseAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tree.collapseAll();
            }
        });

        getShell().setMenuBar(mainMenu);
    }

    public void handleError(Exception e) {
        // hooks is assigned in start before the shell is opened, so menu and close handlers reach
        // this only after start has set it.
        hooks.handleError(getShell(), e);
    }
    /**
     * Collects expanded menus, the show-all flag, splitter weights and column widths from the
     * component and stores each in Config, then savePreferences writes them all in one step.
     */
    private void saveState() {
        Object[] expandedMenus = tree.getExpanded();
        Config.setExpandedMenus(expandedMenus);

        boolean showAllOptions = tree.getShowAll();
        Config.setShowAll(showAllOptions);

        int[] weights = tree.getSplitterWeights();
        Config.setSplitterWeights(weights);

        int[] colWidth = tree.getColumnWidth();
        Config.setColumnWidth(colWidth);

        Config.savePreferences();
    }

    private void restoreState() {

        boolean savedValue = Config.getShowAll();
        tree.setShowAll(savedValue);
        showAll.setSelection(savedValue);

        // Config is given the driver's menu manager when reading the expanded menus, so the
        // Kconfig tree must already be loaded when this runs.
        Object[] expandedMenus = Config.getExpandedMenus(tree.getDriver()
                .getMenuManager());
        tree.setExpanded(expandedMenus);

        int[] splitterWeights = Config.getSplitterWeights();
        tree.setSplitterWeights(splitterWeights);

        int[] colWidth = Config.getColumnWidth();
        tree.setColumnWidth(colWidth);
    }

    /**
     * With fewer than three arguments a dialog asks for the paths and type; otherwise args are
     * source root, root file and config type, with the source root also used as the config
     * directory.
     */
    public static void main(String args[]) {
        // Passing null makes the KclTree own its Display, so start runs the event loop and main
        // returns only when the window closes.
        KclTree tree = new KclTree(null);
        // Arguments beyond the third are ignored.
        if (args.length < 3) {
            // No shell has been set yet, so getShell returns null here and the dialog opens
            // without a parent.
            ConfigDialog c = new ConfigDialog(tree.getShell());
            // Cancelling the dialog ends main without starting the tree.
            if (c.open() == Window.OK)
                tree.start(c.getRootDir(), c.getRootFile(), c.getConfigType(), c.getConfigDir());
        } else
            tree.start(args[0], args[1], args[2], args[0]);
    }
}
