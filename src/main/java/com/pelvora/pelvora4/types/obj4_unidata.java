/*
 * Holds one named attribute value for a module, identified by module name and key, as a Morphia
 * entity built on obj4. Every setter calls the inherited setModified before storing its argument,
 * so any write marks the object as changed, even one that repeats the current value or stores
 * null. toString renders the inherited id and test flag, then the four string fields, and prints
 * null for any field not yet set.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_unidata extends obj4{
	final public static String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732494L;
	public static final int IDT=11;
	private String mod_name;
	private String mod_key;
	private String attribute_name;
	private String attribute_value;  

	public obj4_unidata(){ super();}



	public String getMod_name(){
		return mod_name;
	}
	public void setMod_name(String param){
		setModified();
		this.mod_name = param;				
	}

	public String getMod_key(){
		return mod_key;
	}
	public void setMod_key(String param){
		setModified();
		this.mod_key = param;				
	}

	public String getAttribute_name(){
		return attribute_name;
	}
	public void setAttribute_name(String param){
		setModified();
		this.attribute_name = param;				
	}

	public String getAttribute_value(){
		return attribute_value;
	}
	public void setAttribute_value(String param){
		setModified();
		this.attribute_value = param;				
	}

	/**
	 * Fields appear in declaration order, as in "ID=... test=... mod_name=x mod_key=y
	 * attribute_name=a attribute_value=b".
	 */
	public String toString(){
		StringBuilder buf=new StringBuilder();
		buf.append("ID=");
		buf.append(this.getId());
		buf.append(" test=");
		buf.append(this.getIs_test());
		buf.append(" mod_name=");
		buf.append(this.mod_name);     
		buf.append(" mod_key=");
		buf.append(this.mod_key);              
		buf.append(" attribute_name=");
		buf.append(this.attribute_name);                     
		buf.append(" attribute_value=");
		buf.append(this.attribute_value);                               
		return buf.toString();   
	}                          

}
