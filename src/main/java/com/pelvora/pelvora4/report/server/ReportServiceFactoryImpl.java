/*
 * Manages report definitions that are stored on the jserver as XStream XML, runs them through a
 * fixed set of report services, and sends the output back to the caller, to a file or by email.
 * The constructor registers the services by id and loads the definitions into the shared reports
 * map. A definition's clazz selects its service, and its data entries become the parameters for
 * generation. Quartz jobs in one group call back into genReport through the inner ReportJob, so
 * setSheduler must run before any job method is used. Account queries combine ledger rows with
 * utilization costs, both read through lazily created DAOs that share one MySQL data source.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.JServerService;
import com.pelvora.pelvora4.report.ReportServiceFactory;
import com.pelvora.pelvora4.report.services.AccountReport;
import com.pelvora.pelvora4.report.services.ChangeHistoryReport;
import com.pelvora.pelvora4.report.services.ClearDBReport;
import com.pelvora.pelvora4.report.services.CustomerReport;
import com.pelvora.pelvora4.report.services.CustomerReportHTML;
import com.pelvora.pelvora4.report.services.DashboardReport;
import com.pelvora.pelvora4.report.services.DebtorsEmailReport;
import com.pelvora.pelvora4.report.services.DebtorsReport;
import com.pelvora.pelvora4.report.services.ExternalActionCommands;
import com.pelvora.pelvora4.report.services.FlowReport;
import com.pelvora.pelvora4.report.services.MonitorReport;
import com.pelvora.pelvora4.report.services.TopNReport;
import com.pelvora.pelvora4.report.services.TrafficReport;
import com.pelvora.pelvora4.report.services.UrlsReport;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.Debtors;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.rmi.ConnectIOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import jdbreport.ReportService;
import jdbreport.service.JDBReportService;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.TriggerFiredBundle;

public class ReportServiceFactoryImpl implements ReportServiceFactory {
	/**
	 * getServiceInfo takes the characters from index 6 up to the one before the last '$', so
	 * "$Rev: 1557 $" yields "1557"; the value must keep this shape.
	 */
	public static final String svnRevision = "$Rev: 1557 $";

	/**
	 * A relative directory, resolved against the process working directory; every saved report
	 * file is read, written or deleted beneath it.
	 */
	private static final String COMPLETED_REPORTS = "completed_reports/";
	/**
	 * The same group name is used for both jobs and triggers; getSchedules lists only the triggers
	 * in this group.
	 */
	private static final String REPORT_GROUP = "reportGroup";
	
	/**
	 * loadReport prefixes this to a report's clazz when the class has no registered service.
	 */
	final static String REPORT_PACKAGE = "com.pelvora.pelvora4.report.services.";
	
	/**
	 * The SMTP settings are read once in the constructor and used by postMail.
	 */
	private String smtpServer;
	private String smtpUser;
	private String smtpPassword;
	private String smtpPort;
	private String mailFrom;
	
	static Logger logger = Logger.getLogger(ReportServiceFactoryImpl.class);

	/**
	 * Keyed by IReportService.getId(); lookups use obj4_report.getClazz(), so a definition's clazz
	 * must equal a service id.
	 */
	private Map<String, IReportService> services = Collections.synchronizedMap(new HashMap<String, IReportService>());
	private ReportService reportService;
	private DataSource dataSource;
	private UtilizationDAO utilizationDAO;
	private JServerService jserver;
	/**
	 * Keyed by report id. It stays null until the first successful load and is replaced as a whole
	 * by each later successful load.
	 */
	private Map<Object, obj4_report> reports;
	private Scheduler scheduler;
	private SavedReportsDAO savedReportsDAO;
	/**
	 * getServiceInfo uses this to report uptime; reload resets it.
	 */
	private long startTime = System.currentTimeMillis();
	private MonitorDAO monitorDAO;
	private ExternalActionDAO externalActionDAO;
	private ChangesDAO logDAO;	
	private AccountsDAO accountsDAO;
	
	/**
	 * Boolean.parseBoolean yields false when the property is absent or is anything other than
	 * "true" in any case.
	 */
	private boolean extids;

	
	/**
	 * The order matters: the data source and jserver must exist before the services are
	 * registered, and loadReports needs both jserver and the registered services. mailFrom
	 * defaults to user@server.
	 */
	public ReportServiceFactoryImpl(Properties props) {
		smtpServer = props.getProperty("smtp.server", "localhost");
		smtpPort = props.getProperty("smtp.port", "25");
		smtpUser = props.getProperty("smtp.user", System.getProperty("user.name"));
		smtpPassword = props.getProperty("smtp.password");
		mailFrom =  props.getProperty("mail.from", smtpUser + "@" + smtpServer);
		
		extids = Boolean.parseBoolean(props.getProperty("db.cfg.extids"));
		
		reportService = new JDBReportService();
		dataSource = createDataSource(props);
		
		jserver = new JServerServiceImpl(props);		
		
		addService(new TrafficReport(this));
		addService(new DashboardReport(this));
		addService(new CustomerReport(this));
		addService(new CustomerReportHTML(this));
		addService(new AccountReport(this));
		addService(new MonitorReport(this));
		addService(new TopNReport(this));
		addService(new FlowReport(this));
		addService(new UrlsReport(this));
		addService(new ExternalActionCommands(this));
		addService(new ChangeHistoryReport(this));
		addService(new DebtorsReport(this));
		addService(new DebtorsEmailReport(this));
		addService(new ClearDBReport(this));

		// If loading fails, the constructor still completes; reports stays null and later getters
		// try the load again.
		loadReports();
	}
	
	/**
	 * A service whose id is already present replaces the earlier one.
	 */
	private void addService(IReportService report) {
		services.put(report.getId(), report);
	}
	
	
	@Override
	public String getContentType(String format) {
		return getReportService().getMimeType(format);
	}
	
	/**
	 * Fetches every "report" element in the range 1..Integer.MAX_VALUE and normalizes the
	 * parameters of each. It publishes the map only after all of them succeed, so readers never
	 * see a partly initialized map. On any exception it logs without the cause, and reports keeps
	 * its previous value.
	 */
	private void loadReports() {
		try {
			Map<Object, obj4_report> map = Collections.synchronizedMap((collection<obj4_report>)getObjCollection("", 1, Integer.MAX_VALUE, "report"));
			for (obj4_report obj: map.values()) {
				initParams(obj);
			}
			reports = map;
		} catch (Exception e) {
			logger.error("Error at reports loading");
		}		
	}

	/**
	 * Sends the whole set each time as one XML Vector through set_collection. Failures are only
	 * logged, so callers such as addReport return normally even when nothing was stored.
	 */
	private void saveServices(Collection<obj4_report> reports) {
		try {
			XStream xs = new XStream();
			Vector<obj4_report> vector = new Vector<obj4_report>(reports);
			Object[] args = new Object[2];
			String xml = xs.toXML(vector);
			args[0] = xml;
			args[1] = "report";
			String result = jserver.set_collection(args);
			logger.debug(result);
		} catch (Exception e) {
			logger.error("Error at reports saving", e);
		}
	}

	
	@Override
	public List<obj4_report> getReports(String lang) throws PelvoraException {
		if (reports == null || reports.size() == 0) {
			loadReports();
		}
		if (reports == null) {
			throw new PelvoraException("The jserver is not available");
		}
		List<obj4_report> list = new ArrayList<obj4_report>(reports.values());
		if (lang != null) {
			// get localized descriptions
			for(obj4_report r : list) {
				IReportService service = getReportService(r.getClazz());
				r.setDescr(service.getDescription(lang));
			}
			return list;
		} else {
			return list;
		}
	}
	
	@Override
	public IReportService getReportService(String id) {
		return services.get(id);
	}
	
	/**
	 * Returns the JDBReport engine, which is used for MIME types and may be used by the services.
	 */
	public ReportService getReportService() {
		return reportService;
	}
	
	protected DataSource createDataSource(Properties props) {
		String url = props.getProperty("db.sql.mysql.url", "jdbc:mysql://localhost/pelvora4");
		String username = props.getProperty("db.sql.mysql.user", "root");
		String password = props.getProperty("db.sql.mysql.password", "");
		
		if (!(url.contains("useUnicode") || url.contains("characterEncoding"))) {
			int j = url.indexOf('?');
			if (j != -1) {
				url = url.substring(0, j);
			}
			url = url.concat("?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8");
		}
		
		MysqlDataSource dataSource = new MysqlDataSource();
			
		dataSource.setUser(username);
		dataSource.setPassword(password);
		dataSource.setURL(url);
		dataSource.setTcpKeepAlive(true);
		try {
			// 1800000 ms is 30 minutes. A failure here is logged, and the data source is still
			// returned.
			dataSource.setConnectTimeout(1800000);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return dataSource;
	}
	
	
	/**
	 * Each DAO getter creates its DAO on first use, using the shared data source, and returns that
	 * same instance afterwards.
	 */
	public UtilizationDAO getUtilizationDAO() {
		if (utilizationDAO == null) {
			utilizationDAO = new UtilizationDAO(getDataSource());
		}
		return utilizationDAO;
	}
	
	public MonitorDAO getMonitorDAO() {
		if (monitorDAO == null) {
			monitorDAO = new MonitorDAO(getDataSource());
		}
		return monitorDAO;
	}

	
	private SavedReportsDAO getSavedReportsDAO() {
		if (savedReportsDAO == null) {
			savedReportsDAO = new SavedReportsDAO(getDataSource());
		}
		return savedReportsDAO;
	}
	
	public ExternalActionDAO getExternalActionDAO() {
		if (externalActionDAO == null) {
			externalActionDAO = new ExternalActionDAO(getDataSource());
		}
		return externalActionDAO;
	}
	
	public ChangesDAO getChangesDAO() {
		if (logDAO == null) {
			logDAO = new ChangesDAO(getDataSource());
		}
		return logDAO;
	}

	public AccountsDAO getAccountsDAO() {
		if (accountsDAO == null) {
			accountsDAO = new AccountsDAO(getDataSource());
		}
		return accountsDAO;
	}


	public DataSource getDataSource() {
		return dataSource;
	}
	
	
	@Override
	public Collection<String> getReportParams(String reportId) throws PelvoraException, ConnectException, java.rmi.ConnectException {
		IReportService service = services.get(reportId);
		if (service == null) throw new PelvoraException("The report service is not found");
		return service.getParams();
	}


	@Override
	public String[] getReportFormats(String reportId) throws PelvoraException {
		IReportService service = services.get(reportId);
		if (service == null) throw new PelvoraException("The report service is not found");
		return service.getFormats();
	}


	@Override
	public synchronized obj4_report addReport(obj4_report report) throws PelvoraException {
		IReportService service = services.get(report.getClazz());
		if (service == null) throw new PelvoraException("Class " + report.getClazz() + " not found");
		// get new id
		int id = 0;
		for(obj4_report r : reports.values()){
			id = Math.max(id, r.getId());
		}
		report.setId(id + 1);
		if (report.getName() == null) {
			report.setName(service.getName());
		}
		initParams(report);
		reports.put(report.getId(), report);
		saveServices(reports.values());	
		return report;
	}

	
	/**
	 * Rebuilds report.data to hold exactly the parameters the service declares. Stored values are
	 * kept for declared names, undeclared names are dropped, and missing names get null. For
	 * example, if the service declares startDate and endDate and the data holds endDate=X and
	 * foo=Y, the result is startDate=null and endDate=X. The order of the result follows HashMap
	 * iteration.
	 */
	private void initParams(obj4_report report) throws PelvoraException {
		IReportService service = getReportService(report.getClazz());
		if (service == null) throw new PelvoraException("Service " + report.getClazz() + " not found");
		report.setDescr(service.getDescription(null));
		Map<String, String> params = new HashMap<String, String>();
		try {
			for(String p: getReportParams(report.getClazz())){
				params.put(p, null);
			}
		} catch (ConnectException e) {			
			// Both connection failures map to the same message.
			throw new PelvoraException("Server is busy.");
		} catch (java.rmi.ConnectException e) {
			throw new PelvoraException("Server is busy.");
		}
		if (report.data == null) {
			report.data = new Vector<obj4_unidata>();
		}
		// копируем параметры
		for(obj4_unidata param: report.data){
			if (params.containsKey(param.getAttribute_name())) {
				params.put(param.getAttribute_name(), param.getAttribute_value());
			}
		}

		// The vector is cleared and refilled in place, so anyone holding report.data sees the new
		// contents.
		report.data.clear();
		for(String name: params.keySet()){
			obj4_unidata param = new obj4_unidata();
			param.setAttribute_name(name);
			param.setAttribute_value(params.get(name));
			report.data.add(param);
		}
		
	}

	
	@Override
	public void saveReport(obj4_report report) {
		if (report.getOut() == FILE) {
			report.setOutName(adjustFileName(report.getOutName()));
		}
		reports.put(report.getId(), report);
		saveServices(reports.values());
	}


	@Override
	public void deleteReport(obj4_report report) {
		if (reports.remove(report.getId()) != null) {
			XStream xs;
			try {
				xs = new XStream();
				Vector<obj4_report> vector = new Vector<obj4_report>();
				vector.add(report);
				Object[] args = new Object[2];
				String xml = xs.toXML(vector);
				args[0] = xml;
				args[1] = "report";
				String result = jserver.delete_element(args);
				logger.debug(result);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	

	@Override
	public Map<Object, ? extends obj4> getObjCollection(String query, int minRange, int maxRange, String elementType) throws Exception {
		XStream xs = new XStream();
		String tmp;
		try{
			tmp = jserver.collection_subset(new Object[] {query, minRange, maxRange, elementType});			

		} catch (ConnectIOException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyMap();
		} catch (java.rmi.ConnectException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyMap();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return (collection<obj4_contract>)xs.fromXML(tmp);
	}
	

	@Override
	public List<? extends obj4> getObjectList(int[] ids, String elementType) throws Exception {
		try{
			return jserver.objectList(ids, elementType);
		} catch (ConnectIOException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyList();
		} catch (java.rmi.ConnectException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	
	@Override
	public Map<Object, ? extends obj4> getContractElements(String query, int contractId, int minRange, int maxRange, String elementType) throws Exception {
		try {
			return jserver.getContractElements(query, contractId, minRange, maxRange, elementType);
		} catch (ConnectIOException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyMap();
		} catch (java.rmi.ConnectException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyMap();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	@Override
	public Map<Object, ? extends obj4> getGroupElements(String query, int groupId, int minRange, int maxRange, String elementType) throws Exception {
		try {
			return jserver.getGroupElements(query, groupId, minRange, maxRange, elementType);			
		} catch (ConnectIOException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyMap();
		} catch (java.rmi.ConnectException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyMap();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}	
	
	
	public List<obj4_contract> getContracts(String query, String elementType) throws Exception {
		try {
			return jserver.getContracts(query, elementType);
		} catch (ConnectIOException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyList();
		} catch (java.rmi.ConnectException e) {
			logger.error("Connection refused to jserver");
			return Collections.emptyList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	
	@Override
	public List<AccntEntry> getAccountTransactions(int accId, Date startDate, Date endDate) throws Exception {
		try {
			List<AccntEntry> operations = getAccountsDAO().getOperations(accId, startDate, endDate);
	
			int[] serviceId = getSrvIds(accId);
			if (serviceId != null) {
				Calendar c = Calendar.getInstance();
				List<obj4_utilization> utils = getUtilizationDAO().getList(startDate, endDate, serviceId);
				Map<UtilizationKey, AccntEntry> map = new HashMap<UtilizationKey, AccntEntry>();
				for(obj4_utilization u : utils){
					if (u.getCost() != 0) {
						// Truncating to midnight in the default time zone makes every record from
						// the same day produce the same key.
						c.setTime(u.getPeriod());
						c.set(Calendar.MILLISECOND, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.HOUR_OF_DAY, 0);
						
						UtilizationKey key = new UtilizationKey(u.getService_id(), c.getTimeInMillis());
						AccntEntry entry = map.get(key);

						if (entry == null) {
							entry = new AccntEntry();
							entry.setAccId(accId);
							entry.setDate(c.getTime());
							entry.setDescr("За использование услуги ID=" + u.getService_id());
							entry.setUser("system");
							map.put(key, entry);
						}

						// Costs are subtracted, so these entries reduce the account.
						entry.setAmount(entry.getAmount() - u.getCost());
					}
				}

				for (AccntEntry a : map.values()) {
					// Rounding is applied once to each daily sum, not to each record.
					a.setAmount(AbstractDAO.round(a.getAmount()));
					operations.add(a);
				}
			}
			Collections.sort(operations);
			return operations;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}


	@Override
	public double getAccountBalance(int accId, Date date) throws Exception {
		try {
			int[] srvId = getSrvIds(accId);
	
			double result = getAccountsDAO().getAccountBalance(accId, date);
	
			double amount = srvId != null ? getUtilizationDAO().getAmount(srvId, date) : 0;
	
			return AbstractDAO.round(result - amount);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}


	/**
	 * Queries the services matching "account_id=N" and returns their ids in map iteration order.
	 * It returns null, not an empty array, when there are none, and callers test for null.
	 */
	private int[] getSrvIds(int accId) throws Exception {
		int[] srvId = null;
		Object[] args = new Object[4];
		args[0] = "account_id=" + accId;
		args[1] = 0;
		args[2] = Integer.MAX_VALUE;
		args[3] = "service";
		String tmp = jserver.collection_subset(args);
		XStream xs = new XStream();
		collection<obj4_service> coll = (collection<obj4_service>)xs.fromXML(tmp);
		if (coll.size() > 0) {
			srvId = new int[coll.size()];
			int i = 0;
			for (obj4_service srv: coll.values()) {
				srvId[i++] = srv.getId();
			}
			return srvId;
		} else {
			return srvId; 
		}
	}


	@SuppressWarnings("unchecked")
	public Vector<obj4_unidata> getDashboard() throws Exception {
		XStream xs = new XStream();
		String tmp;
		try {
			tmp = jserver.get_dashboard("");
		} catch (Exception e) {
			logger.error("Error at dashboard loading", e);
			throw new Exception(e);
		}
		return (Vector<obj4_unidata>)xs.fromXML(tmp);
	}

	
	@Override
	public Map<String, String> getReportServices(String lang) {
		Map<String, String> result = new TreeMap<String, String>();
		for (IReportService r : services.values()) {
			result.put(r.getId(), r.getDescription(lang));
		}
		return result;
	}


	/**
	 * Only file and email outputs are accepted, because this overload discards the returned bytes.
	 */
	public void genReport(int id) throws Exception {
		obj4_report obj = reports.get(id);
		if (obj == null) {
			throw new Exception("Report with id " + id + " not found");
		}
		// only file and mail outputs are allowed here
		if (obj.getOut() == EMAIL || obj.getOut() == FILE) {
			genReport(obj);
		} else {
			throw new Exception("Invalid target of a output for the report");
		}
	}

	
	@Override
	public byte[] genReport(obj4_report obj) throws Exception {
		IReportService report = services.get(obj.getClazz());
		if (report == null) {
			// try to load by name
			report = loadReport(obj.getClazz());
		}
		if (report == null) throw new RuntimeException("The report service is not found");
		Map<String, Object> params = new HashMap<String, Object>();
		Period period = null;
		for (obj4_unidata p: obj.data) {
			if ("period".equals(p.getAttribute_name())) {
				// Period.valueOf throws on a name outside the enum, which aborts generation.
				period = Period.valueOf(p.getAttribute_value());
				params.put("period", period.name());
			} else {
				params.put(p.getAttribute_name(), convertParam(p.getAttribute_name(), p.getAttribute_value()));
			}
		}
		// a period other than CUSTOM sets the dates, over any startDate/endDate stored with the report
		if (period != null && period != Period.CUSTOM) {
			// For example, MONTH gives the first of the current month at 00:00:00.000 to its last
			// day at 23:59:59.999.
			params.put("startDate", getStartDate(period));
			params.put("endDate", getEndDate(period));
		}
		
		byte[] buf = report.getReport(params, obj.getFormat());

		// This is set before output so that the saved-report row records the same time.
		obj.setLastTime(new Date().getTime());
		
		if (obj.getOut() == FILE) {
			if (obj.getOutName() == null || obj.getOutName().length() == 0) {
				throw new IllegalArgumentException("Invalid file name");
			}
			if ("html".equalsIgnoreCase(obj.getFormat())) {
				// A name without a dot makes lastIndexOf return -1, so ext becomes the whole name;
				// "sales" then becomes "sales.html", while "a.htm" is kept.
				String ext = obj.getOutName().substring(obj.getOutName().lastIndexOf('.') + 1);
				if (!("html".equalsIgnoreCase(ext) || "htm".equalsIgnoreCase(ext))) {
					obj.setOutName(obj.getOutName() + ".html");
				}
			}
			// adjustFileName strips leading slashes or a drive prefix, so absolute names land
			// under the directory. The containment check then rejects names such as "../x" that
			// resolve outside it.
			File target = new File(COMPLETED_REPORTS + adjustFileName(obj.getOutName()));
			if (!isInReportsDir(target)) {
				throw new IllegalArgumentException("Invalid file name");
			}
			saveToFile(target, buf);
		
			// The row stores the unadjusted name; readers apply adjustFileName again, so they
			// resolve the same file.
			addReportLink(obj);
			buf = null;
		} else if (obj.getOut() == EMAIL) {
			postMail(buf, obj);
			buf = null;
		}

		return buf;
	}


	/**
	 * The class must have a public constructor that takes this factory. Any Throwable, including a
	 * missing class, is logged at debug level and gives null.
	 */
	private IReportService loadReport(String clazz) {
		try {
			Class<?> cl = Class.forName(REPORT_PACKAGE + clazz);
			@SuppressWarnings("unchecked")
			Constructor<?> constr = cl.getConstructor(new Class[] {ReportServiceFactoryImpl.class});
			return (IReportService)constr.newInstance(this);
		} catch (Throwable e) {
			logger.debug(e);
			return null;
		}
	}


	/**
	 * Creates missing parent directories and overwrites an existing file. The stream is closed
	 * even when the write fails.
	 */
	private void saveToFile(File file, byte[] buf) throws FileNotFoundException, IOException {
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream stream = new FileOutputStream(file);
		try {
			stream.write(buf);
		} finally {
			stream.close();
		}
	}

	
	/**
	 * Authentication is enabled only when a non-empty password is configured. The recipients come
	 * from outName, parsed as an address list. HTML output becomes the body, decoded as UTF-8; any
	 * other format is sent as an attachment named "report.<format>" under an empty HTML body.
	 */
	public void postMail(byte[] buf, obj4_report report) throws Exception {
		boolean debug = false;

	     //Set the host smtp address
	     Properties props = new Properties();
	     props.put("mail.smtp.host", smtpServer);
	     props.put("mail.smtp.port", smtpPort);
	   
	     Session session;
	     if (smtpPassword != null && smtpPassword.length() > 0) {
	         Authenticator auth = new Authenticator() {
	             protected PasswordAuthentication getPasswordAuthentication() {
	                 return new PasswordAuthentication(smtpUser, smtpPassword);
	             }
	         };
	         props.put("mail.smtp.auth", "true");
	    	session = Session.getInstance(props, auth);	             
	     } else {
	    	 session = Session.getInstance(props);
		}

	    session.setDebug(debug);
	   
	    Message msg = new MimeMessage(session);
	   
	    msg.setFrom(new InternetAddress(mailFrom));
	    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(report.getOutName(), false));
		
		msg.setSubject(report.getName());

	    //create the message part 
	    MimeBodyPart mbp1 =  new MimeBodyPart();
		
	    // Fill the message
        mbp1.setContent("", "text/html; charset=UTF-8");

        MimeBodyPart mbp2 = null;
        
        File file = null;
        try {
        	if (report.getFormat().equalsIgnoreCase("html")) {
        		mbp1.setContent(new String(buf, "UTF-8"), "text/html; charset=UTF-8");
        	} else {
        		// Create another body part 
        		mbp2 = new MimeBodyPart();
        		// The temporary file is deleted in the finally block; deleteOnExit covers the case
        		// where that deletion does not happen.
        		file = File.createTempFile("rpt", "");
        		file.deleteOnExit();
        		saveToFile(file, buf);
				mbp2.attachFile(file);
	        	mbp2.setFileName("report." + report.getFormat());
        	}
        	
		    //create the Multipart and add its parts to it
		    Multipart mp = new MimeMultipart();
		    mp.addBodyPart(mbp1);
	        if (mbp2 != null) {
	        	mp.addBodyPart(mbp2);
	    	}
	        
		    //add the Multipart to the message
		    msg.setContent(mp);
		   
		   
		   
		    //send the message
		    Transport.send(msg);
        } finally {
        	if (file != null) {
        		file.delete();
        	}
        }

	    // Builds ",a=1,b=2", and substring(1) drops the leading comma to give "Parameters:
	    // a=1,b=2".
	    String params = "";
	    for(obj4_unidata u: report.data) {
	    	params += "," + u.getAttribute_name() + "=" + u.getAttribute_value();
	    }
	    if (params.length() > 0) {
	    	params = "Parameters: " + params.substring(1);
	    }
	    logger.info("Send report " + report.getName() + " to " + report.getOutName() + ". " + params);
	}


	/**
	 * Names containing "Date" (case-sensitive) are tried as epoch milliseconds, then as a medium
	 * date-time in the "ru" locale, then as a medium date. The value is null if it is empty or
	 * nothing parses. The four id names become Integer; "12" gives 12, while "abc" or null gives
	 * null. All other values pass through unchanged.
	 */
	public static Object convertParam(String name, String v){
		if (name.contains("Date")) {
			if (v != null && v.length() > 0) {
				try {
					return new Date(Long.parseLong(v));
				} catch (NumberFormatException e) {
					try {
						DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale("ru"));
						return dtf.parse(v);
					} catch (ParseException e1) {
						try {
							DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("ru"));
							return df.parse(v);
						} catch (ParseException e2) {
							return null;
						}
					}
				}
			} else {
				return null;
			}
		} else if ("contractId".equals(name) || "accountId".equals(name) || "serviceId".equals(name) || "acctunitId".equals(name)) {
			try {
				return new Integer(v);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return v;
		}
	}
	
	/**
	 * Starts from the current time truncated to the hour. LASTHOUR steps the hour back by one, and
	 * at hour 0 the lenient calendar rolls to 23:00 of the previous day. LASTWEEK moves to the
	 * first day of this week and then back 7 days. Periods without a case, such as CUSTOM, return
	 * the start of the current hour.
	 */
	public static Date getStartDate(Period p){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		switch(p) {
			case DAY: c.set(Calendar.HOUR_OF_DAY, 0); break;
			case WEEK: c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); c.set(Calendar.HOUR_OF_DAY, 0); break;
			case MONTH: c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 0); break;
			case YEAR: c.set(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 0); break;
			case LASTHOUR: c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) - 1); break;
			case LASTDAY: c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1); c.set(Calendar.HOUR_OF_DAY, 0); break;
			case LASTWEEK: c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); c.set(Calendar.DAY_OF_YEAR,c.get(Calendar.DAY_OF_YEAR) - 7); c.set(Calendar.HOUR_OF_DAY, 0); break;
			case LASTMONTH: c.set(Calendar.MONTH,c.get(Calendar.MONTH) - 1); c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 0); break;
			case LASTYEAR: c.set(Calendar.YEAR,c.get(Calendar.YEAR) - 1); c.set(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 0); break;
		}
		return c.getTime();
	}
	

	/**
	 * Mirrors getStartDate but ends at :59:59.999. For WEEK, firstDayOfWeek + 6 is Saturday when
	 * the week starts on Sunday.
	 */
	public static Date getEndDate(Period p){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		switch(p) {
			case DAY: c.set(Calendar.HOUR_OF_DAY, 23); break;
			case WEEK: c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6); c.set(Calendar.HOUR_OF_DAY, 23); break;
			case MONTH: c.set(Calendar.DAY_OF_MONTH,c.getActualMaximum(Calendar.DAY_OF_MONTH)); c.set(Calendar.HOUR_OF_DAY, 23); break;
			case YEAR: c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR)); c.set(Calendar.HOUR_OF_DAY, 23); break;
			case LASTHOUR: c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) - 1); break;
			case LASTDAY: c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1); c.set(Calendar.HOUR_OF_DAY, 23); break;
			case LASTWEEK: c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6); c.set(Calendar.DAY_OF_YEAR,c.get(Calendar.DAY_OF_YEAR) - 7); c.set(Calendar.HOUR_OF_DAY, 23); break;
			// DAY_OF_MONTH is set to 1 before the month is stepped back. Otherwise, on the 31st,
			// moving to a 30-day month would roll forward into the current month.
			case LASTMONTH: c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.MONTH,c.get(Calendar.MONTH) - 1); c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH)); c.set(Calendar.HOUR_OF_DAY, 23); break;
			case LASTYEAR: c.set(Calendar.YEAR,c.get(Calendar.YEAR) - 1); c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR)); c.set(Calendar.HOUR_OF_DAY, 23); break;
		}
		return c.getTime();
	}
	
	@Override
	public obj4_report getReport(int id) {
		if (reports == null || reports.size() == 0) {
			loadReports();
		}
		return reports != null ? reports.get(id) : null;
	}

	@Override
	public obj4_report getReport(String clazz) {
		if (reports == null || reports.size() == 0) {
			loadReports();
		}
		if (reports != null) {
			for(obj4_report obj: reports.values()){
				if (obj.getClazz().equals(clazz)) {
					return obj;
				}
			}
		}
		return null;
	}

	
	@Override
	public void addJob(JobData job) {
		logger.info("Adding job name = "+job.getName() + " cron=" + job.getCronExpr());
		try {
			if (job.getReport() == null) {
				throw new IllegalArgumentException("Report not found");
			}
			if (job.getName() == null || job.getName().length() == 0) {
				throw new IllegalArgumentException("Not the name of the task");
			}
			JobDetail jobDetail = JobBuilder.newJob(ReportJob.class).withIdentity(job.getName(), REPORT_GROUP).build();

			jobDetail.getJobDataMap().put("reportId", job.getReport().getId());

			Trigger cronTrigger = TriggerBuilder.newTrigger().withIdentity(job.getName(), REPORT_GROUP).forJob(job.getName(), REPORT_GROUP).withSchedule(CronScheduleBuilder.cronSchedule(job.getCronExpr())).build();

			if (scheduler.getJobDetail(jobDetail.getKey()) != null) {
				scheduler.addJob(jobDetail, true);
				scheduler.rescheduleJob(cronTrigger.getKey(), cronTrigger);
			} else {
				scheduler.scheduleJob(jobDetail, cronTrigger);
			}
			
			scheduler.start();
			
		} catch (Exception e1) {
			logger.error("Error at job adding", e1);
			throw new RuntimeException(e1);
		} 
	}

	
	@Override
	public void deleteJob(JobData job) {
		logger.info("Delete job name = " + job.getName());
		try {
			scheduler.deleteJob(new JobKey(job.getName(), REPORT_GROUP));
		} catch (SchedulerException e) {
			logger.error("Error at job deleting", e);
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public List<JobData> getSchedules() {
		List<JobData> list = new ArrayList<JobData>();
		try {
			Set<TriggerKey> triggers = scheduler.getTriggerKeys(GroupMatcher.<TriggerKey>triggerGroupEquals(REPORT_GROUP));
			for (TriggerKey triggerKey : triggers) {
				JobData job = new JobData();
				Trigger tg = scheduler.getTrigger(triggerKey);
				if (tg != null) {
					JobDetail jobDetail = scheduler.getJobDetail(tg.getJobKey());
					job.setName(tg.getJobKey().getName());
					if (tg instanceof CronTrigger) {
						job.setCronExpr(((CronTrigger)tg).getCronExpression());
					}
					JobDataMap map = jobDetail.getJobDataMap();
					
					int id = map.getInt("reportId");
					if (id == 0) throw new RuntimeException("Properties reportId=" + id);
					job.setReport(getReport(id));

					job.setPrevTime(tg.getPreviousFireTime());
					job.setNextTime(tg.getNextFireTime());
					
					list.add(job);
				}
			}
			return list;
		} catch (SchedulerException e1) {
			logger.error("Error at jobs loading", e1);
			throw new RuntimeException(e1);
		}
	}
	
	/**
	 * Records the generated file in the saved-reports table so that getSavedReports can list it.
	 */
	private void addReportLink(obj4_report obj) throws SQLException {
		SavedReport sr = new SavedReport();
		sr.setFileName(obj.getOutName());
		sr.setSavedTime(obj.getLastTime());
		sr.setDescription(obj.getName());

		getSavedReportsDAO().insert(sr);
	}

	/**
	 * ReportJob is an inner class that needs this enclosing instance, which Quartz's default
	 * no-argument instantiation cannot supply. This factory therefore builds a ReportJob for every
	 * fired job. If installing the factory fails, the error is logged and the scheduler is still
	 * kept.
	 */
	public void setSheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
		try {
	        scheduler.setJobFactory(new SimpleJobFactory() {
				@Override
				public Job newJob(TriggerFiredBundle bundle, Scheduler sched) throws SchedulerException {
					return new ReportJob(); 
				}
	        });
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Scheduler getSheduler() {
		return scheduler;
	}
	
	/**
	 * Change file extension.
	 */
	public static String changeFileExtension(String fileName, String newExtension) {
		// Replaces everything from the last dot onward and adds no dot of its own: "rep.xls" with
		// "_x.pdf" gives "rep_x.pdf". A name with no dot, or with its dot first or last, gets '.'
		// plus the text, so "rep" gives "rep._x.pdf".
		int i = fileName.lastIndexOf('.');
		if (i > 0 && i < fileName.length() - 1) {
			return fileName.substring(0, i) + newExtension;
		}
		return fileName + '.' + newExtension;
	}

	@Override
	public List<SavedReport> getSavedReports() {
		try{
			List<SavedReport> reports = getSavedReportsDAO().getList();
			Iterator<SavedReport> it = reports.iterator();
			List<SavedReport> deleted  = null;
			while (it.hasNext()) {
				SavedReport report = it.next();
				File file = new File(COMPLETED_REPORTS + adjustFileName(report.getFileName()));
				if (!file.exists()) {
					it.remove();
					if (deleted == null) {
						deleted = new ArrayList<SavedReport>();
					}
					deleted.add(report);
				}
			}
			if (deleted != null) {
				getSavedReportsDAO().delete(deleted);
			}
			return reports;
		} catch (SQLException e) {
			logger.error("Error at loading of the saved reports", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteSavedReports(List<SavedReport> reports) {
		try{
			for (SavedReport report: reports) {
				File file = new File(COMPLETED_REPORTS + adjustFileName(report.getFileName()));
				if (isInReportsDir(file) && file.exists()) {
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
			getSavedReportsDAO().delete(reports);
		} catch (SQLException e) {
			logger.error("Error at reports deleting", e);
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public byte[] getSavedReportData(String fileName) throws PelvoraException {
		File file = new File(COMPLETED_REPORTS + adjustFileName(fileName));
		if (!isInReportsDir(file)) {
			logger.error("File not found: " + fileName);
			throw new PelvoraException("File not found");
		}
		
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[1024*1024*4];
				int l;
				// read returns -1 at end of stream, which ends the loop.
				while ((l = in.read(b)) > 0) {
					out.write(b, 0, l);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			logger.error("File not found", e);
			throw new PelvoraException("File not found");
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException("Error at report reading");
		}
	}


	/**
	 * The trailing separator keeps a sibling such as "completed_reports2" from matching, and it
	 * excludes the directory itself. An IOException counts as outside.
	 */
	private static boolean isInReportsDir(File file) {
		try {
			String base = new File(COMPLETED_REPORTS).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * If ":\" sits at index 1, as in "C:\out\r.pdf", the first three characters are removed,
	 * giving "out\r.pdf". Otherwise leading slashes are stripped, so "//a/b" becomes "a/b". Null
	 * stays null.
	 */
	private String adjustFileName(String fileName) {
		if (fileName == null) return null;
		int i = fileName.indexOf(":\\");
		if (i != 1) {
			while (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			return fileName;
		} else {
			fileName = fileName.substring(i+2);
			return fileName;
		}
	}

	@Override
	public void reload() {
		try {
			reports.clear();
			loadReports();
			ReportServer.server.restart();
			startTime = System.currentTimeMillis();
			logger.info("ReportServer reloaded");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	@Override
	public Map<String, String> getServiceInfo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("rep_version", svnRevision.substring(6, svnRevision.lastIndexOf('$') - 1));
		map.put("rep_uptime", Long.toString(System.currentTimeMillis() - startTime));
		return map;
	}

	
	/**
	 * Errors are logged and wrapped in a new Exception.
	 */
	public Collection<String>[] getTrafficInOutKeys(int tariffId) throws Exception {
		try {
			return jserver.getTrafficInOutKeys(tariffId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}

	public List<Debtors> getDebtors(int groupId, double limit) throws Exception {
		try {
			return jserver.getDebtors(groupId, limit);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}


	
	/**
	 * Runs on Quartz threads and uses the enclosing factory's cache, generation and saving. A
	 * missing report sets a result message and skips saving.
	 */
	public class ReportJob implements Job {
		
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			logger.info("Run task " + context.getJobDetail().getKey() + " at " + new Date());
			int id = context.getJobDetail().getJobDataMap().getInt("reportId");
			obj4_report obj = getReport(id);
			if (obj == null) {
				context.setResult("Report with id=" + id + " not found");
				return;
			}

			try {
				String fileName = obj.getOutName();
				// A file name such as "daily.xls" with format xls becomes
				// "daily_<year><month><day><hour><minute>.xls", so each run writes a new file.
				if (obj.getOut() == FILE && fileName != null && fileName.length() > 0) {
					// Every conversion refers to the same Date argument through 1$.
					String ext = String.format("_%1$tY%1$tm%1$td%1$tH%1$tM", new Date()) + "." + obj.getFormat();
					obj.setOutName(ReportServiceFactoryImpl.changeFileExtension(fileName, ext));
				}
				try {
					genReport(obj);
					context.setResult("OK");
					logger.info("Task " + context.getJobDetail().getKey() + " executing succesfully. Next executing at " + context.getNextFireTime());
				} finally {
					// Restoring the name even when generation fails keeps the stored definition on
					// its base name.
					obj.setOutName(fileName);
				}
			} catch (Exception e) {
				logger.error("Error at job executing", e);
				context.setResult(e.getMessage());
			}
			// The status is "OK" or the exception message, which may be null. It is persisted with
			// the whole set through saveReport.
			obj.setStatus((String) context.getResult());
			try {
				saveReport(obj);
			} catch (Exception e) {
				logger.error("Error at report saving", e);
			}
		}

	}

	public boolean isExtids() {
		return extids;
	}

	
	/**
	 * A value key of service id and day-start milliseconds; equals and hashCode both use the two
	 * fields, so records for the same service and day merge.
	 */
	private static class UtilizationKey {
		public int srvId;
		public long time;
		
		public UtilizationKey(int srvId, long time) {
			this.srvId = srvId;
			this.time = time;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + srvId;
			// XOR-ing the long with its upper 32 bits folds both halves into the int hash.
			result = prime * result + (int) (time ^ (time >>> 32));
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UtilizationKey other = (UtilizationKey) obj;
			if (srvId != other.srvId)
				return false;
			if (time != other.time)
				return false;
			return true;
		}
	}
}
