package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.Symbol;
import com.belretec.kcl.ui.nls.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class HelpTooltip implements DisposeListener {
	private Shell tipShell;

	/**
	 * Strips every <b>...</b> pair from text in place and returns bold ranges whose offsets refer
	 * to the stripped text. For example, "<b>Foo</b>\n\n" becomes "Foo\n\n" with a range at 0 of
	 * length 3.
	 */
	private StyleRange[] getStyleRanges(StringBuffer text) {
		List<StyleRange> styles = new ArrayList<StyleRange>();

		int start = text.indexOf("<b>");
		int end = -1;
		while (start > -1) {
			// search the text for the start and end of bold tags to build style ranges for bolded text.
			text.replace(start, start+3, ""); // remove the bold tag (<b>)
			// The opening tag is already removed, so end is the index just past the bold text, and
			// end - start is its length.
			end = text.indexOf("</b>");

			// An opening tag with no closing tag is still removed, but no range is added for it.
			if (end > -1) {
				// we have a valid start and end index, so remove the end bold tag (</b>) now.
				text.replace(end, end+4, "");

				// create a StyleRange and add it to the list.
				styles.add(new StyleRange(start, end - start, null, null, SWT.BOLD));
			}

			// see if we have another BOLD tag
			start = text.indexOf("<b>");
		}

		return styles.toArray(new StyleRange[styles.size()]);
	}

	private String getHelpText(Symbol s) {
		String noHelp = Messages.HelpTooltip_0;
		// Both a null symbol and a symbol without help show Messages.HelpTooltip_0.
		String help = noHelp;
		if (s != null) {
			help = s.getHelp();
			if (help == null) {
				help = noHelp;
			}
		}
		return help;
	}

	public void showToolTip(Shell parentShell, Menu m, Point location) {
		// Any visible tip is closed before a new one is built. dispose fires widgetDisposed on
		// this listener, which clears tipShell.
		if (tipShell!=null && !tipShell.isDisposed() && tipShell.isVisible()) {
			tipShell.dispose();
		} else {
			// The shell is already gone or hidden, so just drop the reference.
			widgetDisposed(null);
		}
		if (m != null) {
			Symbol s = m.getSymbol();

			// Create a new tip shell
			Display display = parentShell.getDisplay();
			tipShell = new Shell(parentShell, SWT.ON_TOP | SWT.NO_FOCUS);

			// Layout manager for the shell
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.marginWidth = 2;
			gridLayout.marginHeight = 2;
			tipShell.setLayout(gridLayout);
			tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

			// Layout data for the shell
			GridData data = new GridData(GridData.FILL_BOTH);
			tipShell.setLayoutData(data);

			// text to display on the tool tip
			StyledText tipLabelText = new StyledText(tipShell, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
			tipLabelText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			tipLabelText.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			tipLabelText.setCursor(null);
			tipLabelText.setCaret(null);

			// Layout data for the text label
			data = new GridData(GridData.FILL_BOTH);
			data.widthHint = 400;
			data.heightHint = 200;
			tipLabelText.setLayoutData(data);

			// mark the menu prompt in bold.
			StringBuffer htmlText = new StringBuffer("<b>" + m.menuGetPrompt() + "</b>\n\n");
			// Ranges are computed before the help and value text are appended, so tags in those
			// texts are not parsed. Later appends do not shift these offsets.
			StyleRange[] ranges = getStyleRanges(htmlText);

			// append the help text to assign styled ranges
			htmlText.append(getHelpText(s));

			// append the default / current value if there is one.
			String dataText = m.getDataText();
			if (dataText != null && dataText.length() != 0) {
				htmlText.append("\n\n" + dataText);
			}

			tipLabelText.setText(htmlText.toString());
			tipLabelText.setStyleRanges(ranges);
			tipShell.addDisposeListener(this);

			// Set the bounds of the tip shell and show it
			tipShell.setLocation(location);
			tipShell.pack();
			tipShell.setVisible(true);
			// Focus is moved into the tip so that the focusLost listener below can close it when
			// the user clicks elsewhere.
			tipShell.forceFocus();
			tipLabelText.setFocus();

			tipLabelText.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					// Close the tool tip when it loses focus, or drop the reference if it is already gone.
					if (tipShell != null && !tipShell.isDisposed() && tipShell.isVisible()) {
						tipShell.dispose();
					} else {
						widgetDisposed(null);
					}
				}
			});
		}
	}

	// @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
	public void widgetDisposed(DisposeEvent e) {
		// We want to null out the reference to the tool tip shell so that we can properly check it in subsequent (duplicate) tool tip events.
		tipShell = null;
	}
}
