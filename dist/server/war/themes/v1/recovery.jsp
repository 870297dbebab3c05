<%@ include file="h.jspf" %>
<form method="post" action="/recovery"><input type="hidden" name="action" value="recovery">
<p>${cust.prop.username} <input name="recovery_login"> <input type="submit" value="${cust.prop.send}"></p></form>
<% if (request.getParameter("recovery_login") != null && cust.getError() == null) { %><p>${cust.prop.mail_sent}</p><% } %>
