/*
 * Approves writing to a file path. A path with no matching workspace file passes at once;
 * otherwise the workspace's edit validation, given the caller's context, decides.
 */
package com.belretec.kcl.core;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;

public class ResourceFileValidator implements IFileValidator {

	@Override
	public boolean validateFile(String filePath, Object context) {
		File file = new File(filePath);
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(file.toURI());
		if (files.length != 0) {
			IStatus status = ResourcesPlugin.getWorkspace().validateEdit(files,
					context);
			if (!status.isOK()) {
				return false;
			}
		}
		return true;
	}
}
