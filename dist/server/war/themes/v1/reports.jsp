<%@ include file="h.jspf" %>
<ul><% for (Object o : cust.getElements()) { obj4_report r = (obj4_report) o; %>
<li><a href="/printReport?reportId=<%= r.getId() %>"><%= r.getName() %></a> <%= r.getDescr() == null ? "" : r.getDescr() %></li><% } %></ul>
