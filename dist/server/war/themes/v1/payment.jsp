<%@ include file="h.jspf" %>
<form method="post" action="/payment"><table>
<tr><th>${cust.prop.account}</th><td><select name="accountId"><% for (int a : com.pelvora.pelvora4.wa.types.WAUtils.splitList(cust.getContract().getAccount_list())) { %>
<option<%= ("" + a).equals(request.getParameter("accountId")) ? " selected" : "" %>><%= a %></option><% } %></select></td></tr>
<tr><th>${cust.prop.method}</th><td><select name="method"><% for (Object o : cust.getElements()) { PaySystem s = (PaySystem) o; %>
<option value="<%= s.getMethodName() %>"><%= m.getProperty(s.getMethodName(), s.getMethodName()) %></option><% } %></select></td></tr>
<tr><th>${cust.prop.amount}</th><td><input name="invAmount"></td></tr>
<tr><th>${cust.prop.descr}</th><td><input name="invDescr" value="${cust.prop.payment} ${cust.contractNum}"></td></tr>
</table><input type="submit" value="${cust.prop.pay}"></form>
