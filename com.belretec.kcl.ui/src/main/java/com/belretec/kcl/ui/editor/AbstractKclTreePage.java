/*
 * Base form page that saves a menu tree component's view state in its editor's dialog settings
 * section and restores it. saveState and restoreState do nothing until a tree has been set and
 * fInitDataDone is true. Menus are stored by their prompt text and found again through the tree
 * driver's menu manager, so menus without a prompt are not kept and prompts no longer found are
 * skipped. Layout numbers are stored as string arrays and parsed back on restore.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.KclTreeComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

public abstract class AbstractKclTreePage extends FormPage
{
	/**
	 * These strings are keys inside the editor's settings section; renaming one makes values saved
	 * earlier unreadable.
	 */
	protected final static String EXPANDED = "expanded";
	
	protected final static String SELECTED = "selected";
	
	protected final static String SHOW_ALL = "showAll";

	protected final static String SPLITTER_WEIGHTS = "splitter2";
	
	protected final static String COLUMN_WIDTH = "colWidth2";
	
	protected final static String SHOW_CHOICE_ITEMS = "showChoiceItems";
	
	protected final static String DEPS_SPLITTER_WEIGHTS = "depsSplitter";
	
	protected final static String AUTO_RESIZE_COLUMNS = "autoReszeColumns";
	
	/**
	 * Must be set to true, once the tree holds data, before saveState or restoreState do anything.
	 */
	protected boolean fInitDataDone = false;

	protected KclTreeComponent fKclTreeComponent;
	
	public AbstractKclTreePage(FormEditor editor, String id, String title)
	{
		super(editor, id, title);
	}
	
	public void setTree(KclTreeComponent tree) {
		fKclTreeComponent = tree;
	}
	
	public KclTreeComponent getTree() {
		return fKclTreeComponent;
	}

	public void saveState()
	{
		if (getTree() == null || !fInitDataDone)
			return;

		IDialogSettings settings = ((AbstractKclConfigEditor)getEditor()).getSettingsSection();
		if (settings != null)
		{
			// expanded
			Object[] nodes = getTree().getExpanded();
			// When nothing is expanded an empty array is still written, so an old expanded list is
			// not carried over.
			if (nodes.length > 0)
			{
				List<String> savedNodes = new ArrayList<String>();
				for (int i = 0; i < nodes.length; i++)
				{
					Object o = nodes[ i ];
					// Only Menu nodes with a prompt are saved, because the prompt is the only key
					// restoreState can look up.
					if (o instanceof Menu)
					{
						Menu menu = (Menu)o;
						String prompt = menu.menuGetPrompt();
						if (prompt != null)
							savedNodes.add(prompt);
					}
				}
				String expandedNames[] = savedNodes.toArray(new String[savedNodes.size()]);
				settings.put(EXPANDED, expandedNames);
			}
			else
			{
				settings.put(EXPANDED, new String[0]);
			}

			// selected
			Menu selected = getTree().getSelection();
			if (selected != null && selected.menuGetPrompt() != null)
			{
				String name = selected.menuGetPrompt();
				settings.put(SELECTED, name);
			}
			else
			{
				// this should not get saved
				settings.put(SELECTED, (String)null);
			}
			
			// show all
			boolean showAll = getTree().getShowAll();
			settings.put(SHOW_ALL, showAll);
			
			// splitter
			int[] splitter = getTree().getSplitterWeights();
			if (splitter != null)
			{
				// Only the first two weights are stored; restoreState reads exactly two.
				String[] splitterString = new String[2];
				splitterString[ 0 ] = Integer.toString(splitter[ 0 ]);
				splitterString[ 1 ] = Integer.toString(splitter[ 1 ]);
				
				settings.put(SPLITTER_WEIGHTS, splitterString);
			}
			
			// column width
			int[] colWidth = getTree().getColumnWidth();
			if (colWidth != null)
			{
				// Three widths are stored; the tree must return at least three entries.
				String[] colWidthString = new String[3];
				colWidthString[ 0 ] = Integer.toString(colWidth[ 0 ]);
				colWidthString[ 1 ] = Integer.toString(colWidth[ 1 ]);
				colWidthString[ 2 ] = Integer.toString(colWidth[ 2 ]);
				
				settings.put(COLUMN_WIDTH, colWidthString);
			}
			
			// show choice items
			boolean showChoiceItems = getTree().getShowChoiceItems();
			settings.put(SHOW_CHOICE_ITEMS, showChoiceItems);
			
			// deps splitter
			int[] depsSplitter = getTree().getDepsSplitterWeights();
			if (depsSplitter != null)
			{
				String[] splitterString = new String[2];
				splitterString[ 0 ] = Integer.toString(depsSplitter[ 0 ]);
				splitterString[ 1 ] = Integer.toString(depsSplitter[ 1 ]);
				
				settings.put(DEPS_SPLITTER_WEIGHTS, splitterString);
			}
			
			// auto resize columns
			boolean autoResizeColumns = getTree().isAutoResizeColumns();
			settings.put(AUTO_RESIZE_COLUMNS, autoResizeColumns);
		}
	}
	
	public void restoreState()
	{
		if (getTree() == null || !fInitDataDone)
			return;

		IDialogSettings settings = ((AbstractKclConfigEditor)getEditor()).getSettingsSection();
		if (settings != null)
		{
			// show all
			boolean showAll = false;
			// An absent key leaves show-all off; it is applied before the expanded and selected
			// menus are looked up.
			if (settings.get(SHOW_ALL) != null)
				showAll = settings.getBoolean(SHOW_ALL);
			getTree().setShowAll(showAll);
			
			// expanded
			String expandedKeys[] = settings.getArray(EXPANDED);
			if (expandedKeys != null)
			{
				List<Menu> nodes = new ArrayList<Menu>();
				for (int i = 0; i < expandedKeys.length; i++)
				{
					String prompt = expandedKeys[ i ];
					// Prompts with no matching menu are skipped rather than failing the restore.
					Menu menu = getTree().getDriver().getMenuManager().findMenuWithPrompt(prompt);
					if (menu != null)
						nodes.add(menu);
				}
				Object[] menus = nodes.toArray(new Object[nodes.size()]);
				getTree().setExpanded(menus);
			}
			
			// selected
			String selectedKey = settings.get(SELECTED);
			if (selectedKey != null)
			{
				Menu menu = getTree().getDriver().getMenuManager().findMenuWithPrompt(selectedKey);
				if (menu != null)
					getTree().setSelection(menu);
			}
			
			// splitter
			String[] splitterString = settings.getArray(SPLITTER_WEIGHTS);
			if (splitterString != null)
			{
				int[] splitter = new int[2];
				splitter[ 0 ] = Integer.parseInt(splitterString[ 0 ]);
				splitter[ 1 ] = Integer.parseInt(splitterString[ 1 ]);
				
				getTree().setSplitterWeights(splitter);
			}
			
			// auto resize columns
			boolean autoResizeColumns = settings.getBoolean(AUTO_RESIZE_COLUMNS);
			getTree().setAutoResizeColumns(autoResizeColumns);

			// column width
			String[] colWidthString = settings.getArray(COLUMN_WIDTH);
			if (colWidthString != null)
			{
				int[] colWidth;
				// Any other stored length is read as two widths, with the third left at 0.
				if (colWidthString.length == 3)
				{
					colWidth = new int[3];
					colWidth[ 0 ] = Integer.parseInt(colWidthString[ 0 ]);
					colWidth[ 1 ] = Integer.parseInt(colWidthString[ 1 ]);
					colWidth[ 2 ] = Integer.parseInt(colWidthString[ 2 ]);
					getTree().setColumnWidth(colWidth);
				}
				else
				{
					colWidth = new int[3];
					colWidth[ 0 ] = Integer.parseInt(colWidthString[ 0 ]);
					colWidth[ 1 ] = Integer.parseInt(colWidthString[ 1 ]);
					getTree().setColumnWidth(colWidth);
				}
			}
			
			// show choice items
			boolean showChoiceItems = true;
			if (settings.get(SHOW_CHOICE_ITEMS) != null)
				showChoiceItems = settings.getBoolean(SHOW_CHOICE_ITEMS);
			getTree().setShowChoiceItems(showChoiceItems);
			
			// deps splitter
			String[] depsSplitterString = settings.getArray(DEPS_SPLITTER_WEIGHTS);
			if (depsSplitterString != null)
			{
				int[] splitter = new int[2];
				splitter[ 0 ] = Integer.parseInt(depsSplitterString[ 0 ]);
				splitter[ 1 ] = Integer.parseInt(depsSplitterString[ 1 ]);
				
				getTree().setDepsSplitterWeights(splitter);
			}
			else
			{
				// With nothing saved the weights become {1, 0}; only the first entry is set.
				int[] splitter = new int[2];//first init
				splitter[ 0 ] = 1;
				getTree().setDepsSplitterWeights(splitter);
			}
		}
		else
		{
			// The same {1, 0} default applies when the editor has no settings section.
			int[] splitter = new int[2];//first init
			splitter[ 0 ] = 1;
			getTree().setDepsSplitterWeights(splitter);
		}
	}
}
