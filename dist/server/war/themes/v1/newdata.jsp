<%@ include file="h.jspf" %>
<form method="post" action="/newdata"><input type="hidden" name="action" value="new_user"><table>
<tr><th>E-mail</th><td><input name="email" value="${cust.params.email.attribute_value}"></td></tr>
<tr><th>${cust.prop.username}</th><td><input name="userName"></td></tr>
<tr><th>${cust.prop.password}</th><td><input type="password" name="password"></td></tr>
<tr><th>${cust.prop.newpass2}</th><td><input type="password" name="newpass2"></td></tr>
<tr><th>${cust.prop.phone}</th><td><input name="phone"></td></tr>
<tr><th>${cust.prop.address}</th><td><input name="address"></td></tr>
</table><input type="submit" value="${cust.prop.register}"></form>
