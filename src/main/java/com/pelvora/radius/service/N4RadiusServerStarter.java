/*
 * Entry point that builds the RADIUS server configuration and starts the server. The steps run in
 * a fixed order. Log4j is configured from "log4j.properties" and the properties file named by the
 * first argument is read. Static NAS clients come from "radius.nas.*" entries, then an RPC caller
 * is built and a registration call adds more NAS clients. Finally the handlers, all sharing that
 * one caller, are wired in and the server starts. A failed registration RPC is only printed, so
 * the server still starts with the static NASes.
 */
package com.pelvora.radius.service;

import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.radius.handler.accounting.N4AccountingHandler;
import com.pelvora.radius.handler.authentication.N4RpcPasswordProvider;
import com.pelvora.radius.handler.authentication.N4RpcRequestHandler;
import com.pelvora.rpc.N4RpcCaller;
import com.pelvora.rpc.N4RpcException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import su.cynevex.justradius.Configuration;
import su.cynevex.justradius.RadiusServer;
import su.cynevex.justradius.dictionary.loader.impl.FreeradiusDictionaryAttributeTypeLoader;
import su.cynevex.justradius.impl.RadiusServerImpl;
import su.cynevex.justradius.service.handler.authentication.impl.CHAPAuthenticator;
import su.cynevex.justradius.service.handler.authentication.impl.PAPAuthenticator;
import su.cynevex.justradius.service.handler.authentication.impl.mschap.MsChapV2Authenticator;

public class N4RadiusServerStarter {

	private static final Logger logger = Logger.getLogger(N4RadiusServerStarter.class);
	
	private static final String registrationRpcMethod = "radiusRegistration";
	
	/**
	 * Parsed at startup into the number sent with the registration call.
	 */
	public static final String svnRevision = "$Rev: 1292 $";

	private static XStream createXStream() {
		XStream xs = new XStream();
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] {Vector.class, obj4_unidata.class, String.class});
		return xs;
	}

	public static void main(String[] args) {
		try {
			
			// Initialize Log 4J properties
			PropertyConfigurator.configure("log4j.properties");

			// Reading command line arguments
			Properties radiusProperties = new Properties();
			// The same exit code 1 is used for every startup failure below.
			int errCode = 1;
			if (args.length == 0 || args[0] == null) {
				logger.fatal("Properties file must be given!");
				System.exit(errCode);
			}
			File propertiesFile = new File(args[0]);
			if (!propertiesFile.exists()) {
				logger.fatal("Can't find properties file '" + propertiesFile.getAbsolutePath() + "'");
				System.exit(errCode);
			}
			
			// Attempt to load properties file
			try {
				radiusProperties.load(new FileReader(propertiesFile));
			} catch (Exception e) {
				logger.error("Properties file open error: ", e);
				System.exit(errCode);
			}
			
			Configuration config = new Configuration();

			// Loading NAS servers
			List<String> propertyNames = Collections.list((java.util.Enumeration<String>) radiusProperties
					.propertyNames());
			for (String key : propertyNames) {
				if (key.startsWith("radius.nas.")) {
					String nasParams = radiusProperties.getProperty(key);
					String[] nasParamsArray = nasParams.split("@");
					if (nasParamsArray.length == 2) {
						String nasSecret = nasParamsArray[0];
						String nasIp = nasParamsArray[1];
						config.addClient(nasIp, nasSecret);
						logger.debug("Registered NAS '"+ nasIp + "'" + " (static).");
					}
				}
			}
			// At this point the count covers only the static entries from the properties file.
			int nasesLoaded = config.getClients().size();
			if (nasesLoaded == 0) {
				logger.warn("No NAS servers were found in config file '"
						+ propertiesFile.getName() + "'.");
			} else {
				logger.info("Loaded "+ nasesLoaded + " NASes (static).");
			}
			
			// RPC host & port
			String rpcIp = radiusProperties.getProperty("radius.rpc.remote.host", "127.0.0.1");
			// Host and port default to the local loopback address and "1198", and the port is
			// passed to the caller as a string.
			String rpcPort = radiusProperties.getProperty("radius.rpc.remote.port", "1198");
			N4RpcCaller rpcCaller = new N4RpcCaller(rpcIp, rpcPort);
			
			try {
				// Get svn revision from constant
				int rev = Integer.parseInt(svnRevision.substring(6, svnRevision.lastIndexOf('$') - 1));
				// Sends "N4RadiusServerStarter 1292". Only N4RpcException is caught below, so an
				// XStream failure parsing the reply propagates out of main.
				String s = (String)rpcCaller.call (registrationRpcMethod, "N4RadiusServerStarter " + rev);
				
				XStream xs = createXStream();
				@SuppressWarnings("unchecked")
				Vector<obj4_unidata> res = (Vector<obj4_unidata>)xs.fromXML(s);
				

				int nasesLoadedR = 0;
				if (res != null && res.size() > 0) {
					// Each element's mod name is taken as the NAS IP and its attribute name as the
					// shared secret.
					for (obj4_unidata u : res) {
						String nasIp = u.getMod_name();
						String nasSecret = u.getAttribute_name();

						config.addClient(nasIp, nasSecret);
						nasesLoadedR++;

						logger
								.debug("Registered NAS '" + nasIp + "'"
										+ " (rpc).");
					}
				}
				logger.info("Loaded " + nasesLoadedR + " NASes (rpc).");
			} catch (N4RpcException e) {
				e.printStackTrace();
			}

			// PAP, CHAP and MS-CHAPv2 are registered in that order. The password provider, the
			// authorization handler and the accounting handler all share the one rpcCaller built
			// above.
			config.addAttributeTypeLoader(
					new FreeradiusDictionaryAttributeTypeLoader())
					.addClientPasswordProvider(
							new N4RpcPasswordProvider(rpcCaller))
					.addAuthenticationHandler(new PAPAuthenticator())
					.addAuthenticationHandler(new CHAPAuthenticator())
					.addAuthenticationHandler(new MsChapV2Authenticator())
					.addAuthorizationHandler(new N4RpcRequestHandler(rpcCaller))
					.addAccountingHandler(new N4AccountingHandler(rpcCaller))
					.enableNetworkLevelLogging(false);
			RadiusServer radiusServer = new RadiusServerImpl(config);

			radiusServer.start();
			
					
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
