/*
 * Streams report output over HTTP. A servlet path ending in ".print" renders a report on demand,
 * and one ending in ".download" returns a previously saved report. Each request opens its own
 * factory through N4ReportServiceImpl.createReportFactory instead of sharing a cached one. Access
 * depends on the session's "user" and "customer" attributes. Failures are written back as a small
 * HTML page instead of being thrown.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.report.ReportServiceFactory;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet to printing  reports
 *
 */
public class ReportServlet extends PelvoraServlet {
	private static final long serialVersionUID = 1L;
	Logger logger = Logger.getLogger(ReportServlet.class);
	
	public ReportServlet() {
	}
		
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		// Paths with any other suffix get no handling and an empty response.
		String path = extractLastPath(req.getServletPath());
		if (path.endsWith(".print"))
			print(req, resp);
		else if (path.endsWith(".download"))
			download(req, resp);
	}
	
	protected void print(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		Object user = req.getSession().getAttribute("user");
		Object customer = req.getSession().getAttribute("customer");
		// Either attribute passes this first check; customers are restricted further below.
		if (user == null && customer == null){
			printError(resp, Messages.getString("N4ReportServiceImpl.error_unauthorized_user"));
			return;
		}
		String reportId = req.getParameter("reportId");
		String format = req.getParameter("format");
		ReportServiceFactory reportFactory;
		try { 
			reportFactory = N4ReportServiceImpl.createReportFactory((Properties) getServletContext().getAttribute("properties"));
		} catch (PelvoraException e2) {
			printError(resp,e2.getMessage());
			return;
		}
		// getReport may return null, in which case only a logged-in user can print.
		obj4_report report = reportFactory.getReport(reportId);
		// shared reports may be printed by customers, the rest only by users
		if(user != null || (report != null && report.getShare())) {
			obj4_report obj = new obj4_report();
			obj.setFormat(format);
			obj.setClazz(reportId);
			obj.data = new Vector<obj4_unidata>();
			// Every request parameter, reportId and format included, becomes a report attribute.
			Enumeration<String> names = req.getParameterNames();
			while (names.hasMoreElements()) {
				obj4_unidata attribute = new obj4_unidata();
				attribute.setAttribute_name(names.nextElement());
				attribute.setAttribute_value(req.getParameter(attribute.getAttribute_name()));
				obj.data.add(attribute);
			}
			byte[] buf = null;
			try {
		
				buf = reportFactory.genReport(obj); 
			} catch (Exception e) {
				reportFactory = null;
				logger.error(e.getMessage(),e);
				printError(resp,e.getMessage());
				return;
			}
			resp.setCharacterEncoding("UTF-8");
			resp.setContentType(reportFactory.getContentType(format));
			// Anything other than html is sent as an attachment. For example, servlet path
			// "/r/sales.print" with format "pdf" gives filename "sales.pdf".
			if(!"html".equals(format)) {
				String fileName = extractLastPath(req.getServletPath());
				fileName = changeFileExtension(fileName, format);
				logger.debug("Print report "+fileName);
				resp.setHeader("Content-Disposition", " attachment; filename="+fileName);	
			}
			ServletOutputStream out = resp.getOutputStream();
			try { 
				out.write(buf);
			} finally {
				out.close();
			}
			// A customer-only request logs user=null.
			logger.info("Print report "+reportId+", "+"user="+req.getSession().getAttribute("user"));
			return;
		} else
			printError(resp, Messages.getString("N4ReportServiceImpl.error_unauthorized_user"));
	}
	
	/**
	 * Wraps the message in a UTF-8 HTML page and closes the output stream, so nothing more can be
	 * written afterwards.
	 */
	private void printError(HttpServletResponse resp, String buf) throws IOException {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html");
		buf="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body><h2>"+buf+"</h2></body></html>";
		ServletOutputStream out = resp.getOutputStream();
		try { 
			out.write(buf.getBytes("UTF-8")); 
		} finally {
			out.close();
		}
	}
	
	protected void download(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		Object user = req.getSession().getAttribute("user");
 
		// Downloads require a user; a customer session alone is rejected.
		if (user == null){
			printError(resp, Messages.getString("N4ReportServiceImpl.error_unauthorized_user"));
			return;
		}
		String fileName = req.getParameter("file");
		// The format is the text after the last dot, so "out/sales.pdf" gives "pdf". A name with
		// no dot yields the whole name, because lastIndexOf returns -1.
		String format = fileName.substring(fileName.lastIndexOf('.')+1);
		ReportServiceFactory reportFactory = null;
		try { 
			reportFactory = N4ReportServiceImpl.createReportFactory((Properties) getServletContext().getAttribute("properties"));
		} catch (PelvoraException e2) {
			printError(resp,e2.getMessage());
			return;
		}
		byte[] buf = null;
		try {
	
			buf = reportFactory.getSavedReportData(fileName); 
		} catch (Exception e) {
			reportFactory = null;
			logger.error(e.getMessage(),e);
			printError(resp,e.getMessage());
			return;
		}
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType(reportFactory.getContentType(format));
		if(!"html".equals(format)) {
			logger.debug("Print report "+fileName);
			// Only the last path segment of the file parameter is offered as the download name.
			resp.setHeader("Content-Disposition", " attachment; filename="+extractLastPath(fileName));	
		}
		ServletOutputStream out = resp.getOutputStream();
		try { 
			out.write(buf);
		} finally {
			out.close();
		}
	}
}
