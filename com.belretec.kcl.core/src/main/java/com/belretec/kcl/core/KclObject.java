/*
 * Holds a source file name and line number; subclasses set them through protected setters, others
 * only read them.
 */
package com.belretec.kcl.core;

public class KclObject {
	private int fLine;

	private String fFile;

	protected void setLine(int line) {
		this.fLine = line;
	}

	public int getLine() {
		return fLine;
	}

	protected void setFile(String currentFile) {
		this.fFile = currentFile;
	}

	public String getFile() {
		return fFile;
	}
}
