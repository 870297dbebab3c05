/*
 * Checks one object against a one-field "field=value" query by calling that field's getter through
 * reflection and comparing the result by type; any exception along the way yields false.
 */
package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.types.obj4;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public final class Search {
	
	
	
	static Logger logger = Logger.getLogger(Search.class);
	
	
	/**
	 * @param object_type - suffix of the class name com.pelvora.pelvora4.types.obj4_*
	 * @param query - "field=value"; "*" as value matches any object
	 * @return true, if object matches the query, otherwise false
	 */
	public static boolean searchInObject(obj4 obj, String object_type, String query) {
		try {
			if (query.length() == 0) return true;
			// Only the first '=' splits the query; without one, substring gets -1 and throws,
			// which ends in false.
			int eq_pos = query.indexOf('=');
			String where = query.substring(0, eq_pos);
			String what = query.substring(eq_pos+1);
			
			Class c = Class.forName("com.pelvora.pelvora4.types.obj4_" + object_type);
			Method m = c.getMethod("get" + where.substring(0, 1).toUpperCase() + where.substring(1));
			Object value =  m.invoke(obj);
			// The getter is resolved and called before this check, so "*" on a field with no
			// getter still returns false.
			if (what.equals("*")) {
				return true;
			}
			if (where.equalsIgnoreCase("id")) {
				// The value is parsed as int (non-numeric gives 0) and compared with equals, so
				// only an Integer result can match.
				if (value.equals(Utils.safeParseInt(what, 0))) return true;
				return false;
			}
			if (value instanceof String) {
				// Strings match case-insensitively as substrings, e.g. "ab" matches "xABy"; other
				// types need an exact toString match.
				if (((String) value).toLowerCase().contains(what.toLowerCase())) 
					return true;
				else return false;
			}
			else {
				if (value == null) return false;
				if (value.toString().equals(what)) return true;
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
