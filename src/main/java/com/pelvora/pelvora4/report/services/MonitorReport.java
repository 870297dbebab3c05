/*
 * Builds a traffic report from monitor records read through MonitorDAO and returns it as UTF-8
 * bytes. genReport chooses the layout: genReport2 runs when a positive contractId or a nonzero
 * localIp is given, and genReport1 runs otherwise. genReport1 groups records by owning contract
 * plus account-unit address, while genReport2 groups them by local/remote address pair. Both
 * layouts sum in and out bytes per row, sort the rows by total traffic descending, cap the row
 * count at recordCount, and write an HTML table into %CONTENT% of the content template. The header
 * template is added only for the "html" format, and the footer is always added.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.MonitorDAO;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_monitorinfo;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MonitorReport extends AbstractReportService implements
		IReportService {
	/**
	 * Both layouts read the content template, and each of these paths is loaded through
	 * loadTemplate with the request locale.
	 */
	public static final String HEADER_TEMPLATE = "templates/report_header.html";
	public static final String CONTENT_TEMPLATE = "templates/monitor_content.html";
	public static final String FOOTER_TEMPLATE = "templates/report_footer.html";

	/**
	 * Holds one report row, with in and out added up across many monitor records.
	 */
	public static class MonitorItem implements Serializable, Comparable<MonitorItem> {

		private static final long serialVersionUID = 1L;
		private String contract;
		private String local_ip;
		private String remote_ip;
		private long in;
		private long out;

		public String getContract() {
			return contract;
		}

		public void setContract(String contract) {
			this.contract = contract;
		}

		public String getLocal_ip() {
			return local_ip;
		}

		public void setLocal_ip(String local_ip) {
			this.local_ip = local_ip;
		}

		public String getRemote_ip() {
			return remote_ip;
		}

		public void setRemote_ip(String remote_ip) {
			this.remote_ip = remote_ip;
		}

		public long getIn() {
			return in;
		}

		public void setIn(long in) {
			this.in = in;
		}

		public long getOut() {
			return out;
		}

		public void setOut(long out) {
			this.out = out;
		}

		@Override
		public int compareTo(MonitorItem o) {
			// A larger in+out total returns -1, so rows sort from the busiest down. Totals of 500
			// and 300 put the 500 row first, and equal totals compare as 0.
			if (in + out > o.in + o.out)
				return -1;
			if (in + out < o.in + o.out)
				return 1;
			return 0;
		}
	}

	/**
	 * The factory given here supplies the DAO and object collections that genReport1 and
	 * genReport2 read through the factory field.
	 */
	public MonitorReport(final ReportServiceFactoryImpl factory) {
		setFactory(factory);
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("MonitorReport.defName", lang); //$NON-NLS-1$
	}

	@Override
	public String getDescription(String lang) {
		return Messages.getString("MonitorReport.descr", lang); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	@Override
	protected byte[] genReport(Map<String, Object> params, String format)
			throws PelvoraException {

		// Taken before any work so that replaceParams gets the start time together with the params
		// once all parts are joined.
		long startTime = System.currentTimeMillis();

		final String lang = (String) params.get("locale"); //$NON-NLS-1$

		try {
			// A contractId that is not an Integer fails the cast, and a non-numeric localIp fails
			// parsing. Both errors go to the generic catch and come back wrapped in a
			// RuntimeException.
			final Integer contractId = (Integer)params.get("contractId"); //$NON-NLS-1$
			long localIp = 0;
			Object obj = params.get("localIp"); //$NON-NLS-1$
			if( obj != null)
				localIp = Long.parseLong(obj.toString());
		
			String templ = "";
			if( format.equals("html") ) //$NON-NLS-1$
				templ += loadTemplate(lang, HEADER_TEMPLATE); //$NON-NLS-1$
			
			// For example, contractId 0 with localIp 0 goes to genReport1. A null contractId with
			// a nonzero localIp goes to genReport2, with the contract id passed as 0.
			if( (contractId != null && contractId > 0) || localIp != 0)
				templ += genReport2((contractId!=null)?contractId:0, localIp, params, format);
			else
				templ += genReport1(params, format);
			templ += loadTemplate(lang, FOOTER_TEMPLATE); //$NON-NLS-1$

			templ = replaceParams(params,startTime,templ);

			return templ.getBytes("UTF-8"); //$NON-NLS-1$

		} catch (PelvoraException e) {
			logger.error(
					"Error of formation of the report " + getName(), e); //$NON-NLS-1$
			throw e;
		} catch (Exception e) {
			logger.error(
					"Error of formation of the report " + getName(), e); //$NON-NLS-1$
			throw new RuntimeException(e);
		}
	}

	private String genReport1(Map<String, Object> params, String format) throws Exception {

		final String lang = (String) params.get("locale"); //$NON-NLS-1$

		StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
		Properties prop = extractProperties(content);

		String templ = content.toString();
		templ = templ.replace("%TITLE%", prop.getProperty("title1")); //$NON-NLS-1$ //$NON-NLS-2$

		// The all-contracts layout has no single contract, so the name placeholder is blanked.
		templ = templ.replace("%CONTRACT_NAME%", ""); //$NON-NLS-1$

		StringBuilder sb = new StringBuilder();

		MonitorDAO dao = factory.getMonitorDAO();

		Date startDate = (Date)params.get("startDate");
		Date endDate = (Date)params.get("endDate");

		int recordCount = 0;
		Object obj = params.get("recordCount");
		if( obj != null)
			recordCount = Integer.parseInt(obj.toString());

		// genReport1 runs only when the request's localIp is 0, so the DAO query gets 0 here and a
		// null account list.
		long localIp = 0;
		long remoteIp = 0;
		obj = params.get("remoteIp");
		if( obj != null)
			remoteIp = Long.parseLong(obj.toString());

		int dsId = 0;
		obj = params.get("datasource");
		if( obj != null)
			dsId = Integer.parseInt(obj.toString());

		List<obj4_monitorinfo> list = dao.getList(startDate, endDate, null, localIp, remoteIp, dsId,
				(String)params.get("protocol"));
		List<MonitorItem> mList = new ArrayList<MonitorItem>();

		Map<String, MonitorItem> map = new HashMap<String, MonitorItem>();

		Map<Integer, obj4_acctunit> acctMap = new HashMap<Integer, obj4_acctunit>();
		// Each distinct account-unit id is collected once, so loadAcctUnits receives each id a
		// single time. The results are then indexed by id in acctMap.
		Set<Integer> acctSet = new HashSet<Integer>();
		for( obj4_monitorinfo o : list)
			acctSet.add(o.getAcctunit_id());
		int ids[] = new int[acctSet.size()];
		int n = 0;
		for( int id : acctSet)
			ids[n++] = id;
		for( obj4_acctunit a : loadAcctUnits(ids))
				acctMap.put(a.getId(), a);

		for( obj4_monitorinfo o : list) {
			obj4_acctunit acctunit = acctMap.get(o.getAcctunit_id());
			// Records whose account unit was not loaded add nothing to the report.
			if( acctunit == null)
				continue;
			long ip = acctunit.getIp();
			String lIp = longToIp(ip);
			int in = 0, out = 0;

			// The key joins the owning contract value and the account unit's address text. The
			// first record seen for a key fixes that row's local and remote addresses.
			MonitorItem m = map.get(""+acctunit.getOwning_contract() + lIp); //$NON-NLS-1$
			if( m == null) {
				m = new MonitorItem();
				map.put(""+acctunit.getOwning_contract() + lIp, m); //$NON-NLS-1$

				// Direction 1 takes the source as local and direction 2 takes the destination as
				// local. Any other direction keeps the account unit's address and leaves remote_ip
				// null. This branch also reassigns ip, and for a row that already exists ip stays
				// the account unit's address.
				if( o.getDirection() == 1) {
					ip = o.getIp_src();
					lIp = longToIp(ip);
					m.setLocal_ip(lIp);
					m.setRemote_ip(longToIp(o.getIp_dst()));
				} else if( o.getDirection() == 2) {
					ip = o.getIp_dst();
					lIp = longToIp(ip);
					m.setLocal_ip(lIp);
					m.setRemote_ip(longToIp(o.getIp_src()));
				} else
					m.setLocal_ip(lIp);
				
				m.setContract(acctunit.getHr_owning_contract());
			}

			// Direction 1 counts the bytes as out and direction 2 counts them as in. Otherwise ip
			// is compared with the record's addresses: if ip is 10 and the destination is 10 with
			// 200 bytes, in grows by 200. A record matching neither side adds 0.
			if( o.getDirection() == 1) {
				out = o.getBytes();
			} else if( o.getDirection() == 2) {
				in = o.getBytes();
			} else {
				if( o.getIp_dst() == ip)
					in = o.getBytes();
				else if( o.getIp_src() == ip)
					out = o.getBytes();
			}
			
			m.setIn(m.in + in);
			m.setOut(m.out + out);
		}
		mList.addAll(map.values());
		Collections.sort(mList);

		Properties styles = new Properties();
		// The relative path is resolved against the process working directory. The stream is
		// closed in finally even when load throws, and a missing style key renders as the text
		// "null".
		FileInputStream in = new FileInputStream("templates/traffic_styles.properties"); //$NON-NLS-1$
		try {
			styles.load(in);
		} finally {
			in.close();
		}
		String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		String style = " style=\"" + styles.getProperty("tdStyle") + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("<table cellpadding=\"0\" cellspacing=\"0\" ").append(tableStyle).append(" >"); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("<thead align=\"center\" >");
		sb.append("<tr>");
		sb.append("<th rowspan=\"2\" width=\"270px\" ").append(style).append(" >").append(prop.getProperty("contract")).append("</th>"); //$NON-NLS-1$
		sb.append("<th rowspan=\"2\" width=\"140px\" ").append(style).append(" >").append("IP</th>");
		sb.append("<th colspan=\"2\" ").append(style).append(" >").append(prop.getProperty("traffic")).append("</th>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("in")).append("</th>"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("out")).append("</th>"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("</tr>");
		sb.append("</thead>");

		sb.append("<tbody align=\"right\" >"); //$NON-NLS-1$
		
		// A recordCount of 0, or one above the row count, shows every row, so with 10 rows and
		// recordCount 3 only the top 3 totals appear. A negative count shows no rows.
		if( recordCount == 0 || recordCount > mList.size())
			recordCount = mList.size();
		for( int i = 0; i < recordCount; i++) {
			final MonitorItem m = mList.get(i);
			sb.append("<tr>");
			sb.append("<td").append(style).append(" align=\"left\" >").append(m.getContract()).append("</td>"); //$NON-NLS-1$
			sb.append("<td").append(style).append(" >").append((m.getLocal_ip() == null || m.getLocal_ip().length() == 0)?"&nbsp;":m.getLocal_ip()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append("<td").append(style).append(" >").append(m.getIn()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("<td").append(style).append(" >").append(m.getOut()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("</tr>"); //$NON-NLS-1$
		}
		templ = templ.replace("%CONTENT%", sb.toString()); //$NON-NLS-1$
		
		return templ;
	}
	
	/**
	 * contractId is 0 when none was given.
	 */
	private String genReport2(final int contractId, long localIp, Map<String, Object> params, String format) throws Exception {

		final String lang = (String) params.get("locale"); //$NON-NLS-1$

		StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
		Properties prop = extractProperties(content);

		String templ = content.toString();
		templ = templ.replace("%TITLE%", prop.getProperty("title2")); //$NON-NLS-1$ //$NON-NLS-2$

		StringBuilder sb = new StringBuilder();

		Date startDate = (Date)params.get("startDate");
		Date endDate = (Date)params.get("endDate");

		int recordCount = 0;
		Object obj = params.get("recordCount");
		if( obj != null)
			recordCount = Integer.parseInt(obj.toString());

		long remoteIp = 0;
		obj = params.get("remoteIp");
		if( obj != null)
			remoteIp = Long.parseLong(obj.toString());

		int dsId = 0;
		obj = params.get("datasource");
		if( obj != null)
			dsId = Integer.parseInt(obj.toString());

		int accts[] = null;
		// The contract lookup runs only when localIp is 0. If localIp is set, accts stays null and
		// the contract name is blank even when a contractId was given.
		if( localIp == 0 && contractId > 0) {
		@SuppressWarnings("unchecked")
		com.pelvora.pelvora4.types.collection<obj4_contract> coll = (com.pelvora.pelvora4.types.collection)
			factory.getObjCollection("id="+contractId, 1, 1, "contract"); //$NON-NLS-1$
		// The collection is fetched with the filter id=contractId, so a null result means no such
		// contract, and a localized PelvoraException is thrown.
		final obj4_contract contract = coll.getById(contractId);
		if( contract == null)
			throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang)+contractId+ //$NON-NLS-1$
					Messages.getString("CustomerReport.not_found", lang)); //$NON-NLS-1$
		// The contract's account-unit list, split into ids, limits the DAO query to that
		// contract's units.
		accts = splitList(contract.getAcctunit_list());
		templ = templ.replace("%CONTRACT_NAME%", contract.getName()); //$NON-NLS-1$
		} else
			templ = templ.replace("%CONTRACT_NAME%", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		MonitorDAO dao = factory.getMonitorDAO();

		List<obj4_monitorinfo> list = dao.getList(startDate, endDate, accts, localIp, remoteIp, dsId,
				(String)params.get("protocol"));
		List<MonitorItem> mList = new ArrayList<MonitorItem>();

		Map<String, MonitorItem> map = new HashMap<String, MonitorItem>();
		Map<Integer, obj4_acctunit> acctMap = new HashMap<Integer, obj4_acctunit>();

		for( obj4_monitorinfo o : list) {
			// Account units are loaded one at a time on first use and cached by id. An id that
			// loads as null is never cached, so it is looked up again for every record that
			// carries it.
			obj4_acctunit acctunit = acctMap.get(o.getAcctunit_id());
			if( acctunit == null) {
				acctunit = loadAcctUnit(o.getAcctunit_id());
				if( acctunit != null)
					acctMap.put(acctunit.getId(), acctunit);
			}
			if( acctunit == null)
				continue;
			// A requested localIp overrides the account unit's address. This ip matters only for
			// records whose direction is neither 1 nor 2.
			final long ip = (localIp == 0) ? acctunit.getIp() : localIp;
			String lIp = longToIp(ip);
			String rIp = ""; //$NON-NLS-1$
			int in = 0, out = 0;
			// Direction 1 makes the source local, the destination remote and the bytes out, and
			// direction 2 does the reverse. For other directions, lIp stays the text of ip and the
			// remote address is whichever side does not match it. If neither side matches, the row
			// is still created with an empty remote address and gains no bytes.
			if( o.getDirection() == 1) {
				rIp = longToIp(o.getIp_dst());
				lIp = longToIp(o.getIp_src());
				out = o.getBytes();
			} else if( o.getDirection() == 2) {
				rIp = longToIp(o.getIp_src());
				lIp = longToIp(o.getIp_dst());
				in = o.getBytes();
			} else {
				if( o.getIp_dst() == ip) {
					rIp = longToIp(o.getIp_src());
					in = o.getBytes();
				} else if( o.getIp_src() == ip) {
					rIp = longToIp(o.getIp_dst());
					out = o.getBytes();
				}
			}

			// Local and remote texts are joined with a separator to form the key, so each
			// distinct pair keeps its own row.
			MonitorItem m = map.get(lIp+"|"+rIp); //$NON-NLS-1$
			if( m == null) {
				m = new MonitorItem();
				m.setLocal_ip(lIp);
				m.setRemote_ip(rIp);
				map.put(lIp+"|"+rIp, m); //$NON-NLS-1$
			}
			// Sums go through the getters and setters, whereas genReport1 reads the fields
			// directly; the result is the same.
			m.setIn(m.getIn() + in);
			m.setOut(m.getOut() + out);
		}
		mList.addAll(map.values());
		Collections.sort(mList);

		Properties styles = new Properties();
		FileInputStream in = new FileInputStream("templates/traffic_styles.properties"); //$NON-NLS-1$
		try {
			styles.load(in);
		} finally {
			in.close();
		}
		String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		String style = " style=\"" + styles.getProperty("tdStyle") + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("<table cellpadding=\"0\" cellspacing=\"0\" ").append(tableStyle).append(" >"); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("<thead align=\"center\" >");
		sb.append("<tr>");
		sb.append("<th rowspan=\"2\" width=\"180px\" ").append(style).append(" >").append(prop.getProperty("localIP")).append("</th>"); //$NON-NLS-1$
		sb.append("<th rowspan=\"2\" width=\"180px\" ").append(style).append(" >").append(prop.getProperty("remoteIP")).append("</th>"); //$NON-NLS-1$
		sb.append("<th colspan=\"2\" ").append(style).append(" >").append(prop.getProperty("traffic")).append("</th>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("in")).append("</th>");
		sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("out")).append("</th>");
		sb.append("</tr>");
		sb.append("</thead>");

		sb.append("<tbody align=\"right\" >"); //$NON-NLS-1$
		
		// The cap works the same way as in genReport1.
		if( recordCount == 0 || recordCount > mList.size())
			recordCount = mList.size();
		for( int i = 0; i < recordCount; i++) {
			final MonitorItem m = mList.get(i);
			sb.append("<tr>");
			sb.append("<td").append(style).append(" >").append((m.getLocal_ip() == null || m.getLocal_ip().length() == 0)?"&nbsp;":m.getLocal_ip()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append("<td").append(style).append(" >").append((m.getRemote_ip() == null || m.getRemote_ip().length() == 0)?"&nbsp;":m.getRemote_ip()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append("<td").append(style).append(" >").append(m.getIn()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("<td").append(style).append(" >").append(m.getOut()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("</tr>"); //$NON-NLS-1$
		}
		templ = templ.replace("%CONTENT%", sb.toString()); //$NON-NLS-1$
		
		return templ;
	}

	/**
	 * A new list is built on each call, so callers may change it without affecting later calls.
	 */
	@Override
	public Collection<String> getParams() {
		final List<String> list = new ArrayList<String>();
		list.add("period"); //$NON-NLS-1$
		list.add("startDate"); //$NON-NLS-1$
		list.add("endDate"); //$NON-NLS-1$
		list.add("contractId"); //$NON-NLS-1$
		list.add("localIp"); //$NON-NLS-1$
		list.add("remoteIp"); //$NON-NLS-1$
		list.add("protocol"); //$NON-NLS-1$
		list.add("datasource"); //$NON-NLS-1$
		list.add("recordCount"); //$NON-NLS-1$
		return list;
	}

}
