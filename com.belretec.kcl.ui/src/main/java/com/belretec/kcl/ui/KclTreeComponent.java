package com.belretec.kcl.ui;

import com.belretec.kcl.core.ErrorHandler;
import com.belretec.kcl.core.Expression;
import com.belretec.kcl.core.IFileValidator;
import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.core.Property;
import com.belretec.kcl.core.Symbol;
import com.belretec.kcl.core.parser.ParseException;
import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;
import com.belretec.kcl.ui.nls.Messages;
import com.belretec.kcl.ui.widgets.CustomSashForm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * The Kconfig GUI component
 * This object can be used as part of a normal SWT window
 * or as part of an Eclipse editor view
 */

public class KclTreeComponent {
	
	/**
	 * The static atom to say whether or not we're showing a menu's choice items
	 */
	public static final boolean SHOW_CHOICE_ITEMS_DEFAULT = true;

	/**
	 * The Window Shell
	 */
	private Shell shell;

	/**
	 * The Display
	 */
	private Display display;

	/**
	 * The Kconfig Parser Objects
	 */
	private ParserDriver driver = null;

	/**
	 * The Kconfig Tree
	 */
	private TreeViewer treeViewer;

	/**
	 * The HTML/Text control for help rendering
	 */
	private Control helpControl;

	/**
	 * The SimpleText data text control
	 */
	private Text dataText;
	
	/**
	 * The Tristate Value combo cell editor 
	 */
	private WRComboBoxCellEditor fChoiceEditor;

	/**
	 * The entries for the choice editor if tristate
	 */
	private List<String> fTristateValues = new ArrayList<String>();

	/**
	 * A variable to state whether or not all the options are shown
	 */
	private boolean showAllOptions = true;

	/**
	 * The "Hide Unavailable" context menu item
	 */
	private MenuItem hideUnavailableContext;

	/**
	 * The depends on expression text widget for a menu
	 */
	private Text dependsOnExpression;

	/**
	 * The depends on expression for default values of a menu's symbol
	 */
	private Text defaultDependsOnExpression;

	/**
	 * The default expression list for a menu
	 */
	private Combo defaultExpression;

	/**
	 * The reverse depends on expression text widget for a menu
	 */
	private Text revDependsExpression;

	/**
	 * The dependencies for a menu
	 */
	private TableViewer fDependsOnList;

	/**
	 * The vector of dependency symbols
	 */
	private List<Symbol> fDependsOnSymbols;

	/**
	 * The reverse dependencies for a menu
	 */
	private TableViewer fRevDependsList;

	/**
	 * The vector of reverse dependency menus
	 */
	private List<Symbol> fRevDependsSymbols;

	/**
	 * The kconfig root directory
	 */
	private String fRootDir;

	/**
	 * The Kconfig file name
	 */
	private String fRootKConfigFile;

	/**
	 * The current config directory
	 */
	private String fConfigDir;

	/**
	 * The hook class to handle data from the tree
	 */
	private KclTreeHooks fHooks = null;

	/**
	 * The link for displaying the option's location - Kconfig file:line
	 */
	private Link fFileLink = null;

	/** 
	 * The "Revert" context menu item
	 */
	private MenuItem revertMenuContext;

	/**
	 * The sash for the component
	 */
	private SashForm splitter;

	/**
	 * The sash for the tab dependencies component
	 */
	private CustomSashForm depsSplitter;

	/**
	 * The last weights of the tab splitter
	 */
	private int[] splitterWeights;

	/**
	 * The last weights of the dep splitter
	 */
	private int[] depsSplitterWeights;

	/**
	 * The Option column
	 */
	private TreeViewerColumn treeOptionColumn;

	/**
	 * The Name column
	 */
	private TreeViewerColumn treeNameColumn;

	/**
	 * The Value column
	 */
	private TreeViewerColumn treeValueColumn;

	/**
	 * the columns widths
	 * used to restore the widths when the sash is adjusted
	 */
	private int[] columnWidth = new int[3];

	/**
	 * The default properties of the selected symbol,
	 * used in the combo box of the default values
	 */
	private Property[] fDefaultProps;

	/**
	 * The currently selected symbol
	 */
	private Symbol fSelectedSymbol;

	/**
	 * The currently selected menu
	 */
	private Menu fSelectedMenu;

	/**
	 * The atom for hiding not modified options
	 */
	private boolean fHideNotModified = false;

	/**
	 * The context menu item for hiding the not modified options
	 */
	private MenuItem fHideNotModifiedContext;

	/**
	 * The atom for showing only warned options
	 */
	private boolean fShowOnlyWarned = false;

	/**
	 * The context menu item for showing the warned only options
	 */
	private MenuItem fShowOnlyWarnedContext;

	/**
	 * The atom set when some filters are active
	 */
	private boolean fFiltered = false;

	/**
	 * The atom for displaying or not the choice radio buttons
	 */
	private boolean fShowChoiceItems = SHOW_CHOICE_ITEMS_DEFAULT;

	/**
	 * The context menu item for displaying or not the choice radio buttons
	 */
	private MenuItem fShowChoiceItemsContext;

	/**
	 * Whether the selection came from the history (just a choice) or from a user input
	 */
	private boolean fHistorySelection = false;

	/**
	 * The last handled tree selection
	 */
	private IStructuredSelection fOldSelection = null;

	/**
	 * The current help pop up control
	 */
	private HelpTooltip fHelpTooltip;

	/**
	 * The context menu "edit value"
	 */
	private MenuItem fEditValueMenu;

	/**
	 * The configuration type: .config or defaults
	 */
	private String fConfigType;

	/**
	 * The Session Properties to be used at kconi level
	 */
	private Map<String, String> fEnvMap;

	/**
	 * Atom to say whether a config file was loaded over an existing config or not
	 */
	private boolean fConfigLoaded;

	/**
	 * The validator to determine whether a file is part of the configuration or not
	 */
	private IFileValidator fFileValidator;

	/**
	 * The index of the option column
	 */
	private final static int OPTION_COLUMN_NR = 0;

	/**
	 * The index of the option name column
	 */
	private final static int NAME_COLUMN_NR = 1;

	/**
	 * The index of the option current value column
	 */
	private final static int VALUE_COLUMN_NR = 2;
	
	/**
	 * The name to call the option column
	 */
	private static final String OPTION_COLUMN_PROPERTY = "Option";

	/**
	 * The name to call the name column
	 */
	private static final String NAME_COLUMN_PROPERTY = "Name";

	/**
	 * The name to call the value column
	 */
	private static final String VALUE_COLUMN_PROPERTY = "Value";

	/**
	 * The label provider
	 */
	private MenuLabelProvider fLabelProvider;

	/**
	 * True if the dependencies have to be checked, otherwise false
	 */
	private boolean fCheckDeps = true;

	/**
	 * Whether to ignore parse errors: for configurations without properly constructed dependencies
	 */
	private boolean fIgnoreParseErrors = false;

	/**
	 * The parent composite of the tree viewer, the only one using a full TreeColumnLayout
	 */
	private Composite fTreeParent;

	/**
	 * The tree column layout to keep the columns in a good proportion between them
	 */
	private CustomTreeColumnLayout fTreeColumnLayout;

	/**
	 * The flag telling whether the columns should resize proportionally to the component containing
	 * the tree or they should be set manually
	 */
	private boolean fAutoResizeColumns;

	/**
	 * The column triggering the column header menu - only used with the "pack" feature
	 */
	protected TreeColumn fMenuTreeColumn;

	/**
	 * The "Pack columns" context menu item
	 */
	private MenuItem fColumnPackContext;

	/**
	 * The "Restore columns layout" context menu item
	 */
	private MenuItem fColumnLayoutContext;

	/**
	 * A text cell editor forwarding each edit to the viewer's cell modifier
	 */
	private static class TextCellEditor2 extends TextCellEditor {

		/**
		 * The viewer that this cell editor is working on
		 */
		private final TreeViewer fTreeViewer;
		
		/**
		 * The property name to be modified
		 */
		private final String fProperty;
		
		public TextCellEditor2(TreeViewer treeViewer, String property) {
			super(treeViewer.getTree());
			fTreeViewer = treeViewer;
			fProperty = property;
		}
		@Override
		protected void editOccured(ModifyEvent e) {
			super.editOccured(e);
			fireModifyEvent(text.getText());
		}
		
		private void fireModifyEvent(Object newValue) {
			// The target is the first selected element, because the tree is SWT.SINGLE. With
			// nothing selected the modifier receives null and, as shown here, ignores it.
			fTreeViewer.getCellModifier().modify(((IStructuredSelection)fTreeViewer.getSelection()).getFirstElement(),
								fProperty, newValue);
		}
	}
	
	/**
	 * The implementation of the tree column layout to maintain column proportions as resizing
	 * is done
	 */
	private class CustomTreeColumnLayout extends TreeColumnLayout {

		/**
		 * The width of the columns at the time the editor is opened
		 */
		private int[] fInitWidth;
		
		/**
		 * Set to true when the restore of initial widths was done,
		 * so as not to redo it after 
		 */
		private boolean fInitWidthDone;
		
		/**
		 * Set the column widths for the given tree part.
		 * 
		 * @param tree
		 *            the tree to set the column widths on
		 * @param widths
		 *            the absolute column widths
		 */
		@Override
		protected void setColumnWidths(Scrollable tree, int[] widths) {
			// The columns and the widths array are indexed alike. If widths is longer than the
			// tree's column list, the index lookup throws.
			TreeColumn[] columns = ((Tree)tree).getColumns();
			for (int i = 0; i < widths.length; i++) {
				// An index past the saved initial widths falls back to the computed width, whether
				// the check below catches it or the catch does.
				try {
					/**
					 * Check whether any or all of the columns have initial widths set and restore them
					 * as such as long as the column width is different
					 */
					if ((fInitWidth == null) || fInitWidthDone || (i >= fInitWidth.length) || (fInitWidth[i] == 0) || fInitWidth[i] == widths[i]) {
						columns[i].setWidth(widths[i]);
					} else {
						// The saved width is applied and stored as pixel layout data. This pass
						// keeps the restored width and skips the computed one.
						columns[i].setWidth(fInitWidth[i]);
						columns[i].setData(LAYOUT_DATA, new ColumnPixelData(fInitWidth[i]));
					}
				} catch (IndexOutOfBoundsException e) {
					columns[i].setWidth(widths[i]);
				}
			}
			// The saved widths are honoured for one layout pass only. After it every pass applies
			// the computed widths. For example, a saved {300,0,120} against a computed
			// {250,100,150} keeps 300 and 120 once and sets column 1 to 100.
			if (fInitWidth != null) {
				fInitWidthDone = true;	
			}
			
		}

		/**
		 * Copies the widths so that later changes by the caller cannot alter the widths to
		 * restore.
		 */
		public void initWidth(int[] widths) {
			fInitWidth = Arrays.copyOf(widths, widths.length);
		}
		
		/**
		 * Reset the column layout
		 */
		public void resetColumns() {
			// Weights of 50/20/30 with minimums of 250/100/150 pixels. On a 1000-pixel tree the
			// columns come out at about 500, 200 and 300.
			treeOptionColumn.getColumn().setData(LAYOUT_DATA, new ColumnWeightData(50, 250, true));
			treeNameColumn.getColumn().setData(LAYOUT_DATA, new ColumnWeightData(20, 100, true));
			treeValueColumn.getColumn().setData(LAYOUT_DATA, new ColumnWeightData(30, 150, true));					
		}
		
		@Override
		protected void updateColumnData(Widget column) {
			// In manual mode each change in column width is recorded into columnWidth, which
			// getColumnWidth returns. In auto mode it is left alone, so relayoutColumns can zero
			// it.
			super.updateColumnData(column);
			if (!fAutoResizeColumns) {
				TreeColumn tColumn = (TreeColumn)column;
				if (tColumn == treeOptionColumn.getColumn()) {
					columnWidth[OPTION_COLUMN_NR] = tColumn.getWidth();
				} else if (tColumn == treeNameColumn.getColumn()) {
					columnWidth[NAME_COLUMN_NR] = tColumn.getWidth();
				} else if (tColumn == treeValueColumn.getColumn()) {
					columnWidth[VALUE_COLUMN_NR] = tColumn.getWidth();
				}
			}
		}
		
	}
		
	/**
	 * The constructor
	 *
	 * @param display the display
	 * @param parent the window shell for the tree
	 * @param hooks the class to handle data from the tree to the environment
	 * @param fileValidator the validator to determine whether a file is used in the configuration
	 * in the context of the configuration directory fConfigDir
	 */
	public KclTreeComponent( Display display, Shell parent, KclTreeHooks hooks, IFileValidator fileValidator )
	{
		fFileValidator = fileValidator;
		setShell( parent );
		setDisplay( display );
		// With no hooks the component cannot parse or build its UI, because getHooks is used
		// unconditionally there. The hooks must be set before init or loadKConfig.
		if ( hooks != null )
		{
			setHooks( hooks );	
			// setHooks already registers this component, so this second call repeats the
			// registration.
			getHooks().setKclTreeComponent(this);
		}
		fHelpTooltip = new HelpTooltip();
	}

	/**
	 * Set the display for this component
	 *
	 * @param display the Display
	 */
	private void setDisplay( Display display )
	{
		this.display = display;
	}

	/**
	 * Get the display
	 *
	 * @return the Display
	 */
	private Display getDisplay()
	{
		return this.display;
	}

	/**
	 * Set the shell for this component
	 *
	 * @param shell the Shell
	 */
	public void setShell( Shell shell )
	{
		this.shell = shell;
	}

	/**
	 * Get the shell
	 *
	 * @return the Shell
	 */
	protected Shell getShell()
	{
		return this.shell;
	}

	/**
	 * Parse the Kconfig tree
	 *
	 * @param rootDir the Kconfig root directory
	 * @param rootKConfigFile the Kconfig file
	 * @param configType the configuration type (.config or defaults)
	 * @param monitor the progress monitor, may be null
	 * @param configDir the configuration directory for this session
	 * @param envMap The Session Properties to be used at kconi level
	 * @param checkDeps the flag to check for dependencies or not
	 * @exception ParseException if the Kconfig files cannot be parsed
	 * @exception IOException if there was an error accessing the Kconfig or configuration files
	 */
	private void parse( String rootDir, String rootKConfigFile, String configType,
			IProgressMonitor monitor, String configDir, Map<String, String> envMap, boolean checkDeps ) throws ParseException, IOException
	{
		fRootDir = rootDir;
		fRootKConfigFile = rootKConfigFile;
		fConfigDir = configDir;
		fConfigType = configType;
		fEnvMap = envMap;
		// Every parse creates a fresh driver, so menus from an earlier parse belong to the old
		// driver and must not be mixed with the new tree.
		driver = new ParserDriver( fRootDir, fRootKConfigFile, fConfigType, fFileValidator, fConfigDir, fEnvMap );

		// Markers are cleared before parsing so that only the messages from this run are reported
		// afterwards.
		getHooks().clearErrorMarkers();
		
		getDriver().parse (monitor, checkDeps);
		
		if( monitor != null )
		{						
			// Cancellation is checked only after the whole parse. The parse itself receives the
			// monitor and may stop earlier.
			if( monitor.isCanceled() )
			{
				throw new OperationCanceledException();
			}
			
			monitor.worked( 1 );
		}

		// Config errors are reset before the .config load so that only errors from this load
		// remain.
		ErrorHandler.clearConfigErrors();
		// Always load the .config, even for defaults
		getDriver().getConfigManager().loadConfig();
		// A fresh parse starts unmodified. The modified state then comes only from changes to
		// symbol values.
		fConfigLoaded = false;
		getHooks().setModified( isModified() );			
	}

	/**
	 * Create the tree view
	 */
	private void createTreeViewer()
	{
		fTreeParent = new Composite( splitter, SWT.NONE );
		GridData data = new GridData( GridData.FILL_BOTH );
		data.heightHint = 200;
		data.widthHint = 400;
		fTreeParent.setLayoutData( data );
		fTreeParent.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
				// Nothing
			}

			// In auto mode a resize resets the column weights. In manual mode it lays out again,
			// and the custom layout keeps the user's widths.
			public void controlResized(ControlEvent e) {
				if (fAutoResizeColumns) {
					relayoutColumns();
				} else {
					fTreeParent.layout();
				}
			}
		});

		Tree tree = new Tree( fTreeParent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
		treeViewer = new TreeViewer(tree);
		// Hash lookup requires Menu to have stable equals and hashCode while it is shown in the
		// tree.
		treeViewer.setUseHashlookup( true );

		// Content Provider for Tree
		treeViewer.setContentProvider( new ITreeContentProvider()
		{
			public Object[] getChildren( Object parentElement )
			{
				if( parentElement instanceof Menu )
				{
					Menu currentMenu = (Menu) parentElement;
					Symbol currentSymbol = currentMenu.getSymbol();
					
					// A collapsed choice hides its values as children. They are edited through the
					// combo in the value column instead.
					if( currentSymbol != null && currentSymbol.symIsChoice() && !fShowChoiceItems)
					{
						return new Object[0];
					}
					
					// Exceptions to hiding apply only while unavailable options are hidden. When
					// all options are shown, null is passed.
					List<Menu> childs = getDriver().getMenuManager().getVisibleMenuList( currentMenu, showAllOptions, !showAllOptions ? fHooks.getInvisibleSymbolExceptions() : null );

					// The "changed only" filter takes precedence over "warnings only". The menu
					// actions keep the two mutually exclusive.
					if (fFiltered) {
						// use filters only for the resulted list....
						if( fHideNotModified )
						{
							List<Menu> showList = new ArrayList<Menu>();
							Iterator<Menu> nextMenu = childs.iterator();
							while (nextMenu.hasNext()) {
								Menu menu = nextMenu.next();
								Symbol s = menu.getSymbol();
								if (s != null) {
									// A menu is kept if its own symbol changed, or if the menu
									// manager reports a change for the menu, which is the only
									// test used for menus without a symbol.
									if ( s.symIsChanged() )
									{
										showList.add(menu);
									} else {
										if (getDriver().getMenuManager().symIsChanged( menu )) {
											showList.add(menu);
										}
									}
								} else {
									if (getDriver().getMenuManager().symIsChanged( menu )) {
										showList.add(menu);
									}
								}
							}
							return showList.toArray(new Menu[showList.size()]);
						} else if( fShowOnlyWarned )	{
							List<Menu> showList = new ArrayList<Menu>();
							Iterator<Menu> nextMenu = childs.iterator();
							while (nextMenu.hasNext()) {
								Menu menu = nextMenu.next();
								Symbol s = menu.getSymbol();
								if (s != null) {
									if ( s.symIsWarned() )
									{
										showList.add(menu);
									} else {
										if (getDriver().getMenuManager().symIsWarned( menu )) {
											showList.add(menu);
										}
									}
								} else {
									if (getDriver().getMenuManager().symIsWarned( menu )) {
										showList.add(menu);
									}
								}
							}
							return showList.toArray(new Menu[showList.size()]);
						}
					}
					return childs.toArray(new Menu[childs.size()]);
				}
				// Non-Menu elements have no children. hasChildren would throw on them, because it
				// dereferences this null.
				return null;
			}
			public Object getParent( Object element )
			{
				if( element instanceof Menu)
				{
					Menu m = (Menu) element;
					return m.getParent();
				}
				return null;
			}
			public boolean hasChildren( Object element )
			{
				// Computes the full filtered children list. This keeps the expand arrow consistent
				// with the active filters, at the cost of filtering once per element shown.
				if (getChildren( element ).length == 0){
					return false;
				} else {
					return true;
				}
			}
			public Object[] getElements( Object inputElement )
			{
				// The input is the root menu, so the top-level rows are its visible children.
				return getChildren( inputElement );
			}
			public void dispose()
			{}
			public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
			{}
		} );

		Map<String, String> headerNames = fHooks.getColumnHeaders();

		// Instantiate the label provider object
		fLabelProvider = fHooks.getTreeLabelProvider( getDisplay(), getDriver(), treeViewer );
		
		treeViewer.getTree().setHeaderVisible( true );
		treeOptionColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		// The header texts come from the hooks under the keys "col0", "col1" and "col2". A missing
		// key leaves the header as null.
		treeOptionColumn.getColumn().setText(headerNames.get("col0"));
		class KCLTreeColumnLabelProvider extends ColumnLabelProvider {
			private int fColumn;

			KCLTreeColumnLabelProvider(int column) {
				fColumn = column;
			}

			@Override
			public String getText(Object element) {
				return fLabelProvider.getColumnText(element, fColumn);
			}

			@Override
			public Image getImage(Object element) {
				return fLabelProvider.getColumnImage(element, fColumn);
			}

			@Override
			public Font getFont(Object element) {
				return fLabelProvider.getFont(element);
			}

			@Override
			public Color getForeground(Object element) {
				return fLabelProvider.getForeground(element);
			}
		};

		treeOptionColumn.setLabelProvider(new KCLTreeColumnLabelProvider(OPTION_COLUMN_NR));
		
		treeNameColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		treeNameColumn.getColumn().setText(headerNames.get("col1"));

		final class NameLabelProvider extends KCLTreeColumnLabelProvider {
			NameLabelProvider(int column) {
				super(column);
			}

			@Override
			public String getToolTipText(Object element) {
				// The name column never shows a tooltip.
				return null;
			}
		}
		treeNameColumn.setLabelProvider(new NameLabelProvider(NAME_COLUMN_NR));

		treeValueColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		treeValueColumn.getColumn().setText(headerNames.get("col2"));

		final class ValueLabelProvider extends KCLTreeColumnLabelProvider {
			ValueLabelProvider(int column) {
				super(column);
			}

			@Override
			public String getToolTipText(Object element) {
				if( element instanceof Menu ) {
					Menu m = (Menu)element;
					Symbol s = m.getSymbol();
					if (s != null) {
						// Boolean and tristate are edited from a list. Int, hex and string are edited as
						// free text. The same split is used in canModify, getValue, modify and the
						// key handlers.
						if( ( s.getType() == Symbol.S_BOOLEAN ) || ( s.getType() == Symbol.S_TRISTATE ) ) {
							return "To change the option value,\nselect the value to choose from a list or double-click.";
						} else if ( ( s.getType() == Symbol.S_HEX ) || 
								( s.getType() == Symbol.S_INT ) || 
								( s.getType() == Symbol.S_STRING ) ) {
							return "To change the option value,\nselect the value and start typing.";
						}
					}
				}
				return null;
			}
		}
		treeValueColumn.setLabelProvider(new ValueLabelProvider(VALUE_COLUMN_NR));

		// The initial weights must match resetColumns, so that "restore layout" returns to the
		// same proportions.
		fTreeColumnLayout = new CustomTreeColumnLayout();
		fTreeColumnLayout.setColumnData(treeOptionColumn.getColumn(), new ColumnWeightData(50,250, true));
		fTreeColumnLayout.setColumnData(treeNameColumn.getColumn(), new ColumnWeightData(20,100, true));
		fTreeColumnLayout.setColumnData(treeValueColumn.getColumn(), new ColumnWeightData(30,150, true));
		fTreeParent.setLayout(fTreeColumnLayout);

		// Listener for the tree column header menu
		treeViewer.getTree().addMenuDetectListener(new TreeColumnHeaderMenuDetectListener());			

		ColumnViewerToolTipSupport.enableFor(treeViewer);

		// The input is set only after the content provider exists, so getDriver must already hold
		// a parsed driver when the tree is built.
		treeViewer.setInput( getDriver().getMenuManager().getRootMenu() );

		treeViewer.addDoubleClickListener(
				new IDoubleClickListener()
				{
					public void doubleClick( DoubleClickEvent event )
					{
						IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
						if( sel.size() == 1 )
						{
							if( sel.getFirstElement() instanceof Menu )
							{
								Menu m = (Menu) sel.getFirstElement();
								Symbol s = m.getSymbol();
								if (s != null) {
									// A double click does nothing on a symbol that cannot be
									// changed. Only boolean and tristate symbols are toggled.
									if( !s.symIsChangable() )
										return;
									// tristate or boolean
									if( ( s.getType() == Symbol.S_BOOLEAN ) || 
											( s.getType() == Symbol.S_TRISTATE ) ) {
										getDriver().getSymManager().symToggleTristateValue( s );
										getHooks().setModified( isModified() );
										updateView();
									}
								}
							}
						}
					}
				}
		);

		// Update the details tabs on selection change
		treeViewer.addSelectionChangedListener(
				new ISelectionChangedListener()
				{
					public void selectionChanged( SelectionChangedEvent event )
					{
						// The selection fields are cleared first, so any path that returns leaves
						// no stale symbol behind.
						fSelectedSymbol = null;
						fSelectedMenu = null;
						
						IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();

						if( sel.size() == 1 )
						{
							if( sel.getFirstElement() instanceof Menu )
							{
								// Reselecting the same menu returns early, which skips adding it
								// to the history and refreshing the tabs; the fields cleared above
								// are set again.
								if (sel.equals(fOldSelection)) {
									fSelectedMenu = (Menu) sel.getFirstElement();
									fSelectedSymbol = fSelectedMenu.getSymbol();
									return;
								}
								Menu m = (Menu) sel.getFirstElement();
								fSelectedMenu = m;
								Symbol s = m.getSymbol();
								fSelectedSymbol = s;

								// inform the hosting environment about the last active option
								// give it to the environment only if it's an user selection and not
								// one deriving from the previous/next one
								if (!fHistorySelection) {
									getHooks().addToHistory(m);
								}
								fHistorySelection = false;

								// Start dealing with the dependencies
								fDependsOnSymbols = new ArrayList<Symbol>();
								fRevDependsSymbols = new ArrayList<Symbol>();
								dependsOnExpression.setText( "" );
								revDependsExpression.setText( "" );
								defaultDependsOnExpression.setText( "" );
								defaultExpression.setText( "" );
								// The combo items are cleared here because showDependsOn fills
								// them again only when the symbol has default properties.
								defaultExpression.removeAll();

								calcDependencies(m);
								showDependsOn( m );							
								fDependsOnList.refresh();
								fRevDependsList.refresh();							

								setHelpText( m );
								setDataText( m );
								
								getHooks().trace(m.toString());
								
								// This is stored only after all the tabs have been updated, so an
								// exception above leaves the next selection of the same menu still
								// handled.
								fOldSelection = sel;
							}
						}
						else
						{
							// Free current selection
							fDependsOnSymbols = new ArrayList<Symbol>();
							fRevDependsSymbols = new ArrayList<Symbol>();
							dependsOnExpression.setText( "" );
							revDependsExpression.setText( "" );
							defaultDependsOnExpression.setText( "" );
							defaultExpression.setText( "" );
							defaultExpression.removeAll();
							fDependsOnList.refresh();
							fRevDependsList.refresh();							
							setHelpText( null );
							setDataText( null );
							fOldSelection = null;
						}
						getHooks().fireMenuUpdate();
						updateStatusLine();
					}
				});

		treeViewer.setCellModifier( new ICellModifier()
		{
			public boolean canModify( Object element, String property )
			{
				if( property.equals( VALUE_COLUMN_PROPERTY ) ) {
					if( element instanceof Menu ) {
						Menu m = (Menu) element;
						Symbol s = m.getSymbol();
						if (s != null) {
							// A choice stays editable even when it cannot be changed, as long as
							// it offers at least one value.
							if ( (!s.symIsChoice()) && (!s.symIsChangable()) ) {
								return false;
							}

							if ( s.symIsChoice() )
							{
								// if the list has at least one element, modify it!
								String listValues[] = getValidChoiceValues(m);
								if ( listValues.length >= 1 )
								{
									return true;
								}
							} else {
								if ( ( s.getType() == Symbol.S_BOOLEAN ) || 
										( s.getType() == Symbol.S_TRISTATE ) ) {
									// if the list has at least one element, modify it!
									String listValues[] = getValidTristateValues(s);
									if ( listValues.length >= 1 )
									{
										return true;
									}
								} else if ( ( s.getType() == Symbol.S_HEX ) || 
										( s.getType() == Symbol.S_INT ) || 
										( s.getType() == Symbol.S_STRING ) ) {
									return true;
								}
							}
						}
					}
				}
				return false;
			}

			public Object getValue( Object element, String property )
			{
				if( element instanceof Menu ) {
					Menu m = (Menu) element;
					Symbol s = m.getSymbol();
					if( property.equals( OPTION_COLUMN_PROPERTY ) ) {
						if( m.getPrompt() == null) {
							assert( false );
							return null;
						}
						return m.getPrompt().getText();
					}else if( property.equals( NAME_COLUMN_PROPERTY ) ) {
						if ( s != null) {
							return s.getName();
						}
					} else if( property.equals( VALUE_COLUMN_PROPERTY ) ) {
						if (s != null) {
							// getValue also refills the shared combo editor for this row. It must
							// run after canModify, because canModify may rebuild fTristateValues
							// for the same menu.
							if ( s.symIsChoice() ) {
								fChoiceEditor.setEditable( false );
								fChoiceEditor.dontDrop( false );
								fChoiceEditor.setItems( getValidChoiceValues( m ) );
								String value = s.symGetDisplayValue();
								// The index is taken from fTristateValues, which the getValid...
								// call just rebuilt. A display value not in the list gives -1,
								// which modify ignores.
								return fTristateValues.indexOf( value );
							} else {
								if ( ( s.getType() == Symbol.S_BOOLEAN ) || 
										( s.getType() == Symbol.S_TRISTATE ) ) {
									fChoiceEditor.setEditable( false );
									fChoiceEditor.dontDrop( false );
									fChoiceEditor.setItems( getValidTristateValues( s ) );
									String value = s.symGetDisplayValue();
									return fTristateValues.indexOf( value );
								} else if ( ( s.getType() == Symbol.S_HEX ) || 
										( s.getType() == Symbol.S_INT ) || 
										( s.getType() == Symbol.S_STRING ) ) {
									fChoiceEditor.setEditable( true );
									fChoiceEditor.dontDrop( true );
									// Free-text types show the current value as the combo's only
									// item, at index 0, and the user edits the text directly.
									String singleValue[] = { s.symGetDisplayValue() };
									fChoiceEditor.setItems( singleValue );
									return 0;
								}
							}
						}
					}
				}
				// Unknown properties and non-Menu elements give an empty string, not an index.
				return "";
			}

			public void modify( Object element, String property, Object value )
			{
				// JFace passes the tree item, not the element. TextCellEditor2 passes the element
				// itself. Both are handled.
				if( element instanceof Item ) {
					element = ( (Item) element).getData();
				}
				if( element instanceof Menu ) {
					Menu m = (Menu) element;
					Symbol s = m.getSymbol();
					if( property.equals( VALUE_COLUMN_PROPERTY ) ) {
						if (s != null) {
							if ( s.symIsChoice() ) {
								// The index refers to the list built by the most recent
								// getValid...Values call, which getValue made for this same
								// element.
								int i = ( (Integer) value ).intValue();
								if ( i == -1 )
									return;
								setChoiceValue( m, i );
								updateView();
							}
							else if ( ( s.getType() == Symbol.S_BOOLEAN ) || 
									( s.getType() == Symbol.S_TRISTATE ) ) {
								int i = ( (Integer) value ).intValue();
								if ( i == -1 )
									return;
								setTristateValue( s, i );
								updateView();
							} else if ( ( s.getType() == Symbol.S_HEX ) || 
									( s.getType() == Symbol.S_INT ) || 
									( s.getType() == Symbol.S_STRING ) ) {
								// The text is read from the combo and not from value, the combo's
								// index; the warning shows the rejected text.
								String strValue = fChoiceEditor.getText();
								if (getDriver().getSymManager().symSetStringValue( s, strValue )) {
									getHooks().setModified( isModified() );
									updateView();
								} else {
									MessageDialog.openWarning(
											getShell(),
											"Invalid Value",
											"Value \"" + strValue + "\" is not valid for this option!");
								}
							}
						}
					}
				}
			}

		} );

		treeViewer.getControl().addKeyListener( new KeyListener() {
			public void keyPressed(KeyEvent event) {
				// Ctrl+F is handled on release; its press must not start the tree's own search.
				if( ( event.keyCode == 'f' ) && ( ( event.stateMask & SWT.CTRL ) != 0 ) )
					event.doit = false;
				IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
				if( !sel.isEmpty() && (sel.size() == 1) ) {
					// The cast assumes every tree element is a Menu, which the content provider
					// guarantees.
					Menu m = (Menu) sel.getFirstElement();
					Symbol s = m.getSymbol();
					if (s != null) {
						// refresh the allowed values used by setTristateValue
						getValidTristateValues(s);
						// Only unmodified keys are taken over. event.doit = false stops the key
						// from also triggering the tree's type-ahead search.
						if( ( event.keyCode == 'm' ) && ( event.stateMask == 0 ) ) {
							setTristateValue( s, "m" );
							updateView();
							event.doit = false;
						} else if( ( event.keyCode == 'n' ) && ( event.stateMask == 0 ) ) {
							setTristateValue( s, "n" );
							updateView();
							event.doit = false;
						} else if( ( event.keyCode == 'y' ) && ( event.stateMask == 0 ) ) {
							setTristateValue( s, "y" );
							updateView();
							event.doit = false;
						}
					}
				}
			}

			public void keyReleased(KeyEvent event) {
				// Escape clears the selection, which resets the detail tabs.
				if( ( event.character == SWT.ESC ) && ( event.stateMask == 0 ) ) {
					treeViewer.setSelection(StructuredSelection.EMPTY);	
					event.doit = false;
				} else if( ( event.keyCode == SWT.F5 ) && ( event.stateMask == 0 ) ) {
					updateView();
					event.doit = false;
				} else if( ( event.keyCode == SWT.F2 ) && ( event.stateMask == 0 ) ) {
					IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
					if( !sel.isEmpty() && (sel.size() == 1) ) {
						Object o = sel.getFirstElement();
						if( o instanceof Menu ) {
							Menu m = (Menu) o;
							// The tooltip is anchored at the top-left of the selected row in
							// display coordinates. The tree is single-select, so index 0 is the
							// selected item.
							TreeItem selectedItem = treeViewer.getTree().getSelection()[0];
							Point location = new Point(selectedItem.getBounds().x, selectedItem.getBounds().y);
							location = treeViewer.getTree().toDisplay(location);
							fHelpTooltip.showToolTip(getShell(), m, location);
						}
					}
					event.doit = false;
				} else if( ( event.keyCode == 'f' ) && ( ( event.stateMask & SWT.CTRL ) != 0 ) ) {
					findOption();							
					event.doit = false;
				}
			}
		});			

		// The initial n/m/y list only seeds the combo's items. It is rebuilt for each symbol
		// before every edit.
		fTristateValues.add( "n" );
		fTristateValues.add( "m" );
		fTristateValues.add( "y" );
		treeViewer.setColumnProperties( new String[] { OPTION_COLUMN_PROPERTY, NAME_COLUMN_PROPERTY, VALUE_COLUMN_PROPERTY } );
		fChoiceEditor = new WRComboBoxCellEditor( treeViewer.getTree(), fTristateValues.toArray( new String[fTristateValues.size()] ) );
		// The cell editors follow the order of the column properties: only the value column, index
		// 2, is editable. The fourth editor has no matching column.
		treeViewer.setCellEditors( new CellEditor[] { null, null, fChoiceEditor, new TextCellEditor( treeViewer.getTree() ) } );
		
	}

	/**
	 * Create the tabs at the bottom of the component
	 */
	private void createTabs()
	{
		Composite infoComponent = new Composite( splitter, SWT.NONE );
		infoComponent.addControlListener(
				new ControlListener()
				{
					public void controlMoved( ControlEvent e )
					{
						// Nothing
					}
					public void controlResized( ControlEvent e )
					{
						// The weights are recorded on every resize of the lower panel, so
						// getSplitterWeights reports the sash position the user dragged.
						splitterWeights = splitter.getWeights();
					}
				});

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;

		GridData data = new GridData( GridData.FILL_BOTH );
		infoComponent.setLayout( layout );
		infoComponent.setLayoutData( data );

		TabFolder tabFolder = new TabFolder( infoComponent, SWT.NONE );
		data = new GridData( GridData.FILL_BOTH );
		tabFolder.setLayoutData( data );

		/* Help component */
		infoComponent = new Composite( tabFolder, SWT.NONE );
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		data = new GridData( GridData.FILL_BOTH );
		infoComponent.setLayout( layout );
		infoComponent.setLayoutData( data );
		TabItem item = new TabItem( tabFolder, SWT.NONE );
		item.setText( "Help" );
		item.setControl( infoComponent );
		helpControl = createHelpControl( infoComponent );

		/* Option Dependencies and Reverse Dependencies*/
		infoComponent = new Composite( tabFolder, SWT.NONE );
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		data = new GridData( GridData.FILL_BOTH );
		infoComponent.setLayout( layout );
		infoComponent.setLayoutData( data );
		item = new TabItem( tabFolder, SWT.NONE );
		item.setText( "Dependencies" );
		item.setControl( infoComponent );

		depsSplitter = new CustomSashForm( infoComponent, SWT.HORIZONTAL );
		data = new GridData( GridData.FILL_BOTH );
		depsSplitter.setLayoutData( data );
		
		Composite depsComponent = new Composite( depsSplitter, SWT.NONE );
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		data = new GridData( GridData.FILL_BOTH );
		depsComponent.setLayout( layout );
		depsComponent.setLayoutData( data );
		
		depsComponent.addControlListener(
				new ControlListener()
				{
					public void controlMoved( ControlEvent e )
					{
						// Nothing
					}
					public void controlResized( ControlEvent e )
					{
						depsSplitterWeights = depsSplitter.getWeights();
					}
				});

		Label l = new Label( depsComponent, SWT.NONE );
		l.setText( "Depends on:" );
		dependsOnExpression = new Text( depsComponent, SWT.BORDER | SWT.READ_ONLY );
		data = new GridData( GridData.FILL_HORIZONTAL );
		dependsOnExpression.setLayoutData( data );
		dependsOnExpression.setBackground( display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );

		l = new Label( depsComponent, SWT.NONE );
		l.setText( "Default values:" );
		defaultExpression = new Combo( depsComponent, SWT.BORDER | SWT.READ_ONLY );
		data = new GridData( GridData.FILL_HORIZONTAL );
		defaultExpression.setLayoutData( data );
		defaultExpression.setBackground( display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );
		defaultExpression.addSelectionListener(
				new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						int selIdx = defaultExpression.getSelectionIndex();
						if (selIdx != -1) {
							// An index equal to fDefaultProps.length is the "(No active default)"
							// entry, which clears the dependency text.
							if ((selIdx >= 0) && (selIdx < fDefaultProps.length)) {
								Property p = fDefaultProps[selIdx];
								setDependsForProperty(fSelectedSymbol, p);
							} else {
								defaultDependsOnExpression.setText("");								
							}
						}
					}
					public void widgetDefaultSelected(SelectionEvent e) {
						// Do nothing
					}
				});

		l = new Label( depsComponent, SWT.NONE );
		l.setText( "Default depends on:" );
		defaultDependsOnExpression = new Text( depsComponent, SWT.BORDER | SWT.READ_ONLY );
		data = new GridData( GridData.FILL_HORIZONTAL );
		defaultDependsOnExpression.setLayoutData( data );
		defaultDependsOnExpression.setBackground( display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );

		Composite tableParent = new Composite( depsComponent, SWT.NONE );
		data = new GridData( GridData.FILL_BOTH );
		data.horizontalSpan = 2;
		tableParent.setLayoutData(data);
		Table objectTable = new Table(tableParent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		objectTable.setEnabled(true);
		fDependsOnList = new TableViewer(objectTable);
		fDependsOnList.setContentProvider(new IStructuredContentProvider() {
			public void dispose() {
				// Nothing
			}
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				// Nothing
			}
			public Object[] getElements(Object inputElement) {
				// The table's input is a dummy object. The rows always come from
				// fDependsOnSymbols, so refresh() is enough after that list is replaced.
				if ( (fDependsOnSymbols == null) || (fDependsOnSymbols.size() == 0) ) {
					return new Object[0];
				}
				List<Menu> filteredSyms = new ArrayList<Menu>();
				Collection<String> notHidden = fHooks.getInvisibleSymbolExceptions();
				Iterator<Symbol> nextSym = fDependsOnSymbols.iterator();
				while (nextSym.hasNext()) {
					Symbol s = nextSym.next();
					Menu m = getDriver().getMenuManager().getMenuOfSymbol(s);
					if (m != null) {
						// This mirrors the tree's filter: when unavailable options are hidden,
						// only visible menus are listed, plus the names the hooks exempt from
						// hiding.
						if (!showAllOptions) {
							if (getDriver().getMenuManager().menuIsVisible(m)) {
								filteredSyms.add(m);
							} else {
								// Not visible, but must be shown
								if (notHidden != null) {
									s = m.getSymbol();
									if ( (s != null) && (s.getName() != null) ) {
										if (notHidden.contains(s.getName())) {
											// Show it in the dependencies list
											filteredSyms.add(m);
										}
									}
								}
							}
						} else {
							// Show all options
							filteredSyms.add(m);
						}
					}
				}
				// Sorting relies on Menu being Comparable, so the order does not depend on the
				// order of the expressions.
				Collections.sort(filteredSyms);
				return filteredSyms.toArray(new Menu[filteredSyms.size()]);
			}
		});

		// Set the label provider
		fDependsOnList.setLabelProvider( fHooks.getTableLabelProvider( getDisplay(), getDriver(), fDependsOnList ) );

		fDependsOnList.addDoubleClickListener(
				new IDoubleClickListener()
				{
					public void doubleClick( DoubleClickEvent event )
					{
						IStructuredSelection selection = (IStructuredSelection) fDependsOnList.getSelection();
						if ( ( selection != null ) && !selection.isEmpty() ) {
							if( selection.size() == 1 ) {
								Menu m = (Menu)selection.getFirstElement();
								if (m != null) {
									treeViewer.setSelection(new StructuredSelection(m), true);
									treeViewer.getTree().setFocus();
								}
							}
						}
					}
				}
		);
		
		fDependsOnList.getControl().addKeyListener(
				new KeyListener() {
					public void keyPressed(KeyEvent event) {
						// Nothing
					}

					public void keyReleased(KeyEvent event) {
						if( ( event.character == SWT.ESC ) && ( event.stateMask == 0 ) ) {
							fDependsOnList.setSelection(StructuredSelection.EMPTY);	
							event.doit = false;
						} else if( ( event.keyCode == SWT.F2 ) && ( event.stateMask == 0 ) ) {
							IStructuredSelection sel = (IStructuredSelection) fDependsOnList.getSelection();
							if( !sel.isEmpty() && (sel.size() == 1) ) {
								Object o = sel.getFirstElement();
								if( o instanceof Menu ) {
									Menu m = (Menu) o;
									int idx = fDependsOnList.getTable().getSelectionIndex();
									if (idx != -1) {
										TableItem selectedItem = fDependsOnList.getTable().getItem(idx);
										Point location = new Point(selectedItem.getBounds(0).x, selectedItem.getBounds(0).y);
										location = fDependsOnList.getTable().toDisplay(location);
										fHelpTooltip.showToolTip(getShell(), m, location);
									}
								}
							}
							event.doit = false;
						}								
					}					
				});

		fDependsOnList.getTable().setToolTipText("Press F2 for help on the selected option.");
		TableColumn optionColumn = new TableColumn(objectTable, SWT.NONE);
		optionColumn.setText("Option");
		TableColumn nameColumn = new TableColumn(objectTable, SWT.NONE);
		nameColumn.setText("Name");
		
		TableColumnLayout tlayout = new TableColumnLayout();
		tlayout.setColumnData(optionColumn, new ColumnWeightData(60,200,true));
		tlayout.setColumnData(nameColumn, new ColumnWeightData(40,200,true));
		tableParent.setLayout(tlayout);
		objectTable.setHeaderVisible(true);
		
		// Any non-null input lets the content provider run. Its value is never read.
		fDependsOnList.setInput( new Object() );


		Composite revDepsComponent = new Composite( depsSplitter, SWT.NONE );
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		data = new GridData( GridData.FILL_BOTH );
		revDepsComponent.setLayout( layout );
		revDepsComponent.setLayoutData( data );

		l = new Label( revDepsComponent, SWT.NONE );
		l.setText( "Reverse dependencies:" );
		revDependsExpression = new Text( revDepsComponent, SWT.BORDER | SWT.READ_ONLY );
		data = new GridData( GridData.FILL_HORIZONTAL );
		revDependsExpression.setLayoutData( data );
		revDependsExpression.setBackground( display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );
		
		tableParent = new Composite( revDepsComponent, SWT.NONE );
		data = new GridData( GridData.FILL_BOTH );
		data.horizontalSpan = 2;
		tableParent.setLayoutData(data);
		objectTable = new Table(tableParent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		objectTable.setEnabled(true);
		fRevDependsList = new TableViewer(objectTable);
		// This provider does the same as the depends-on provider, over fRevDependsSymbols.
		fRevDependsList.setContentProvider(new IStructuredContentProvider() {
			public void dispose() {
				// Nothing
			}
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				// Nothing
			}
			public Object[] getElements(Object inputElement) {
				if ( (fRevDependsSymbols == null) || (fRevDependsSymbols.size() == 0) ) {
					return new Object[0];
				}
				List<Menu> filteredSyms = new ArrayList<Menu>();
				Collection<String> notHidden = fHooks.getInvisibleSymbolExceptions();
				Iterator<Symbol> nextSym = fRevDependsSymbols.iterator();
				while (nextSym.hasNext()) {
					Symbol s = nextSym.next();
					Menu m = getDriver().getMenuManager().getMenuOfSymbol(s);
					if (m != null) {
						if (!showAllOptions) {
							if (getDriver().getMenuManager().menuIsVisible(m)) {
								filteredSyms.add(m);
							} else {
								// Not visible, but must be shown
								if (notHidden != null) {
									s = m.getSymbol();
									if ( (s != null) && (s.getName() != null) ) {
										if (notHidden.contains(s.getName())) {
											// Show it in the dependencies list
											filteredSyms.add(m);
										}
									}
								}
							}
						} else {
							// Show all options
							filteredSyms.add(m);
						}
					}
				}
				Collections.sort(filteredSyms);
				return filteredSyms.toArray(new Menu[filteredSyms.size()]);
			}
		});

		// Set the label provider
		fRevDependsList.setLabelProvider( fHooks.getTableLabelProvider( getDisplay(), getDriver(), fRevDependsList ) );

		fRevDependsList.addDoubleClickListener(
				new IDoubleClickListener()
				{
					public void doubleClick( DoubleClickEvent event )
					{
						IStructuredSelection selection = (IStructuredSelection) fRevDependsList.getSelection();
						if ( ( selection != null ) && !selection.isEmpty() ) {
							if( selection.size() == 1 ) {
								Menu m = (Menu)selection.getFirstElement();
								if (m != null) {
									treeViewer.setSelection(new StructuredSelection(m), true);
									treeViewer.getTree().setFocus();
								}
							}
						}
					}
				}
		);
		
		fRevDependsList.getControl().addKeyListener(
				new KeyListener() {
					public void keyPressed(KeyEvent event) {
						// Nothing
					}

					public void keyReleased(KeyEvent event) {
						if( ( event.character == SWT.ESC ) && ( event.stateMask == 0 ) ) {
							fRevDependsList.setSelection(StructuredSelection.EMPTY);	
							event.doit = false;
						} else if( ( event.keyCode == SWT.F2 ) && ( event.stateMask == 0 ) ) {
							IStructuredSelection sel = (IStructuredSelection) fRevDependsList.getSelection();
							if( !sel.isEmpty() && (sel.size() == 1) ) {
								Object o = sel.getFirstElement();
								if( o instanceof Menu ) {
									Menu m = (Menu) o;
									int idx = fRevDependsList.getTable().getSelectionIndex();
									if (idx != -1) {
										TableItem selectedItem = fRevDependsList.getTable().getItem(idx);
										Point location = new Point(selectedItem.getBounds(0).x, selectedItem.getBounds(0).y);
										location = fRevDependsList.getTable().toDisplay(location);
										fHelpTooltip.showToolTip(getShell(), m, location);
									}
								}
							}
							event.doit = false;
						}								
					}					
				});

		fRevDependsList.getTable().setToolTipText("Press F2 for help on the selected option.");
		optionColumn = new TableColumn(objectTable, SWT.NONE);
		optionColumn.setText("Option");
		nameColumn = new TableColumn(objectTable, SWT.NONE);
		nameColumn.setText("Name");
		
		tlayout = new TableColumnLayout();
		tlayout.setColumnData(optionColumn, new ColumnWeightData(60,200,true));
		tlayout.setColumnData(nameColumn, new ColumnWeightData(40,200,true));
		tableParent.setLayout(tlayout);
		objectTable.setHeaderVisible(true);
		
		fRevDependsList.setInput( new Object() );

		/* Kconfig file component */
		infoComponent = new Composite( tabFolder, SWT.NONE );
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		data = new GridData( GridData.FILL_BOTH );
		infoComponent.setLayout( layout );
		infoComponent.setLayoutData( data );
		item = new TabItem( tabFolder, SWT.NONE );
		item.setText( "Kconfig" );
		item.setControl( infoComponent );

		fFileLink = new Link( infoComponent, SWT.NONE );
		data = new GridData( GridData.FILL_HORIZONTAL );
		fFileLink.setLayoutData(data);
		fFileLink.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e )
			{
				// The link text is "file:line". Splitting at the last colon keeps colons inside
				// the path, such as a drive letter. A line part that is not numeric throws
				// NumberFormatException.
				String file = e.text.substring( 0, e.text.lastIndexOf(':'));
				int line = Integer.parseInt( e.text.substring( e.text.lastIndexOf(':') + 1, e.text.length() ) );
				getHooks().handleLink(file, line);
			}
		});

		dataText = new Text( infoComponent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER );
		data = new GridData( GridData.FILL_BOTH );
		dataText.setLayoutData( data );
		dataText.setTabs( 4 );
		dataText.setCursor( null );

		// Sashform weights for the dependencies component
		depsSplitterWeights = new int[] { 1, 1 };
		depsSplitter.setWeights(depsSplitterWeights);
	}

	/**
	 * Create the help component
	 *
	 * @param parent the hosting composite
	 * @return the new control - HTML or SimpleText based on the SWT support
	 */
	private Control createHelpControl( Composite parent )
	{
		Control control;
		try
		{
			// The Browser constructor throws SWTError when no native browser is available. A plain
			// Text is used instead, and setHelpText handles both kinds of control.
			control = new Browser( parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER );
		}
		catch ( SWTError swtError )
		{
			control = new Text( parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER );
			( (Text) control ).setTabs( 0 );
		}

		GridData data = new GridData( GridData.FILL_BOTH );
		control.setLayoutData( data );
		control.setCursor( null );
		return control;
	}

	/**
	 * Initialize the view component
	 *
	 * @param parent the parent composite
	 * @param editor the formed editor of the component
	 */
	public void init( Composite parent, FormEditor editor )
	{
		/* The tree component */
		splitter = new SashForm( parent, SWT.VERTICAL );

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		GridData data = new GridData( GridData.FILL_BOTH  );
		data.heightHint = 300;
		splitter.setLayout( layout );
		splitter.setLayoutData( data );

		// The tree is created before the tabs, so it is the sash's upper child. The weights of 5
		// to 2 rely on this order.
		createTreeViewer();
		createTabs();

		// Sashform weights for the component
		splitterWeights = new int[] { 5, 2 };
		splitter.setWeights( splitterWeights );

		org.eclipse.swt.widgets.Menu viewContextMenu = new org.eclipse.swt.widgets.Menu( getShell(), SWT.POP_UP );

		fEditValueMenu = new MenuItem( viewContextMenu, SWT.PUSH );
		fEditValueMenu.setText( "&Change Value" );
		fEditValueMenu.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeValueMenuAction();
			}
		});

		new MenuItem( viewContextMenu, SWT.SEPARATOR );

		MenuItem load = new MenuItem( viewContextMenu, SWT.PUSH );
		load.setText( "&Load..." );
		// These accelerators only display labels on a pop-up menu and are not bound globally.
		load.setAccelerator( SWT.CTRL | 'L' );
		load.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				loadMenuAction();
			}
		});

		MenuItem save = new MenuItem( viewContextMenu, SWT.PUSH );
		save.setText( "&Save" );
		save.setAccelerator( SWT.CTRL | 'S' );
		save.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveMenuAction();
			}
		});

		MenuItem saveAs = new MenuItem( viewContextMenu, SWT.PUSH );
		saveAs.setText( "Save &As..." );
		saveAs.setAccelerator( SWT.CTRL | 'A' );
		saveAs.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveAsMenuAction();
			}
		});

		revertMenuContext = new MenuItem( viewContextMenu, SWT.PUSH );
		revertMenuContext.setText( "Rever&t" );
		revertMenuContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				revertMenuAction();
			}
		});

		new MenuItem( viewContextMenu, SWT.SEPARATOR );

		MenuItem reloadKconfig = new MenuItem( viewContextMenu, SWT.PUSH );
		reloadKconfig.setText( "Reload" );
		reloadKconfig.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				reloadKconfigMenuAction();
			}
		});

		if (editor != null) {
			if (editor instanceof AbstractKclConfigEditor) {
				final AbstractKclConfigEditor kclEditor = (AbstractKclConfigEditor)editor;
				MenuItem showHistory = new MenuItem( viewContextMenu, SWT.PUSH );
				showHistory.setText( "Show History..." );
				showHistory.addSelectionListener( new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						showHistoryAction(kclEditor);
					}
				});
			}
		}

		new MenuItem( viewContextMenu, SWT.SEPARATOR );
		MenuItem filterMenuItemContext = new MenuItem(viewContextMenu, SWT.CASCADE);
		filterMenuItemContext.setText("Filters");

		org.eclipse.swt.widgets.Menu filterContextMenu = new org.eclipse.swt.widgets.Menu(filterMenuItemContext);
		filterMenuItemContext.setMenu(filterContextMenu);

		hideUnavailableContext = new MenuItem( filterContextMenu, SWT.CHECK );
		hideUnavailableContext.setText( "Hide Unavailable" );
		// The plug-in's image registry exists only in the workbench; the standalone item has none.
		if (KclUIPlugin.getDefault() != null)
			hideUnavailableContext.setImage(KclUIPlugin.getDefault().getImage( "filter.gif" ) );
		hideUnavailableContext.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e ){
				// Listeners are told before the filter changes, as with each filter item below.
				getHooks().fireMenuUpdate();
				hideUnavailableMenuAction( hideUnavailableContext.getSelection() );
			}
		} );

		new MenuItem( filterContextMenu, SWT.SEPARATOR );
		
		fHideNotModifiedContext = new MenuItem( filterContextMenu, SWT.CHECK );
		fHideNotModifiedContext.setText( "Show Changes Only" );
		fHideNotModifiedContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getHooks().fireMenuUpdate();
				showOnlyChangedMenuAction(fHideNotModifiedContext.getSelection());
			}
		});

		fShowOnlyWarnedContext = new MenuItem( filterContextMenu, SWT.CHECK );
		fShowOnlyWarnedContext.setText( "Show Warnings Only" );
		fShowOnlyWarnedContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getHooks().fireMenuUpdate();
				showOnlyWarningsMenuAction(fShowOnlyWarnedContext.getSelection());
			}
		});

		fShowChoiceItemsContext = new MenuItem( filterContextMenu, SWT.CHECK );
		fShowChoiceItemsContext.setText( "Show Choice Values" );
		fShowChoiceItemsContext.setSelection( fShowChoiceItems );
		fShowChoiceItemsContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getHooks().fireMenuUpdate();
				showChoiceItemsdMenuAction(fShowChoiceItemsContext.getSelection());
			}
		});

		MenuItem findConfigContext = new MenuItem( viewContextMenu, SWT.NONE );
		findConfigContext.setText( "&Find..." );
		findConfigContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				findOption();
			}
		});

		if (!getHooks().isWorkbenchMode()) {
			new MenuItem( viewContextMenu, SWT.SEPARATOR );
			
			MenuItem backMenuContext = new MenuItem(viewContextMenu, SWT.NONE);
			backMenuContext.setText("Back");
			backMenuContext.addSelectionListener( new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					getHooks().backward();
				}
			});
	
			MenuItem forwMenuContext = new MenuItem(viewContextMenu, SWT.NONE);
			forwMenuContext.setText("Forward");
			forwMenuContext.addSelectionListener( new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					getHooks().forward();
				}
			});
		}

		// Give handling to the final app for additional options
		getHooks().contributeToContextMenu(viewContextMenu);

		// Add requested internal menus say view settings
		doAddViewMenu(viewContextMenu);				
			
		// Enablement is computed every time the menu opens, so it follows the current selection
		// and the modified state.
		viewContextMenu.addMenuListener( new MenuListener() {
			public void menuHidden(MenuEvent e) {}
			public void menuShown(MenuEvent e) {
				fEditValueMenu.setEnabled( isChangeValueEnabled() );
				fHideNotModifiedContext.setEnabled( isModified() );
				revertMenuContext.setEnabled( isModified() );
			}
		});

		treeViewer.getTree().setMenu( viewContextMenu );
		treeViewer.getTree().setFocus();
	}

	/**
	 * Return the valid tristate values for a symbol
	 *
	 * @param s the Symbol
	 * @return the String array of values
	 */
	private String[] getValidTristateValues( Symbol s )
	{
		// This rebuilds the shared fTristateValues, which later index-based setters rely on. The
		// order n, m, y is kept, with disallowed values left out. For example, a range of m..y
		// gives {"m","y"}, and index 0 means "m".
		fTristateValues.clear();
		// 0 = n, 1 = m, 2 = y
		if ( getDriver().getSymManager().symTristateWithinRange( s, Symbol.no ) )
			fTristateValues.add( "n" );
		if ( getDriver().getSymManager().symTristateWithinRange( s, Symbol.mod ) )
			fTristateValues.add( "m" );
		if ( getDriver().getSymManager().symTristateWithinRange( s, Symbol.yes ) )
			fTristateValues.add( "y" );

		return fTristateValues.toArray( new String[fTristateValues.size()]);
	}

	/**
	 * Return the valid choice values for a menu - either tristate or users+tristate
	 *
	 * @param m the Menu
	 * @return the String array of values
	 */
	private String[] getValidChoiceValues( Menu m )
	{
		/* Is the choice currently set to y? */
		if( m.getSymbol().getCurr().getTristate() == Symbol.yes )
		{
			fTristateValues.clear();
			List<Menu> childs = getDriver().getMenuManager().getVisibleMenuList( m, false, fHooks.getInvisibleSymbolExceptions() );
			Iterator<Menu> nextChoiceVal = childs.iterator();
			while( nextChoiceVal.hasNext() )
			{
				Menu choiceMenu = nextChoiceVal.next();
				Symbol s = choiceMenu.getSymbol();
				if (s != null) {
					Property p = s.symGetPromptProp();
					if (p != null) {
						fTristateValues.add( p.getText() );
					} else {
						fTristateValues.add( s.getName() );	
					}
				}
			}
			if ( getDriver().getSymManager().symTristateWithinRange( m.getSymbol(), Symbol.no ) ) {
				fTristateValues.add( "n" );
			}
			if ( getDriver().getSymManager().symTristateWithinRange( m.getSymbol(), Symbol.mod ) ) {
				fTristateValues.add( "m" );
			}
			return fTristateValues.toArray( new String[fTristateValues.size()]);
		}
		return getValidTristateValues( m.getSymbol() );
	}

	/**
	 * Set the i'th choice value for a menu's symbol
	 *
	 * @param m the Menu
	 * @param i the index of the value within the fTristateValues range
	 */
	private void setChoiceValue( Menu m, int i )
	{
		/* Is the choice currently set to y? */
		if( m.getSymbol().getCurr().getTristate() == Symbol.yes )
		{
			// The index here must match getValidChoiceValues. Entries other than n, m and y come
			// first, so i also indexes the child list below. This holds only if every child has a
			// symbol and the visible list has not changed since.
			String stringValue = fTristateValues.get( i );
			if( stringValue.equals("n") ) {
				i = Symbol.no;
			} else if( stringValue.equals("m") ) {
				i = Symbol.mod;	
			} else if( stringValue.equals("y") ) {
				i = Symbol.yes;
			/* Otherwise it's one of the choice items: set it to y */
			} else {
				List<Menu> childs = getDriver().getMenuManager().getVisibleMenuList( m, false, fHooks.getInvisibleSymbolExceptions() );

				Menu choice = childs.get( i );
				Symbol s = choice.getSymbol();
				if (s != null) {
					// Choosing a child sets that child to y. The choice's own value is left
					// unchanged.
					getDriver().getSymManager().symSetTristateValue( s, Symbol.yes );
					getHooks().setModified( isModified() );
					return;
				}				
			}

			getDriver().getSymManager().symSetTristateValue( m.getSymbol(), i );
			getHooks().setModified( isModified() );
		}
		else
		{
			setTristateValue( m.getSymbol(), i );
		}
	}

	/**
	 * Set the i'th tristate value for a menu's symbol
	 *
	 * @param s the Symbol
	 * @param i the index of the value within the fTristateValues range
	 */
	private void setTristateValue( Symbol s, int i )
	{
		// The list position is mapped to the tristate code 0, 1 or 2. Any other string passes the
		// index through unchanged.
		String stringValue = fTristateValues.get( i );
		if( stringValue.equals("n") ) {
			i = Symbol.no;
		} else if( stringValue.equals("m") ) {
			i = Symbol.mod;	
		} else if( stringValue.equals("y") ) {
			i = Symbol.yes;
		}

		getDriver().getSymManager().symSetTristateValue( s, i );
		getHooks().setModified( isModified() );
	}

	/**
	 * Set the tristate value for a menu's symbol
	 *
	 * @param s the Symbol
	 * @param v the tristate value, n, m or y
	 */
	private void setTristateValue( Symbol s, String v )
	{
		// The value is applied only if it is in the list the last getValidTristateValues call
		// produced.
		if( fTristateValues.contains( v ) ) {
			int i = -1;
			if( v.equals("n") ) {
				i = Symbol.no;
			} else if( v.equals("m") ) {
				i = Symbol.mod;	
			} else if( v.equals("y") ) {
				i = Symbol.yes;
			}

			if( i != -1 ) {
				getDriver().getSymManager().symSetTristateValue( s, i );
				getHooks().setModified( isModified() );
			}
		}
	}

	/**
	 * Show the prompt and menu dependencies to a menu
	 *
	 * @param menu the Menu
	 */
	private void showDependsOn( Menu menu )
	{
		Symbol s = menu.getSymbol();
		if (s != null) {
			List<Expression> exprs = getDriver().getSymManager().getPromptDependsOn( s );
			// The prompt and menu dependency expressions are joined without any separator.
			StringBuffer msg = new StringBuffer();
			if( exprs.size() != 0 ) {
				Iterator<Expression> nextExpr = exprs.iterator();
				while( nextExpr.hasNext() ) {
					Expression e = nextExpr.next();
					msg.append(e.toString());
				}
			}
			exprs = getDriver().getSymManager().getMenuDependsOn( s );
			if( exprs.size() != 0 ) {
				Iterator<Expression> nextExpr = exprs.iterator();
				while( nextExpr.hasNext() ) {
					Expression e = nextExpr.next();
					msg.append(e.toString());
				}
			}

			dependsOnExpression.setText( msg.toString() );

			defaultExpression.removeAll();

			fDefaultProps = getDriver().getSymManager().symGetAllDefaultProps(s);
			if (fDefaultProps.length > 0) {
				String fakeStr = "";
				Property defaultProp = getDriver().getSymManager().symGetDefaultProp(s);
				int selIdx = -1;
				for (int i = 0; i < fDefaultProps.length; i++) {
					Property p = fDefaultProps[i];

					String defString = "";
					if ( (defaultProp != null) && p.equals(defaultProp) ) {
						selIdx = i;
						// This is the active default
						defString = "(*)";
					}	
					// Each entry gets one more trailing space than the one before, so that
					// expressions with identical text stay distinct items in the combo.
					fakeStr = fakeStr + " ";
					Expression e = p.getExpr();
					// Properties without an expression add no item, which moves later combo
					// indexes off the fDefaultProps indexes that the selection listener uses.
					if (e != null) {
						defaultExpression.add(e.toString() + " " + defString + fakeStr);
					}
				}
				if (selIdx != -1) {
					defaultExpression.select(selIdx);
					setDependsForProperty(s, defaultProp);
				} else {
					defaultExpression.add("(No active default)");
					defaultExpression.select(defaultExpression.getItemCount() - 1);
					defaultDependsOnExpression.setText("");
				}
			}

			msg = new StringBuffer();
			exprs = getDriver().getSymManager().getReverseDepends( s );
			if( exprs.size() != 0 )
			{
				Iterator<Expression> nextExpr = exprs.iterator();
				while( nextExpr.hasNext() )
				{
					Expression e = nextExpr.next();
					msg.append(e.toString());
				}
			}

			// For choice symbols the reverse dependency text is left empty, as cleared by the
			// selection handler.
			if( !s.symIsChoice() ) {
				revDependsExpression.setText( msg.toString() );
			}
		} else {
			if( menu.getPrompt() != null )	{
				List<Expression> exprs = getDriver().getSymManager().getPromptDependsOn( menu );
				StringBuffer msg = new StringBuffer();
				if( exprs.size() != 0 ) {
					Iterator<Expression> nextExpr = exprs.iterator();
					while( nextExpr.hasNext() ) {
						Expression e = nextExpr.next();
						msg.append(e.toString());
					}
				}

				dependsOnExpression.setText( msg.toString() );
			}
		}
	}

	/**
	 * Calculate the dependency and reverse dependency symbols of a menu
	 *
	 * @param menu the Menu
	 */
	private void calcDependencies( Menu menu )
	{
		Symbol s = menu.getSymbol();
		if (s != null) {
			List<Expression> exprs = getDriver().getSymManager().getPromptDependsOn( s );
			fDependsOnSymbols = new ArrayList<Symbol>();
			if( exprs.size() != 0 ) {
				Iterator<Expression> nextExpr = exprs.iterator();
				while( nextExpr.hasNext() ) {
					Expression e = nextExpr.next();
					// Collects the symbols into the same list, passed in and returned, so all
					// dependency kinds end up merged in one list.
					fDependsOnSymbols = e.getAllExpressionSymbols(fDependsOnSymbols, true);
				}
			}
			exprs = getDriver().getSymManager().getMenuDependsOn( s );
			if( exprs.size() != 0 ) {
				Iterator<Expression> nextExpr = exprs.iterator();
				while( nextExpr.hasNext() ) {
					Expression e = nextExpr.next();
					fDependsOnSymbols = e.getAllExpressionSymbols(fDependsOnSymbols, true);
				}
			}

			// Here we include only the generic expressions
			// No property specific dependencies
			exprs = getDriver().getSymManager().getAllDefaultDependsOn(s);
			if( exprs.size() != 0 ) {
				Iterator<Expression> nextExpr = exprs.iterator();
				while( nextExpr.hasNext() ) {
					Expression e = nextExpr.next();
					fDependsOnSymbols = e.getAllExpressionSymbols(fDependsOnSymbols, true);
				}
			}

			if( !s.symIsChoice() ) {
				exprs = getDriver().getSymManager().getReverseDepends( s );
				fRevDependsSymbols = new ArrayList<Symbol>();
				if( exprs.size() != 0 ) {
					Iterator<Expression> nextExpr = exprs.iterator();
					while( nextExpr.hasNext() ) {
						Expression e = nextExpr.next();
						fRevDependsSymbols = e.getAllExpressionSymbols(fRevDependsSymbols, true);
					}
				}
			}
		} else {
			if( menu.getPrompt() != null )	{
				List<Expression> exprs = getDriver().getSymManager().getPromptDependsOn( menu );
				fDependsOnSymbols = new ArrayList<Symbol>();
				if( exprs.size() != 0 )
				{
					Iterator<Expression> nextExpr = exprs.iterator();
					while( nextExpr.hasNext() )
					{
						Expression e = nextExpr.next();
						fDependsOnSymbols = e.getAllExpressionSymbols(fDependsOnSymbols, true);
					}
				}		
			}
		}
	}

	/**
	 * Set the help description to a menu
	 *
	 * @param m the selected menu
	 */
	private void setHelpText( Menu m )
	{
		if( helpControl instanceof Browser )
		{
			( (Browser) helpControl).setText( getHelpText( m ) );
		}
		else if( helpControl instanceof Text )
		{
			( (Text) helpControl ).setText( getHelpText( m ) );
		}
	}

	/**
	 * Return the help description to a menu
	 *
	 * @param m the selected menu
	 * @return the symbol's help text, if any, or "" if not
	 */
	private String getHelpText( Menu m )
	{
		Symbol s;
		String help;

		if( m != null )
		{
			s = m.getSymbol();
			if (s != null) {
				help = s.getHelp();
				if( help != null )
					return help;
			}
		}
		return "";
	}

	/**
	 * Set the general description to a menu
	 *
	 * @param m the selected menu
	 */
	private void setDataText( Menu m )
	{
		if( m == null )
		{
			dataText.setText( "" );
			fFileLink.setText( "" );
			return;
		}

		if (m.getSymbol() != null) {
			Symbol s = m.getSymbol();
			fFileLink.setText( "Defined at: <a>" + s.getFile() + ":" + s.getLine() + "</a>" );
		} else {
			// Menu without a symbol: use the menu's own location
			fFileLink.setText( "Defined at: <a>" + m.getFile() + ":" + m.getLine() + "</a>" );
		}
		
		dataText.setText( getDataText( m ) );
	}

	/**
	 * Return the general description to a menu
	 *
	 * @param m the selected menu
	 * @return the all menu's Kconfig settings
	 */
	public String getDataText( Menu m )
	{
		if( m == null )
		{
			return "";
		}

		return m.getDataText();
	}

	/**
	 * Refresh the view
	 *
	 */
	public void updateView()
	{
		assert ( treeViewer != null );
		treeViewer.refresh();
		fDependsOnList.refresh();
		fRevDependsList.refresh();
	}

	public void findOption()
	{
		// The dialog starts with the tree's current show-all mode and exceptions. The mode chosen
		// in the dialog is then applied to the tree.
		FindOptionDialog fd = new FindOptionDialog( getShell(), getDriver(), showAllOptions, (!showAllOptions) ? fHooks.getInvisibleSymbolExceptions() : null);
		int res = fd.open();
		if( res != Window.CANCEL )
		{
			Menu m = (Menu) fd.getSelectedObject();
			if( m != null )
			{
				setShowAll( fd.getShowAllValue() );
				Symbol s = m.getSymbol();
				// When choice items are hidden, selecting a choice value would find no row, so its
				// parent choice is selected instead.
				if( (s != null) && s.symIsChoiceValue() && !fShowChoiceItems) {
					m = m.getParent();
				}
				treeViewer.setSelection( new StructuredSelection( m ), true );
			}
		}
	}

	/**
	 * Save the Kconfig tree in a new .config file
	 *
	 */
	public void saveAsConfig() throws IOException
	{
		FileDialog dialog = new FileDialog( getShell(), SWT.SAVE );
		dialog.setText( "Save .config As" );
		dialog.setFilterExtensions( new String [] { ".config" } );
		dialog.setFilterPath( fRootDir );
		String fullName = dialog.open();

		if( fullName != null )
		{
			// Clearing the "changed only" filter after a save stops the tree from emptying once
			// nothing is marked as changed.
			getDriver().getConfigManager().saveAsConfig( getShell(), fullName);
			disableModified();
			updateView();
			getHooks().setModified( isModified() );
		}
	}

	/**
	 * Load the Kconfig tree from a .config file
	 *
	 */
	public void loadConfig() throws IOException
	{
		if( isModified() )
		{
			if( MessageDialog.openQuestion( getShell(), "Load", "The configuration has changed!\nDo you wish to save it?" ) )
			{
				saveConfig();
			}
		}

		FileDialog dialog = new FileDialog( getShell(), SWT.OPEN );
		dialog.setText( "Load .config" );
		dialog.setFilterPath( fRootDir );
		String fullName = dialog.open();

		if( fullName != null )
			doLoadConfig( fullName, true, true );
	}

	/**
	 * Save the Kconfig tree in the current file
	 *
	 */
	public void saveConfig() throws IOException
	{
		getDriver().getConfigManager().saveConfig( getShell() );
		fConfigLoaded = false;
		disableModified();
		updateView();
		getHooks().setModified( isModified() );
	}

	/**
	 * Turn off the "Show Changes Only" filter if it's active
	 *
	 */
	private void disableModified()
	{
		if (fHideNotModifiedContext.getSelection()) {
			fHideNotModified = false;
			fHideNotModifiedContext.setSelection(false);
		}
	}

	/**
	 * Expand all nodes
	 *
	 */
	public void expandAll()
	{
	  treeViewer.expandAll();
	}

	/**
	 * Expand node from item
	 *
	 */
	public void expand(Object item)
	{
	  treeViewer.expandToLevel(item, AbstractTreeViewer.ALL_LEVELS);
	}

	/**
	 * Collapse all nodes
	 *
	 */
	public void collapseAll()
	{
	  treeViewer.collapseAll();
	}

	/**
	 * Collapse from root until the current node
	 *
	 */
	public void collapse(Object item)
	{
	  treeViewer.collapseToLevel(item, AbstractTreeViewer.ALL_LEVELS);
	}

	/**
	 * Set the show all options state
	 *
	 * @param  val the show mode
	 */
	public void setShowAll( boolean val )
	{
		setHideUnavailableMenuAction( !val );
	}

	/**
	 * Return the show all options status
	 *
	 * @return if all the options are displayed
	 */
	public boolean getShowAll()
	{
		return showAllOptions;
	}

	/**
	 * Set the display of choice items status
	 *
	 * @param  val the show mode
	 */
	public void setShowChoiceItems( boolean val )
	{
		setShowChoiceItemsMenuAction( val );
	}

	/**
	 * Return the display of choice items status
	 *
	 * @return if all the choice items are displayed
	 */
	public boolean getShowChoiceItems()
	{
		return fShowChoiceItems;
	}

	/**
	 * Return the menu's modification status
	 *
	 * @return if the menu was modified
	 */
	public boolean isModified()
	{
		// A loaded external config counts as modified until it is saved, even when no value
		// differs.
		if( getDriver().getSymManager().valueChanged() || fConfigLoaded )
			return true;
		return false;
	}

	/**
	 * Close the menu
	 *
	 */
	public boolean close() throws IOException
	{
		if( isModified() )
		{
			if( MessageDialog.openQuestion( getShell(), "Quit", "The configuration has changed!\nDo you wish to save it?" ) )
			{
				saveConfig();
			}
		}
		// Always returns true. Declining to save still closes without saving, and a failure to
		// save throws instead.
		return true;
	}

	/**
	 * Revert the menu
	 *
	 */
	public void revert( boolean updateMarkers )
	{
		doLoadConfig( null, updateMarkers, false );
	}

	/**
	 * Load a configuration in the menu
	 *
	 * @param fullName : the config file, if it's null, just get the current ".config" file
	 * 					 and reload it into the tree
	 */
	public void doLoadConfig( String fullName, boolean updateMarkers, boolean configLoaded )
	{
		try {
			// Markers are refreshed only when requested. Reverts that come from outside the tree
			// may skip this.
			if (updateMarkers) {
				getHooks().clearErrorMarkers();
			}
			ErrorHandler.clearConfigErrors();
			if( fullName != null )
			{
				getDriver().getConfigManager().loadConfig( fullName );
			} else {
				getDriver().getConfigManager().loadConfig();
			}
			// configLoaded is true only for an explicit load from a file. A revert passes false.
			fConfigLoaded = configLoaded;
			if (updateMarkers) {
				getHooks().handleParserMessages();
			}
			disableModified();
			updateView();
			getHooks().setModified( isModified() );
		} catch ( IOException e ) {
			handleError( e );
		}
	}

	/**
	 * Display the error to the user
	 *
	 * @param  e the error
	 */
	public void handleError( Throwable e )
	{
		getHooks().handleError( getShell(), e );
	}

	/**
	 * Display the error to the user
	 *
	 * @param  e the error
	 */
	public void handleParseError( String file, Throwable e )
	{
		getHooks().handleParseError( getShell(), file, e );
	}

	/**
	 * Display the information to the user
	 *
	 * @param  msg the help message
	 */
	public void handleInfo( String msg )
	{
		getHooks().handleInfo( getShell(), msg );
	}

	/**
	 * Load the Kconfig root file
	 *
	 * @param kconfigFile name of the Kconfig file
	 * @param checkDeps whether to check for dependencies or not
	 * @return the status (true or false) of loading the Kconfig file
	 */
	private boolean loadKConfig( String kconfigFile, boolean checkDeps )
	{
		return loadKConfig( fRootDir, kconfigFile, fConfigType, fConfigDir, fEnvMap, checkDeps );
	}

	/**
	 * Load a new Kconfig tree
	 *
	 * @param rootDir root directory argument, the Kconfig file directory
	 * @param rootKconfigFile root Kconfig argument
	 * @param configType the type of the configuration to be loaded: .config or defaults
	 * @param configDir the configuration directory
	 * @param envMap The session properties map
	 * @param checkDeps whether to check for dependencies or not
	 * @return the status (true or false) of loading the Kconfig file
	 */
	public boolean loadKConfig( final String rootDir, final String rootKconfigFile, final String configType, final String configDir, final Map<String, String> envMap, final boolean checkDeps )
	{
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog( getShell() );

		IRunnableWithProgress operation =
			new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Loading...", 4);
					try {
						parse( rootDir, rootKconfigFile, configType, monitor, configDir, envMap, checkDeps);
					} catch ( ParseException e ) {
						throw new InvocationTargetException( e );
					} catch (IOException e) {
						throw new InvocationTargetException( e );
					} finally {
						monitor.done();
					}
				}
		};

		boolean ret = true;
		fCheckDeps = checkDeps;
		try {
			// Parsing runs in a forked, cancellable thread. The parse method must not touch
			// widgets, and it does not.
			progressDialog.run( true, true, operation );
		} catch ( InvocationTargetException e1 ) {
			// The file being parsed when the failure happened, taken from the driver, is used to
			// locate the error. It may be null before parsing starts.
			String file = driver.getFileManager().getCurrentFilePlain();
			if( e1.getTargetException() instanceof ParseException )
			{
				if( !fIgnoreParseErrors )
				{
					handleParseError( file, e1.getTargetException() );
				}
			} else {
				if( file != null )
				{
					handleParseError( file, e1.getTargetException() );
				} else {
					handleError( e1.getTargetException() );
				}
			}
			ret = false;
		} catch ( InterruptedException e1 ) {
			// Cancelling arrives as InterruptedException from the dialog and only reports failure.
			ret = false;
		}

		// Parser messages are handled even after a failure, so partial diagnostics still reach the
		// user.
		getHooks().handleParserMessages();

		// The tree may not have been built, when loading without a UI or before init. A new driver
		// means a new root menu, so the input is set again.
		if( treeViewer != null ) // for the case of no ui:s
		{
			// The label providers read values, visibility and marks through the driver, which a
			// new parse replaced. The old tree provider's font is released with it.
			fLabelProvider.dispose();
			fLabelProvider = fHooks.getTreeLabelProvider( getDisplay(), getDriver(), treeViewer );
			fDependsOnList.setLabelProvider( fHooks.getTableLabelProvider( getDisplay(), getDriver(), fDependsOnList ) );
			fRevDependsList.setLabelProvider( fHooks.getTableLabelProvider( getDisplay(), getDriver(), fRevDependsList ) );
			treeViewer.setInput( getDriver().getMenuManager().getRootMenu() );
			updateView();
		}

		return ret;
	}

	/**
	 * Set the root directory
	 *
	 * @param srcTree the root for current saving
	 */
	public void setSrcTree( String srcTree )
	{
		fRootDir = srcTree;
	}

	/**
	 * Get the Kconfig parser driver
	 *
	 * @return the ParserDriver
	 */
	public ParserDriver getDriver()
	{
		return driver;
	}

	/**
	 * Change the display to the show all value
	 *
	 */
	private void showAllChanged()
	{
		// The expanded elements are recaptured and reapplied because refreshing with a different
		// visibility can collapse nodes.
		Object[] expanded = getExpanded();
		updateView();
		setExpanded(expanded);
		getHooks().updateShowAll( showAllOptions );
	}

	/**
	 * Change the display to (not) hide not modified elements
	 *
	 */
	private void hideNotModified( boolean val )
	{
		updateView();
		if (val) {
			// A filtered tree is expanded fully so that the matching options deep in the tree are
			// visible.
			treeViewer.expandAll();
		} else {
			setExpanded(getExpanded());
		}
	}

	/**
	 * Change the display to (not) show only warned elements
	 *
	 */
	private void showOnlyWarned( boolean val )
	{
		updateView();
		if (val) {
			treeViewer.expandAll();
		} else {
			setExpanded(getExpanded());
		}
	}


	/**
	 * Get currently expanded nodes
	 *
	 */
	public Object[] getExpanded()
	{
		return( treeViewer.getExpandedElements() );
	}

	/**
	 * Set the expanded nodes
	 *
	 */
	public void setExpanded( Object[] elements )
	{
		treeViewer.setExpandedElements( elements );
	}

	/**
	 * Get the splitter component weights
	 *
	 * @return the splitter weights array
	 */
	public int[] getSplitterWeights()
	{
		// A copy is returned so callers cannot change the recorded weights.
		return Arrays.copyOf( splitterWeights, splitterWeights.length );
	}

	/**
	 * Set the splitter component weights
	 *
	 * @param  val the splitter weights array
	 */
	public void setSplitterWeights( int[] val )
	{
		splitter.setWeights( val );
	}

	/**
	 * Get the dependendencies splitter component weights
	 *
	 * @return the splitter weights array
	 */
	public int[] getDepsSplitterWeights()
	{
		return Arrays.copyOf( depsSplitterWeights, depsSplitterWeights.length );
	}

	/**
	 * Set the dependencies splitter component weights
	 *
	 * @param  val the splitter weights array
	 */
	public void setDepsSplitterWeights( int[] val )
	{
		depsSplitter.setWeights( val );
	}

	/**
	 * Get the column widths
	 *
	 * @return the column widths
	 */
	public int[] getColumnWidth()
	{
		return Arrays.copyOf( columnWidth, columnWidth.length );
	}

	/**
	 * Set the column widths
	 *
	 * @param width the column widths
	 */
	public void setColumnWidth( int[] width )
	{
		columnWidth = Arrays.copyOf( width, width.length );
		// Saved widths apply only in manual mode. They are restored by a layout pass through
		// initWidth.
		if (!fAutoResizeColumns) {
			fTreeColumnLayout.initWidth(columnWidth);
			fTreeParent.layout();
		}
	}

	/**
	 * Is the auto resize active mode
	 *
	 */
	public boolean isAutoResizeColumns() {
		return fAutoResizeColumns;
	}

	/**
	 * Set the auto resize columns in active or passive mode
	 *
	 */
	public void setAutoResizeColumns(boolean value) {
		setAutoResizeColumns(value, false);
	}

	/**
	 * Show the dependencies of the given default property
	 *
	 */
	private void setDependsForProperty(Symbol s, Property p)
	{
		if ( (s != null) && (p != null) ) {
			List<Expression> exprs = getDriver().getSymManager().getDefaultDependsOn( s, p );
			if (exprs.size() != 0) {
				Iterator<Expression> nextExpr = exprs.iterator();
				StringBuffer msg = new StringBuffer();
				while( nextExpr.hasNext() ) {
					Expression e = nextExpr.next();
					msg.append(e.toString());
				}
				defaultDependsOnExpression.setText(msg.toString());
			} else {
				defaultDependsOnExpression.setText("");
			}
		} else {
			defaultDependsOnExpression.setText("");
		}
	}

	/**
	 * Set the focus in the menu
	 *
	 */
	public void setFocus()
	{
		treeViewer.getTree().setFocus();
	}

	/**
	 * Select the given menu
	 *
	 * @param m the selected menu, ignored if null
	 */
	public void setSelection( Menu m )
	{
		if( m == null )
			return;
		// Marks the next selection event as navigation, so it is not added to the history again.
		fHistorySelection = true;
		treeViewer.setSelection( new StructuredSelection( m ) , true );
		treeViewer.getTree().setFocus();
	}

	/**
	 * Get the selected menu
	 *
	 */
	public Menu getSelection()
	{
		IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
		if( sel.size() == 1 )
		{
			if( sel.getFirstElement() instanceof Menu )
			{
				return (Menu) sel.getFirstElement();
			}
		}
		return null;
	}

	/**
	 * Get the root menu's prompt text
	 *
	 */
	public String getRootMenuPrompt()
	{
		String name = null;
		Menu rootMenu = getDriver().getMenuManager().getRootMenu();
		if( ( rootMenu != null) && ( rootMenu.getPrompt() != null ) )
			name =  rootMenu.getPrompt().getText();
		return name;
	}

	/**
	 * Return the current config file
	 *
	 */
	public String getConfigFile()
	{
		return getDriver().getConfigFile();
	}

	/**
	 * Get the Kconfig root directory
	 *
	 */
	public String getKConfigRootDir()
	{
		return fRootDir;
	}

	/**
	 * Get the Kconfig root file
	 *
	 */
	public String getKConfigRootFile()
	{
		return fRootKConfigFile;
	}

	/**
	 * Get the timestamp of the last saving of the config
	 * for notifying about external updates
	 *
	 */
	public long getLastSavedDate()
	{
		return getDriver().getConfigManager().getLastSavedDate();
	}

	/**
	 * Update the timestamp of the last saving of the config
	 * for notifying about external updates
	 *
	 */
	public void updateLastSavedDate()
	{
		getDriver().getConfigManager().updateLastSavedDate();
	}

	/**
	 * Starts editing the cell of the selected row
	 *
	 */
	public void changeValueMenuAction( )
	{
		IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
		if( !sel.isEmpty() && (sel.size() == 1) )
		{
			Object o = sel.getFirstElement();
			if( o instanceof Menu )
			{
				Menu m = (Menu) o;
				Symbol s = m.getSymbol();
				if (s != null) {
					if ( s.symIsChoice() ) {
						// Column 2 is the value column, which has the only cell editor.
						treeViewer.editElement( o, VALUE_COLUMN_NR );
					} else if ( s.symIsChangable() ) {
						if ( ( s.getType() == Symbol.S_BOOLEAN ) || 
								( s.getType() == Symbol.S_TRISTATE ) ) {
							// Boolean and tristate choice values toggle directly rather than
							// opening the combo.
							if (s.symIsChoiceValue()) {
								getDriver().getSymManager().symToggleTristateValue( s );
								getHooks().setModified( isModified() );
								updateView();
							} else {
								treeViewer.editElement( o, VALUE_COLUMN_NR );
							}
						} else {
							treeViewer.editElement( o, VALUE_COLUMN_NR );
						}
					}
				}
			}
		}
	}

	/**
	 * Load a new configuration file
	 *
	 */
	public void loadMenuAction() {
		try	{
			loadConfig();
		} catch	(IOException e1) {
			handleError( e1 );
		}		
	}

	/**
	 * Save the current configuration or the configuration of the current open file,
	 * if defined handle the save to the hooks
	 *
	 */
	public void saveMenuAction() {
		if (fHooks != null) {
			// Hooks that take over saving are called even when nothing is modified.
			if ( fHooks.hasDoSave()) {
				fHooks.doSave();
				return;
			}
		}
		if( !isModified() ) {
			return;
		}

		try	{
			saveConfig();
		} catch	(IOException e1) {
			handleError( e1 );
		}		
	}

	/**
	 * Save a new configuration file
	 *
	 */
	public void saveAsMenuAction() {
		try	{
			saveAsConfig();
		} catch	(IOException e1) {
			handleError( e1 );
		}		
	}

	/**
	 * Revert the current configuration
	 *
	 */
	public void revertMenuAction() {
		doLoadConfig( null, true, false );		
	}

	/**
	 * Reload the Kconfig tree, keep the current configuration
	 *
	 */
	public void reloadKconfigMenuAction() {
		// Reload the Kconfig files, keeping the .config file
		
		// Save the expanded nodes
		Object[] expanded = getExpanded();
		// Expanded nodes are remembered by prompt text, because reparsing creates new Menu
		// objects. Nodes with the same prompt all resolve to whichever menu findMenuWithPrompt
		// returns.
		List<String> savedNodes = new ArrayList<String>();
		for (int i = 0; i < expanded.length; i++) {
			Object o = expanded[i];
			if (o instanceof Menu) {
				String prompt = ((Menu)o).menuGetPrompt();
				if (prompt != null) {
					savedNodes.add(prompt);
				}
			}
		}

		loadKConfig(fRootKConfigFile, fCheckDeps);

		// Restore the nodes
		Iterator<String> nextNode = savedNodes.iterator();
		List<Menu> restoredNodes = new ArrayList<Menu>();
		while (nextNode.hasNext()) {
			String node = nextNode.next();
			Menu menu = getDriver().getMenuManager().findMenuWithPrompt(node);
			if (menu != null) {
				restoredNodes.add(menu);
			}
		}

		setExpanded(restoredNodes.toArray(new Object[restoredNodes.size()]) );
	}

	/**
	 * Show the editor file history
	 *
	 * @param kclEditor the opened editor
	 */
	public void showHistoryAction( final AbstractKclConfigEditor kclEditor ) {
		Runnable runnable = new Runnable() {
			public void run() {
				if(kclEditor != null) {
					IEditorInput input = kclEditor.getEditorInput();
					Object adapt = input.getAdapter(IFile.class);
					if (adapt != null) {
						if (adapt instanceof IFile) {
							TeamUI.showHistoryFor(kclEditor.getSite().getWorkbenchWindow().getActivePage(), adapt, null);
						}
					}
				}
			}
		};
		
		// Runs later on the UI thread, so the history view opens after the context menu has
		// closed.
		Display.getCurrent().asyncExec(runnable);
	}

	/**
	 * Whether all options are shown, according to the "Hide Unavailable" check
	 *
	 */
	public boolean getShowAllValue() {
		if (hideUnavailableContext != null) {
			return !hideUnavailableContext.getSelection();
		}
		return true;
	}

	/**
	 * Hide the unavailable options
	 *
	 * The Action is coming from the menu after user click
	 */
	public void hideUnavailableMenuAction( boolean val ) {
		// Acts only on a real change, so repeated calls do not refresh the view again.
		if( showAllOptions != !val )
		{
			showAllOptions = !val;
			showAllChanged();
		}
	}

	/**
	 * Hide the unavailable options
	 *
	 * The Action is coming from external use, select the check
	 */
	public void setHideUnavailableMenuAction( boolean val ) {
		// Sets the check before the action so the menu and the state agree. Calls before init
		// would fail on the null item.
		if( hideUnavailableContext.getSelection() != val )
		{
			hideUnavailableContext.setSelection( val );
			hideUnavailableMenuAction( val );
		}
	}

	/**
	 * Display the choice items
	 *
	 */
	public boolean getShowChoiceItemsValue() {
		if (fShowChoiceItemsContext != null) {
			return fShowChoiceItemsContext.getSelection();
		}
		return true;
	}

	/**
	 * Display the choice items
	 *
	 * The Action is coming from the menu after user click
	 */
	public void showChoiceItemsMenuAction( boolean val ) {
		if( fShowChoiceItems != val )
		{
			fShowChoiceItems = val;
			updateView();
		}
	}

	/**
	 * Display the choice items
	 *
	 * The Action is coming from external use, select the check
	 */
	public void setShowChoiceItemsMenuAction( boolean val ) {
		if( fShowChoiceItemsContext.getSelection() != val )
		{
			fShowChoiceItemsContext.setSelection( val );
			showChoiceItemsMenuAction( val );
		}
	}

	/**
	 * Display only changed options
	 *
	 */
	public boolean getShowOnlyChangedValue() {
		if (fHideNotModifiedContext != null) {
			return fHideNotModifiedContext.getSelection();
		}
		return false;
	}

	/**
	 * Hide the not modified options
	 *
	 * The Action is coming from external use, select the check
	 */
	public void setShowOnlyChangedMenuAction( boolean val ) {
		fHideNotModifiedContext.setSelection( val );
		showOnlyChangedMenuAction( val );
	}

	/**
	 * Display only changed options
	 *
	 * The Action is coming from the menu after user click
	 */
	public void showOnlyChangedMenuAction( boolean val ) {
		// The two filters are mutually exclusive: turning one on clears the other, both its state
		// and its check mark.
		fHideNotModified = val;
		if (fHideNotModified) {
			// Disable show only warnings if selected
			if (fShowOnlyWarnedContext.getSelection()) {
				fShowOnlyWarnedContext.setSelection(false);
				fShowOnlyWarned = false;
			}
		}

		// calc the new "filtered" value
		fFiltered = fHideNotModified || fShowOnlyWarned;
		hideNotModified( fHideNotModified );
	}

	/**
	 * Display only warned options
	 *
	 */
	public boolean getShowOnlyWarningValue() {
		if (fShowOnlyWarnedContext!= null) {
			return fShowOnlyWarnedContext.getSelection();
		}
		return false;
	}

	/**
	 * Hide not warned options
	 *
	 * The Action is coming from external use, select the check
	 */
	public void setShowOnlyWarningsMenuAction( boolean val ) {
		fShowOnlyWarnedContext.setSelection( val );
		showOnlyWarningsMenuAction( val );
	}

	/**
	 * Display only warned options
	 *
	 * The Action is coming from the menu after user click
	 */
	public void showOnlyWarningsMenuAction( boolean val ) {
		fShowOnlyWarned = val;
		if (fShowOnlyWarned) {
			// Disable hide not modified if selected
			disableModified();
		}

		// calc the new "filtered" value
		fFiltered = fHideNotModified || fShowOnlyWarned;
		showOnlyWarned( fShowOnlyWarned );
	}

	/**
	 * Show/hide choice items
	 *
	 */
	public void showChoiceItemsdMenuAction( boolean val ) {
		// Unlike showChoiceItemsMenuAction, this always refreshes.
		fShowChoiceItems = val;
		updateView();
	}

	/**
	 * Whether the change value action is enabled or not
	 *
	 * @return the property status
	 */
	public boolean isChangeValueEnabled()
	{
		boolean enabled = false;
		if (treeViewer == null) {
			return enabled;
		}
		IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
		if( !sel.isEmpty() && (sel.size() == 1) )
		{
			Object o = sel.getFirstElement();
			if( o instanceof Menu )
			{
				Menu m = (Menu) o;
				Symbol s = m.getSymbol();
				if (s != null) {
					if ( s.symIsChoice() ) {
						// if the list has more than one element, modify it!
						enabled = getValidChoiceValues(m).length > 1;
					} else if ( s.symIsChangable() ) {
						enabled = true;
					}
				}
			}
		}
		return enabled;
	}

	private void updateStatusLine() {
		String msg = null;
		Image image = null;
		
		getHooks().clearStatusLine();
		
		if (fSelectedMenu != null) {
			msg = fLabelProvider.getColumnText(fSelectedMenu, OPTION_COLUMN_NR);
			// Without an option label nothing is posted and the status line stays cleared.
			if (msg == null) {
				return;
			}
			String nameText = fLabelProvider.getColumnText(fSelectedMenu, NAME_COLUMN_NR);
			if ( (nameText != null) && (nameText.length() != 0) ) {
				msg = msg + " - " + nameText;
			}
			String valueText = fLabelProvider.getColumnText(fSelectedMenu, VALUE_COLUMN_NR);
			if ( (valueText != null) && (valueText.length() != 0) )	{
				msg = msg + " - " + valueText;
			}
			image = fLabelProvider.getColumnImage(fSelectedMenu, OPTION_COLUMN_NR);
		}
		
		if ( msg != null) {
			getHooks().setStatusLine(image, msg);
		}
	}

	/**
	 * Set the hooks for this class
	 *
	 * @param hooks the hooks object
	 */
	public void setHooks( KclTreeHooks hooks ) {
		fHooks = hooks;
		fHooks.setKclTreeComponent(this);
	}

	private KclTreeHooks getHooks() {
		assert(fHooks != null);
		return fHooks;
	}

	public void setIgnoreParseErrors(boolean value) {
		fIgnoreParseErrors = value;
	}

	private void relayoutColumns() {
		// Zeroed widths tell the saved state that no manual widths exist.
		columnWidth = new int[3];
		fTreeColumnLayout.resetColumns();
		fTreeParent.layout();
	}

	public void setAutoResizeColumns(boolean value, boolean layout) {
		fAutoResizeColumns = value;
		if (fAutoResizeColumns) {
			treeOptionColumn.getColumn().setResizable(false);
			treeNameColumn.getColumn().setResizable(false);
			treeValueColumn.getColumn().setResizable(false);
			if (layout) {
				relayoutColumns();
			}
		} else {
			treeOptionColumn.getColumn().setResizable(true);
			treeNameColumn.getColumn().setResizable(true);
			treeValueColumn.getColumn().setResizable(true);
		}

		// The column menu items must exist, which means init has run before this is called.
		fColumnLayoutContext.setEnabled(!fAutoResizeColumns);
		fColumnPackContext.setEnabled(!fAutoResizeColumns);
	}

	private void doAddViewMenu(org.eclipse.swt.widgets.Menu menu) {
		// Add requested internal menus say view settings, the view is the tree
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem viewSubContextMenuItem = new MenuItem(menu, SWT.CASCADE);
		viewSubContextMenuItem.setText(Messages.KclTreeComponent_0);

		org.eclipse.swt.widgets.Menu viewSubContextMenu = new org.eclipse.swt.widgets.Menu(viewSubContextMenuItem);
		viewSubContextMenuItem.setMenu(viewSubContextMenu);

		fColumnLayoutContext = new MenuItem(viewSubContextMenu, SWT.PUSH);
		fColumnLayoutContext.setText(Messages.KclTreeComponent_1);
		fColumnLayoutContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				relayoutColumns();
			}
		} ) ;

		fColumnPackContext = new MenuItem(viewSubContextMenu, SWT.PUSH);
		fColumnPackContext.setText(Messages.KclTreeComponent_3);
		fColumnPackContext.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (fMenuTreeColumn != null) {
					fMenuTreeColumn.pack();
				}
			}
		} ) ;
	}

	/**
	 * The tree column header context menu detection
	 */
	protected class TreeColumnHeaderMenuDetectListener implements MenuDetectListener {

		public void menuDetected(MenuDetectEvent event) {
			fMenuTreeColumn = null;

			// The column is recorded for the "pack" item. A click outside every column clears it,
			// so pack does nothing.
			TreeColumn column = getTreeColumnOfEvent(event.x, event.y);

			if (column != null) {
				fMenuTreeColumn = column;
			}
		}
	};

	protected TreeColumn getTreeColumnOfEvent(int x, int y) {
		// Event coordinates are in display space and are mapped into the tree control's space.
		Point curLoc = Display.getCurrent().map(null, treeViewer.getControl(), new Point(x, y));

		Rectangle clientArea = treeViewer.getTree().getClientArea(); 

		if(clientArea.x <= curLoc.x && curLoc.x < clientArea.x + clientArea.width) {
			int xOffset = 0;

			// Walks the columns in visual order, adding up their widths to find the one under x.
			// Horizontal scrolling is not taken into account.
			for (int colIdx : treeViewer.getTree().getColumnOrder()) {
				int colWidth = treeViewer.getTree().getColumn(colIdx).getWidth();

				if(xOffset <= curLoc.x && curLoc.x < xOffset + colWidth) {
					return treeViewer.getTree().getColumn(colIdx);
				}	
				xOffset += colWidth;
			}
		}
		return null;
	}
}
