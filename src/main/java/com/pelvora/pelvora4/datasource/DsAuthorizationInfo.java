/*
 * Authorization decision for an accounting unit, built from a known unit (defaulting to PERMIT),
 * from an unmatched accounting record (NOTFOUND), or from a bare action.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_acctunit;

abstract class DsAuthorizationInfo {
	public obj4_acctunit unit;

	public enum AuthAction {
		// @formatter:off
		UNKNOWN
		, PERMIT
		, BLOCK
		, RESTRICT
		, FLUSHALL
		, NOTFOUND
		// @formatter:on
	}

	public AuthAction action;
	public String restrict_rule;
	public int ds_id;
	public long seq;

	public DsAuthorizationInfo(obj4_acctunit u) {
		unit = u;
		action = AuthAction.PERMIT;
		restrict_rule = null;
	}

	/**
	 * Builds a placeholder unit whose IP is the record's source address, with the destination
	 * address passed to setLastactive.
	 */
	public DsAuthorizationInfo(DsAccountingInfo ds_item) {
		action = AuthAction.NOTFOUND;
		unit = new obj4_acctunit();
		unit.setIp(ds_item.ip_src);
		unit.setLastactive(ds_item.ip_dst);
	}

	public DsAuthorizationInfo(AuthAction ac) {
		action = ac;
	}

	@Override
	public String toString() {
		return "AI " + seq + " id=" + unit.getId() + ", IP=" + Utils.longToString(unit.getIp()) + ", action=" + action + ", ds=" + ds_id;
	}
}
