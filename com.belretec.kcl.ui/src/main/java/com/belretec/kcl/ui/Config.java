package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.MenuManager;
import com.belretec.kcl.ui.activator.KclUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Manages the persisted preferences of the KCL tree view
 *
 */
public class Config {
	/**
	 * Lazily loaded by getPreferences and shared by every caller; stays null until the first read,
	 * which is why savePreferences is a no-op before then.
	 */
	private static Properties fProps = null;
		
	private final static String EXPANDED = "expanded";
	private final static String SHOW_ALL = "showAll";
	private final static String SPLITTER_WEIGHTS="splitter";
	private final static String COLUMN_WIDTH="colWidth";
	/**
	 * Joins list values into one property string, e.g. splitter weights 60 and 40 are stored as
	 * "60::40". Menu prompt texts that contain "::" will split wrongly on reading.
	 */
	private final static String SEPARATOR="::";

	/**
	 * Creates the directory on first use; if that fails the error is logged and the path is
	 * returned anyway, so the later load or store fails silently.
	 */
	public static String getConfigDir() {
		String home = System.getProperty("user.home");
		File f = new File(home, ".KclTree");
		if (!f.exists() ) {
			if (!f.mkdir()) {
				KclUIPlugin.getDefault().logError("Failed to create directory " + f.toString(), null);
			}
		}
		
		return f.getAbsolutePath();
	}

	public static String getPrefFile() {
		File f = new File(getConfigDir(), "config");
		return f.getAbsolutePath();
	}

	/**
	 * Loads the file only once; a missing or unreadable file leaves an empty property set, so
	 * every getter falls back to its default.
	 */
	public static synchronized Properties getPreferences() {
		if ( fProps == null ) {
			fProps = new Properties();
			
			File f = new File(getPrefFile());
			if (f.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
					fProps.load(fis);
				} catch (FileNotFoundException fnfe) {
					// that's OK
				} catch (IOException ioe) {
					// that's OK
				} finally {
					if ( fis != null ) {
						try {
							fis.close();
						} catch (IOException ioe) {
							// OK
						}
					}
				}
			}
			
			initDefaults();
		}
		
		return fProps;
	}
	
	private static void initDefaults() {
		;   // nothing to do
	}
	
	/**
	 * Write errors are swallowed, so a failed save loses the changes without any notice to the
	 * user.
	 */
	public static void savePreferences() {
		if ( fProps ==null)
			return;

		File f = new File(getPrefFile());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			fProps.store(fos, null);
		} catch (FileNotFoundException fnfe) {
			// ignore
		} catch (IOException ioe) {
			// ignore
		} finally {
			if ( fos != null ) {
				try {
					fos.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}
		
	}	

	/**
	 * Gets value for check box "Show all Options" in the Find Dialog 
	 * @return true=all, false=only configured options
	 */
	public static boolean getShowAll() {
		String s = getPreferences().getProperty(SHOW_ALL);
		if(s != null)
		{
			return Boolean.valueOf(s).booleanValue();
		}
		return false;
	}
	
	/**
	 * Sets value if all options should be displayed in the find dialog
	 * @param val - true=all, false=only configured options
	 */
	public static void setShowAll(boolean val)
	{
		getPreferences().setProperty(SHOW_ALL, Boolean.toString(val));
	}
	
	/**
	 * Save expanded tree items in tree view.
	 * @param menus
	 */
	public static void setExpandedMenus(Object[] menus)
	{
		StringBuffer sb = new StringBuffer();
		
		// The separator is added based on the array position, not on the kept entries, so a
		// trailing non-Menu or a Menu without a prompt can leave a dangling "::" or an empty
		// segment.
		for( int i=0; i<menus.length; i++)
		{
			Object o = menus[i];
			if(o instanceof Menu)
			{
				Menu m = (Menu)o;
				if(m.getPrompt()==null)
				{
					assert(false);
				}
				else
				{
					sb.append(m.getPrompt().getText());
					if(i<menus.length-1)
					{
						sb.append(SEPARATOR);
					}
				}
			}
		}
		getPreferences().setProperty(EXPANDED, sb.toString());
	}
	
	/**
	 * Get an array with expanded tree menu of the menu tree.
	 * 
	 * @param menuManager The menu tree
	 * @return An array of menu objects, possibly empty, but not null.
	 */
	public static Object[] getExpandedMenus(MenuManager menuManager)
	{
		String s = getPreferences().getProperty(EXPANDED);
		if(s!=null)
		{
			List<Menu> menus = new ArrayList<Menu>();
			// Prompts that no longer exist in the menu tree are dropped, so the result may be
			// shorter than what was saved.
			String[] list  = s.split(SEPARATOR);
			for(int i=0; i<list.length; i++)
			{
				String str = list[i];
				Menu m = menuManager.findMenuWithPrompt(str);
				if(m!=null)
				{
					menus.add(m);
				}
			}
			return menus.toArray(new Object[menus.size()]);
		}
		
		return new Object[0];
	}

	/**
	 * Expects at least two "::"-separated integers; a malformed value throws NumberFormatException
	 * or ArrayIndexOutOfBoundsException instead of falling back to 60/40.
	 */
	public static int[] getSplitterWeights()
	{
		String s = getPreferences().getProperty(SPLITTER_WEIGHTS);
		if(s!=null)
		{
			String[] list  = s.split(SEPARATOR);
			int first = Integer.parseInt(list[0]);
			int second = Integer.parseInt(list[1]);
			return new int[] {first, second};
		}
		
		return new int[] {60, 40};
	}
	
	public static void setSplitterWeights(int[] val)
	{
		// Only the first two entries of val are stored; the array must hold at least two.
		String s =""+val[0]+SEPARATOR+val[1];
		getPreferences().setProperty(SPLITTER_WEIGHTS, s);
	}

	
	/**
	 * Same format rule as the splitter weights but with one integer per tree column, defaulting
	 * to 300, 150, 80.
	 */
	public static int[] getColumnWidth() {
		String s = getPreferences().getProperty(COLUMN_WIDTH);
		if(s!=null)
		{
			String[] list  = s.split(SEPARATOR);
			int first = Integer.parseInt(list[0]);
			int second = Integer.parseInt(list[1]);
			int third = Integer.parseInt(list[2]);
			return new int[] {first, second, third};
		}
		
		return new int[] {300, 150, 80};
	}
	
	public static void setColumnWidth(int[] width)
	{
		String s =""+width[0]+SEPARATOR+width[1]+SEPARATOR+width[2];
		getPreferences().setProperty(COLUMN_WIDTH, s);

	}
	
}
