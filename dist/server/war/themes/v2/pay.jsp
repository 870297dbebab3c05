<%@ include file="/themes/v1/h.jspf" %>
<form method="post" action="/payment"><input type="hidden" name="method" value="${param.method}">
<p>${cust.prop.amount} <input name="invAmount"> <input type="hidden" name="invDescr" value="VPN ${cust.contractNum}">
<input type="submit" value="${cust.prop.pay}"></p></form>
