package com.pelvora.pelvora4.report;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Загрузчик языковых ресурсов. Загружает файл по-умолчанию и поверх него файл для языка, если он найден.
 * 
 * 
 */
public class ResourceLoader extends Properties {

    private static final long serialVersionUID = 1L;

    protected static Logger logger = Logger.getLogger(ResourceLoader.class);

    private String lang;

    /**
     * Конструктор
     * 
     * @param name
     */
    public ResourceLoader(String name) {
	loadResource(name);
	lang = Locale.getDefault().getLanguage();
	// The base file is loaded first and the language file second, so keys in the language file
	// replace base values. The language file is skipped for "en", so the base file serves English.
	if (!"en".equals(lang)) {
	    loadResource(name + "_" + lang);
	}
    }

    /**
     * Локализованный конструктор
     * 
     * @param name
     * @param lang
     */
    public ResourceLoader(String name, String lang) {
	this.lang = lang;
	loadResource(name);
	// Unlike the default constructor, this always tries the language file, even for "en". A
	// missing language file only logs an error, and the base values stay.
	loadResource(name + "_" + lang);
    }

    public String getLang() {
	return lang;
    }

    /**
     * Читает ресурс по имени в классе
     * 
     * @param filename
     */
    protected void loadResource(String filename) {
	try {
	    // A name without a leading slash resolves against the package of the runtime class, so a
	    // subclass looks in its own package.
	    InputStream in = getClass().getResourceAsStream(filename + ".properties");
	    if (in != null) {
		try {
		    // Read through a UTF-8 reader, because Properties.load(InputStream) assumes
		    // ISO-8859-1.
		    load(new InputStreamReader(in, "UTF-8"));
		} finally {
		    in.close();
		}
	    } else {
		logger.error("Resource " + filename + ".properties not found");
	    }
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	}
    }

}
