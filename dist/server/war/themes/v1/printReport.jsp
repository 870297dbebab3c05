<%@ include file="h.jspf" %><% PrintReportAction.ReportDataImpl r = (PrintReportAction.ReportDataImpl) cust.getElements().get(0); %>
<h3><%= r.getName() %></h3>
<form method="get" action="/<%= r.getClazz() %>.print" target="_blank"><input type="hidden" name="reportId" value="<%= r.getClazz() %>"><table>
<% for (Map.Entry<String, String> e : r.getParams().entrySet()) { Collection<Object> v = r.getValues().get(e.getKey()); %>
<tr><th><%= m.getProperty(e.getKey(), e.getKey()) %></th><td><% if (v == null) { %><input name="<%= e.getKey() %>" value="<%= e.getValue() %>"><% } else { %>
<select name="<%= e.getKey() %>"><% for (Object o : v) { obj4 x = (obj4) o; %><option value="<%= x.getId() %>"<%= e.getValue().equals("" + x.getId()) ? " selected" : "" %>><%= x.getHr() %></option><% } %></select><% } %></td></tr><% } %>
<tr><th>${cust.prop.format}</th><td><select name="format"><option>html</option><option>pdf</option><option>xls</option></select></td></tr>
</table><input type="submit" value="${cust.prop.print}"></form>
