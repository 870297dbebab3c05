<%@ include file="h.jspf" %>
<form method="post" action="/register"><input type="hidden" name="action" value="register">
<p>E-mail <input name="email"> <input type="submit" value="${cust.prop.send}"></p></form>
<% if (request.getParameter("email") != null && cust.getError() == null) { %><p>${cust.prop.mail_sent}</p><% } %>
