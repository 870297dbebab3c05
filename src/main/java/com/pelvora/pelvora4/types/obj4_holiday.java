/*
 * Records one calendar entry with a date, an original and an overrided DayType, and a description.
 * Each is set through a setter that calls setModified() first.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Date;

@Entity
public class obj4_holiday extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732486L;
	public static final int IDT = 18; // object type id
	/**
	 * Returns the stored Date itself, which is mutable, so changing it through that reference
	 * skips setModified().
	 */
	public Date getDate() {
		return date;
	}
	/**
	 * Takes milliseconds since the epoch and wraps them in a new Date, so the setter takes a long
	 * while the getter returns a Date.
	 */
	public void setDate(long value) {
		setModified();
		this.date = new Date( value );
	}
	public DayType getOriginal() {
		return original;
	}
	public void setOriginal(DayType value) {
		setModified();
		this.original = value;
	}
	public DayType getOverrided() {
		return overrided;
	}
	public void setOverrided(DayType value) {
		setModified();
		this.overrided = value;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String value) {
		setModified();
		this.description = value;
	}
	@Override
	public String toString() {
		// date prints through Date.toString(), which uses the default time zone, and a null date
		// prints as "null".
		return new StringBuilder()
			.append("ID="         ) . append( getId())
			.append(" test="      ) . append( getIs_test())
			.append(" date="      ) . append( date)
			.append(" original="  ) . append( original)
			.append(" overrided=" ) . append( overrided)
			.append(" description=") . append( description)
			.toString();
	}

	private Date date;
	private DayType original, overrided;
	private String description;
}
