/*
 * Keeps one configuration object as an XML file through an XStream-backed XmlMap, and can zip that
 * file to a local folder, an FTP URL or an SCP host and later bring it back. The constructor
 * builds the map; load() fills tmp_cfg, which sync(), backup() and restore() all read, so load()
 * must succeed before any of them is used. save() writes a temporary entry first and then rotates
 * files, so the previous copy survives as the _PREV entry that load() falls back to. Backup
 * results are stored as backup_restore/xml entries in the configuration's Unidata, which restore()
 * reads to find the archive.
 */
package com.pelvora.pelvora4.structures;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;

import com.pelvora.pelvora4.types.BackupMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class XMLMAPConfigEngineImpl implements ConfigEngine
{

	public static final String DEFAULTROOTID = "ROOT";
	private static Logger logger = Logger.getLogger(XMLMAPConfigEngineImpl.class);
	private String xmlmapdirectory;
	private String xmlmaprootid;
	/**
	 * Built once in the constructor; every get and put in this class goes through it, and on disk
	 * its entries appear as "string@<key>.xml" files in xmlmapdirectory, the names that save(),
	 * backup() and importFile() build by hand.
	 */
	private XmlMap xm;
	/**
	 * Set only by load(); until then it is null, and sync() does nothing.
	 */
	private configuration tmp_cfg;

	public XMLMAPConfigEngineImpl(Properties props)
	{
		xmlmapdirectory = props.getProperty("db.cfg.path", "db"); // relative to work dir
		xmlmaprootid = props.getProperty("db.cfg.rootid", DEFAULTROOTID); // saves go to <rootid>_TMP first, the previous file is kept as <rootid>_PREV

		xm = getMap();
		tmp_cfg=null;
	}

	private XmlMap getMap()
	{

		// Default security rejects unknown types, so only classes under the project package may be
		// read back, and the "n4" alias shortens their package in the XML.
		XStream xs = new XStream();
		XStream.setupDefaultSecurity(xs);
		xs.allowTypesByWildcard(new String[] { "com.pelvora.pelvora4.**" });
		xs.aliasPackage("n4", "com.pelvora.pelvora4");

		File xmlmapfile = new File(xmlmapdirectory);
		xmlmapfile.mkdirs();

		PersistenceStrategy strategy = new FilePersistenceStrategy(xmlmapfile, xs);
		XmlMap xm = new XmlMap(strategy);

		try {
		// These omissions act on the same XStream the strategy already holds, so they still apply
		// to every later read and write; a missing class only prints a trace and the map is
		// returned anyway.
		xs.omitField(Class.forName("com.pelvora.pelvora4.types.configuration"), "Contract_account");
		xs.omitField(Class.forName("com.pelvora.pelvora4.types.configuration"), "Contract_cgroup");
		xs.omitField(Class.forName("com.pelvora.pelvora4.types.obj4_service"), "status");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return xm;

	}

	@Override
	public void close()
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public configuration load()
	{
		try
		{
			// The main entry is tried first; if it is absent, the _PREV copy left by the last
			// save() is used, and if both are null the exception below makes the method return
			// null.
			tmp_cfg = (configuration) xm.get(xmlmaprootid);

			if (tmp_cfg == null)
			{
				logger.error("Cannot load config file (1st pass)");
				tmp_cfg = (configuration) xm.get(xmlmaprootid + "_PREV");
			}
			
			if (tmp_cfg==null) throw new Exception("Cannot load config file (2nd pass)");
			
			// Unidata keyed by Integer is rebuilt with the collection's own keys
			if (tmp_cfg!=null && tmp_cfg.Unidata!=null && tmp_cfg.Unidata.size()>0)
			{
				// Only the first key is checked; if it is an Integer, every value is re-added into
				// a fresh collection so the keys come from add().
				Iterator<Object> it = tmp_cfg.Unidata.keySet().iterator();
				Object key = it.next();
				if (key instanceof Integer)
				{
					collection<obj4_unidata> olddata = tmp_cfg.Unidata;
					tmp_cfg.Unidata = new collection<obj4_unidata>();
					for(obj4_unidata data:olddata.values())
						tmp_cfg.Unidata.add(data);
				}
			}
			
			
			// rebuild through the copy constructor
			tmp_cfg=new configuration(tmp_cfg);
			
		}
		catch (Exception x)
		{
			logger.error("Error loading XML configuration file, nested exception is: "+x.getMessage());
			x.printStackTrace();
			return null;
		}

		return tmp_cfg;
	}

	@Override
	public void save(configuration cfg)
	{
		synchronized (cfg)
		{

			// The lookup key is the module name, module key and attribute name joined, for example
			// "backup_restore" + "xml" + "last_saved"; a missing entry is created once with the
			// next spare id.
			obj4_unidata last_cfg = cfg.Unidata.get("backup_restore" + "xml" + "last_saved");

			if (last_cfg == null) //Create "last saved" configuration
			{
				last_cfg = new obj4_unidata();
				last_cfg.setId(cfg.Unidata.getNextSpareId());
				last_cfg.setMod_name("backup_restore");
				last_cfg.setMod_key("xml");
				last_cfg.setAttribute_name("last_saved");
				cfg.Unidata.add(last_cfg);
			}

			last_cfg.setAttribute_value(String.valueOf(System.currentTimeMillis()));

			// Order matters: write the _TMP file, move the current file to _PREV, then rename _TMP
			// into place, so a failed put leaves the current file untouched and load() can still
			// fall back to _PREV.
			File old_tmp_cfg = new File(xmlmapdirectory, "string@" + xmlmaprootid + "_TMP" + ".xml");
			old_tmp_cfg.delete();
			xm.put(xmlmaprootid + "_TMP", cfg);

			File oldcfg = new File(xmlmapdirectory, "string@" + xmlmaprootid + ".xml");
			File prevcfg = new File(xmlmapdirectory, "string@" + xmlmaprootid + "_PREV" + ".xml");
			prevcfg.delete();
			oldcfg.renameTo(prevcfg);
			File newcfg = new File(xmlmapdirectory, "string@" + xmlmaprootid + "_TMP" + ".xml");
			oldcfg = new File(xmlmapdirectory, "string@" + xmlmaprootid + ".xml");
			oldcfg.delete();
			newcfg.renameTo(oldcfg);
		}
		// Runs outside the lock on cfg, after the new file is in place.
		Backup.backup(xmlmapdirectory, "string@" + xmlmaprootid + ".xml");
	}

	@Override
	public void sync()
	{
		if (tmp_cfg != null)
		{
			save(tmp_cfg);
		}
	}

	@Override
	public Vector<obj4_unidata> getDashBoardInfo()
	{

		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		// Sizes use integer division, so a 1536-byte file shows as "1 Kb" and anything under 1024
		// bytes as "0 Kb".
		File xmfile = new File(this.xmlmapdirectory + "/" + "string@" + xmlmaprootid + ".xml");

		ud.add(DashBoardInfo.createElement("js_db_path", "Path to XML config", xmfile.getAbsolutePath()));
		ud.add(DashBoardInfo.createElement("js_db_size", "Size of XML config", xmfile.length() / 1024 + " Kb"));
		ud.add(DashBoardInfo.createElement("js_disk_free", "Disk free space", xmfile.getFreeSpace() / (1024 * 1024) + " Mb"));
		ud.add(DashBoardInfo.createElement("js_disk_total", "Disk total space", xmfile.getTotalSpace() / (1024 * 1024) + " Mb"));

		return ud;
	}

	@Override
	public void backup() throws Exception
	{
		logger.info("Start backup config...");

		BackupMethod method = BackupMethod.local;
		String uri = null;
		String username = null;
		String password = null;
		obj4_unidata time = null;
		obj4_unidata status = null;
		obj4_unidata lastBackup = null;

		collection<obj4_unidata> unidata = tmp_cfg.Unidata;
		// Settings come from backup_restore/xml entries; "method" holds an ordinal into
		// BackupMethod, and with no such entry the backup goes to the local folder.
		for (obj4_unidata obj: unidata.values())
		{
			if (!("backup_restore".equals(obj.getMod_name()))) continue;
			if (!("xml".equals(obj.getMod_key()))) continue;

			if ("method".equals(obj.getAttribute_name())) method = BackupMethod.values()[Integer.parseInt(obj.getAttribute_value())];
			if ("url".equals(obj.getAttribute_name())) uri = obj.getAttribute_value();
			if ("username".equals(obj.getAttribute_name())) username = obj.getAttribute_value();
			if ("password".equals(obj.getAttribute_name())) password = obj.getAttribute_value();

			if ("last_backed".equals(obj.getAttribute_name())) time = obj;
			if ("last_backed_status".equals(obj.getAttribute_name())) status = obj;
			if ("last_backup".equals(obj.getAttribute_name())) lastBackup = obj;
		}

		String fileName = "string@" + xmlmaprootid + ".xml";
		File xmlmapfile = new File(xmlmapdirectory, fileName);
		// Argument 2 is the root id and argument 1 the current date, giving
		// "string@ROOT-<yyyyMMddHHmmss>.zip" with the default root id.
		String backName = String.format("string@%2$s-%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.zip", new Date(), xmlmaprootid);
		int exitCode = 0;
		try
		{
			if (method == BackupMethod.local)
			{
				// A blank url means the map folder itself, so "db" becomes
				// "db/string@ROOT-<timestamp>.zip".
				if (uri == null || uri.length() == 0) uri = xmlmapdirectory;
				if (!uri.endsWith("/") && !uri.endsWith("\\")) uri += "/";
				uri += backName;

				File file = new File(uri);
				OutputStream out = new FileOutputStream(file);
				zipFile(xmlmapfile, out);
			}
			else if (method == BackupMethod.ftp)
			{

				String user = "";
				if (username != null && username.length() > 0)
				{
					user += username;
					if (password != null && password.length() > 0)
					{
						user += ":" + password;
					}
					user += "@";
				}

				uri = "ftp://" + user + uri;
				if (!uri.endsWith("/") && !uri.endsWith("\\")) uri += "/";
				uri += backName;

				URL url = new URL(uri);
				URLConnection urlc = url.openConnection();
				OutputStream out = urlc.getOutputStream();
				zipFile(xmlmapfile, out);
			}
			else if (method == BackupMethod.scp)
			{
				String hostname = uri;
				String targetPath = "";

				// The url splits at its first ':' or else its first '/': "host:/backups" gives
				// host "host" and target "/backups"; with no separator, or one at position 0, the
				// whole url is the host and the target is empty.
				int i = uri.indexOf(':');
				if (i < 0) i = uri.indexOf('/');
				if (i > 0)
				{
					hostname = uri.substring(0, i);
					targetPath = uri.substring(i + 1);
				}

				// The archive is built in the map folder, uploaded, and deleted in the finally
				// block whether or not the upload worked.
				File file = new File(xmlmapdirectory, backName);
				OutputStream out = new FileOutputStream(file);
				zipFile(xmlmapfile, out);
				try
				{
					Connection conn = new Connection(hostname);
					try
					{
						conn.connect();
						boolean isAuthenticated = conn.authenticateWithPassword(username, password);
						if (isAuthenticated == false) throw new IOException("Authentication failed.");

						SCPClient scp = new SCPClient(conn);
						scp.put(file.getPath(), targetPath);
					}
					finally
					{
						conn.close();
					}
				}
				finally
				{
					file.delete();
				}
				
				if (!uri.endsWith("/") && !uri.endsWith("\\")) uri += "/";
				String user = "";
				if (username != null && username.length() > 0)
				{
					user += username;
					if (password != null && password.length() > 0)
					{
						user += ":" + password;
					}
					user += "@";
				}
				uri = "sftp://" + user + uri + backName;
			}
		}
		catch (Exception e)
		{
			exitCode = 1;
			throw e;
		}
		finally
		{
			// Time and status are written on success and on failure, while the archive location is
			// stored only on success, so restore() keeps using the last good backup; these entries
			// change only the in-memory configuration until save() runs.
			if (time == null) //Create "last backed" configuration
			{
				time = new obj4_unidata();
				time.setId(unidata.getNextSpareId());
				time.setMod_name("backup_restore");
				time.setMod_key("xml");
				time.setAttribute_name("last_backed");
			}
			time.setAttribute_value(String.valueOf(System.currentTimeMillis()));
			unidata.add(time);

			if (status == null) //Create "last backed status" configuration
			{
				status = new obj4_unidata();
				status.setId(unidata.getNextSpareId());
				status.setMod_name("backup_restore");
				status.setMod_key("xml");
				status.setAttribute_name("last_backed_status");
			}
			status.setAttribute_value((exitCode == 0) ? "OK" : "FAIL");
			unidata.add(status);

			if (exitCode == 0)
			{
				if (lastBackup == null) //Create "last backup" configuration
				{
					lastBackup = new obj4_unidata();
					lastBackup.setId(unidata.getNextSpareId());
					lastBackup.setMod_name("backup_restore");
					lastBackup.setMod_key("xml");
					lastBackup.setAttribute_name("last_backup");
				}
				lastBackup.setAttribute_value(uri);
				unidata.add(lastBackup);
			}
		}
		logger.info("Backup config succesfully");
	}

	
	/**
	 * Writes exactly one entry named after the source file; closing the zip stream also closes the
	 * given output stream.
	 */
	private void zipFile(File srcFile, OutputStream out) throws IOException
	{
		ZipOutputStream zipStream = new ZipOutputStream(out);
		try
		{
			ZipEntry entry = new ZipEntry(srcFile.getName());
			zipStream.putNextEntry(entry);

			InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
			try
			{
				byte[] buf = new byte[1024 * 1024];
				int l = 0;
				while ((l = in.read(buf)) > 0)
				{
					zipStream.write(buf, 0, l);
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			zipStream.close();
		}
	}

	@Override
	public void restore() throws Exception
	{
		obj4_unidata lastBackup = null;
		for (obj4_unidata obj: tmp_cfg.Unidata.values())
		{
			if ("backup_restore".equals(obj.getMod_name()) 
					&& "xml".equals(obj.getMod_key()) 
					&& "last_backup".equals(obj.getAttribute_name()))
			{
				lastBackup = obj;
				break;
			}
		}

		if (lastBackup == null) throw new IllegalArgumentException("The last backup is not found");

		String uri = lastBackup.getAttribute_value();
		if (uri.startsWith("sftp://"))
		{
			uri = uri.substring(7);
			
			String username;
			String password = "";
			String path;
			String hostname;
			// Expects user[:password]@host:path or user[:password]@host/path. A value without '@'
			// or a separator throws StringIndexOutOfBoundsException here.
			username = uri.substring(0, uri.indexOf("@"));
			int n;
			// The host ends at the first ':' after '@', or at the first '/' if there is no colon:
			// "bob:pw@host:/backups/x.zip" gives host "host" and path "/backups/x.zip".
			n = uri.indexOf(":", uri.indexOf("@")+1);
			if (n < 0) n = uri.indexOf("/", uri.indexOf("@")+1);
			hostname = uri.substring(uri.indexOf("@")+1, n);
			// The path after the separator following the host is passed to scp as is, as backup() used it.
			path = uri.substring(n+1);
			
			// A colon inside the user part splits off the password; without one the password stays
			// empty.
			int i = username.indexOf(':');
			if (i > 0)
			{
				password = username.substring(i+1);
				username = username.substring(0, i);
			}
			
			File file = File.createTempFile("na4", null);
			try
			{
				OutputStream out = new FileOutputStream(file);
				Connection conn = new Connection(hostname);
				try
				{
					conn.connect();
					boolean isAuthenticated = conn.authenticateWithPassword(username, password);
					if (isAuthenticated == false) throw new IOException("Authentication failed.");

					SCPClient scp = new SCPClient(conn);
					scp.get(path, out);
				}
				finally
				{
					conn.close();
					out.close();
				}
				
				// Only the file on disk is replaced; tmp_cfg keeps the old configuration until
				// load() is called again.
				importFile(new FileInputStream(file), "zip");
			}
			finally
			{
				file.delete();
			}
		}
		else if (uri.startsWith("ftp://"))
		{
			URL url = new URL(uri);
			URLConnection urlc = url.openConnection();
			InputStream stream = urlc.getInputStream();
			importFile(stream, "zip");
		}
		else
		{
			File file = new File(uri);
			if (file.exists() == false) throw new IllegalArgumentException("The backup file is not found");
			importFile(new FileInputStream(file), "zip");
		}
	}
	
	/**
	 * Accepts "zip" (the first entry is extracted) or "xml" (copied as is); any other format
	 * throws before the current file is touched.
	 */
	public void importFile(InputStream stream, String format) throws IOException
	{
		String fileName = "string@" + xmlmaprootid + ".xml";
		File xmlmapfile = new File(xmlmapdirectory, fileName);
		File tmpFile = new File(xmlmapfile.getPath() + "~");
		File tmpFile2 = new File(xmlmapfile.getPath() + "~~");
		try
		{
			if ("zip".equals(format))
			{
				unZipFile(stream, tmpFile);
			}
			else if ("xml".equals(format))
			{
				OutputStream out;
				try
				{
					out = new FileOutputStream(tmpFile);
					try
					{
						byte[] buf = new byte[1024 * 1024];
						int l = 0;
						while ((l = stream.read(buf)) > 0)
						{
							out.write(buf, 0, l);
						}
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					stream.close();
				}
			}
			else
			{
				throw new IOException("Unknown format - " + format);
			}
			
			// The current file is parked as "~~" so that, if the new file cannot be renamed into
			// place, the old one is put back and the call fails.
			tmpFile2.delete();
			// keep the current file aside so it can be put back on failure
			xmlmapfile.renameTo(tmpFile2);
			if (tmpFile.renameTo(xmlmapfile) == false)
			{
				tmpFile2.renameTo(xmlmapfile);
				throw new IllegalArgumentException("Can not save the file");
			}
			tmpFile2.delete();
		}
		finally
		{
			// Removes the extracted copy if the swap did not use it.
			tmpFile.delete();
		}
	}

	/**
	 * Only the first entry is read and any others are ignored; an archive with no entries is
	 * rejected before the destination file is created.
	 */
	private void unZipFile(InputStream stream, File destFile) throws IOException
	{
		ZipInputStream in = new ZipInputStream(stream);
		try
		{
			ZipEntry entry = in.getNextEntry();
			
			if (entry == null) throw new IllegalArgumentException("The backup file is empty");
			
			OutputStream out = new FileOutputStream(destFile);
			try
			{
				byte[] buf = new byte[1024 * 1024];
				int l = 0;
				while ((l = in.read(buf)) > 0)
				{
					out.write(buf, 0, l);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
