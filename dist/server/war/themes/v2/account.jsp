<%@ include file="/themes/v1/h.jspf" %><% if (cust.getAccounts() == null) { %><meta http-equiv="refresh" content="0; url=/account"><% return; } %>
<p>${cust.prop.tariff}: ${cust.params.tariff.attribute_value}. ${cust.prop.days}: ${cust.params.days.attribute_value}</p>
<table><% for (Object o : cust.getAccounts().values()) { obj4_account a = (obj4_account) o; %>
<tr><th>${cust.prop.balance}</th><td><%= a.getBalance() %> <%= a.getHr_currency() %></td></tr><% } %></table>
<p><a href="/payment">${cust.prop.payment}</a></p>
<table><tr><th>No</th><th>${cust.prop.date}</th><th>${cust.prop.amount}</th><th></th><th>${cust.prop.paid}</th><th></th></tr>
<% for (Object o : cust.getElements()) { Invoice i = (Invoice) o; %>
<tr><td><%= i.getId() %></td><td><%= i.getDate() %></td><td><%= i.getAmount() %></td><td><%= i.getMethodName() %></td><td><%= i.getPayDate() == null ? "" : i.getPayDate() %></td>
<td><% if (i.getPayDate() == null) { %><a href="/account?action=deleteInvoice&amp;invoiceId=<%= i.getId() %>">${cust.prop.delete}</a><% } %></td></tr><% } %></table>
