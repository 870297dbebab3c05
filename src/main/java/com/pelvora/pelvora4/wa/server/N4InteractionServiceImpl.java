/*
 * Serves the browser side of the administration interface as a GWT RPC servlet; most calls are
 * forwarded to a jserver service through cajo remote invocation and its answers are returned. Most
 * methods follow one pattern: check the caller's role, look up the remote bridge at the address
 * built once by getRPCAddress, invoke a named remote method, then either cast the result or turn
 * an XStream XML string back into objects. Connection failures are logged and wrapped in
 * WebadminException. Messages, payments, invoices and events are read from the local database
 * through db instead. init must run first, since it loads the mail settings and the database
 * engine and starts the background heartbeat; edits to contracts, services, account units and
 * contract unidata are diffed and sent to jserver's audit log through logging.
 */
package com.pelvora.pelvora4.wa.server;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.pelvora.pelvora4.report.ReportServiceFactory;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.PagingResult;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.PaymentStatus;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_holiday;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.pelvora.pelvora4.types.ss_tariff;
import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.client.MessageHead;
import com.pelvora.pelvora4.wa.client.N4InteractionService;
import com.pelvora.pelvora4.wa.client.QueryResult;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.WebadminException;
import com.pelvora.pelvora4.wa.types.dataset;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Authenticator;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class N4InteractionServiceImpl extends AbstractN4Service implements N4InteractionService {
	/**
	 * Root for the text files read and written by getFileData and setFileData, and for the
	 * argument passed to runScript; as a relative path it resolves against the working directory.
	 */
	private static final String EXTFILES_PATH = "war/extfiles/";
	/**
	 * runScript only runs scripts whose path resolves inside this directory.
	 */
	private static final String SCRIPT_PATH = "war/scripts/";
	private static final String CONNECTION_REFUSED = "Connection refused to jserver";
	/**
	 * getServiceInfo cuts the number out of this keyword string by fixed offsets, so the "$Rev: N
	 * $" shape must be kept.
	 */
	public static final String svnRevision = "$Rev: 1625 $";
	private static final long serialVersionUID = 3826259505248869982L;
	static final int MAX_LOGGED_USERS = 25;
	/**
	 * Root for per-contract attachments; files live in PERMANENTATACHPATH/<contract id>/, with
	 * "../" prepended when runInEclipse is set.
	 */
	private static final String PERMANENTATACHPATH = "upload/attach";
   
	/**
	 * Built and cached by getRPCAddress on first use; the properties are not read again after
	 * that.
	 */
	private String rpc_address = null;
	/**
	 * Local database engine created in init; it serves messages, events, accounts and invoices
	 * directly rather than through jserver.
	 */
	private AbstractSQLEngine db;
	/**
	 * Refreshed every ten seconds by the background loop started in init.
	 */
	private boolean enableReportServer;
	/**
	 * Start of the uptime reported by getServiceInfo; restartJetty resets it.
	 */
	private long startTime;
	
	/**
	 * When true, every upload path gets a "../" prefix, so upload directories are looked up one
	 * level above the working directory.
	 */
	private boolean runInEclipse;
	private String smtpServer;
	private String smtpUser;
	private String smtpPassword;
	private String smtpPort;
	private String mailFrom;
	/**
	 * Read from db.cfg.extids; when true, getPayments labels entries with the account's external
	 * id.
	 */
	private boolean extids;
	/**
	 * Both versions come from the most recent successful login's reply and are shared by all
	 * sessions of this servlet; existsNewVersion compares them.
	 */
	private String currentVersion;
	private String newVersion;
	/**
	 * Filled on the first getLicData call and then kept for the life of the servlet instance.
	 */
	private Map<String,String> licData;
	
	public N4InteractionServiceImpl() {
		System.err.println("wa_constructor[]");
	}
	   
	public void init() {
		/* This method is called when servlet instance
		 * is created by Jetty
		 */
		startTime = System.currentTimeMillis();
		System.err.println("wa_init[" + getServletContext() + "]");
		// The servlet context must already carry a Properties object under "properties" and a
		// Boolean under "runInEclipse" when this runs.
		Properties p = (Properties)getServletContext().getAttribute("properties");
		runInEclipse = (Boolean)getServletContext().getAttribute("runInEclipse");
		smtpServer = p.getProperty("smtp.server", "localhost");
		smtpPort = p.getProperty("smtp.port", "25");
		smtpUser = p.getProperty("smtp.user", System.getProperty("user.name"));
		smtpPassword = p.getProperty("smtp.password");
		// Without smtp.user or mail.from, the sender becomes the operating-system user name, an
		// '@' and the SMTP server name; the port defaults to 25 and the server to localhost.
		mailFrom = p.getProperty("mail.from", smtpUser + "@" + smtpServer);
		extids = Boolean.parseBoolean(p.getProperty("db.cfg.extids"));
		
		db = new MySQLEngineImpl(p);
		
		// One background thread repeats the jserver heartbeat and the report-server probe every
		// 10000 ms. The executor is not shut down here, and an interrupt only prints its stack
		// trace, so the loop keeps running.
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName("n4Interaction_expire_logins");
				while (true) {
					ping_jserver_rpc();
					checkReportServer();
					try {
						Thread.sleep(10000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
   /* Let jserver know that I am still alive, and the number
    * of logged in users as well
    */
   protected void ping_jserver_rpc() {
      // Reports the current HTTP session count to jserver as a unidata record with module
      // "webadmin" and attribute "logged_users". Every failure, including jserver being
      // unreachable, is swallowed so the heartbeat loop simply tries again on the next tick.
      obj4_unidata ud = new obj4_unidata();
      ud.setMod_name("webadmin");
      ud.setAttribute_name("logged_users");
      ud.setAttribute_value(SessionListener.getSessionCount() + "");
      
      try {
         Object rpc = Remote.getItem(getRPCAddress());
         Remote.invoke(rpc, "webadmin_report", ud);
      }
      catch (Exception e) {
      }
   }
	   
	/**
	 * Sets enableReportServer to whether a report factory can be built from the current
	 * properties. A PelvoraException from the factory counts as "not available" rather than as an
	 * error.
	 */
	private void checkReportServer() {
		Properties p = (Properties)getServletContext().getAttribute("properties");
		ReportServiceFactory reportFactory = null;
		try {
			reportFactory = N4ReportServiceImpl.createReportFactory(p);
		}
		catch (PelvoraException e) {/* Silent */
		}
		enableReportServer = (reportFactory != null);
	}
	
	/**
	 * Reflects the last background probe, so the value can lag the real state by up to about ten
	 * seconds.
	 */
	public boolean isEnableReportServer() {
		return enableReportServer;
	}
	   
   /**
	 * Called when tryLogin is successful. It processes the response
	 * to extract role and language, stores them into a LoggedUser
	 * object and remembers the current and new server versions
	 */
   private void process_login(String username, String from, String resp) {
      // The reply is space-separated: role, session id, language (ignored when "null" or absent),
      // then the current and new version when at least five fields are present. For example "R 17
      // en 4.1 4.2" gives role R, language en, currentVersion 4.1 and newVersion 4.2. A
      // three-field reply leaves the stored versions as they were, and the log line needs at least
      // two fields.
      String fields[] = resp.split(" ");
      LoggedUser u = new LoggedUser(username, fields[0]);
      if (fields.length > 2 && !"null".equals(fields[2])) {
  			u.setLanguage(fields[2]);
  		}
		if (fields.length > 4) {
			currentVersion = fields[3];
			newVersion = fields[4];
		}

		u.setFrom(from);
		logger.info("Login username=" + username + ", role='" + fields[0] + "', from=" + from + ", session=" + fields[1]);
		// Attach 'remotely authenticated user' to HTTP session 
      HttpSession session = getThreadLocalRequest().getSession();
      // Later getUser calls and role checks rely on this binding of the user to the HTTP session.
      SessionListener.addUser(session, u);
   }
   
   public void logout() {
      // getSession(false) avoids creating a fresh session just to invalidate it; without a session
      // the call does nothing.
      HttpSession session = getThreadLocalRequest().getSession(false);
      if (session != null) session.invalidate();
   }
   
   /* System-wide (advanced) commands */
   public String execCommand(String cmd) throws WebadminException {
		// Only system administrators may pass raw commands to jserver's "system" method. Its
		// string reply is returned as is, except for "dump", and both RMI connection failures are
		// logged with a fixed text before being wrapped.
		System.err.println("waIS_execCommand[" + cmd + "]");
   	checkRole(RoleModel.Role.SystemAdmin);
   	String s = "";
      try {
			Object rpc = Remote.getItem(getRPCAddress());
			s = (String)Remote.invoke(rpc, "system", cmd);
		}
      catch (ConnectIOException e) {
         logger.error("Error "+cmd + " - " + CONNECTION_REFUSED);
         throw new WebadminException(e);
      }
      catch (ConnectException e) {
         logger.error("Error "+cmd + " - " + CONNECTION_REFUSED);
         throw new WebadminException(e);
      }
      catch (Exception e) {
			logger.error("Error " + cmd, e);
			throw new WebadminException(e);
		}

		if (cmd.equals("dump")) {
			/* Turn the dumped XML configuration into its text form */
			try {
				System.err.println("doDump[cfg length='" + s.length() +"']");
				// The "n4" alias lets XStream map short element names in the dump onto classes
				// under com.pelvora.pelvora4. If parsing fails, the error is logged and the raw
				// XML is returned instead of the text form.
				XStream xs = new XStream();
				xs.aliasPackage("n4", "com.pelvora.pelvora4");
				configuration cfg = (configuration) xs.fromXML(s);
				s = cfg.toString();
			}
			catch (Exception e) {
				logger.error("Error " + cmd, e);
			}
		}
   	return s; /* Return string received from jserver */
   }
   
	/**
	 * Asks jserver for one page of elements of a type that match query, then normalises the range
	 * reported to the browser. minRange and maxRange are forwarded unchanged; only the bounds in
	 * the result are clamped.
	 */
	public dataset getElementCollection(String query, int minRange, int maxRange, String elementType) throws WebadminException {
   	System.err.println("waIS_getElementCollection['" + query
   							+ "',"
   							+ minRange
   							+ " - "
   							+ maxRange
   							+ "," 
   							+ elementType + "]");
   	checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
   	
   	dataset res = new dataset(elementType);

   	try {
			Object rpc = Remote.getItem(getRPCAddress());
			Object args[] = { query, minRange, maxRange, elementType };
			
			// jserver answers with an XStream XML string holding a collection whose
			// number_of_elements is the total match count, not the size of this page.
			String tmp = (String)Remote.invoke(rpc, "collection_subset", args);
			
			XStream xs = new XStream();
			collection<obj4> coll = (collection<obj4>)xs.fromXML(tmp);

			res.total_elements = coll.number_of_elements;
			// An empty result reports the range 0..0 with an empty element vector.
			if (res.total_elements == 0) {
				res.min_index_range = 0;
				res.max_index_range = 0;
				res.elements = new Vector<obj4>();
			}
			else {
				// Example: minRange 0, maxRange 50 and 12 matches give a reported range of 1..12.
				// minRange is never compared with the total.
				if (minRange < 1) res.min_index_range = 1;
				else res.min_index_range = minRange;

				if (maxRange > res.total_elements) res.max_index_range = res.total_elements;
				else res.max_index_range = maxRange;

				res.elements = new Vector<obj4>(coll.size());
				res.elements.addAll(coll.values());
			}      
   	}
   	catch (ConnectIOException e) {
   		logger.error(CONNECTION_REFUSED);
         throw new WebadminException(e);
      }
   	catch (ConnectException e) {
   		logger.error(CONNECTION_REFUSED);
         throw new WebadminException(e);
      }
      catch (Exception e) {
   		logger.error("Error getElementCollection", e);
			throw new WebadminException(e);
		}

   	return res; // Return it to browser
   }
   
	/**
	 * Serialises the whole vector to XML and sends it with the type to jserver's "set_collection",
	 * returning jserver's status string; "UNKNOWN" is only the starting value.
	 */
	public String setElementCollection(Vector<obj4> toSet, String elementType) throws WebadminException {
   	System.err.println("waIS_setElementCollection['" + toSet.size() + "'," + elementType + "]");
   	checkRole(RoleModel.Role.SystemAdmin);
   	String res = new String("UNKNOWN");
   	XStream xs = new XStream();   	
   	String v = xs.toXML(toSet);
   	
      Object args[] = { v, elementType };
      try {
			Object rpc = Remote.getItem(getRPCAddress());
			res = (String)(Remote.invoke(rpc, "set_collection", args));
			
			// Audit entries are written only for the four types that logging handles, and only
			// after jserver has accepted the set; an id above 0 marks an update, otherwise an add.
			// No earlier copy is fetched, so updates are logged with the full element text rather
			// than a diff (for unidata, the attribute name and value).
			if ("contract".equals(elementType) ||
				"service".equals(elementType) ||
				"acctunit".equals(elementType) ||
				"unidata".equals(elementType)) for (obj4 obj:toSet) logging(null, obj, obj.getId() > 0 ? "update" : "add");
		}
      catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
      catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
      catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
   	
      return res;
   }
   
	/**
	 * Mirrors setElementCollection: the elements go to jserver's "delete_element" as XML, and
	 * afterwards each element of the four audited types is logged as "delete". For these types
	 * logging sends an empty change text on delete.
	 */
	public String deleteElements(Vector<obj4> toDelete, String elementType) throws WebadminException {
   	System.err.println("waIS_deleteElements[elements=" + toDelete.size() + ", type=" + elementType + "]");
   	checkRole(RoleModel.Role.SystemAdmin);
   	String ret = "";
   	XStream xs = new XStream();   	
   	String v = xs.toXML(toDelete);
   	
      Object args[] = { v, elementType };
      try {
			Object rpc = Remote.getItem(getRPCAddress());
			ret = (String)(Remote.invoke(rpc, "delete_element", args));
			
			if ("contract".equals(elementType) ||
				"service".equals(elementType) ||
				"acctunit".equals(elementType) ||
				"unidata".equals(elementType)) for (obj4 obj:toDelete) logging(null, obj, "delete");
		}
      catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
      catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
      catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
			
		}
   	
      return ret;
   }
   
   	/**
   	 * Operators may update unidata records; every other type needs a system administrator. The
   	 * stored copy is read before the update is sent, because afterwards only the new state is
   	 * available and logging could not compute a diff.
   	 */
   	public obj4 updateElement(obj4 element) throws PelvoraException {
   		System.err.println("waIS_updateElement['" + element + "']");
   		if (element instanceof obj4_unidata) {
   			checkRole(RoleModel.Role.SystemAdmin, RoleModel.Role.Operator);
   		}
   		else
   			checkRole(RoleModel.Role.SystemAdmin);
   		
   		obj4 ret = null;
   		
   		try {
   			obj4 old = getOldElement(element);
   			
   			Object rpc = Remote.getItem(getRPCAddress());
   			// The element object itself is sent, but the reply is XML and is deserialised into the
   			// element that is returned.
   			String tmp = (String) Remote.invoke(rpc, "update_element", element);
   			
   			XStream xs = new XStream();
   			ret = (obj4)xs.fromXML(tmp);
   			
   			logging(old, ret, "update");
   		}
   		catch (ConnectIOException e) {
   			logger.error(CONNECTION_REFUSED);
   			throw new WebadminException(e);
   		}
   		catch (ConnectException e) {
   			logger.error(CONNECTION_REFUSED);
   			throw new WebadminException(e);
   		}
   		catch (PelvoraException e) {
   			throw e;
			}
   		catch (Exception e) {
   			throw new PelvoraException(e);
   		}

   		if (ret != null) System.err.println(ret);
   		return ret;
   	}
   	
   	/**
   	 * Returns the stored copy of an element of the four audited types. It returns null for new
   	 * elements (id 0 or less), for other types and when nothing matches. The lookup reuses
   	 * getElementCollection with an "id=N" query and the range 1..1.
   	 */
   	private obj4 getOldElement(obj4 element) throws WebadminException {
   		if (element.getId() <= 0) return null;
   		String type = null;
   		if (element instanceof obj4_contract) type = "contract";
   		if (element instanceof obj4_acctunit) type = "acctunit";
   		if (element instanceof obj4_service) type = "service";
   		if (element instanceof obj4_unidata) type = "unidata";
   				
   		if (type != null) {
   			dataset ds = getElementCollection("id=" + element.getId(), 1, 1, type);
   			if (ds.elements.size() > 0) return ds.elements.get(0);
   		}
   		return null;
   		
   	}
   	
   	/**
   	 * Builds a change text and sends it to jserver's "logging" method with the owning contract id,
   	 * type, element id, action, acting user and client address. Adds, and updates without an
   	 * earlier copy, use the element's toString; updates with one list only the changed fields as
   	 * name=value pairs. Nothing is sent when no owning contract id above 0 is found, or when an
   	 * update changed nothing.
   	 */
   	public void logging(obj4 oldobj, obj4 obj, String action) throws PelvoraException {
   		int contractId = 0;
   		String type = null;
   		String changes = "";
   		
   		if (obj instanceof obj4_contract) {
   			obj4_contract contract = (obj4_contract)obj;
   			contractId = contract.getId();
   			type = "contract";
   			if ("add".equals(action)) changes = obj.toString();
   			else if ("update".equals(action)) {
   				if (oldobj == null) changes = obj.toString();
   				else {
   					// Every clause after the first starts with ", ", and the leading comma is
   					// stripped at the end: a change of name only gives ", name=X", which is stored
   					// as "name=X". String fields count only when the new value is non-null, so
   					// clearing a field to null is not recorded.
   					obj4_contract old = (obj4_contract)oldobj;
   					
   					if (contract.getAccount_list() != null &&
   							!contract.getAccount_list().equals(old.getAccount_list())) {
   						changes += "account_list=" + contract.getAccount_list();
   					}
   					if (contract.getAcctunit_list() != null &&
   							!contract.getAcctunit_list().equals(old.getAcctunit_list()))
   						changes += ", acctunit_list=" + contract.getAcctunit_list();
   					
   					if (contract.getContracttype() != null &&
   							!contract.getContracttype().equals(old.getContracttype()))
   						changes += ", contracttype=" + contract.getContracttype();
   					
   					if (contract.getName() != null && 
   							!contract.getName().equals(old.getName()))
   						changes += ", name=" + contract.getName(); 

   					if (contract.getParent() != old.getParent()) 
   						changes += ", parent=" + contract.getParent();
   					
   					if (contract.getStatus() != null &&
   							!contract.getStatus().equals(old.getStatus()))
   						changes += ", status=" + contract.getStatus();
   					
   					if (contract.getWeb_username() != null && 
   						!contract.getWeb_username().equals(old.getWeb_username()))
   						changes += ", web_username=" + contract.getWeb_username();
   					
   					// Only the fact that the password changed is logged, never its value.
   					if (contract.getWeb_password() != null && 
   						!contract.getWeb_password().equals(old.getWeb_password()))
   						changes += ", web_password=changed";
   				}
   			}
   		}
   		else if (obj instanceof obj4_service) {
   			obj4_service service = (obj4_service)obj;
   			// Services are attributed to a contract through contract_id; account units, below,
   			// through owning_contract.
   			contractId = service.getContract_id();
   			type= "service";
   			if ("add".equals(action)) changes = obj.toString();
   			else if ("update".equals(action)) {
   				if (oldobj == null) changes = obj.toString();
   				else {
   					obj4_service old = (obj4_service)oldobj;
   					
   					if (service.getAccount_id() != old.getAccount_id()) changes += "account_id=" + service.getAccount_id();
   					
   					if (service.getAcctunit_list() != null &&
   							!service.getAcctunit_list().equals(old.getAcctunit_list()))
   						changes += ", acctunit_list=" + service.getAcctunit_list();
   					
   					if (service.getBlocked_by_admin() != old.getBlocked_by_admin()) 
   						changes += ", blocked_by_admin=" + service.getBlocked_by_admin();
   					if (service.getBlocked_by_billing() != old.getBlocked_by_billing()) 
   						changes += ", blocked_by_billing=" + service.getBlocked_by_billing();
   					if (service.getBlocked_by_user() != old.getBlocked_by_user()) 
   						changes += ", blocked_by_user=" + service.getBlocked_by_user();
   					if (service.getTariff_id() != old.getTariff_id()) changes += ", tariff_id=" + service.getTariff_id();
   					if (service.getValid_from() != old.getValid_from()) changes += ", valid_from=" + service.getValid_from();
   					if (service.getValid_until() != old.getValid_until()) changes += ", valid_until=" + service.getValid_until();
   			   
   				}
   			}
   		}
   		else if (obj instanceof obj4_acctunit) {
   			obj4_acctunit acctunit = (obj4_acctunit)obj;
   			contractId = acctunit.getOwning_contract();
   			type = "acctunit";
   			if ("add".equals(action)) changes = obj.toString();
   			else if ("update".equals(action)) {
   				if (oldobj == null) changes = obj.toString();
   				else {
   					obj4_acctunit old = (obj4_acctunit)oldobj;
   					
   					if (acctunit.getDynamicip() != old.getDynamicip()) changes += "dynamicip=" + acctunit.getDynamicip();
   					if (acctunit.getReverseacct() != old.getReverseacct()) changes += ", reverseacct=" + acctunit.getReverseacct();
   					// The address is held as a number and turned into text by Utils.longToString
   					// only for the log. The profile is compared by its id but logged in readable
   					// form through getHr_profile.
   					if (acctunit.getIp() != old.getIp()) changes += ", ip=" + Utils.longToString(acctunit.getIp());
   					if (acctunit.getMaskbits() != old.getMaskbits()) changes += ", maskbits=" + acctunit.getMaskbits();
   					if (acctunit.getProfile() != old.getProfile()) changes += ", profile=" + acctunit.getHr_profile();
   					
   					if (acctunit.getUnittype() != null && !acctunit.getUnittype().equals(old.getUnittype()))
   							changes += ", unittype=" + acctunit.getUnittype();
   				}
   			}
   		}
   		else if (obj instanceof obj4_unidata) {
   			obj4_unidata unidata = (obj4_unidata)obj;
   			// Only unidata attached to contracts is audited. mod_key must parse as the contract
   			// id; otherwise contractId stays 0 and nothing is logged.
   			if (!"contract".equals(unidata.getMod_name())) return;
   			type = "unidata";
   			try {
   				contractId = Integer.parseInt(unidata.getMod_key());
   			}
   			catch (Exception e) {}
   			if (contractId > 0) {
	   			// For an update of contract unidata the change text is simply "attribute=value".
	   			if ("add".equals(action)) changes = obj.toString();
	   			else if ("update".equals(action)) changes = unidata.getAttribute_name() + "=" + unidata.getAttribute_value();
   			}
   		}
   		else return;
   		
   		if (contractId > 0) {
   			if (changes.length() == 0 && action.equals("update")) return;
   			if (changes.startsWith(",")) changes = changes.substring(1).trim();
   			// The owner is the logged-in user's string form and the ip is the address recorded at
   			// login, so a user must be bound to the session here.
   			String owner = getUser() + "";
   			String ip = getUser().getFrom();
   			try {
   				Object rpc = Remote.getItem(getRPCAddress());
   				Remote.invoke(rpc, "logging", new Object[] { contractId, type, obj.getId(), action, changes, owner, ip });
   			}
   			catch (Exception e) {
   				throw new PelvoraException(e);
   			}
   		}
   	}
	   
	public Vector<obj4_unidata> dsCommand(String cmd, int ds_id, Vector<obj4_unidata> params) throws WebadminException {
		// info, status and get_cfg only read, so viewer roles may use them; any other command
		// needs a system administrator. The user's language travels with the request, and
		// jserver's XML reply is deserialised into unidata records.
		System.err.println("waIS_datasourceCmd[cmd='" + cmd + "', id=" + ds_id + ", params='" + params + "']");
		if ("info".equals(cmd) || "status".equals(cmd) || "get_cfg".equals(cmd))
			checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		else
			checkRole(RoleModel.Role.SystemAdmin);
   		
		// Cast the string returned from jserver to Vector<obj4_unidata>
		Vector<obj4_unidata> res = null;
		Object par[] = { cmd, ds_id, getUser().getLanguage(), params };
		
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			
			String tmp = (String)Remote.invoke(rpc, "ds_cmd", par);
			XStream xs = new XStream(); 
			
			res = (Vector<obj4_unidata>)xs.fromXML(tmp);
		}
		catch (ConnectIOException e) {
   		logger.error(CONNECTION_REFUSED);
         throw new WebadminException(e);
      }
		catch (ConnectException e) {
   		logger.error(CONNECTION_REFUSED);
         throw new WebadminException(e);
      }
		catch (Exception e) {
			throw new WebadminException(e);
		}

   	return res; // Return result to browser
	}

	public Vector<obj4_utilization> qrepCommand(int serviceid, int paramid, Date from, Date to) throws WebadminException {
		// Fetches utilization records for one service and parameter over a date range; the result
		// size is logged only after a successful call.
		checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		
		// Cast the string returned from jserver to Vector<obj4_utilization>
		Vector<obj4_utilization> res = null;
		Object par[] = { serviceid, paramid, from, to};
		
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			
			String tmp = (String)Remote.invoke(rpc, "qrep_cmd", par);
			XStream xs = new XStream(); 
			
			res = (Vector<obj4_utilization>)xs.fromXML(tmp);
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}

		System.err.println("waIS_quickrepCmd[" + "sid='" + serviceid + "', pid='" + paramid + "']" + ", res size=" + res.size());

		return res;
	}

	private String getRPCAddress() {
		if (rpc_address != null) return rpc_address;
		
		Properties p = (Properties)getServletContext().getAttribute("properties");
		String ho = p.getProperty("rpc.listen.host", "localhost");
		String po = p.getProperty("rpc.listen.port", "1198");
   
		if (ho.equals("localhost")) ho = "127.0.0.1";
		rpc_address = "//" + ho + ":" + po + "/jserver" + "RPCbridge";
   	return rpc_address;
	}

	/* Tells whether this webadmin runs on the online demonstration server,
	 * detected by the canonical name of the local host.
	 */
	public boolean isDemoVersion () throws WebadminException {
		try {
			logger.info("isDemoVersion host: "+InetAddress.getLocalHost().getCanonicalHostName());
			// Only an exact match of the canonical host name with the fixed demo host counts, and
			// a local host that cannot be resolved is treated as not the demo.
			if (!InetAddress.getLocalHost().getCanonicalHostName().equals("demo-host.example")) {
				return false;
			}
			return true;
		}
		catch (UnknownHostException e) {
			logger.debug("isDemoVersion exception: "+e.toString());
			return false;
		}
		
	}
   
	public Vector<ss_tariff> getTariffParams(String classname) throws WebadminException {
		// The logged-in user's language is sent along with the tariff class name, and the XML
		// reply is deserialised into tariff parameter records.
		checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		
		Vector<ss_tariff> res = new Vector<ss_tariff>();
		
		try {
			Object par[] = { classname, getUser().getLanguage() };
			Object rpc = Remote.getItem(getRPCAddress());
			
			String tmp = (String)Remote.invoke(rpc, "get_tariff_params", par);
			XStream xs = new XStream();
			
			res = (Vector<ss_tariff>) xs.fromXML(tmp);
			
			System.err.println("waIS_get_tariff_params[param=" + classname + "->" + res.size() +"]");
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}
		
		return res;
	}
	
	public obj4_tariff setTariffParams(int id, Vector<obj4_unidata> newTariffParams) throws WebadminException {
		// Sends the new parameter list for one tariff id to jserver and returns the tariff as
		// jserver serialises it back.
		checkRole(RoleModel.Role.SystemAdmin);
		
		obj4_tariff res = null;
		
		try {
			Object par[] = { id, newTariffParams };
			Object rpc = Remote.getItem(getRPCAddress());
			
			String tmp = (String)Remote.invoke(rpc, "set_tariff_params", par);
			
			XStream xs = new XStream();
			res = (obj4_tariff) xs.fromXML(tmp);
			
			System.err.println("waIS_set_tariff_params[id=" + id + ", q=" + newTariffParams.size() + "] -> " + res);
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}
		
		return res;
	}
	
   public Vector<obj4_unidata> getDashboard(String param) throws WebadminException {
   	System.err.println("waIS_getDashboard[param=" + param + "]");
   	// The check is made without naming roles. jserver's items come first, and the servlet
   	// container's own server info string is appended last under key "ws_server_info".
   	checkRole();
   	
   	Vector<obj4_unidata> res = null;
   	
   	try {
   		Object rpc = Remote.getItem(getRPCAddress());
   		
   		String tmp = (String)Remote.invoke(rpc, "get_dashboard", param);
   		XStream xs = new XStream();
   		res = (Vector<obj4_unidata>)xs.fromXML(tmp);
   	}
   	catch (Exception e) {
   		throw new WebadminException(e);
   	}
   	
   	res.add(createElement("ws_server_info", "Web server info", getServletContext().getServerInfo()));
   	
   	return res;
   }
   
   public static obj4_unidata createElement(String key, String name, int n) {
   	// Stores the number as decimal text; for example 25 becomes "25".
   	return createElement(key, name, n + "");
   }
   
   public static obj4_unidata createElement(String key, String name, String val) {
   	// Fills only mod_key, attribute_name and attribute_value; mod_name is left unset.
   	obj4_unidata ud = new obj4_unidata();
   	ud.setMod_key(key);
   	ud.setAttribute_name(name);
   	ud.setAttribute_value(val);
   	return ud;
   }
      
	public String tryLogin(String username, String password) throws WebadminException {

		// The client address is checked against webadmin.acceptfrom before jserver is asked, and a
		// refused address gets a SERVER_TIMEOUT cause rather than a plain refusal. The password
		// appears in the log only as its length.
		String from = com.pelvora.pelvora4.wa.server.customer.Utils.safeGetRemoteAddr(getThreadLocalRequest());
		System.err.println("waIS_tryLogin['" + username + "', pwd chars=" + password.length() + " from " + from + "]");
		if (!check_acceptfrom(from)) throw new WebadminException(WebadminException.Cause.SERVER_TIMEOUT);
		
		Object par[] = { username, password, from };
		String tmp = "FAIL-DEFAULT";
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			
			// Any reply not starting with "FAIL" is treated as a login and parsed by
			// process_login. The raw reply is returned to the browser in both cases.
			tmp = (String)Remote.invoke(rpc, "login", par);
			System.err.println("\ttryLogin result: " + tmp);
			/* We have a successful login; encapsulate service response info into LoggedUser obj */
			if (tmp.startsWith("FAIL") == false) process_login(username, from, tmp);
			return tmp;
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}
   }
        
	public String importConfig(String size, String lastmod) throws WebadminException {
		System.err.println("waIS_importConfig[" + size + ", lastmod=" + lastmod + "]");
      checkRole(RoleModel.Role.SystemAdmin);
      String xml_path = (runInEclipse ? "../" : "") + "upload/" + "xml";
      File uploadedFile = new File(xml_path, "string@ROOT.xml");
      if (uploadedFile.exists()) {
      	// Long.parseLong runs outside the try block, so a non-numeric size surfaces as a
      	// NumberFormatException rather than a WebadminException.
      	if (uploadedFile.length() != Long.parseLong(size)) {
      		return "FAIL-temp file size is different";
      	}
			try {
				// The file is decoded as UTF-8 and rebuilt line by line, each line ending in "\n",
				// so CRLF endings reach jserver as LF.
				BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(uploadedFile), "UTF-8"));
				StringBuffer sb = new StringBuffer();
				String s;
				while ((s = fin.readLine()) != null) sb.append(s + "\n");
				fin.close();
				
				String cfg_string = sb.toString();
				Object rpc = Remote.getItem(getRPCAddress());
				return (String)Remote.invoke(rpc, "config_management", cfg_string);
			}
			catch (Exception e) {
				throw new WebadminException(e);
			}
      }
      else {
      	return "FAIL-No file in temp storage";
      }
   }

	/**
	 * Forwards one wizard step and its form properties to jserver's "add_wiz". Only at step 4 is
	 * the attachment named tr_id@ref_doc moved from upload/tmp to upload/attach and the user's
	 * session id, login and address added to prop, so the caller's map is changed.
	 */
	@Override
	public Vector<obj4> addWiz(HashMap<String, String> prop, int step) throws PelvoraException {
		System.err.println("waIS_addWiz['" + prop.size() + "',"+step+"]");
		checkRole(RoleModel.Role.Operator, RoleModel.Role.Accountant);
		Vector<obj4> res = null;
		try {
			if (step == 4) {
				Properties p = new Properties();
				for (String k:prop.keySet()) p.put(k, prop.get(k));
				String tr_id = p.getProperty("tr_id");
				String ref_doc = p.getProperty("ref_doc");
				if (tr_id != null && ref_doc != null) {
					String att_path = (runInEclipse ? "../" : "") + "upload/tmp";
					// fileWithin rejects names that would leave upload/tmp, such as a ref_doc of
					// "../../x". The result of the move is only logged, so a missing file does not
					// stop the step.
					File file = fileWithin(att_path, att_path + "/" + tr_id + "@" + ref_doc);
					String att_path2 = (runInEclipse ? "../" : "") + "upload/attach";
					File dir = new File(att_path2);
					boolean success = file.renameTo(new File(dir, file.getName()));
					System.err.println("waIS_addWiz[step4: file move="+success+"]");
				}
				LoggedUser su = getUser();
				if (su != null) {
					prop.put("user_cookie", su.getSession_id());
					prop.put("user_login", su.getName());
					prop.put("user_from", su.getFrom());
				}
			}
			Object rpc = Remote.getItem(getRPCAddress());
			Object args[] = { prop, step };
			String tmp = (String)Remote.invoke(rpc, "add_wiz", args);
			XStream xs = new XStream();
			res = (Vector<obj4>)xs.fromXML(tmp);
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
		return res;
	}
	
	@Override
	public Vector<obj4> newCustWiz(HashMap<String, String> prop) throws WebadminException {
		System.err.println("waIS_newCustWiz['"+prop.size()+"']");
		checkRole(RoleModel.Role.Operator);
		Vector<obj4> res = null;
		try {
			String attach = prop.get("reference_name");
			if (attach != null && !attach.equals("")) {
				String att_path = (runInEclipse ? "../" : "") + "upload/tmp";
		      File file = fileWithin(att_path, att_path + "/" + attach);
		      String att_path2 = (runInEclipse ? "../" : "") + "upload/attach";
		      File dir = new File(att_path2);
		      boolean success = file.renameTo(new File(dir, file.getName()));
		      System.err.println("waIS_newCustWiz[file '" + attach + "' move="+success+"]");
			}
			
			LoggedUser su = getUser();
			if (su != null) {
				prop.put("user_cookie", su.getSession_id() + "");
				prop.put("user_login", su.getName());
				prop.put("user_from", su.getFrom());
			}
			Object rpc = Remote.getItem(getRPCAddress());
			
			String tmp = (String)Remote.invoke(rpc, "new_cust_wiz", prop);
			XStream xs = new XStream();
			res = (Vector<obj4>)xs.fromXML(tmp);
			
			// jserver signals success with a first unidata record whose attribute_name is "OK" and
			// whose mod_key holds the new contract id; that contract is then fetched and logged as
			// added. The first element is cast to obj4_unidata whatever it holds.
			if (res != null && res.size() > 0) {
				obj4_unidata ud = (obj4_unidata)res.get(0);
				if ("OK".equals(ud.getAttribute_name())) {
					List<obj4_contract> contracts = (List<obj4_contract>) Remote.invoke(rpc, "getContracts",
							new Object[] {"id=" + ud.getMod_key(), "contract"});
					if (contracts.size() > 0) logging(null, contracts.get(0), "add");
				}
			}
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}
		return res;
	}
   
	private boolean check_acceptfrom(String from) {
		Properties p = (Properties)getServletContext().getAttribute("properties");
		String af = p.getProperty("webadmin.acceptfrom", "0.0.0.0/0"); // Trust everyone
		return check_acceptfrom(af, from);
	}
	
	/**
	 * Serves three kinds of download, chosen by the request: "xmlcfg" exports the configuration,
	 * attachFile streams a stored contract attachment, and messageAttach streams a message
	 * attachment from the database. A query string must be present, since it is compared with
	 * equals first.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.err.println("doGet['"+request.getQueryString()+"']");
		
		if (request.getQueryString().equals("xmlcfg")) try {
			checkRole(request, RoleModel.Role.SystemAdmin);
			
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			
			// The file name carries the export time, in hour-minute then day-month-year order,
			// built from this pattern.
			String dateref = new SimpleDateFormat("HH:mm___dd:MM:yyyy").format(new Date());
			response.addHeader("Content-disposition" , "attachment;" + " filename=" + "pelvora4cfg" + "_" + dateref + ".xml");
			
			ServletOutputStream outputStream = response.getOutputStream();
			Object rpc = Remote.getItem(getRPCAddress());
			String s = (String) Remote.invoke(rpc, "system", "exportcfg"); 
			System.err.println("doGet[cfg length='" + s.length() + "']");
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			pw.print(s);
			pw.close();
		}
		catch (ConnectIOException e) {
			// Connection failures to jserver are only logged here, so the client gets whatever the
			// response already holds instead of an error.
			logger.error(CONNECTION_REFUSED);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
		}
		catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
		
		else if (request.getParameter("attachFile") != null) {
			try {
				checkRole(request, RoleModel.Role.Operator);
				String fileName = request.getParameter("attachFile");
				String contractId = request.getParameter("contract");
				logger.debug("Download file="+fileName+" contractId="+contractId);
				// Stored names look like prefix@name, and only the part after '@' is offered to
				// the browser. Re-reading the UTF-8 bytes as ISO-8859-1 lets non-ASCII names pass
				// byte for byte through a header written in that charset.
				String fn = new String(getFileName(fileName).getBytes("UTF-8"), "ISO-8859-1");
				response.addHeader("Content-disposition" , "attachment;" + " filename=\"" + fn + "\"");
				// The path is upload/attach/<contract>/<fileName>; fileWithin rejects contract or
				// file names that climb out of the attach root.
				File file = fileWithin((runInEclipse ? "../" : "") + PERMANENTATACHPATH, getContractPath(contractId) + "/" + fileName);
				if (!file.exists()) throw new ServletException ("File " + file + " not found");
				 
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				try {
					ServletOutputStream out = response.getOutputStream();
					try {
						// Copies in 1 MiB chunks; both streams are closed in finally blocks even
						// when the copy fails.
						byte buf[] = new byte[1<<20];
						int l;
						while ((l = in.read(buf)) > 0) out.write(buf, 0, l);
					}
					finally {
						out.close();
					}
				}
				finally {
					in.close();
				}
			}
			catch (Exception e) {
				throw new ServletException(e.getMessage());
			}
		}
		else if (request.getParameter("messageAttach") != null) {
			try {
				checkRole(request, RoleModel.Role.Operator);
				// The parameter is the message id, so a non-numeric value ends in a
				// ServletException.
				int messageId = Integer.parseInt(request.getParameter("messageAttach"));
				
				MessageDAO.Attach attach = db.getMessageDAO().getAttach(messageId);
				
				response.addHeader("Content-disposition", "attachment;" + " filename=\"" + attach.name + "\"");
				ServletOutputStream out = response.getOutputStream();
				try {
					out.write(attach.attach);
				}
				finally {
					out.close();
				}
			}
			catch (Exception e) {
				throw new ServletException(e.getMessage());
			}
		}
	}

	@Override
	public Vector<obj4_unidata> getAuthServiceInfo() throws WebadminException {
		// Reads the authentication service settings from jserver, sending an empty string as the
		// only argument, and deserialises the XML reply.
		System.err.println("waIS_getAuthServiceInfo[]");
   	checkRole();
   	Vector<obj4_unidata> res = new Vector<obj4_unidata>();
   	try {
			Object rpc = Remote.getItem(getRPCAddress());
			String tmp = (String)Remote.invoke(rpc, "authservice_getinfo", "");
			XStream xs = new XStream();
			res = (Vector<obj4_unidata>)xs.fromXML(tmp);
   	}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
   	return res;
	}

   public String setAuthServiceInfo(Vector<obj4_unidata> cfg) throws WebadminException {
   	// System administrators only. The settings vector is sent as an object, not as XML, and
   	// jserver's status text is returned.
   	System.err.println("waIS_setAuthServiceInfo[" + cfg.size() + "]");
   	checkRole(RoleModel.Role.SystemAdmin);
   	String ret = "";
   	try {
   		Object rpc = Remote.getItem(getRPCAddress());
   		ret = (String) Remote.invoke(rpc, "authservice_setinfo", cfg);
   	}
   	catch (Exception e) {
   		throw new WebadminException(e);
   	}
   	return ret;
   }

   public boolean setAuthServiceForceLogoff (long sessionid) throws WebadminException {
		// Asks jserver to force one authentication session to log off. Returns true only when
		// jserver answers "OK"; errors are printed and reported as false rather than thrown.
		System.err.println("waIS_setAuthServiceForceLogoff[" + sessionid + "]");
		checkRole();
		
		String res = "false";
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			// Arguments for authservice_cmd: the command, the session id as text, two empty
			// strings and false.
			Object args[] = {"logoff-force", sessionid + "", "", "", false};
			res = (String) Remote.invoke(rpc, "authservice_cmd", args);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "OK".equals(res);
	}

	public static boolean check_acceptfrom(String allowed_range, String from) {
		StringTokenizer st = new StringTokenizer(allowed_range, " ,;");
		while (true) {
			if (!st.hasMoreTokens()) return false;
			if (check_acceptfrom_match(st.nextToken(), from)) return true;
		}
	}

	private static boolean check_acceptfrom_match(String item, String from) {
		// An item is an address with an optional /bits suffix, and no suffix means /32. Any parse
		// error counts as no match for that item only.
		try {
			int item_m;
			int c = item.indexOf('/');
			if (c == -1) item_m = 32;
			else {
				item_m = Integer.parseInt(item.substring(c+1));
				item = item.substring(0, c);
			}
			long mask = -1 << (32 - item_m);
			if (item_m == 0) mask = 0; /* an int shift by 32 leaves the value unchanged */
			long item_ip = WAUtils.stringToLong(item);
			long from_ip = WAUtils.stringToLong(from);
			if (item_ip != (from_ip & mask)) return false;
			return true;
		}
		catch (Exception x) {
			return false;
		}
	}

	@Override
	public dataset getAlarmsAndEvents(int kind, String query) throws PelvoraException {
		// query has the form "first;count[;where]"; for example "20;10;x" gives first 20, count 10
		// and where "x", and numbers that do not parse are logged and stay 0. Kind 3 is read
		// locally through db.getEvents. Every other kind goes to jserver, which receives the whole
		// query string rather than where.
		String where = null;
		int first = 0;
		int count = 0;
		if (query != null && query.length() > 0) {
			String[] p = query.split(";");
			try {first = Integer.parseInt(p[0]);} catch (NumberFormatException e) {logger.error(e);} 
			try {count = Integer.parseInt(p[1]);} catch (NumberFormatException e) {logger.error(e);}
			if (p.length > 2) where = p[2];
		}
		if (kind == 3) {
			try {
				PagingResult pr = db.getEvents(first, count, where);
				return pagingToDataset(pr);
			}
			catch (Exception e) {
				throw new PelvoraException(e.getMessage()); 
			}
		}
		try {
			// Connection and socket failures to jserver return null without logging; other errors
			// are logged and wrapped.
			Object rpc = Remote.getItem(getRPCAddress());
			Object par[] = {kind, first, count, query};
			String tmp = (String)Remote.invoke(rpc, "alarms_events", par);
			XStream xs = new XStream();
			PagingResult pg = (PagingResult)xs.fromXML(tmp);
			return pagingToDataset(pg);
		}
		catch (java.rmi.ConnectException | java.net.ConnectException e) {
		}
		catch (SocketException | ConnectIOException e) { 
		} 
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
		return null;
	}

	protected dataset pagingToDataset(PagingResult pr) {
		// Copies the elements, total and offset; max_index_range keeps the dataset's default.
		dataset ds = new dataset();
		ds.elements.addAll(pr.getElements());
		ds.total_elements = pr.getTotalLength();
		ds.min_index_range = pr.getOffset();
		return ds;
	}

	@Override
	public Vector<String> getDistinctValues(String table, String field) throws PelvoraException {
		// Reads the distinct values of one field straight from the database, without going through
		// jserver.
		checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		try {
			return new Vector<String>(db.getDistinctValues(table, field));
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
   
   @Override
	public void clearAlarm(long alarmId) throws PelvoraException {
   	// Asks jserver to clear one alarm; any of the viewer roles may do this.
   	checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
   	try {
			Object rpc = Remote.getItem(getRPCAddress());
			Remote.invoke(rpc, "clearAlarm", alarmId);
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
   
	public String applyUnitProfile(int profileId, String action) throws PelvoraException {
		System.err.println("waIS_applyUnitProfile["+profileId+", "+action+"]");
		// Forwards a unit-profile action with the profile id to jserver and returns its reply
		// text.
		checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		Object par[] = {profileId, action};
		String ret = "";
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			ret = (String) Remote.invoke(rpc, "apply_unitprofile", par);
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
		return ret;
	}

	@Override
	public int changeTariff(HashMap<String, String> prop) throws PelvoraException {
		// Operators only. The form is forwarded to jserver and the result is unboxed as an
		// Integer, so jserver must return a number.
		checkRole(RoleModel.Role.Operator);
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Integer)Remote.invoke(rpc, "changeTariff", prop);
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	public void reload() throws WebadminException {
		// System administrators only; asks jserver to restart itself, with no argument.
		checkRole(RoleModel.Role.SystemAdmin);
   	try {
   		Object rpc = Remote.getItem(getRPCAddress());
   		Remote.invoke(rpc, "restart", null);
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}
	}

	@Override
	public void restartJetty() throws WebadminException {
		// Reloads the web server through N4Service, then restarts the uptime clock reported by
		// getServiceInfo.
		checkRole(RoleModel.Role.SystemAdmin);
   	try {
			N4Service.reload();
			startTime = System.currentTimeMillis();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
	}

	@Override
	public Map<String, String> getServiceInfo() {
		// Local keys are put first and jserver's map is merged over them, so jserver can override
		// a key of the same name. Any failure, even a Throwable, leaves just the two local
		// entries.
		Map<String, String> map = new HashMap<String, String>();
		// With "$Rev: 1625 $" the start index 6 skips "$Rev: " and the end index stops one
		// character before the last '$', giving "1625".
		map.put("wa_version", svnRevision.substring(6, svnRevision.lastIndexOf('$')-1));
		map.put("wa_uptime", (System.currentTimeMillis() - startTime) + "");
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			@SuppressWarnings("unchecked")
			Map<String, String> m = (Map<String, String>) Remote.invoke(rpc, "getServiceInfo", null);
			if (m != null) map.putAll(m);
		}
		catch (Throwable x) {
		}
		return map;
	}

	@Override
	public obj4_holiday getDay(Date date) throws WebadminException {
		// Returns jserver's record for one date; no role check is made.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (obj4_holiday) Remote.invoke(rpc, "getDay", date);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
	}
	
	@Override
	public Collection<obj4_holiday> getHolidays(int year, Boolean weekend) throws WebadminException {
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Collection<obj4_holiday>) Remote.invoke(rpc, "getHolidays", new Object[] {year, weekend});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
	}

	@Override
	public void hasRole(RoleModel.Role[] roles) throws WebadminException {
		// Lets the client test roles in advance; a missing role surfaces as the exception thrown
		// by checkRole.
		checkRole(roles);
	}

	@Override
	public String getHash(String plainPwd) throws WebadminException {
		// Hashing is done locally by Utils.getHash, with no jserver call.
		return Utils.getHash(plainPwd);
	}

	@Override
	public List<obj4_contract> getContracts(String query, String elementType) throws WebadminException {
		// Here jserver returns the list as objects, so no XML decoding is needed.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (List<obj4_contract>) Remote.invoke(rpc, "getContracts", new Object[] { query, elementType });
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
	}
	
	@Override
	public List<obj4_contract> getContracts(String query, int tariffId) throws PelvoraException {
		// Like the other getContracts, but selects contracts by tariff through jserver's
		// "getContractsByTariff".
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (List<obj4_contract>) Remote.invoke(rpc, "getContractsByTariff", new Object[] { query, tariffId });
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public dataset getContractElements(String query, int contractId, int minRange, int maxRange, String elementType)
			throws WebadminException {
		// Same range normalisation as getElementCollection, but limited to one contract, and
		// jserver returns the collection object directly. Example: minRange 0 and maxRange
		// Integer.MAX_VALUE with 3 matches report the range 1..3.
		checkRole(RoleModel.Role.ViewOnly, RoleModel.Role.Operator, RoleModel.Role.Accountant);
		
		dataset res = new dataset(elementType);
		
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			@SuppressWarnings("unchecked")
			collection<obj4> coll = (collection<obj4>)Remote.invoke(rpc, "getContractElements",
					new Object[] { query, contractId, minRange, maxRange, elementType });

			res.total_elements = coll.number_of_elements;
			if (res.total_elements == 0) {
				res.min_index_range = 0;
				res.max_index_range = 0;
				res.elements = new Vector<obj4>();
			}
			else {
				if (minRange < 1) res.min_index_range = 1;
				else res.min_index_range = minRange;

				if (maxRange > res.total_elements) res.max_index_range = res.total_elements;
				else res.max_index_range = maxRange;

				res.elements = new Vector<obj4>(coll.size());
				res.elements.addAll(coll.values());
			}
			return res;
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new WebadminException(e);
		}
	}

	@Override
	public obj4_account changeBalance(obj4_account account, double amount, Map<String, String> p)
			throws PelvoraException {
		// Puts the account id, the amount and the acting user's identity into the caller's map p
		// before sending it, so p is modified. Unlike the wizards, this code requires a logged-in
		// user.
		checkRole(RoleModel.Role.Operator, RoleModel.Role.Accountant);
		try {
			p.put("account", account.getId() + "");
			p.put("amount", amount + "");
			LoggedUser su = getUser();
			p.put("user_cookie", su.getSession_id());
			p.put("user_login", su.getName());
			p.put("user_from", su.getFrom());
			Object rpc = Remote.getItem(getRPCAddress());
			return (obj4_account) Remote.invoke(rpc, "changeBalance", new Object[] { p });
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public List<AccntEntry> getAccountTransactions(int id, Date startDate, Date endDate) throws PelvoraException {
		// Returns jserver's entries for one account and period; no role check is made.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (List<AccntEntry>) Remote.invoke(rpc, "getAccountTransactions", new Object[] {id, startDate, endDate});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public boolean checkUserName(String name, int contractId) throws PelvoraException {
		// Asks jserver to check a user name against a contract and returns its Boolean answer.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Boolean) Remote.invoke(rpc, "checkUserName", new Object[] {name, contractId});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public boolean checkEmail(String email, int contractId) throws PelvoraException {
		// Asks jserver to check an e-mail address against a contract and returns its Boolean
		// answer.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Boolean) Remote.invoke(rpc, "checkEmail", new Object[] {email, contractId});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public boolean checkSysUserName(String name, int userId) throws PelvoraException {
		// Asks jserver to check a system-user name against a user id and returns its Boolean
		// answer.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Boolean) Remote.invoke(rpc, "checkSysUserName", new Object[] {name, userId});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	private String getContractPath(String contractId) {
		// Contract "42" gives "upload/attach/42", or "../upload/attach/42" when runInEclipse is
		// set.
		return (runInEclipse ? "../" : "") + PERMANENTATACHPATH + "/" + contractId;
	}
	
	private String getFileName(String name) {
		int i = name.indexOf('@');
		if (i >= 0) return name.substring(i + 1);
		return name;
	}
	
	private static File fileWithin(String base, String path) throws PelvoraException {
		// Resolves both paths to absolute, normalised form and throws unless path lies under base.
		// Path.startsWith compares whole name elements, so "upload/tmp2/x" is not inside
		// "upload/tmp". The returned File keeps the unnormalised path.
		File file = new File(path);
		Path root = new File(base).getAbsoluteFile().toPath().normalize();
		if (!file.getAbsoluteFile().toPath().normalize().startsWith(root)) {
			throw new PelvoraException("Invalid file name " + path);
		}
		return file;
	}
	
	@Override
	public obj4_unidata updateAttachFile(obj4_unidata u, String fileName) throws PelvoraException {
		// Moves an uploaded temp file into the attach directory of the contract named by mod_key,
		// creating the directory when needed, and only then saves the unidata record through
		// updateElement. Returns null without saving when the temp file does not exist.
		String att_path = (runInEclipse ? "../" : "") + "upload/tmp";
		File file = fileWithin(att_path, att_path + "/" + fileName.trim());
		if (file.exists()) {
			String attachRoot = (runInEclipse ? "../" : "") + PERMANENTATACHPATH;
			File dir = fileWithin(attachRoot, getContractPath(u.getMod_key()));
			// The target is checked separately because fileName could still climb out of the
			// contract directory.
			File fileTo = fileWithin(attachRoot, new File(dir, fileName).getPath());
			// The directory is created only after all three path checks, so a rejected name leaves
			// no directory behind.
			if (!dir.exists()) dir.mkdirs();
			if (file.renameTo(fileTo)) {
				return (obj4_unidata) updateElement(u);
			}
			else {
				throw new PelvoraException("Can't save file " + u.getAttribute_value());
			}
		}
		return null;
	}
	
	@Override
	public obj4_unidata deleteAttachFile(obj4_unidata u, String fileName) throws PelvoraException {
		// attribute_value holds the contract's attachment names, one per line. The named file is
		// removed from disk if present, then every line equal to it is dropped: "a.pdf\nb.pdf"
		// minus "a.pdf" leaves "b.pdf". When no names remain, the whole record is deleted instead
		// of updated.
		File dir = new File(getContractPath(u.getMod_key()));
		File file = fileWithin((runInEclipse ? "../" : "") + PERMANENTATACHPATH, new File(dir, fileName).getPath());
		if (file.exists()) {
			if (!file.delete()) throw new PelvoraException("Can't delete file " + u.getAttribute_value());
		}
		String[] files = u.getAttribute_value().split("\n");
		String newfiles = "";
		for (int n = 0; n < files.length; n++) {
			String f = files[n];
			if (!f.equals(fileName)) {
				if (newfiles.length() > 0) newfiles += "\n";
				newfiles += files[n];
			}
		}
		u.setAttribute_value(newfiles);
		if (newfiles.length() == 0) {
			Vector<obj4> toDelete = new Vector<obj4>();
			toDelete.add(u);
			deleteElements(toDelete, "unidata");
		}
		else {
			updateElement(u);
		}
		return u;
	}
	
	@Override
	public void recalculation(Map<String, String> prop, List<Integer> elements) throws PelvoraException {
		// Adds the acting user's address and login to the caller's prop map and sends it with the
		// element ids to jserver; no role check is made.
		try {
			logger.debug("Start recalculation.");
			LoggedUser user = getUser();
			prop.put("user_from", user.getFrom());
			prop.put("user_login", user.getName());
			Object rpc = Remote.getItem(getRPCAddress());
			Remote.invoke(rpc, "recalculation", new Object[] { prop, elements });
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	
	@Override protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		// A client build without a serialization policy is refused with an incompatibility error
		// instead of being served.
		SerializationPolicy p = super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		if (p == null) {
			throw new IncompatibleRemoteServiceException();
		}
		return p;
	}
	
	@Override
	public QueryResult<MessageHead> getMessages(int first, int count, int contractId) throws PelvoraException {
		// The message methods use the local database through MessageDAO; this one returns count
		// messages of one contract starting at first.
		try {
			return db.getMessageDAO().getMessages(first, count, contractId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public QueryResult<MessageHead> getNewMessages(int first, int count) throws PelvoraException {
		try {
			return db.getMessageDAO().getNewMessages(first, count);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public Message getMessage(int id) throws PelvoraException {
		try {
			return db.getMessageDAO().getMessage(id);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public void updateMessageStatus(Integer[] id, int status, int contractId) throws PelvoraException {
		// Updates each id in turn with the same status and contract; a failure partway leaves the
		// earlier updates in place.
		try {
			for (int i = 0; i < id.length; i++) {
				db.getMessageDAO().updateStatus(id[i], status, contractId);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public void deleteMessages(Integer[] id) throws PelvoraException {
		// System administrators only. The ids and the user are logged before any row is removed.
		checkRole(RoleModel.Role.SystemAdmin);
		logger.info("Delete messages " + Arrays.toString(id) + ", user=" + getUser().toString());
		try {
			for (int i = 0; i < id.length; i++) {
				db.getMessageDAO().delete(id[i]);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public void sendMessage(Message message) throws PelvoraException {
		// Stores a message and mails it when outgoing. The sender shown is the user's real name
		// from the matching sysuser record, or the login when none matches. A named attachment is
		// read from upload/tmp and stored with the message, and the name keeps only the text after
		// its first '@', provided that '@' is not the first character.
		try {
			dataset sysds = getElementCollection("login=" + getUser().toString(), 1, 1, "sysuser");
			String sender = getUser().toString();
			if (sysds.elements.size() > 0) {
				sender = ((obj4_sysuser)sysds.elements.get(0)).getReal_name();
			}
			message.setSender(sender);
			if (message.getAttachName() != null && message.getAttachName().length() > 0) {
				message.setAttach(loadAttach(message.getAttachName()));
				int i = message.getAttachName().indexOf('@');
				if (i > 0) message.setAttachName(message.getAttachName().substring(i + 1));
			}
			db.getMessageDAO().insert(message);
			// A reply also gives its parent message the new message's status.
			if (message.getParentId() > 0) {
				db.getMessageDAO().updateStatus(message.getParentId(), message.getStatus(), message.getContractId());
			}
			// Outgoing messages are also mailed to the contracts
			if (message.getDirection() == 0) {
				List<Integer> ids = new ArrayList<Integer>();
				// A contract id of 0 or less broadcasts to every contract returned by an
				// unfiltered query.
				if (message.getContractId() <= 0) {
					dataset ds = getElementCollection("", 1, Integer.MAX_VALUE, "contract");
					for (obj4 contract:ds.elements) {
						ids.add(contract.getId());
					}
				}
				else {
					ids.add(message.getContractId());
				}
				for (Integer id:ids) {
					String email = null;
					// The address is the contract's "email" attribute, with "email2" used when
					// that is missing or empty. Contracts without either are skipped with a log
					// entry.
					dataset paramsColl = getContractElements("", id, 0, Integer.MAX_VALUE, "unidata");
					for (obj4 u:paramsColl.elements) {
						if ("email".equals(((obj4_unidata)u).getAttribute_name())) {
							email = ((obj4_unidata)u).getAttribute_value(); 
							break;
						}
					}
					if (email == null || email.length() == 0) {
						for (obj4 u:paramsColl.elements) {
							if ("email2".equals(((obj4_unidata)u).getAttribute_name())) {
								email = ((obj4_unidata)u).getAttribute_value(); 
								break;
							}
						}
					}
					if (email != null && email.length() > 0) {
						// setContractId runs after the insert, so only the mail and log lines see
						// each recipient's id, and the message object keeps the last one.
						message.setContractId(id);
						try {
							// A failed send is logged and the remaining contracts are still tried.
							postMail(message, email);
						}
						catch (Exception e) {
							logger.error("Error send message to contract id=" + message.getContractId() + ", email: " + email + ". " + e.getMessage());
						}
					}
					else {
						logger.error("Email for contract id=" + message.getContractId() + " not specified.");
					}
				}
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
		
	}
	
	private byte[] loadAttach(String fileName) throws PelvoraException {
		// Reads the whole temp file into memory in 1 MiB chunks and then deletes it, so each
		// uploaded attachment can be loaded only once.
		String att_path = (runInEclipse ? "../" : "") + "upload/tmp";
		File file = fileWithin(att_path, att_path + "/" + fileName);
		if (!file.exists()) throw new PelvoraException("File " + fileName + " not found");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				byte buf[] = new byte[1<<20];
				int l = 0;
				while ((l = in.read(buf)) > 0) {
					out.write(buf, 0, l);
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new PelvoraException(e);
		}
		file.delete();
		return out.toByteArray();
	}
	
	private void postMail(Message message, String email) throws Exception {
		// Builds a one-part HTML mail in UTF-8 from the message topic and text. Authentication is
		// used only when smtp.password is set and non-empty. InternetAddress.parse with strict set
		// to false also accepts a comma-separated list of recipients.
		boolean debug = false;
		 Properties props = new Properties();
		 props.put("mail.smtp.host", smtpServer);
		 props.put("mail.smtp.port", smtpPort);
		 
		 Session session;
		 if (smtpPassword != null && smtpPassword.length() > 0) {
			 Authenticator auth = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(smtpUser, smtpPassword);
					}};
				session = Session.getInstance(props, auth);
		 }
		 else {
			 session = Session.getInstance(props);
		 }
		 session.setDebug(debug);
		 javax.mail.Message msg = new MimeMessage(session);
		 msg.setFrom(new InternetAddress(mailFrom));
		 msg.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(email, false));
		 msg.setSubject(message.getTopic());
		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setContent(message.getText(), "text/html; charset=UTF-8");
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp1);
		msg.setContent(mp);
		Transport.send(msg);
		logger.info("Send message to contract id=" + message.getContractId() + " email: " + email + ".");
	}

	@Override
	public int getNewMessageCount(int contractId) throws PelvoraException {
		try {
			return db.getMessageDAO().getNewMessageCount(contractId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public boolean isExtIds() {
		return extids;
	}

	@Override
	public boolean checkContractNumber(String number, int contractId) throws PelvoraException {
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Boolean) Remote.invoke(rpc, "checkContractNumber", new Object[] {number, contractId});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public boolean checkAccountNumber(String number, int accId) throws PelvoraException {
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (Boolean) Remote.invoke(rpc, "checkAccountNumber", new Object[] {number, accId});
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	/**
	 * For each payment method, returns a 4x2 array whose rows are the current hour, today, this
	 * week and this month, each running from its start until now; column 0 counts positive
	 * payments and column 1 sums them. The periods overlap, so payments made in the current hour
	 * also count in the day, week and month.
	 */
	@Override
	public Map<String, double[][]> getPaymetStat() throws PelvoraException {
		Map<String, double[][]> result = new HashMap<String, double[][]>();
		for (PaymentMethod m:PaymentMethod.values()) {
			result.put(m.getName(), new double[4][2]);
		}

		// Zeroing minutes, seconds and milliseconds turns c into the start of the current hour.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0); 
		
		try {
			// час
			initValues(result, c.getTime(), 0);
			
			// день
			c.set(Calendar.HOUR_OF_DAY, 0);
			initValues(result, c.getTime(), 1);
			
			// неделя
			Calendar w = (Calendar) c.clone();
			// Calendar numbers Sunday 1 to Saturday 7, so (day + 5) % 7 is the number of days
			// since Monday: Monday gives 0, Wednesday (4) gives 2 and Sunday (1) gives 6. Working
			// on a clone keeps c at midnight today for the month step.
			w.add(Calendar.DAY_OF_MONTH, -((w.get(Calendar.DAY_OF_WEEK) + 5) % 7));
			initValues(result, w.getTime(), 2);
			
			// месяц
			c.set(Calendar.DAY_OF_MONTH, 1);
			// c still has hour zero from the day step, so setting day 1 yields midnight on the
			// first of the month; this step must stay after the day step.
			initValues(result, c.getTime(), 3);
			
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
		
		
		return result;
	}
	
	/**
	 * Reads every operation from startTime until now and adds those with a positive amount to row
	 * i of the array for their pay type. Pay types without a PaymentMethod entry are ignored.
	 */
	private void initValues(Map<String, double[][]> result, Date startTime, int i) throws SQLException {
		List<AccntEntry> list = db.getAccountsDAO().getOperations(0, startTime, new Date());
		for (AccntEntry entry:list) {
			double[][] values = result.get(entry.getPayType());
			if (values != null && entry.getAmount() > 0) {
				values[i][0] += 1;
				values[i][1] += entry.getAmount();
			}
		}
	}

	@Override
	public List<AccntEntry> getPayments(String type, Date startDate, Date endDate) throws PelvoraException {
		try {
			Map<Integer, obj4_contract> contracts = new HashMap<Integer, obj4_contract>();
			Map<Integer, obj4_account> accounts = new HashMap<Integer, obj4_account>();
			List<AccntEntry> list = db.getAccountsDAO().getOperations(type, startDate, endDate);
			for (AccntEntry entry:list) {
				obj4_contract contract = contracts.get(entry.getAccId());
				if (contract == null) {
					List<obj4_contract> l = getContracts("id=" + entry.getAccId(), "account");
					if (l.size() > 0) {
						contract = l.get(0);
						contracts.put(entry.getAccId(), contract);
					}
				}
				if (contract != null) {
					entry.setCustomer(contract.getHr());
				}
				
				// With external ids enabled, the account's ext_id is shown when non-empty and its
				// numeric id otherwise; without them, the numeric account id is used directly.
				if (isExtIds()) {
					obj4_account account = accounts.get(entry.getAccId());
					if (account == null) {
						dataset l = getElementCollection("id=" + entry.getAccId(), 0, Integer.MAX_VALUE, "account");
						if (l.elements.size() > 0) {
							account = (obj4_account) l.elements.get(0);
							accounts.put(entry.getAccId(), account);
						}
					}
					if (account != null) {
						if (account.getExt_id() != null && account.getExt_id().length() > 0)
							entry.setAccount(account.getExt_id());
						else
							entry.setAccount(account.getId() + "");
					}
				}
				else {
					entry.setAccount(entry.getAccId() + "");
				}
			}
			return list;
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public void changePaymentStatus(List<AccntEntry> list, PaymentStatus ps) throws PelvoraException {
		// System administrators only. Rejections are stamped with the acting user's name and login
		// address before the new status is written, and every entry is then logged.
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			if (ps == PaymentStatus.rejected) {
				LoggedUser u = getUser();
				for (AccntEntry entry:list) {
					entry.setUser(u.getName());
					entry.setIp(WAUtils.stringToLong(u.getFrom()));
				}
			}
			db.getAccountsDAO().changeStatus(list, ps);
			
			for (AccntEntry entry:list) {
				logger.info("Change status for payment id=" + entry.getId() + ", accountId=" + entry.getAccId() + ", status=" + ps.name() + ", performer=" + getUser());
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public String existsNewVersion() throws PelvoraException {
		// Returns "current new" as one string when the versions from the last login show a newer
		// release, otherwise null.
		checkRole(RoleModel.Role.SystemAdmin);
		if (currentVersion != null && newVersion != null && compareVersion(currentVersion, newVersion) < 0) {
			return currentVersion + " " + newVersion;
		}
		return null;
	}

	/**
	 * Compares dot-separated numbers position by position over the shorter length only: "4.1.9"
	 * against "4.2" gives -1, and "4.1" against "4.1.3" gives 0. A non-numeric part throws
	 * NumberFormatException.
	 */
	private int compareVersion(String version1, String version2) {
		String[] v1 = version1.split("[.]");
		String[] v2 = version2.split("[.]");
		for (int i = 0; i < v1.length && i < v2.length; i++) {
			int d1 = Integer.parseInt(v1[i]);
			int d2 = Integer.parseInt(v2[i]);
			if (d1 < d2) return -1;
			if (d1 > d2) return 1;
		}
		return 0;
	}

	@Override
	public String getLicData(String key) throws PelvoraException {
		// The licence map is fetched from jserver on the first call and reused afterwards, so
		// later changes in jserver are not seen until the servlet is recreated.
		if (licData == null) {
			try {
				Object rpc = Remote.getItem(getRPCAddress());
				licData = (Map<String, String>) Remote.invoke(rpc, "getLicData", new Object[0]);
			}
			catch (ConnectIOException e) {
				logger.error(CONNECTION_REFUSED);
				throw new WebadminException(e);
			}
			catch (ConnectException e) {
				logger.error(CONNECTION_REFUSED);
				throw new WebadminException(e);
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new PelvoraException(e);
			}
		}
		return licData.get(key);
	}

	@Override
	public obj4_snmpdevice snmpPopulateIfTable(int snmpdeviceId) throws PelvoraException {
		/* Find interfaces */
		System.err.println("waIS_snmpPopulateIfTable['" + snmpdeviceId + "']");
		// System administrators only; asks jserver to discover one SNMP device's interfaces and
		// returns the updated device.
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (obj4_snmpdevice) Remote.invoke(rpc, "snmpPopulateIfTable", snmpdeviceId);
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}
	
	@Override
	public obj4_snmpdevice snmpCreateAcctUnits(int snmpdeviceId,Vector<obj4_unidata> create_req) throws PelvoraException {
		// System administrators only; sends the creation requests for one SNMP device and returns
		// the device as jserver reports it.
		System.err.println("waIS_snmpCreateAcctUnits[" + snmpdeviceId + ", req_size=" + create_req.size() + "]");
		checkRole(RoleModel.Role.SystemAdmin);
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (obj4_snmpdevice) Remote.invoke(rpc, "snmpCreateAcctUnits", new Object[] { snmpdeviceId, create_req });
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
	}

	@Override
	public obj4_contract getAutoLogin(String ip) throws WebadminException {
		// Looks up the contract tied to a client address, which travels in mod_key of a unidata
		// record. Every error is logged and yields null, so the caller cannot tell a failure from
		// no match.
		System.err.println("waIS_getAutoLogin[" + ip + "]");
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			obj4_unidata param = new obj4_unidata();
			param.setMod_key(ip);
			return (obj4_contract) Remote.invoke(rpc, "getAutoLogin", param);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<obj4_contract> getLastContracts() throws PelvoraException {
		// Errors are logged and turned into null rather than thrown.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			return (List<obj4_contract>) Remote.invoke(rpc, "getLastContracts", null);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void setLastContract(int contractId) throws PelvoraException {
		// Failures are only logged; the caller is not told.
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			Remote.invoke(rpc, "setLastContract", contractId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Vector<obj4_unidata> DHCPServiceCfg(Vector<obj4_unidata> cfg) throws WebadminException {
		// An empty cfg only reads the DHCP configuration and gets the check without named roles; a
		// non-empty one changes it and needs a system administrator. jserver returns the vector as
		// an object.
		System.err.println("waIS_DHCPServiceCfg[" + cfg.size() + "]");
		if (cfg.size() > 0) checkRole(RoleModel.Role.SystemAdmin);
		else checkRole();
		Vector<obj4_unidata> res = new Vector<obj4_unidata>();
		
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			res = (Vector<obj4_unidata>)Remote.invoke(rpc, "dhcpservice_config", cfg);
		}
		catch (ConnectIOException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (ConnectException e) {
			logger.error(CONNECTION_REFUSED);
			throw new WebadminException(e);
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}

		return res;
	}	

	public Vector<obj4_unidata> DHCPLeasesCmd(obj4_unidata cfg) throws WebadminException {
		// Passes one leases command record to jserver and returns its answer as a vector.
		System.err.println("waIS_DHCPLeasesCmd[" + cfg.toString() + "]");
		checkRole();
		Vector<obj4_unidata> res = new Vector<obj4_unidata>();
		try {
			Object rpc = Remote.getItem(getRPCAddress());
			res = (Vector<obj4_unidata>)Remote.invoke(rpc, "dhcpleases_cmd", cfg);
		}
		catch (Exception e) {
			throw new WebadminException(e);
		}
		return res;
	}
	
	@Override
	public String getFileData(String fileName) throws PelvoraException {
		// Returns the text of a file under war/extfiles, or null when it does not exist; no role
		// check is made for reading. FileReader decodes with the platform default charset.
		File file = fileWithin(EXTFILES_PATH, EXTFILES_PATH + fileName);
		if (!file.exists()) return null;
		try {
			Reader reader = new FileReader(file);
			try {
				char[] buf = new char[1024];
				StringBuilder sb = new StringBuilder();
				int i = 0;
				while ((i = reader.read(buf)) > 0) {
					sb.append(buf, 0, i);
				}
				return sb.toString();
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e.getMessage());
		}
	}

	@Override
	public void setFileData(String fileName, String text) throws PelvoraException {
		// System administrators only. Parent directories are created as needed, and the file is
		// overwritten using the platform default charset.
		checkRole(RoleModel.Role.SystemAdmin);
		File file = fileWithin(EXTFILES_PATH, EXTFILES_PATH + fileName);
		try {
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs())
					throw new PelvoraException("Can't create directory " + file.getParentFile().getName());
			}
			Writer writer = new FileWriter(file);
			try {
				writer.write(text);
			}
			finally {
				writer.close();
			}
			logger.info("Save file " + fileName);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e.getMessage());
		}
	}

	@Override
	public void runScript(String scriptName, String extFileName) throws PelvoraException {
		// Runs a script from war/scripts with the extfiles path as its only argument and waits for
		// it to finish. A non-zero exit code becomes a PelvoraException.
		checkRole(RoleModel.Role.SystemAdmin);
		File file = fileWithin(SCRIPT_PATH, SCRIPT_PATH + scriptName);
		if (!file.exists()) throw new PelvoraException("File not found");
		// This call only checks that the argument path stays inside war/extfiles; the file need
		// not exist.
		fileWithin(EXTFILES_PATH, EXTFILES_PATH + extFileName);
		try {
			// The script is started by its absolute path, while its argument stays relative to the
			// working directory.
			String[] cmdarray = {file.getAbsolutePath(), EXTFILES_PATH + extFileName};
			Process process = Runtime.getRuntime().exec(cmdarray);
			process.waitFor();
			int exitCode = process.exitValue();
			if (exitCode != 0) {
				logger.error("Error execute " + scriptName + " exitCode = " + exitCode);
				throw new PelvoraException("Error execute - " + exitCode);
			}
			logger.info("Execute script " + scriptName);
		}
		catch (IOException e) {
			logger.error("Error execute " + scriptName, e);
			throw new PelvoraException(e.getMessage());
		}
		catch (InterruptedException e) {
			logger.error("Error execute " + scriptName, e);
			throw new PelvoraException(e.getMessage());
		}
	}

	@Override
	public List<Invoice> getInvoices(obj4_contract co, Date startDate, Date endDate) throws PelvoraException {
		// With a contract given, its account is found through getContractElements and used only
		// when the contract has exactly one; otherwise account id 0 is passed to the invoice
		// query.
		int account_id = 0;
		if (co != null) {
			dataset ds = getContractElements(null, co.getId(), 0, 1, "account");
			if (ds != null && ds.total_elements == 1) {
				obj4_account ac = (obj4_account) ds.elements.firstElement();
				account_id = ac.getId();
			}
		}
		List<Invoice> list = null;
		try {
			list = db.getInvoiceDAO().getInvoices(account_id, startDate, endDate);
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new PelvoraException(e);
		}
		return list;
	}

}
