package com.belretec.kcl.ui.widgets;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The sash form that splits the dependencies tab into its two panes.
 */
public class CustomSashForm extends SashForm {

	public CustomSashForm(Composite parent, int style) {
		super(parent, style);
	}
}
