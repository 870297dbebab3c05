/*
 * Runs the report service process: it loads configuration, exposes this instance for remote calls
 * through cajo and runs a Quartz scheduler on a separate thread. The scheduler is built from
 * quartz.properties or built-in defaults, with MySQL settings taken from the application
 * properties, and is handed to the factory so that stopTasks and restart can reach it.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.report.ReportServiceFactory;

import gnu.cajo.invoke.Remote;
import gnu.cajo.utils.ItemServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class ReportServer {
	static Logger logger =  Logger.getLogger(ReportServer.class);

	private ReportServiceFactoryImpl factory; 
	private Properties props;
	
	/**
	 * main sets this to the running instance.
	 */
	static ReportServer server;
	
	
	public ReportServer(Properties props){
		this.props = props;
		factory = new ReportServiceFactoryImpl(props);
	}
	
	public ReportServiceFactory getReportFactory() {
		return factory;
	}

	
	/**
	 * Builds the scheduler, registers it with the factory, reschedules every stored trigger with
	 * itself and then starts it. It runs on the background thread at startup and again from
	 * restart.
	 */
	public void runTasks() throws SchedulerException, IOException{
		
		Properties qprops = new Properties();
		File file = new File("quartz.properties");
		
		// The file is looked up in the working directory; the fallback is a ten-thread pool with a
		// JDBC job store on the qzDS data source.
		if(file.exists()){
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
			qprops.load(is);
			is.close();
		}
		else {
			logger.warn("File quartz.properties not found");
			qprops.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
			qprops.setProperty("org.quartz.threadPool.threadCount", "10");
			qprops.setProperty("org.quartz.threadPool.threadPriority", "5");
			qprops.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
			qprops.setProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
			qprops.setProperty("org.quartz.jobStore.tablePrefix", "QRTZ_");
			qprops.setProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
			qprops.setProperty("org.quartz.jobStore.dataSource", "qzDS");
			qprops.setProperty("org.quartz.dataSource.qzDS.maxConnections", "30");
		}
		
		if("mysql".equals(props.getProperty("db.sql.type"))){
			qprops.setProperty("org.quartz.dataSource.qzDS.driver", "com.mysql.jdbc.Driver");
			String url = props.getProperty("db.sql.mysql.url");
			// Connection options are added only when neither encoding option is present, and any
			// existing query string is dropped first, so a URL ending in "?x=1" keeps only the
			// three appended options. db.sql.mysql.url must be set or this throws.
			if(!url.contains("useUnicode") && ! url.contains("characterEncoding")){
				int qIndex = url.indexOf('?');
				if(qIndex != -1)
					url = url.substring(0, qIndex);
				url = url.concat("?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8");
			}
			qprops.setProperty("org.quartz.dataSource.qzDS.URL", url);
			qprops.setProperty("org.quartz.dataSource.qzDS.user", props.getProperty("db.sql.mysql.user"));
			qprops.setProperty("org.quartz.dataSource.qzDS.password", props.getProperty("db.sql.mysql.password"));
		}
		
		SchedulerFactory schedulerFactory = new StdSchedulerFactory(qprops);
        Scheduler scheduler = schedulerFactory.getScheduler();
        
        factory.setSheduler(scheduler);
        
        //reschedule saved jobs
        List<String> triggerGroups = scheduler.getTriggerGroupNames();
        for (String triggerGroup : triggerGroups) {
            Set<TriggerKey> triggers = scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(triggerGroup));
            for (TriggerKey triggerKey : triggers) {
            		Trigger trigger = scheduler.getTrigger(triggerKey);
            		if(trigger != null){
	                	scheduler.rescheduleJob(triggerKey, trigger);
	            	}
            }
        }
        
        scheduler.start();
	};
	/**
	 * Shuts down the scheduler only if one was created; a failure is logged at debug level only.
	 */
	public void stopTasks(){
		if(factory.getSheduler() != null){
			 try {
				factory.getSheduler().shutdown();
			} catch (SchedulerException e) {
				logger.debug(e.getMessage(), e);
			}
		}
	};

	public void run(){
		
		// Running the scheduler here keeps the remote binding below from waiting on it; an
		// exception in check or runTasks is logged and ends only this thread.
		Thread schedulerThread = new Thread(){
			public void run(){
				try {
					SchedullerDAO schedullerDAO = new SchedullerDAO(factory.getDataSource());
					schedullerDAO.check();
					
					runTasks();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		};
	
		
		schedulerThread.start();
		

		// The port defaults to 1199; a non-numeric value throws before binding.
		int port = Integer.parseInt(props.getProperty("report.listen.port", "1199"));
		try {
			Remote.config(null, port, null, 0);
			ItemServer.bind(this, "reportServer");

			logger.info("Start ReportServer port " +  port);
		} catch (UnknownHostException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
	}	
	
	public void restart() throws Exception{
		stopTasks();
		runTasks();
	}
	
	/**
	 * A failed properties load is logged and startup continues with whatever loaded. With no
	 * argument, nothing is logged and the properties stay empty.
	 */
	public static void main(String args[]){
		   PropertyConfigurator.configure("log4j.properties");
		   
		   Properties props = new Properties();
		   
		   if(args.length > 0){
		   
		   if(args[0] != null){
			   try {
				   props.load(new FileReader(new File(args[0])));
			   }
			   catch(Exception e){
				   logger.error("Properties file open: ",e);
			   }
		   }
		   	else 
		   		logger.fatal("Properties file must be given!");
		   }
		   
		   server = new ReportServer(props);
		   server.run();
	}
}
