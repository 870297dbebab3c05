package com.pelvora.pelvora4;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.types.PagingResult;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.aem_alarm;
import com.pelvora.pelvora4.types.aem_event;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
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

import org.apache.log4j.Logger;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Alarm and Event Manager, stores various alarms and events inside, on periodic 
 * basis checks system state and raise alarms about it.
 *
 */
@SuppressWarnings("rawtypes")
public class AlarmEventManager extends EngineThread
{
	static Logger logger = Logger.getLogger(AlarmEventManager.class);
	
	private Database db;
	private ArrayList<aem_event> event_cache;
	private ArrayList<aem_event> fresh_event_cache;
	private SortedMap<Long, aem_alarm> alarm_cache;
	private long last_alarm_id = 0;
	private Sigar sigar; 
	private int loop_counter;
	private static AlarmEventManager me;
	public static AlarmEventManager getInstance() {return me;}

	DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT);
	
	public static final int 	MAJOR 	= 1;
	public static final int 	MINOR 	= 2;
	public static final int 	EVENTS 	= 3;	
	
	private long cpu_alarm_id = 0L;
	private long memory_alarm_id = 0L;
	private long disk_alarm_id = 0L;
	
	public static final double sysCheck_CPU_THRESHOLD = 0.5;
	public static final double sysCheck_MEM_THRESHOLD = 0.9;
	public static final double sysCheck_DISK_THRESHOLD = 0.9;
	
	/** smtp settings. */
	private String smtpServer;
	private String smtpPort;
	private String smtpUser;
	private String smtpPassword;
	private String mailFrom;
	private boolean sendAlarmMessages;

	
	/**
	 * Instantiates a new alarm and event manager.
	 *
	 * @param database the database
	 */
	@SuppressWarnings({ "unchecked" })
	public AlarmEventManager(Database database)
	{
		super("alarms_events", database);
		logger.info("Init AlarmEventManager ...");
		this.db = database;
		// The manager registers itself as the process-wide instance. The static helpers below all
		// reach the caches through getInstance().
		this.db.map_aem = this;
		me = this;
		
		event_cache = new ArrayList<aem_event>(100);
		fresh_event_cache = new ArrayList<aem_event>();
		alarm_cache = new TreeMap<Long, aem_alarm>();
		
		sigar = new Sigar();
		loop_counter = 0;
		
		/** get smtp settings. */
		Properties p = db.getProperties();
		smtpServer = p.getProperty("smtp.server", "localhost");
		smtpPort = p.getProperty("smtp.port", "25");
		smtpUser = p.getProperty("smtp.user", System.getProperty("user.name"));
		smtpPassword = p.getProperty("smtp.password");
		// The default sender is user@server, built from the values resolved just above.
		mailFrom = p.getProperty("mail.from", smtpUser + "@" + smtpServer);
		// Alarm mail is off unless send.alarm is exactly "true", ignoring case. A missing property
		// parses as false.
		sendAlarmMessages = Boolean.parseBoolean(p.getProperty("send.alarm"));
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.EngineThread#loop()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void loop()
	{
		loop_counter++;
		
		//process fresh events, add them to event_cache
		if (fresh_event_cache.size() > 0)
		{
			//set to local do db logger with reset in synchronized block
			ArrayList<aem_event> tmp_cache = new ArrayList<aem_event>(fresh_event_cache.size());
			// The copy and clear happen under the same lock that submitEvent uses, so an event
			// added by another thread is never lost between the copy and the clear. The database
			// writes below then run without holding the lock.
			synchronized (fresh_event_cache) {tmp_cache.addAll(fresh_event_cache); fresh_event_cache.clear();}
			Calendar c1 = Calendar.getInstance();
			for (aem_event evt: tmp_cache)
			{
				c1.setTime(evt.when);
				event_cache.add(evt);
				db.log(evt.element_id, evt.when.getTime(), evt.key, evt.owner, evt.message);
			}
			tmp_cache.clear();
		}
		
		//remove events older than 1 hour from event_cache
		ArrayList<aem_event> tmp_cache = new ArrayList<aem_event>();
		long now = System.currentTimeMillis();
		// Events older than 3600000 ms (one hour) are collected first and removed afterwards.
		// Removing them inside the for-each loop would throw ConcurrentModificationException.
		for (aem_event evt: event_cache) if (now - evt.when.getTime() > 3600000L) tmp_cache.add(evt);
		for (aem_event evt: tmp_cache) event_cache.remove(evt);
		
		//periodically check system conditions
		if ((loop_counter % 100) == 0)
		{
			systemCheck();
			LicenseManager lm = LicenseManager.getInstance();
			if (lm.isExpired())
			{
				logger.error("\n\nYour license has expired, finishing!");
				// The whole JVM exits here, not just this thread.
				System.exit(-1);
			}
		}
	}

	private void systemCheck()
	{
		try
		{
			//CPU
			// Sigar's combined CPU value is a fraction from 0 to 1.
			double current_cpu = sigar.getCpuPerc().getCombined();
			if (current_cpu > sysCheck_CPU_THRESHOLD)
			{
				// A zero id means no alarm of this kind is open. The alarm is raised only on the
				// transition, and the id is kept so the matching clear can find it. raiseAlarm
				// also returns 0 for a duplicate, which leaves this field at 0.
				if (cpu_alarm_id == 0L) 
					cpu_alarm_id = raiseAlarm("cpu-load", "Jserver CPU utilization is "+(current_cpu * 100.0)+"%, above configured "+(sysCheck_CPU_THRESHOLD * 100.0)+"% threshold", MAJOR, 0);
			}
			else
			{
				if (cpu_alarm_id != 0L)
				{
					clearAlarm(cpu_alarm_id);
					cpu_alarm_id = 0L;
				}
			}
			
			//MEMORY
			// getUsedPercent is already on a 0 to 100 scale, so the threshold fraction is scaled
			// by 100 here. For example, 0.9 becomes 90.0.
			double mem_load = Math.round(sigar.getMem().getUsedPercent());
			if (mem_load > (sysCheck_MEM_THRESHOLD * 100.0))
			{
				if (memory_alarm_id == 0L) 
					memory_alarm_id = raiseAlarm("mem-load", "Jserver Memory utilization is "+mem_load+"%, above configured "+(sysCheck_MEM_THRESHOLD * 100.0)+"%, threshold", MAJOR, 0);
			}
			else
			{
				if (memory_alarm_id != 0L)
				{
					clearAlarm(memory_alarm_id);
					memory_alarm_id = 0L;
				}
			}
			
			//DISK space
			FileSystem[] fs =  sigar.getFileSystemList();
			// Every overused filesystem is gathered into one string, so one disk alarm covers them
			// all. An empty string means no filesystem crossed the threshold.
			String overused_fs = "";
			for (int i = 0; i < fs.length; i++)
			{
				String fsname = fs[i].getDirName();
				double d = 0;
				try
				{
					d = sigar.getFileSystemUsage(fsname).getUsePercent();
				} catch (SigarException e) {}
				
				// getUsePercent is a fraction from 0 to 1, compared directly with the 0.9
				// threshold. A filesystem at exactly 1.0 is left out of the list, as is one whose
				// usage could not be read and so stays at 0.
				if ((d >= sysCheck_DISK_THRESHOLD) && (d != 1.0))
					overused_fs += " " + fs[i].getDirName() + " " + (d * 100.0) + "%";
			}
			
			if (overused_fs.length() > 0)
			{
				if (disk_alarm_id == 0L) 
					disk_alarm_id = raiseAlarm("disk-use", "Jserver Disk utilization is over "+(sysCheck_DISK_THRESHOLD * 100.0)+"% for filesystems: "+overused_fs+" ", MAJOR, 0);
			}
			else
			{
				if (disk_alarm_id != 0L)
				{
					clearAlarm(disk_alarm_id);
					disk_alarm_id = 0L;
				}
			}
		}
		catch (SigarException e) 
		{
			ExceptionManager.handleError("aem_loop_syscheck", e);
		}
		catch (UnsatisfiedLinkError ule)
		{
			// The native Sigar library failed to link. Since the key and message stay the same,
			// addAlarm treats every later call as a duplicate, so only one alarm stays open.
			raiseAlarm("aem_loop_syscheck", "Jserver AEM sigar library is not properly configured, see documentation.", MAJOR, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.EngineThread#finish()
	 */
	@Override
	public void finish()
	{
		// One last pass flushes any events still queued in fresh_event_cache to the database
		// before the thread stops.
		loop();
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.EngineThread#getDashBoardInfo()
	 */
	@Override
	@SuppressWarnings({ "rawtypes" })
	public Vector<obj4_unidata> getDashBoardInfo()
	{
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		try
		{
			ud.add(DashBoardInfo.createElement("js_aem_cpuload", 
					"Processor load", 
					(Math.round(sigar.getCpuPerc().getCombined() * 10000.0) / 100.0)+" %"));
			ud.add(DashBoardInfo.createElement("js_aem_memused", 
					"Total used system memory", 
					(sigar.getMem().getActualUsed() / (1024L * 1024L))+" Mb"));
			ud.add(DashBoardInfo.createElement("js_aem_memfree", 
					"Total free system memory", 
					(sigar.getMem().getActualFree() / (1024L * 1024L))+" Mb"));
		}
		catch (Throwable t)
		{
			ExceptionManager.handleError("getDashBoardInfo", t);
		}
		return ud;
	}

	/**
	 * Submits event in AlarmEventManager (if active).
	 *
	 * @param key the key of the event
	 * @param element_id the element id
	 * @param owner the owner of the event
	 * @param message the message of the event
	 * @return true, if successful because it would not return anything else 
	 * but true now.
	 */
	public final static boolean submitEvent(final String key, final int element_id, 
			final String owner, final String message)
	{
		aem_event e  = new aem_event(key, owner, message);
		e.element_id = element_id;
		return submitEvent(e);
	}
	
	/**
	 * Submits event in AlarmEventManager (if active).
	 *
	 * @param key the key of the event
	 * @param owner the owner of the event
	 * @param message the message of the event
	 * @return true, if successful because it would not return anything else 
	 * but true now.
	 */
	public final static boolean submitEvent(final String key, final String owner, final String message)
	{
		return submitEvent(new aem_event(key, owner, message));
	}
	
	/**
	 * Submits event in AlarmEventManager (if active).
	 *
	 * @param evt object of class aem_event properly initialized 
	 * @return true, if successful because it would not return anything else 
	 * but true now.
	 */
	public final static boolean submitEvent(aem_event evt)
	{
		// The timestamp is filled in only when missing. loop() and the one-hour expiry both rely
		// on when being non-null.
		if (evt.when == null) evt.when = new Date();
		// When no manager exists yet, the event is only logged at debug level and is not stored.
		// The method returns true either way.
		if (getInstance() != null)
			synchronized (getInstance().fresh_event_cache)
			{
				getInstance().fresh_event_cache.add(evt);
			}
		
		logger.debug("submitEvent: " + evt.toString());
		
		return true;
	}
	
	/**
	 * Clear alarm.
	 *
	 * @param alarm_id the alarm id
	 * @return true, if successful, false if no such alarm
	 */
	public final static boolean clearAlarm(long alarm_id)
	{
		// This relies on an instance already existing, since it dereferences getInstance() without
		// a null check. Clearing an unknown or already cleared id returns false and submits no
		// event.
		aem_alarm a = getInstance().removeAlarm(alarm_id);
		if (a != null)
		{
			String s = "UNKNOWN";
			if (a.severity == MAJOR) s = "major"; else
			if (a.severity == MINOR) s = "minor";
			
			submitEvent(s+"_alarm_cleared",
					"{aem}", a.key+", ID="+a.id);
			return true;
		}
		else return false;
	}
	
	/**
	 * Removes alarm from AlarmEventManager.
	 *
	 * @param alarm_id the alarm id to remove
	 * @return aem_alarm object if found, null otherwise
	 */
	private aem_alarm removeAlarm(long alarm_id)
	{
		aem_alarm v;
		synchronized (alarm_cache)
		{
			v = alarm_cache.get(alarm_id);
			if (v == null) return null;
			
			alarm_cache.remove(alarm_id);
		}
		// The mail is sent only after the alarm has left the cache, and postAlarmMessages does
		// nothing unless send.alarm is set.
		postAlarmMessages(v, true);
		return v;
	}

	/**
	 * Raise alarm.
	 *
	 * @param key the key of the alarm
	 * @param message the message that describes alarm
	 * @param severity the severity should be MAJOR or MINOR
	 * @param autoclear the alarm auto clear time, 0 if alarm 
	 * should not auto clear 
	 * @return the alarm id if alarm was activated, 0 if it was duplicate
	 */
	public final static long raiseAlarm(String key, String message, 
			int severity, int autoclear)
	{
		aem_alarm a = new aem_alarm(key, message, severity, autoclear);
		long id = 0;
		// The duplicate check and the id assignment in addAlarm run under the alarm_cache lock, so
		// two threads cannot both add the same alarm or receive the same id.
		synchronized (getInstance().alarm_cache)
		{
			id = getInstance().addAlarm(a);
			if (id > 0L) getInstance().postAlarmMessages(a, false);
		}
		String s = "UNKNOWN";
		if (severity == MAJOR) s = "major"; else
		if (severity == MINOR) s = "minor";
		
		if (id != 0L)
			submitEvent(s+"_alarm_raised",
				"{aem}", key+", ID="+id+", MSG="+message);
		return id;
	}
	
	
	/**
	 * Puts alarm to alarm_cache.
	 *
	 * @param a aem_alarm object to put into alarm_cache
	 * @return returns zero if duplicate was found, a.id otherwise
	 */
	private long addAlarm(aem_alarm a)
	{
		Iterator<aem_alarm> i = alarm_cache.values().iterator();
		while (i.hasNext())
		{
			aem_alarm v = i.next();
			// An alarm counts as a duplicate only when key, severity and message all match. A
			// changed message, such as a different percentage, produces a new alarm.
			if (v.key.equals(a.key) && (v.severity == a.severity) &&
				v.message.equals(a.message))
			{
				return 0;	//do not add duplicates
			}
		}
		
		// Ids start at 1 and only increase, so 0 is free to mean "duplicate" or "no alarm".
		// Because the TreeMap is keyed by id, alarms iterate in the order they were raised.
		a.id = ++last_alarm_id;
		alarm_cache.put(a.id, a);
		return a.id;
	}

	/**
	 * Gets the number of major alarms, minor alarms or events.
	 *
	 * @param x the x should be MAJOR, MINOR or EVENTS
	 * @return number of MAJOR or MINOR alarms, or events in event_cache
	 */
	public int getNumberOf(int x) 
	{
		switch (x)
		{
		case MAJOR:
			Iterator<aem_alarm> e = alarm_cache.values().iterator();
			int j = 0;

			while (e.hasNext()) if (e.next().severity == MAJOR) j++;
			return j;
		case MINOR:
			e = alarm_cache.values().iterator();
			j = 0;

			while (e.hasNext()) if (e.next().severity == MINOR) j++;
			return j;
		case EVENTS:
			return event_cache.size();
		}
		// Returned for any value other than MAJOR, MINOR or EVENTS.
		return -1;
	}

	/**
	 * Gets the list of events from event cache, or to be correct, part of 
	 * the list.
	 *
	 * @param first the first in the list of events
	 * @param count the number of events to return starting with first
	 * @return list of events in Vector of obj4_unidata object down to each 
	 * event attribute
	 */
	@SuppressWarnings({ "rawtypes" })
	public PagingResult getEvents(int first, int count, String query) 
	{
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		// first is 1-based, and count is used as an exclusive end index rather than a length. For
		// example, first=11 and count=20 returns list positions 10 to 19.
		for (int i = first - 1; (i < count) && (i < event_cache.size()); i++)
		{
			aem_event evt = event_cache.get(i);
			obj4_unidata u = new obj4_unidata();
			u.setId(evt.element_id);
			u.setMod_name(evt.owner);
			u.setMod_key(evt.key);
			u.setAttribute_name((evt.when != null) ? dateFormat.format(evt.when) : "");
			u.setAttribute_value(evt.message);
			ud.add(u);
		}
		return new PagingResult(ud, event_cache.size(), first);
	}

	/**
	 * Gets the list of alarms.
	 *
	 * @param kind the type of alarms, should be MAJOR of MINOR
	 * @param first the first alarm in the list to return
	 * @param count the number of alarms to return starting with first
	 * @return the alarms as obj4_unidata entries, empty 
	 * if kind is of wrong type
	 */
	@SuppressWarnings({ "rawtypes" })
	public PagingResult getAlarms(int kind, int first,int count) 
	{
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		Iterator<aem_alarm> e = alarm_cache.values().iterator();
		
		int i = 1;
		while (e.hasNext())
		{
			aem_alarm alarm = e.next();
			if (alarm.severity == kind)
			{
				// i counts only alarms of the requested kind, starting at 1. count acts as an
				// inclusive upper position. The total passed to PagingResult is the number of
				// alarms of that kind.
				if (i>=first && i<=count) 
				{
					obj4_unidata u = new obj4_unidata();
					u.setMod_key(alarm.key);
					u.setMod_name(""+alarm.id);
					u.setAttribute_name((alarm.raised != null) ? dateFormat.format(alarm.raised) : "");
					u.setAttribute_value(alarm.message);
					ud.add(u);
				}
				i++;
			}
		}
		return new PagingResult(ud, i-1, first);
	}
	
	/**
	 * Post alarm messages.
	 *
	 * @param alarm the alarm.
	 * @param clear the clear, true if alarm cleared.
	 */
	private void postAlarmMessages(final aem_alarm alarm, final boolean clear)
	{
		if (!sendAlarmMessages) return;
		// Mail is sent on a new thread for each alarm change, so a slow SMTP server does not block
		// the alarm or engine loop.
		Runnable sender = new Runnable()
		{
			public void run() 
			{
				String severity = "";
				if (alarm.severity == MAJOR) severity = "Major"; else
				if (alarm.severity == MINOR) severity = "Minor";
				
				String topic = clear ? "[PELVORA4 Alarm cleared] " : "[PELVORA4 Alarm raised] ";
				topic += alarm.message;
				
				StringBuilder message = new StringBuilder("<html>");
				message.append("Trigger severity is ").append(severity).append("<br>");
				message.append("Date: ").append(alarm.raised).append("<br>");
				message.append("Hostname: ").append(System.getenv().get("HOSTNAME")).append("<br>");
				message.append("Trigger name: ").append(alarm.message);
				if (clear) message.append(" cleared");
				message.append("</html>");
				// Users are read under the Sysuser map's lock, and the mail is also sent while
				// that lock is held.
				synchronized (db.cfg.Sysuser)
				{

					String email = "";
					for (obj4_sysuser user : db.cfg.Sysuser.values())
					{
						if (user.getWhen_deleted() == 0L && user.getRole() != null &&
								user.getRole().length() > 0)
						{
							// Roles are split on space, comma or semicolon, and must match the
							// role's toString exactly.
							String[] roles = user.getRole().split("[ ,;]");

							if (containsRole(roles, RoleModel.Role.SystemAdmin))
							{
								if (user.getEmail() != null &&
										user.getEmail().length() > 0)
								{
									// Addresses are space-separated. If no active SystemAdmin has
									// an email, the string stays empty, postMail gets no
									// recipients, and the failure is only logged.
									email += user.getEmail() + " ";
								}
							}
						}
					}
					try
					{
						postMail(topic, message.toString(), email);
						logger.info("Send alarm message to email: " + email + ".");
					}
					catch (Throwable e)
					{
						logger.error("Error send alarm message to email: " + email + ". " + e.getMessage());
					}
				}
			}
		};
		new Thread(sender).start();
	}
	
	/**
	 * Contains role.
	 *
	 * @param roles the roles to be checked.
	 * @param role the role.
	 * @return true, if successful.
	 */
	private boolean containsRole(String[] roles, RoleModel.Role role)
	{
		if (role == null) return false;
		for (String r : roles)
		{
			if (r.equals(role.toString())) return true;
		}
		return false;
	}
	
	
	/**
	 * Post mail.
	 *
	 * @param topic the topic
	 * @param message the message
	 * @param email the email
	 * @throws Exception - exception if something wrong.
	 */
	private void postMail(String topic, String message, String email) 
		throws Exception 
	{
		boolean debug = false;
		Session session;
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", smtpPort);
		
		// An Authenticator is attached only when a non-empty smtp.password is configured.
		// Otherwise the session connects without login.
		if (smtpPassword != null && smtpPassword.length() > 0)
		{
			Authenticator auth = new Authenticator()
			{

		        @Override
		        protected PasswordAuthentication getPasswordAuthentication()
		        {

		            return new PasswordAuthentication(smtpUser, smtpPassword);

		        }
		    };
			session = Session.getInstance(props, auth);
		}
		else
		{
			session = Session.getInstance(props);
		}
		
		session.setDebug(debug);
		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(mailFrom));
		msg.setRecipients(Message.RecipientType.TO, 
				InternetAddress.parse(email, false));
		msg.setSubject(topic);
		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setContent(message, "text/html; charset=UTF-8");
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp1);
		msg.setContent(mp);

		Transport.send(msg);
	}
}
