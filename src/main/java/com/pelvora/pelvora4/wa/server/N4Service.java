/*
 * Loads the shared configuration and, when run through main, hosts the web admin in an embedded
 * Jetty server. Both paths share the static n4props field. contextInitialized publishes it, along
 * with a runInEclipse flag, as servlet context attributes for the other servlets and then
 * configures log4j. If main has already loaded a non-empty file, the listener keeps it; otherwise
 * it tries a relative path two levels up and then the working directory. main builds the server,
 * with an optional SSL connector, on a web app rooted at ./war/.
 */
package com.pelvora.pelvora4.wa.server;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * N4Service is Servlet context initializer to read global properties and configure log4j .
 */
public class N4Service implements ServletContextListener {
    static Logger logger = Logger.getLogger(N4Service.class);
    static Properties n4props = null;
    private static Server server;

 	public N4Service() {

    }
	public void contextDestroyed(ServletContextEvent sce) {
    }

	public void contextInitialized(ServletContextEvent sce) {
		System.err.println("N4Service contextInitialized");
		String localpath = new File(".").getAbsolutePath();
		// True when the working directory is the war directory itself. PelvoraServlet.loadTemplate
		// uses this flag to decide whether to prefix template paths with "war/".
		boolean runInEclipse = (localpath.endsWith("war\\.") ) || (localpath.endsWith("war/.") );
		sce.getServletContext().setAttribute("runInEclipse", runInEclipse);
		// init always replaces n4props with a fresh object, so a failed load leaves it empty
		// rather than null, and size()==0 triggers the second attempt.
		if ( n4props == null)  init("../../pelvora4.properties");
		if ( n4props.size()==0)  init("pelvora4.properties");
        sce.getServletContext().setAttribute("properties",n4props);  
        // Runs after the properties are published. Its path is resolved against the web app
        // through getRealPath.
        PropertyConfigurator.configure( sce.getServletContext().getRealPath("/WEB-INF/log4j.properties") ); //log4j config
	}

    /**
     * A missing or unreadable file is logged as fatal but not thrown.
     */
    private static  void init(String propfile) {	
    	n4props = new Properties();
        if ( propfile != null ) {       	
	        try {
	            n4props.load(new FileReader(new File(propfile)));
	        }  catch (Exception e) {
	           logger.fatal("properties file open: ", e);
	        }
        }
        else
        	logger.fatal("properties file must be given!");
    } 
    
	/**
	 * Stops and restarts the server only if main created it; otherwise it does nothing.
	 */
	public static void reload() throws Exception {
		if(server!=null) {
			server.stop();
			server.start();
		}
	}

	public static void main(String args[]) throws Exception { 
		// The properties file path must be passed as the first argument.
		init(args[0]);
		// upload directories of FileUploader and the attachment handling (upload/ is not shipped)
		for (String d : new String[] { FileUploader.DEFAULTXMLPATH, FileUploader.DEFAULTATTACHPATH, "upload/attach" }) new File(d).mkdirs();
		// Server(port) opens a plain connector. The SSL connector, when enabled, is added
		// alongside it and does not replace it.
		int port = Integer.parseInt(n4props.getProperty("webadmin.listen.port", "8080"));
		server = new Server(port);
        if( Boolean.parseBoolean(n4props.getProperty("useSsl")) ) {
        	SslSocketConnector sslConnector = new SslSocketConnector();
        	sslConnector.setMaxIdleTime(Integer.parseInt(n4props.getProperty("ssl.maxIdleTime","30000")));
        	port = Integer.parseInt(n4props.getProperty("ssl.port","8443"));
        	sslConnector.setPort(port);
        	sslConnector.setKeystore(n4props.getProperty("ssl.keystore"));
    		sslConnector.setKeyPassword(n4props.getProperty("ssl.keyPassword"));
    		sslConnector.setPassword(n4props.getProperty("ssl.password"));
    		sslConnector.setTruststore(n4props.getProperty("ssl.truststore"));
    		sslConnector.setTrustPassword(n4props.getProperty("ssl.trustPassword"));
            server.addConnector(sslConnector);
        } 
		WebAppContext context = new WebAppContext();
		context.setResourceBase("./war/");
        context.setContextPath("/");
		context.setWelcomeFiles(new String[] { "webadmin.html" });
		// Classes on the launching classpath take precedence over those packaged in the web app.
		context.setParentLoaderPriority(true);
		context.setLogUrlOnStart(true);
		
        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join(); // Keep container up
	}

}
