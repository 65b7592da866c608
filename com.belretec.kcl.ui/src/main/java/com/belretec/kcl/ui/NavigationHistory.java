/*
 * Keeps a back/forward history of selected menus, at most 50, with activeEntry marking the current
 * one. add drops every entry after the current one, evicts the oldest when full and makes the new
 * menu current. forward and backward move one step and return that menu, or return null and stay
 * put at either end.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;

import java.util.ArrayList;
import java.util.List;

public class NavigationHistory {

   private final static int CAPACITY = 50;

   // list of Menu items
   private List<Menu> history  = new ArrayList<Menu>(CAPACITY);
   /**
    * With an empty history this is 0 but the size is 0, so neither direction is possible.
    */
   private int activeEntry = 0;   //points to "current" menu item selected in tree




   protected boolean canForward() {
     if (( activeEntry + 1 >= 0) && (  activeEntry+1 < history.size() )) {
        return true;
     }
     return false;
   }

   protected boolean canBackward() {
     if (( activeEntry -1 >= 0) && (  activeEntry-1 < history.size() )) {
        return true;
     }
     return false;
   }

   public Menu forward() {
     if ( canForward() ) {
        return shiftEntry(true) ;
     }
     return null;
   }

   public Menu backward() {
      if (  canBackward() ) {
         return shiftEntry(false);
      }
      return null;
   }

   private  Menu  shiftEntry ( boolean forward ) {
      if ( forward ) {
          activeEntry++;
      }
      else {
         activeEntry--;
      }
      Menu entry = getEntry(activeEntry);
      if ( entry  !=  null  ) {
         return entry;
      }
      return null;
   }


   private Menu getEntry(int index) {
      if ((index >= 0) && ( index < history.size() )) {
         return  history.get(index);
      }
      return null;
   }

   public void add(Menu entry) {
	   // Before adding a new Menu, we need to remove the forward entries
	   removeForwardEntries();
	   // At 50 entries the oldest is dropped, so indices shift down and the new menu lands at
	   // index 49.
	   if ( history.size() == CAPACITY ) {
		   history.remove(0);
	   }
	   history.add(entry);

	   // After add the current entry is always the last, so forward stays impossible until
	   // backward is called.
	   activeEntry = history.size()-1;
   }

   private void removeForwardEntries() {
	   int length = history.size();
	   // Each removal shifts later entries down, so the same index is removed repeatedly; for size
	   // 5 and activeEntry 1, index 2 is removed three times.
	   for (int i=activeEntry+1; i<length; i++) {
		   history.remove(activeEntry+1);
	   }
   }
}
