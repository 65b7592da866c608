/*
 * Supplies the tree and table text and images for Menu elements. Column 0 gets a base image picked
 * from the menu's symbol type and value, wrapped in a KclTreeImageDescriptor that adds warning and
 * changed overlays. The result is fetched through KclUIImages.getSharedImage, so every menu with
 * the same base image and overlays reuses one registry Image. Columns 1 and 2 show the symbol name
 * and display value, and getText and getImage reuse column 0.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.core.Property;
import com.belretec.kcl.core.Symbol;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class MenuLabelProvider extends SimpleMenuLabelProvider
      implements ITableLabelProvider {

   public MenuLabelProvider(Display display, ParserDriver driver, StructuredViewer viewer) {
      super(display,driver, viewer);
   }

   @Override
   public Image getColumnImage(Object element,  int columnIndex) {

	  Image image = null;
	  if (element instanceof Menu && columnIndex == 0) {

		  Menu m = (Menu)element;

		  // Visibility only chooses between the menu and menu-invisible base images below; the
		  // descriptor constructor does not read the flag.
		  boolean visible = fParserDriver.getMenuManager().menuIsVisible(m);
		  Symbol s = m.getSymbol();
		  // No symbol?
		  if ( s == null ) {
		     if (m.getPrompt() == null) { // No prompt? How can this be !
		        assert ( false );
		     } else if (m.getPrompt().getType() == Property.P_MENU) { // menu prompt
		        if (visible) {
		           KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, menuImage, visible);
		           // The registry key is the base image string plus any overlay names, so a
		           // warned, changed menu gets the key base_warning_changed; the first caller
		           // creates and stores that image and later callers get the cached one.
		           return KclUIImages.getSharedImage(desc);
		        }
		        KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, menuInvisibleImage, visible);
		        return KclUIImages.getSharedImage(desc);
		     } else if (m.getPrompt().getType() == Property.P_COMMENT) { // comment prompt
		        return commentImage;
		     }

		     // Not a menu or a comment
		     return null;
		  }
		  else if ( s.symIsChoice() ) {
			  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, choiceImage, visible);
			  return KclUIImages.getSharedImage(desc);
		  }
		  else if ( s.getType() == Symbol.S_BOOLEAN || s.getType() == Symbol.S_TRISTATE) { // boolean or tristate
			  // A tristate value other than no, mod or yes falls through to the final null return.
			  int value = s.symGetTristateValue();
			  if ( value == Symbol.no ) { // no
				  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, noImage, visible);
				  return KclUIImages.getSharedImage(desc);
			  }
			  else if ( value == Symbol.mod ) { // mod
				  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, modImage, visible);
				  return KclUIImages.getSharedImage(desc);
			  }
			  else if ( value == Symbol.yes ) { // yes
				  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, yesImage, visible);
				  return KclUIImages.getSharedImage(desc);
			  }
		  }
		  else if ( s.getType() == Symbol.S_HEX) { // hex
			  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, hexImage, visible);
			  return KclUIImages.getSharedImage(desc);
		  }
		  else if ( s.getType() == Symbol.S_INT) { // int
			  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, intImage, visible);
			  return KclUIImages.getSharedImage(desc);
		  }
		  else if ( s.getType() == Symbol.S_STRING) { // string
			  KclTreeImageDescriptor desc = new KclTreeImageDescriptor(m, fParserDriver, stringImage, visible);
			  return KclUIImages.getSharedImage(desc);
		  }
	  }
	  // Still null for non-Menu elements, for columns other than 0, and for symbol types not
	  // listed above.
	  return image;
   }
   public String getColumnText(Object element, int columnIndex) {
      if (element instanceof Menu) {

          Menu m = (Menu)element;

          Symbol s = m.getSymbol();

         // Prefers the prompt text, then the symbol name; a menu with neither returns null, or
         // fails the assert when assertions are on.
         if ( columnIndex == 0) {
            if (m.getPrompt() != null) {

               return m.getPrompt().getText();
            } else if (m.getSymbol() != null) {

               return m.getSymbol().getName() ;
            }
            assert ( false );

            return null;
         }
         // Menus without a symbol, such as comments and plain submenus, get blank name and value
         // columns.
         if ( s != null ) {
	         if (columnIndex == 1) {
	            return s.getName();
	         }
	         if (columnIndex == 2) {
	            return s.symGetDisplayValue();
	         }
         }
      }
      return null;
   }

   /**
    * The single-column label methods show the same text and image as the first table column.
    */
   @Override
   public String getText(Object element) {
      return getColumnText(element, 0);
   }

   @Override
   public Image getImage(Object element) {
      return getColumnImage(element, 0);
   }
}
