/*
 * Tracks the files a parse opens, relative to one root directory. init sets the root and pushes
 * the starting name. nextFile expands '$' segments from constant symbols, normalises the name,
 * skips repeats, opens the file and pushes its name on a stack that doneFile pops. Names opened by
 * nextFile are kept in order for getFilesIterator, but the starting name is not.
 */
package com.belretec.kcl.core;

import com.belretec.kcl.core.parser.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileManager {
	private List<String>	fFiles = new ArrayList<String>();
	private String 			fRootDir;
	private String			fCurrentFileString;
	private Stack<String>	fFileStack 		= new Stack<String>();
	private SymbolManager	fSymManager;

	public void init(String dir, String filename, SymbolManager symManager) {
		fRootDir = dir;
		fFileStack.clear();
		fFileStack.push(filename);
		fSymManager = symManager;
	}
	
	/**
	 * Returns null for a name already opened, so each file is read once. An absolute name under
	 * the root becomes its root-relative key: root /proj and /proj/arch/Kconfig give arch/Kconfig,
	 * with the device dropped, but the absolute file is still opened. A relative name is opened
	 * against the root.
	 */
	public FileInputStream nextFile(String filename) throws ParseException, FileNotFoundException {
		filename = resolvePath(filename);
		File f = new File (filename);
		
		if (f.isAbsolute()) {
			IPath p = new Path (filename);
		
			IPath root = new Path (fRootDir);
			if (root.isPrefixOf(p)) {
				filename = p.removeFirstSegments(root.segmentCount()).setDevice(null).toOSString();
			}
		} else {
			f = new File (fRootDir, filename);
		}

		if (fFiles.contains(filename)) {
			return null;
		} 
		
		fFileStack.push(filename);
		fFiles.add(filename);
		fCurrentFileString = filename;
		
		if (!f.exists()) {
			throw new ParseException("failed to load file " + f.getAbsolutePath());
		} else {
			return new FileInputStream(f);
		}
	}
	
	public void doneFile() {
		fFileStack.pop();
	}

	public String getCurrentFile() {
		return fCurrentFileString;
	}

	/**
	 * Reads the stack top, so after doneFile it returns to the enclosing file, while
	 * getCurrentFile keeps the last name opened.
	 */
	public String getCurrentFilePlain() {
		return fFileStack.peek();
	}
	
	public Iterator<String> getFilesIterator() {
		return fFiles.iterator();
	}

	private void copyStream(InputStream in, OutputStream out)
            throws IOException {
        assert in != null;
        assert out != null;

        final byte[] buf = new byte[4 * 1024]; // 4K buffer

        int len;
        while((len = in.read(buf)) != -1) {
        	out.write(buf, 0, len);
        }
    }

	public void copyFile(File src, File dest) throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			copyStream(in, out);
		} finally {
			// Errors from closing the input and flushing the output are swallowed, but an error
			// from closing the output still propagates.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.flush();
				} catch (IOException e) {
				}
				out.close();
			}
		}
	}

	// replaces path segments containing '$' with the value of the matching constant symbol
	private String resolvePath(String path) {
		if (path.indexOf("$") == -1) {
			return path;
		}
		IPath p = new Path (path);
		IPath newPath = null;
		for (int i = 0; i < p.segmentCount(); i++) {
			String part = p.segment(i);
			String value = part;
			if (value.indexOf("$") != -1) {
				// If the lookup of segment $ARCH gives a constant whose string value is x86, then
				// $ARCH/Kconfig becomes x86/Kconfig; a failed lookup keeps the segment as written.
				Symbol s = fSymManager.symFindConst(part);
				if (s != null) {
					value = s.symGetStringValue();
				}
			}
			if (newPath == null) {
				// an absolute path keeps its device and leading separator
				newPath = p.isAbsolute() ? p.removeLastSegments(p.segmentCount()).append(value) : new Path (value);
			} else {
				newPath = newPath.append(value);
			}
		}
		return newPath.toString();
	}

}
