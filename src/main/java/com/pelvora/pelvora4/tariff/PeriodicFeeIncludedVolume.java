package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.ss_tariff;

/**
 * Periodic fee (as FlatRate2) with a download volume included in each period: paying a period's fee
 * makes "included_down" Mbytes available; download beyond them costs "price_down" per Mbyte, upload
 * is free. The volume left is kept in the service's persistent records p_vleft_in (download) and
 * p_vleft_out (upload, kept at 0), attribute_value in bytes, mod_key the period start in ms.
 */
public class PeriodicFeeIncludedVolume extends FlatRate2 {
	/**
	 * Byte count of the download volume is not kept here; it is read from the tariff and only
	 * written into p_vleft_in when a period is paid.
	 */
	private long included_down;
	private double price_down;

	public PeriodicFeeIncludedVolume() {
		parameters.add(new ss_tariff("Included download", "Download volume included in each period, Mbytes", "included_down", "0", ss_tariff.paramtype.INTEGER, null));
		parameters.add(new ss_tariff("Download price", "Price of each Mbyte downloaded beyond the included volume", "price_down", "0", ss_tariff.paramtype.DOUBLE, null));
	}

	@Override
	public String getEngineName() {
		return "Periodic fee with included volume";
	}

	@Override
	public String getEngineDescription() {
		return "Charges periodic fee including a download volume; download beyond it is charged per Mbyte.";
	}

	@Override
	public int init(Database db) {
		included_down = 0;
		price_down = 0.0;
		return super.init(db);
	}

	@Override
	protected void init_param(String key, String value) {
		if (key.equals("included_down")) included_down = Utils.safeParseLong(value, 0);
		else if (key.equals("price_down")) price_down = Utils.parseDouble(value);
	}

	/** A newly paid period renews the included volume. */
	@Override
	protected int charge_periodic_fee(obj4_service se, obj4_account ac, long now_tp) {
		int r = super.charge_periodic_fee(se, ac, now_tp);
		// Only a positive result of the fee charge renews the volume; otherwise the records of the
		// running period stay as they are.
		if (r > 0) {
			for (String n : new String[] { "p_vleft_in", "p_vleft_out" }) {
				obj4_unidata u = persistent(se, n);
				u.setMod_key("" + now_tp);
				// Stored in bytes, included_down Mbytes times MB; upload is always reset to 0.
				u.setAttribute_value(n.equals("p_vleft_in") ? "" + included_down * MB : "0");
			}
		}
		return r;
	}

	@Override
	protected void account(obj4_service s, FRSpecific fs, int dir, long bytes) {
		double cost = 0;
		if (dir == IN) {
			obj4_unidata left = persistent(s, "p_vleft_in");
			// A missing or unparsable value counts as 0 left, so the whole record is charged.
			long l = Utils.safeParseLong(left.getAttribute_value(), 0);
			// Example: 100 bytes left and 300 downloaded leaves 0 and charges the 200 beyond at
			// price_down per Mbyte.
			left.setAttribute_value("" + Math.max(0, l - bytes));
			cost = price_down * Math.max(0, bytes - l) / MB;
		}
		// Upload is still counted, with cost 0.
		fs.update(dir, bytes, cost);
	}
}
