/*
 * Pairs one contract id with one cgroup id as two plain ints; each setter calls setModified()
 * first. Unlike the sibling types, this class carries no @Entity annotation.
 */
package com.pelvora.pelvora4.types;

public class obj4_contract_cgroup extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -6639277249946172841L;
	public static final int IDT = 6; // object type id
	public int    getContract_id() {
		return contract_id;
	}
	public void   setContract_id(int value) {
		setModified();
		this.contract_id = value;
	}
	public int    getCgroup_id() {
		return cgroup_id;
	}
	public void   setCgroup_id(int value) {
		setModified();
		this.cgroup_id = value;
	}
	@Override
	public String toString() {
		return new StringBuilder()
        .append("ID="         ) . append( getId())
        .append(" test="      ) . append( getIs_test())
        .append(" contract_id=") . append( contract_id)
        .append(" cgroup_id=" ) . append( cgroup_id )
        .toString();
	}
	/**
	 * Both ids default to 0, and nothing here checks them against stored objects.
	 */
	private int contract_id,
	            cgroup_id;
}
