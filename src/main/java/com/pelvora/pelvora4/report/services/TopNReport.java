/*
 * Builds a top-N traffic report and returns it as UTF-8 bytes. genReport joins the templates,
 * fills the sort-order, contract-group and count placeholders, then asks the utilization DAO for
 * the top entries. genSumReport renders those entries as an HTML table using column labels taken
 * from the content template. Inline styles come from a properties file. Errors inside the main try
 * block are logged and rethrown as RuntimeException.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.report.server.UtilizationDAO;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_service;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TopNReport extends AbstractReportService implements IReportService {

    public static final String HEADER_TEMPLATE = "templates/report_header.html";
    public static final String CONTENT_TEMPLATE = "templates/top_n_content.html";
    public static final String FOOTER_TEMPLATE = "templates/report_footer.html";

    public TopNReport(ReportServiceFactoryImpl f) {
        setFactory(f);
    }

    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("TopNReport.defName", lang);
    }

    @Override
    public String getDescription(String lang) {
        return Messages.getString("TopNReport.descr", lang);
    }

    /**
     * Names of the parameters the report accepts; genReport reads startDate, endDate,
     * contractGroupId, recordCount and orderBy from the same map, plus "locale".
     */
    @Override
    public Collection<String> getParams() {
        List<String> list = new ArrayList<String>();
        list.add("period");
        list.add("startDate");
        list.add("endDate");
        list.add("contractGroupId");
        list.add("recordCount");
        list.add("orderBy");
        return list;
    }

    @Override
    protected byte[] genReport(Map<String, Object> params, String format) {
        long startTime = System.currentTimeMillis();
        String lang = (String) params.get("locale");
        String templ = "";
        // The header template is added only for "html"; every other format starts directly with
        // the content template.
        if (format.equals("html"))
            templ += loadTemplate(lang,HEADER_TEMPLATE);
        StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
        // The content template supplies the localized column labels (service, in, out, amount,
        // cost) that genSumReport later reads from prop.
        Properties prop = extractProperties(content);

        templ += content;
        templ += loadTemplate(lang, FOOTER_TEMPLATE);

        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");
        // The parsed count serves two purposes: it fills %TOPN% and it limits the DAO query.
        int recordCount = Utils.safeParseInt((String) params.get("recordCount"),10); 
        String s_order = (String)params.get("orderBy");
        // SUM is the fallback, so any orderBy other than "IN" or "OUT" sorts by sum, including
        // null. Calling equals on the literal avoids a null dereference.
        UtilizationDAO.TopNOrder order = UtilizationDAO.TopNOrder.SUM;
        if("IN".equals(s_order)){ order = UtilizationDAO.TopNOrder.IN;
            templ = replace(templ, "%SORT_BY%", Messages.getString("TopNReport.sortByIn", lang));
        } else if("OUT".equals(s_order)){ 
            order = UtilizationDAO.TopNOrder.OUT;
            templ = replace(templ, "%SORT_BY%", Messages.getString("TopNReport.sortByOut", lang));
        } else {
            templ = replace(templ, "%SORT_BY%", Messages.getString("TopNReport.sortBySum",lang));
        }
        try{
            int[] serviceId = null;
            int contractGroupId = 0;
            Object s = params.get("contractGroupId");
            if(s!=null)
                contractGroupId = Integer.parseInt(s.toString());
            collection<obj4_service> serviceColl = null;
            // With a group, serviceId lists that group's service ids and is passed to the DAO.
            // Otherwise serviceId stays null and all services are loaded only to look up row
            // names.
            if(contractGroupId>0){

                @SuppressWarnings("unchecked")
                collection<obj4_cgroup> groupList = (collection<obj4_cgroup>)factory.getObjCollection("id="+contractGroupId, 1, 1, "cgroup");
                // The collection is fetched by "id=" filter and then indexed by the same id to get
                // the group.
                obj4_cgroup group = groupList.get(contractGroupId);
                templ = replace(templ, "%CONTRACT_GROUP_NAME%", escapeHtml(group.getName()));
                @SuppressWarnings("unchecked")
                collection<obj4_service> serviceTmp = (collection<obj4_service>) factory.getGroupElements("",contractGroupId,1,Integer.MAX_VALUE,"service");
                serviceColl = serviceTmp;
                serviceId = new int[serviceColl.size()];
                int i=0;
                for(obj4_service obj : serviceColl.values()){
                    serviceId[i++] = obj.getId();
                }
            } else {
                @SuppressWarnings("unchecked")
                collection<obj4_service> serviceTemp = (collection<obj4_service>) factory.getObjCollection("", 1, Integer.MAX_VALUE, "service");
                serviceColl = serviceTemp;
            }

            // This blanks the placeholder when no group was chosen. If the group branch already
            // replaced it, this does nothing.
            templ = templ.replace("%CONTRACT_GROUP_NAME%", "");
            templ = templ.replace("%TOPN%", recordCount+"");

            Properties styles = new Properties();
            // The path is resolved against the process working directory, and the stream is closed
            // in finally even if load fails.
            FileInputStream in = new FileInputStream("templates/traffic_styles.properties");
            try{
                styles.load(in);
            } finally{
                in.close();	
            }

            // The result is a LinkedHashMap, so iteration keeps the DAO's order and table rows
            // appear in the requested sort order.
            LinkedHashMap<Integer,TrafficInfo> list = factory.getUtilizationDAO().getTopNList(startDate,endDate,serviceId,recordCount,order);

            String table = genSumReport(prop, list, serviceColl, styles);
            templ = templ.replace("%CONTENT%", table);
            // Remaining parameter placeholders are substituted last, after %CONTENT% has been
            // inserted, so placeholders inside the table would also be replaced.
            templ = replaceParams(params, startTime, templ);
            return templ.getBytes("UTF-8");
        } catch(Exception e){
            logger.error("Error while generating the report "+getName(), e);
            throw new RuntimeException(e);
        }

    }
    /**
     * The table header has two rows. The service column spans both rows, while "in" and "out" each
     * span two columns that the second row splits into amount and cost.
     */
    private String genSumReport(Properties prop, LinkedHashMap<Integer, TrafficInfo> list, collection<obj4_service> serviceColl, Properties styles) {
        StringBuilder sb = new StringBuilder();
        String tableStyle = " style=\""+styles.getProperty("tableStyle")+"\"";
        String style = " style=\""+styles.getProperty("tdStyle")+"\"";
        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" "+tableStyle+" >");
        // head
        sb.append("<thead align=\"center\" >");
        sb.append("<tr>");
        sb.append("<th rowspan=\"2\" width=\"300px\" "+style+" >").append(prop.getProperty("service")).append("</th>");
        sb.append("<th colspan=\"2\" "+style+" >").append(prop.getProperty("in")).append("</th>");
        sb.append("<th colspan=\"2\" "+style+" >").append(prop.getProperty("out")).append("</th>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append("<th width=\"121px\" "+style+" >").append(prop.getProperty("amount")).append("</th>");
        sb.append("<th width=\"121px\" "+style+" >").append(prop.getProperty("cost")).append("</th>");
        sb.append("<th width=\"121px\" "+style+" >").append(prop.getProperty("amount")).append("</th>");
        sb.append("<th width=\"121px\" "+style+" >").append(prop.getProperty("cost")).append("</th>");
        sb.append("</tr>");
        sb.append("</thead>");

        // body
        sb.append("<tbody align=\"right\" >");
        for(TrafficInfo traffic : list.values()){
            // Rows whose service_id is not in serviceColl are labelled "Unknown" instead of
            // failing.
            obj4_service se = serviceColl.getById(traffic.service_id);
            String serviceName;
            if(se!=null)
                serviceName = se.getHr_contract()+", "+se.getHr_acctunit()+", "+se.getHr_tariff();
            else serviceName = "Unknown";
            sb.append("<tr>");
            // Only the service name is escaped because it is free text. The other cells are
            // formatted numbers.
            sb.append("<td"+style+" align=\"left\" >").append(escapeHtml(serviceName)).append("</td>");
            sb.append("<td"+style+" >").append(longtoMegabyte(traffic.inamount)).append("</td>");
            // Costs are appended as raw doubles, unlike amounts, which go through longtoMegabyte.
            sb.append("<td"+style+" >").append(traffic.incost).append("</td>");
            sb.append("<td"+style+" >").append(longtoMegabyte(traffic.outamount)).append("</td>");
            sb.append("<td"+style+" >").append(traffic.outcost).append("</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Returns null for null. Otherwise it replaces &, <, >, double and single quotes with
     * entities, for example "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String longtoMegabyte(long amount) {
        DecimalFormat df = new DecimalFormat("#,###,##0.00");
        // Dividing by 1024*1024 gives mebibytes. For example, 1572864 becomes 1.5, which the
        // pattern prints as "1.50" with grouping separators for large values.
        double mbytes = amount/(1024.0*1024);
        return df.format(mbytes);
    }
    /**
     * One table row: the service id, in and out amounts (raw counts later divided by 1024*1024),
     * and their costs.
     */
    public static class TrafficInfo {
        public int service_id;
        public long inamount;
        public long outamount;
        public double incost;
        public double outcost;
    }

}
