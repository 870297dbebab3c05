<%@ include file="/themes/v1/h.jspf" %>
<form method="post" action="/login">
<p>${cust.prop.username} <input name="username"> ${cust.prop.password} <input type="password" name="password">
<input type="submit" value="${cust.prop.login}"></p></form>
<p><a href="/register">${cust.prop.register}</a> <a href="/recovery">${cust.prop.recovery}</a></p>
