/*
 * Supplies the label, icon, text colour and font for each configuration menu entry shown in a
 * JFace viewer. Every getter ignores elements that are not a Menu and returns a default for them.
 * Visibility comes from the parser driver's menu manager. Icons and font come from the entry's
 * symbol, or from its prompt when it has no symbol. The viewer must already have its control,
 * because the constructor reads that control's font.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.core.Property;
import com.belretec.kcl.core.Symbol;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SimpleMenuLabelProvider implements ILabelProvider,
		IColorProvider, IFontProvider {
	
	/**
	 * Static, so all instances share these colours. The first constructor to run sets them from
	 * the display's system colours, and later instances reuse those values.
	 */
	protected  static Color fGrayColor = null;
	protected  static Color fBlackColor = null;
	/**
	 * Taken from the viewer's control; fItalicFont is an italic copy of it made in the
	 * constructor.
	 */
	protected Font fDefaultFont = null;
	protected Font fItalicFont = null;
	
	/**
	 * Loaded once, when the class loads, by key from KclUIImages, and shared by every instance.
	 */
	protected static final Image yesImage = KclUIImages.getImage("valueYes");
	protected static final Image noImage = KclUIImages.getImage("valueNo");
	protected static final Image modImage  = KclUIImages.getImage("valueMod");
	protected static final Image hexImage  = KclUIImages.getImage("valueHex");
	protected static final Image intImage = KclUIImages.getImage("valueInt");
	protected static final Image stringImage = KclUIImages.getImage("valueString");
	protected static final Image menuImage = KclUIImages.getImage("menu");
	protected static final Image commentImage = KclUIImages.getImage("comment");
	protected static final Image menuInvisibleImage = KclUIImages.getImage("menu-invisible");
	protected static final Image choiceImage = KclUIImages.getImage("choice");
	
	protected ParserDriver fParserDriver;
	protected StructuredViewer fViewer = null;

	public SimpleMenuLabelProvider(Display display,
			ParserDriver parserDriver, StructuredViewer viewer) {
		fViewer = viewer;
		fParserDriver = parserDriver;
		// Needs fViewer to be set first, which is why the assignment order in the constructor
		// matters.
		fDefaultFont = fViewer.getControl().getFont();
		FontData[] fds = fDefaultFont.getFontData();
		// Only the first FontData is used, for the name and height, with the italic style added.
		// If the array is empty, fItalicFont stays null.
		if (fds.length > 0) {
	        String name = fds[0].getName();
	        int height = fds[0].getHeight();
	        int style = SWT.NORMAL;
	        style |= SWT.ITALIC;
	        fItalicFont = new Font(display, name, height, style);
		}

		// The null checks mean only the first instance fetches the colours; later displays reuse
		// the stored ones.
		if (fGrayColor == null) {
			fGrayColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		}
	
		if (fBlackColor == null) {
			fBlackColor = display.getSystemColor(SWT.COLOR_BLACK);
		}
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		
	}

	@Override
	public void dispose() {
		// Only the italic font was created here. The default font belongs to the control, and SWT
		// system colours must not be disposed.
		fItalicFont.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// False tells the viewer that no property change requires this provider to relabel an
		// element.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
        
	}
	
	@Override
	public Color getForeground(Object element) {
    	if (element instanceof Menu) {
    		Menu m = (Menu) element;
    		// Menus that the menu manager reports as invisible are drawn gray. Visible menus and
    		// non-Menu elements fall through to black.
    		if (!fParserDriver.getMenuManager().menuIsVisible(m)) {
    			return fGrayColor;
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
    	if (element instanceof Menu) {
    		Menu m = (Menu) element;
    		Symbol s = m.getSymbol();
    		// A symbol that cannot be changed is shown in italics unless it is a choice.
    		// Changeable symbols and symbol-less menus keep the default font.
    		if (s != null && !s.symIsChangable()) {
				if (s.symIsChoice())
					return fDefaultFont;
				else
					return fItalicFont;
			}
    	}
		return fDefaultFont;

	}
	
	@Override
	public Image getImage(Object element) {
    	if (element instanceof Menu) {
    		Menu m = (Menu) element;
    		Symbol s = m.getSymbol();
    		if (s != null) {
        		// Choice is tested before the type, so a choice symbol shows the choice icon
        		// whatever its type is.
        		if (s.symIsChoice()) {
        			return choiceImage;
        		} else if (s.getType() == Symbol.S_BOOLEAN || s.getType() == Symbol.S_TRISTATE) {
    				
    				// The icon reflects the current value. A value that is not no, mod or yes
    				// falls through to the final null.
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
    		} else {
    			// A menu entry without a symbol is classified by its prompt; a missing prompt
    			// yields no image.
    			if (m.getPrompt() == null) {
    				assert(false);
    				return null;
    			}
    			// Prompt types other than menu and comment get no image.
    			if (m.getPrompt().getType() == Property.P_MENU) {
    				return menuImage;
    			} else if (m.getPrompt().getType() == Property.P_COMMENT) {
    				return commentImage;
    			}
    		}
    	}
		return null;
	}
	
	@Override
	public String getText(Object element) {
    	if (element instanceof Menu) {
    		Menu m = (Menu) element;
    		// The prompt text takes priority; the symbol name is used only when there is no
    		// prompt.
    		if (m.getPrompt() != null) {
    			return m.getPrompt().getText();
    		} else if (m.getSymbol() != null) {
    			return m.getSymbol().getName();
    		} else {
    			assert(false);
    			return null;
    		}
    	}
		return null;
	}

}
