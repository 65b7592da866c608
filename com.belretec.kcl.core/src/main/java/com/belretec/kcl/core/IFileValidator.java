package com.belretec.kcl.core;

/**
 * Callback that checks a file path against the object passed as context.
 */
public interface IFileValidator {
	public boolean validateFile (String filePath, Object context);
}
