/*
 * Holds the plug-in's translatable UI strings: Eclipse NLS fills each public static String field
 * from a properties bundle when the class is first initialized, so callers just read the fields.
 */
package com.belretec.kcl.ui.nls;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the bundle, which NLS resolves to Messages.properties in this package plus any
     * locale-specific variants.
     */
    private static final String BUNDLE_NAME = "com.belretec.kcl.ui.nls.Messages"; //$NON-NLS-1$

    /**
     * NLS assigns values by reflection on field names, so each field name must match a key in the
     * bundle exactly.
     */
    public static String KclTreeComponent_0;
    public static String KclTreeComponent_1;
    public static String KclTreeComponent_2;
    public static String KclTreeComponent_3;
    public static String FindOptionDialog_0;
    public static String FindOptionDialog_1;
    public static String FindOptionDialog_2;
    public static String FindOptionDialog_3;
    public static String FindOptionDialog_4;
    public static String FindOptionDialog_5;
    public static String FindOptionDialog_6;
    public static String FindOptionDialog_7;
    public static String FindOptionDialog_8;
    public static String FindOptionDialog_9;
    public static String FindOptionDialog_10;
    public static String FindOptionDialog_11;
    public static String FindOptionDialog_12;
    public static String FindOptionDialog_13;
    public static String FindOptionDialog_14;
    public static String FindOptionDialog_15;
    public static String HelpTooltip_0;

    static {
        // initializing resources from Messages.properties file
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
