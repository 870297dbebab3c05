/*
 * Describes one file entry by name, path, a script string, a line limit, and viewonly and reverse
 * flags. Each setter calls setModified() first, and toString() prints all six fields.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_extfile extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732483L;
	public static final int IDT = 23; // object type id
	public String getName() {
		return name;
	}
	public void   setName(String value) {
		setModified();
		this.name = value;
	}
	public String getPath() {
		return path;
	}
	public void   setPath(String value) {
		setModified();
		this.path = value;
	}
	public boolean getViewonly() {
		return viewonly;
	}
	/**
	 * viewonly and reverse are independent flags with no effect inside this class.
	 */
	public void   setViewonly(boolean value) {
		setModified();
		this.viewonly = value;
	}
	public String getScript() {
		return script;
	}
	/**
	 * script is opaque text, and this class never runs or parses it.
	 */
	public void   setScript(String value) {
		setModified();
		this.script = value;
	}
	public int    getMaxlines() {
		return maxlines;
	}
	/**
	 * maxlines is stored unchecked, so zero or negative values are kept as given.
	 */
	public void   setMaxlines(int value) {
		setModified();
		this.maxlines = value;
	}
	public boolean getReverse() {
		return reverse;
	}
	public void   setReverse(boolean value) {
		setModified();
		this.reverse = value;
	}
	@Override
	public String toString() {
		return new StringBuilder()
        .append("ID="      )  . append( getId())
        .append(" test="   )  . append( getIs_test())
        .append(" name="   )  . append( name)
        .append(" path="   )  . append( path)
        .append(" viewonly=") . append( viewonly)
        .append(" script=" )  . append( script)
        .append(" maxlines=") . append( maxlines)
        .append(" reverse=")  . append( reverse)
        .toString();
	}
	/**
	 * The flags default to false, maxlines to 0 and the strings to null.
	 */
	private boolean viewonly, reverse;
	private String name, path, script;
	private int maxlines;
}
