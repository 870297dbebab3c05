/*
 * Opens one MongoDB connection from the given properties, maps it through Morphia into a single
 * Datastore, and registers one DAO per stored entity class in daoMap, all sharing that Datastore.
 * Callers reach a DAO by entity class through getDAO, or through the account, contract and monitor
 * getters, which return the same instances held in the map. As a ConfigEngine it moves a whole
 * configuration in and out: save empties and rewrites each entity collection in turn, and load
 * fills a fresh configuration from every collection. The constructor builds the Datastore before
 * the map, and both must exist before any other method is used; close shuts the connection they
 * all share.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.google.code.morphia.Morphia;
import com.mongodb.CommandResult;
import com.mongodb.Mongo;
import com.pelvora.pelvora4.structures.ConfigEngine;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_datasource;
import com.pelvora.pelvora4.types.obj4_dhcppool;
import com.pelvora.pelvora4.types.obj4_discovery;
import com.pelvora.pelvora4.types.obj4_extfile;
import com.pelvora.pelvora4.types.obj4_holiday;
import com.pelvora.pelvora4.types.obj4_nas;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_unitprofile;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The Class DAOFactory.
 */
public class DAOFactory implements ConfigEngine {
    
    /** The Mongo instance. */
    private Mongo db;
    
    /** The Datastore. */
    private Datastore ds;
    
    /** The dao map. */
    private Map<Class<?>, AbstractDAO<?>> daoMap = new HashMap<Class<?>, AbstractDAO<?>>();
    
    /** The Account DAO for special methods. */
    private AccountDAO accountDAO;
    
    /** The Contract DAO for special methods. */
    private ContractDAO contractDAO;
    
    /** The Monitor Dao. */
    private MonitorDAO monitorDAO;
    
    /**
     * DAO factory constructor.
     *
     * @param prop the initialization properties
     * @throws UnknownHostException the unknown host exception
     */
    public DAOFactory(Properties prop) throws UnknownHostException {
        // Properties.getProperty returns its default only when a key is absent, so a key present
        // with an empty value comes back as an empty string, which is why the port, user and
        // password are checked again below.
        String host = prop.getProperty("db.mongo.host", "localhost");
        String p = prop.getProperty("db.mongo.port", "27017");
        // Example: a line "db.mongo.port=" yields "", which is replaced by 27017 here.
        if(p.isEmpty()) p = "27017";
        String user = prop.getProperty("db.mongo.user");
        // Blank user and password values are turned into null so that absent and blank settings
        // reach createDatastore the same way.
        if(user!=null && user.isEmpty()) user = null;
        String pass = prop.getProperty("db.mongo.password");
        if(pass!=null && pass.isEmpty()) pass = null;
        String dbName = prop.getProperty("db.mongo.db", "pelvora4");
        
        // Integer.parseInt throws NumberFormatException for a port text such as "27a17", so a bad
        // port fails the constructor before any connection is made.
        db = new Mongo(host, Integer.parseInt(p));

        Morphia morphia = new Morphia();
        // Java-transient fields (a service's runtime part) are skipped, as the XML store skips them
        morphia.getMapper().getOptions().actLikeSerializer = true;
        // A null password is passed on as null rather than as an empty char array, matching the
        // null user set above.
        ds = morphia.createDatastore(db, dbName, user, pass!=null? pass.toCharArray():null);

        // Runs only after ds is assigned, because every DAO created there is handed this
        // Datastore.
        createDaoMap();
    }

    /**
     * Create daoMap for all data types in obj4 package
     */
    private void createDaoMap() {
        // These three DAOs are kept in fields and also put into daoMap, so getDAO and the typed
        // getters return the same object for their classes.
        accountDAO = new AccountDAO(ds);
        contractDAO = new ContractDAO(ds);
        monitorDAO = new MonitorDAO(ds);
        //Original data types
        addDao(accountDAO); //1
        addDao(new BaseDAO<obj4_acctunit>(ds, obj4_acctunit.class));
        addDao(new BaseDAO<obj4_cgroup>(ds, obj4_cgroup.class));
        addDao(contractDAO); //4
        addDao(new BaseDAO<obj4_currency>(ds, obj4_currency.class));
        addDao(new BaseDAO<obj4_service>(ds, obj4_service.class));
        addDao(new BaseDAO<obj4_tariff>(ds, obj4_tariff.class));
        addDao(new UnidataDAO(ds)); //8
        addDao(new BaseDAO<obj4_utilization>(ds, obj4_utilization.class));
        //Config related data
        addDao(new BaseDAO<obj4_datasource>(ds, obj4_datasource.class));
        addDao(new BaseDAO<obj4_sysuser>(ds, obj4_sysuser.class));
        addDao(new BaseDAO<obj4_discovery>(ds, obj4_discovery.class));
        addDao(new BaseDAO<obj4_unitprofile>(ds, obj4_unitprofile.class));
        addDao(new BaseDAO<obj4_report>(ds, obj4_report.class));
        addDao(new BaseDAO<obj4_subnet>(ds, obj4_subnet.class));
        addDao(new BaseDAO<obj4_holiday>(ds, obj4_holiday.class));
        addDao(new BaseDAO<obj4_nas>(ds, obj4_nas.class));
        addDao(new BaseDAO<obj4_snmpdevice>(ds, obj4_snmpdevice.class));
        addDao(new BaseDAO<obj4_extfile>(ds, obj4_extfile.class));
        addDao(new BaseDAO<obj4_dhcppool>(ds, obj4_dhcppool.class));
        // Every class that save and load pass to getDAO must be registered in this method; for a
        // class with no entry getDAO returns null and their next call throws NullPointerException.
        addDao(monitorDAO);
    }

    /**
     * Add dao to map
     *
     * @param dao DAO instance
     */
    private void addDao(AbstractDAO<?> dao) {
        // The map key is the DAO's own getClazz result, so registering a second DAO for the same
        // class replaces the first.
        daoMap.put(dao.getClazz(), dao);
    }
    
    /**
     * Gets the dao by entity class.
     *
     * @param <T> the generic type
     * @param clazz the entity class
     * @return the dao instance
     */
    @SuppressWarnings("unchecked")
    public <T> AbstractDAO<T> getDAO(Class<T> clazz) {
        // HashMap.get returns null for a class with no registered DAO; the unchecked cast holds
        // because each entry was stored under the class its DAO reports.
        return (AbstractDAO<T>) daoMap.get(clazz);
    }
    
    /**
     * Gets the account DAO.
     *
     * @return the account DAO
     */
    public AccountDAO getAccountDAO() {
        return accountDAO;
    }
    
    /**
     * Gets the contract DAO.
     *
     * @return the contract DAO
     */
    public ContractDAO getContractDAO() {
        return contractDAO;
    }
    
    /**
     * Gets the monitor DAO.
     *
     * @return the monitor DAO
     */
    public MonitorDAO getMonitorDAO() {
        return monitorDAO;
    }

    /* (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#save(com.pelvora.pelvora4.types.configuration)
     */
    @Override
    public void save(configuration cfg) {
        // Each type is deleted and rewritten one collection at a time in this order, so if a write
        // throws part way, the types above it are already replaced and those below still hold
        // their old documents.
        saveCollection(cfg.Account, obj4_account.class);
        saveCollection(cfg.Acctunit, obj4_acctunit.class);
        saveCollection(cfg.Cgroup, obj4_cgroup.class);
        saveCollection(cfg.Contract, obj4_contract.class);
        saveCollection(cfg.Currency, obj4_currency.class);
        saveCollection(cfg.Datasource, obj4_datasource.class);
        saveCollection(cfg.Dhcppool, obj4_dhcppool.class);
        saveCollection(cfg.Discovery, obj4_discovery.class);
        saveCollection(cfg.Extfile, obj4_extfile.class);
        saveCollection(cfg.Holiday, obj4_holiday.class);
        saveCollection(cfg.Nas, obj4_nas.class);
        saveCollection(cfg.Report, obj4_report.class);
        saveCollection(cfg.Service, obj4_service.class);
        saveCollection(cfg.Snmpdevice, obj4_snmpdevice.class);
        saveCollection(cfg.Subnet, obj4_subnet.class);
        saveCollection(cfg.Sysuser, obj4_sysuser.class);
        saveCollection(cfg.Tariff, obj4_tariff.class);
        saveCollection(cfg.Unidata, obj4_unidata.class);
        saveCollection(cfg.Unitprofile, obj4_unitprofile.class);
        saveCollection(cfg.Utilization, obj4_utilization.class);
    }

    /* (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#sync()
     */
    @Override
    public void sync() {
    }

    /* (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#close()
     */
    @Override
    public void close() {
        // Closes the connection behind ds and every DAO, so none of them should be used
        // afterwards.
        db.close();
    }

    /* (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#load()
     */
    @Override
    public configuration load() {
        // Each collection of the new configuration is filled from its entity's stored documents in
        // turn, in the same order as save.
        configuration cfg = new configuration();
        loadCollection(cfg.Account, obj4_account.class);
        loadCollection(cfg.Acctunit, obj4_acctunit.class);
        loadCollection(cfg.Cgroup, obj4_cgroup.class);
        loadCollection(cfg.Contract, obj4_contract.class);
        loadCollection(cfg.Currency, obj4_currency.class);
        loadCollection(cfg.Datasource, obj4_datasource.class);
        loadCollection(cfg.Dhcppool, obj4_dhcppool.class);
        loadCollection(cfg.Discovery, obj4_discovery.class);
        loadCollection(cfg.Extfile, obj4_extfile.class);
        loadCollection(cfg.Holiday, obj4_holiday.class);
        loadCollection(cfg.Nas, obj4_nas.class);
        loadCollection(cfg.Report, obj4_report.class);
        loadCollection(cfg.Service, obj4_service.class);
        loadCollection(cfg.Snmpdevice, obj4_snmpdevice.class);
        loadCollection(cfg.Subnet, obj4_subnet.class);
        loadCollection(cfg.Sysuser, obj4_sysuser.class);
        loadCollection(cfg.Tariff, obj4_tariff.class);
        loadCollection(cfg.Unidata, obj4_unidata.class);
        loadCollection(cfg.Unitprofile, obj4_unitprofile.class);
        loadCollection(cfg.Utilization, obj4_utilization.class);
        return cfg;
    }

    /**
     * Load collection from DB.
     *
     * @param coll the coll
     * @param t the t
     */
    @SuppressWarnings("unchecked")
    private void loadCollection(collection coll, Class<? extends obj4> t) {
        // findAll returns every stored document of the type; each is added to the given
        // collection, which is changed in place rather than returned.
        List<? extends obj4> list = getDAO(t).findAll();
        for(obj4 o : list) {
            coll.add(o);
        }
    }

    /**
     * Save collection to DB.
     *
     * @param coll the collection
     * @param t the type of data
     */
    @SuppressWarnings("unchecked")
    private void saveCollection(collection coll, Class<? extends obj4> t) {
        AbstractDAO<? extends obj4> dao = getDAO(t);
        // Deleting first leaves the stored collection holding exactly the objects in coll, and an
        // empty coll leaves it empty; the cast on the next line is needed because a DAO typed with
        // a wildcard accepts no argument of a known type.
        dao.deleteAll();
        ((AbstractDAO<obj4>) dao).update(coll.values());
    }

    /*
     * (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#getDashBoardInfo()
     */
    @Override
    public Vector<obj4_unidata> getDashBoardInfo() {
        // The vector gets two entries, one naming the server and database, one giving the data
        // size.
        Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
        // getStats runs MongoDB's dbStats command on the database behind ds; serverUsed and db are
        // read from its result as strings.
        CommandResult re = ds.getDB().getStats();
        ud.add(DashBoardInfo.createElement("js_db_path", "MongoDB server", (String)re.get("serverUsed") + " / " + (String)re.get("db")));
        // dataSize (Integer, Long or Double, by server) is divided by 1024, e.g. 5000 bytes shows as "4 Kb".
        ud.add(DashBoardInfo.createElement("js_db_size", "Size of MongoDB config", ((Number)re.get("dataSize")).longValue()/1024 + " Kb"));
        return ud;
    }

    /* (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#backup()
     */
    @Override
    public void backup() throws Exception {
    }

    /* (non-Javadoc)
     * @see com.pelvora.pelvora4.structures.ConfigEngine#restore()
     */
    @Override
    public void restore() throws Exception {
    }
}
