/*
 * Stand-in for the maker's UI library (com.belretec.ui.jface), which can't be had here:
 * only the members this project calls.
 */
package com.belretec.ui.jface;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * A composite image whose overlays are images of an image registry, drawn in a corner. The key
 * names the composition, so a registry can cache the composed image under it.
 */
public abstract class AbstractImageDescriptor extends CompositeImageDescriptor {
	private final ImageRegistry fRegistry;
	private String fKey;

	protected AbstractImageDescriptor(ImageRegistry registry) {
		fRegistry = registry;
	}

	public String getKey() {
		return fKey;
	}

	public void setKey(String key) {
		fKey = key;
	}

	/** Draws the registry's image for key in the bottom-right corner of getSize(). */
	protected void drawBottomRight(String key) {
		drawBottomRight(key, getSize().x, getSize().y);
	}

	/** Draws the registry's image for key in the bottom-right corner of a width x height image. */
	protected void drawBottomRight(String key, int width, int height) {
		CachedImageDataProvider overlay = createCachedImageDataProvider(fRegistry.getDescriptor(key));
		drawImage(overlay, width - overlay.getWidth(), height - overlay.getHeight());
	}

	/** Draws the registry's image for key in the bottom-left corner of a width x height image. */
	protected void drawBottomLeft(String key, int width, int height) {
		CachedImageDataProvider overlay = createCachedImageDataProvider(fRegistry.getDescriptor(key));
		drawImage(overlay, 0, height - overlay.getHeight());
	}
}
