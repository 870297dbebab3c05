/*
 * Looks up report strings in the messages bundle. A default loader serves keys requested without a
 * language, while getString with a language caches one loader per language in a static map and
 * falls back to the default loader.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.ResourceLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Report messages
 * 
 */
public class Messages extends ResourceLoader {
	private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$
	private static final ResourceLoader RESOURCE_BUNDLE = new Messages();
	
	private static final Map<String, ResourceLoader> resources = new HashMap<String, ResourceLoader>();
	
    protected Messages() {
		super(BUNDLE_NAME);
	}
    protected Messages(String lang) {
		super(BUNDLE_NAME, lang);
	}
    
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getProperty(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	/**
	 * A language equal to the default loader's is never cached and goes straight to the default,
	 * and a null value from a language loader falls back too. MissingResourceException yields the
	 * key between exclamation marks, e.g. !FlowReport.descr!.
	 */
	public static String getString(String key, String lang){
		try {
			if(lang!=null){
				ResourceLoader resource = resources.get(lang);
				if(resource==null){
					if(!lang.equals(RESOURCE_BUNDLE.getLang())){
						resource = new Messages(lang);
						resources.put(lang, resource);
					}
				}
				
				if(resource!=null){
					String value = resource.getProperty(key);
					if(value!=null) return value;
				} 
			}
			
			return RESOURCE_BUNDLE.getProperty(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}

	}
	
}
