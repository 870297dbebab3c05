<%@ include file="h.jspf" %><% ServiceAction.Service s = (ServiceAction.Service) cust.getElements().get(0); %>
<table><tr><th>ID</th><td><%= s.getId() %></td></tr><tr><th>${cust.prop.status}</th><td><%= s.getStatus() %></td></tr>
<tr><th>${cust.prop.account}</th><td><%= s.getAccountId() %></td></tr><tr><th>${cust.prop.period}</th><td><%= s.getValidFrom() %> - <%= s.getValidUntil() %></td></tr>
<% for (Object o : cust.getElements().subList(1, cust.getElements().size())) { obj4_acctunit a = (obj4_acctunit) o; %>
<tr><th>IP</th><td><%= Utils.longToIp(a.getIp()) %></td></tr><% } %></table>
<form method="post" action="/detailService"><input type="hidden" name="serviceId" value="<%= s.getId() %>">
<p>${cust.prop.block_from} <input name="blockTime" value="<%= s.getBlockedByUser() %>"> (<%= java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date()) %>)
<input type="submit" value="${cust.prop.save}"></p></form>
