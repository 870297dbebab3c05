<%@ include file="h.jspf" %>
<p><a href="/openMessage?messageId=0">${cust.prop.new_message}</a></p>
<table><% for (Object o : cust.getElements()) { SupportAction.MessageHeadWrap h = (SupportAction.MessageHeadWrap) o; %>
<tr><td><%= h.getStatusIcon() %></td><td><a href="/openMessage?messageId=<%= h.getId() %>"><%= h.getTopic() %></a></td><td><%= h.getSendDate() %></td></tr><% } %>
</table>
<% if (cust.getOffset() > 1) { %><a href="/support?firstMessage=<%= Math.max(1, cust.getOffset() - 25) %>">&lt;&lt;</a><% } %>
<% if (cust.getOffset() + 25 <= cust.getTotal()) { %><a href="/support?firstMessage=<%= cust.getOffset() + 25 %>">&gt;&gt;</a><% } %>
