/*
 * Holds the running system's configuration and its SQL store behind one object. The constructor
 * picks a configuration engine and a SQL engine from properties and starts two schedulers: one
 * syncs both stores every five minutes, the other runs the enabled backups every 24 hours. load()
 * must run before lookups: it fills cfg, adds default records, reads holiday.properties and builds
 * the lower-cased user-name and e-mail indexes. Callers keep those indexes current with
 * updateUserName and removeUserName. Day-type queries combine configured holidays, the holiday
 * file and weekdays, and SQL calls are passed through with errors sent to ExceptionManager.
 */
package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.AlarmEventManager;
import com.pelvora.pelvora4.AuthServiceEngine;
import com.pelvora.pelvora4.BillingEngine;
import com.pelvora.pelvora4.DHCPServiceEngine;
import com.pelvora.pelvora4.DatasourceEngine;
import com.pelvora.pelvora4.DiscoveryEngine;
import com.pelvora.pelvora4.MonitorResponderEngine;
import com.pelvora.pelvora4.RPCBridgeEngine;
import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.datasource.DsMatchResult;
import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.ChangeEntry;
import com.pelvora.pelvora4.types.DayType;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_holiday;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Database {
	// Shared by every instance; both scheduler threads also log through it.
	private static Logger logger = Logger.getLogger(Database.class);
	
	private Properties properties;
	// Replaced as a whole by load(), so code that keeps a reference to an older cfg will not see
	// records added after a reload.
	public configuration cfg;
	private ConfigEngine ce;
	private SQLEngine se;
	// Single-thread scheduler for sync(); close() shuts it down.
	private ScheduledExecutorService dbcheck_ses;
	public BillingEngine map_billing;
	public DatasourceEngine map_datasource;
	public RPCBridgeEngine map_rpcbridge;
	public AuthServiceEngine map_authservice;
	public DiscoveryEngine map_discovery;
	public AlarmEventManager map_aem;
	public MonitorResponderEngine map_mre;
	public DHCPServiceEngine map_dhcp;
	private long start_time;
	// When true, save() and sync() do nothing. backupCfg and restoreCfg set it for the length of
	// their store call.
	private boolean is_save_suspended;
	// Counted once per monitor() call, before the SQL write, so failed writes are counted too.
	private long items_monitored;
	
	// Maps lower-cased login names of live contracts (web user name) and live services (_user_info
	// entry) to their object. Contracts and services share this one map, so a name is unique
	// across both kinds.
	private Map<String, obj4> nameDict = new HashMap<>();
	// Maps lower-cased e-mail addresses of live contracts to the contract.
	private Map<String, obj4> emailDict = new HashMap<>();
	private ScheduledExecutorService backupService;
	// Holiday names keyed "dd.mm", read by load(); stays null if holiday.properties is absent or
	// unreadable.
	private Properties holidays;

	// Enables the external-number checks in checkExtId, from db.cfg.extids; a missing property
	// parses as false.
	public boolean extids;
	
	public Database(Properties props) {
		properties = props;
		start_time = System.currentTimeMillis();
		is_save_suspended = false;
		items_monitored = 0;

		// "xmlmap" and "mongodb" select the configuration store; any other value only logs a fatal
		// message and leaves ce unset.
		if(properties.getProperty("db.cfg.type").equals("xmlmap")) {
			ce = new XMLMAPConfigEngineImpl(props);
		}
		else if(properties.getProperty("db.cfg.type").equals("mongodb")) {
			ce = new MongodbConfigEngineImpl(props);
		}
		else
				logger.fatal("no cfg db engine!");
		
		// The MySQL engine is wrapped in BufferedEngine, and sync() and save() go to the wrapper.
		if(properties.getProperty("db.sql.type").equals("mysql"))
			se = new BufferedEngine(new MYSQLEngineImpl(props));
		else
			logger.fatal("no sql db engine!");

		extids = Boolean.parseBoolean(properties.getProperty("db.cfg.extids"));
		
		// An empty configuration stands in until load() replaces it, so the scheduled tasks have a
		// cfg to read.
		cfg = new configuration();
		dbcheck_ses = Executors.newScheduledThreadPool(1);

		// First sync 2 minutes after construction, then one every 5 minutes, skipped while saving
		// is suspended.
		dbcheck_ses.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("Database_periodic_check");

				sync();
			}
		}, 2, 5, TimeUnit.MINUTES);

		backupService = Executors.newScheduledThreadPool(1);
		// First run 1 hour after construction, then every 24 hours. Each run reads the flags from
		// cfg again, so changes to them apply at the next run.
		backupService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("Database_periodic_backup");
				
				boolean backCfg = false;
				boolean backSql = false;

				// Flags are unidata entries with module backup_restore and attribute
				// enable_periodic; mod_key "xml" controls the configuration backup, "sql" the
				// database one. A missing flag means no backup.
				for (obj4_unidata obj : cfg.Unidata.values()) {
					if ("backup_restore".equals(obj.getMod_name())
							&& "enable_periodic".equals(obj.getAttribute_name())) {

						if (obj.getMod_key().equals("xml"))
							backCfg = Boolean.parseBoolean(obj.getAttribute_value());
						else if (obj.getMod_key().equals("sql"))
							backSql = Boolean.parseBoolean(obj.getAttribute_value());

					}
				}

				if (backCfg) {
					try {
						// Failures are caught one by one, so a failed configuration backup does
						// not stop the SQL backup, and the scheduled task keeps running.
						ce.backup();
					}
					catch (Exception e) {
						logger.error("Backup config fail", e);
					}
				}

				if (backSql) {
					try {
						backupDb();
					}
					catch (Exception e) {
						logger.error("Backup database fail", e);
					}
				}

			}
		}, 1, 24, TimeUnit.HOURS);

		map_billing = null;
	
		map_datasource = null;

		map_authservice = null;
		
		map_discovery = null;
		map_aem = null;
		map_mre = null;
	}	
	
	public void load() {
		// A null result means the store could not load, and the else branch then builds a new
		// configuration.
		configuration tmp = ce.load();
		if (tmp != null) {
			// Each loaded system user's password goes through Utils.updateHashedPassword before
			// the loaded configuration becomes live.
			tmp.createMissing();
			
			for(obj4_sysuser sysuser : tmp.Sysuser.values())
				Utils.updateHashedPassword(sysuser);
			
			cfg = tmp;
		}
		else {
			ExceptionManager.handleError("XML configuration load failed");
			logger.info("XML configuration file will be created from scratch");
			cfg = new configuration();
			cfg.createMissing();
			// The store saves and backs up the configuration it loaded, so it is handed the new one.
			ce.save(cfg);
			// The reloaded copy replaces the one built in memory only when it is not null;
			// otherwise the new in-memory configuration stays live.
			tmp = ce.load();
			if (tmp != null) cfg = tmp;
		}
		
		// The license is applied before the defaults below are added, so it sees the configuration
		// as stored.
		LicenseManager.getInstance().applyLicenseToConfiguration(cfg);
		
		// With no system users, a built-in admin with id 1 and the SystemAdmin role is added so
		// the system can still be logged into.
		if (cfg.Sysuser.size() == 0) {
			obj4_sysuser admin = new obj4_sysuser();
			admin.setId(1);
			admin.setActive(true);
			admin.setLogin("pelvora");
			admin.setPassword(Utils.getHash("pelvora"));
			admin.setReal_name("PELVORA4 Super Admin");
			admin.setRole("SystemAdmin");
			cfg.Sysuser.add(admin);
		}
		
		if (cfg.Subnet.size() == 0) {
			obj4_subnet subnet = new obj4_subnet();
			subnet.setId(1);
			subnet.setName("inet");
			subnet.setSubnettype("subnet");
			subnet.setDescription("All Internet addresses");
			subnet.setHr("0.0.0.0/0");
			cfg.Subnet.add(subnet);
		}
		
		// A default currency with id 1 is added when none is configured.
		if (cfg.Currency.size() == 0) {
			obj4_currency rur = new obj4_currency();
			rur.setId(1);
			rur.setIso_code(643);
			rur.setAbbreviation("RUB");
			rur.setDescription("Российский рубль");
			cfg.Currency.add(rur);
		}
		
		File file = new File("holiday.properties");
		if(file.exists())
		{
			InputStream in = null;

			try {
				in = new FileInputStream(file);
				try {
					holidays = new Properties();
					// Read as UTF-8 so that holiday names in non-Latin scripts load correctly.
					// Keys are expected as "dd.mm", the form getDay looks up.
					holidays.load(new InputStreamReader (in, "UTF-8"));
				}
				finally
				{
					in.close();
				}
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		else {
			logger.error("File holiday.properties not found");
		}

		// Run last, after cfg holds its final configuration, because the indexes are built from
		// cfg.
		updateNameDict();
	}
	
	// Rebuilds both indexes from scratch. Deleted records (when_deleted not 0) are skipped. On a
	// duplicate name or e-mail, the later record in iteration order wins.
	private void updateNameDict()
	{
		nameDict.clear();
		emailDict.clear();
		
		for (obj4_contract obj : cfg.Contract.values())
		{
			if(obj.getWhen_deleted() == 0)
			{
				if ( obj.getWeb_username() != null && obj.getWeb_username().length() > 0)
					nameDict.put(obj.getWeb_username().toLowerCase(), obj);
				if ( obj.getEmail() != null && obj.getEmail().length() > 0)
					emailDict.put(obj.getEmail().toLowerCase(), obj);
				else
				{
					// Move the e-mail from its unidata entry into the contract
					obj4_unidata emailobj = cfg.Unidata.remove("contract"+obj.getId()+"email");
					if(emailobj != null && emailobj.getAttribute_value() != null && 
							emailobj.getAttribute_value().length() > 0 &&
							!emailDict.containsKey(emailobj.getAttribute_value().toLowerCase()))
					{
						obj.setEmail(emailobj.getAttribute_value());
						emailDict.put(obj.getEmail().toLowerCase(), obj);
					}
				}
			}
		}
		
		for (obj4_service obj : cfg.Service.values())
		{
			if(obj.getWhen_deleted() == 0)
			{
				String userName = getServiceUserName(obj);
				if ( userName != null )
					nameDict.put(userName, obj);
			}
		}
	}
	
	// Only the first persistent entry with module _user_info counts: its attribute name,
	// lower-cased, is the login, and an empty name gives null without looking at later entries.
	private String getServiceUserName(obj4_service obj)
	{
		if(obj.getWhen_deleted() == 0)
		{
			if (obj.persistent != null)
			for (obj4_unidata p : obj.persistent)
			{
				if (p.getMod_name() != null && p.getMod_name().equals("_user_info") )
				{
					if ( p.getAttribute_name() != null && p.getAttribute_name().length() > 0)
						return p.getAttribute_name().toLowerCase();
					return null;
				}
			}
		}
		return null;
	}
	
	// Reads the same first _user_info entry as getServiceUserName, but returns its attribute value
	// as the password, with no check for deletion.
	public String getServiceUserPassword(obj4_service obj)
	{
		if (obj.persistent != null)
		for (obj4_unidata p : obj.persistent)
		{
			if (p.getMod_name() != null && p.getMod_name().equals("_user_info") )
			{
				if ( p.getAttribute_value() != null && p.getAttribute_value().length() > 0)
					return p.getAttribute_value();
				return null;
			}
		}
		return null;
	}
	
	// Must be called before the changed object replaces the stored one, because the stored version
	// from cfg is what gets its old names taken out of the indexes. A name or e-mail held by an
	// object with another id throws. A deleted object's names are removed and not added back.
	public void updateUserName(obj4 obj)
	{
		if (obj instanceof obj4_contract)
		{
			obj4_contract contract = (obj4_contract) obj;
			// Looked up by id, so a new object with an unused id finds nothing to remove.
			obj4_contract old = cfg.Contract.getById(obj.getId());
			if (old != null && old.getWhen_deleted() == 0)
			{
				if ( old.getWeb_username() != null && old.getWeb_username().length() > 0)
					nameDict.remove(old.getWeb_username().toLowerCase());
				if ( old.getEmail() != null && old.getEmail().length() > 0)
					emailDict.remove(old.getEmail().toLowerCase());
			}
			
			if(contract.getWhen_deleted() == 0)
			{
				if ( contract.getWeb_username() != null && contract.getWeb_username().length() > 0)
				{
					String userName = contract.getWeb_username().toLowerCase();
					obj4 oldObj = nameDict.get(userName);
					if ( oldObj != null && oldObj.getId() != obj.getId() )
						throw new RuntimeException("User name already exists");
					// The object is stored under its name; an entry with the same id is simply
					// replaced.
					nameDict.put(userName, obj);
				}
				
				if ( contract.getEmail() != null && contract.getEmail().length() > 0)
				{
					String email = contract.getEmail().toLowerCase();
					obj4 oldObj = emailDict.get(email);
					if ( oldObj != null && oldObj.getId() != obj.getId() )
						throw new RuntimeException("E-mail already exists");
					emailDict.put(email, obj);
				}
			}
		}
		else if (obj instanceof obj4_service)
		{
			obj4_service service = (obj4_service) obj;
			obj4_service old = cfg.Service.getById(obj.getId());
			if (old != null && old.getWhen_deleted() == 0)
			{
				String userName = getServiceUserName(old);
				if ( userName != null ) 
					nameDict.remove(userName);
			}

			if(service.getWhen_deleted() == 0)
			{
				String userName = getServiceUserName(service);
				if ( userName != null)
				{
					obj4 oldObj = nameDict.get(userName);
					if ( oldObj != null && oldObj.getId() != obj.getId() )
						throw new RuntimeException("User name already exists");
					nameDict.put(userName, service);
				}
			}
		}
	}
	
	// Removes names only when the index entry belongs to an object with the same id, so another
	// object that already holds the name keeps it.
	public void removeUserName(obj4 obj)
	{
		if (obj instanceof obj4_contract)
		{
			obj4_contract contract = (obj4_contract) obj;
			if ( contract.getWeb_username() != null && contract.getWeb_username().length() > 0)
			{
				String userName = contract.getWeb_username().toLowerCase();
				obj4 oldObj = nameDict.get(userName);
				if ( oldObj != null && oldObj.getId() == obj.getId() )
					nameDict.remove(userName);
			}
			
			if ( contract.getEmail() != null && contract.getEmail().length() > 0)
			{
				String email = contract.getEmail().toLowerCase();
				obj4 oldObj = emailDict.get(email);
				if ( oldObj != null && oldObj.getId() == obj.getId() )
					emailDict.remove(email);
			}

		}
		else if (obj instanceof obj4_service)
		{
			obj4_service service = (obj4_service) obj;
			String userName = getServiceUserName(service);
			if ( userName != null)
			{
				obj4 oldObj = nameDict.get(userName);
				if ( oldObj != null && oldObj.getId() == obj.getId() )
					nameDict.remove(userName);
			}
		}
	}
	
	// The lookup lower-cases its input to match the keys; a null name throws.
	public obj4 getObjectByUserName(String name)
	{
		return nameDict.get(name.toLowerCase());
	}

	public obj4 getObjectByEmail(String email)
	{
		return emailDict.get(email.toLowerCase());
	}
	
	public void rdunlock() {
	}

	public void rdlock() {
	}

	public void wrlock() {
	}

	public void wrunlock() {
	}
	
	// Writes both stores unless saving is suspended. Calls made while suspended are dropped, not
	// queued.
	public void save() {
		if (!is_save_suspended)
		{
			ce.save(cfg);
			se.save();
		}
	}

	public void sync() {
		if (!is_save_suspended) {
			ce.sync();
			se.sync();
		}
	}
	
	// Only the sync scheduler is shut down here.
	public void close() {
		dbcheck_ses.shutdownNow();
		ce.close();
		se.close();
	}
	
	
	// SQL errors go to ExceptionManager and are not rethrown, so callers always continue. The same
	// holds for log, extactionlog and monitor.
	public void utilization(int service_id, Date period, String service_key, long service_volume, double service_cost) {			
		try {
			se.utilization(service_id, period, service_key, service_volume, service_cost);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("utilization", e);
		}		
	}

	public void log(int e_id, long ts, String key, String owner, String message) {						
		try {
			se.log(e_id, ts, key, owner, message);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("log", e);
		}							
	}
	
	public void extactionlog(int ds_id, long remote_agent_ip, String command, int unit_id, long unit_ip, int unit_maskbits) {
		try {
			se.extactionlog(ds_id, remote_agent_ip, command, unit_id, unit_ip, unit_maskbits);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("extactionlog", e);
		}		
	}
	public Vector<obj4_utilization> select(int service_id, String[] serviceKeys, Date from, Date to)
	{
		return se.select(service_id, serviceKeys, from, to);
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	// Both stores' entries come first, then four counters. map_rpcbridge and map_billing must be
	// assigned before this is called.
	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.addAll(ce.getDashBoardInfo());
		ud.addAll(se.getDashBoardInfo());
		
		ud.add(DashBoardInfo.createElement("js_rpc_calls", "Number of RPC calls", map_rpcbridge.getRPCTimesCalled()));
		ud.add(DashBoardInfo.createElement("js_billing_flows", "Number of data flows processed by Billing", map_billing.getBillingFlowsProcessed()));
		ud.add(DashBoardInfo.createElement("js_billing_active", "Number of active acctunits viewed by Billing", map_billing.getActiveAcctUnits()));
		ud.add(DashBoardInfo.createElement("js_monitored", "Number of items sent to monitoring", getMonitoredItems()));
		
		return ud;
	}
	
	// Milliseconds since construction, not since load().
	public long getUptime() {
		return System.currentTimeMillis()-start_time;
	}
	
	public void resume_save() {
		is_save_suspended = false;
	}

	public void suspend_save()
	{
		is_save_suspended = true;
	}
	
	public long getMonitoredItems() {
		return items_monitored;
	}

	public void monitor(long when, obj4_acctunit au, DsAccountingInfo dsItem, TagSet tags, DsMatchResult mr) {
		try {
			items_monitored++;
			se.monitor(when, au, dsItem, tags, mr);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("monitor", e);
		}							
	}
	
	// Runs the command named by db.backup with the MySQL user and password as its two arguments
	// and waits for it to finish. An exit code of 0 means success. Any other code, an interrupted
	// wait or a failure to start the process leaves it non-zero.
	public void backupDb() throws IOException {
		logger.info("Start backup database...");
		
		String cmdName = properties.getProperty("db.backup");
		if (cmdName == null || cmdName.length() == 0)
			throw new IllegalArgumentException("The command for backup in the property file is not specified");
		
		obj4_unidata time = null;
		obj4_unidata status = null;

		// Finds the existing last_backed and last_backed_status entries with module backup_restore
		// and key sql, so that each run updates them instead of adding more.
		for (obj4_unidata obj : cfg.Unidata.values()) {
			if ("backup_restore".equals(obj.getMod_name())
					&& "sql".equals(obj.getMod_key())) {
				if ("last_backed".equals(obj.getAttribute_name()))
					time = obj;

				if ("last_backed_status".equals(obj.getAttribute_name()))
					status = obj;
			}
		}

		String user = properties.getProperty("db.sql.mysql.user");
		String password = properties.getProperty("db.sql.mysql.password");
		String[] cmd = { cmdName, user, password };

		int exitCode = 1;
		try {
			Process p = Runtime.getRuntime().exec(cmd);

			try {
				exitCode = p.waitFor();
			}
			catch (InterruptedException e) {
			}
 
		}
		finally {
			// Runs even when exec throws, so the time and a FAIL status are still recorded before
			// the exception spreads.
			if (time == null) {
				time = new obj4_unidata();

				// New entries take the next spare id and are added to cfg; the configuration store
				// persists them at its next save.
				time.setId(cfg.Unidata.getNextSpareId());
				time.setMod_name("backup_restore");
				time.setMod_key("sql");
				time.setAttribute_name("last_backed");
			}
			time.setAttribute_value(""+System.currentTimeMillis());
			cfg.Unidata.add(time);
					
			if (status == null) {
				status = new obj4_unidata();
						
				status.setId(cfg.Unidata.getNextSpareId());
				status.setMod_name("backup_restore");
				status.setMod_key("sql");
				status.setAttribute_name("last_backed_status");
			}
			status.setAttribute_value((exitCode == 0) ? "OK" : "FAIL");
			cfg.Unidata.add(status);
		}
		
		// Raised after the status is stored, so the scheduled backup logs the failure while the
		// FAIL record remains.
		if (exitCode != 0)
			throw new IOException("Error at database backup");

		logger.info("Backup database succesfully");
	}

	// Saving is suspended during the store's backup so a scheduled sync cannot write in the
	// meantime. The finally block resumes it even if the backup throws.
	public void backupCfg() throws Exception  {
		suspend_save();
		
		try {
			ce.backup();
		} finally {
			resume_save();
		}
	}

	public void restoreCfg() throws Exception {		
		suspend_save();
		
		try {
			ce.restore();
		} finally {
			resume_save();
		}
	}
	
	public DayType getDayType() {
		return getDayType(new Date());
	}
	
	public DayType getDayType(long time) {
		return getDayType(new Date(time));
	}
	
	public DayType getDayType(Date date) {
		obj4_holiday obj = getDay(date);
		return obj.getOverrided();
	}
	
	// Checks sources in order: a configured Holiday record for the same calendar day, then the
	// holiday file, then the weekday. For example, 7 January with no configured record becomes key
	// "07.01"; if that key is in the file, a HOLIDAY entry named from the file is returned. Built
	// entries have id -1 and are not added to cfg.
	public obj4_holiday getDay(Date date) {
		if (cfg.Holiday != null) {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();

			c1.setTime(date);

			for (obj4_holiday obj : cfg.Holiday.values())
			{
				c2.setTime(obj.getDate());
				
				// Compares year, month and day in the default time zone, so times of day are
				// ignored.
				if ((c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
						(c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) &&
						(c1.get(Calendar.DATE) == c2.get(Calendar.DATE))) {
					return obj;
				}
			}
		}
		
		if(holidays != null)
		{
			String d = String.format("%1$td.%1$tm", date);
			String name = holidays.getProperty(d);
			if(name != null)
			{				
				obj4_holiday obj = new obj4_holiday();
				obj.setId(-1);
				obj.setDate(date.getTime());
				obj.setOriginal(DayType.HOLIDAY);
				obj.setOverrided(obj.getOriginal());
				obj.setDescription(name);
				return obj;
			}
		}

		
		// No holiday matched: Saturday and Sunday give WEEKEND and every other day WORKINGDAY,
		// with the overridden type equal to the original.
		obj4_holiday obj = new obj4_holiday();
		obj.setId(-1);
		obj.setDate(date.getTime());
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int d = c.get(Calendar.DAY_OF_WEEK);
		if ((d == Calendar.SATURDAY) || (d == Calendar.SUNDAY))
			obj.setOriginal(DayType.WEEKEND);
		else
			obj.setOriginal(DayType.WORKINGDAY);
		obj.setOverrided(obj.getOriginal());
		
		return obj;
	}
	
	// Merges three sources for one year into a TreeMap keyed "mm.dd", so the result comes out in
	// calendar order. A configured record takes precedence over the file, and the file over
	// weekends.
	public Collection<obj4_holiday> getHolidays(int year, boolean weekend) {
		Map<String, obj4_holiday> map = new TreeMap<String, obj4_holiday>();
		Calendar c = Calendar.getInstance();
		
		if (cfg.Holiday != null) {
			for (obj4_holiday obj : cfg.Holiday.values())
			{
				c.setTime(obj.getDate());
				if (c.get(Calendar.YEAR) == year)
				{
					map.put(shortDate(obj.getDate()), obj);
				}
			}
		}

		// Only the year is set here. Day and month are set for each file key below, and the
		// weekend loop keeps this year.
		c.set(Calendar.YEAR, year);

		if (holidays != null)
		for (Object date : holidays.keySet())
		{
			// File keys split on any non-digit character. For "07.01", d[0] is 7 and d[1] is 1,
			// giving month index 0 and map key "01.07". A key without two numeric parts throws.
			String[] d = ((String)date).split("[^0-9]");
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[0]));
			c.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);

			String md = shortDate(c.getTime());

			if (!map.containsKey(md))
			{
				obj4_holiday obj = new obj4_holiday();
				obj.setDate(c.getTime().getTime());
				obj.setOriginal(DayType.HOLIDAY);
				obj.setOverrided(DayType.HOLIDAY);
				obj.setDescription(holidays.getProperty((String)date));

				map.put(md, obj);
			}
		}

		if (weekend)
		{
			int d = 1;
			// 365 or 366 depending on the year set above.
			int max = c.getActualMaximum(Calendar.DAY_OF_YEAR);
			while (d <= max)
			{
				c.set(Calendar.DAY_OF_YEAR, d);
				int w = c.get(Calendar.DAY_OF_WEEK);
				// Weekend days not already in the map are added. A configured or file holiday on a
				// weekend keeps its own entry.
				if (w == Calendar.SATURDAY || w == Calendar.SUNDAY)
				{
					String date = shortDate(c.getTime());

					if (!map.containsKey(date))
					{
						obj4_holiday obj = new obj4_holiday();
						obj.setDate(c.getTime().getTime());
						obj.setOriginal(DayType.WEEKEND);
						obj.setOverrided(DayType.WEEKEND);

						map.put(date, obj);
					}
				}

				// After Sunday the next weekend day is Saturday
				if (w == Calendar.SUNDAY)
					d = d + 6;
				else
					d++;
			}
		}

		return new ArrayList<obj4_holiday>(map.values());
	}

	// Month first, so string order within one year matches date order.
	private String shortDate(Date date) {
		return String.format("%1$tm.%1$td", date);
	}
	
	// Unlike the logging wrappers above, these account calls report the SQL error and then rethrow
	// it to the caller.
	public List<AccntEntry> getAccountTransactions(int accId, Date startDate, Date endDate) throws Exception {
		try {
			return se.getOperations(accId, startDate, endDate);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("operation", e);
			throw e;
		}		
	}
	
	public AccntEntry getLastPay(int accId) throws Exception {
		try {
			return se.getLastPay(accId);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("operation", e);
			throw e;
		}		
	}

	public double getAccountBalance(int accId, Date date) throws Exception {
		try {			
			return se.getAccountBalance(accId, date);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("operation", e);
			throw e;
		}
	}
	
	public void operation(AccntEntry entry) throws Exception {
		try {
			se.operation(entry);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("operation", e);
			throw e;
		}		
	}
	
	public void logging(ChangeEntry entry) throws Exception {
		try {
			se.logging(entry);
		}
		catch (SQLException e) {
			ExceptionManager.handleError("operation", e);
			throw e;
		}		
	}
	
	
	// Does nothing unless extids is set. Contracts and accounts need a non-blank external number
	// that no other record of the same kind has, deleted records included. The comparison is
	// exact, so case or surrounding spaces make numbers differ.
	public void checkExtId(obj4 obj) throws Exception {
		if (!extids)
			return;

		if (obj instanceof obj4_contract)
		{
			obj4_contract contract = (obj4_contract) obj;

			if (contract.getExt_id() == null || contract.getExt_id().trim().length() == 0)
				throw new PelvoraException("Contract number is not defined");

			for (obj4_contract c : cfg.Contract.values())
				if ((c.getId() != contract.getId()) && contract.getExt_id().equals(c.getExt_id()))
					throw new PelvoraException("Contract number is not unique");

			return;
		}

		if (obj instanceof obj4_account)
		{
			obj4_account acc = (obj4_account) obj;

			if (acc.getExt_id() == null || acc.getExt_id().trim().length() == 0)
				throw new PelvoraException("Account number is not defined");

			for (obj4_account a : cfg.Account.values())
				if ((a.getId() != acc.getId()) && acc.getExt_id().equals(a.getExt_id()))
					throw new PelvoraException("Account number is not unique");

			return;
		}
	}
	
	// Resolves the name through the shared index. For a contract, the password is its web password
	// and the service is the first live service of that contract in iteration order, which may be
	// null. For a service, the password comes from its _user_info entry. Unknown names give null.
	public obj4_service getServiceByUserPassword(String username, String p, boolean is_service) {
		obj4_contract contract = null;
		obj4_service service = null;
		String password = null;

		obj4 x = getObjectByUserName(username);
		if (x != null) {
			if (x instanceof obj4_contract) {
				contract = (obj4_contract) x;
				password = contract.getWeb_password();
				for (obj4_service s : cfg.Service.values()) {
					if ((s.getWhen_deleted() == 0) && (s.getContract_id() == contract.getId())) {
						service = s;
						break;
					}
				}
			}
			else if (x instanceof obj4_service) {
				service = (obj4_service) x;
				password = getServiceUserPassword(service);
			}
		
			if (is_service)
				return service;

			// The password is compared exactly, case included, so a missing stored password never
			// matches.
			if (p != null && p.equals(password))
				return service;
		}

		return null;
	}
}
