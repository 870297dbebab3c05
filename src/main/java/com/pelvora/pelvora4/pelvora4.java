/*
 * Runs the server. main configures log4j, loads the properties file named by the first argument
 * and exits with code 1 if the file is missing or unreadable. The constructor sets up licensing,
 * loads the database and registers a shutdown hook that calls stop. start runs each engine on its
 * own thread over the shared Database. stop halts the engines, then saves, syncs and closes the
 * database. restart reloads the database and replaces every engine except the RPC bridge and alarm
 * manager. chs checks the MD5 of a class-path resource against two accepted values.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.Database;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * <p>Главный класс сервера PELVORA 4.0<br>
 * Он стартует и останавливает/перезапускает потоки - движки</p>
 */
public class pelvora4 {

	/** Собственный журнал работы*/
	static Logger logger = Logger.getLogger(pelvora4.class);

	/**
	 * Engine fields stay null until start creates them; stop and restart null-check each one, so
	 * both work after a partial start.
	 */
	private Database db; 
	private BillingEngine billing; 
	private RPCBridgeEngine rpcbridge; 
	private DatasourceEngine datasource;
	private MonitorResponderEngine monitor;
	private AuthServiceEngine authservice;
	private DiscoveryEngine discovery;
	private AlarmEventManager aem;
	private RemoteCheckInEngine rce;
	private DHCPServiceEngine dhcp;

	/**
	 * Единственный конструктор объекта класса pelvora4
	 * @param n4props параметры из properties файла
	 */
	public pelvora4(Properties n4props) {
		LicenseManager.init(n4props); 
		db = new Database(n4props);

		// загружаем данные из базы
		db.load();
		// поочерёдно захватываем и освобождаем блокировки чтения и записи
		db.rdlock();
		db.rdunlock();
		db.wrlock();
		db.wrunlock();
		// устанавливаем shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread()  {
                // Runs stop when the JVM exits, so the database is also saved on a normal exit or
                // a termination signal.
                public void run() { pelvora4.this.stop(); logger.info("PELVORA4 shutdown");}});
	}

	/**
	 * для запуска всех движков
	 */
	public void start() {
		// здесь стартуем все службы, что связаны с внешним миром
		// например - rpcbridge или billing с tariffication
		
		int rev = Integer.parseInt(
				"$Rev: 1625 $".substring(6,"$Rev: 1625 $".lastIndexOf('$')-1));
		
		logger.info("Starting PELVORA4 "+rev+" ...");
		
		aem = new AlarmEventManager(db);
		new Thread( aem ).start();
		
		rpcbridge = new RPCBridgeEngine(db,this); 
		new Thread( rpcbridge ).start();
		
		billing = new BillingEngine(db);
		new Thread( billing ).start();

		rce = new RemoteCheckInEngine(db);
		new Thread( rce ).start();

		monitor = new MonitorResponderEngine(db);
		new Thread( monitor ).start();

		// Only auth, datasource and discovery are guarded: if one throws while being built or
		// started, the error is logged, its field stays null and the rest still start. A throw
		// from any other engine ends start early.
		try {
			authservice = new AuthServiceEngine(db);
			new Thread( authservice ).start();
		} catch(Throwable e) {
			logger.error(e);
		}
		
		try {
			datasource = new DatasourceEngine(db);
			new Thread(datasource ).start();
		} catch(Throwable e) {
			logger.error(e);
		}
		
		
		try {
			discovery = new DiscoveryEngine(db);
			new Thread(discovery).start();
		} catch(Throwable e) {
			e.printStackTrace();
			logger.error(e);
		}
		
		
		dhcp = new DHCPServiceEngine(db);
		new Thread(dhcp).start();

		
		AlarmEventManager.submitEvent("jserver-startup", "{system}", "PELVORA 4.0."+rev+" is starting.");
	}

	/**
	 * для завершения всех движков
	 */
	public void stop() {
		// здесь отправляем событие об остановке сервера
		int rev = Integer.parseInt(
				"$Rev: 1625 $".substring(6,"$Rev: 1625 $".lastIndexOf('$')-1));
		
		// The shutdown event is sent before any engine stops, while the alarm manager is still
		// running.
		AlarmEventManager.submitEvent("jserver-shutdown", "{system}", "PELVORA 4.0."+rev+" is shutting down.");
		
		if(rpcbridge!=null) rpcbridge.stop();
		if(billing!=null) billing.stop();
		if(rce!=null) rce.stop();
		if(monitor!=null) monitor.stop();
		if(authservice!=null) authservice.stop();
		if(datasource!=null) datasource.stop();
		if(discovery!=null) discovery.stop();
		if(aem!=null) aem.stop();
		if(dhcp!=null) dhcp.stop();
		
		// The database is saved only after every engine has been told to stop, then synced and
		// closed in that order.
		db.save();
		db.sync();
		db.close();
		logger.info("PELVORA4 stopped.\n");
	}

	/**
	 * для рестарта только конфигурируемых движков
	 */
	public void restart() {
		logger.info("Restarting PELVORA4 ...\n\n\n\n");
		// здесь останавливаем все кроме rpcbridge и aem

		if(billing!=null) billing.stop();
		if(rce!=null) rce.stop();
		if(monitor!=null) monitor.stop();
		if(authservice!=null) authservice.stop();
		if(datasource!=null) datasource.stop();
		if(discovery!=null) discovery.stop();		
		if(dhcp!=null) dhcp.stop();

		// Reloaded between stopping and recreating, so the new engines start on freshly loaded
		// data.
		db.load();
		
		//здесь перезапускаем все кроме rpcbridge и aem
		billing = new BillingEngine(db);
		new Thread( billing ).start();
		rce = new RemoteCheckInEngine(db);
		new Thread( rce ).start();
		monitor = new MonitorResponderEngine(db);
		new Thread( monitor ).start();
		// Failures here of auth, discovery or dhcp are only logged so the remaining engines
		// still restart.
		try {
			authservice = new AuthServiceEngine(db);
			new Thread( authservice ).start();
		} catch (Throwable e) {
			// Cleared so that a later stop or restart does not act on the old, already stopped
			// instance.
			authservice = null;
			logger.error(e.getMessage(),e);
		}
		try {
			datasource = new DatasourceEngine(db);
			new Thread(datasource ).start();
		} catch (Throwable e) {
			logger.error(e.getMessage(),e);
		}
		try {
			discovery = new DiscoveryEngine(db);
			new Thread(discovery).start();		
		} catch (Throwable e) {
			discovery = null;
			logger.error(e.getMessage(),e);
		}
		try {
			dhcp = new DHCPServiceEngine(db);
			new Thread(dhcp).start();		
		} catch (Throwable e) {
			dhcp = null;
			logger.error(e.getMessage(),e);
		}
		
		int rev = Integer.parseInt(
				"$Rev: 1625 $".substring(6,"$Rev: 1625 $".lastIndexOf('$')-1));
		AlarmEventManager.submitEvent("jserver-startup", "{system}", "PELVORA 4.0."+rev+" is starting.");
	}
	
	/**
	 * <p>Точка старта сервера PELVORA 4.0<br>
	 *  На вход принимает аргументом путь к properties файлу
	 * </p>
	 * @param args configuration file name
	 */
	public static void main(String[] args) {
		
		PropertyConfigurator.configure( "log4j.properties" );
		
		// инициализируем через properties файл
		Properties n4props = new Properties();
		int errCode = 1;
		// A missing path or an unreadable file ends the process with exit code 1 before anything
		// else starts.
		if(args.length>0 && args[0]!=null) {
			try {
				n4props.load(new FileReader(new File(args[0])));
			} catch (Exception e) {
				logger.error("properties file open: ",e);
				System.exit(errCode);
			}
		} else {
			logger.fatal("properties file must be given!");
			System.exit(errCode);
		}		
		
		pelvora4 n4 = new pelvora4(n4props);
		n4.start();
	}

	private void chs(String resource,String digestTrue1,String digestTrue2) throws IOException {
		URL url = this.getClass().getResource(resource) ;
		InputStream is = url.openStream();
		
		// Only the first 1048576 bytes are read and digested, so for a larger resource the digest
		// covers just that prefix.
		byte[] buffer = new byte[1024 * 1024]; // 1 Mbyte
		int size = readBytes(is, buffer);
		MessageDigest msgdigest;
		try {
			msgdigest = MessageDigest.getInstance("MD5");
			msgdigest.update(buffer, 0, size);
		
		MessageDigest md = null;

			try {
				// The digest is taken from a clone; a failed clone reaches the caller as an
				// IOException through the NoSuchAlgorithmException wrapper.
				md = (MessageDigest) msgdigest.clone();
			} catch (CloneNotSupportedException e) {
				throw new NoSuchAlgorithmException(e);
			}

			byte[] mdbytes = md.digest();

			StringBuffer md5 = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				// toHexString of a negative byte gives eight digits (-128 gives "ffffff80"), which
				// are cut to the last two, "80"; a single digit such as "a" is padded to "0a".
				String c = Integer.toHexString(mdbytes[i]);
				if (c.length() == 1)
					md5.append('0');
				else if (c.length() > 2)
					c = c.substring(c.length() - 2);
				md5.append(c);
			}
			
			String s =  md5.toString();
			System.out.println(resource+" - "+s);
			// The resource passes if its hex digest equals either accepted value; otherwise an
			// IOException "Invalid class" is thrown.
			if(! (digestTrue2.equals(s)||digestTrue1.equals(s))) throw new IOException("Invalid class");
		} catch (NoSuchAlgorithmException e1) {
			throw new IOException(e1);
		}		
	}

	private static int readBytes(InputStream in, byte[] buffer)
	throws IOException {
		int remaining, position, count;

		remaining = buffer.length;
		position = 0;

		while (true) {
			// Stops at end of stream (read returns -1) or when the buffer is full, and returns the
			// number of bytes read, 0 for an empty stream.
			count = in.read(buffer, position, remaining);
			if (count > 0) {
				position += count;
				remaining -= count;
			}

			if (count <= 0 || remaining <= 0)
				break;
		}

		return position;
	}

}
