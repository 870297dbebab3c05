/*
 * Generates a test configuration of the size typed on the console, saves it through an XStream
 * file-backed XmlMap, reads it back and prints the time of each phase. The constructor reads the
 * store directory and root id from a properties file. It then fills the cfg field in order: one
 * currency, one tariff, the contract groups, and for each contract an account, an accounting unit,
 * a service and the contract itself. Each object passes through refreshHumanReadableContext, which
 * fills its display fields from objects already held in cfg.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_discovery;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_unitprofile;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class gentestdb {

	/**
	 * main cuts the revision number out of this keyword string, from index 6 up to one before the
	 * last '$', so "$Rev: 1543 $" yields "1543".
	 */
	public static final String svnRevision = "$Rev: 1543 $";
	public static final String filename = ""; 
	
	/**
	 * Kept as the contract count only if reading the console answer throws; otherwise the typed
	 * answer replaces it.
	 */
	public static final int database_scale = 100*10;  // полное число договоров
	/**
	 * The number of groups is the contract count divided by this and rounded down, so the default
	 * 1000 contracts give 50 groups and fewer than 20 give none.
	 */
	public static final int contracts_per_group = 20;  // число договоров в группе
	public static final int services_per_contract = 1; // сколько usl/tp в каждом договоре
	
	/**
	 * Holds every generated object and is the lookup source for refreshHumanReadableContext; at
	 * the end of the constructor it is replaced by the copy read back from disk.
	 */
	configuration cfg = new configuration();
	
	public static void main(String[] args) {
		
		int rev = Integer.parseInt(
			svnRevision.substring(6,svnRevision.lastIndexOf('$')-1));
		System.out.println("PELVORA Generate Test Database v4.0."+rev); 
		// All generating, saving and reloading happens inside the constructor; the instance is not
		// used afterwards.
		gentestdb x = new gentestdb();
	}

	public gentestdb() {
		
		// инициализируем через properties файл (шаг 1)
		Properties props = new Properties();
		// A missing or unreadable file is only reported, and the defaults below then apply:
		// directory "db" and root id "ROOT".
		try {
			props.load(new FileReader(new File("../pelvora4.properties")));
		} catch (Exception e) {
			System.err.println("properties file open: " + e);
		}
			
		// список параметров, необходимых для работы этого класса:
		//
		// db.cfg.path - путь к db директории
		// db.cfg.rootid - идентификатор для сохранения данных
		
		String xmlmapdirectory 	 = props.getProperty("db.cfg.path","db"); // без конечного слеша
		String xmlmaprootid 	 = props.getProperty("db.cfg.rootid","ROOT");
		
		XStream x = new XStream(); // формат XML
		x.aliasPackage("n4", "com.pelvora.pelvora4"); // сокращение имен классов в XML
		File xmlmapfile = new File(xmlmapdirectory);
		xmlmapfile.mkdirs(); // a fresh install has no store directory yet
		// The same XStream instance goes to the file strategy, so the package alias and the
		// omitted fields set on it apply to everything the XmlMap writes and reads.
		PersistenceStrategy strategy = new FilePersistenceStrategy(xmlmapfile, x);
		XmlMap xm = new XmlMap(strategy);
		try {
			// These two configuration fields are left out of the XML; this must happen before the
			// put below to affect the saved file.
			x.omitField(Class.forName("com.pelvora.pelvora4.types.configuration"),"Contract_account");
			x.omitField(Class.forName("com.pelvora.pelvora4.types.configuration"),"Holidays");
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		}
		
		int scale = database_scale;
		System.out.print("Number of objects (database scale): ");
    	BufferedReader in = new BufferedReader( new InputStreamReader( System.in ));
		
		try {
			String sel = in.readLine();
			scale = Utils.safeParseInt(sel, 100);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		// t1 and t2 time three phases (building cfg, writing it, reading it back), and t1 moves to
		// t2 after each report.
		long t1,t2;
		t1 = System.currentTimeMillis();
		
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
		// Tariff parameters are stored as generic unidata entries, all under mod "specific" with
		// key "1", one attribute name and value per entry.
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
		
		System.out.println("Add cgroups ("+(scale/contracts_per_group)+")");
		for(int i=1;i<=scale/contracts_per_group;i++) {
			obj4_cgroup cg = new obj4_cgroup();
			cg.setId(cfg.Cgroup.getNextSpareId());
			cg.setName("CGroup_"+i);
			// Group members are rebuilt from contracts already in cfg whose parent equals this
			// group's id; groups are built here before any contract exists.
			refreshHumanReadableContext(cg);
			cfg.Cgroup.add(cg);
		}
		
		System.out.println("Add acct/au/svc/con ("+(scale)+")");
		// Each pass builds one contract with exactly one account, one accounting unit and one
		// service, linked to each other by id.
		for(int i=1;i<=scale;i++) {
			obj4_contract co = new obj4_contract();
			co.setId(cfg.Contract.getNextSpareId());
			
			obj4_account ac = new obj4_account();
			ac.setBalance(500);
			ac.setCurrency_id(1);
			ac.setId(cfg.Account.getNextSpareId());
			// External ids are prefixed copies of the internal id, so account id 7 becomes
			// "ACC-7".
			ac.setExt_id("ACC-"+ac.getId());
			refreshHumanReadableContext(ac);
			cfg.Account.add(ac);

			obj4_acctunit au = new obj4_acctunit();
			au.setDynamicip(false);
			au.setId(cfg.Acctunit.getNextSpareId());
			au.setIp(0xc0a80000L+i); //192.168.0.0+i
			au.setMaskbits(32);
			au.setReverseacct(false);

			// The contract's id was reserved above, but the contract itself is added to cfg only
			// at the end of this pass.
			au.setOwning_contract(co.getId());
			au.setUnittype("IP");
			refreshHumanReadableContext(au);
			cfg.Acctunit.add(au);
			
			obj4_service se = new obj4_service();
			se.setId(cfg.Service.getNextSpareId());
			se.setAccount_id(ac.getId());
			// Unit lists are id lists held as strings; with one unit the list is just that id,
			// such as "5".
			se.setAcctunit_list(""+au.getId());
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
			p1.setAttribute_value("10000000");
			se.persistent.add(p1);
			p1 = new obj4_unidata();
			p1.setMod_name("p_vleft_out");
			p1.setMod_key("1315760400000");
			p1.setAttribute_value("0");
			se.persistent.add(p1);
			
			refreshHumanReadableContext(se);
			cfg.Service.add(se);
			
			co.setAccount_list(""+ac.getId());
			co.setAcctunit_list(""+au.getId());
			co.setContracttype("PERSONAL");
			co.setName("TestContract_"+i);
			co.setStatus("ACTIVE");
			co.setWeb_username("user"+i);
			co.setWeb_password("pass"+i);
			// Parent is the 1-based group number (i-1)/contracts_per_group+1: i=20 gives 19/20+1=1
			// and i=21 gives 20/20+1=2. When scale is not a multiple of 20, the last contracts get
			// a number past the last group created, and if no group has that id the contract
			// refresh resets the parent to 0.
			co.setParent((i-1)/contracts_per_group+1);
			co.setExt_id("CON-"+co.getId());
			refreshHumanReadableContext(co);
			cfg.Contract.add(co);
		}     

		t2 = System.currentTimeMillis();
		System.out.println("cfg creation: "+(t2-t1)+" msec");
		t1 = t2;
		
		// The key joins root id and scale, such as "ROOT_1000", so runs of different sizes are
		// stored under separate keys.
		xm.put(xmlmaprootid+"_"+scale, cfg);
		
		t2 = System.currentTimeMillis();
		System.out.println("db save: "+(t2-t1)+" msec");
		t1 = t2;
		
		// Reading the same key back replaces cfg with the deserialized copy, so the timing below
		// covers a full load from disk.
		cfg = (configuration)xm.get(xmlmaprootid+"_"+scale);
		t2 = System.currentTimeMillis();
		System.out.println("db load: "+(t2-t1)+" msec");
		t1 = t2;
		
	}
	
	
	/**
	 * Проставляет у объекта поле HR & те поля, из которых оно формируется.
	 */
	private void refreshHumanReadableContext(obj4 obj) {
		// Dispatches on the runtime type and refreshes referenced objects first by recursion: an
		// account refreshes its currency, a unit its contract and profile, a service its units and
		// account. Any exception, such as a null from a failed lookup, silently ends the work for
		// this object and keeps only the fields already set. A null obj matches no branch and does
		// nothing.
		try {
			if(obj instanceof obj4_account) {
				obj4_account aa = (obj4_account) obj;
				obj4_currency c = cfg.Currency.getById(aa.getCurrency_id());
				refreshHumanReadableContext(c);
				aa.setHr_currency(c.getHr());
				aa.setHr(Utils.round(aa.getBalance())+" "+c.getAbbreviation()+" (id="+aa.getId()+")");
			} else
			if(obj instanceof obj4_currency) {
				obj4_currency c = (obj4_currency) obj;
				c.setHr(c.getDescription()+" ("+c.getAbbreviation()+")");
			} else
			if(obj instanceof obj4_cgroup) {
				obj4_cgroup cg = (obj4_cgroup) obj;
				cg.setHr(cg.getName());
				// Members are rebuilt from scratch on each call by scanning every contract. Each
				// match becomes a unidata holding id, status in mod_key, name in mod_name,
				// contract type in attribute_name and web username in attribute_value.
				cg.members = new Vector<obj4_unidata>();
				obj4_contract ct;
				for(Iterator<obj4_contract> it = cfg.Contract.values().iterator(); it.hasNext();) {
					ct = it.next();
					if(ct.getParent() == cg.getId()) {
						// поля договора-участника раскладываются по полям obj4_unidata
						obj4_unidata m = new obj4_unidata();
						m.setId(ct.getId());
						m.setMod_key(ct.getStatus());
						m.setMod_name(ct.getName());
						m.setAttribute_name(ct.getContracttype());
						m.setAttribute_value(ct.getWeb_username());
						cg.members.add(m);
					}
				}
			} else
			if(obj instanceof obj4_contract) {
				obj4_contract co = (obj4_contract) obj;
				co.setHr(co.getName()+"/"+co.getContracttype()+" (id="+co.getId()+")");
				// Parent 0 means no group. A parent id that matches no group is cleared to 0, and
				// hr_parent then keeps its old value.
				if(co.getParent()!=0) { 
					obj4_cgroup cg = cfg.Cgroup.getById(co.getParent());
					if(cg!=null) {
						co.setHr_parent(cg.getName());
					} else {
						co.setParent(0);
					}
				} else {
					co.setHr_parent("");
				}
			} else
			if(obj instanceof obj4_tariff) {
				obj4_tariff c = (obj4_tariff) obj;
				c.setHr(c.getName());
				// Same rule as for contract parents: a replacement id that matches no tariff is
				// reset to 0.
				if(c.getReplacement_id()!=0) { 
					obj4_tariff at = cfg.Tariff.getById(c.getReplacement_id());
					if(at!=null) {
						c.setHr_replacement(at.getName());
					} else {
						c.setReplacement_id(0);
					}
				}
			} else
			if(obj instanceof obj4_acctunit) {
				obj4_acctunit au = (obj4_acctunit) obj;
				obj4_contract ac = cfg.Contract.getById(au.getOwning_contract());
				refreshHumanReadableContext(ac);
				au.setHr_owning_contract(ac.getHr());
				obj4_unitprofile up = cfg.Unitprofile.getById(au.getProfile()); // may be null
				if(up!=null) 
					refreshHumanReadableContext(up);	
				// A missing profile gives an empty hr_profile, so the unit's own HR is still set.
				au.setHr_profile(up!=null?up.getHr():"");
				au.setHr(au.getUnittype()+" "+Utils.longToString(au.getIp())+
					"/"+au.getMaskbits()+" (id="+au.getId()+")");
			} else
			if(obj instanceof obj4_service) {
				obj4_service as = (obj4_service) obj;
				obj4_contract ac = cfg.Contract.getById(as.getContract_id());
				as.setHr_contract(ac.getName()+"/"+ac.getContracttype());
				int[] au_ids = Utils.splitList(as.getAcctunit_list());
				// Cleared first because units are appended to the current value; the separator
				// comes only after the first unit, so units A and B give "A;B".
				as.setHr_acctunit(""); // clean up
				for(int i=0;i<au_ids.length;i++) {
					obj4_acctunit au = cfg.Acctunit.getById(au_ids[i]);
					refreshHumanReadableContext(au);
					as.setHr_acctunit(as.getHr_acctunit()+(as.getHr_acctunit().length()==0?"":";")+au.getHr()); 
				}
				obj4_tariff at = cfg.Tariff.getById(as.getTariff_id());
				as.setHr_tariff(at.getName());
				obj4_account aa = cfg.Account.getById(as.getAccount_id());
				refreshHumanReadableContext(aa);
				as.setHr_account(aa.getHr());
				as.setHr(ac.getName()+"/"+at.getName()+" (id="+as.getId()+")");
			} else
			if(obj instanceof obj4_discovery) {
				obj4_discovery d = (obj4_discovery) obj;
				obj4_currency c = cfg.Currency.getById(d.getAccount_currency());
				if(c!=null) {
					refreshHumanReadableContext(c);
					d.setHr_account_currency(c.getHr());
				}
				// Only datasource 0 gets a label, "any running"; other values leave hr_datasource
				// as it was.
				if(d.getDatasource() == 0) {
					d.setHr_datasource("any running");
				}
				obj4_tariff at = cfg.Tariff.getById(d.getService_tariff());
				if(at!=null) {
					refreshHumanReadableContext(at);
					d.setHr_service_tariff(at.getHr());
				}
			} else
			if(obj instanceof obj4_unitprofile) {
				obj4_unitprofile u = (obj4_unitprofile) obj;
				u.setHr(u.getName());
			} 
		} catch (Exception e) {
			// ошибки при заполнении HR игнорируются
		}
	}
	
}
