<%@ include file="h.jspf" %>
<p>${cust.prop.contract}: ${cust.contractNum} ${cust.contract.name}, ${cust.contract.status}</p>
<form method="post" action="/data"><input type="hidden" name="action" value="contract_params"><table>
<tr><th>E-mail</th><td><input name="email" value="${cust.contract.email}"></td></tr>
<% for (String n : new String[] { "email2", "phone", "phone2", "address" }) { obj4_unidata u = cust.getParams().get(n); %>
<tr><th><%= m.getProperty(n, n) %></th><td><input name="<%= n %>" value="<%= u == null || u.getAttribute_value() == null ? "" : u.getAttribute_value() %>"></td></tr><% } %>
</table><input type="submit" value="${cust.prop.save}"></form>
<p><a href="/password">${cust.prop.password}</a></p>
