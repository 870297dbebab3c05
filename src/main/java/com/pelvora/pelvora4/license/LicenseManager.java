package com.pelvora.pelvora4.license;

import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class implements PelvoRa license manager. The data stored in the license
 * is loaded by
 * <CODE>LicenseUtils.read_license()</CODE> in this class' constructor. If no
 * license could be loaded, unlicensed version is assumed.
 * The data for the dashboard is returned by
 * <CODE>getDashboardInfo()</CODE>
 * method. The configuration object created should be fed to
 * <CODE>applyLicenseToConfiguration()</CODE> method which will properly edit it
 * according to the licensed features enabled.
 */
final public class LicenseManager {
	static Logger logger = Logger.getLogger(LicenseManager.class);
	private static LicenseManager me;

	/**
	 * Returns existing LicenseManager instance.
	 */
	public static LicenseManager getInstance() {
		return me;
	}

	/**
	 * Creates new LicenseManager instance and sets it as a singleton instance.
	 */
	public static void init(Properties n4props) {
		me = new LicenseManager(n4props);
	}

	/**
	 * If true, no license file was loaded and unlicensed version is assumed.
	 */
	private boolean isUnlicensedVersion;
	/**
	 * Any parsed data which we haven't nowhere to store.
	 */
	private Properties license;
	/**
	 * A DateFormat for internal purposes.
	 */
	protected DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * Constructor for LicenseManager. Licence data will be loaded from the license
	 * file located at the "db.cfg.path" directory ("db" by default).
	 */
	LicenseManager(Properties props) {
		// The license is read from "license.txt" inside the "db.cfg.path" directory, which
		// defaults to the relative path "db".
		String lic_directory = props.getProperty("db.cfg.path", "db");
		File licfile = new File(lic_directory, new String("license.txt"));
		if (licfile.canRead()) {
			license = LicenseUtils.read_license(licfile);
			// An unreadable file and a null result from read_license both leave the manager in
			// unlicensed mode.
			if (license == null) {
				isUnlicensedVersion = true;
			} else {
				isUnlicensedVersion = false;
				logger.info("License read with " + license.size() + " items, valid until: " + whenExpires());
			}
		} else {
			isUnlicensedVersion = true;
		}
	}

	/**
	 * Returns any available licensed data to the caller.
	 */
	public Vector<obj4_unidata> getDashboardInfo() {
		Vector<obj4_unidata> out = new Vector<obj4_unidata>();
		if (!isUnlicensedVersion) {
			out.add(DashBoardInfo.createElement("lm_licensed_to", "Licensed to", getLicensedFeature("lic_to")));

			String features = "";
			// Only keys starting with "lic_feat_" whose value is the string "true" count;
			// substring(9) drops that prefix, so "lic_feat_abc" is shown as " ABC".
			for (Object p : license.keySet())
				if (((String) p).startsWith("lic_feat_") && license.get(p).toString().equals("true")) {
					String j = ((String) p).substring(9).toUpperCase();
					features += " " + j;
				}
			out.add(DashBoardInfo.createElement("lm_licensed_features", "Licensed features", features));
			out.add(DashBoardInfo.createElement("lm_licensed_hostname", "Licensed host",
					getLicensedFeature("lic_hostname")));
			// lic_until is optional and shown only when present; lic_issue date is required, and
			// Long.parseLong throws if it is empty or not a number.
			String un = getLicensedFeature("lic_until");
			if (!un.equals("")) {
				out.add(DashBoardInfo.createElement("lm_licensed_until", "Licensed until",
						df.format(new Date(Long.parseLong(un)))));
			}
			out.add(DashBoardInfo.createElement("lm_licensed_date", "License issue date",
					df.format(new Date(Long.parseLong(getLicensedFeature("lic_date"))))));
		}
		return out;
	}

	/**
	 * Modifies given configuration according to the features enabled by
	 * this license.
	 */
	public void applyLicenseToConfiguration(configuration cfg) {
		if (!isUnlicensedVersion) {
			// organization:
			String s = license.getProperty("lic_to");
			if (s != null) {
				obj4_unidata u = cfg.Unidata.get("self_propertyname");
				if (u != null) {
					u.setMod_key("readonly");
					u.setAttribute_value(s);
				}
			}
			// inn:
			s = license.getProperty("lic_inn");
			if (s != null) {
				obj4_unidata u = cfg.Unidata.get("self_propertyinn");
				if (u != null) {
					u.setMod_key("readonly");
					u.setAttribute_value(s);
				}
			}
			// address:
			s = license.getProperty("lic_addr");
			if (s != null) {
				obj4_unidata u = cfg.Unidata.get("self_propertyaddress");
				if (u != null) {
					u.setMod_key("readonly");
					u.setAttribute_value(s);
				}
			}
			// host:
			String hn = license.getProperty("lic_hostname");
			if (hn != null) {
				try {
					// A hostname mismatch ends the whole process with System.exit(-1); if the
					// local host cannot be resolved, the check is skipped.
					if (!hn.equals(InetAddress.getLocalHost().getCanonicalHostName())) {
						logger.error("This host is not licensed");
						System.exit(-1);
					}
				} catch (UnknownHostException e) {
				}
			}
		}
		// payment systems
		for (int i = 1; i < PaymentMethod.values().length; i++)
			applyPaySystem(cfg, PaymentMethod.values()[i].getName());
	}

	/**
	 * Sets the corresponding payment method as disabled if addon is not licensed.
	 */
	private void applyPaySystem(configuration cfg, String payName) {
		// A payment method is enabled only when licensed and its "lic_feat_<name>" value parses as
		// true, so a missing key means disabled.
		boolean enabled = !isUnlicensedVersion && Boolean.parseBoolean(license.getProperty("lic_feat_" + payName));
		obj4_unidata obj = new obj4_unidata();
		obj.setMod_name("paysystem");
		obj.setMod_key(payName);
		obj.setAttribute_name("disabled");
		obj.setAttribute_value(new String("" + !enabled));
		// This adds a new entry on every call, so applying the license twice to the same
		// configuration adds duplicate paysystem entries.
		cfg.Unidata.add(obj);
	}

	/**
	 * Retrieves the value for the given licensed property.
	 */
	public String getLicensedFeature(String key) {
		// Returns an empty string, never null, both in unlicensed mode and for a missing key.
		if (isUnlicensedVersion)
			return "";
		String s = license.getProperty(key);
		if (s == null)
			s = "";
		return s;
	}

	/**
	 * Returns true if license is expired, false otherwise.
	 */
	public boolean isExpired() {
		// An unlicensed install never counts as expired; a license without lic_until never
		// expires.
		if (isUnlicensedVersion)
			return false;
		String t = license.getProperty("lic_until");
		if (t != null) {
			// lic_until is epoch milliseconds; a value that is not a number throws
			// NumberFormatException.
			long j = Long.parseLong(t);
			if (System.currentTimeMillis() > j)
				return true;
		}
		return false;
	}

	public String whenExpires() {
		// This reads the license directly without checking unlicensed mode, so it relies on a
		// loaded license.
		String exp = license.getProperty("lic_until");
		if (exp != null) {
			long j = Long.parseLong(exp);
			java.sql.Date d = new java.sql.Date(j);
			return DateFormat.getDateTimeInstance().format(d);
		}
		return "[not specified]";
	}

	public Map<String, String> getProperties() {
		if (isUnlicensedVersion) {
			// In unlicensed mode this returns an immutable empty map; otherwise an unmodifiable
			// snapshot of all license keys.
			return Collections.emptyMap();
		}
		final Map<String, String> map = new HashMap<String, String>();
		for (final Object key : license.keySet()) {
			map.put((String) key, license.getProperty((String) key));
		}
		return Collections.unmodifiableMap(map);
	}
}
