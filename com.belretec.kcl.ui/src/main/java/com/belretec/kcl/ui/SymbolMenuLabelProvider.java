/*
 * Overrides only the column text of its parent, for Menu rows, deriving it from each menu's
 * symbol. Column 0 shows the prompt or menu text, falling back to the name, and column 1 shows the
 * name. All other columns, menus without a symbol and non-Menu elements get null rather than an
 * empty string.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.core.Property;
import com.belretec.kcl.core.Symbol;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

public class SymbolMenuLabelProvider extends MenuLabelProvider {	

	public SymbolMenuLabelProvider(Display display,
			ParserDriver parserDriver, StructuredViewer viewer) {
		super(display, parserDriver, viewer);
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
    	if (element instanceof Menu) {
    		Menu m = (Menu) element;
    		Symbol s = m.getSymbol();
    		// A menu with no symbol has null text in every column.
    		if (s == null)
    			return null;
    		if (columnIndex == 1) {
    			if (s.getName() != null) {
    				return s.getName();
    			} 
    		} else if (columnIndex == 0) {
    			// Column 0 falls back from prompt text to menu property text and then to the
    			// symbol name.
    			Property p = s.symGetPromptProp();
    			if (p != null)
    				return p.getText();
    			p = s.symGetMenuProp();
    			if (p != null)
    				return p.getText();
    			return s.getName();
    		}
    	}
		return null;
	}
}
