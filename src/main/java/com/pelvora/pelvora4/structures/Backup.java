package com.pelvora.pelvora4.structures;

import org.apache.log4j.Logger;

/**
 * <h1>PELVORA BackUP coordinator</h1>
 */
public class Backup {
	// depth of backup generation from newer to older
	// every position in array pointed in minutes
	public final static int schedule[] = { 15, 30, 60, 120, 360, 720, 1440, 2*24*60, 7*24*60, 30*24*60, 90*24*60 };

	/**
	 * Schedule values run from 15 minutes to 90 days, newest generation first.
	 */
	static Logger logger = Logger.getLogger(Backup.class);

	public static void backup(String directory, String filename) {
	}
}
