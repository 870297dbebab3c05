/*
 * JUnit tests that run the DAOs against a live MongoDB configured by pelvora4-test.properties in
 * the working directory, so they need that file and a reachable server. updateTest and
 * genericDaoTest store, find and delete single accounts, while loadTest and loadDbTest first load
 * a configuration through LicenseManager and Database, then copy it into MongoDB and compare
 * counts and fields. Each test clears what it wrote with deleteAll or an empty save, which removes
 * every document of those types from the configured database, not only the test's own.
 */
package com.pelvora.pelvora4.mongo;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * The Class DaoTest.
 */
public class DaoTest {
    static Logger log = Logger.getLogger(DaoTest.class);

    /**
     * Update test.
     *
     * @throws IOException
     */
    @Test
    public void updateTest() throws IOException {
        Properties n4props = new Properties();
        n4props.load(new FileReader(new File("pelvora4-test.properties")));
        DAOFactory factory = new DAOFactory(n4props);
        AccountDAO dao = factory.getAccountDAO();

        obj4_account account = new obj4_account();
        // With an explicit id of 100, update is expected to return that same id as an Integer.
        account.setId(100);
        Object id = dao.update(account);
        Assert.assertNotNull(id);
        Assert.assertEquals(Integer.valueOf(100), id);

        // find by id reads the document back; delete must return true for it, after which find
        // returns null.
        obj4_account account2 = dao.find(100);
        Assert.assertEquals(account.getId(), account2.getId());
        Assert.assertEquals(true, dao.delete(account2));

        Assert.assertNull(dao.find(100));

        // A new account with no id set must still get a non-null id back from update, which the
        // test prints.
        account = new obj4_account();
        id = dao.update(account);
        Assert.assertNotNull(id);
        System.out.println("id = " + id);
        // deleteAll empties the account collection, so getCount reports 0 as a long.
        dao.deleteAll();
        Assert.assertEquals(0L, dao.getCount());
    }

    /**
     * Load test.
     *
     * @throws IOException
     */
    @Test
    public void loadTest() throws IOException {
        Properties n4props = new Properties();
        n4props.load(new FileReader(new File("pelvora4-test.properties")));
        LicenseManager.init(n4props);
        // The configuration loaded here is the reference data the MongoDB copy is compared
        // against.
        Database db = new Database(n4props);
        db.load();

        DAOFactory factory = new DAOFactory(n4props);
        ContractDAO dao = factory.getContractDAO();

        // The contract collection is copied into a typed list so the whole list can go to update
        // in one call.
        collection<obj4> coll = db.cfg.getCollectionByName("contract");
        List<obj4_contract> contracts = new ArrayList<obj4_contract>();
        for(obj4 o : coll.values()) {
            contracts.add((obj4_contract)o);
        }
        dao.update(contracts);
        System.out.println("Load " + dao.getCount() + " contracts");
        // getCount counts every stored contract, so this holds only if the collection held none
        // beforehand.
        Assert.assertEquals(dao.getCount(), contracts.size());

        for(obj4_contract c : contracts) {
            // Each contract is read back by id and must match in id, name and email; other fields
            // are not compared.
            obj4_contract c2 = dao.find(c.getId());
            Assert.assertNotNull(c2);
            Assert.assertEquals(c2.getId(), c.getId());
            Assert.assertEquals(c2.getName(), c.getName());
            Assert.assertEquals(c2.getEmail(), c.getEmail());
        }
        dao.deleteAll();
        Assert.assertEquals(0L, dao.getCount());
    }

    /**
     * Generic dao test.
     *
     * @throws IOException
     */
    @Test
    public void genericDaoTest() throws IOException {
        Properties n4props = new Properties();
        n4props.load(new FileReader(new File("pelvora4-test.properties")));
        DAOFactory factory = new DAOFactory(n4props);
        AbstractDAO<obj4_account> dao = factory.getDAO(obj4_account.class);
        // getDAO for obj4_account must equal the instance from getAccountDAO, since both come from
        // the same registration in DAOFactory.
        Assert.assertEquals(dao, factory.getAccountDAO());

        obj4_account account = new obj4_account();
        account.setId(100);
        Object id = dao.update(account);
        Assert.assertNotNull(id);
        Assert.assertEquals(Integer.valueOf(100), id);
        // A count of 1 assumes the account collection was empty before this test.
        Assert.assertEquals(1L, dao.getCount());
        dao.deleteAll();
    }

    /**
     * Test database load to mongoDB
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Test
    public void loadDbTest() throws IOException {
        Properties n4props = new Properties();
        n4props.load(new FileReader(new File("pelvora4-test.properties")));
        LicenseManager.init(n4props);
        Database db = new Database(n4props);
        db.load();

        DAOFactory factory = new DAOFactory(n4props);
        // save replaces every stored entity collection with the loaded configuration, and load
        // reads them all back into a new one.
        factory.save(db.cfg);

        configuration cfg = factory.load();
        System.out.println("Account = " + cfg.Account.size());
        // Only sizes are compared for each type, not the objects themselves.
        Assert.assertEquals(db.cfg.Account.size(), cfg.Account.size());
        System.out.println("Acctunit = " + cfg.Acctunit.size());
        Assert.assertEquals(db.cfg.Acctunit.size(), cfg.Acctunit.size());
        System.out.println("Contract = " + cfg.Contract.size());
        Assert.assertEquals(db.cfg.Contract.size(), cfg.Contract.size());
        System.out.println("Currency = " + cfg.Currency.size());
        Assert.assertEquals(db.cfg.Currency.size(), cfg.Currency.size());
        System.out.println("Datasource = " + cfg.Datasource.size());
        Assert.assertEquals(db.cfg.Datasource.size(), cfg.Datasource.size());
        System.out.println("Dhcppool = " + cfg.Dhcppool.size());
        Assert.assertEquals(db.cfg.Dhcppool.size(), cfg.Dhcppool.size());
        System.out.println("Discovery = " + cfg.Discovery.size());
        Assert.assertEquals(db.cfg.Discovery.size(), cfg.Discovery.size());
        System.out.println("Extfile = " + cfg.Extfile.size());
        Assert.assertEquals(db.cfg.Extfile.size(), cfg.Extfile.size());
        System.out.println("Holiday = " + cfg.Holiday.size());
        Assert.assertEquals(db.cfg.Holiday.size(), cfg.Holiday.size());
        System.out.println("Nas = " + cfg.Nas.size());
        Assert.assertEquals(db.cfg.Nas.size(), cfg.Nas.size());
        System.out.println("Report = " + cfg.Report.size());
        Assert.assertEquals(db.cfg.Report.size(), cfg.Report.size());
        System.out.println("Service = " + cfg.Service.size());
        Assert.assertEquals(db.cfg.Service.size(), cfg.Service.size());
        System.out.println("Snmpdevice = " + cfg.Snmpdevice.size());
        Assert.assertEquals(db.cfg.Snmpdevice.size(), cfg.Snmpdevice.size());
        System.out.println("Subnet = " + cfg.Subnet.size());
        Assert.assertEquals(db.cfg.Subnet.size(), cfg.Subnet.size());
        System.out.println("Sysuser = " + cfg.Sysuser.size());
        Assert.assertEquals(db.cfg.Sysuser.size(), cfg.Sysuser.size());
        System.out.println("Tariff = " + cfg.Tariff.size());
        Assert.assertEquals(db.cfg.Tariff.size(), cfg.Tariff.size());
        System.out.println("Unidata = " + cfg.Unidata.size());
        Assert.assertEquals(db.cfg.Unidata.size(), cfg.Unidata.size());
        System.out.println("Unitprofile = " + cfg.Unitprofile.size());
        Assert.assertEquals(db.cfg.Unitprofile.size(), cfg.Unitprofile.size());
        System.out.println("Utilization = " + cfg.Utilization.size());
        Assert.assertEquals(db.cfg.Utilization.size(), cfg.Utilization.size());

        // Saving an empty configuration deletes every type's documents and writes none, leaving
        // those collections empty.
        factory.save(new configuration());
    }
}
