/*
 * Base class for customer-portal request handlers; subclasses supply service, getThemeName and
 * getRoot. The constructor reads RPC path, SMTP and self-registration settings from Properties.
 * Contract lookups, element queries, updates, login checks and registration go to a remote billing
 * core: each call looks up the object with Remote.getItem(rpcPath) and then calls Remote.invoke,
 * and some replies come back as XStream XML that is deserialized here. Successful login stores a
 * LoggedUser in the HTTP session, invoices are deleted through the local InvoiceDAO, and mail and
 * templates are served through JavaMail and the servlet context.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.InvoiceDAO;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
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
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Utility methods to handle requests from customer.
 */
public abstract class BaseUserHandler implements Serializable {
	private static final long serialVersionUID = 1L;
	protected static final String CONNECTION_REFUSED = "Connection to jserver (billing core) is refused ";

	//common action names
	public static final String CUSTOMER = "customer";
	public static final String SUPPORT = "support";
	public static final String REPORTS = "reports";
	public static final String SERVICES = "services";
	public static final String ACCTUNITS = "acctunits";
	public static final String ACCOUNTS = "accounts";
	public static final String PAYMENT = "payment";
	public static final String PAY = "pay";
	public static final String HOME = "home";
	public static final String REGISTER = "register";
	public static final String DATA = "data";
	public static final String LANGUAGE = "language";

	public static Logger logger = Logger.getLogger(BaseUserHandler.class);

	protected AbstractSQLEngine db;
	protected String rpcPath;

	//E-mail settings:
	private String smtpServer;
	private String smtpUser;
	private String smtpPassword;
	private String smtpPort;
	private String mailFrom;
	
	/**
	 * Static, so each constructor call overwrites it for every instance; the last handler built
	 * decides the value.
	 */
	public static boolean extids=false;

	public boolean is_self_register = false;
	/** this portal's own address, for links in the mails it sends */
	public String serverName;
	//on self registration the login must be a phone number; it is also stored as c_extid
	private boolean self_register_phone_id = false;


	protected DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	/**
	 * Keys are PaymentMethod values, which the code treats as an enum (values()), so the TreeMap
	 * iterates in declaration order; only enabled handlers are stored, and a second handler for
	 * the same method replaces the first.
	 */
	private Map<PaymentMethod, AbstractPaymentHandler> paymentHandlers;

	public BaseUserHandler(String rpc_path, Properties p, AbstractSQLEngine db) {
		rpcPath = rpc_path;
		// Boolean.parseBoolean gives true only for "true" in any case; a missing property gives
		// false.
		extids=Boolean.parseBoolean(p.getProperty("db.cfg.extids"));
		this.db = db;
		paymentHandlers = new TreeMap<PaymentMethod, AbstractPaymentHandler>();
		smtpServer = p.getProperty("smtp.server", "localhost");
		smtpPort = p.getProperty("smtp.port", "25");
		// With no smtp.* settings and OS user "web", smtpUser is "web" and mailFrom becomes
		// "web@localhost".
		smtpUser = p.getProperty("smtp.user", java.lang.System.getProperty("user.name"));
		smtpPassword = p.getProperty("smtp.password");
		mailFrom = p.getProperty("mail.from", smtpUser + "@" + smtpServer);
		serverName = p.getProperty("serverName");
		// Only the exact strings "yes" or "true" enable the flag; "TRUE" or "1" leave it false.
		if("yes".equals(p.getProperty("webadmin.user.self_register"))||"true".equals(p.getProperty("webadmin.user.self_register"))) is_self_register = true;
		if("yes".equals(p.getProperty("webadmin.user.self_register_phone_id"))||"true".equals(p.getProperty("webadmin.user.self_register_phone_id"))) self_register_phone_id = true;
	}

	public AbstractSQLEngine getDb() {
		return db;
	}

	public obj4_contract getContract(String userName) throws Exception {
		// The remote object is looked up again on every call; nothing is cached between requests.
		Object rpc_obj = Remote.getItem(rpcPath);
		obj4_contract obj = (obj4_contract) Remote.invoke(rpc_obj, "getContract", new Object[] {userName});
		return obj;
	}
	
	public Map <Object,obj4> getContractElements(int c_id, String type_name) throws Exception {
		Object rpc_obj = Remote.getItem(rpcPath);
		// Empty query, start 1 and count Integer.MAX_VALUE ask for every element of the type on
		// the contract; the reply object is cast directly, unlike getElements, which receives XML.
		collection<obj4> coll = (collection<obj4>) Remote.invoke(rpc_obj, "getContractElements", new Object[] {"", c_id, 1, java.lang.Integer.MAX_VALUE, type_name});
		return coll;
	}

	protected Map<Object, obj4> getElements(String type_name) throws Exception {
		return getElements(type_name, "");
	}

	protected Map<Object, obj4> getElements(String type_name, String quer) throws Exception {
		Object rpc_obj = Remote.getItem(rpcPath);
		// collection_subset returns XML text, so XStream rebuilds the collection before it is
		// returned as a Map.
		String tmp = (String) Remote.invoke(rpc_obj, "collection_subset", new Object[] {quer, 1, java.lang.Integer.MAX_VALUE, type_name});
		XStream xs = new XStream();
		collection<obj4> mso = (collection<obj4>) xs.fromXML(tmp);
		return mso;
	}

	protected PaymentMethod findMethod(HttpServletRequest req) {
		PaymentMethod m;
		String method = req.getParameter("method");
		try {
			// A numeric parameter indexes PaymentMethod.values() in declaration order, e.g. "0" is
			// the first constant; an out-of-range index throws and is not caught here. A null or
			// non-numeric parameter fails parseInt and goes to byName.
			int intm = Integer.parseInt(method);
			m = PaymentMethod.values()[intm];
		} catch (NumberFormatException e) {
			m = PaymentMethod.byName(method);
		}
		return m;
	}

	public InvoiceDAO getInvoiceDAO() throws SQLException {
		return db.getInvoiceDAO();
	}

	/**
	 * поищет параметр по имени в заданном массиве
	 */
	public static obj4_unidata findParam(String name,
			Vector<obj4_unidata> req_params) {
		// Returns the first parameter with a matching attribute name; name must not be null
		// because equals is called on it.
		for (obj4_unidata param : req_params) {
			if (name.equals(param.getAttribute_name()))
				return param;
		}
		return null;
	}

	public void updateElement(obj4 obj) throws Exception {
		Object rpc_obj = Remote.getItem(rpcPath);
		Remote.invoke(rpc_obj, "update_element", obj);
	}

	//need make override
	public abstract void service(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException;

	/**
	 * Return path to RPC server.
	 *
	 * @see gnu.cajo.invoke.Remote for details
	 */

	public String getRpcPath() {
		return rpcPath;
	}

	public boolean login(HttpServletRequest req, String uname, String passw) throws Exception {
		// The remote core checks the login, and the caller's address is passed along with it.
		String from = Utils.safeGetRemoteAddr(req);
		boolean ok = checkUser(uname, passw, from);

		if (ok) {
			// Only on success is a LoggedUser placed under session attribute "customer";
			// getSession() creates a session if none exists, and a failed login leaves the session
			// untouched.
			LoggedUser user = new LoggedUser(uname);
			user.setFrom(from);
			user.setTheme(getThemeName());
			req.getSession().setAttribute("customer", user);
		}

		return ok;
	}

	protected obj4_unidata register(HttpServletRequest req) {
		String uname = "";
		try {
			Map <String, String> prop = new HashMap <String, String> ();
	
			String email = req.getParameter ("email");
			if(email==null||email.trim().length()<3) throw new Exception("Параметр E-mail не указан, либо неверен.");
			uname = req.getParameter ("username");
			if(uname==null||uname.trim().length()<3) throw new Exception ("Логин слишком короткий.");
			// Spaces, hyphens and parentheses are removed and the rest must survive a round trip
			// through long unchanged. For example, "8 (912) 345-67-89" becomes "89123456789" and
			// is accepted, while a leading zero, a plus sign or any other character makes the
			// strings differ and the login is rejected.
			if(self_register_phone_id) {
				uname = uname.replace(" ", "");
				uname = uname.replace("-", "");
				uname = uname.replace("(", "");
				uname = uname.replace(")", "");
				long j = WAUtils.safeParseLong(uname, 0L);
				String u = java.lang.Long.toString(j);
				if(!u.equals(uname)) throw new Exception("Логин должен быть номером телефона");
				prop.put("c_extid", uname);
			}
			String fio = req.getParameter ("fio");
			if(fio==null||fio.trim().length()<3) throw new Exception ("Имя не указано");
			String pass1 = req.getParameter ("password");
			String pass2 = req.getParameter ("password2");
			// Length is checked on the trimmed password and equality on the raw inputs, but the
			// trimmed value is what gets stored.
			if(pass1==null||pass1.trim().length()<6) throw new Exception ("Пароль не указан");
			if(!pass1.equals(pass2)) throw new Exception ("Пароли не совпадают");
			
			// Every self-registered customer starts as a new personal contract with one dynamic IP
			// accounting unit.
			prop.put("c_type", "PERSONAL");
			prop.put("c_activate", "NEW");
			prop.put("au_ip", "0.0.0.0");
			prop.put("au_mask", "32");
			prop.put("au_dynamicip", "true");
			prop.put("au_type", "IP");
			prop.put("c_name", fio.trim() );
			prop.put("user_from", Utils.safeGetRemoteAddr(req) );
			prop.put("c_web_user", uname.trim() );
			prop.put("c_web_password", pass1.trim() );
			prop.put("c_email", email);
			Object rpc_obj = Remote.getItem(rpcPath);
			String tmp = (String) Remote.invoke (rpc_obj, "addCustomer", prop );
			XStream xs = new XStream();
			// The core's reply is an XML list whose first element must be an obj4_unidata named
			// "OK"; any other name means its value carries the core's error text.
			Vector <obj4> res = (Vector <obj4>) xs.fromXML(tmp);
			if(res==null||res.size()<=0) throw new Exception ("Внутренняя ошибка 2");
			obj4_unidata ud = (obj4_unidata)res.get(0);
			if(!"OK".equals (ud.getAttribute_name()) ) throw new Exception ("ядро биллинга: " + ud.getAttribute_value() );
			logger.debug("register_user: " + uname + ", ok: " + ud.getMod_key() );
			// The reply is tagged with the login as normalised above, so callers see the stored
			// form.
			ud.setMod_name( uname );
			return ud;
		}
		catch(Exception x) {
			// Validation and remote errors alike become a "FAIL" record with the message as value,
			// so the method never throws and callers check the attribute name.
			logger.debug("register_user: " + uname + ", err: " + x.getMessage() );
			obj4_unidata err = new obj4_unidata ();
			err.setAttribute_name("FAIL");
			err.setAttribute_value(x.getMessage());
			return err;
		}
	}

	public boolean checkUser(String uname, String passw, String from) throws Exception {
		Object rpc_obj = Remote.getItem(rpcPath);
		// Unboxing requires the remote side to return a Boolean; a null reply would throw here.
		boolean result = (Boolean)Remote.invoke(rpc_obj, "customer_login", new Object[] {uname, passw, from});
		return result;
	}

	protected Map<PaymentMethod, AbstractPaymentHandler> getPaymentHandlers() {
		return paymentHandlers;
	}

	protected void addPaymentHandler(AbstractPaymentHandler handler) {
		// Handlers whose pay system is disabled are dropped silently.
		if (handler.getPaySystem().isEnabled()) {
			paymentHandlers.put(handler.getPaySystem().getMethod(), handler);
		}
	}

	public abstract String getThemeName();

	public abstract String getRoot();

	public void postMail(String subject, String text, String to) throws Exception {
		boolean debug = false;
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", smtpPort);
		Session session;
		// SMTP authentication is used only when a non-empty password is configured.
		if (smtpPassword != null && smtpPassword.length() > 0) {
			Authenticator auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(smtpUser, smtpPassword);
				}
			};
			session = Session.getInstance(props, auth);
		} else {
			session = Session.getInstance(props);
		}
		session.setDebug(debug);
		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(mailFrom));
		// Non-strict parsing accepts a comma-separated list, so one call can mail several
		// recipients.
		InternetAddress[] address = InternetAddress.parse(to, false);
		msg.setRecipients(Message.RecipientType.TO, address);
		msg.setSubject(subject);

		MimeBodyPart mbp1 = new MimeBodyPart();
		// The text goes out as a single HTML part in UTF-8 inside a multipart message.
		mbp1.setContent(text, "text/html; charset=UTF-8");
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp1);
		msg.setContent(mp);
		Transport.send(msg);
	}

	public String loadTemplate(HttpSession session, String fileName) {
		return loadTemplate(session, fileName, null);
	}

	public String loadTemplate(HttpSession session, String fileName, String lang) {
		// Without a session the servlet context cannot be reached, so an empty string is returned.
		if (session == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		try {
			// With root "user", fileName "/index.html" and lang "en", the path becomes
			// "/user/index.html" and then "/user/index_en.html"; a name without a dot ignores
			// lang.
			fileName = '/' + getRoot() + fileName;
			if (lang != null) {
				int j = fileName.lastIndexOf('.');
				if (j != -1) {
					fileName = fileName.substring(0, j) + '_' + lang + fileName.substring(j);
				}
			}
			InputStream in = session.getServletContext().getResourceAsStream(fileName);
			// a missing resource comes back as null
			if (in == null) {
				throw new FileNotFoundException(fileName);
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				// Each line is trimmed and ended with "\n", so indentation in templates is lost.
				while (r.ready()) {
					String s = r.readLine().trim();
					sb.append(s+"\n");
				}
			} finally {
				r.close();
			}
		} catch (FileNotFoundException x) {
			// A missing or unreadable template yields a fixed error page instead of an exception.
			logger.error("Specified template file, \"" + fileName + "\", is not found.", x);
			return "<head><title>Server internal error</title></head><body>Internal error</body>";
		} catch (IOException x) {
			logger.error("I/O error while reading template file, \"" + fileName + "\".", x);
			return "<head><title>Server internal error</title></head><body>Internal error</body>";
		}
		return sb.toString();
	}

	public String deleteInvoice(int invoiceId, String lang) {
		try {
			Invoice inv = db.getInvoiceDAO().getInvoice(invoiceId);
			// An invoice with a pay date is kept and a localized message is returned; null means
			// it was deleted, and any exception returns its message.
			if (inv.getPayDate() != null) {
				return Messages.getString("can_not_delete_invoice", lang);
			} else {
				db.getInvoiceDAO().delete(invoiceId);
				return null;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return e.getMessage();
		}
	}

	protected String getUsername(HttpServletRequest req) {
        // A container-authenticated user takes precedence over the "username" request parameter.
        String userName = req.getRemoteUser();
        if(userName==null) userName=req.getParameter("username");
        return userName;
	}

	protected String periodTranslate(String period) {
		String r = period;
		// Maps period names to Russian words for hour, day, week, month and year; other values are
		// returned unchanged, and a null period throws.
		if (period.equals("Hourly")) {
			r = "Час";
		} else if (period.equals("Daily")) {
			r = "День";
		} else if (period.equals("Weekly")) {
			r = "Неделя";
		} else if (period.equals("Monthly")) {
			r = "Месяц";
		} else if (period.equals("Yearly")) {
			r = "Год";
		}
		return r;
	}
}
