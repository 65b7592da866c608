/*
 * Activates the plug-in and serves its images and trace output. start publishes the shared
 * instance and reads the tracing flag once. The image registry is filled from the bundle's icons
 * folder, using each file name as its key. getSharedImage caches descriptor-built images under the
 * descriptor's own key.
 */
package com.belretec.kcl.ui.activator;

import com.belretec.ui.activator.WRAbstractUIPlugin;
import com.belretec.ui.jface.AbstractImageDescriptor;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class KclUIPlugin extends WRAbstractUIPlugin
{
	// The plug-in ID
	public static final String PLUGIN_ID = "com.belretec.kcl.ui"; //$NON-NLS-1$

	// The shared instance
	private static KclUIPlugin plugin;
	
	/**
	 * Set only in start from debug slot 0 of "debug/kcl"; while false, trace drops every message.
	 */
	private static boolean fTrace = false;

	// Images
	public static final String IMG_BANNER			= "banner.gif";
	/**
	 * Each constant is both the registry key and the file name looked up under icons/.
	 */
	public static final String IMG_COLLAPSE			= "collapse.png";
	public static final String IMG_EXPAND			= "expand.png";
	public static final String IMG_COLLAPSE_ALL		= "collapse_all.png";
	public static final String IMG_EXPAND_ALL		= "expand_all.png";
	public static final String IMG_FILTER			= "filter.gif";
	public static final String IMG_SHOW				= "show.gif";
	public static final String IMG_HELP				= "help.gif";
			
	/**
	 * The constructor
	 */
	public KclUIPlugin()
	{
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static KclUIPlugin getDefault()
	{
		return plugin;
	}

	@Override
    public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Assigned after super.start returns, so getDefault gives null until start has finished
		// and again once stop begins.
		plugin = this;

		// Read once; changing the debug option later has no effect until the bundle restarts.
		fTrace = getDebugManager().isDebugSlotEnabled(0, "debug/kcl");
	}

	@Override
    public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public void trace(String message)
	{
		if (fTrace)
			debug(message, 0, "debug/kcl", 2, null);
	}
	
	@Override
    protected void initializeImageRegistry(ImageRegistry reg)
	{
		registerImage(reg, IMG_BANNER, IMG_BANNER);
		registerImage(reg, IMG_COLLAPSE, IMG_COLLAPSE);
		registerImage(reg, IMG_EXPAND, IMG_EXPAND);
		registerImage(reg, IMG_COLLAPSE_ALL, IMG_COLLAPSE_ALL);
		registerImage(reg, IMG_EXPAND_ALL, IMG_EXPAND_ALL);
		registerImage(reg, IMG_FILTER, IMG_FILTER);
		registerImage(reg, IMG_SHOW, IMG_SHOW);
		registerImage(reg, IMG_HELP, IMG_HELP);
	}
		
	/**
	 * When the file is missing from the bundle, FileLocator.find returns null and no entry is
	 * made, so getImage for that key returns null.
	 */
	private void registerImage(ImageRegistry registry, String key, String fileName)
	{
		IPath path = new Path("icons/" + fileName);
		try
		{
			URL url = FileLocator.find(getBundle(), path, null);
			if (url != null)
			{
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				registry.put(key, desc);
			}
		}
		catch (Exception e)
		{
			path = null;
		}		
	}
	
	public Image getImage(String key)
	{
		return getImageRegistry().get(key);
	}
	
	public ImageDescriptor getImageDescriptor(String key)
	{
		return getImageRegistry().getDescriptor(key);
	}
	
	public ImageRegistry getImageRegistry()
	{
		return super.getImageRegistry();
	}
	
	/**
	 * ImageRegistry.put rejects a key that is already present, so the lookup comes first; a second
	 * call with an equal key returns the Image built the first time.
	 */
	public Image getSharedImage(AbstractImageDescriptor d)
	{
		String key = d.getKey();
		Image shared = getImageRegistry().get(key);
		if (shared != null)
			return shared;
		getImageRegistry().put(key, d);
		return getImageRegistry().get(key);
	}
}
