/*
 * Builds an HTML report of visited URLs from monitoring records, in one of two modes chosen by
 * whether the byUrl parameter is non-empty. Without it, records in the selected service, contract
 * or contract group scope are grouped by URL (optionally cut to host, or to the last two domain
 * labels), their packet counts are summed and sorted in descending order, and each table row links
 * back to this report with byUrl set. With it, records whose tags contain that URL are grouped by
 * service and source IP, summed and sorted the same way, and each row links back with serviceId
 * set. Both modes fill placeholders in a content template and wrap it in a footer template, plus a
 * header template for html. Cell styles are read from a properties file on each run, and every
 * cache and map lives only for one call.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.MonitorDAO;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_monitorinfo;
import com.pelvora.pelvora4.types.obj4_service;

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

/**
 * Declares no instance fields of its own, so every map, cache and template string is local to a
 * single genReport call and nothing carries over between reports.
 */
public class UrlsReport extends AbstractReportService implements IReportService {

    /**
     * The header is added only for html output while the footer is always added; CONTENT_TEMPLATE1
     * serves the URL list and CONTENT_TEMPLATE2 the per-URL service breakdown.
     */
    public static final String HEADER_TEMPLATE = "templates/report_header.html";
    public static final String CONTENT_TEMPLATE1 = "templates/urls_content.html";
    public static final String CONTENT_TEMPLATE2 = "templates/urls_content2.html";
    public static final String FOOTER_TEMPLATE = "templates/report_footer.html";

    /**
     * These are the request parameter names, and they are written back into the drill-down links,
     * so a followed link reproduces the same filters.
     */
    public static final String GROUP_BY_PATH = "groupByPath";
    public static final String GROUP_BY_DOMAIN = "groupByDomain";
    public static final String EXCLUDE_URL = "excludeUrl";
    public static final String BY_URL = "byUrl";
    public static final String INTERNAL_SITES = "internalSites";

    /**
     * One row of the by-URL breakdown: a service and source IP pair whose visited count
     * accumulates packets. Equality and hash use only the service id and the dotted source IP, so
     * an item can act as its own map key while visited changes; compareTo looks only at visited.
     */
    static public class ServiceItem implements Serializable, Comparable<ServiceItem> {
        private static final long serialVersionUID = 1L;
        private obj4_service service;
        private String srcip;
        private int visited;

        /**
         * The long address is converted once through longToIp, so equality and the table cell both
         * use the same dotted string.
         */
        public ServiceItem(obj4_service service, long srcip) {
            this.service = service;
            this.srcip = longToIp(srcip);
        }

        public int getServiceId() {
            return service.getId();
        }

        public String getService() {
            return service.getHr();
        }

        public int getVisited() {
            return visited;
        }

        public void setVisited(int visited) {
            this.visited = visited;
        }

        public String getSrcip() {
            return srcip;
        }

        /**
         * Must stay in step with equals, because genReport2 finds the stored item by building a
         * fresh key from the same service id and source IP.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + service.getId();
            result = prime * result + ((srcip == null) ? 0 : srcip.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ServiceItem other = (ServiceItem) obj;
            if (service.getId() != other.service.getId())
                return false;
            if (srcip == null) {
                if (other.srcip != null)
                    return false;
            } else if (!srcip.equals(other.srcip))
                return false;
            return true;
        }

        /**
         * Descending by visited: for this=5 and o=9 the result is 9 - 5 = 4, which is greater than
         * 0, so the item with 9 sorts first.
         */
        @Override
        public int compareTo(ServiceItem o) {
            return o.visited - this.visited;
        }
    }

    /**
     * One row of the URL list: a URL string and its summed packet count. It needs no equals or
     * hashCode because genReport1 keys its map by the URL string itself.
     */
    static public class UrlItem implements Serializable, Comparable<UrlItem> {
        private static final long serialVersionUID = 1L;
        private String url;
        private int visited;

        public UrlItem(String url, int visited) {
            this.url = url;
            this.visited = visited;
        }

        public int getVisited() {
            return visited;
        }

        public void setVisited(int visited) {
            this.visited = visited;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public int compareTo(UrlItem o) {
            return o.visited - this.visited;
        }
    }

    public UrlsReport(ReportServiceFactoryImpl factory) {
        this.setFactory(factory);
    }

    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("UrlsReport.defName", lang);
    }

    @Override
    public String getDescription(String lang) {
        return Messages.getString("UrlsReport.descr", lang);
    }

    /**
     * Chooses the mode by the normalized byUrl value, then appends the footer and lets
     * replaceParams fill the global placeholders using startTime. PelvoraException is logged and
     * rethrown unchanged; any other exception, including I/O from the style file, is logged and
     * wrapped in a RuntimeException. The finished text is returned as UTF-8 bytes.
     */
    @Override
    protected byte[] genReport(Map<String, Object> params, String format) throws PelvoraException {
        long startTime = System.currentTimeMillis();
        String lang = (String) params.get("locale");
        String byurl = MonitorDAO.normalizeUrl((String) params.get(BY_URL));

        try {
            String templ = "";
            if (format.equals("html")) {
                templ += loadTemplate(lang, HEADER_TEMPLATE);
            }
            // A null and an empty byUrl both select the URL-list mode.
            if (byurl != null && byurl.length() > 0) {
                templ += genReport2(params, format);
            } else {
                templ += genReport1(params, format);
            }
            templ += loadTemplate(lang, FOOTER_TEMPLATE);
            //Replace global params
            templ = replaceParams(params, startTime, templ);
            return templ.getBytes("UTF-8");
        } catch (PelvoraException e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw e;
        } catch (Exception e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the URL-list table. The scope is resolved in priority order: a service id narrows the
     * accounts to that service's units, then the given contract, a contract found through the
     * service, or a contract group fills the contract line. Records are then filtered by direction
     * and by the exclude pattern, grouped by extractUrl and summed by packets.
     */
    private String genReport1(Map<String, Object> params, String format) throws Exception {
        Object gid = params.get("contractGroupId");
        // contractGroupId and serviceId may arrive as strings or numbers, so they go through
        // toString and parseInt; contractId is cast directly and must already be an Integer.
        int groupId = gid != null ? Integer.parseInt(gid.toString()) : 0;

        Integer contractId = (Integer) params.get("contractId");
        if (contractId == null) {
            contractId = 0;
        }

        Object sid = params.get("serviceId");
        int serviceId = sid != null ? Integer.parseInt(sid.toString()) : 0;

        String lang = (String) params.get("locale");
        boolean byPath = Boolean.parseBoolean((String) params.get(GROUP_BY_PATH));
        boolean byDomain = Boolean.parseBoolean((String) params.get(GROUP_BY_DOMAIN));
        String exclude = MonitorDAO.normalizeUrl((String) params.get(EXCLUDE_URL));
        boolean internal = Boolean.parseBoolean((String) params.get(INTERNAL_SITES));

        // extractProperties supplies the localized labels read below: title, service, contract,
        // contractGroup, url and number.
        StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE1);
        Properties prop = extractProperties(content);
        String templ = content.toString();
        templ = templ.replace("%TITLE%", prop.getProperty("title"));
        StringBuilder sb = new StringBuilder();

        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");

        // recordCount limits the rows shown; absent or 0 means all rows, and it is clamped to the
        // list size before the table body is written.
        int recordCount = 0;
        Object countValue = params.get("recordCount");
        if (countValue != null) {
            recordCount = Integer.parseInt(countValue.toString());
        }

        // Filled here only by the group branch; getAcctUnits later adds the other account units
        // seen in the records so the direction filter can read each unit's IP.
        Map<Integer, obj4_acctunit> acctMap = new HashMap<Integer, obj4_acctunit>();
        int[] accts = null;
        // The lookup query includes deleted=true together with the id; if the service is not
        // returned, the report aborts with a localized not-found error. Otherwise splitList turns
        // its comma-separated account-unit list into the account filter.
        if (serviceId > 0) {
            @SuppressWarnings("unchecked")
            collection<obj4_service> srvcoll = (collection<obj4_service>) factory.getObjCollection("deleted=true and id="
                    + serviceId, 1, 1, "service");
            obj4_service service = srvcoll.getById(serviceId);
            if (service == null) {
                throw new PelvoraException(Messages.getString("CustomerReport.service_with", lang) + serviceId
                        + Messages.getString("CustomerReport.not_found", lang));
            }
            accts = UrlsReport.splitList(service.getAcctunit_list());
            templ = templ.replace("%SERVICE_NAME%", prop.getProperty("service") + ": " + service.getHr());
        }

        // With a service but no contract, the first contract returned by getContracts for that id
        // under the service type fills the contract line. contractId is updated so the links carry
        // it, and nothing is thrown when none is found.
        if (contractId == 0 && serviceId > 0) {
            List<obj4_contract> coll = factory.getContracts("deleted=true and id=" + serviceId, "service");
            obj4_contract contract = coll.isEmpty() ? null : coll.get(0);
            if (contract != null) {
                contractId = contract.getId();
                templ = templ.replace("%CONTRACT_NAME%", prop.getProperty("contract") + ": " + contract.getName());
            }
        } else if (contractId > 0) {
            // An explicit contract must exist. It keeps an account filter already set by the
            // service and otherwise takes the contract's own account units.
            @SuppressWarnings("unchecked")
            collection<obj4_contract> coll = (collection<obj4_contract>) factory.getObjCollection("id=" + contractId,
                    1, 1, "contract");
            obj4_contract contract = coll.getById(contractId);
            if (contract == null) {
                throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang) + contractId
                        + Messages.getString("CustomerReport.not_found", lang));
            }
            templ = templ.replace("%CONTRACT_NAME%", prop.getProperty("contract") + ": " + contract.getName());
            if (accts == null) {
                accts = UrlsReport.splitList(contract.getAcctunit_list());
            }
        } else if (groupId > 0) {
            // For a contract group, every account unit in the group is fetched from offset 0 up to
            // Integer.MAX_VALUE. Their ids form the filter, and the units are kept in acctMap so
            // getAcctUnits does not fetch them again.
            @SuppressWarnings("unchecked")
            collection<obj4_cgroup> coll1 = (collection<obj4_cgroup>) factory.getObjCollection("id=" + groupId, 1, 1,
                    "cgroup");
            obj4_cgroup group = coll1.getById(groupId);
            if (group == null) {
                throw new PelvoraException(Messages.getString("CustomerReport.group_with", lang) + groupId
                        + Messages.getString("CustomerReport.not_found", lang));
            }

            @SuppressWarnings("unchecked")
            collection<obj4_acctunit> acctList = (collection<obj4_acctunit>) factory.getGroupElements("", groupId, 0,
                    Integer.MAX_VALUE, "acctunit");
            accts = new int[acctList.size()];
            int i = 0;
            for (obj4_acctunit acctunit : acctList.values()) {
                accts[i++] = acctunit.getId();
                acctMap.put(acctunit.getId(), acctunit);
            }
            templ = templ.replace("%CONTRACT_NAME%", prop.getProperty("contractGroup") + ": " + group.getName());
        } else if (groupId == 0) {
            // Group id 0 here sets the account filter to null before getUrlList; a negative group
            // id reaches the final else and fails with paramNotSpecified.
            accts = null;
        } else {
            throw new PelvoraException(Messages.getString("paramNotSpecified"));
        }
        // Any placeholder not filled above is blanked, so no raw marker reaches the output.
        templ = templ.replace("%SERVICE_NAME%", "");
        templ = templ.replace("%CONTRACT_NAME%", "");

        List<obj4_monitorinfo> list = factory.getMonitorDAO().getUrlList(startDate, endDate, accts);
        Map<String, UrlItem> map = new HashMap<String, UrlItem>();

        // If Filtr cannot build the exclude pattern, the error is logged and pattern stays null,
        // so the report runs with no exclusion instead of failing.
        Filtr pattern = null;
        if (exclude != null && exclude.length() > 0) {
            try {
                pattern = new Filtr(exclude);
            } catch (Exception e) {
                //Error of pattern
                logger.error(e.getMessage());
            }
        }
        // Must run before the loop, because the direction check reads account units from acctMap.
        getAcctUnits(list, acctMap);

        for (obj4_monitorinfo mi : list) {
            // Only records with non-empty tags count; the tags are what extractUrl parses as the
            // URL text.
            if (mi.getTags() != null && mi.getTags().length() > 0) {
                obj4_acctunit acctunit = acctMap.get(mi.getAcctunit_id());
                if (acctunit != null) {
                    long ip = acctunit.getIp();
                    // Direction filter: with internalSites the unit's IP must be the record's
                    // destination, otherwise its source. A unit at IP X with a record from source
                    // X is kept when internal is false and skipped when it is true. Records whose
                    // account unit is not in acctMap bypass this check.
                    if ((internal && ip != mi.getIp_dst()) || (!internal && ip != mi.getIp_src())) {
                        continue;
                    }
                }
                String url = extractUrl(mi.getTags(), byPath, byDomain);
                // Empty extractUrl results and excluded URLs are dropped, and the rest sum packets
                // per distinct string, so with byDomain a.example.com and b.example.com merge into
                // one example.com row.
                if (url.length() > 0 && (pattern == null || !pattern.matches(url))) {
                    UrlItem item = map.get(url);
                    if (item == null) {
                        item = new UrlItem(url, mi.getPackets());
                        map.put(url, item);
                    } else {
                        item.setVisited(item.getVisited() + mi.getPackets());
                    }
                }
            }
        }

        ArrayList<UrlItem> urlList = new ArrayList<UrlItem>();
        urlList.addAll(map.values());
        // Sorted by descending packet total through UrlItem.compareTo; tied rows keep whatever
        // order the HashMap produced.
        Collections.sort(urlList);

        // Base of the drill-down link, repeating the current scope, flags and period so each URL
        // row reopens this report in byUrl mode. The dates are written as epoch milliseconds, so
        // startDate and endDate must be non-null here.
        StringBuilder link = new StringBuilder("/report.print?format=html&reportId=UrlsReport");
        link.append('&').append("contractGroupId").append('=').append(groupId)
                .append('&').append("contractId").append('=').append(contractId).append("&")
                .append("serviceId").append('=').append(serviceId).append("&")
                .append(GROUP_BY_PATH).append('=').append(byPath).append("&")
                .append(GROUP_BY_DOMAIN).append('=').append(byDomain).append("&")
                .append(INTERNAL_SITES).append('=').append(internal).append("&")
                .append(EXCLUDE_URL).append('=').append(exclude).append("&")
                .append("startDate").append('=').append(startDate.getTime()).append("&")
                .append("endDate").append('=').append(endDate.getTime()).append("&")
                .append("locale").append('=').append(lang);

        Properties styles = new Properties();
        // The path is resolved against the process working directory on every call. A missing file
        // throws before any table is built, and the stream is closed in finally even if loading
        // fails.
        FileInputStream in = new FileInputStream("templates/traffic_styles.properties");
        try {
            styles.load(in);
        } finally {
            in.close();
        }

        String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
        String style = " style=\"" + styles.getProperty("tdStyle") + "\"";

        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" ").append(tableStyle).append(" >");

        sb.append("<thead align=\"center\" >");
        sb.append("<tr>");
        sb.append("<th width=\"").append("400px\" ").append(style).append(" >")
                .append(prop.getProperty("url")).append("</th>");

        sb.append("<th width=\"").append("100px\" ").append(style).append(" >")
                .append(prop.getProperty("number")).append("</th>");

        sb.append("</tr>");
        sb.append("</thead>");

        //Content
        sb.append("<tbody align=\"right\" >");
        // For example, a request for 50 rows with 12 URLs shows 12, which keeps get(i) in range; a
        // negative count writes no rows.
        if (recordCount == 0 || recordCount > urlList.size()) {
            recordCount = urlList.size();
        }

        for (int i = 0; i < recordCount; i++) {
            UrlItem urlItem = urlList.get(i);
            sb.append("<tr>");
            sb.append("<td align=\"left\" ").append(style).append(" ><a target=\"");
            // Plain html output opens links in the same frame, while other formats open them in a
            // new window.
            if (format.equals("html")) {
                sb.append("_self\" ");
            } else {
                sb.append("_blank\" ");
            }
            // The URL is denormalized for the query string and the whole href is HTML-escaped, so
            // '&' between parameters becomes "&amp;" inside the attribute.
            sb.append(" href=\"").append(escapeHtml(link.toString() + "&" + BY_URL + '=' + MonitorDAO.denormalizeUrl(urlItem.getUrl()))).append("\" >")
                    .append(escapeHtml(urlItem.getUrl())).append("</a></td>");
            sb.append("<td").append(style).append(" >").append(urlItem.getVisited()).append("</td>");
            sb.append("</tr>");
        }
        templ = templ.replace("%CONTENT%", sb.toString());
        return templ;
    }

    /**
     * Collects the distinct positive account-unit ids from the records that are not yet in
     * acctMap, loads them in one loadAcctUnits call and adds the results to acctMap. Ids of 0 or
     * below are ignored, and when nothing is missing it returns before making any lookup.
     */
    private void getAcctUnits(List<obj4_monitorinfo> list, Map<Integer, obj4_acctunit> acctMap) throws Exception {
        Set<Integer> set = new HashSet<Integer>();
        for (obj4_monitorinfo mi : list) {
            if (mi.getAcctunit_id() > 0 && !acctMap.containsKey(mi.getAcctunit_id())) {
                set.add(mi.getAcctunit_id());
            }
        }
        if (set.size() == 0) {
            return;
        }
        int[] ids = new int[set.size()];
        int i = 0;
        for (Integer id : set) {
            ids[i++] = id;
        }

        List<obj4_acctunit> result = loadAcctUnits(ids);
        for (obj4_acctunit unit : result) {
            acctMap.put(unit.getId(), unit);
        }
    }

    /**
     * Builds the breakdown for one URL. The service, contract or group scope chooses the account
     * filter, getServicesByUrl fetches the records, and each record whose lowercased tags contain
     * byUrl is assigned to a service through loadService and grouped with its source IP. Packets
     * are summed per pair and listed in descending order, and each row links back to the URL list
     * for that service.
     */
    private String genReport2(Map<String, Object> params, String format) throws Exception {

        // Lowercased before normalizing so that the containment test against lowercased tags below
        // ignores case; genReport sends control here only when the normalized byUrl is non-empty.
        String byurl = MonitorDAO.normalizeUrl(((String) params.get(BY_URL)).toLowerCase());

        Object gid = params.get("contractGroupId");
        int groupId = gid != null ? Integer.parseInt(gid.toString()) : 0;

        Integer contractId = (Integer) params.get("contractId");
        if (contractId == null) {
            contractId = 0;
        }

        Object sid = params.get("serviceId");
        int serviceId = sid != null ? Integer.parseInt(sid.toString()) : 0;

        boolean byPath = Boolean.parseBoolean((String) params.get(GROUP_BY_PATH));
        boolean byDomain = Boolean.parseBoolean((String) params.get(GROUP_BY_DOMAIN));
        String exclude = MonitorDAO.normalizeUrl((String) params.get(EXCLUDE_URL));
        boolean internal = Boolean.parseBoolean((String) params.get(INTERNAL_SITES));
        String lang = (String) params.get("locale");

        StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE2);
        Properties prop = extractProperties(content);
        String templ = content.toString();
        // byurl comes from the request, so it is escaped before entering the title.
        templ = templ.replace("%TITLE%", prop.getProperty("title") + " - " + escapeHtml(byurl));
        StringBuilder sb = new StringBuilder();

        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");

        int recordCount = 0;
        Object countValue = params.get("recordCount");
        if (countValue != null) {
            recordCount = Integer.parseInt(countValue.toString());
        }

        int[] accts = null;
        if (serviceId > 0) {
            @SuppressWarnings("unchecked")
            collection<obj4_service> srvcoll = (collection<obj4_service>) factory.getObjCollection("deleted=true and id="
                    + serviceId, 1, 1, "service");
            obj4_service service = srvcoll.getById(serviceId);
            if (service == null) {
                throw new PelvoraException(Messages.getString("CustomerReport.service_with", lang) + serviceId
                        + Messages.getString("CustomerReport.not_found", lang));
            }
            accts = UrlsReport.splitList(service.getAcctunit_list());
            templ = templ.replace("%SERVICE_NAME%", prop.getProperty("service") + ": " + service.getHr());
        }

        // Mirrors the scope rules of genReport1, except that acctMap is not built and a group id
        // that is not positive sets the filter to null instead of throwing.
        if (contractId == 0 && serviceId > 0) {
            List<obj4_contract> coll = factory.getContracts("deleted=true and id=" + serviceId, "service");
            obj4_contract contract = coll.isEmpty() ? null : coll.get(0);
            if (contract != null) {
                contractId = contract.getId();
                templ = templ.replace("%CONTRACT_NAME%", prop.getProperty("contract") + ": " + contract.getName());
            }
        } else if (contractId > 0) {
            @SuppressWarnings("unchecked")
            collection<obj4_contract> coll = (collection<obj4_contract>) factory.getObjCollection("id=" + contractId,
                    1, 1, "contract");
            obj4_contract contract = coll.getById(contractId);
            if (contract == null) {
                throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang) + contractId
                        + Messages.getString("CustomerReport.not_found", lang));
            }
            templ = templ.replace("%CONTRACT_NAME%", prop.getProperty("contract") + ": " + contract.getName());
            if (accts == null) {
                accts = UrlsReport.splitList(contract.getAcctunit_list());
            }
        } else if (groupId > 0) {
            @SuppressWarnings("unchecked")
            collection<obj4_cgroup> coll1 = (collection<obj4_cgroup>) factory.getObjCollection("id=" + groupId, 1, 1,
                    "cgroup");
            obj4_cgroup group = coll1.getById(groupId);
            if (group == null) {
                throw new PelvoraException(Messages.getString("CustomerReport.group_with", lang) + groupId
                        + Messages.getString("CustomerReport.not_found", lang));
            }

            @SuppressWarnings("unchecked")
            collection<obj4_acctunit> acctList = (collection<obj4_acctunit>) factory.getGroupElements("", groupId, 0,
                    Integer.MAX_VALUE, "acctunit");
            accts = new int[acctList.size()];
            int i = 0;
            for (obj4_acctunit acctunit : acctList.values()) {
                accts[i++] = acctunit.getId();
            }
            templ = templ.replace("%CONTRACT_NAME%", prop.getProperty("contractGroup") + ": " + group.getName());
        } else {
            accts = null;
        }
        templ = templ.replace("%SERVICE_NAME%", "");
        templ = templ.replace("%CONTRACT_NAME%", "");

        // serviceId is left out because each row appends its own, and the exclude pattern is
        // denormalized for use in the query string.
        StringBuilder link = new StringBuilder("/report.print?format=html&reportId=UrlsReport");
        link.append('&').append("contractGroupId").append('=').append(groupId)
                .append('&').append("contractId").append('=').append(contractId).append("&")
                .append(GROUP_BY_PATH).append('=').append(byPath).append("&")
                .append(GROUP_BY_DOMAIN).append('=').append(byDomain).append("&")
                .append(INTERNAL_SITES).append('=').append(internal).append("&")
                .append(EXCLUDE_URL).append('=').append(MonitorDAO.denormalizeUrl(exclude)).append("&")
                .append("startDate").append('=').append(startDate.getTime()).append("&")
                .append("endDate").append('=').append(endDate.getTime()).append("&")
                .append("locale").append('=').append(lang);

        MonitorDAO dao = factory.getMonitorDAO();
        List<obj4_monitorinfo> list = dao.getServicesByUrl(byurl, startDate, endDate, accts);
        //Mapping account => service
        Map<Integer, obj4_service> serviceCache = new HashMap<Integer, obj4_service>();
        // The cache maps account-unit id to service. Key 0 holds a placeholder named Unknown,
        // which loadService returns for units it cannot resolve, so their traffic still appears as
        // a row.
        obj4_service nullService = new obj4_service();
        nullService.setHr("Unknown");
        serviceCache.put(0, nullService);
        // Mapping each key to itself lets a freshly built ServiceItem find the stored instance
        // whose count accumulates.
        Map<ServiceItem, ServiceItem> map = new HashMap<ServiceItem, ServiceItem>();

        for (obj4_monitorinfo mi : list) {
            if (mi.getTags() != null && mi.getTags().length() > 0 && mi.getTags().toLowerCase().contains(byurl)) {
                //Service and source ip
                obj4_service service = loadService(serviceCache, mi.getAcctunit_id());
                ServiceItem si = new ServiceItem(service, mi.getIp_src());
                ServiceItem item = map.get(si);
                if (item == null) {
                    item = si;
                    map.put(si, si);
                }
                // Both new and existing items add here, so a new item starts from 0 and takes the
                // first record's packets.
                item.setVisited(item.getVisited() + mi.getPackets());
            }
        }

        ArrayList<ServiceItem> srvList = new ArrayList<ServiceItem>();
        srvList.addAll(map.values());
        // Descending by summed packets through ServiceItem.compareTo.
        Collections.sort(srvList);

        Properties styles = new Properties();
        FileInputStream in = new FileInputStream("templates/traffic_styles.properties");
        try {
            styles.load(in);
        } finally {
            in.close();
        }
        String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
        String style = " style=\"" + styles.getProperty("tdStyle") + "\"";

        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" ").append(tableStyle).append(" >");

        sb.append("<thead align=\"center\" >");
        sb.append("<tr>");
        sb.append("<th width=\"").append("400px\" ").append(style).append(" >")
                .append(prop.getProperty("service")).append("</th>");

        sb.append("<th width=\"").append("120px\" ").append(style).append(" >")
                .append(prop.getProperty("ip")).append("</th>");

        sb.append("<th width=\"").append("100px\" ").append(style).append(" >")
                .append(prop.getProperty("number")).append("</th>");

        sb.append("</tr>");
        sb.append("</thead>");

        //Content
        sb.append("<tbody align=\"center\" >");
        // The same clamp as in the URL list: 0 or an oversized count shows every row.
        if (recordCount == 0 || recordCount > srvList.size()) {
            recordCount = srvList.size();
        }

        for (int i = 0; i < recordCount; i++) {
            ServiceItem serviceItem = srvList.get(i);

            sb.append("<tr>");

            sb.append("<td align=\"left\" ").append(style).append(" ><a target=\"");
            if (format.equals("html")) {
                sb.append("_self\" ");
            } else {
                sb.append("_blank\" ");
            }
            // The row's service id becomes the scope of the linked URL list, which narrows it to
            // that service's account units.
            sb.append(" href=\"").append(escapeHtml(link.toString() + "&" + "serviceId" + '='
                    + serviceItem.getServiceId())).append("\" >").append(escapeHtml(serviceItem.getService())).append("</a></td>");

            sb.append("<td").append(style).append(" >").append(serviceItem.getSrcip()).append("</td>");

            sb.append("<td").append(style).append(" >").append(serviceItem.getVisited()).append("</td>");

            sb.append("</tr>");
        }
        templ = templ.replace("%CONTENT%", sb.toString());
        return templ;
    }

    /**
     * Replaces the five HTML-special characters with entities so text and attribute values keep
     * the markup intact; for example a&b<c becomes a&amp;b&lt;c, and null is returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * Returns the cached service for an account unit. On a miss it takes the first contract
     * returned for that unit, loads all of that contract's services and caches every account unit
     * each one lists, so later records on the same contract hit the cache. An unit that is still
     * unmapped gets the Unknown entry under key 0 without being cached, so its lookup runs again
     * on each later record.
     */
    private obj4_service loadService(Map<Integer, obj4_service> serviceCache, int acctunitId) throws Exception {
        obj4_service result = serviceCache.get(acctunitId);
        if (result != null) {
            return result;
        }

        List<obj4_contract> contracts = factory.getContracts("id=" + acctunitId, "acctunit");
        if (contracts.size() > 0) {
            @SuppressWarnings("unchecked")
            collection<obj4_service> services = (collection<obj4_service>) factory.getContractElements("",
                    contracts.get(0).getId(), 1, Integer.MAX_VALUE, "service");
            for (obj4_service service : services.values()) {
                int[] accts = splitList(service.getAcctunit_list());
                if (accts != null && accts.length > 0) {
                    for (int id : accts) {
                        //Fill cache
                        serviceCache.put(id, service);
                    }
                }
            }
        }

        result = serviceCache.get(acctunitId);
        if (result == null) {
            result = serviceCache.get(0);
        }
        return result;
    }

    /**
     * With neither flag the input is only cleaned. With either flag the text up to :// and up to
     * url: is cut off, then everything from the first slash is dropped, or from the first ? when
     * there is no slash after position 0, leaving host and port. byDomain then keeps the last two
     * labels unless asIp says the host is an address.
     */
    private String extractUrl(String url, boolean byPath, boolean byDomain) {
        if (byPath || byDomain) {
            int i = url.indexOf("://");
            if (i >= 0) {
                url = url.substring(i + 3);
            }
            i = url.indexOf("url:");
            if (i >= 0) {
                url = url.substring(i + 4);
            }
            int slashIndex = url.indexOf("/");
            if (slashIndex > 0) {
                url = url.substring(0, slashIndex);
            } else {
                int queryIndex = url.indexOf("?");
                if (queryIndex > 0) {
                    url = url.substring(0, queryIndex);
                }
            }
            if (byDomain && !asIp(url)) {
                int lastDot = url.lastIndexOf('.');
                if (lastDot > 0) {
                    int prevDot = url.lastIndexOf('.', lastDot - 1);
                    if (prevDot >= 0) {
                        url = url.substring(prevDot + 1);
                    }
                }
            }
        }
        // Angle brackets become hyphens and surrounding whitespace is trimmed, so the result can
        // be an empty string, which the caller skips.
        return url.replace('<', '-').replace('>', '-').trim();
    }

    /**
     * Returns true if domain is IP.
     */
    public static boolean asIp(String url) {
        int i = url.lastIndexOf('.');
        if (i > 0) {
            int colonIndex = url.lastIndexOf(':');
            String s = colonIndex > i ? url.substring(i + 1, colonIndex) : url.substring(i + 1);
            try {
                Integer.parseInt(s);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Split string list and return array. Convert to Integer.
     */
    public static int[] splitList(String current_list) {
        if (current_list == null) {
            return new int[0];
        }
        // For example, 3,7,12 gives {3, 7, 12}; an empty string splits into one empty element, and
        // that element, or any space around a comma, makes parseInt throw NumberFormatException.
        String[] ids = current_list.split(",");
        if (ids == null) {
            return new int[0];
        }
        int[] ret = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ret[i] = Integer.parseInt(ids[i]);
        }
        return ret;
    }

    /**
     * Names of the accepted parameters.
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
        list.add("recordCount");

        list.add(GROUP_BY_PATH);
        list.add(GROUP_BY_DOMAIN);
        list.add(EXCLUDE_URL);
        list.add(BY_URL);
        list.add(INTERNAL_SITES);
        return list;
    }

    /**
     * Case-insensitive matcher that allows one optional star at either end: a* matches by prefix,
     * *a by suffix, *a* by substring, and a pattern with no star by exact equality. A star
     * anywhere else is kept as literal text.
     */
    private class Filtr {

        /**
         * The constants name where the star was, not the test: END means a trailing star and so a
         * prefix match, and BEGIN means a leading star and so a suffix match.
         */
        private static final int END = 1;
        private static final int BEGIN = 2;
        private static final int BOTH = 3;
        private String expr;
        private int direction;

        /**
         * The trailing star is removed before the leading one, so a lone * becomes an empty
         * expression with only END set; it then matches every value, since each string starts with
         * the empty string.
         */
        public Filtr(String exp) {
            this.expr = exp.toLowerCase();
            boolean isend = false;
            boolean isbegin = false;
            if (expr.endsWith("*")) {
                expr = expr.substring(0, expr.length() - 1);
                isend = true;
            }
            if (expr.startsWith("*")) {
                expr = expr.substring(1);
                isbegin = true;
            }
            if (isend && isbegin) {
                direction = BOTH;
            } else if (isend) {
                direction = END;
            } else if (isbegin) {
                direction = BEGIN;
            }
        }

        public boolean matches(String value) {
            if (value == null) {
                return false;
            }
            value = value.toLowerCase();
            // A pattern with no '*' leaves direction at 0 and falls to the exact comparison.
            switch (direction) {
                case END:
                    return value.startsWith(expr);
                case BEGIN:
                    return value.endsWith(expr);
                case BOTH:
                    return value.contains(expr);
                default:
                    return expr.equals(value);
            }
        }
    }
}
