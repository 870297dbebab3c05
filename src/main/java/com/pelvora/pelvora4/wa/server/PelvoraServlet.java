/*
 * Base servlet holding two kinds of shared helpers. Static string helpers pick apart request
 * paths, URLs and file names. Instance helpers read the Properties object that N4Service stores
 * under the "properties" context attribute. From it they build an RPC address, read yes/true
 * flags, and load localized HTML templates from the web app directory. A template that cannot be
 * read is replaced by a fixed internal-error page, so callers always get a string.
 */
package com.pelvora.pelvora4.wa.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class PelvoraServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected static Logger logger = Logger.getLogger(PelvoraServlet.class);

    public static final String INTERNAL_ERROR_STRING = 
    	"<head><title>Server internal error</title></head><body>Internal error</body>";

	/**
	 * Drops the query, one trailing slash, and everything up to the last slash. For example,
	 * "/a/b/report.pdf?x=1" gives "report.pdf", and "/a/b/" gives "b".
	 */
	public static String extractLastPath(String path) {
	    int  index = path.indexOf('?');
	    if(index >= 0)  path = path.substring(0,index);
	    if(path.endsWith("/"))  path = path.substring(0,path.length()-1);
	    index = path.lastIndexOf('/');
	    if(index >= 0)  path = path.substring(index+1);
	    return path;
	}
	
	public static String extractHost(String uri) {
		try {
			URL url = new URL(uri);
			return url.getProtocol()+url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return ""; 
		}
	}
	
	/**
	 * Drops everything up to the first slash, keeps text up to the next slash, then drops any
	 * query. For example, "/reports/list?x=1" gives "reports", and "page?x" stays "page".
	 */
	public static String extractFirstPath(String path) {
	    int	index = path.indexOf('/');
	    if(index >= 0)
	    	path = path.substring(index+1);
	    index = path.indexOf('/');
	    if(index >= 0)
	    	path = path.substring(0,index);
	    index = path.indexOf('?');
	    if(index >= 0)
	    	path = path.substring(0,index);
	    return path;
	}
	
	public static String changeFileExtension(String fileName, String newExt) {
		
		int index = fileName.lastIndexOf('.');
		// A name without a dot, with only a leading dot, or ending in a dot gets the extension
		// appended. For example, ".cfg" with "pdf" gives ".cfg.pdf", while "report.html" gives
		// "report.pdf". An empty newExt strips the extension.
		if((index <= 0) || (index >= (fileName.length() - 1))) {
			if (newExt.length() > 0)
				return fileName + "." + newExt;
			else
				return fileName;
		}
		
		if (newExt.length() > 0)
			return fileName.substring(0, index + 1) + newExt;
		else
			return fileName.substring(0, index);
	}
	
	public String getRpcPath() {
		Properties props = (Properties) getServletContext().getAttribute("properties");
		String host = props.getProperty("rpc.listen.host", "localhost");
		String port = props.getProperty("rpc.listen.port", "1198");
		if (host.equals("localhost")) 
			host = "127.0.0.1";
	    return "//"+host+":"+port+"/jserverRPCbridge";
	}
	
	private boolean getBooleanProperty(String name) {
		Properties props = (Properties) getServletContext().getAttribute("properties");
		// Only "yes" or "true", in any case, count as true. A missing property defaults to "no".
		String sval = props.getProperty(name, "no").toLowerCase();
		if (sval.equals("yes") || sval.equals("true"))
			return true;
		else
			return false;
	}

	public boolean permitSelfRegister() {
		return getBooleanProperty("webadmin.user.self_register");
	}

	public boolean permitUiReference() {
		return getBooleanProperty("webadmin.auth.ui_reference");
	}

	public String loadTemplate(String fname) {
		Properties props = (Properties) getServletContext().getAttribute("properties");
		String lang_prefix = props.getProperty("webadmin.auth.lang", "");
		
		if (!lang_prefix.isEmpty()) {
			// Inserts the language before the last dot. For example, "login.html" with "de"
			// becomes "login_de.html", and a name without a dot is left unchanged.
			int loc = fname.lastIndexOf('.');
			if (loc != -1)
				fname = fname.substring(0, loc) + "_" + lang_prefix + fname.substring(loc);
		}
		
		StringBuffer sb = new StringBuffer();
		// Unboxes the flag set by N4Service; the attribute must exist before any template is
		// loaded.
		boolean runInEclipse = (Boolean)getServletContext().getAttribute("runInEclipse");
		fname="webadmin/"+fname;
		// The path is relative to the working directory, such as "war/webadmin/login_de.html" when
		// not running inside war.
		fname = (runInEclipse ? "" : "war/") + fname;

        try {
			BufferedReader br =	new BufferedReader(new InputStreamReader (new FileInputStream(fname),"UTF-8"));
			try {
		        while (br.ready()){
		        	// Each line is trimmed and ends with "\n", so leading indentation in templates
		        	// is lost.
		        	String line = br.readLine().trim();
		        	sb.append(line+"\n"); 
		        }
			} finally {
				br.close();
			}
	    } catch (FileNotFoundException e) {
			logger.error("Specified template file, \""+fname+"\", is not found.", e);
			sb =new StringBuffer(INTERNAL_ERROR_STRING);
	    } catch (IOException e) {
			logger.error("IO error while reading template file, \""+fname+"\".", e);
			sb =new StringBuffer(INTERNAL_ERROR_STRING);
	    }
	    return sb.toString();
	}
	


}
