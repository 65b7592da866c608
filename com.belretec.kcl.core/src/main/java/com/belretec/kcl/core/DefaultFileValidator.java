package com.belretec.kcl.core;

import java.io.File;

/**
 * Default implementation of IFileValidator, accepts a file if it does not exist
 * yet or if it is writable.
 */
public class DefaultFileValidator implements IFileValidator {

	/**
	 * A missing file passes, since it can still be created; an existing one passes only when
	 * writable.
	 */
	@Override
	public boolean validateFile(String filePath, Object context) {
		File file = new File(filePath);
		if (file.exists()) {
			return file.canWrite();
		}
		return true;
	}
}
