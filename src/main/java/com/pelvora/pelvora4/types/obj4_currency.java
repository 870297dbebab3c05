/*
 * Holds one currency as a numeric iso_code, an abbreviation and a description. Each is set through
 * a setter that calls the inherited setModified() before assigning, and toString() prints all
 * three together.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_currency extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732497L;
	public static final int IDT = 8; // object type id
	public int    getIso_code() {
		return iso_code;
	}
	public void   setIso_code(int value) {
		setModified();
		this.iso_code = value;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public void   setAbbreviation(String value) {
		setModified();
		this.abbreviation = value;
	}
	public String getDescription() {
		return description;
	}
	public void   setDescription(String value) {
		setModified();
		this.description = value;
	}
	@Override
	public String toString() {
		return new StringBuilder()
        .append("ID="           ) . append( getId())
        .append(" test="        ) . append( getIs_test())
        .append(" iso_code="    ) . append( iso_code)
        .append(" abbreviation=") . append( abbreviation)
        .append(" description=" ) . append( description)
        .toString();
	}
	/**
	 * iso_code is an int with no check on its range or on agreement with abbreviation, and the two
	 * are set independently.
	 */
	private int iso_code;
	private String abbreviation,
	               description;
}
