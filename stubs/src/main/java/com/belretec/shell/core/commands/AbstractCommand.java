/*
 * Stand-in for the maker's command shell library (com.belretec.shell.core.commands), which can't
 * be had here: only the members this project calls.
 */
package com.belretec.shell.core.commands;

/**
 * The maker's command shell is not part of this build, so no command ever runs.
 */
public abstract class AbstractCommand {

	/** Whether a shell command is running: never, here. */
	public static boolean isExecuting() {
		return false;
	}
}
