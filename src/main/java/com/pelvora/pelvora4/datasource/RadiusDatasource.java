/*
 * Abstract base for RADIUS data sources. It adds an interim_interval property in minutes (default
 * 60) and exposes three public request counters as status entries. Its try_start and try_stop set
 * the operational status around the subclass's start and finish. init loads the stored interval
 * only after the default config entry exists, then initialises RadiusDictionary. set_cfg reports a
 * reload whenever the submitted interval text differs from the current value.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.RadiusDictionary;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class RadiusDatasource extends Datasource {
	static Logger logger = Logger.getLogger(RadiusDatasource.class);
	public long authentication_requests = 0;
	public long authorization_requests = 0;
	public long accounting_requests = 0;
	/**
	 * Matches the property's default of "60" declared in init.
	 */
	public int interim_interval = 60;



	@Override
	public void init(Database my_db, int my_id, String x) {
		super.init(my_db, my_id, x);
		
		property_definition prop = new property_definition(
				"Accounting interim",
				"Accounting interim interval, minutes",
				"interim_interval",
				"60",
				property_definition.paramtype.INTEGER,
				true);
		prop_defs.add(prop);

		if (config_element(prop.getDbkey()) == null) {
			config.add(property2cfgitem(prop));
		}

		// Entries start from the counters' current values and are refreshed from the fields on
		// each status() call.
		status.add(createUnidata(Integer.toString(id), "Authentication requests", "authentication_requests", Long.toString(authentication_requests)));
		status.add(createUnidata(Integer.toString(id), "Authorization requests", "authorization_requests", Long.toString(authorization_requests)));
		status.add(createUnidata(Integer.toString(id), "Accounting requests", "accounting_requests", Long.toString(accounting_requests)));

		// Runs after the default entry is ensured, since setInterimImterval writes into
		// config_element's result without a null check.
		for (obj4_unidata ud : myself.data) {
			if (ud.getAttribute_name().equals("interim_interval"))
				setInterimImterval(ud.getAttribute_value());
		} 
		
		RadiusDictionary.init();
	}

	@Override
	public boolean set_cfg(Vector<obj4_unidata> data) {
		super.set_cfg(data);
		boolean reload_required = false;

		for (obj4_unidata x : data) {
			if (x.getAttribute_name().equals("interim_interval")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				String t = x.getAttribute_value();
				// The comparison is textual: submitting "060" while the interval is 60 sets
				// reload_required even though it parses to the same number.
				if (!t.equals(new StringBuilder().append(interim_interval).toString())) {
					reload_required = true;
					setInterimImterval(t);
				}
				// The config element is rewritten with the effective interval, whatever text was
				// submitted.
				tmp.setAttribute_value(new StringBuilder().append(interim_interval)
						.toString());
			}
		}
		return reload_required;
	}

	private void setInterimImterval(String attribute_value) {
		// The parsed value is stored before the range check; only 0 to 1440 (24*60) is copied into
		// the config element, so 2000 stays in the field while config keeps its previous text.
		interim_interval = Utils.safeParseInt(attribute_value, 60);
		if (interim_interval < 0 || interim_interval > 24 * 60)	return;
		obj4_unidata u = config_element("interim_interval");
		u.setAttribute_value(new StringBuilder().append(interim_interval).toString());
	}

	@Override
	public Vector<obj4_unidata> status() {
		for (obj4_unidata x : status) {
			if (x.getAttribute_name().equals("authentication_requests")) {
				x.setAttribute_value(Long.toString(authentication_requests));
			}
			if (x.getAttribute_name().equals("authorization_requests")) {
				x.setAttribute_value(Long.toString(authorization_requests));
			}
			if (x.getAttribute_name().equals("accounting_requests")) {
				x.setAttribute_value(Long.toString(accounting_requests));
			}
		}
		return status;
	}

	@Override
	public String[] try_start() {
		// RUNNING is set before start so the subclass sees it; a thrown exception reverts to
		// STOPPED and its message is returned.
		setOpStatus("RUNNING");
		try {
			this.start();
		} catch (Exception e) {
			setOpStatus("STOPPED");
			return new String[] { getOpStatus(), e.getMessage() };
		}
		return new String[] { getOpStatus(), getOpstatus_msg() };
	}

	@Override
	public String[] try_stop() {
		setOpStatus("STOPPED");
		// Unlike Netflow5Datasource, no references are cleared here; any teardown is left to the
		// subclass's finish.
		finish();
		return new String[] { getOpStatus(), getOpstatus_msg() };
	}
	
	

	@Override
	public boolean forwardAuthActionMessage(UnitAuthInfo uai) {
		return false;
	}

	/**
	 * Logs each entry as key plus a running number from 1, e.g. key "req" gives "req1 name -
	 * value". Numbering follows HashMap iteration order, which is unspecified.
	 */
	protected static void dumpVP(String key, HashMap<String, String> vph) {
		int j = 0;
		for (String t : vph.keySet()) {
			j++;
			logger.debug(new StringBuilder().append(key).append(j).append(" ").append(t)
					.append(" - ").append(vph.get(t)).toString());
		}
	}
}
