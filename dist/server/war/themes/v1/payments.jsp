<%@ include file="h.jspf" %><% String acc = request.getParameter("accountId"); %>
<p>${cust.prop.account} <%= acc %> <a href="/payment?accountId=<%= acc %>">${cust.prop.payment}</a></p>
<table><tr><th>No</th><th>${cust.prop.date}</th><th>${cust.prop.amount}</th><th></th><th>${cust.prop.descr}</th><th>${cust.prop.paid}</th><th></th></tr>
<% for (Object o : cust.getElements()) { Invoice i = (Invoice) o; %>
<tr><td><%= i.getId() %></td><td><%= i.getDate() %></td><td><%= i.getAmount() %></td><td><%= i.getMethodName() %></td><td><%= i.getDescr() %></td>
<td><%= i.getPayDate() == null ? "" : i.getPayDate() %></td><td><% if (i.getPayDate() == null) { %>
<a href="/payments?action=deleteInvoice&amp;invoiceId=<%= i.getId() %>&amp;accountId=<%= acc %>">${cust.prop.delete}</a><% } %></td></tr><% } %>
</table>
