package com.pelvora.pelvora4.license;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads a licence file for {@link LicenseManager}. This build holds no key to verify a licence
 * with, so no licence is accepted and the product runs unlicensed.
 */
final class LicenseUtils {
	static Logger logger = Logger.getLogger(LicenseUtils.class);

	/**
	 * Always warns and returns null; the file is never read.
	 */
	static Properties read_license(File licfile) {
		logger.warn("Licence " + licfile + " can not be verified: running unlicensed");
		return null;
	}
}
