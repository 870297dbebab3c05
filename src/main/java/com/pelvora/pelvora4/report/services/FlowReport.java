/*
 * Builds the network flow report. genReport joins an html-only header, the flow table produced by
 * genReportReal and a footer into one page, fills request parameters into it and returns UTF-8
 * bytes. genReportReal reads filters from the parameter map and, when no local IP is given, turns
 * a contract into its accounting units through the factory. It then fetches flow records from
 * MonitorDAO and renders them as table rows, with labels from the content template and styles from
 * a properties file. normalizeAddr and escapeHtml format single cells.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.MonitorDAO;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_monitorinfo;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *  Получение информации по потокам.
 */
public class FlowReport extends AbstractReportService  implements IReportService {

	/**
	 * These paths are resolved by loadTemplate together with the request locale; the header is
	 * used only for html, while content and footer are used for every format.
	 */
	public static final String HEADER_TEMPLATE = "templates/report_header.html";
	public static final String CONTENT_TEMPLATE = "templates/flow_content.html";
	public static final String FOOTER_TEMPLATE = "templates/report_footer.html";
	

	public FlowReport(ReportServiceFactoryImpl factory){
		setFactory(factory);
	}
	
	@Override
	protected String getDefaultName(String lang){
		return Messages.getString("FlowReport.defName", lang); 
	}

	@Override
	public String getDescription(String lang){
		return Messages.getString("FlowReport.descr", lang);
		
	}
	
	@Override
	protected byte[] genReport(Map<String, Object> params, String format) throws PelvoraException{
		long startTime = System.currentTimeMillis();
		String lang = (String)params.get("locale"); 
		try {
			Integer contractId = (Integer)params.get("contractId");

			String templ = ""; 
			if(format.equals("html")) {
				templ+= loadTemplate(lang, HEADER_TEMPLATE);				
			}

			// A missing or non-positive contract id becomes 0, which genReportReal treats as no
			// contract filter.
			if(contractId==null || contractId<=0) contractId=0;
			templ += genReportReal(contractId, params, format);
			
			templ += loadTemplate(lang, FOOTER_TEMPLATE);
			// Parameter substitution runs last, on the assembled page, so placeholders in header,
			// content and footer are all filled; startTime is passed along to it.
			templ = replaceParams(params, startTime, templ);
			
			return templ.getBytes("UTF-8");
		}catch (PelvoraException e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw e;
		}catch (Exception e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw new RuntimeException(e);
		}
	}	
	
	
	private String genReportReal(int contractId, Map<String, Object> params, String format) throws Exception{
		String lang = (String)params.get("locale"); 
		StringBuilder content  = loadTemplate(lang, CONTENT_TEMPLATE);
		// The title and column header labels are read from properties embedded in the content
		// template, under the keys title1, ts, proto, src, dst, packets and bytes.
		Properties prop = extractProperties(content);
		
		String templ = content.toString();		
		templ = templ.replace("%TITLE%", prop.getProperty("title1")); 
		
		StringBuilder sb = new StringBuilder(); 
		Date startDate  = (Date)params.get("startDate");
		Date endDate  = (Date)params.get("endDate");
		int recordCount = 0;
		// recordCount, localIp and remoteIp are parsed from toString, so strings and numbers are
		// both accepted; absent values stay 0 and non-numeric text throws NumberFormatException.
		Object obj = params.get("recordCount");
		if(obj!=null){
			recordCount = Integer.parseInt(obj.toString());
		}
		long localIp = 0;
		obj = params.get("localIp");
		if(obj!=null){
			localIp = Long.parseLong(obj.toString());
		}		
		
		long remoteIp = 0;
		obj = params.get("remoteIp");
		if(obj!=null){
			remoteIp = Long.parseLong(obj.toString());
		}		
		int acctunitIds[] = null;
		// The contract's accounting units become the filter only when no local IP is given and a
		// contract id is set; otherwise acctunitIds stays null and the contract name placeholder
		// is blanked.
		if((localIp==0) && (contractId>0)){
		   // получаем контракт и его учётные единицы
		   collection<obj4_contract> coll = 
		   		(collection) factory.getObjCollection("id="+contractId, 1, 1, "contract");
		   obj4_contract contract = coll.getById(contractId);
		   if(contract==null)
			   throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang)+contractId+Messages.getString("CustomerReport.not_found", lang));
		   acctunitIds = splitList(contract.getAcctunit_list());
		   templ = templ.replace("%CONTRACT_NAME%", contract.getName()); 
		}else{
			templ = templ.replace("%CONTRACT_NAME%", ""); 
		}		
		
		MonitorDAO dao = factory.getMonitorDAO();
		List<obj4_monitorinfo> list = dao.getFlows(startDate, endDate, acctunitIds,
				localIp, remoteIp,  0, (String)params.get("protocol"), recordCount);
		Properties styles = new Properties();
		// The style file is read from a path relative to the working directory on every call, and
		// it is closed in finally even when loading fails.
		FileInputStream in = new FileInputStream("templates/traffic_styles.properties");
		try{
			styles.load(in);
		}finally{
			in.close();
		}
		String tableStyle =" style=\""+styles.getProperty("tableStyle")+"\"";
		String style =" style=\""+styles.getProperty("tdStyle")+"\"";		
		
		sb.append("<table cellpadding=\"0\" cellspacing=\"0\" "+tableStyle+" >");
		sb.append("<thead align=\"center\" >");
		sb.append("<tr>");
		sb.append("<th "+style+" >"+prop.getProperty("ts")+"</th>");
		sb.append("<th "+style+" >"+prop.getProperty("proto")+"</th>");
		sb.append("<th "+style+" >"+prop.getProperty("src")+"</th>");	
		sb.append("<th "+style+" >"+prop.getProperty("dst")+"</th>");
		sb.append("<th "+style+" >"+prop.getProperty("packets")+"</th>");
		sb.append("<th "+style+" >"+prop.getProperty("bytes")+"</th>");
		sb.append("</tr>");
    	sb.append("</thead>");		
		sb.append("<tbody align=\"right\" >");
		for (obj4_monitorinfo mi : list) {
			sb.append("<tr>");
			sb.append("<td"+style+" >"+longToDateText(mi.getTs().getTime())+"</td>");
			sb.append("<td"+style+" >"+obj4_monitorinfo.getProtocolName(mi.getIp_proto())+"</td>");
			sb.append("<td"+style+" >"+normalizeAddr(mi.getIp_src(), mi.getSrc_port())+"</td>");
			if((mi.getDst_port()==80)||(mi.getDst_port()==8080)){
				String url = escapeHtml(MonitorDAO.normalizeUrl(mi.getTags()));
				sb.append("<td title=\""+url+"\"" +
						style+" >" +
						"<A target=\"_blank\" href=\"http://"+url+
				        "\">"+normalizeAddr(mi.getIp_dst(), mi.getDst_port())+"</A></td>");
			}else{
			  sb.append("<td"+style+" >"+normalizeAddr(mi.getIp_dst(), mi.getDst_port())+"</td>");
			}
			sb.append("<td"+style+" >"+mi.getPackets()+"</td>");
			sb.append("<td"+style+" >"+mi.getBytes()+"</td>");
			sb.append("</tr>");
		}
		templ = templ.replace("%CONTENT%", sb.toString());			
		return templ;
	}
	
	/**
	 * A port of 0 or below drops the suffix: port 443 gives the address text followed by :443,
	 * while port 0 gives the address alone.
	 */
	private String normalizeAddr(long ip, int port) {
		return Utils.longToString(ip)+(port>0?(":"+port):"");
	}

	/**
	 * String.valueOf turns null into the text null, and each of & < > " ' becomes its entity, so
	 * a"b yields a&quot;b.
	 */
	private static String escapeHtml(String s) {
		String str = String.valueOf(s);
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public Collection<String> getParams() {
		List<String> list = new ArrayList<String>();
		list.add("period");
		list.add("startDate");
		list.add("endDate");
		list.add("contractId");
		list.add("localIp");
		list.add("remoteIp");
		list.add("protocol");
		list.add("recordCount");
		
		return list;
	}
}
