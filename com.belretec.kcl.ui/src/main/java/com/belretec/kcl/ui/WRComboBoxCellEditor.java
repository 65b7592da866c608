package com.belretec.kcl.ui;

import com.belretec.kcl.ui.widgets.CustomCCombo;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor whose value is the Integer index of the selected combo item.
 */
public class WRComboBoxCellEditor extends CellEditor {

    private String [] fComboItems;
    private int fSelectedItem;
    private CustomCCombo fComboBox;
    private boolean fDontDrop;
    
	/**
	 * Create a new WRComboBoxCellEditor from combo box items and a parent container
	 * @param parent the parent container
	 * @param items the combo box items
	 */
    public WRComboBoxCellEditor(Composite parent, String[] items) {
        super(parent, SWT.NONE);
        // The CellEditor constructor has already called createControl, so the combo exists and
        // gets populated here. An explicit initializer on fComboBox would run after that and wipe
        // it.
        setItems(items);
    }

    /**
     * Return the fComboItems
     * @return the fComboItems
     */
    public String[] getItems() {
        // Both directions copy the array, so callers cannot change the items behind the combo. A
        // null array throws.
        return Arrays.copyOf(fComboItems,fComboItems.length);
    }

    /**
     * Set the items
     * @param items the items
     */
    public void setItems(String[] items) {
    	fComboItems = Arrays.copyOf(items,items.length);
        populateComboBoxItems();
    }

    /**
     * The <code>WRComboBoxCellEditor</code> implementation of this 
     * <code>CellEditor</code> framework method creates and returns the combo box.
     *
     * @param parent the parent control
     * @return the new cell editor for combo box
     */
    @Override
    protected Control createControl(Composite parent) {
    	fComboBox = new CustomCCombo(parent, getStyle());
        fComboBox.setFont(parent.getFont());
        fComboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys are handled on press, despite the method name.
                keyReleaseOccured(e);
        	}
        });

        fComboBox.addSelectionListener(new SelectionAdapter() {

             @Override
			public void widgetDefaultSelected(SelectionEvent event) {
                 applyEditorValueAndDeactivate();
             }
            
             @Override
             public void widgetSelected(SelectionEvent event) {
            	 // Picking an item commits at once. There is no separate confirm step.
            	 fSelectedItem = fComboBox.getSelectionIndex();
            	 applyEditorValueAndDeactivate();
             }
        });

        fComboBox.addTraverseListener(new TraverseListener() {
        	public void keyTraversed(TraverseEvent e) {
                	if (e.detail == SWT.TRAVERSE_ESCAPE
        					|| e.detail == SWT.TRAVERSE_RETURN) {
        				// Cancelling traversal keeps Escape and Return from moving focus or
        				// closing an enclosing dialog. The keys are then handled by the key and
        				// selection listeners.
        				e.doit = false;
        			}
                }
        		}
        );
        
        fComboBox.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus commits the current selection rather than discarding it.
				WRComboBoxCellEditor.this.focusLost();

			}

        });

        return fComboBox;
    }
    
    /**
     * The <code>WRComboBoxCellEditor</code> implementation of this 
     * <code>CellEditor</code> framework method returns the selected index.
     *
     * @return the index of selected item
     */
    @Override
    protected Object doGetValue() {
        // The index is autoboxed to an Integer, matching what doSetValue expects.
        return fSelectedItem;
    }

    /**
     * The <code>WRComboBoxCellEditor</code> implementation of this
     * <code>CellEditor</code> framework method sets the minimum width of the
     * cell.  The minimum width is 10 characters if <code>comboBox</code> is not
     * <code>null</code> or <code>disposed</code> else it is 60 pixels to make
     * sure the arrow button and some text is visible.
     */
    public LayoutData getLayoutData() {
        LayoutData layoutData = super.getLayoutData();
        if ((fComboBox == null) || fComboBox.isDisposed())
            layoutData.minimumWidth = 60;
        else {
            // make the comboBox 10 characters wide
            GC gc = new GC(fComboBox);
            // For example, an average character width of 7 pixels gives 7 * 10 + 10 = 80 pixels.
            layoutData.minimumWidth = (gc.getFontMetrics()
                    .getAverageCharWidth() * 10) + 10;
            gc.dispose();
        } 
        return layoutData;
    }
    
    /**
     * The <code>WRComboBoxCellEditor</code> implementation of this 
     * <code>CellEditor</code> framework method gives the focus to the
     * combo box.
     */
    @Override
    protected void doSetFocus() {
        fComboBox.setFocus();
    }

    /**
     * The <code>WRComboBoxCellEditor</code> implementation of this 
     * <code>CellEditor</code> framework method accepts a selected index and
     * sets it to the combo box.
     * @param value the selected index
     */
    @Override
    protected void doSetValue(Object value) {
        // The assert only runs with assertions enabled. Otherwise a non-Integer value fails at the
        // cast.
        assert (fComboBox != null) && (value instanceof Integer);
        fSelectedItem = (Integer) value;
        fComboBox.select(fSelectedItem);
    }
    
    private void populateComboBoxItems() {
        // This does nothing before the control exists. Each repopulation resets the selection to
        // index 0.
        if (fComboBox != null && fComboItems != null) {
            fComboBox.removeAll();
            for (int i = 0; i < fComboItems.length; i++)
                fComboBox.add(fComboItems[i], i);
            setValueValid(true);
            fSelectedItem = 0;
            // The flag only reaches the combo here, so dontDrop must be called before setItems to
            // take effect.
            fComboBox.setDontDrop(fDontDrop);
        }
    }

    /**
     * Takes the combo's current selection as the value, applies it and
     * deactivates this cell editor.
     */
    void applyEditorValueAndDeactivate() {
        fSelectedItem = fComboBox.getSelectionIndex();
        markDirty();
        fireApplyEditorValue();
        deactivate();
    }

    /**
     * The combo box has lost the focus. Apply the selected value and
     * close the combo.
     */
    protected void focusLost() {
        // This applies only while active, so a focus loss after deactivation does not fire a
        // second apply.
        if (isActivated()) {
            applyEditorValueAndDeactivate();
        } 
    }

    /**
     * The user has pressed a key. Escape cancels the edit, Tab applies
     * the selected value and closes the combo.
     * @param keyEvent the key event
     */
    protected void keyReleaseOccured(KeyEvent keyEvent) {
        // Escape cancels without applying. Tab commits like a selection.
        if (keyEvent.character =='\u001b') { // Escape
            fireCancelEditor();
        } else if (keyEvent.character == '\t') { // tab
            applyEditorValueAndDeactivate();
        }
    }
    
    public String getText() {
        return fComboBox.getText();
    }

    public void setText(String text) {
        fComboBox.setText(text);
    }

    /**
     * Set the dontdrop flag passed on to the CCombo when its items are populated.
     * 
     * @param dontDrop
     *            the dontdrop flag of the combo
     */
    public void dontDrop(boolean dontDrop) {
        // The flag is only stored. It reaches the combo at the next populateComboBoxItems.
        fDontDrop = dontDrop;
    }

    /**
     * Sets whether the combo's text can be typed in.
     * @param value
     *            the editable value;
     */
	public void setEditable(boolean value) {
        fComboBox.setEditable(value);
    }    
}
