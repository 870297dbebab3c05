<%@ include file="h.jspf" %>
<table><tr><th>${cust.prop.account}</th><th>${cust.prop.balance}</th><th></th></tr>
<% for (Object o : cust.getElements()) { obj4_account a = (obj4_account) o; %>
<tr><td><%= cust.isExtids() ? a.getExt_id() : "" + a.getId() %></td><td><%= a.getBalance() %> <%= a.getHr_currency() %></td>
<td><a href="/payments?accountId=<%= a.getId() %>">${cust.prop.payments}</a> <a href="/payment?accountId=<%= a.getId() %>">${cust.prop.payment}</a></td></tr><% } %>
</table>
