package com.pelvora.pelvora4.types;

/**
 * Способ резервного копирования.
 */
public enum BackupMethod {
	/**
	 * Constant names are lowercase, so valueOf accepts only these exact spellings.
	 */
	local, ftp, scp
}
