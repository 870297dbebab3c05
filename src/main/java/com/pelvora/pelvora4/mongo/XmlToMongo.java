/*
 * Command-line tool that reads a properties file (the first argument, or pelvora4.properties by
 * default) and sets up licensing. It loads the configuration through Database and writes it to
 * MongoDB with DAOFactory. It then reads the configuration back and prints the size of each
 * collection, checking the round trip.
 */
package com.pelvora.pelvora4.mongo;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.types.configuration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class XmlToMongo {
	public static void main(String[] args) throws IOException {
		String fileName = "pelvora4.properties";
		if (args.length>0)
			fileName=args[0];
		
		Properties n4props = new Properties();
		// A missing or unreadable file makes load throw IOException, which main declares, so the
		// tool stops here.
		n4props.load(new FileReader(new File(fileName)));
		
		LicenseManager.init(n4props);

		// import from XML
		Database db = new Database(n4props);
		// db.cfg is populated by this call and must exist before it is saved on the next lines.
		db.load();
		
		DAOFactory factory = new DAOFactory(n4props);
		factory.save(db.cfg);
		
		// A fresh copy is read from MongoDB instead of reusing db.cfg, so the printed counts
		// reflect what was actually stored. A null collection would make its size() call throw
		// NullPointerException.
		configuration cfg = factory.load();
		System.out.println("Account = " + cfg.Account.size());
		System.out.println("Acctunit = " + cfg.Acctunit.size());
		System.out.println("Cgroup = " + cfg.Cgroup.size());
		System.out.println("Contract = " + cfg.Contract.size());
		System.out.println("Currency = " + cfg.Currency.size());
		System.out.println("Datasource = " + cfg.Datasource.size());
		System.out.println("Dhcppool = " + cfg.Dhcppool.size());
		System.out.println("Discovery = " + cfg.Discovery.size());
		System.out.println("Extfile = " + cfg.Extfile.size());
		System.out.println("Holiday = " + cfg.Holiday.size());
		System.out.println("Nas = " + cfg.Nas.size());
		System.out.println("Report = " + cfg.Report.size());
		System.out.println("Service = " + cfg.Service.size());
		System.out.println("Snmpdevice = " + cfg.Snmpdevice.size());
		System.out.println("Subnet = " + cfg.Subnet.size());
		System.out.println("Sysuser = " + cfg.Sysuser.size());
		System.out.println("Tariff = " + cfg.Tariff.size());
		System.out.println("Unidata = " + cfg.Unidata.size());
		System.out.println("Unitprofile = " + cfg.Unitprofile.size());
		System.out.println("Utilization = " + cfg.Utilization.size());
		
		// Explicit exit so that the program ends once the counts are printed.
		System.exit(0);
	}
}
