package com.belretec.kcl.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

/**
 * A CCombo whose list can be kept from dropping down, for values that are typed in as text.
 */
public class CustomCCombo extends CCombo {

	/**
	 * While true, the list is kept from dropping both from the arrow button and from Alt+Up/Down
	 * in the text.
	 */
	private boolean fDontDrop;

	// CCombo drops its list from its own listener on the arrow button; a display filter runs
	// before that listener, and an event whose type it clears reaches no listener.
	private final Listener fArrowFilter = e -> {
		if (e.widget instanceof Button && ((Button) e.widget).getParent() == this)
			e.type = SWT.None;
	};

	public CustomCCombo(Composite parent, int style) {
		super(parent, style);
		// Alt+Up/Down in the text drops the list unless a key listener of the combo clears doit.
		addListener(SWT.KeyDown, e -> {
			if (fDontDrop && (e.stateMask & SWT.ALT) != 0 && (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN))
				e.doit = false;
		});
		// The filter sits on the display, not on the combo, so it would outlive the combo unless
		// it is removed on dispose.
		addListener(SWT.Dispose, e -> getDisplay().removeFilter(SWT.Selection, fArrowFilter));
	}

	@Override
	protected void checkSubclass() {
		// subclassing CCombo is allowed here
	}

	public void setDontDrop(boolean dontDrop) {
		fDontDrop = dontDrop;
		// Removing first keeps one filter however often true is set; removing a filter that was
		// never added does nothing.
		getDisplay().removeFilter(SWT.Selection, fArrowFilter);
		if (dontDrop)
			getDisplay().addFilter(SWT.Selection, fArrowFilter);
	}
}
