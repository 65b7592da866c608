package com.belretec.kcl.ui;

/**
 * Help context ids for the KCL  UI View and Dialogs.
 * <p>
 * This interface contains constants only; it is not intended to be implemented
 * or extended.
 * </p>
 */
public interface IWRKclUIHelpContextIds {

	/**
	 * Each id is the prefix plus a name, for example "com.belretec.kcl.ui.kconfig_view".
	 */
	public static final String PREFIX = "com.belretec.kcl.ui."; //$NON-NLS-1$
	public static final String FIND_OPTION_DIALOG = PREFIX + "find_option_dialog";	 //$NON-NLS-1$
	public static final String KCONFIG_VIEW_HELP =  PREFIX + "kconfig_view"; //$NON-NLS-1$
}
