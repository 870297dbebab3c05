/*
 * Deletes monitor and utilization records older than a cutoff, then renders an HTML summary of how
 * many rows were removed. The cutoff is the current time moved back by periodCount days, months or
 * years. The deletion can be narrowed to deleted services chosen by service id, by contract, or by
 * contract group; with no filter, every deleted service is included. Control runs in order: load
 * the template and its label properties, compute the cutoff, pick the service collection, gather
 * acctunit ids, call the two DAOs, fill %CONTENT% and the other placeholders, and return UTF-8
 * bytes.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ClearDBReport extends AbstractReportService implements
		IReportService {

	/**
	 * Key of the request parameter that says how many periods back the cutoff lies; it is read as
	 * a String and parsed, so a missing value fails with NumberFormatException before anything is
	 * deleted.
	 */
	private static final String PERIOD_COUNT = "periodCount";

	public static final String CONTENT_TEMPLATE = "templates/cleardb_content.html";

	public ClearDBReport() {
		super();
	}

	public ClearDBReport(ReportServiceFactoryImpl factory) {
		super();
		setFactory(factory);
	}

	public String getDescription(String lang) {
		return Messages.getString("ClearDBReport.description", lang);
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("ClearDBReport.name", lang);
	}

	/**
	 * genReport needs periodCount and period; contractGroupId, contractId and serviceId are
	 * optional filters.
	 */
	public Collection<String> getParams() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(PERIOD_COUNT);
		list.add("period");
		list.add("contractGroupId");
		list.add("contractId");
		list.add("serviceId");
		return list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected byte[] genReport(Map<String, Object> params, String format)
			throws PelvoraException {
		long startTime = System.currentTimeMillis();

		String lang = (String) params.get("locale");
		String templ = "";
		// Load template
		StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
		// The labels delete, monCount and utilCount used in the summary come from these
		// properties, which are extracted from the same template content that is then appended to
		// templ.
		Properties prop = extractProperties(content);
		templ += content;
		// -- Clear database --
		int count = Integer.parseInt((String) params.get(PERIOD_COUNT));
		String periodName = (String) params.get("period");
		Period period = Period.valueOf(periodName);

		// set time
		Calendar calendar = Calendar.getInstance();

		// Calendar is lenient by default, so a negative field rolls back across boundaries: with
		// period MONTH, count 3 and the current month February (MONTH 1), MONTH becomes -2, which
		// gives November of the previous year with the same day and time of day.
		if (period.equals(Period.DAY)) {
			calendar.set(Calendar.DAY_OF_YEAR,
					calendar.get(Calendar.DAY_OF_YEAR) - count);
		} else if (period.equals(Period.MONTH)) {
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - count);
		} else if (period.equals(Period.YEAR)) {
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - count);
		} else {
			throw new PelvoraException("Invalid period");
		}

		// Records older than this instant are the ones deleted below, and the same value fills
		// %endDate%.
		Date endDate = calendar.getTime();
		templ = replace(templ, "%endDate%", df.format(endDate));

		int serviceId[] = null;

		int contractGroupId = 0;
		Object param = params.get("contractGroupId");
		if (param != null) {
			contractGroupId = Integer.parseInt(param.toString());
		}
		// contractId is cast directly and must arrive as an Integer, while contractGroupId and
		// serviceId are parsed from their string form; an absent key leaves that filter off (null
		// or 0).
		Integer contractId = (Integer) params
				.get("contractId");
		int srvId = 0;
		param = params.get("serviceId");
		if (param != null) {
			srvId = Integer.parseInt(param.toString());
		}

		try {
			// Check if Contract Id is set
			obj4_contract contract = null;
			if (contractId != null && contractId > 0) {
				collection<obj4_contract> coll = (collection) factory.getObjCollection("deleted=true and id=" + contractId,
                        1, 1, "contract");
				if (coll.size() > 0) {
					contract = coll.getById(contractId);
					templ = replace(templ, "%CONTRACT_NAME%", contract.getName());
				}
			}

			// Check if Service Id is set
			collection<obj4_service> srv = null;
			// The filters are exclusive and checked in priority order: a service id wins over a
			// contract id, which wins over a contract group. The contract name is still filled
			// whenever a contract is found above.
			if (srvId > 0) {
				serviceId = new int[] { srvId };
				srv = (collection) factory.getObjCollection("deleted=true and id=" + srvId, 1, Integer.MAX_VALUE, "service");
				obj4_service service = srv.getById(srvId);
				if (service != null) {
					templ = replace(templ, "%SERVICE_NAME%", service.getHr());
				}
			} else if (contractId != null && contractId > 0) {
				// These are all deleted services of the contract; if there are none, srv is empty
				// and both deletions below get empty id sets.
				srv = (collection) factory.getObjCollection("deleted=true and contract_id=" + contractId, 1,
                        Integer.MAX_VALUE, "service");

				serviceId = new int[srv.size()];
				int i = 0;
				for (obj4_service obj : srv.values()) {
					serviceId[i++] = obj.getId();
				}
			} else {
				// Check if Contract Group Id is set
				if (contractGroupId > 0) {
					collection<obj4_cgroup> groupList = (collection) factory.getObjCollection("deleted=true and id=" + contractGroupId,
                            1, 1, "cgroup");

					// The group is fetched by key with get rather than getById, and its name is
					// read only when the group was found.
					obj4_cgroup contractGroup = groupList.get(contractGroupId);
					if (contractGroup != null) {
						templ = replace(templ, "%CONTRACT_GROUP_NAME%",
								contractGroup.getName());
					}

					// Get services
					srv = (collection) factory.getGroupElements("deleted=true",
							contractGroupId, 1, Integer.MAX_VALUE, 
                            "service");
					serviceId = new int[srv.size()];
					int i = 0;
					for (obj4_service obj : srv.values()) {
						serviceId[i++] = obj.getId();
					}
				} else {
					// With no filter set, every deleted service is selected.
					srv = (collection) factory.getObjCollection("deleted=true", 1, Integer.MAX_VALUE, "service");
				}
			}

			// Cleanup remaining variable not replaced
			templ = templ.replace("%CONTRACT_NAME%", "");
			templ = templ.replace("%CONTRACT_GROUP_NAME%", "");
			templ = templ.replace("%SERVICE_NAME%", "");
			
			// Utilization rows are deleted by service id, which are the keys of srv, while monitor
			// rows are deleted by the acctunit ids gathered next.
			Set<Integer> services = (Set) srv.keySet();
			// Gather accts
			Set<Integer> accts = new HashSet<Integer>();
			// Each service's acctunit list is split into ids; the HashSet drops ids shared by
			// several services, so each acctunit is passed once.
			for (obj4_service s : srv.values()) {
				for (int acctId : splitList(s.getAcctunit_list())) {
					accts.add(acctId);
				}
			}
			
			// Delete monitor data older than endDate
			int monCount = factory.getMonitorDAO().delete(endDate, accts);
			// Delete utilization data older than endDate
			int utilCount = factory.getUtilizationDAO().delete(endDate, services);

			StringBuilder sb = new StringBuilder();
			sb.append("<div>");
			// Text
			sb.append(prop.getProperty("delete")).append("<br>");
			sb.append(prop.getProperty("monCount")).append(": ")
					.append(monCount).append("<br>");
			sb.append(prop.getProperty("utilCount")).append(": ")
					.append(utilCount).append("<br>");
			sb.append("</div>");
			templ = templ.replace("%CONTENT%", sb.toString());
			// replaceParams receives the request parameters and the startTime taken at entry; its
			// result is the final page text.
			templ = replaceParams(params, startTime, templ);

			return templ.getBytes("UTF-8");
		} catch (Exception e) {
			// Every failure, including PelvoraException, is wrapped unchecked, so callers cannot
			// tell validation errors from database errors.
			logger.error("Error of formation of the report " + getName(), e);
			throw new RuntimeException(e);
		}
	}

}
