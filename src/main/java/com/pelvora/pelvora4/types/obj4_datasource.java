/*
 * Names a class by string and carries a public vector of obj4_unidata entries; toString() appends
 * these one per tab-indented line after the header.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Vector;

@Entity
public class obj4_datasource extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732492L;
	public static final int IDT = 13; // object type id
	public String getClassname() {
		return classname;
	}
	public void   setClassname(String value) {
		setModified();
		this.classname = value;
	}
	@Override
	public String toString() {
		return new StringBuilder()
        .append("ID="        ) . append( getId())
        .append(" test="     ) . append( getIs_test())
        .append(" classname=") . append( classname)
        .append(dump_specific_unidata_v())
        .toString();
	}
	/**
	 * A null data gives ""; otherwise the result is a leading "\n" followed by "\n\t" plus each
	 * entry.
	 */
	String dump_specific_unidata_v() {
		if ( data ==  null) return "";
		String  out = "\n";
		for (obj4_unidata x: data)
			out += "\n\t" + x;
		return out;
	}
	private String classname;
	/**
	 * This field is public and outside the setters, so changes to it skip setModified().
	 */
	public Vector<obj4_unidata> data;
}
