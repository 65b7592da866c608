package com.belretec.kcl.ui;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ParserDriver;
import com.belretec.kcl.core.Symbol;
import com.belretec.ui.jface.AbstractImageDescriptor;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Describes a base image plus warning and changed overlays. The key encodes each combination, so
 * KclUIImages caches one image per combination.
 */
public class KclTreeImageDescriptor extends AbstractImageDescriptor {

	protected Image fBaseImage;
	protected String fOverlayMarkerDesc		= ""; //$NON-NLS-1$
	protected String fOverlayChangedDesc	= ""; //$NON-NLS-1$
	protected String fOverlayNewDesc		= ""; //$NON-NLS-1$
	protected String fOverlayLayerDesc		= ""; //$NON-NLS-1$

	protected Point fSize;

	/**
	 * constructor
	 * @param m					menu the image is for
	 * @param parserDriver		driver used when the menu has no symbol
	 * @param baseImage			image the overlays are drawn on
	 * @param isVisible			whether the menu is visible
	 */
	public KclTreeImageDescriptor(Menu m,
								  ParserDriver parserDriver,
								  Image baseImage,
								  boolean isVisible) {
		super (KclUIImages.getImageRegistry());
		fBaseImage = baseImage;
		Rectangle bounds = fBaseImage.getBounds();
	    fSize = new Point(bounds.width, bounds.height);
		Symbol s = m.getSymbol();
		// Example keys are base + "_warning" and base + "_warning_changed". When only the changed
		// overlay applies, the empty marker yields base + "__changed", which keeps that key
		// distinct.
		setKey(fBaseImage.toString());
		// add overlays for warnings and changes

		if (s!=null) {
			if (s.symIsWarned()) {
				fOverlayMarkerDesc = "warning"; //$NON-NLS-1$
				setKey(fBaseImage.toString() + "_" + fOverlayMarkerDesc); //$NON-NLS-1$
			}
			if (s.symIsChanged() ) {
				fOverlayChangedDesc = "changed"; //$NON-NLS-1$
				setKey(fBaseImage.toString() + "_" +fOverlayMarkerDesc + "_" + fOverlayChangedDesc); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			if (parserDriver.getMenuManager().symIsWarned(m)) {
				fOverlayMarkerDesc = "warning"; //$NON-NLS-1$
				setKey(fBaseImage.toString() + "_" + fOverlayMarkerDesc); //$NON-NLS-1$
			}
			if (parserDriver.getMenuManager().symIsChanged(m)) {
				fOverlayChangedDesc = "changed"; //$NON-NLS-1$
				setKey(fBaseImage.toString() + "_" +fOverlayMarkerDesc + "_" + fOverlayChangedDesc); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/*
	 * @see com.belretec.ui.jface.AbstractImageDescriptor#drawCompositeImage(int,
	 * int)
	 */
	protected void drawCompositeImage(int width, int height) {
		ImageData imageData= fBaseImage.getImageData();
		// Falls back to DEFAULT_IMAGE_DATA when the base image yields no data.
		if (imageData == null) {
			imageData= DEFAULT_IMAGE_DATA;
		}
		drawImage(imageData, 0, 0);
		if (fOverlayLayerDesc.length()!=0) {
			drawBottomRight(fOverlayLayerDesc);
		}
		if (fOverlayChangedDesc.length()!=0)  {
			drawBottomRight(fOverlayChangedDesc, width, height);
		}
		if (fOverlayNewDesc.length()!=0) {
			drawBottomRight(fOverlayNewDesc, width, height);
		}
		// The marker is drawn bottom-left, after the bottom-right overlays.
		if (fOverlayMarkerDesc.length()!=0) {
			drawBottomLeft(fOverlayMarkerDesc, width, height);
		}
	}

	/*
	 * @see com.belretec.ui.jface.AbstractImageDescriptor#getSize()
	 */
	protected Point getSize() {
		return fSize;
	}

	/**
	 * @return Returns the baseImage.
	 */
	protected Image getBaseImage() {
		return fBaseImage;
	}
}
