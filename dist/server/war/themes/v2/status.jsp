<%@ include file="/themes/v1/h.jspf" %>
<table><% for (obj4_unidata u : cust.getParams().values()) { %><tr><th><%= u.getAttribute_name() %></th><td><%= u.getAttribute_value() %></td></tr><% } %>
<% for (Object o : cust.getElements()) { obj4_unidata u = (obj4_unidata) o; %>
<tr><th><%= u.getAttribute_name() %> <%= u.getMod_name() == null ? "" : u.getMod_name() %></th><td><%= u.getAttribute_value() %></td></tr><% } %></table>
