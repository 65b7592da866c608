/*
 * Shows a modal dialog where the user looks up an option in the parser driver's menu tree, either
 * by name or by prompt text. Matches are listed in a lazy two-column table, and the selected
 * match's chain of ancestors is shown in a tree below. Each change to the filter text, the scope
 * or show-all runs updateTable, which rebuilds fFilteredOptionsList and then selects the first row
 * later. The selection listener keeps selectedObject, parentList (which the tree's content
 * provider reads) and the Find button in step. Find or a double-click closes the dialog with
 * FIND_ID, after which callers read getSelectedObject and getShowAllValue.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.ui.nls.Messages;
import com.belretec.ui.util.WRFilterFieldComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Prompt user to find (to configure) an option
 *
 */
public class FindOptionDialog extends SelectionDialog {
	
	/**
	 * Offset from CLIENT_ID so it does not clash with the standard JFace button ids; it serves
	 * both as the Find button's id and as the dialog's return code.
	 */
	public static final int FIND_ID = IDialogConstants.CLIENT_ID+1;
	

    private TableViewer fSearchMatchingComponents = null;
    private String fFindString = "";
    
    /**
     * First element of the current table selection, or null when nothing is selected; it still
     * holds the chosen match after the dialog closes.
     */
    private Object selectedObject =null;
    private ParserDriver driver = null;
    private boolean showAllOptions = false;
    /**
     * Passed unchanged as the last argument of getMatching on every recalculation.
     */
    private Collection<String> fInvisibleSymbolExceptions = null;
    private Display fDisplay;
    
    private TreeViewer treeViewer;
	/**
	 * Path from the top of the tree down to the selected menu; the tree's content provider only
	 * returns children in this list, so the tree shows one branch.
	 */
	private List<Menu> parentList = new ArrayList<Menu>();


	private Button fSearchScopePrompt;
    
	private Table fObjectTable;
	/**
	 * Null until the first updateTable call in createDialogArea; the lazy content provider indexes
	 * into it by row.
	 */
	private List<Menu> fFilteredOptionsList;
	private HelpTooltip fHelpTooltip;

	private Button fSearchScopeName;

	private WRFilterFieldComposite fFilterControl;

	
	/**
	 * The parent's Display is kept for both label providers, and the help context is set only
	 * while the workbench runs, because PlatformUI.getWorkbench fails without one.
	 */
	public FindOptionDialog(Shell parent, ParserDriver parserDriver, boolean showAll, Collection<String> invisibleSymbolExceptions) {
		super(parent);
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL | getDefaultOrientation());
		driver = parserDriver;
		showAllOptions = showAll;
		fInvisibleSymbolExceptions = invisibleSymbolExceptions;
		fDisplay = parent.getDisplay();
		fHelpTooltip = new HelpTooltip();
		if (PlatformUI.isWorkbenchRunning() ) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.belretec.kcl.ui.find_option_dialog");  //$NON-NLS-1$
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.FindOptionDialog_0);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		Group buttonComposite= new Group(composite, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns= 3;
		layout.marginHeight= 3;
		layout.marginWidth= 3;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);

		buttonComposite.setLayoutData(data);
		buttonComposite.setLayout(layout);
		buttonComposite.setText(Messages.FindOptionDialog_1);
		
		// SWT radio buttons fire widgetSelected on both the button being selected and the one
		// being deselected, so a scope switch runs handleFilterSwitch twice.
		fSearchScopePrompt = new Button(buttonComposite, SWT.RADIO);
		fSearchScopePrompt.setText(Messages.FindOptionDialog_4);
		fSearchScopePrompt.setToolTipText(Messages.FindOptionDialog_5);  
		fSearchScopePrompt.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				handleFilterSwitch();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				handleFilterSwitch();
			}
		});

		fSearchScopeName = new Button(buttonComposite, SWT.RADIO);
		fSearchScopeName.setText(Messages.FindOptionDialog_2);
		// Name scope is the default; recalcFilteredOptionList strips the prefix only in this
		// scope.
		fSearchScopeName.setSelection(true);
		fSearchScopeName.setToolTipText(Messages.FindOptionDialog_3);
		fSearchScopeName.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				handleFilterSwitch();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				handleFilterSwitch();
			}
		});
		
		// Final so the listener can read it; the new value goes to showAllOptions, which the
		// caller reads back through getShowAllValue.
		final Button showAllButton = new Button(buttonComposite, SWT.CHECK);
		showAllButton.setText(Messages.FindOptionDialog_6);
		showAllButton.setSelection(showAllOptions);
		showAllButton.setToolTipText(Messages.FindOptionDialog_7);
		showAllButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				showAllOptions = showAllButton.getSelection();
				handleFilterSwitch();
			}

		});
		
		Label l = new Label(composite, SWT.NONE);
		l.setText(Messages.FindOptionDialog_8); 
		data = new GridData(GridData.FILL_HORIZONTAL);
		l.setLayoutData(data);
		
        l = new Label(composite, SWT.NONE);
        l.setText(Messages.FindOptionDialog_9); 
        data = new GridData(GridData.FILL_HORIZONTAL);
        l.setLayoutData(data);

        fFilterControl= new WRFilterFieldComposite();
        fFilterControl.setup(composite, true);
        // Registers updateTable as the filter hook, so the match list is rebuilt from the filter
        // text.
        fFilterControl.setFilterHook(new Runnable() {
			
			@Override
			public void run() {
				updateTable();
			}
		});
        
        l = new Label(composite, SWT.NONE);
        l.setText(Messages.FindOptionDialog_10); 
        data = new GridData(GridData.FILL_HORIZONTAL);
        l.setLayoutData(data);
        
        // TableColumnLayout must be the layout of a composite whose only child is the table, hence
        // this extra parent.
        Composite tableParent = new Composite(composite, SWT.NONE);        
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		data.widthHint= convertWidthInCharsToPixels(100);
		data.heightHint = convertHeightInCharsToPixels(15);
        tableParent.setLayoutData(data);
        
        // With SWT.VIRTUAL and a lazy provider, rows are built only when shown; their number is
        // set by setItemCount in recalcFilteredOptionList.
        fObjectTable= new Table(tableParent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
        fObjectTable.setHeaderVisible(true);
        
        fSearchMatchingComponents = new TableViewer(fObjectTable);
        fSearchMatchingComponents.setContentProvider(new ILazyContentProvider() {
			public void updateElement(int index) {
				// An index at or beyond the list size is skipped, leaving that row empty.
				if(index<fFilteredOptionsList.size())
				{
					fSearchMatchingComponents.replace(fFilteredOptionsList.get(index), index);
				}
			}
			public void dispose() { ; }
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { ; }
		});
        fSearchMatchingComponents.setLabelProvider(new MenuLabelProvider(fDisplay, driver, fSearchMatchingComponents));
        // Sets the selection and enables Find, then closes at once with FIND_ID as the return
        // code.
        fSearchMatchingComponents.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent e) {
				IStructuredSelection sel = (IStructuredSelection)fSearchMatchingComponents.getSelection();
				if(sel!=null && !sel.isEmpty())
				{
					selectedObject = sel.getFirstElement();

					getButton(FIND_ID).setEnabled(selectedObject!=null);
					findButtonPressed(FIND_ID);
				}
			}
		});
        
        // Example: selecting menu C whose parent is B, whose parent is the root A, gives
        // parentList [A, B, C]. The tree, whose input is A, then shows B with C beneath it after
        // expandAll.
        fSearchMatchingComponents.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent e) {
				IStructuredSelection sel = (IStructuredSelection)fSearchMatchingComponents.getSelection();
				if( sel != null && !sel.isEmpty())
				{
					selectedObject = sel.getFirstElement();
					parentList.clear();
					parentList.addAll(getParents(selectedObject));
					treeViewer.refresh();
					treeViewer.expandAll();
				}
				else
				{
					parentList.clear();
					treeViewer.refresh();
					
					selectedObject = null;
				}
				// The button can be missing, because updateTable clears the selection inside
				// createDialogArea, which runs before the button bar is built.
				if(getButton(FIND_ID)!=null)
					getButton(FIND_ID).setEnabled(selectedObject!=null);
			}
		});
        fSearchMatchingComponents.getControl().addKeyListener(new KeyListener() {
			
			
			public void keyPressed(KeyEvent e) {
				//do nothing
			}
			
			// Only a plain F2 opens the help tooltip, placed at the top-left of the selected row's
			// first cell in display coordinates; the key is consumed even when no tooltip is
			// shown.
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.F2 && e.stateMask == 0) 
				{

					IStructuredSelection sel = (IStructuredSelection)fSearchMatchingComponents.getSelection();
					if(!sel.isEmpty() && sel.size()==1)
					{
						Object o = sel.getFirstElement();
						if(o instanceof Menu)
						{
							Menu m = (Menu) o;
							int idx = fSearchMatchingComponents.getTable().getSelectionIndex();
							if(idx!=-1)
							{
								TableItem selectedItem = fSearchMatchingComponents.getTable().getItem(idx);
								Point point = new Point(selectedItem.getBounds(0).x, selectedItem.getBounds(0).y);
								Point location = fSearchMatchingComponents.getTable().toDisplay(point);
								fHelpTooltip.showToolTip(getShell(), m, location);
							}
						}
						
					}
					e.doit = false;
				}				
			}
		});

        TableColumn column = new TableColumn(fObjectTable, SWT.NONE);
        column.setText(Messages.FindOptionDialog_11);
        column = new TableColumn(fObjectTable, SWT.NONE);
        column.setText(Messages.FindOptionDialog_12);
        
        TableColumnLayout tlayout = new TableColumnLayout();
        // Weights of 60 and 40, each with a 200-pixel minimum and resizable.
        tlayout.setColumnData(fObjectTable.getColumn(0), new ColumnWeightData(60, 200, true));
        tlayout.setColumnData(fObjectTable.getColumn(1), new ColumnWeightData(40, 200, true));
        tableParent.setLayout(tlayout);
        
        l = new Label(composite, SWT.NONE);
        l.setText(Messages.FindOptionDialog_13);

        data = new GridData(GridData.FILL_HORIZONTAL);
        l.setLayoutData(data);
        
		treeViewer = new TreeViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		treeViewer.setUseHashlookup(true);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			
			// Returns at most one child, the first child of parentElement that is on parentList,
			// so the tree never branches.
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof Menu) {
					Menu m = (Menu) parentElement;
					List<Menu> childs = m.getMenuList();
					for (final Menu child : childs) {
						if (parentList.contains(child)) {
							return new Object[] { child };
						}
					}
				}
				return new Object[0];
			}

			// The input is the root menu, so the root itself is not shown; the top level is its
			// child on the path.
			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			public void dispose() { ;}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { ; }

			public Object getParent(Object element) {
				return ((Menu)element).getParent();
			}

			// Computes the children and reports true only when a child on the path exists.
			public boolean hasChildren(Object element) {
				if(getChildren(element).length==0)
				{
					return false;
				}
				return true;
			}
		});
		treeViewer.setLabelProvider(new MenuLabelProvider(fDisplay, driver, treeViewer));
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint= convertWidthInCharsToPixels(100);
		data.heightHint = convertHeightInCharsToPixels(8);
		treeViewer.getTree().setLayoutData(data);
		treeViewer.setInput(driver.getMenuManager().getRootMenu());
        
		fFilterControl.setFocus();
		// Any non-null input works, because the lazy provider reads fFilteredOptionsList rather
		// than the input.
		fSearchMatchingComponents.setInput(new Object());
		fSearchMatchingComponents.getTable().setTopIndex(0);
		updateTable();

		Dialog.applyDialogFont(composite);
		fSearchMatchingComponents.getTable().setToolTipText(Messages.FindOptionDialog_14); ;

		return composite;
	}
	
	private void updateTable() {
		fFindString = fFilterControl.getFilterText();
		// Clearing the selection first runs the selection listener, which empties the tree and
		// disables Find until a new row is selected.
		fSearchMatchingComponents.setSelection(StructuredSelection.EMPTY);
		recalcFilteredOptionList();
		fSearchMatchingComponents.refresh();
		// Selecting the first row is deferred until the virtual table has been refreshed, so
		// getElementAt can resolve the row; this also refreshes the tree and the Find button
		// through the selection listener. The dialog may have closed by then.
		getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!fSearchMatchingComponents.getTable().isDisposed() && fSearchMatchingComponents.getElementAt(0) != null) {
						fSearchMatchingComponents.setSelection(new StructuredSelection(fSearchMatchingComponents.getElementAt(0)), true);
					}
				}
			});
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Add find and cancel button
		createButton(parent, FIND_ID, Messages.FindOptionDialog_15, true); 
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// createButton already wires Dialog.buttonPressed, which does nothing for this id, so this
		// listener does the closing. The widget data is the Integer id that createButton stored.
		Button find= getButton(FIND_ID);
		find.setEnabled(selectedObject!=null);
		find.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				findButtonPressed((Integer) event.widget.getData());
			}
		});
	}
	
	/**
	 * buttonId is not used; the return code is always FIND_ID.
	 */
	protected void findButtonPressed(int buttonId) {
		setReturnCode(FIND_ID);
		close();
	}
	
	public Object getSelectedObject()
	{
		return selectedObject;
	}
	
	public boolean getShowAllValue()
	{
		return showAllOptions;
	}
	
	/**
	 * Get the parent menus of sel 
	 * @param sel
	 * @return List of parents with the object itself beeing the last element.
	 */
	private List<Menu> getParents(Object sel)
	{
		// getAllParents collects from the selection up to the root, and the reversal puts the root
		// first; any non-Menu input gives an empty list.
		List<Menu> reverseParents = new ArrayList<Menu>();
		
		if(sel instanceof Menu)
		{
			Menu m = (Menu)sel;
			getAllParents(reverseParents, m);
		}
		Collections.reverse(reverseParents);
		return reverseParents;
	}
	
	/**
	 * Recurses once per ancestor level, so its depth equals how deeply the menu is nested.
	 */
	private void getAllParents(List<Menu> parents, Menu m)
	{
		parents.add(m);
		if(m.getParent()!=null)
		{
			getAllParents(parents, m.getParent());
		}
	}

    /**
     * Example: if prependConfig returned "P_" and the user typed "p_foo", the string becomes
     * "P_FOO", and in name scope "FOO". Uppercasing happens in both scopes, but the prefix is only
     * stripped in name scope.
     */
    private void recalcFilteredOptionList() {    
    	String prependConfig = driver.prependConfig();
    	if (prependConfig != null) {
    		fFindString = fFindString.toUpperCase();
    		if (fSearchScopeName.getSelection() && fFindString.startsWith(prependConfig)) {
    			fFindString = fFindString.substring(prependConfig.length());
    		}
    	}
        // Scope and show-all come straight from the widgets and fields. The sort uses Menu's
        // natural ordering, and the item count tells the virtual table how many rows to request.
        fFilteredOptionsList = driver.getMenuManager().getMatching(fFindString, showAllOptions, fSearchScopePrompt.getSelection(), true, fInvisibleSymbolExceptions);
        Collections.sort(fFilteredOptionsList);
        fSearchMatchingComponents.setItemCount(fFilteredOptionsList.size());
    }

    /**
     * After the rebuild, focus returns to the filter field with its text selected, so further
     * typing replaces it.
     */
    private void handleFilterSwitch() {
        updateTable();
        fFilterControl.setFocus();
        fFilterControl.selectAll();
    }
	
}
