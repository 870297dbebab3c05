<%@ include file="h.jspf" %>
<form method="post" action="/password"><input type="hidden" name="change" value="true"><table>
<% if (cust.getUserName().length() == 0) { %><input type="hidden" name="recovery" value="true"><% } else { %>
<tr><th>${cust.prop.oldpass}</th><td><input type="password" name="oldpass"></td></tr><% } %>
<tr><th>${cust.prop.newpass}</th><td><input type="password" name="newpass"></td></tr>
<tr><th>${cust.prop.newpass2}</th><td><input type="password" name="newpass2"></td></tr>
</table><input type="submit" value="${cust.prop.save}"></form>
