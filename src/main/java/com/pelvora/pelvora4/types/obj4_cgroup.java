/*
 * Represents a named group of obj4_unidata members; toString() prints the header line and then
 * each member on its own tab-indented line.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Vector;

@Entity
public class obj4_cgroup extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732499L;
	public static final int IDT = 3; // object type id
	public String getName() {
		return name;
	}
	public void   setName(String value) {
		setModified();
		this.name = value;
	}
	@Override
	public String toString() {
		return new StringBuilder()
        .append("ID="             ) . append( getId())
        .append(" test="          ) . append( getIs_test())
        .append(" name="          ) . append( name                 )
        .append(dump_specific_unidata_v())
        .toString();

	}
	/**
	 * A null members gives ""; otherwise the result is "\n" followed by "\n\t"+x for each element,
	 * so members A and B give "\n\n\tA\n\tB" and an empty vector gives "\n".
	 */
	String dump_specific_unidata_v() {
		if ( members == null) return "";
		String  out = "\n";
		for (obj4_unidata x: members)
			out += "\n\t" + x;
		return out;
	}

	private String name;
	public Vector<obj4_unidata> members;
}
