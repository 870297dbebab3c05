/*
 * Decides how an accounting record relates to one accounting unit and stores the outcome as an
 * integer TagSet key. The constructor does all the work. SNMP records match switchport units by id
 * and direction, RADIUS records match IP units by id and then by the record's own address, and
 * other records match IP units by address and netmask. getKey and toString only read the result.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.obj4_acctunit;

public final class DsMatchResult {
	public static final int MATCH_NONE = 0;
	public static final int MATCH_SRC = 1;
	public static final int MATCH_DST = 2;
	public static final int MATCH_BOTH = 4;
	public static final int MATCH_ANY = 8;
	/**a TagSet key to be returned by a match function 
	 */
	private int key = 0;
	
	public DsMatchResult(obj4_acctunit au, DsAccountingInfo ds_item, TagSet tag_subtree) {
		boolean m_src = false, m_dst = false;
		if (ds_item.type == DsDataType.SNMP && UnitType.Switchport.name().equals(au.getUnittype())) {
			if (ds_item.au_id != au.getId())
				return;
			if (ds_item.direction == 1)
				m_dst = true;
			else if (ds_item.direction == 0)
				m_src = true;
		} else {
			if ( ! UnitType.IP.name().equals(au.getUnittype()))
				return;
			long au_ip = 0;
			int au_maskbits = 0;
			if (ds_item.type == DsDataType.RADIUS) {
				if (ds_item.au_id != au.getId())
					return;
				// The source address is used unless it equals Utils.MAX_IP - 1, in which case the
				// destination address stands for the unit; that address is then compared as an
				// exact /32.
				if (ds_item.ip_src != Utils.MAX_IP - 1)
					au_ip = ds_item.ip_src;
				else au_ip = ds_item.ip_dst;
				// With no usable address, the side is chosen from ip_src alone (0 gives SRC,
				// otherwise DST) and swapped for reverse-accounting units, and matching stops
				// here.
				if (au_ip == 0) {
					if (ds_item.ip_src == 0) key = MATCH_SRC;
					else key = MATCH_DST;
					if ( au.getReverseacct() ) {
						if ( key == MATCH_SRC ) key = MATCH_DST;
						else if ( key == MATCH_DST ) key = MATCH_SRC;
					}
					return;
				} else
					au_maskbits = 32;
			} else {
				au_ip = au.getIp();
				au_maskbits = au.getMaskbits();
			}
			if ( au_ip == 0 && au.getDynamicip() )
				return;
			long src = ds_item.ip_src;
			long dst = ds_item.ip_dst;
			long maskbits_m = 0xffffffff << (32 - au_maskbits);
			// an int shift by 32 leaves the value unchanged, so /0 needs an explicit empty mask
			if (au_maskbits == 0)
				maskbits_m = 0;
			if (au_ip == (src & maskbits_m)) {
				m_src = true;
			}
			if (au_ip == (dst & maskbits_m)) {
				m_dst = true;
			}
		}
		// If neither side matches, key stays MATCH_NONE.
		if (m_src && !m_dst) key = MATCH_SRC;
		else if (!m_src && m_dst) key = MATCH_DST;
		else if (m_src && m_dst) key = MATCH_BOTH;
		// reverse accounting swaps the direction
		if ( au.getReverseacct() ) {
			if (key == MATCH_SRC) key = MATCH_DST;
			else if (key == MATCH_DST) key = MATCH_SRC;
		}
	}
	
	public int getKey() {
		return key;
	}

	public String toString() {
		if ( key == MATCH_SRC ) return "SRC";
		else if ( key == MATCH_DST ) return "DST";
		else if ( key == MATCH_BOTH ) return "BOTH";
		else if ( key == MATCH_NONE ) return "NONE";
		else return "OTHER";
	}

}
