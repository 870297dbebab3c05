/*
 * Looks up message strings in the "messages" resource, using one default loader plus a cache of
 * per-language loaders created on first request. A key that a language lacks falls back to the
 * default loader. A MissingResourceException yields the key wrapped in '!'.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.report.ResourceLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

public class Messages extends ResourceLoader {
	private static final long serialVersionUID = 1L;
	private static ResourceLoader RESOURCE_BUNDLE = new Messages();
	/**
	 * The default loader's language is never stored here; RESOURCE_BUNDLE serves it.
	 */
	private static final Map<String, ResourceLoader> resources = new HashMap<String, ResourceLoader>();

	protected Messages() {
		super("messages");
	}

	protected Messages(String lang) {
		super("messages", lang);
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getProperty(key);
		} catch (MissingResourceException e) {
			// '!' + key is string concatenation, so the key title gives !title!.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, String lang) {
		try {
			if (lang != null) {
				ResourceLoader resource = resources.get(lang);
				// A lang equal to the default's language skips creation and leaves resource null,
				// so the default answers below.
				if (resource == null && !lang.equals(RESOURCE_BUNDLE.getLang())) {
					resource = new Messages(lang);
					resources.put(lang, resource);
				}
				if (resource != null) {
					String value = resource.getProperty(key);
					if (value != null) {
						return value;
					}
				}
			}
			return RESOURCE_BUNDLE.getProperty(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the loader itself, which is a Properties, using the same per-language caching as
	 * getString(key, lang); a null lang gives the default.
	 */
	public static Properties getProperties(String lang) {
		if (lang != null) {
			ResourceLoader resource = resources.get(lang);
			if (resource == null && !lang.equals(RESOURCE_BUNDLE.getLang())) {
				resource = new Messages(lang);
				resources.put(lang, resource);
			}
			if (resource != null) {
				return resource;
			}
		}
		return RESOURCE_BUNDLE;
	}
}
