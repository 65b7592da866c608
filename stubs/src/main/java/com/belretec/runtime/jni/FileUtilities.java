/*
 * Stand-in for the maker's runtime library (com.belretec.runtime.jni), which can't be had here:
 * only the members this project calls.
 */
package com.belretec.runtime.jni;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtilities {

	/** Reads the whole text of the reader. */
	public static String readerToString(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) > 0) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	/** Copies from to to, replacing to. */
	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
