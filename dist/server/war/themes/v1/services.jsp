<%@ include file="h.jspf" %>
<table><tr><th>ID</th><th>${cust.prop.tariff}</th><th>${cust.prop.account}</th><th></th></tr>
<% for (Object o : cust.getElements()) { obj4_service s = (obj4_service) o; %>
<tr><td><a href="/detailService?serviceId=<%= s.getId() %>"><%= s.getId() %></a></td><td><%= s.getHr_tariff() %></td><td><%= s.getAccount_id() %></td>
<td><%= s.getBlocked_by_admin() + s.getBlocked_by_user() + s.getBlocked_by_billing() > 0 ? "blocked" : "" %></td></tr><% } %>
</table>
