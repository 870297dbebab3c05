/*
 * Forwards the web admin's report operations to a separate report server, reached over cajo RPC,
 * and maps its failures to PelvoraException or WebadminException. The ReportServiceFactory proxy
 * is created on first use and cached in an instance field. Most failure branches clear that field,
 * so the next call reconnects. Most methods call checkRole before touching the factory. Several
 * add locale or userName attributes to the report's data before forwarding it.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.report.ReportServiceFactory;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.N4ReportService;
import com.pelvora.pelvora4.wa.types.WebadminException;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The servlet to report processing and showing
 *
 */
public class N4ReportServiceImpl extends AbstractN4Service implements N4ReportService{
	private static final long serialVersionUID = 5382979298209032122L;
	static Logger logger = Logger.getLogger(N4ReportServiceImpl.class);
	private ReportServiceFactory reportFactory;
	
	/**
	 * Reads the Properties object that N4Service.contextInitialized stores under the "properties"
	 * context attribute. A null field, either never set or cleared by a failed call, triggers a
	 * new remote lookup.
	 */
	public ReportServiceFactory getReportFactory() throws PelvoraException {
		if (reportFactory == null)
			reportFactory = createReportFactory((Properties) getServletContext().getAttribute("properties"));
		return reportFactory;
	}
	
	@Override
	public	List<obj4_report>	getReports() throws PelvoraException {
		// checkRole runs before getReportFactory, so a connection is only made once it has
		// returned.
		checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		try {
			return getReportFactory().getReports(getUser().getLanguage());
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e) {
			logger.error(Messages.getString("N4ReportServiceImpl.error_reports_loading"), e);
			reportFactory = null;
			throw new PelvoraException(Messages.getString("N4ReportServiceImpl.report_server_inaccessible"));
		}
	}

	/**
	 * Static, so ReportServlet can open its own connection without this servlet's cached field.
	 * Any failure is reported only by the localized connection message, with the cause dropped.
	 * That includes lookup, invoke, a failed cast, and a bad port number parsed inside
	 * getRpcAddress.
	 */
	public static ReportServiceFactory createReportFactory(Properties properties) throws PelvoraException {
		ReportServiceFactory factory;
		try {
			Object rpc = Remote.getItem(getRpcAddress(properties));
			factory = (ReportServiceFactory) Remote.invoke(rpc, "getReportFactory", new Object[0]); // connecting to reportServer
		} catch (Exception e1) {
			String mess = Messages.getString("N4ReportServiceImpl.error_connection");
			throw new PelvoraException(mess);
		}
		return factory;
	}
	
	/**
	 * Computed once per JVM and kept in a static field, so properties passed on later calls are
	 * ignored.
	 */
	private static String rpcAddress;
	private static String getRpcAddress(Properties properties) {
		if(rpcAddress==null) {
			int port = Integer.parseInt(properties.getProperty("report.listen.port", "1199"));
			String host = properties.getProperty("report.listen.host", "localhost");
			if (host.equals("localhost")) 
				host = "127.0.0.1";
			rpcAddress = "//"+host+":"+port+"/reportServer"; 
		}
		return rpcAddress;
	}

	@Override
	public Collection<String> getReportParams(String reportId) throws PelvoraException {
		// No role check here. Catching Throwable means Errors also clear the factory and are
		// wrapped.
		try {		
			return getReportFactory().getReportParams(reportId);
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Throwable e) {
			reportFactory = null;
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public String[] getReportFormats(String reportId) throws PelvoraException {
		try {
			return getReportFactory().getReportFormats(reportId);
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Throwable e) {
			reportFactory = null;
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public String getReportHtml(obj4_report obj) throws PelvoraException {
		logger.debug("Starting report "+obj.getClazz());
		checkRole(RoleModel.Role.Operator,RoleModel.Role.ViewOnly);
		byte[] buf = null;
		try {
			// Overrides whatever format the caller set.
			obj.setFormat("html_body"); // try to get html a page without html-tags
			obj4_unidata attribute = new obj4_unidata();
			attribute.setAttribute_name("userName");
			// Uses the user's string form obtained through concatenation.
			attribute.setAttribute_value(getUser()+"");
			// Appends to the caller's own data list, so passing the same object again adds the
			// attributes a second time.
			obj.data.add(attribute);  // add userName-attribute to a report object
			attribute = new obj4_unidata();
			attribute.setAttribute_name("locale");
			attribute.setAttribute_value(getUser().getLanguage()); // add locale-attribute
			obj.data.add(attribute);  
			buf = getReportFactory().genReport(obj); 
		} catch(PelvoraException e2) {
			logger.error(e2.getMessage(),e2);
			throw e2;
		} catch (Exception e) {
			reportFactory = null;
			logger.error(e.getMessage(),e);
			throw new WebadminException(e);
		}
		// The bytes are decoded as UTF-8. A null result from genReport is reported as a formation
		// error rather than returned.
		if (buf!=null) 
			try {
				return new String(buf,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PelvoraException(e);
			}
		else
			throw new PelvoraException(Messages.getString("N4ReportServiceImpl.error_report_formation"));
	}
	
	@Override
	public obj4_report addReport(obj4_report report) throws PelvoraException {
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			return getReportFactory().addReport(report);
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch (Exception e) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_report_added");
			logger.error(mess, e);
			throw new PelvoraException (mess+" "+e.getMessage());	
		}
	}

	@Override
	public	void			saveReport(obj4_report report) throws PelvoraException { 
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			obj4_unidata attribute = new obj4_unidata();
			attribute.setAttribute_name("locale");
			attribute.setAttribute_value(getUser().getLanguage()); // add locale-attribute
			// Only locale is added here, not userName as in getReportHtml.
			report.data.add(attribute);
			getReportFactory().saveReport(report);
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_report_saving");
			logger.error(mess, e);
			throw new PelvoraException (mess+" "+e.getMessage());
		}
	}

	@Override
	public	Map<String,String> getReportServices() throws PelvoraException {
		try {
			// The service list is requested in the user's language, with no role check.
			return getReportFactory().getReportServices(getUser().getLanguage());
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_report_loading");
			logger.error(mess, e);
			throw new PelvoraException (mess+" "+e.getMessage());
		}
	}
	
	@Override
	public	String				runReport(obj4_report obj) throws PelvoraException {
		logger.debug("Starting report "+obj.getClazz());
		// Only Operator may run reports. The generated bytes are discarded and only a localized
		// success message is returned.
		checkRole(RoleModel.Role.Operator);
		try { 
			obj4_unidata attribute = new obj4_unidata();
			attribute.setAttribute_name("locale");
			attribute.setAttribute_value(getUser().getLanguage()); // add locale-attribute
			obj.data.add(attribute);
			getReportFactory().genReport(obj);
			return Messages.getString("N4ReportServiceImpl.report_succesfully");
		} catch (Exception e) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_report_formation");
			logger.error(mess, e);
			throw new PelvoraException (mess+" "+e.getMessage());
		}
	}
	
	@Override
	public	void				deleteReport(obj4_report obj) throws PelvoraException {
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			getReportFactory().deleteReport(obj);
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e) {
			reportFactory = null;
			throw new PelvoraException (e);
		}
	}

	@Override
	public void addJob(JobData job) throws PelvoraException {
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			getReportFactory().addJob(job);
		} catch (Exception e1) {
			reportFactory = null;
			// Prefers the cause's message when there is one. The error is logged without a stack
			// trace.
			String error = e1.getCause()!=null? e1.getCause().getMessage(): e1.getMessage();
			String mess = Messages.getString("N4ReportServiceImpl.error_job_added") + ": "+error;
			logger.error(mess);
			throw new PelvoraException(mess);
		}
	}

	@Override
	public void deleteJob(JobData job) throws PelvoraException {
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			getReportFactory().deleteJob(job);
		} catch (Exception e1) {
			reportFactory = null;
			String mess =Messages.getString("N4ReportServiceImpl.error_job_deleted");
			logger.error(mess, e1);
			throw new PelvoraException(mess);
		}
	}

	@Override
	public List<JobData> getSchedules() throws PelvoraException {
		checkRole(RoleModel.Role.Operator, RoleModel.Role.ViewOnly);
		try {
			// An IOException falls into the generic branch here, not into a WebadminException.
			return getReportFactory().getSchedules();
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e1) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_jobs_loading");
			logger.error(mess, e1);
			throw new PelvoraException(mess);
		}
	}

	@Override
	public List<SavedReport> getSavedReports() throws PelvoraException {
		checkRole(RoleModel.Role.Operator, RoleModel.Role.ViewOnly);
		try {
			return getReportFactory().getSavedReports();
		} catch (IOException e1) {
			reportFactory = null;
			throw new WebadminException (e1);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_savedreports");
			logger.error(mess, e);
			throw new PelvoraException(mess);
		}
	}

	@Override
	public void deleteSavedReports(List<SavedReport> reports) throws PelvoraException {
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			getReportFactory().deleteSavedReports(reports);
		} catch(PelvoraException e2) {
			throw e2;
		} catch (Exception e1) {
			reportFactory = null;
			String mess = Messages.getString("N4ReportServiceImpl.error_deletereports");
			logger.error(mess, e1);
			throw new PelvoraException(mess);
		}
	}

	@Override
	public void reload() throws PelvoraException {
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			getReportFactory().reload();
		} catch (Exception e1) {
			// Failures are only logged and never rethrown, so the caller cannot tell a failed
			// reload from a successful one.
			reportFactory = null;
			logger.error("Reload ReportServer", e1);
		}	
	}

	@Override
	public Map<String, String> getServiceInfo() throws PelvoraException {
		checkRole();
		try {
			return getReportFactory().getServiceInfo();
		} catch (Exception e1) {
			reportFactory = null;
			// Returns null instead of throwing, so callers must handle a null map.
			return null;
		}	
	}
}
