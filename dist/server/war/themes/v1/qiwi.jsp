<%@ include file="h.jspf" %><% Invoice i = (Invoice) cust.getElements().get(0); PaySystem s = (PaySystem) cust.getElements().get(1); %>
<form method="post" action="https://w.qiwi.ru/setInetBill_utf.do"><input type="hidden" name="from" value="<%= s.getId() %>">
<input type="hidden" name="txn_id" value="<%= i.getId() %>"><input type="hidden" name="summ" value="<%= Math.round(i.getAmount()) %>">
<input type="hidden" name="com" value="<%= i.getDescr() %>"><input type="hidden" name="check_agt" value="false">
<p>No <%= i.getId() %>: <%= i.getAmount() %>. QIWI (${cust.prop.phone}): <input name="to" size="12"> <input type="submit" value="${cust.prop.pay}"></p></form>
