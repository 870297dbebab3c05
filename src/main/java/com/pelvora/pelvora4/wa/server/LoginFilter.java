/*
 * Servlet filter that routes two kinds of request before the rest of the chain sees them. A
 * request whose first path segment is webadmin and whose URI ends in webadmin or webadmin/ is
 * forwarded to /webadmin/webadmin.html. A request with an empty first segment is forwarded to
 * /data. Other HTTP requests pass down the chain unchanged, and non-HTTP requests are refused with
 * a ServletException.
 */
package com.pelvora.pelvora4.wa.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LoginFilter implements Filter {
    private static final String SUPPORTS_ONLY_HTTP = "OncePerRequestFilter just supports HTTP requests";
    private static final String WEBADMIN = "webadmin";

    static Logger logger = Logger.getLogger(LoginFilter.class);



    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";



    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			 FilterChain filterChain)
	throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest)) {
            logger.debug(SUPPORTS_ONLY_HTTP);
            throw new ServletException(SUPPORTS_ONLY_HTTP);
        }
	HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
	String requestPath = httpRequest.getRequestURI();
        String path = PelvoraServlet.extractFirstPath(requestPath);
        // Drops a file extension from the segment, so webadmin.html compares as webadmin. A dot at
        // position 0 is kept, because the test needs an index above 0.
        int dotIndex = path.indexOf('.');
	if (dotIndex>0) {
	    path = path.substring(0, dotIndex);
	}
	if (WEBADMIN.equals(path)) {
	    // Only the bare entry URI is forwarded, and the suffix test ignores case. A request for
	    // /webadmin/webadmin.html has the webadmin segment but ends in .html, so it goes on down
	    // the chain.
	    if (requestPath.toLowerCase().endsWith(WEBADMIN) || requestPath.toLowerCase().endsWith(WEBADMIN+"/")) {
		RequestDispatcher requestDispatcher = httpRequest.getRequestDispatcher("/webadmin/" + WEBADMIN + ".html");
		requestDispatcher.forward(servletRequest, servletResponse);
		return;
	    }
	}
	else if (path.length() == 0) {
	    RequestDispatcher requestDispatcher = httpRequest.getRequestDispatcher("/data");
	    requestDispatcher.forward(servletRequest, servletResponse);
	    return;
	}
	filterChain.doFilter(servletRequest, servletResponse);
    }
}
