/*
 * Collects parse errors and configuration-file errors in two static lists that every caller
 * shares. Entries are only appended by the add methods, read through live iterators and removed by
 * the clear methods. The lists are plain ArrayLists without synchronization, and adding an entry
 * while one of their iterators is in use makes that iterator fail on its next step.
 */
package com.belretec.kcl.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorHandler {
	/**
	 * Holds a message, a file path, a line and a severity; a line of 0 means no line is known.
	 */
	public static class ErrorEntry {
		private String	fFile;
		private String	fMsg;
		private int		fLine;
		public static final int WARNING = 1;
		public static final int ERROR = 2;

		private int fSeverity = WARNING;
		
		
		/**
		 * Severity and location are set only when the menu has a file. Otherwise the file stays
		 * null, the line stays 0 and the severity stays WARNING whatever was passed. The Symbol
		 * constructor below follows the same rule.
		 */
		public ErrorEntry(String msg, Menu m, int severity) {
			setMsg(msg);
			if (m.getFile() != null) {
				setFile(m.getFile());
				setLine(m.getLine());
				setSeverity(severity);
			}
		}

		public ErrorEntry(String msg, Symbol s, int severity) {
			setMsg(msg);
			if (s.getFile() != null) {
				setFile(s.getFile());
				setLine(s.getLine());
				setSeverity(severity);
			}
		}
		
		public ErrorEntry(String msg, File configFile, int line, int severity) {
			setMsg(msg);
			setLine(line);
			setFile(configFile.getAbsolutePath());
			setSeverity(severity);
		}

		public ErrorEntry(String msg, String file, int severity) {
			setMsg(msg);
			setLine(0);
			setFile(file);
			setSeverity(severity);
		}

		/**
		 * Gives "File:/p/.config:12 syntax error…" when a line is known, and "File:/p/Kconfig msg"
		 * when it is not.
		 */
		@Override
		public String toString() {
			if (getLine() != 0) {
				return new StringBuilder("File:").append(getFile()).append(":")//$NON-NLS-1$ //$NON-NLS-2$
						.append(getLine()).append(" ").append(getMsg()).toString();//$NON-NLS-1$
			}
			return new StringBuilder("File:").append(getFile()).append(" ")//$NON-NLS-1$//$NON-NLS-2$
					.append(getMsg()).toString();
		}

		public void setFile(String fFile) {
			this.fFile = fFile;
		}

		public String getFile() {
			return fFile;
		}

		public void setLine(int fLine) {
			this.fLine = fLine;
		}

		public int getLine() {
			return fLine;
		}

		public void setMsg(String fMsg) {
			this.fMsg = fMsg;
		}

		public String getMsg() {
			return fMsg;
		}

		/**
		 * Private, so severity cannot change after construction.
		 */
		private void setSeverity(int severity) {
			fSeverity = severity;			
		}

		public int getSeverity() {
			return fSeverity;
		}
	}

	private static List<ErrorEntry>	fErrors			= new ArrayList<ErrorEntry>();
	/**
	 * Filled by loadConfig through addConfigError and kept apart from parser errors.
	 */
	private static List<ErrorEntry>	fConfigErrors	= new ArrayList<ErrorEntry>();

	public static void addConfigError(String msg, File file, int line, int severity) {
		fConfigErrors.add(new ErrorEntry(msg, file, line, severity));
	}

	public static void addParseError(String msg, Symbol s, int severity) {
		fErrors.add(new ErrorEntry(msg, s, severity));
	}

	public static void addParseError(String msg, Menu m, int severity) {
		fErrors.add(new ErrorEntry(msg, m, severity));
	}

	public static void addParseError(String msg, String file, int severity) {
		fErrors.add(new ErrorEntry(msg, file, severity));
	}

	public static Iterator<ErrorEntry> getParserErrors() {
		return fErrors.iterator();
	}

	public static Iterator<ErrorEntry> getConfigErrors() {
		return fConfigErrors.iterator();
	}

	public static void clearParseErrors() {
		fErrors.clear();
	}

	public static void clearConfigErrors() {
		fConfigErrors.clear();
	}
}
