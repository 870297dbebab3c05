/*
 * Builds a synthetic configuration whose size is read from standard input, then times storing and
 * reloading it. One currency and one tariff are added, then scale/20 contract groups, then for
 * each index a contract, account, accounting unit and service that point at one another by id.
 * Display strings are filled by refreshHumanReadableContext, which resolves references through the
 * shared cfg field. The finished configuration is saved and reloaded through DAOFactory, then
 * saved and reloaded through Database, and the milliseconds of each phase are printed.
 */
package com.pelvora.pelvora4.mongo;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_discovery;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_unitprofile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Builds a large configuration and measures its save/load times.
 */
public class BigDatabaseTest {
	public static final int database_scale = 1000;
	/**
	 * Group size: contracts are spread over scale / 20 groups, so a scale of 1000 gives 50 groups.
	 */
	public static final int contracts_per_group = 20;
	public static final int services_per_contract = 1;
	/**
	 * Configuration under construction; refreshHumanReadableContext resolves every id lookup
	 * against it, so referenced objects must be in it before the objects pointing at them are
	 * refreshed.
	 */
	public configuration cfg;
	static Logger log = Logger.getLogger(DaoTest.class);

	@Test
	public void bigTableTest() throws FileNotFoundException, IOException {
		Properties n4props = new Properties();
		// Reads the test properties from the working directory; if the file is missing, the test
		// ends with FileNotFoundException.
		n4props.load(new FileReader(new File("pelvora4-test.properties")));
		LicenseManager.init(n4props);
		DAOFactory factory = new DAOFactory(n4props);
		// Saves an empty configuration before the timer starts, so this first call falls outside
		// every measured interval.
		factory.save(new configuration());

		System.out.print("Number of objects (database scale): ");
		// Stays 1000 only if reading the line throws; otherwise the parsed value replaces it, with
		// 100 passed as the fallback.
		int scale = 1000;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String x = in.readLine();
			scale = Utils.safeParseInt(x, 100);
		} catch (IOException e) {
			e.printStackTrace();
		}

		cfg = new configuration();
		long t1 = System.currentTimeMillis();

		System.out.println("Add currency (1)");
		obj4_currency cy = new obj4_currency();
		cy.setId(cfg.Currency.getNextSpareId());
		cy.setAbbreviation("RUR");
		cy.setDescription("Российский рубль");
		cy.setIso_code(640);
		cfg.Currency.add(cy);

		System.out.println("Add tariff (1)");
		obj4_tariff t = new obj4_tariff();
		t.setId(cfg.Tariff.getNextSpareId());
		t.setClassname("PeriodicFeeIncludedVolume");
		t.setDescription("Test Tariff 1 Description");
		t.setName("PFIV_TestTariff1");
		t.setPeriodtype("ALL");
		t.setServicetype("IP");
		t.setStatus("ACTIVE");
		t.data = new Vector<obj4_unidata>();

		obj4_unidata ud = new obj4_unidata();
		ud.setMod_key("1");
		ud.setMod_name("specific");
		ud.setAttribute_name("period");
		ud.setAttribute_value("Hourly");
		t.data.add(ud);

		ud = new obj4_unidata();
		ud.setMod_key("1");
		ud.setMod_name("specific");
		ud.setAttribute_name("included_down");
		ud.setAttribute_value("100");
		t.data.add(ud);

		ud = new obj4_unidata();
		ud.setMod_key("1");
		ud.setMod_name("specific");
		ud.setAttribute_name("price_down");
		ud.setAttribute_value("1");
		t.data.add(ud);

		ud = new obj4_unidata();
		ud.setMod_key("1");
		ud.setMod_name("specific");
		ud.setAttribute_name("fee");
		ud.setAttribute_value("10");
		t.data.add(ud);

		cfg.Tariff.add(t);

		System.out.println("Add cgroups (" + (scale / contracts_per_group) + ")");
		// Integer division: a scale of 1010 still gives 50 groups, and a scale under 20 gives
		// none.
		for (int i = 1; i <= scale / contracts_per_group; i++) {
			obj4_cgroup cg = new obj4_cgroup();
			cg.setId(cfg.Cgroup.getNextSpareId());
			cg.setName("CGroup_" + i);
			// Members are gathered from cfg.Contract as it stands at this point, which is before
			// the contract loop below runs.
			this.refreshHumanReadableContext(cg);
			cfg.Cgroup.add(cg);

		}

		System.out.println("Add acct/au/svc/con (" + scale + ")");
		obj4_contract co;
		obj4_account ac;
		obj4_acctunit au;
		obj4_service se;
		for (int i = 1; i <= scale; i++) {
			co = new obj4_contract();
			// The contract takes its id first so the unit and service can reference it, though it
			// is added to cfg only at the end of the iteration.
			co.setId(cfg.Contract.getNextSpareId());

			ac = new obj4_account();
			ac.setBalance(500);
			// Refers to currency id 1; the account refresh looks it up in cfg.Currency for its
			// abbreviation and display text.
			ac.setCurrency_id(1);
			ac.setId(cfg.Account.getNextSpareId());
			ac.setExt_id("ACC-" + ac.getId());
			this.refreshHumanReadableContext(ac);
			cfg.Account.add(ac);

			au = new obj4_acctunit();
			au.setDynamicip(false);
			au.setId(cfg.Acctunit.getNextSpareId());
			// 192.168.0.0 + i
			au.setIp(3232235520L + i);
			// A 32-bit mask makes each unit a single address, one per index.
			au.setMaskbits(32);
			au.setReverseacct(false);
			au.setOwning_contract(co.getId());
			au.setUnittype("IP");
			this.refreshHumanReadableContext(au);
			cfg.Acctunit.add(au);

			se = new obj4_service();
			se.setId(cfg.Service.getNextSpareId());
			se.setAccount_id(ac.getId());
			// A one-id list stored as a decimal string; the service refresh splits it back with
			// Utils.splitList.
			se.setAcctunit_list(au.getId() + "");
			se.setContract_id(co.getId());
			se.setBlocked_by_admin(0);
			se.setBlocked_by_billing(0);
			se.setBlocked_by_user(0);
			se.setTariff_id(t.getId());
			se.setValid_from(System.currentTimeMillis());
			se.setValid_until(1);

			se.persistent = new Vector<obj4_unidata>(2);
			obj4_unidata p1 = new obj4_unidata();
			p1.setMod_name("p_vleft_in");
			p1.setMod_key("1315760400000");
			// Multiplication binds before concatenation, so the value is the string 10000000.
			p1.setAttribute_value(1000 * 10000 + "");
			se.persistent.add(p1);
			p1 = new obj4_unidata();
			p1.setMod_name("p_vleft_out");
			p1.setMod_key("1315760400000");
			p1.setAttribute_value("0");
			se.persistent.add(p1);

			this.refreshHumanReadableContext(se);
			cfg.Service.add(se);

			co.setAccount_list(ac.getId() + "");
			co.setAcctunit_list(au.getId() + "");
			co.setContracttype("PERSONAL");
			co.setName("TestContract_" + i);
			co.setStatus("ACTIVE");
			co.setWeb_username("user" + i);
			co.setWeb_password("pass" + i);
			// Integer division picks the group: indexes 1 to 19 give parent 1, 20 to 39 give 2,
			// and so on. The contract refresh resets parent to 0 when that id is not in
			// cfg.Cgroup.
			co.setParent((i / contracts_per_group) + 1);
			co.setExt_id("CON-" + co.getId());
			// Runs after the ext id and parent are set, so the display string and group name
			// reflect them.
			this.refreshHumanReadableContext(co);

			cfg.Contract.add(co);
		}

		long t2 = System.currentTimeMillis();
		System.out.println("cfg creation: " + (t2 - t1) + " msec");
		// Each t1 = t2 makes the next printed interval start where the previous one ended.
		t1 = t2;

		factory.save(cfg);

		t2 = System.currentTimeMillis();
		System.out.println("db save: " + (t2 - t1) + " msec");
		t1 = t2;

		// Replaces cfg with the loaded copy; the Database below saves and reloads that copy.
		cfg = factory.load();

		t2 = System.currentTimeMillis();
		System.out.println("db load: " + (t2 - t1) + " msec");
		t1 = t2;

		Database db = new Database(n4props);
		db.cfg = cfg;

		// Restarts the timer so that building the Database object is not counted in the XML save
		// time.
		t1 = System.currentTimeMillis();
		db.save();
		t2 = System.currentTimeMillis();
		System.out.println("xml save: " + (t2 - t1) + " msec");
		t1 = t2;
		db.load();
		t2 = System.currentTimeMillis();
		System.out.println("xml load: " + (t2 - t1) + " msec");
		t1 = t2;
	}

	/**
	 * Fills the display (hr) fields of one object by its runtime type, looking referenced objects
	 * up in cfg. Wherever a referenced object's hr text is copied, that object is refreshed first.
	 * Any exception is caught and dropped, so fields set before it stay set and later ones keep
	 * their old values.
	 */
	private void refreshHumanReadableContext(obj4 a) {
		try {
			if (a instanceof obj4_account) {
				obj4_account aa = (obj4_account) a;
				// Текущий баланс
				obj4_currency c = this.cfg.Currency.getById(aa.getCurrency_id());
				this.refreshHumanReadableContext(c);
				aa.setHr_currency(c.getHr());

				// Format is the rounded balance, the currency abbreviation, then the id, e.g.
				// ending in "RUR (id=3)".
				aa.setHr(Utils.round(aa.getBalance()) + " " + c.getAbbreviation() + " (id=" + aa.getId() + ")");
			} else if (a instanceof obj4_currency) {
				obj4_currency c = (obj4_currency) a;
				// Описание с аббревиатурой в скобках
				c.setHr(c.getDescription() + " (" + c.getAbbreviation() + ")");
			} else if (a instanceof obj4_cgroup) {
				obj4_cgroup cg = (obj4_cgroup) a;
				cg.setHr(cg.getName());

				// Rebuilt from scratch on each call: every contract whose parent equals this
				// group's id becomes one entry, with status, name, type and web username packed
				// into the unidata fields.
				cg.members = new Vector<obj4_unidata>();
				for (obj4_contract ct : this.cfg.Contract.values()) {
					if (ct.getParent() == cg.getId()) {
						obj4_unidata m = new obj4_unidata();
						m.setId(ct.getId());
						m.setMod_key(ct.getStatus());
						m.setMod_name(ct.getName());
						m.setAttribute_name(ct.getContracttype());
						m.setAttribute_value(ct.getWeb_username());
						cg.members.add(m);
					}
				}

			} else if (a instanceof obj4_contract) {
				obj4_contract co = (obj4_contract) a;

				String id = null;
				id = co.getExt_id();
				// A non-empty external id wins: ext id CON-5 gives "N CON-5", while a null or
				// empty one falls back to "id=5" for contract 5.
				if ((id != null) && (id.length() > 0)) {
					id = "N " + id;
				}

				if ((id == null) || (id.length() == 0)) {
					id = "id=" + co.getId();
				}

				co.setHr(co.getName() + "/" + co.getContracttype() + " (" + id + ")");
				// A nonzero parent missing from cfg.Cgroup is reset to 0 and hr_parent is left
				// untouched; a parent of 0 clears hr_parent.
				if (co.getParent() != 0) {
					final obj4_cgroup cg = this.cfg.Cgroup.getById(co.getParent());
					if (cg != null) {
						co.setHr_parent(cg.getName());
					} else {
						co.setParent(0);
					}
				} else {
					co.setHr_parent("");
				}
			} else if (a instanceof obj4_tariff) {
				obj4_tariff c = (obj4_tariff) a;
				c.setHr(c.getName());
				// A replacement id that is not in cfg.Tariff is reset to 0.
				if (c.getReplacement_id() != 0) {
					final obj4_tariff at = this.cfg.Tariff.getById(c.getReplacement_id());
					if (at != null) {
						c.setHr_replacement(at.getName());
					} else {
						c.setReplacement_id(0);
					}
				}
				// The profile is looked up even when its id is 0; no match gives an empty
				// hr_profile.
				final obj4_unitprofile pro = this.cfg.Unitprofile.getById(c.getProfile_id());
				if (pro != null) {
					c.setHr_profile(pro.getName());
				} else {
					c.setHr_profile("");
				}
			} else if (a instanceof obj4_acctunit) {
				obj4_acctunit au = (obj4_acctunit) a;

				obj4_contract ac = this.cfg.Contract.getById(au.getOwning_contract());
				this.refreshHumanReadableContext(ac);
				au.setHr_owning_contract(ac.getHr());

				obj4_unitprofile up = this.cfg.Unitprofile.getById(au.getProfile());
				if (up != null) {
					this.refreshHumanReadableContext(up);
				}
				au.setHr_profile((up != null) ? up.getHr() : "");

				// IP units show the address and mask bits, as in "IP <address>/32 (id=4)"; other
				// types show the unit's property in brackets.
				if (au.getUnittype().equals(UnitType.IP.name())) {
					au.setHr(au.getUnittype() + " " + Utils.longToString(au.getIp()) + "/" + au.getMaskbits() + " (id="
							+ au.getId() + ")");
				} else {
					au.setHr(
							au.getUnittype() + " [" + au.getProperty() + "] (id=" + au.getId() + ")");
				}

			} else if (a instanceof obj4_service) {
				obj4_service as = (obj4_service) a;

				obj4_contract ac = this.cfg.Contract.getById(as.getContract_id());
				as.setHr_contract(ac.getName() + "/" + ac.getContracttype());

				final int[] au_ids = Utils.splitList(as.getAcctunit_list());
				// Cleared first, then each unit's text is appended with ";" only between items:
				// first "A", then "A;B".
				as.setHr_acctunit("");
				for (int i = 0; i < au_ids.length; i++) {
					obj4_acctunit au = this.cfg.Acctunit.getById(au_ids[i]);
					this.refreshHumanReadableContext(au);
					as.setHr_acctunit(as.getHr_acctunit() + (as.getHr_acctunit().length() == 0 ? "" : ";")
							+ au.getHr());
				}

				obj4_tariff at = this.cfg.Tariff.getById(as.getTariff_id());
				as.setHr_tariff(at.getName());

				obj4_account aa = this.cfg.Account.getById(as.getAccount_id());
				this.refreshHumanReadableContext(aa);
				as.setHr_account(aa.getHr());

				// Combines the contract and tariff names, not their hr strings.
				as.setHr(ac.getName() + "/" + at.getName() + " (id=" + as.getId() + ")");
			} else if (a instanceof obj4_discovery) {
				obj4_discovery d = (obj4_discovery) a;
				// fill human readable contexts
				obj4_currency c = this.cfg.Currency.getById(d.getAccount_currency());

				if (c != null) {
					this.refreshHumanReadableContext(c);
					d.setHr_account_currency(c.getHr());
				}

				// Only a datasource of 0 gets a label; any other value leaves hr_datasource as it
				// was.
				if (d.getDatasource() == 0) {
					d.setHr_datasource("any running");
				}

				obj4_tariff at = this.cfg.Tariff.getById(d.getService_tariff());
				if (at != null) {
					this.refreshHumanReadableContext(at);
					d.setHr_service_tariff(at.getHr());
				}

				obj4_subnet subnet = this.cfg.Subnet.get(d.getSubnet_id());
				if (subnet != null) {
					this.refreshHumanReadableContext(subnet);
					d.setHr_subnet(subnet.getHr());
				} else {
					d.setHr_subnet("");
				}
			} else if (a instanceof obj4_unitprofile) {
				obj4_unitprofile u = (obj4_unitprofile) a;
				u.setHr(u.getName());
			} else if (a instanceof obj4_snmpdevice) {
				obj4_snmpdevice s = (obj4_snmpdevice) a;
				// A device without a port list is left unchanged.
				if (s.ports == null) {
					return;
				}
				for (obj4_unidata ud : s.ports) {
					// Each port value is read as a unit id: a found unit turns 7 into "7 "
					// followed by that unit's text, a missing one becomes "0", and a value parsing
					// to 0 is skipped.
					int au_id = Utils.parseInt(ud.getAttribute_value());
					if (au_id != 0) {
						obj4_acctunit au = this.cfg.Acctunit.getById(au_id);
						if (au != null) {
							this.refreshHumanReadableContext(au);
							ud.setAttribute_value(au_id + " " + au.getHr());
						} else
						// have valid id but not found in cfg?
						{
							ud.setAttribute_value("0");
						}
					}
				}
			} else if (a instanceof obj4_subnet) {
				obj4_subnet s = (obj4_subnet) a;
				String property = "";
				// Pools show "start-end"; other subnets show one address, with "/bits" appended
				// only when maskbits is above 0.
				if ("ip-pool".equals(s.getSubnettype())) {
					property = Utils.longToString(s.getIp_start()) + "-" + Utils.longToString(s.getIp_end());
				} else {
					property = Utils.longToString(s.getIp());
					if (s.getMaskbits() > 0) {
						property += "/" + s.getMaskbits();
					}
				}
				s.setHr(property);
			}
		} catch (final Exception e) {
		}
	}
}
