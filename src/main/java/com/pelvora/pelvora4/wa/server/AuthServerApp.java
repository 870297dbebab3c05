/*
 * Runs the authserver web application in embedded Jetty and, as a context listener, prepares
 * shared state for it. When the context starts, it records whether the working directory is a war
 * folder and loads the properties once into a static field. It then stores them in the servlet
 * context under "properties" and configures log4j. If loading fails, the error is logged and an
 * empty Properties object stays in place.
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
import org.mortbay.jetty.webapp.WebAppContext;

public class AuthServerApp implements ServletContextListener {
	
	static Logger logger = Logger.getLogger(AuthServerApp.class);
	
	static Properties n4props = null;
	
	public static void main(String[] args) throws Exception {
		// Listens on port 8081 with war as the resource root and authserver.xml as the deployment
		// descriptor; join blocks until the server stops.
		Server server = new Server(8081);

		WebAppContext context = new WebAppContext();
		context.setResourceBase("./war/");
		context.setDescriptor("war/WEB-INF/authserver.xml");

		server.setHandler(context);

		server.start();
		server.join();
	}

	public void contextDestroyed(ServletContextEvent sce) {}

	public void contextInitialized(ServletContextEvent sce) {
		System.err.println("N4Service contextInitialized");
		String localpath = new File(".").getAbsolutePath();
		boolean runInEclipse = false;
		if (localpath.endsWith("war\\.") || localpath.endsWith("war/.")) {
			runInEclipse = true;
		}
		sce.getServletContext().setAttribute("runInEclipse", runInEclipse);
		// загружаем свойства
		if (n4props == null) {
			n4props = new Properties();
			try {
				n4props.load(new FileReader(new File("../../pelvora4.properties")));
			} catch (Exception e) {
				logger.fatal("properties file open: ", e);
			}
		}
		// сохраняем свойства в контексте сервлетов
		sce.getServletContext().setAttribute("properties", n4props);
		// инициализация логгирования
		PropertyConfigurator.configure(sce.getServletContext().getRealPath("/WEB-INF/log4j.properties"));
		System.err.println("AuthServerApp contextInitialized");
	}

}
