package com.belretec.kcl.ui;

import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.ui.jface.AbstractImageDescriptor;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Holds one lazily built static ImageRegistry for the plugin's icons and for composite tree
 * images.
 */
public class KclUIImages {

   private static Display display = null;
   private static URL ICON_BASE_URL = null;

   private static ImageRegistry imageRegistry;

   /**
    * Without a running plugin, this must be called before the registry is first built. If it is
    * not, the base URL stays null and every icon becomes the missing image.
    */
   public static void init(Display d, URL iconBase) {
      display = d;
      ICON_BASE_URL = iconBase;
   }
   private static void  declareImages () {
      // This check only runs when assertions are enabled.
      assert ( display != null );
      declareRegistryImage("menu", "menu.gif");	 //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("valueHex", "valueHex.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("valueInt", "valueInt.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("valueMod", "valueMod.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("valueNo", "valueNo.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("valueString", "valueString.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("valueYes", "valueYes.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("comment", "comment.gif");  //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("error", "ovr16/error_co.gif");  //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("warning", "ovr16/warning_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("changed", "ovr16/changed_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("new", "ovr16/new_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("choice", "valueChoice.gif"); //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("menu-invisible", "menu-invisible.gif");   //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("kce-node", "kernelconfig-node.gif");  //$NON-NLS-1$ //$NON-NLS-2$
      declareRegistryImage("layer", "ovr16/layer_co.gif");  //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Declare an Image in the registry table.
    * @param key   The key to use when registering the image
    * @param path  The path where the image can be found.
    * This path is relative to the icon base URL.
    */
   private static final void declareRegistryImage(String key, String path) {
      // A null base URL or a malformed path leaves the missing-image descriptor, so declaring an
      // image never fails.
      ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
      try {
         desc = ImageDescriptor.createFromURL(makeIconFileURL(path));
      } catch (MalformedURLException e) {
         // keep the missing image descriptor
      }
      imageRegistry.put(key, desc);
   }

   public static ImageRegistry getImageRegistry(){
      if (imageRegistry == null) {
         initializeImageRegistry();
      }
      return imageRegistry;
   }

   /**
    * Initialize the image registry by declaring all of the required
    * graphics. This involves creating JFace image descriptors describing
    * how to create the required image.
    */
   public static ImageRegistry initializeImageRegistry() {
      // When the plugin is active, its "icons/" entry and the workbench display replace any values
      // passed to init.
      if (KclUIPlugin.getDefault() != null ) {
         URL url = KclUIPlugin.getDefault().getBundle().getEntry("icons/"); //$NON-NLS-1$
         KclUIImages.init(PlatformUI.getWorkbench().getDisplay(), url);
      }
      imageRegistry = new ImageRegistry(display);
      declareImages();
      return imageRegistry;
   }

   static public Image getImage(String key) {
      return getImageRegistry().get(key);
   }

   static public ImageDescriptor getImageDescriptor(String key){
      return getImageRegistry().getDescriptor(key);
   }

   private static URL makeIconFileURL(String iconPath) throws MalformedURLException {
      if (ICON_BASE_URL == null) {
         throw new MalformedURLException();
      }
      // Paths are resolved against the icon base, for example "ovr16/error_co.gif" under "icons/".
      return new URL(ICON_BASE_URL, iconPath);
   }

   /**
    * put is reached only on a cache miss, because ImageRegistry.put rejects a key that is already
    * in use.
    */
   static public Image getSharedImage (AbstractImageDescriptor d) {
      String key = d.getKey();
      Image shared = getImageRegistry().get(key);
      // is it in cache ?
      if ( shared != null) {
         return shared;
      }
      // no? Then add it.
      getImageRegistry().put(key, d);
      return getImageRegistry().get(key);
   }

   static public Image getSharedImage (ImageDescriptor d) {
      // Keyed by toString(), so each distinct string creates its own registry entry.
      String key = d.toString();
      Image shared = getImageRegistry().get(key);
      // is it in cache ?
      if ( shared != null) {
         return shared;
      }
      // no? Then add it.
      getImageRegistry().put(key, d);
      return getImageRegistry().get(key);
   }

   static public Image getSharedImage (String key, ImageDescriptor d) {
      Image shared = getImageRegistry().get(key);
      // is it in cache ?
      if ( shared != null) {
         return shared;
      }
      // no? Then add it.
      getImageRegistry().put(key, d);
      return getImageRegistry().get(key);
   }
}
