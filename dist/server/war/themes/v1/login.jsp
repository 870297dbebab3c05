<%@ include file="h.jspf" %>
<form method="post" action="/data"><input type="hidden" name="action" value="login">
<p>${cust.prop.username} <input name="username"> ${cust.prop.password} <input type="password" name="password">
<input type="submit" value="${cust.prop.login}"></p></form>
<p><a href="/register">${cust.prop.register}</a> <a href="/recovery">${cust.prop.recovery}</a> <a href="/newdata">${cust.prop.newdata}</a></p>
