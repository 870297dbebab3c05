/*
 * Describes one configurable engine parameter: its display name, description, storage key, default
 * value, value type, and the allowed choices for SELECT.
 */
package com.pelvora.pelvora4.tariff;

public class TariffEngineParams {
	
	public final static String svnRevision = "$Rev$";
	
	public enum paramtype {INTEGER,LONG,DOUBLE,STRING,SELECT};

	private String name;
	private String description;
	private String dbkey;
	private String default_value;
	
	private paramtype type;
	private String[] type_select;
	
	public TariffEngineParams(String name, String description, String dbkey, String default_value,paramtype t,String[] dc) {
		this.name=name;
		this.description = description;
		this.dbkey = dbkey;
		this.default_value = default_value;
		this.type = t;
		this.type_select = dc;
	}
	
	/**
	 * The summary shows only the name and key, ending with a newline.
	 */
	public String dump()  {
		return new String(new StringBuilder("NAME=").append(this.name)
				.append(", KEY=").append(this.dbkey)
				.append("\n")
				);
	}
}
