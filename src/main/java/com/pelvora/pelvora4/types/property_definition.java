/*
 * Describes one configurable property: a display name, a description, a dbkey, a default held as
 * text, a value type from paramtype and a mandatory flag, with option strings kept separately.
 * Unlike the obj4_ entity types, its setters assign fields directly without calling setModified.
 * The class carries no @Entity annotation.
 */
package com.pelvora.pelvora4.types;

public class property_definition extends obj4{

	private static final long serialVersionUID = -2928476225043433311L;

	public enum paramtype{
		INTEGER,
		LONG,
		DOUBLE,
		STRING,
		OPTIONS,
	}
	
	private String name;
	private String description;
	private String dbkey;
	private String default_value;
	private paramtype type;
	private boolean isMandatory;
	private String[] type_options;
	
	public property_definition(){
		super();
	}
	
	/**
	 * Leaves type_options null; only setType_options fills it.
	 */
	public property_definition(String name, String description, String dbkey,
			String defaultValue, paramtype type, boolean isMandatory) {
		super();
		this.name = name;
		this.description = description;
		this.dbkey = dbkey;
		this.default_value = defaultValue;
		this.type = type;
		this.isMandatory = isMandatory;
	}
	
	/**
	 * Shows only the name, dbkey and mandatory flag and ends in a newline, for example "NAME=Port,
	 * KEY=port, MAN=true\n", so several results concatenate one per line.
	 */
	public String toString(){
		return new String(new StringBuilder().append("NAME=").append(name).append(", KEY=").append(dbkey).append(", MAN=").append(isMandatory).append("\n").toString());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDbkey() {
		return dbkey;
	}

	public void setDbkey(String dbkey) {
		this.dbkey = dbkey;
	}

	public String getDefault_value() {
		return default_value;
	}

	public void setDefault_value(String defaultValue) {
		default_value = defaultValue;
	}

	public paramtype getType() {
		return type;
	}

	public void setType(paramtype type) {
		this.type = type;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	/**
	 * Returns the stored array itself, so edits to its elements change this definition.
	 */
	public String[] getType_options() {
		return type_options;
	}

	public void setType_options(String[] typeOptions) {
		type_options = typeOptions;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
