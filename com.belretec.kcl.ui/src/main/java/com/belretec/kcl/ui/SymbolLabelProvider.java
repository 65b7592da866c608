/*
 * Labels Symbol rows in a three-column table. Column 0 shows the prompt text and a value icon,
 * column 1 the symbol name, and column 2 the prompt's visibility expression. Text colour depends
 * on whether the menu manager shows the symbol's menu. The font depends on whether the symbol can
 * be changed. Cells with nothing to show get an empty string, and non-Symbol elements get
 * defaults.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.core.Property;
import com.belretec.kcl.core.Symbol;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

class SymbolLabelProvider implements ITableLabelProvider, IColorProvider, IFontProvider {
	private ParserDriver fParserDriver;
	private Color fGrayColor = null;
	private Color fBlackColor = null;
	private Image yesImage;
	private Image noImage;
	private Image modImage;
	private Image intImage;
	private Image hexImage;
	private Image stringImage;
	private Font fDefaultFont = null;
	private Font fItalicFont = null;
	private StructuredViewer fViewer = null;
	
	/**
	 * Unlike SimpleMenuLabelProvider, this class fetches the colours and images for each instance
	 * rather than sharing them through static fields.
	 */
	public SymbolLabelProvider(Display display, ParserDriver parserDriver, StructuredViewer viewer) {
		fViewer = viewer;
		fParserDriver = parserDriver;
		fBlackColor = display.getSystemColor(SWT.COLOR_BLACK);
		fGrayColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		yesImage = KclUIImages.getImage("valueYes");
		noImage = KclUIImages.getImage("valueNo");
		modImage  = KclUIImages.getImage("valueMod");
		hexImage  = KclUIImages.getImage("valueHex");
		intImage = KclUIImages.getImage("valueInt");
		stringImage = KclUIImages.getImage("valueString");
		fDefaultFont = fViewer.getControl().getFont();
		FontData[] fds = fDefaultFont.getFontData();
		if (fds.length > 0) {
	        String name = fds[0].getName();
	        int height = fds[0].getHeight();
	        int style = SWT.NORMAL;
	        style |= SWT.ITALIC;
	        fItalicFont = new Font(display, name, height, style);
		}
		
	}
	
	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public void dispose() {
		// Only the italic font is owned here; the default font belongs to the viewer's control.
		fItalicFont.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
    	if (element instanceof Symbol) {
    		Symbol s = (Symbol) element;
    		// Only column 0 carries an icon; every other column gets null.
    		if (columnIndex == 0) {
	    		if (s.getType() == Symbol.S_BOOLEAN || s.getType() == Symbol.S_TRISTATE) {
	    			// Boolean and tristate symbols show their current value as a no, mod or yes
	    			// icon; any other value gives null.
	    			int value = s.symGetTristateValue();
	                if (value  == Symbol.no)
	                    return noImage;
	                if (value  == Symbol.mod)
	                    return modImage;
	                if (value  == Symbol.yes)
	                    return yesImage;		
	                
	    		} else if (s.getType() == Symbol.S_HEX) {
	    			return hexImage;
	    			
	    		} else if (s.getType() == Symbol.S_INT) {
	    			return intImage;
	    			
	    		} else if (s.getType() == Symbol.S_STRING) {
	    			return stringImage;
	    		}
    		}
    	}
		return null;
	}


	@Override
	public String getColumnText(Object cellElement, int columnIndex) {
    	if (cellElement instanceof Symbol) {
    		Symbol s = (Symbol) cellElement;
    		// Column 1 shows the name; a symbol with a null name falls through to the empty
    		// string.
    		if (columnIndex == 1) {
    			if (s.getName() != null) {
    				return s.getName();
    			} 
    		} else if (columnIndex == 0) {
    			// Fallback chain: prompt text, then menu property text, then the symbol name. For
    			// example, a symbol with no prompt but with a menu property shows that property's
    			// text.
    			Property p = s.symGetPromptProp();
    			if (p != null)
    				return p.getText();
    			p = s.symGetMenuProp();
    			if (p != null)
    				return p.getText();
    			return s.getName();
    		} else if (columnIndex == 2) {
    			Property p = s.symGetPromptProp();
    			// Column 2 renders the prompt's visibility expression through toString, or shows
    			// empty when there is no prompt or no expression.
    			if (p != null && p.getVisible().getExpr() != null)
    				return p.getVisible().getExpr().toString();
    		}
    	}
		// Column indices above 2 and non-Symbol elements also end here, so text is never null.
		return "";
	}

	@Override
	public Color getForeground(Object element) {
    	if (element instanceof Symbol) {
    		Symbol s = (Symbol) element;
    		// The symbol is mapped to its menu first. Symbols with no menu stay black, as do
    		// symbols whose menu is visible.
    		Menu m = fParserDriver.getMenuManager().getMenuOfSymbol(s);
			if (m != null) {
	    		if (!fParserDriver.getMenuManager().menuIsVisible(m)) {
					return fGrayColor;
				}
			}
		}
		return fBlackColor;
	}

	@Override
	public Color getBackground(Object element) {
		return null;
	}
	
	@Override
	public Font getFont(Object element) {
    	if (element instanceof Symbol) {
    		Symbol s = (Symbol) element;
			// Same rule as for menus: an unchangeable non-choice symbol is shown in italics.
			if (!s.symIsChangable()) {
				if (s.symIsChoice())
					return fDefaultFont;
				else
					return fItalicFont;
			}
    	}
		return fDefaultFont;
	}

}
