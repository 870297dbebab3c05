<%@ include file="h.jspf" %>
<table><tr><th>ID</th><th></th><th>IP</th><th>MAC</th><th>${cust.prop.lastactive}</th></tr>
<% for (Object o : cust.getElements()) { obj4_acctunit a = (obj4_acctunit) o; %>
<tr><td><%= a.getId() %></td><td><%= a.getUnittype() %></td><td><%= Utils.longToIp(a.getIp()) %>/<%= a.getMaskbits() %></td><td><%= a.getMacaddr() %></td>
<td><%= a.getLastactive() > 0 ? Utils.formatDate(a.getLastactive()) : "" %></td></tr><% } %>
</table>
