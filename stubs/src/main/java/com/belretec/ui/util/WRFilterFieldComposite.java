/*
 * Stand-in for the maker's UI library (com.belretec.ui.util), which can't be had here:
 * only the members this project calls.
 */
package com.belretec.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A one-line filter text field that runs a hook on every change of its text.
 */
public class WRFilterFieldComposite {
	private Text fText;
	private Runnable fFilterHook;

	/**
	 * Creates the field in parent; with fillHorizontal it spans the width of the parent's
	 * GridLayout cell.
	 */
	public void setup(Composite parent, boolean fillHorizontal) {
		fText = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		if (fillHorizontal)
			fText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fText.addListener(SWT.Modify, e -> {
			if (fFilterHook != null)
				fFilterHook.run();
		});
	}

	public void setFilterHook(Runnable hook) {
		fFilterHook = hook;
	}

	public String getFilterText() {
		return fText.getText();
	}

	public void setFocus() {
		fText.setFocus();
	}

	public void selectAll() {
		fText.selectAll();
	}
}
