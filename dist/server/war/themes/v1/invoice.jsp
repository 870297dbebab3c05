<%@ include file="h.jspf" %><% Invoice i = (Invoice) cust.getElements().get(0); %>
<table><tr><th>No</th><td><%= i.getId() %></td></tr><tr><th>${cust.prop.date}</th><td><%= i.getDate() %></td></tr>
<tr><th>${cust.prop.contract}</th><td>${cust.contractNum} ${cust.contract.name}</td></tr><tr><th>${cust.prop.account}</th><td><%= i.getAccountId() %></td></tr>
<tr><th>${cust.prop.amount}</th><td><%= i.getAmount() %></td></tr><tr><th>${cust.prop.descr}</th><td><%= i.getDescr() %></td></tr></table>
<p><input type="button" value="${cust.prop.print}" onclick="window.print()"> <a href="/payments?accountId=<%= i.getAccountId() %>">${cust.prop.payments}</a></p>
