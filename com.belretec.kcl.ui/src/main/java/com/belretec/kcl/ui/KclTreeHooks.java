package com.belretec.kcl.ui;

import com.belretec.kcl.core.ErrorHandler;
import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.ui.activator.KclUIPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Default hooks used by the tree component. Many methods are empty and isWorkbenchMode returns
 * false, so subclasses supply workbench behaviour.
 */
public class KclTreeHooks {

   public final static String COL2_KEY = "col2";  //$NON-NLS-1$
   public final static String COL1_KEY = "col1";  //$NON-NLS-1$
   public final static String COL0_KEY = "col0";	   //$NON-NLS-1$

   private boolean fModified = false;

   private NavigationHistory fHistory = null;

   private KclTreeComponent fTree = null;

   /**
    * fTree must be set through setKclTreeComponent before forward or backward returns a menu;
    * otherwise setSelection is called on null.
    */
   public KclTreeHooks () {
      super ();
      fHistory = new NavigationHistory();
   }

   public void setKclTreeComponent (KclTreeComponent tree) {
      fTree = tree;
   }

   public void setModified(boolean val) {
      fModified = val;
   }

   public boolean getModified() {
      return fModified;
   }

   public void handleError(Shell s, Throwable e) {
	   MessageDialog.openError(	s,
			   "Error",  //$NON-NLS-1$
			   e.getMessage());
   }

   public void handleInfo(Shell s, String msg) {
	   MessageDialog.openInformation(s, "Information", msg);	  //$NON-NLS-1$
   }

   /**
    * The error is first recorded in ErrorHandler with severity 2. The modal dialog is then shown,
    * and the exception is logged with its stack trace only after the user closes the dialog.
    */
   public void handleParseError(Shell s, String file, Throwable e) {
     // severity 2 = error
     ErrorHandler.addParseError(e.getMessage(), file	, ErrorHandler.ErrorEntry.ERROR);
     MessageDialog.openError(	s,
			   "Error",   //$NON-NLS-1$
			   "File:" + file + "\n" + e.getMessage());	 //$NON-NLS-1$ //$NON-NLS-2$
     logException(file,e);
   }



   public void handleLink(String file, int line) {

   }

   /**
    * Only severities 1 and 2 are forwarded. Any other value is dropped, and logInfo is never
    * reached from here.
    */
   public void logErrorEntry(ErrorHandler.ErrorEntry msg) {
      // severity 1 = warning, 2 = error
      if ( msg.getSeverity() ==  ErrorHandler.ErrorEntry.WARNING ) {
         logWarning (msg);
      }
      else if ( msg.getSeverity() == ErrorHandler.ErrorEntry.ERROR ) {
         logError(msg);
      }
   }

   protected void logInfo ( ErrorHandler.ErrorEntry msg) {
   }

   protected void logError ( ErrorHandler.ErrorEntry msg) {
   }

   protected void logWarning ( ErrorHandler.ErrorEntry msg) {
   }

   public void clearErrorMarkers() {
   }

   public void updateShowAll (boolean val) {

   }

   public void forward() {
      Menu m = fHistory.forward();
      if ( m != null ) fTree.setSelection(m);
   }

   public void backward() {
      Menu m = fHistory.backward();
      if ( m != null ) fTree.setSelection (m);
   }

   public void addToHistory(Menu m) {
      fHistory.add(m);
   }

   public boolean isWorkbenchMode() {
      return false;
   }

   /**
    * Returns a list of standalone symbols that should be spliced into
    * the main menu tree.
    * Note: This method returns NULL because we want to exclude these
    * in stand alone mode; subclasses may return a list.
    */
   public Collection<String> getInvisibleSymbolExceptions() {
      // Callers must treat null as "no exceptions".
      return null;
   }

   public void contributeToContextMenu(org.eclipse.swt.widgets.Menu viewContextMenu) {

   }

   public void trace( String message ) {
      // Only the running plug-in has a trace option; standalone there is nothing to trace to.
      if (KclUIPlugin.getDefault() != null)
         KclUIPlugin.getDefault().trace(message );
   }

   public void fireMenuUpdate() {

   }

   public void setStatusLine(Image image, String msg) {

   }

   public void clearStatusLine() {

   }

   /**
    * Passes the parser errors and config errors collected by the
    * ErrorHandler to the log methods.
    */
   public void handleParserMessages () {
      // Parser errors are logged before config errors. Every entry is routed by severity through
      // logErrorEntry.
      Iterator<ErrorHandler.ErrorEntry> nextError = ErrorHandler.getParserErrors();
      while (nextError.hasNext()) {
         ErrorHandler.ErrorEntry msg = nextError.next();
         logErrorEntry(msg);
      }
      Iterator<ErrorHandler.ErrorEntry> nextConfigError = ErrorHandler.getConfigErrors();
      while (nextConfigError.hasNext()) {
         ErrorHandler.ErrorEntry msg = nextConfigError.next();
         logErrorEntry(msg);
      }
   }

   /**
    * Default headers
    */
   protected Map<String,String> getColumnHeaders () {
      // Each call builds a new map keyed by COL0_KEY to COL2_KEY, so subclasses can change headers
      // without affecting other callers.
      Map<String,String>  columnHeaders = new HashMap<String,String>();
      columnHeaders.put(COL0_KEY, "Option");	     //$NON-NLS-1$
      columnHeaders.put(COL1_KEY, "Name");	 //$NON-NLS-1$
      columnHeaders.put (COL2_KEY, "Value"	);		 //$NON-NLS-1$
      return columnHeaders;
   }

   public boolean hasDoSave() {
      return false;
   }

   public void doSave() {

   }

   /**
    * Tree should call hook to get its own Label provider, so subclasses
    * may decorate it as they see fit.
    */
   public MenuLabelProvider getTreeLabelProvider(Display display, ParserDriver driver, StructuredViewer viewer) {
      return new MenuLabelProvider (display,driver,viewer);
   }

   /**
    * The table gets a SymbolMenuLabelProvider, while the tree gets the MenuLabelProvider above.
    */
   public SimpleMenuLabelProvider getTableLabelProvider(Display display, ParserDriver driver, StructuredViewer viewer) {
      return new SymbolMenuLabelProvider(display,driver,viewer);
   }

   protected void logException (String file, Throwable e) {
      // Standalone there is no plug-in log; the error dialog has already shown the message.
      if (KclUIPlugin.getDefault() != null)
         KclUIPlugin.getDefault().logError("File " + file + " " + e.getMessage(), e);	 //$NON-NLS-1$ //$NON-NLS-2$
   }

}
