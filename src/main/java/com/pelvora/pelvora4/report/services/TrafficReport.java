/*
 * Builds the traffic statistics report. genReport joins the header, content and footer templates,
 * picks which services to cover from the request parameters, loads utilization rows through the
 * factory's utilization DAO, and folds them into a TreeMap of Traffic entries. initTrafficList
 * makes one entry per service for the summary. initDetailTrafficList makes one entry per service
 * per day, pre-filling empty days when the period spans more than one day. genSumReport or
 * genDetailReport then renders that map as an HTML table that replaces %CONTENT%, and TrafficKey
 * ordering (service, then midnight-truncated date) gives the detail table its grouping.
 */
package com.pelvora.pelvora4.report.services;

import and.util.Utilities;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Отчет по статистике трафика.
 */
public class TrafficReport extends AbstractReportService implements IReportService {
    
    /**
     * Leaves factory unset. genReport and both list builders dereference factory, so an instance
     * made this way needs a factory before a report is generated.
     */
    public TrafficReport() {
    }
    
    /**
     * Stores the factory that supplies object collections, group elements, the utilization DAO and
     * the in/out traffic keys used during report generation.
     */
    public TrafficReport(ReportServiceFactoryImpl factory) {
        setFactory(factory);
    }

    /**
     * Looks up the localized description under the TrafficReport.description key for the given
     * language.
     */
    @Override
	public String getDescription(String lang) {
        return Messages.getString("TrafficReport.description", lang);
    }
    

    /**
     * Same lookup as getDescription but with the TrafficReport.name key, giving the report's
     * default name.
     */
    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("TrafficReport.name", lang);
    }

    /**
     * Lists the parameter names the report accepts. genReport reads each of them from the params
     * map under the same name, so renaming one here needs the matching change there.
     */
    @Override
    public Collection<String> getParams() {
        List<String> list = new ArrayList<String>();
        
        list.add("period");
        list.add("startDate");
        list.add("endDate");
        list.add("contractGroupId");
        list.add("contractId");
        list.add("serviceId");
        list.add("tariffId");
        
        // totalReport selects the summary table when its string value parses as true; any other
        // value, including a missing one (Boolean.parseBoolean gives false for null), gives the
        // detailed per-day table.
        list.add("totalReport");
        
        return list;
    }



    @SuppressWarnings("unchecked")
    @Override
    protected byte[] genReport(Map<String, Object> params, String format) {
        // The start time is captured before any work so it can be handed to replaceParams along
        // with the finished template.
        long startTime = System.currentTimeMillis();
        String  lang = (String) params.get("locale");
        // The template is built in a fixed order of header, content and footer, and placeholders
        // from all three are replaced in the combined string afterwards.
        String templ = "";
        
        // Only the html format gets the header; other formats start directly with the content
        // template.
        if (format.equals("html")) {
            StringBuilder header = loadTemplate(lang, HEADER_TEMPLATE);
            templ += header;
        }
        //Loading template content
        StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
        
        //Extract properties from the template content
        Properties prop = extractProperties(content);
        
        // Table heading labels (date, service, in, out, amount, cost, service_total, total) are
        // read from prop, which was extracted from the content template before it was appended
        // here.
        templ += content;
        
        //Loading footer template
        StringBuilder footer = loadTemplate(lang, FOOTER_TEMPLATE);
        templ += footer;

        // Either date may be null. The detailed branch may fill them from the data, while the
        // summary branch passes them on as given.
        Date startDate = (Date)params.get("startDate");
        Date endDate   = (Date)params.get("endDate");
        
        //Результат это сводный или детальный отчет
        boolean     totalReport  = Boolean.parseBoolean((String) params.get("totalReport"));
        
        //получаем набор параметров, предназначеных для сужения выборки услуг
        //contractGroupId - идентификатор группы связки, contractId - идентификатор связки
        try {
            // Stays null when no service, contract or group filter applies, so the DAO calls get
            // no id list in that case; otherwise it holds the ids of the selected services.
            int[]       serviceId         = null;
            
            int         contractGroupId = 0; 
            // contractGroupId, tariffId and serviceId are parsed from toString(), so a String or a
            // number is accepted. Absent values stay 0, and the branches below treat a group or
            // service id of 0 as not set.
            Object p = params.get("contractGroupId");
            if (p != null) {
                contractGroupId = Integer.parseInt(p.toString());
            }
            // contractId, unlike the other ids, is cast directly, so it must already be an Integer
            // or be absent.
            Integer     contractId      = (Integer)params.get("contractId");
            int tariffId = 0;
            p = params.get("tariffId");
            if (p != null) {
                tariffId = Integer.parseInt(p.toString());
            }
            
            int serviceIdP = 0;
            p = params.get("serviceId");
            if (p != null) {
                serviceIdP = Integer.parseInt(p.toString());
            }
            
            obj4_contract contract = null;
            // The contract lookup fetches at most one object by id; when one is found, its name
            // fills %CONTRACT_NAME% in the template.
            if (contractId != null && contractId > 0) {
                collection<obj4_contract> coll = (collection<obj4_contract>) factory.getObjCollection("id="+contractId, 1, 1, "contract");
                if (coll.size() > 0) {
                    contract = coll.getById(contractId);
                    templ = replace(templ, "%CONTRACT_NAME%", contract.getName());
                }
            }
            
            collection<obj4_service> serviceColl = null;
            // Service selection has a fixed priority: an explicit serviceId wins, then the
            // contract's services, then the contract group's members, and finally all services
            // with no id filter. Example: serviceId=7 with contractId=3 reports only service 7.
            if (serviceIdP > 0) {
                serviceId   = new int[]{serviceIdP};
                serviceColl = (collection<obj4_service>) factory.getObjCollection("id="+serviceIdP, 1, Integer.MAX_VALUE, "service");
            } else
            if (contract != null) {
                serviceColl = (collection<obj4_service>) factory.getObjCollection("contract_id="+contractId, 1, Integer.MAX_VALUE, "service");
                // The id array is sized from the collection and filled in its iteration order.
                serviceId   = new int[serviceColl.size()];
                int i = 0;
                for (obj4_service obj : serviceColl.values()) {
                    serviceId[i++] = obj.getId();
                }
            } else
            if (contractGroupId > 0) {
                // The group name fills %CONTRACT_GROUP_NAME%, and the group's service members are
                // then fetched to form the id filter.
                collection<obj4_cgroup> groupList = (collection<obj4_cgroup>) factory.getObjCollection("id="+contractGroupId, 1, 1, "cgroup");
                obj4_cgroup group = groupList.get(contractGroupId);
                templ = replace(templ, "%CONTRACT_GROUP_NAME%", group.getName());
                serviceColl = (collection<obj4_service>) factory.getGroupElements("", contractGroupId, 1, Integer.MAX_VALUE, "service");
                serviceId   = new int[serviceColl.size()];
                int i = 0;
                for (obj4_service obj : serviceColl.values()) {
                    serviceId[i++] = obj.getId();
                }
            } else {
                //получим весь список услуг
                serviceColl = (collection<obj4_service>) factory.getObjCollection("", 1, Integer.MAX_VALUE, "service");
            }
            
            // Any name placeholder not filled above is cleared here so the marker text never
            // reaches the output.
            templ = templ.replace("%CONTRACT_NAME%", "");
            templ = templ.replace("%CONTRACT_GROUP_NAME%", "");

            
            
            // Cell and table styles are read on every call from a path relative to the process
            // working directory; the stream is closed in finally even if loading fails.
            Properties styles = new Properties();
            FileInputStream in = new FileInputStream("templates/traffic_styles.properties");
            try {
                styles.load(in);
            } finally {
                in.close();
            }

            String table;
            // Summary mode uses the DAO's summed rows and one map entry per service; detail mode
            // uses per-period rows and one entry per service per day.
            if (totalReport) {
                List<obj4_utilization> list = factory.getUtilizationDAO().getSumList(startDate, endDate, serviceId);
                Map<TrafficKey, Traffic> trafficList = initTrafficList(startDate, endDate, serviceColl, list, tariffId);
                table = genSumReport(prop, trafficList, styles);
            } else {
                List<obj4_utilization> list = factory.getUtilizationDAO().getList(startDate, endDate, serviceId);
                // With no rows the dates are left as given, so a missing date stays null.
                if (list.size() > 0) {
                    // Missing bounds are taken from the first and last returned rows and written
                    // back into params so replaceParams sees concrete dates.
                    if (startDate == null) {
                        startDate = list.get(0).getPeriod();
                        params.put("startDate", startDate);
                    }
                    if (endDate == null) {
                        endDate = list.get(list.size() - 1).getPeriod();
                        params.put("endDate", endDate);
                    }
                }

                Map<TrafficKey, Traffic> trafficList = initDetailTrafficList(startDate, endDate, serviceColl, list, tariffId);
                table = genDetailReport(prop, trafficList, styles);
            }

            // The generated table replaces %CONTENT%; the remaining parameter placeholders are
            // handled by replaceParams.
            templ = templ.replace("%CONTENT%", table);
            
            templ = replaceParams(params, startTime, templ);
            
            // The output bytes are UTF-8 whatever the requested format.
            return templ.getBytes("UTF-8");
            
        } catch (Exception e) {
            // Any failure, such as a missing styles file or a non-numeric id parameter, is logged
            // with the report name and rethrown unchecked with the original as cause.
            logger.error("Error of formation of the report " + getName(), e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Формируем детальный отчет
     */
    private String genDetailReport(Properties prop, Map<TrafficKey, Traffic> trafficList, Properties styles) {
        // Renders a five-column table of date, incoming amount and cost, and outgoing amount and
        // cost. A service header row comes before each service's days, a subtotal row after them,
        // and one grand total at the end.
        StringBuilder sb = new StringBuilder();
        String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
        String style = " style=\"" + styles.getProperty("tdStyle") + "\"";
        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" " + tableStyle + " >");
        sb.append("<thead align=\"center\" >");
        sb.append("<tr>");
        sb.append("<th rowspan=\"2\" width=\"115px\" " + style + " >").append(prop.getProperty("date")).append("</th>");
        sb.append("<th colspan=\"2\" " +style + " >").append(prop.getProperty("in")).append("</th>");
        sb.append("<th colspan=\"2\" " +style + " >").append(prop.getProperty("out")).append("</th>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("amount")).append("</th>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("cost")).append("</th>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("amount")).append("</th>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("cost")).append("</th>");
        sb.append("</tr>");
        sb.append("</thead>");
        sb.append("<tbody align=\"right\" >");

        // groupSum carries one service's running totals and is reset field by field after
        // printing; reportSum accumulates across all services and is never reset.
        Traffic groupSum = new Traffic();
        Traffic reportSum = new Traffic();
        int currentServiceId = 0;
        // Iteration follows TrafficKey ordering, service id first and then date, so all days of a
        // service are contiguous and a change of serviceId marks a group boundary.
        for (Traffic traffic : trafficList.values()) {
            if (traffic.serviceId != currentServiceId) {
                // The first service has no previous group, so no subtotal precedes it; this is why
                // currentServiceId starts at 0.
                if (currentServiceId > 0) {
                    sb.append("<tr>");
                    sb.append("<td align=\"left\" " + style + " ><b>").append(prop.getProperty("service_total")).append("</b></td>");
                    sb.append("<td").append(style).append(" >").append("<b>").append(groupSum.getInAmount()).append("</b></td>");
                    // Each field is zeroed right after its getter has been printed, leaving
                    // groupSum empty for the next service.
                    groupSum.inamount = 0;
                    sb.append("<td").append(style).append(" >").append("<b>").append(groupSum.getIncost()).append("</b></td>");
                    groupSum.incost = 0;
                    sb.append("<td").append(style).append(" >").append("<b>").append(groupSum.getOutAmount()).append("</b></td>");
                    groupSum.outamount = 0;
                    sb.append("<td").append(style).append(" >").append("<b>").append(groupSum.getOutcost()).append("</b></td>");
                    groupSum.outcost = 0;
                    sb.append("</tr>");
                }
                sb.append("<tr>");
                sb.append("<td colspan=\"5\"  align=\"left\"").append(style).append(" >");
                sb.append(traffic.serviceName);
                sb.append("</td>");
                sb.append("</tr>");
                currentServiceId = traffic.serviceId;
            }
            
            sb.append("<tr>");
            // Each day row prints the midnight-truncated key date formatted with df.
            sb.append("<td").append(style).append(" >").append(df.format(traffic.date)).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getInAmount()).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getIncost()).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getOutAmount()).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getOutcost()).append("</td>");
            
            // Totals add the raw fields rather than the getter results, so costs are summed before
            // rounding and amounts before formatting.
            groupSum.inamount += traffic.inamount;
            groupSum.incost += traffic.incost;

            groupSum.outamount += traffic.outamount;
            groupSum.outcost += traffic.outcost;

            reportSum.inamount += traffic.inamount;
            reportSum.incost += traffic.incost;

            reportSum.outamount += traffic.outamount;
            reportSum.outcost += traffic.outcost;
            
            sb.append("</tr>");
        }
        // Closes the last service's group, which the loop cannot do because no later service
        // change follows it; skipped when the map was empty.
        if (currentServiceId > 0) {
            sb.append("<tr>");
            sb.append("<td align=\"left\" " + style + " ><b>").append(prop.getProperty("service_total")).append("</b></td>");
            sb.append("<td").append(style).append(" ><b>").append(groupSum.getInAmount()).append("</b></td>");
            groupSum.inamount = 0;
            sb.append("<td").append(style).append(" ><b>").append(groupSum.getIncost()).append("</b></td>");
            groupSum.incost = 0;
            sb.append("<td").append(style).append(" ><b>").append(groupSum.getOutAmount()).append("</b></td>");
            groupSum.outamount = 0;
            sb.append("<td").append(style).append(" ><b>").append(groupSum.getOutcost()).append("</b></td>");
            groupSum.outcost = 0;
            sb.append("</tr>");
        }
        // The grand total row is printed even for an empty map, then built from an untouched
        // reportSum.
        sb.append("<tr>");
        sb.append("<td align=\"left\" " + style + " ><b>").append(prop.getProperty("total")).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getInAmount()).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getIncost()).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getOutAmount()).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getOutcost()).append("</b></td>");
        sb.append("</tr>");
        
        sb.append("</tbody>");
        sb.append("</table>");
        
        return sb.toString();
    }
    
    /**
     * Формируем сводный отчет
     */
    private String genSumReport(Properties prop, Map<TrafficKey, Traffic> trafficList, Properties styles) {
        // Same table layout as the detailed report, but the first column is the service name and
        // each map entry is one row, listed in ascending service id order.
        StringBuilder sb = new StringBuilder();
        String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
        String style = " style=\"" + styles.getProperty("tdStyle") + "\"";
        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" " + tableStyle + " >");
        sb.append("<thead align=\"center\" >");
        sb.append("<tr>");
        sb.append("<th rowspan=\"2\" width=\"300px\" " + style + " >").append(prop.getProperty("service")).append("</th>");
        sb.append("<th colspan=\"2\" " + style + " >").append(prop.getProperty("in")).append("</th>");
        sb.append("<th colspan=\"2\" " + style + " >").append(prop.getProperty("out")).append("</th>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("amount")).append("</th>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("cost")).append("</th>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("amount")).append("</th>");
        sb.append("<th width=\"121px\" " + style + " >").append(prop.getProperty("cost")).append("</th>");
        sb.append("</tr>");
        sb.append("</thead>");
        sb.append("<tbody align=\"right\" >");

        // Only a grand total is needed here, since each row is already one service's total.
        Traffic reportSum = new Traffic();
        
        for (Traffic traffic : trafficList.values()) {
            sb.append("<tr>");
            sb.append("<td").append(style).append(" align=\"left\" >").append(traffic.serviceName).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getInAmount()).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getIncost()).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getOutAmount()).append("</td>");
            sb.append("<td").append(style).append(" >").append(traffic.getOutcost()).append("</td>");
            
            // Raw unrounded fields are summed, as in the detailed report.
            reportSum.inamount += traffic.inamount;
            reportSum.incost += traffic.incost;
            reportSum.outamount += traffic.outamount;
            reportSum.outcost += traffic.outcost;
            
            sb.append("</tr>");
        }
        
        sb.append("<tr>");
        sb.append("<td align=\"left\" " + style + " ><b>").append(prop.getProperty("total")).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getInAmount()).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getIncost()).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getOutAmount()).append("</b></td>");
        sb.append("<td").append(style).append(" ><b>").append(reportSum.getOutcost()).append("</b></td>");
        sb.append("</tr>");
        
        sb.append("</tbody>");
        sb.append("</table>");
        
        return sb.toString();
    }

    /*
     * Формируем список дней для детального отчета с обязательным включением граничных дней с данными
     */
    private Map<TrafficKey, Traffic> initDetailTrafficList(Date startDate, Date endDate, collection<obj4_service> serviceColl, List<obj4_utilization> list, int tariffId) throws Exception {
        // The TreeMap keeps entries sorted by TrafficKey.compareTo, which the detail renderer
        // depends on. Each Traffic is stored as both key and value, so later lookups by a plain
        // TrafficKey find and update it.
        Map<TrafficKey, Traffic> trafficList = new TreeMap<TrafficKey, Traffic>();
        
        // inOutKey[0] holds the service keys counted as incoming and inOutKey[1] those counted as
        // outgoing, for the given tariff.
        Collection[] inOutKey = factory.getTrafficInOutKeys(tariffId);
        
        // 86400000 ms = one day
        if (startDate != null && endDate != null && (endDate.getTime() - startDate.getTime() ) / 86400000L > 1) {
            // Empty days are pre-filled only when the whole-day span exceeds one. For example, 1
            // Jan 15:00 to 4 Jan 09:00 is 2.75 days, truncated to 2, so it qualifies, while 1 Jan
            // to 2 Jan gives 1 and does not. Both bounds are then truncated to midnight in the
            // default time zone.
            Calendar c1 = Calendar.getInstance();
            
            c1.setTime(startDate);
            c1.set(Calendar.MILLISECOND, 0);
            c1.set(Calendar.SECOND, 0);
            c1.set(Calendar.MINUTE, 0);
            c1.set(Calendar.HOUR_OF_DAY, 0);

            Calendar c2 = Calendar.getInstance();
            c2.setTime(endDate);
            c2.set(Calendar.MILLISECOND, 0);
            c2.set(Calendar.SECOND, 0);
            c2.set(Calendar.MINUTE, 0);
            c2.set(Calendar.HOUR_OF_DAY, 0);

            // serviceSet makes the filling run once per service that has at least one row;
            // services without any utilization rows get no days at all.
            Set<Integer>    serviceSet = new HashSet<Integer>();
            
            //Заполним набор записей во всех случаях 
            for (obj4_utilization obj : list) {
                if ( !serviceSet.contains(obj.getService_id())) {
                    obj4_service srv = serviceColl.getById(obj.getService_id());
                    String serviceName;
                    if (srv != null) {
                        // The display name joins the service's contract, accounting unit and
                        // tariff fields; ids absent from serviceColl show as Unknown.
                        serviceName = srv.getHr_contract()+", "+srv.getHr_acctunit()+", "+srv.getHr_tariff();
                    } else {
                        serviceName = "Unknown";
                    }
                    
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(c1.getTimeInMillis());
                    // The range includes both ends, so 1 Jan to 4 Jan at midnight creates four
                    // rows per service. Adding one to DAY_OF_YEAR relies on Calendar's default
                    // lenient mode to roll over month and year ends.
                    while(c.getTimeInMillis() <= c2.getTimeInMillis()) {
                        Traffic newt = new Traffic(c.getTime(), obj.getService_id());
                        
                        newt.serviceName = serviceName;
                        
                        trafficList.put(newt,  newt);
                        c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR)+1);
                    }
                    serviceSet.add(obj.getService_id());
                }
            }
        }
        
        // This second pass adds each row's volume and cost to its day entry. Keys are truncated to
        // midnight, so several rows for the same service and day merge into one entry.
        for (obj4_utilization obj : list) {
            Traffic t = trafficList.get(new TrafficKey(obj.getPeriod(), obj.getService_id()));
            // A row outside the pre-filled range, or any row when no pre-fill ran, gets its own
            // entry created here on demand.
            if (t == null) {
                t = new Traffic(obj.getPeriod(), obj.getService_id());
                
                obj4_service srv = serviceColl.getById(obj.getService_id());
                String serviceName;
                if (srv != null) {
                    serviceName = srv.getHr_contract()+", "+srv.getHr_acctunit()+", "+srv.getHr_tariff();
                } else {
                    serviceName = "Unknown";
                }
                t.serviceName = serviceName;
                
                trafficList.put(t, t);
                logger.debug("Not found Traffic: period=" + obj.getPeriod() + ", serviceId="+obj.getService_id());
            }
            // A key present in both sets counts only as incoming; a key in neither is ignored, so
            // its volume and cost appear nowhere in the report.
            if (inOutKey[0].contains(obj.getService_key())) {
                t.inamount += obj.getService_volume();
                t.incost += obj.getCost();
            } else if (inOutKey[1].contains(obj.getService_key())) {
                t.outamount += obj.getService_volume();
                t.outcost += obj.getCost();
            }
        }
        
        return trafficList;
    }

    /**
     * Builds the summary map: every row of a service is folded into a single entry keyed by that
     * service and the start date.
     */
    private Map<TrafficKey, Traffic> initTrafficList(Date startDate, Date endDate, collection<obj4_service> serviceColl, List<obj4_utilization> list, int tariffId) throws Exception {
        Map<TrafficKey, Traffic> trafficList = new TreeMap<TrafficKey, Traffic>();
        
        Collection[] inOutKey = factory.getTrafficInOutKeys(tariffId);
        
        // The summary key date only groups rows and is never printed.
        if (startDate == null) {
            // The epoch replaces a missing start so the TrafficKey constructor always receives a
            // date.
            startDate = new Date(0);
        }
        
        for (obj4_utilization obj : list) {
            // All keys share the same date, so this lookup in effect groups by service id alone.
            Traffic t = trafficList.get(new TrafficKey(startDate, obj.getService_id()));
            if (t == null) {
                t = new Traffic(startDate, obj.getService_id());
                
                obj4_service srv = serviceColl.getById(obj.getService_id());
                String serviceName;
                if (srv != null) {
                    serviceName = srv.getHr_contract()+", "+srv.getHr_acctunit()+", "+srv.getHr_tariff();
                } else {
                    serviceName = "Unknown";
                }
                t.serviceName = serviceName;
                
                trafficList.put(t, t);
            }
            // Same in/out classification as in the detailed list: incoming is checked first, and
            // keys in neither set are skipped.
            if (inOutKey[0].contains(obj.getService_key())) {
                t.inamount += obj.getService_volume();
                t.incost += obj.getCost();
            } else if (inOutKey[1].contains(obj.getService_key())) {
                t.outamount += obj.getService_volume();
                t.outcost += obj.getCost();
            }
        }
        
        return trafficList;
    }
    
    /**
     * Relative template paths passed to loadTemplate; the header is used only for html output.
     */
    public static final String HEADER_TEMPLATE = "templates/report_header.html";
    public static final String CONTENT_TEMPLATE = "templates/traffic_content.html";
    public static final String FOOTER_TEMPLATE = "templates/report_footer.html";
    
    /**
     * Identifies one report row by service id and calendar day.
     */
    public static class TrafficKey implements Comparable<TrafficKey> {
        public Date date;
        public int  serviceId;
        
        /**
         * Leaves date null and serviceId 0; Traffic uses this form for the running total objects,
         * which are never put into the map.
         */
        public TrafficKey() {
            
        }
        
        /**
         * Truncates the date to midnight in the default time zone, so 5 Mar 14:30 and 5 Mar 00:00
         * produce equal keys; this is what merges rows of the same day.
         */
        public TrafficKey(Date date, int serviceId) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            this.date = c.getTime();
            this.serviceId = serviceId;
        }

        /**
         * hashCode and equals use the same two fields as compareTo, so a key matches the same
         * entries in hashed and sorted maps.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((date == null) ? 0 : date.hashCode());
            result = prime * result + serviceId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            TrafficKey other = (TrafficKey) obj;
            if (date == null) {
                if (other.date != null)
                    return false;
            } else if (!date.equals(other.date))
                return false;
            if (serviceId != other.serviceId)
                return false;
            return true;
        }

        @Override
        public int compareTo(TrafficKey o) {
            // Orders by service id first and then by date, giving the grouped order the detail
            // table needs. Example: (service 2, 1 Mar) sorts after (service 1, 5 Mar).
            int c = serviceId - o.serviceId;
            if (c == 0) {
                c = date.compareTo(o.date);
            }
            return c;
        }
    }
    
    /**
     * Accumulates incoming and outgoing volume and cost for one key. Because it extends
     * TrafficKey, each instance can serve as its own map key.
     */
    public static class Traffic extends TrafficKey {
        /**
         * Volumes are kept as long counts and costs as double sums, both added to directly by the
         * list builders and the renderers.
         */
        public long     inamount;
        public long     outamount;
        public double   incost;
        public double   outcost;
        
        public String   serviceName;
        
        public Traffic() {
            
        }
        
        public Traffic(Date date, int serviceId) {
            super(date, serviceId);
        }

        /**
         * The cost getters pass the raw sum and 2 to Utilities.round for display, while the fields
         * themselves stay unrounded for summing.
         */
        public double getIncost() {
            return Utilities.round(incost, 2);
        }
        
        public double getOutcost() {
            return Utilities.round(outcost, 2);
        }
        
        /**
         * The amount getters return the string that bytesToString produces from the raw long
         * count.
         */
        public String getInAmount() {
            return bytesToString(inamount);
        }
        public String getOutAmount() {
            return bytesToString(outamount);
        }
    }
}
