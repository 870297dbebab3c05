/*
 * Describes one tariff parameter on obj4: a name, a description, a dbkey, a default as text, a
 * value type from its own paramtype enum, and an array of selectable strings. Setters assign
 * fields directly without calling setModified. dump gives a short line with name and key, while
 * toString also adds the default, the type and the select list.
 */
package com.pelvora.pelvora4.types;

public class ss_tariff extends obj4{

	private static final long serialVersionUID = -5390831760551020111L;

	public enum paramtype{
		INTEGER,
		LONG,
		DOUBLE,
		STRING,
		SELECT,
	}

	private String name;
	private String description;
	private String dbkey;
	private String default_value;
	private paramtype type;
	private String[] type_select;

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

	public String[] getType_select() {
		return type_select;
	}

	public void setType_select(String[] typeSelect) {
		type_select = typeSelect;
	}

	public ss_tariff(){
		super();
	}

	/**
	 * Stores the type_select array reference as passed, so later edits by the caller show through,
	 * and a null stays null.
	 */
	public ss_tariff(String name, String description, String dbkey, 
			String default_value, paramtype type, String[] type_select) {
		super();
		this.name = name;
		this.description = description;
		this.dbkey = dbkey;
		this.default_value = default_value;
		this.type = type;
		this.type_select = type_select;
	}

	public String dump() {
		return new String(new StringBuilder().append("NAME=").append(name).append(", KEY=").append(dbkey).append(" ").toString());
	}

	/**
	 * Puts a comma after each option, so {"low","high"} gives SEL=[low,high,] and a null array
	 * gives SEL=[]. The type prints as the enum constant name, or as null if unset.
	 */
	public String toString(){
		String s="";
		if (type_select != null){
			for (int j=0; j < type_select.length;j++)
				s += type_select[j]+",";
		}
		return new String(new StringBuilder().append("NAME=").append(name).append(", KEY=").append(dbkey)
				.		append(", DEF=").append(default_value)
				.		append(", TYPE=").append(type)
				.		append(", SEL=[").append(s).append("]").toString());
	}
}
