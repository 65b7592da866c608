package com.belretec.kcl.core;

/**
 * Callback that checks a file path against the object passed as kclPlugin.
 */
public interface IFileValidator {
	public boolean validateFile (String filePath, Object kclPlugin);
}
