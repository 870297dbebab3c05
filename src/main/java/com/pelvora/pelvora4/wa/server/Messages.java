/*
 * Looks up text by key from the resource loaded as "messages"; a missing key returns the key
 * between exclamation marks, e.g. !title!.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.report.ResourceLoader;

import java.util.MissingResourceException;

public class Messages  extends ResourceLoader{

	private static final long serialVersionUID = 1L;
	private static final ResourceLoader RESOURCE_BUNDLE = new Messages();
	
	protected Messages() {
		super("messages");
	}
	
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getProperty(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
