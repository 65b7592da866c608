/*
 * Stand-in for the maker's UI library (com.belretec.ui.activator), which can't be had here:
 * only the members this project calls.
 */
package com.belretec.ui.activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A UI plug-in that writes to its own log and traces through the platform's debug options.
 */
public abstract class WRAbstractUIPlugin extends AbstractUIPlugin {

	/** Tells which debug slots are on. */
	public class DebugManager {
		/** On when the platform's debug option "plug-in id/name" is "true"; the slot number is not used. */
		public boolean isDebugSlotEnabled(int slot, String name) {
			return "true".equalsIgnoreCase(Platform.getDebugOption(getBundle().getSymbolicName() + "/" + name)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private final DebugManager fDebugManager = new DebugManager();

	public DebugManager getDebugManager() {
		return fDebugManager;
	}

	/** Prints a trace line to standard output, as platform tracing does; slot and level are not used. */
	public void debug(String message, int slot, String name, int level, Throwable t) {
		System.out.println(getBundle().getSymbolicName() + "/" + name + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
		if (t != null)
			t.printStackTrace(System.out);
	}

	public void logError(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public void logWarning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	public void logInfo(String message, Throwable t) {
		log(IStatus.INFO, message, t);
	}

	private void log(int severity, String message, Throwable t) {
		getLog().log(new Status(severity, getBundle().getSymbolicName(), message, t));
	}
}
