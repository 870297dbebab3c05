<%@ include file="/themes/v1/h.jspf" %>
<ul><% for (Object o : cust.getElements()) { PaySystem s = (PaySystem) o; %>
<li><a href="/payment?method=<%= s.getMethodName() %>"><%= m.getProperty(s.getMethodName(), s.getMethodName()) %></a></li><% } %>
<li><a href="/payment?method=fortumo">${cust.prop.fortumo}</a></li></ul>
